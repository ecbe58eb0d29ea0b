package unnamed;

import java.util.Vector;

/** The chat: channels, the message log and sending. */
public final class ChatManager {
     public static byte chatMode = 0;        // channel written to, 6 = all channels
     public static byte chatType = -1;       // channel picked for one input, -1 = chatMode
     public static String[] chatTitles;
     public static int ticksSinceWorld = 101;       // frames since the last world message
     public static int ticksSinceChannel = 31;        // frames since the last message on another channel
     public static Vector messages = new Vector();   // markup of the kept lines, a table row each
     public static boolean pendingBar;       // a line waits for the chat bar
     public static Form2 settingsForm;
     public static int bottomY;

     /**
      * Reads the seven channel titles, one for each chatMode value 0..6. A settings form that
      * fails to load is only printed.
      */
     public static void init(final GameCanvas canvas) {
          chatTitles = new String[7];
          for (int i = 0; i < chatTitles.length; i++) {
               chatTitles[i] = GameUtil.strings[314 + i];
          }
          bottomY = GameScreen.screenHeight - 30;
          settingsForm = new Form2(canvas, canvas);
          try {
               settingsForm.load(GameCanvas.openEncryptedResource("/xml/chatSet.xml"), "form");
          } catch (final Exception e) {
               e.printStackTrace();
          }
     }

     public static void setChannel(final byte channel) {
          chatMode = channel;
          chatType = -1;
     }

     public static void addMessage(final byte channel, final long senderId,
          final long targetId, final String name, final String text,
          final boolean own) {
          // chatTitles must be filled by init before the first message, and channel indexes it, so
          // it must be 0..6.
          final String line = (new StringBuffer()).append("[")
                    .append(chatTitles[channel]).append("]").append(name)
                    .append(":").append(text).toString();

          // a tap on the line answers its sender (own lines: their receiver) privately
          messages.addElement((new StringBuffer()).append("<tr><td><a cmd='g:ctPri:").append(escape(name))
                    .append(":").append(own ? targetId : senderId).append("'>")
                    .append(escape(line)).append("</a></td></tr>").toString());
          // Keeps at most 30 lines by dropping the oldest.
          if (messages.size() > 30) {
               messages.removeElementAt(0);
          }

          pendingBar = true;
          // Lines from others also go to the bottom bar as two entries, the channel and then the
          // text, so readers must take them in pairs.
          if (!own) {
               GameCanvas.bottomMessages.addElement(String.valueOf(channel));
               GameCanvas.bottomMessages.addElement(line);
          }
     }

     // the text as the markup reader gives it back: & < > ' " as its entities
     private static String escape(final String text) {
          return Painter.replace(Painter.replace(Painter.replace(Painter.replace(Painter.replace(text,
                    "&", "&amp;"), "<", "&lt;"), ">", "&gt;"), "'", "&apos;"), "\"", "&quot;");
     }

     public static void clearMessages() {
          messages.removeAllElements();
          pendingBar = true;
     }

     public static void sendMessage(final int type) {
          final DataReader w = new DataReader();
          w.writeInt(type);
          if (type == 301989888) {
               // With chatMode 6 (all channels) the channel sent is chatType, which stays -1
               // unless one was picked for this input.
               w.writeByte(chatMode == 6 ? chatType : chatMode);
          }
          w.writeString(PacketHandler.getCanvas().lastMessage2);
          PacketHandler.send(w.toByteArray());
          // finish runs only after toByteArray has taken the bytes.
          w.finish();
     }
}
