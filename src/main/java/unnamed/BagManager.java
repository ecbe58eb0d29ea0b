/*
 * Static state and builders for the task list and the bag and equipment screen. Tasks are TaskInfo
 * objects kept in the shared tasks vector. addTask and removeTask redraw the on-screen list named
 * tkList after changing it. updateTask and setTaskProgress only change the entries and leave the
 * redraw to a later refreshTaskList call. renderBag turns bagRows and equipSlots into cell markup
 * from the two template strings, splices it with hero data into the /xml/bag.xml text, and hands a
 * form loaded from the result to the canvas. bagRows must be assigned before renderBag,
 * indexOfName or indexOfFullName run.
 */
package unnamed;

import java.util.Vector;

public final class BagManager {
     /**
      * Keeps tasks in insertion order. refreshTaskList shows only the first 20, because it looks
      * up the fixed items t0 to t19.
      */
     public static Vector tasks = new Vector(20);
     /**
      * Indexed by the classId passed to updateTask, in step with colors: class 1 pairs with
      * 0xffff00. findGoalProgress skips every task whose label equals entry 2.
      */
     public static final String[] classNames = { GameUtil.strings[68],
               GameUtil.strings[69], GameUtil.strings[70], GameUtil.strings[71] };
     public static final int[] colors = new int[] { 0xffffff, 0xffff00,
               0x00ff00, 0xff0000 };
     public static StringBuffer[][] bagRows;// 包裹物品数组，[position][0] 格子内数量，
                                            // [position][1] 名称，hash的key
                                            // [position][2] 全名，用于读取装备字符串
     /**
      * 装备格 组成下标: 0 位置描述 1 装备id 2 全名 3 质量色 5 图片id。
      * */
     public static StringBuffer[][] equipSlots = new StringBuffer[7 + 5][7];

     /**
      * renderBag replaces the {index}, {cov}, {fullname}, {qualitycolor} and {class} placeholders.
      * Equipment cells get the nm prefix 1: and the handler pop1, where bag cells use 0: and pop0.
      */
     public static String equipTemplate = "<a nm='1:{index}' cov='{cov}' pic='11' cmd='"
               + "' val='" + "{fullname}:{qualitycolor}" + "' oc='"
               + "pop1({index})" + "' alt='{class}'/>";

     /**
      * Filled per bag cell from columns 0 and 2 to 7 of the matching bagRows row. {num} becomes
      * the count and {cov} the picture id, so a filled row needs at least eight columns.
      */
     public static String bagTemplate = "<a nm='0:{index}' cov='{cov}' pic='11' cmd='"
               + "' num='{num}' val='{fullname}:{qualitycolor}:{menu}:{type}:{function}" + "' oc='"
               + "pop0({index})" + "'/>";
     
     /**
      * Appends and then redraws, so the new task appears at once if the tkList screen is present.
      */
     public static void addTask(final TaskInfo info) {
          tasks.addElement(info);
          refreshTaskList();
     }

     /**
      * Aspect 0 replaces the header text shown above the requirement lines. Aspect 2 uses classId
      * as an index into both classNames and colors, so classId must be 0 to 3. Any other aspect,
      * or an unknown id, changes nothing, and no redraw follows.
      */
     public static void updateTask(final String id, final byte aspect,
          final String value, final byte classId) {
          final TaskInfo info = findTaskById(id);

          if (info != null) {
               if (aspect == 0) {
                    info.header = null;
                    info.header = value;
               } else if (aspect == 2) {
                    info.classLabel = null;
                    info.classLabel = classNames[classId];
                    info.color = colors[classId];
               }
          }
     }

     /**
      * Sets the current count on every requirement whose label equals tag, not just the first one.
      * Nothing is redrawn here.
      */
     public static void setTaskProgress(final String id, final String tag,
          final byte flag) {
          final TaskInfo info = findTaskById(id);

          if (info != null) {
               for (int i = 0; i < info.labels.length; i++) {
                    if (tag.equals(info.labels[i])) {
                         info.levels[i] = flag;
                    }
               }
          }
     }

