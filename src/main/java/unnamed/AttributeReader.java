/*
 * Reads XML from a character stream one event at a time, while a stack of open tag names checks
 * that every end tag closes the innermost open element. A one-character pushback (back) together
 * with ltRead lets text reading stop at '<' without losing it, so the next advance starts at that
 * tag. Processing instructions, comments and DOCTYPE are skipped, CDATA sections are merged into
 * the text, and the five XML entities as well as numeric references are decoded. An empty tag
 * yields a start event and then, on the next advance, an end event. The namespace arguments are
 * ignored.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

// XML 拉取式解析器：0 文档开始，1 文档结束，2 开始标签，3 结束标签，4 文本
public final class AttributeReader {

	public int eventType;
	public String tagName;
	/**
	 * Number of open elements. On an end event it still counts the closing element; it drops on
	 * the following advance.
	 */
	public int depth;
	public int attributeCount;

	/**
	 * Parallel arrays holding attributeCount entries, doubled when full.
	 */
	private String[] names = new String[8];
	private String[] values = new String[8];
	/**
	 * Names of the open elements; openTags[depth - 1] is the innermost.
	 */
	private String[] openTags = new String[16];
	private String text;
	private Reader in;
	/**
	 * One pushed-back character, or -1 for none; read returns it before reading the stream.
	 */
	private int back = -1;
	/**
	 * Set when text reading has already consumed the '<' of the next tag.
	 */
	private boolean ltRead;
	private boolean emptyTag;
	private int line = 1;
	private int column;

	public final void open(InputStream stream, String encoding) throws IOException {
		// Without an encoding, UTF-8 is used; all parse state starts over.
		this.in = new InputStreamReader(stream, encoding == null ? "UTF-8" : encoding);
		this.eventType = 0;
		this.depth = 0;
		this.attributeCount = 0;
		this.tagName = null;
		this.text = null;
		this.back = -1;
		this.ltRead = false;
		this.emptyTag = false;
		this.line = 1;
		this.column = 0;
	}

	// 读取下一个事件
	public final int advance() throws Exception {
		// The depth left over from the previous end event is dropped here.
		if (this.eventType == 3) {
			--this.depth;
		}
		this.attributeCount = 0;
		this.text = null;
		// Returns before tagName is cleared, so this end event carries the name of the empty
		// element.
		if (this.emptyTag) {
			this.emptyTag = false;
			this.eventType = 3;
			return this.eventType;
		}
		this.tagName = null;
		int c;
		if (this.ltRead) {
			this.ltRead = false;
			c = '<';
		} else {
			c = read();
		}
		while (true) {
			if (c == -1) {
				// Reaching the end of the stream with open elements is an error.
				if (this.depth > 0) {
					throw new ParseException("unexpected end of document", this, null);
				}
				this.eventType = 1;
				return this.eventType;
			}
			if (c != '<') {
				readContent(new StringBuffer(), c);
				this.eventType = 4;
				return this.eventType;
			}
			c = read();
			// The end tag must match the innermost open element; the following advance lowers
			// depth.
			if (c == '/') {
				String name = readName(read());
				c = skipSpace(read());
				if (c != '>') {
					throw new ParseException("'>' expected", this, null);
				}
				if (this.depth == 0 || !name.equals(this.openTags[this.depth - 1])) {
					throw new ParseException("unexpected </" + name + ">", this, null);
				}
				this.tagName = name;
				this.eventType = 3;
				return this.eventType;
			} else if (c == '?') {
				// Processing instructions are skipped and the loop reads on.
				skipTo("?>");
				c = read();
			} else if (c == '!') {
				StringBuffer sb = new StringBuffer();
				// CDATA yields a text event joined with the text after it; comments and DOCTYPE
				// are skipped.
				if (readDeclaration(sb)) {
					readContent(sb, read());
					this.eventType = 4;
					return this.eventType;
				}
				c = read();
			} else {
				readStartTag(c);
				this.eventType = 2;
				return this.eventType;
			}
		}
	}

	// 跳过空白文本
	public final int nextTag() throws Exception {
		advance();
		// Skips at most one whitespace-only text event.
		if (this.eventType == 4 && this.text.trim().length() == 0) {
			advance();
		}
		return this.eventType;
	}

	// 当前文本事件的内容，其他事件为 null
	public final String readText() {
		return this.eventType == 4 ? this.text : null;
	}

	// 在开始标签上读取其中的文本，停在结束标签上
	public final String nextText() throws Exception {
		// Must be on a start tag. An empty element gives ""; the event after the text is not
		// checked to be an end tag.
		require(2, null, null);
		advance();
		String result = "";
		if (this.eventType == 4) {
			result = this.text;
			advance();
		}
		return result;
	}

	public final String getAttribute(String namespace, String name) {
		for (int i = 0; i < this.attributeCount; ++i) {
			// The first attribute with that name wins.
			if (this.names[i].equals(name)) {
				return this.values[i];
			}
		}
		return null;
	}

	public final String getName(int index) {
		return this.names[index];
	}

	public final String getValue(int index) {
		return this.values[index];
	}

	public final void require(int type, String namespace, String name) throws ParseException {
		if (type != this.eventType || (name != null && !name.equals(this.tagName))) {
			throw new ParseException("expected event " + type + (name == null ? "" : " <" + name + ">")
					+ ", found " + this.eventType + (this.tagName == null ? "" : " <" + this.tagName + ">"), this, null);
		}
	}

	public final String getPosition() {
		return this.line + ":" + this.column;
	}

	private int read() throws IOException {
		// Pushed-back characters are not counted again for line and column.
		if (this.back >= 0) {
			return takeBack();
		}
		int c = this.in.read();
		if (c == '\n') {
			++this.line;
			this.column = 0;
		} else {
			++this.column;
		}
		return c;
	}

	private int takeBack() {
		int c = this.back;
		this.back = -1;
		return c;
	}

	private int skipSpace(int c) throws IOException {
		while (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
			c = read();
		}
		return c;
	}

	private void skipTo(String end) throws IOException, ParseException {
		StringBuffer seen = new StringBuffer();
		// Keeps a window of the last end.length() characters and stops when it equals end.
		while (!seen.toString().equals(end)) {
			int c = read();
			if (c == -1) {
				throw new ParseException("unexpected end of document", this, null);
			}
			seen.append((char) c);
			if (seen.length() > end.length()) {
				seen.deleteCharAt(0);
			}
		}
	}

	// "<!" 之后：注释和 DOCTYPE 跳过返回 false，CDATA 的内容放入 sb 返回 true
	private boolean readDeclaration(StringBuffer sb) throws IOException, ParseException {
		int c = read();
		// After "<!-" one more character is read unchecked, then everything up to "-->" is
		// skipped.
		if (c == '-') {
			read();
			skipTo("-->");
			return false;
		}
		if (c == '[') {
			// Skips to "CDATA[", then collects characters until "]]>" and cuts those three off:
			// "<![CDATA[a]]>" leaves "a".
			skipTo("CDATA[");
			int start = sb.length();
			while (true) {
				c = read();
				if (c == -1) {
					throw new ParseException("unexpected end of document", this, null);
				}
				sb.append((char) c);
				int n = sb.length();
				if (c == '>' && n - start >= 3 && sb.charAt(n - 2) == ']' && sb.charAt(n - 3) == ']') {
					sb.setLength(n - 3);
					return true;
				}
			}
		}
		// Any other declaration, such as DOCTYPE, ends at the first '>'.
		skipTo(">");
		return false;
	}

	private String readName(int c) throws IOException, ParseException {
		StringBuffer sb = new StringBuffer();
		while (c != -1 && c != '>' && c != '/' && c != '=' && c != '<'
				&& c != ' ' && c != '\t' && c != '\r' && c != '\n') {
			sb.append((char) c);
			c = read();
		}
		if (sb.length() == 0) {
			throw new ParseException("name expected", this, null);
		}
		// The character that ended the name is pushed back for the caller.
		this.back = c;
		return sb.toString();
	}

	private void readStartTag(int c) throws IOException, ParseException {
		this.tagName = readName(c);
		while (true) {
			c = skipSpace(read());
			if (c == '/') {
				if (read() != '>') {
					throw new ParseException("'>' expected", this, null);
				}
				this.emptyTag = true;
				break;
			}
			if (c == '>') {
				break;
			}
			String name = readName(c);
			c = skipSpace(read());
			if (c != '=') {
				throw new ParseException("'=' expected after " + name, this, null);
			}
			// Values may use either quote character, and entities inside them are decoded.
			int quote = skipSpace(read());
			if (quote != '"' && quote != '\'') {
				throw new ParseException("quote expected after " + name + "=", this, null);
			}
			StringBuffer sb = new StringBuffer();
			for (c = read(); c != quote; c = read()) {
				if (c == -1) {
					throw new ParseException("unexpected end of document", this, null);
				}
				if (c == '&') {
					readEntity(sb);
				} else {
					sb.append((char) c);
				}
			}
			// Grows from 8 to 16 to 32 entries as needed.
			if (this.attributeCount == this.names.length) {
				String[] n = new String[this.attributeCount * 2];
				String[] v = new String[this.attributeCount * 2];
				System.arraycopy(this.names, 0, n, 0, this.attributeCount);
				System.arraycopy(this.values, 0, v, 0, this.attributeCount);
				this.names = n;
				this.values = v;
			}
			this.names[this.attributeCount] = name;
			this.values[this.attributeCount] = sb.toString();
			++this.attributeCount;
		}
		// The stack of open tags doubles the same way.
		if (this.depth == this.openTags.length) {
			String[] t = new String[this.depth * 2];
			System.arraycopy(this.openTags, 0, t, 0, this.depth);
			this.openTags = t;
		}
		this.openTags[this.depth] = this.tagName;
		++this.depth;
	}

	// 读文本直到下一个标签，实体解码，注释跳过，CDATA 并入
	private void readContent(StringBuffer sb, int c) throws IOException, ParseException {
		while (c != -1) {
			if (c == '<') {
				int next = read();
				// A '<' not followed by '!' ends the text: the '<' is kept as ltRead and the next
				// character is pushed back. After '<!', comments are skipped and CDATA is
				// appended.
				if (next != '!') {
					this.ltRead = true;
					this.back = next;
					break;
				}
				readDeclaration(sb);
			} else if (c == '&') {
				readEntity(sb);
			} else {
				sb.append((char) c);
			}
			c = read();
		}
		this.text = sb.toString();
	}

	private void readEntity(StringBuffer sb) throws IOException, ParseException {
		StringBuffer name = new StringBuffer();
		int c;
		while ((c = read()) != ';') {
			// The name is checked before each character is added, so names of up to 9 characters
			// are allowed.
			if (c == -1 || c == '<' || name.length() > 8) {
				throw new ParseException("unterminated entity &" + name, this, null);
			}
			name.append((char) c);
		}
		String n = name.toString();
		if (n.equals("lt")) {
			sb.append('<');
		} else if (n.equals("gt")) {
			sb.append('>');
		} else if (n.equals("amp")) {
			sb.append('&');
		} else if (n.equals("quot")) {
			sb.append('"');
		} else if (n.equals("apos")) {
			sb.append('\'');
		} else if (n.startsWith("#x")) {
			// "#x41" and "#65" both give 'A'; a malformed number throws NumberFormatException, not
			// ParseException.
			sb.append((char) Integer.parseInt(n.substring(2), 16));
		} else if (n.startsWith("#")) {
			sb.append((char) Integer.parseInt(n.substring(1)));
		} else {
			// Any other name is an error.
			throw new ParseException("unresolved entity &" + n + ";", this, null);
		}
	}
}
