/*
 * Interprets a small script language: setScript parses the function definitions and stores each
 * body as text, without running it, and runCommand executes statements. A call first looks for a
 * script function of that name, else turns the lowercased name into a CommandRunner opcode and
 * passes the argument values to the host, so setHost must have been called before a script reaches
 * a built-in. One set of parser fields (text, pos, locals, returned, result) serves every level;
 * run saves and restores them around each nested body, so a function call resumes its caller where
 * it stopped. Syntax and call errors are RuntimeExceptions, printed by setScript and runCommand.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The script runner of a form: keeps the functions of its &lt;s&gt; element and
 * the variables, runs commands, and hands the built-ins to CommandRunner.
 */
public final class ArgStack {
    /**
     * Each of these characters is a token of its own and ends a word; '-' is not among them, so
     * "-5" stays one word.
     */
    private static final String DELIMS = "(),;{}[]\"+";
    /**
     * Unlike null, this value stays in a call frame and so shadows a global of the same name;
     * lookup turns it back into null.
     */
    private static final Value UNSET = new StringValue(null); // a parameter of a call whose value is unset

    private Hashtable functions = new Hashtable(); // name -> Object[] { String[] params, String body }
    /**
     * Globals, shared by all calls.
     */
    private Hashtable variables = new Hashtable();
    /**
     * The parameter frame of the running function; null at the top level.
     */
    private Hashtable locals = null;
    private CommandRunner host = null;
    private String text = "";
    private int pos = 0;
    /**
     * Once set, the remaining statements are still parsed but no longer run; cleared when run
     * returns.
     */
    private boolean returned = false;
    private Value result = null;

    public final void setHost(CommandRunner host) {
        this.host = host;
    }

    /** Reads the function definitions: name(param, ...) { statements } */
    public final void setScript(String script) {
        text = script;
        pos = 0;
        try {
            while (!atEnd()) {
                String name = word();
                expect("(");
                Vector params = new Vector();
                while (!peek(")")) {
                    params.addElement(word());
                    if (!peek(")")) {
                        expect(",");
                    }
                }
                expect(")");
                // The stored body runs from just after ')' to past '}', braces included, so
                // running it later goes through block.
                int start = pos;
                // Parsing with run false skips the body while still checking its syntax.
                block(false);
                String[] names = new String[params.size()];
                params.copyInto(names);
                functions.put(name, new Object[] {names, text.substring(start, pos)});
            }
        } catch (RuntimeException e) {
            System.out.println("script: " + e);
        }
    }

    /** Runs the statements of an attribute or command, e.g. disap();action("x") */
    public final void runCommand(String command) {
        try {
            // Effects of the statements before a failure remain.
            run(command, null);
        } catch (RuntimeException e) {
            System.out.println("script " + command + ": " + e);
        }
    }

    public final void runScript(String script) {
        runCommand(script);
    }

    public final void setVariable(String name, Value value) {
        store(name, value);
    }

    public final void store(String name, Value value) {
        // Storing null deletes the variable.
        if (value == null) {
            variables.remove(name);
        } else {
            variables.put(name, value);
        }
    }

    /**
     * A local equal to UNSET hides any global of that name and yields null.
     */
    public final Value lookup(String name) {
        Value v = null;
        if (locals != null) {
            v = (Value) locals.get(name);
        }
        if (v == null) {
            v = (Value) variables.get(name);
        }
        return v == UNSET ? null : v;
    }

    /** Takes the next argument of a built-in; null when there is none. */
    public static Object pop(Vector args) {
        if (args.size() == 0) {
            return null;
        }
        Object o = args.elementAt(0);
        args.removeElementAt(0);
        return o;
    }

    /**
     * Returns the value of the last statement or of a return. The finally block restores the
     * caller's state even on failure and clears returned, so a return inside a function does not
     * stop its caller.
     */
    private Value run(String src, Hashtable frame) {
        String oldText = text;
        int oldPos = pos;
        Hashtable oldLocals = locals;
        text = src;
        pos = 0;
        locals = frame;
        returned = false;
        result = null;
        try {
            while (!atEnd()) {
                statement(true);
            }
            return result;
        } finally {
            text = oldText;
            pos = oldPos;
            locals = oldLocals;
            returned = false;
        }
    }

    private void block(boolean run) {
        expect("{");
        while (!peek("}")) {
            statement(run);
        }
        // Consumes the closing '}'; an unclosed block ends in "unexpected end".
        token();
    }