     /**
      * Writes tasks into the items named t0 to t19 of the tkList screen. Each caption is the name
      * plus the class label, and each command is m:item:<id>. The value is the header followed by
      * one label:level/max line per requirement, for example kill:3/10. Does nothing when
      * findScreenById returns null.
      */
     public static void refreshTaskList() {
          final GroupNode box = PacketHandler.getCanvas()
                    .findScreenById("tkList");

          if (box != null) {
               final byte size = (byte) tasks.size();

               for (int i = 0; i < 20; i++) {
                    final MarkupNode node = box.findByName((new StringBuffer())
                              .append("t").append(i).toString());

                    if (node != null) {
                         if (i < size) {
                              final TaskInfo info = (TaskInfo) tasks
                                        .elementAt(i);

                              node.setCaption((new StringBuffer()).append(
                                        info.name).append(info.classLabel)
                                        .toString());
                              ((UiItem) node).setCommand((new StringBuffer())
                                        .append("m:item:").append(info.id)
                                        .toString());

                              final StringBuffer descBuf = new StringBuffer(info.header);
                              descBuf.append("\n");

                              for (int j = 0; j < info.labels.length; j++) {
                                   descBuf.append(info.labels[j])
                                             .append((new StringBuffer()).append(":")
                                             .append(info.levels[j]).toString())
                                             .append((new StringBuffer()).append("/")
                                             .append(info.maxLevels[j]).toString());

                                   // A newline separates requirement lines, with none after the
                                   // last one.
                                   if (j != info.labels.length - 1) {
                                        descBuf.append("\n");
                                   }
                              }

                              ((UiItem) node).value = descBuf.toString();
                              ((UiItem) node).textColor = info.color;
                         } else {
                              // Slots past the list size are blanked rather than removed, so a
                              // removed task disappears while the t0 to t19 layout stays fixed.
                              node.setCaption("");
                              ((UiItem) node).setCommand(null);
                              ((UiItem) node).value = null;
                         }
                    }
               }
          }
     }

     /**
      * An unknown id is ignored, and no redraw happens.
      */
     public static void removeTask(final String id) {
          final TaskInfo info = findTaskById(id);

          if (info != null) {
               tasks.removeElement(info);
               refreshTaskList();
          }
     }

     /**
      * Linear search that returns the first match. id must not be null, because equals is called
      * on it.
      */
     private static TaskInfo findTaskById(final String id) {
          final byte size = (byte) tasks.size();

          for (byte i = 0; i < size; i++) {
               final TaskInfo info = (TaskInfo) tasks.elementAt(i);

               if (id.equals(info.id)) {
                    return info;
               }
          }

          return null;
     }

     /**
      * Does not redraw. A caller that needs the screen updated must call refreshTaskList
      * afterwards.
      */
     public static void clearTasks() {
          tasks.removeAllElements();
     }

     /**
      * Scans tasks not in class 2 for a requirement whose keys contain code and whose level still
      * differs from its max. Returns that requirement's label:level/max text from the first match,
      * for example wolf:2/5. Returns null when nothing matches or every matching requirement is
      * complete. Each scanned task's classLabel must be non-null.
      */
     public static String findGoalProgress(final String code) {
          final byte size = (byte) tasks.size();

          for (byte i = 0; i < size; i++) {
               final TaskInfo info = (TaskInfo) tasks.elementAt(i);

               if (!info.classLabel.equals(classNames[2])) {
                    final int reqLen = info.labels.length;

                    for (int j = 0; j < reqLen; j++) {
                         final int arrLen = info.keys[j].length;

                         for (int k = 0; k < arrLen; k++) {
                              if (code.equals(info.keys[j][k])) {
                                   if (info.levels[j] != info.maxLevels[j]) {
                                        return (new StringBuffer()).append(info.labels[j])
                                                  .append(":")
                                                  .append(info.levels[j])
                                                  .append("/")
                                                  .append(info.maxLevels[j])
                                                  .toString();
                                   }
                              }
                         }
                    }
               }
          }

          return null;
     }
     
