/*
 * Container node of a markup tree that holds its children in a growable array and builds them from
 * an AttributeReader. readChildren reads the bc and hide attributes, then loops over reader
 * events. Each tag event goes to parseChild, which maps the tag name to a node type and appends
 * it, until the matching end at the given depth. findByName, replaceChild and collectLeaves search
 * depth-first through nested groups. addChild and insertChild set each child's parent to this
 * node.
 */
package unnamed;

import java.util.Vector;

public abstract class GroupNode extends MarkupNode {
     /**
      * Only the first childCount entries are live. Capacity starts at 4 and doubles whenever it is
      * full.
      */
     public MarkupNode[] children = new MarkupNode[4];
     public short childCount = 0;
     public int startDepth = -1;

     public final void addChild(final MarkupNode child) {
          if (children.length <= childCount) {
               growChildren();
          }

          children[childCount] = child;
          ++childCount;
          child.parent = this;
     }

     /**
      * Once the child is found, every later slot is shifted left by one. Nested groups reached
      * before the match are searched too. childCount drops by one only when the child was found at
      * this level.
      */
     public final void removeChild(final MarkupNode child) {
          boolean moved = false;

          for (int i = 0; i < childCount; i++) {
               if ((children[i] == child) || (moved)) {
                    moved = true;

                    if (i + 1 < children.length) {
                         children[i] = children[i + 1];
                    }

                    continue;
               }

               if (children[i] instanceof GroupNode) {
                    ((GroupNode) children[i]).removeChild(child);
               }
          }

          if (moved) {
               --childCount;
          }
     }

     /**
      * Returns without change when index is at or beyond the array capacity.
      */
     public final void removeChildAt(final int index) {
          if (index >= children.length) {
               return;
          }

          removeChild(children[index]);
     }

     /**
      * Replaces the array instead of nulling its entries, which also resets capacity to 4.
      */
     public final void clearChildren() {
          childCount = 0;
          children = new MarkupNode[4];
     }

     /**
      * Depth-first search. The first child whose name matches is replaced in place, the new node
      * inherits its offsetX and offsetY, and the search stops. A null name returns false at once.
      */
     public final boolean replaceChild(final String name,
         final MarkupNode newNode) {
          if (name == null) {
               return false;
          }

          for (int i = 0; i < childCount; i++) {
               if (name.equals(children[i].name)) {
                    newNode.offsetX = children[i].offsetX;
                    newNode.offsetY = children[i].offsetY;
                    children[i] = newNode;
                    newNode.parent = this;

                    return true;
               }

               if ((children[i] instanceof GroupNode) &&
                         ((GroupNode) children[i]).replaceChild(name, newNode)) {
                    return true;
               }
          }

          return false;
     }

     public final MarkupNode getChild(final int index) {
          if ((childCount <= index) || (index < 0)) {
               return null;
          }

          return children[index];
     }

     public final int indexOfChild(final MarkupNode child) {
          for (int i = 0; i < childCount; i++) {
               if (children[i] == child) {
                    return i;
               }
          }

          return -1;
     }

     /**
      * Shifts the children at index and after up one place. An index beyond childCount inserts
      * nothing. Growing first gives the shift room: 4 children in capacity 4 grow to 8 before slot
      * 4 is written.
      */
     public final void insertChild(final MarkupNode child, final int index) {
          if (children.length <= childCount) {
               growChildren();
          }

          if (index <= childCount) {
               for (int i = childCount - 1; i >= index; i--) {
                    children[i + 1] = children[i];
               }

               children[index] = child;
               child.parent = this;
               ++childCount;
          }
     }

     /** The colour and visibility attributes, then the children up to this element's end tag. */
     final void readChildren(final AttributeReader reader, final String end,
         final int depth, final boolean text) throws Exception {
          String a;
          if ((a = reader.getAttribute(null, "bc")) != null && !a.equals("")) {
               this.bgColor = Integer.parseInt(a, 16);
          }
          if ((a = reader.getAttribute(null, "hide")) != null && !a.equals("n")) {
               this.visible = false;
          }
          // Events of type 2 go to parseChild, after which require checks for type 3 with the same
          // tag name. A type 3 event named end at the given depth ends the loop.
          while (true) {
               reader.advance();
               final String tag = reader.tagName;
               // When text is true, text at the current position becomes a UiItem label before the
               // event type is examined.
               if (text) {
                    parseText(reader);
               }
               if (reader.eventType == 2) {
                    parseChild(reader);
                    reader.require(3, null, tag);
               } else if (reader.eventType == 3 && reader.tagName.equals(end)
                         && reader.depth == depth) {
                    return;
               }
          }
     }

     public final void parseChild(final AttributeReader src)
         throws Exception {
          final String tag = src.tagName;

          if (tag.equals("br")) {
               final VerticalGap br = new VerticalGap(this);
               br.readFields(src);
               addChild(br);
          } else if (tag.equals("a")) {
               final UiItem link = new UiItem(this);
               link.readFields(src);
               addChild(link);
          } else if (tag.equals("i")) {
               final ChoiceItem input = new ChoiceItem(this);
               input.readFields(src);
               addChild(input);
         } else if (tag.equals("tb")) {
               final Host table = new Host(this);
               table.readFields(src);
               addChild(table);
          } else if (tag.equals("tr")) {
               final Panel row = new Panel(this);
               row.readFields(src);
               addChild(row);
          } else if (tag.equals("td")) {
               final ButtonField cell = new ButtonField(this);
               cell.readFields(src);
               addChild(cell);
          } else if (tag.equals("div")) {
               final BoxElement box = new BoxElement(this);
               box.readFields(src);
               addChild(box);
          } else if (tag.equals("p")) {
               final GraphicItem paragraph = new GraphicItem(this);
               paragraph.readFields(src);
               addChild(paragraph);
          } else if (tag.endsWith("b")) {
               final BoldNode bold = new BoldNode(this);
               bold.readFields(src);
               addChild(bold);
          }
     }

     public final void parseText(final AttributeReader src)
         throws Exception {
          String text = src.readText();
          if (text != null) {
               // Line breaks become spaces and the ends are trimmed, so text that is only
               // whitespace adds no child.
               text = text.replace('\n', ' ').replace('\r', ' ').trim();

               if (text.length() > 0) {
                    final UiItem label = new UiItem(this);
                    label.setCaption(text);
                    addChild(label);
               }
          }
     }

     private void growChildren() {
          final MarkupNode[] newChildren = new MarkupNode[children.length << 1];
          System.arraycopy(children, 0, newChildren, 0, childCount);
          children = newChildren;
     }

     /**
      * Checks this node's own name first, then each child depth-first, and returns the first match
      * or null.
      */
     public final MarkupNode findByName(final String id) {
          if ((this.name != null) && this.name.equals(id)) {
               return this;
          }

          for (int i = 0; i < childCount; i++) {
               final MarkupNode child = getChild(i);
               final MarkupNode foundChild = child.findByName(id);

               if (foundChild != null) {
                    return foundChild;
               }
          }

          return null;
     }

     /**
      * Collects focusable nodes in tree order. A focusable group is added itself and is not
      * descended into. Passing null creates the vector.
      */
     public static Vector collectLeaves(final GroupNode container,
         Vector result) {
          if (result == null) {
               result = new Vector();
          }

          final short size = container.childCount;

          for (int i = 0; i < size; i++) {
               final MarkupNode node = container.getChild(i);

               if (node.isFocusable()) {
                    result.addElement(node);
               } else if (node instanceof GroupNode) {
                    collectLeaves((GroupNode) node, result);
               }
          }

          return result;
     }

}