    private void statement(boolean run) {
        // Both branches of an if and the code after a return are still parsed, so pos moves over
        // them.
        run = run && !returned;
        int mark = pos;
        String t = token();
        if (t.equals(";")) {
            return;
        } else if (t.equals("{")) {
            pos = mark;
            block(run);
        } else if (t.equals("if")) {
            expect("(");
            boolean yes = isTrue(expr(run));
            expect(")");
            statement(run && yes);
            mark = pos;
            // One token of lookahead; pos goes back when it is not else.
            if (token().equals("else")) {
                statement(run && !yes);
            } else {
                pos = mark;
            }
        } else if (t.equals("return")) {
            Value v = null;
            // A bare return, followed by ';', '}' or the end, yields null.
            if (!atEnd() && !peek(";") && !peek("}")) {
                v = expr(run);
            }
            if (run) {
                result = v;
                returned = true;
            }
            if (peek(";")) {
                token();
            }
        } else {
            pos = mark;
            Value v = expr(run);
            if (run) {
                result = v;
            }
            if (peek(";")) {
                token();
            }
        }
    }

    private static boolean isTrue(Value v) {
        if (v instanceof BoolValue) {
            return ((BoolValue) v).value;
        }
        if (v instanceof IntValue) {
            return ((IntValue) v).value != 0;
        }
        // Any other non-null value, such as a string, counts as true.
        return v != null;
    }

    /** operand { + operand }: adds two numbers, else joins the texts. */
    private Value expr(boolean run) {
        Value v = operand(run);
        while (peek("+")) {
            token();
            Value w = operand(run);
            if (!run) {
                continue;
            }
            if (v instanceof IntValue && w instanceof IntValue) {
                v = new IntValue(((IntValue) v).value + ((IntValue) w).value);
            } else {
                v = new StringValue((v == null ? null : v.asString()) + (w == null ? null : w.asString()));
            }
        }
        return v;
    }

    private Value operand(boolean run) {
        String t = token();
        if (t.length() == 0) {
            fail("unexpected end");
        }
        char c = t.charAt(0);
        if (c == '"') {
            // A string token still starts with its opening quote; this drops it.
            return new StringValue(t.substring(1));
        }
        if (t.equals("[")) {
            Vector items = args(run, "]");
            // A list literal becomes a CommandTable.
            return run ? new CommandTable(items) : null;
        }
        if (t.length() == 1 && DELIMS.indexOf(c) >= 0) {
            fail("unexpected " + t);
        }
        if (BoolValue.isBoolean(t)) {
            return new BoolValue(t);
        }
        // A leading digit or '-' makes a number.
        if ((c >= '0' && c <= '9') || c == '-') {
            return new IntValue(t);
        }
        // A name followed by '(' is a call, even with whitespace between them.
        if (peek("(")) {
            token();
            Vector a = args(run, ")");
            return run ? call(t, a) : null;
        }
        return run ? lookup(t) : null;
    }

    private Vector args(boolean run, String close) {
        Vector v = new Vector();
        while (!peek(close)) {
            v.addElement(expr(run));
            if (!peek(close)) {
                expect(",");
            }
        }
        // Consumes the closing token; the check before expect lets a trailing comma through, as in
        // f(1,).
        token();
        return v;
    }

    private Value call(String name, Vector args) {
        // Script functions take precedence over built-ins of the same name.
        Object[] f = (Object[]) functions.get(name);
        if (f == null) {
            int op = CommandRunner.parseOpcode(name.toLowerCase());
            if (op < 0) {
                fail("unknown call " + name);
            }
            return host.execute(this, args, op);
        }
        String[] params = (String[]) f[0];
        Hashtable frame = new Hashtable();
        // Extra arguments are dropped; parameters without an argument stay out of the frame, so
        // lookup finds a global of that name instead.
        for (int i = 0; i < params.length && i < args.size(); i++) {
            frame.put(params[i], args.elementAt(i) != null ? args.elementAt(i) : UNSET);
        }
        return run((String) f[1], frame);
    }

    private boolean atEnd() {
        // Skips every character up to ' ', control characters included, and advances pos as a side
        // effect.
        while (pos < text.length() && text.charAt(pos) <= ' ') {
            pos++;
        }
        return pos >= text.length();
    }

    private boolean peek(String t) {
        return !atEnd() && text.startsWith(t, pos);
    }

    private void expect(String t) {
        if (!token().equals(t)) {
            fail("expected " + t);
        }
    }

    private String word() {
        String t = token();
        if (t.length() == 0 || DELIMS.indexOf(t.charAt(0)) >= 0) {
            fail("expected a name");
        }
        return t;
    }

    /** Next token: "" at the end, one of DELIMS, a string as '"' + its text, or a word. */
    private String token() {
        if (atEnd()) {
            return "";
        }
        int start = pos;
        char c = text.charAt(pos++);
        if (c == '"') {
            int end = text.indexOf('"', pos);
            if (end < 0) {
                fail("unclosed string");
            }
            pos = end + 1;
            return text.substring(start, end);
        }
        if (DELIMS.indexOf(c) >= 0) {
            return String.valueOf(c);
        }
        while (pos < text.length() && text.charAt(pos) > ' ' && DELIMS.indexOf(text.charAt(pos)) < 0) {
            pos++;
        }
        return text.substring(start, pos);
    }

    private void fail(String what) {
        // The message holds the position and the whole text being parsed.
        throw new RuntimeException(what + " at " + pos + " in " + text);
    }
}