     /**
      * Lays the bag out in rows of nine cells. A filled slot substitutes that row's fields, while
      * an empty or out-of-range slot gets count 0, picture -1 and empty text. The equipment cells
      * then replace {e0} to {e11}, the hero model string replaces {model}, and each stat replaces
      * {m<i>} in the loaded template.
      */
     public static void renderBag() {// 渲染包裹
          StringBuffer table = new StringBuffer();
          final int bagNumber = BagManager.bagRows.length  ;
          final int perRow = 9;
          int rowCount;
          // Rounds the row count up. For example, 20 slots give 20/9 = 2 full rows plus a partial
          // one, so 3 rows and 27 cells, with cells 20 to 26 rendered empty.
          if(bagNumber%perRow==0){
               rowCount = bagNumber/perRow;
          }else{
               rowCount = bagNumber/perRow + 1  ;
          }
          for (int i = 0; i < rowCount; i++) {
               table.append("<tr>");
               for (int j = 0; j < perRow; j++) {
                    String oneSlot = bagTemplate;
                    table.append("<td>");
                    int index = i * perRow + j;
                    if (index < BagManager.bagRows.length && BagManager.bagRows != null
                              && BagManager.bagRows[index] != null) {
                         /** (num:格内道具数量, name:道具id, fullname:全名(含等级), qualitycolor:品质色,
                          * cov:图片id) */
                         oneSlot = Painter.replaceAll(oneSlot, "{index}",
                                   (new StringBuffer()).append("").append(index).toString());
                         oneSlot = Painter.replaceAll(oneSlot, "{num}", BagManager
                                   .bagRows[index][0].toString());
                         oneSlot = Painter.replaceAll(oneSlot, "{cov}", BagManager
                                   .bagRows[index][4].toString());
                         oneSlot = Painter.replaceAll(oneSlot, "{fullname}", BagManager
                                   .bagRows[index][2].toString());
                         oneSlot = Painter.replaceAll(oneSlot, "{qualitycolor}",
                                   BagManager.bagRows[index][3].toString());
                         oneSlot  = Painter.replaceAll(oneSlot, "{menu}",BagManager
                                  .bagRows[index][5].toString());
                         oneSlot  = Painter.replaceAll(oneSlot, "{type}",BagManager
                                  .bagRows[index][6].toString());
                         oneSlot  = Painter.replaceAll(oneSlot, "{function}",BagManager
                                  .bagRows[index][7].toString());
                    
                    } else {
                         oneSlot = Painter.replaceAll(oneSlot, "{index}",(new StringBuffer()).append("").append(index).toString());
                         oneSlot  = Painter.replaceAll(oneSlot, "{num}","0");
                         oneSlot  = Painter.replaceAll(oneSlot, "{cov}","-1");
                         oneSlot  = Painter.replaceAll(oneSlot, "{fullname}","");
                         oneSlot  = Painter.replaceAll(oneSlot, "{qualitycolor}","");
                         oneSlot  = Painter.replaceAll(oneSlot, "{menu}","");
                         oneSlot  = Painter.replaceAll(oneSlot, "{type}","");
                         oneSlot  = Painter.replaceAll(oneSlot, "{function}","");
                    }
                    table.append(oneSlot);
                    table.append("</td>");
               }
               table.append("</tr>");
          }
          String cells = GameUtil.readEncodedText("/xml/bag.xml");
          cells = Painter.replaceAll(cells, "{bag}", table.toString());

          for (int i = 0; i < 12; i++) {
               String oneSlot = equipTemplate;
               // An empty equipment slot still shows its position text through {class}, read from
               // column 0.
               if (BagManager.equipSlots[i][1] != null) {
                    oneSlot = Painter.replaceAll(oneSlot, "{index}", (new StringBuffer())
                              .append("").append(i).toString());
                    oneSlot = Painter.replaceAll(oneSlot, "{cov}", BagManager.equipSlots[i][5]
                              .toString());
                    oneSlot = Painter.replaceAll(oneSlot, "{fullname}",
                              BagManager.equipSlots[i][2].toString());
                    oneSlot = Painter.replaceAll(oneSlot, "{qualitycolor}",
                              BagManager.equipSlots[i][3].toString());
                    oneSlot = Painter.replaceAll(oneSlot, "{class}", BagManager.equipSlots[i][0]
                              .toString());
               } else {
                    oneSlot = Painter.replaceAll(oneSlot, "{class}", BagManager.equipSlots[i][0]
                              .toString());
                    oneSlot = Painter.replaceAll(oneSlot, "{index}", (new StringBuffer())
                              .append("").append(i).toString());
                    oneSlot = Painter.replaceAll(oneSlot, "{cov}", "-1");
                    oneSlot = Painter.replaceAll(oneSlot, "{fullname}", "");
                    oneSlot = Painter.replaceAll(oneSlot, "{qualitycolor}", "");
               }
               cells = Painter.replaceAll(cells, (new StringBuffer()).append("{e").append(
                         i).append("}").toString(), oneSlot);
          }

          // Appends two digits per equipment variant, the tens digit and then the units digit.
          // Variants 12 and 5 give 1205. A value of 100 or more contributes three digits.
          String price = "";

          for (int i = 0; i < PacketHandler.getHero().equipVariants.length; i++) {
               price =( (new StringBuffer()).append(price).append(
                         PacketHandler.getHero().equipVariants[i] / 10))
                         .toString();
               price = (new StringBuffer()).append(price)
                         .append(PacketHandler.getHero().equipVariants[i] % 10)
                         .toString();
          }

          // The model value has the form spriteSet:rank:price, followed by a trailing colon.
          String formXml = Painter.replaceAll(cells, "{model}", (new
                    StringBuffer())
                    .append(PacketHandler.getHero().spriteSet)
                    .append(":").append(PacketHandler.getHero().rank)
                    .append(":").append(price).append(":").toString());

          // Stat i replaces {m<i>}, so the template decides which stats appear and where.
          for (int i = 0; i < PacketHandler.getHero().stats.length; i++) {
               String stat = (new StringBuffer()).append("").append(
                         PacketHandler.getHero().stats[i]).toString();
               formXml = Painter.replaceAll(formXml, (new StringBuffer()).append("{m").append(i)
                         .append("}").toString(), stat);
          }

          final Form2 bagForm = new Form2(PacketHandler.getCanvas(),
                    PacketHandler.getCanvas());

          // A load error is printed, and the form is still handed to the canvas.
          try {
               bagForm.load(Painter.openStream(formXml), "form");
          } catch (final Exception e) {
               e.printStackTrace();
          }

          PacketHandler.getCanvas().handle(bagForm);

     }

     /**
      * Returns the first slot whose name column (index 1) equals name, or -1 if none does. Null
      * rows and rows with a null name are skipped.
      */
     public static int indexOfName(String name) {
          int index = -1;
          for (int i = 0; i < BagManager.bagRows.length; i++) {
               if (BagManager.bagRows[i] != null
                         && BagManager.bagRows[i][1] != null) {
                    if (BagManager.bagRows[i][1].toString().equals(name)) {
                         index = i;
                         break;
                    }
               }
          }
          return index;
     }

     /**
      * Same search as indexOfName, but matched against the full-name column (index 2).
      */
     public static int indexOfFullName(String name) {
          int index = -1;
          for (int i = 0; i < BagManager.bagRows.length; i++) {
               if (BagManager.bagRows[i] != null
                         && BagManager.bagRows[i][2] != null) {
                    if (BagManager.bagRows[i][2].toString().equals(name)) {
                         index = i;
                         break;
                    }
               }
          }
          return index;
     }
     
}
