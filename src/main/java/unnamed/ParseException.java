/*
 * Exception whose message joins an optional text, the reader's position and the cause, each part
 * left out when its input is null. When a cause exists, printStackTrace prints that message and
 * then the nested cause's trace, while holding the System.err lock so that other code synchronized
 * on it cannot write between them.
 */
package unnamed;

public final class ParseException extends Exception {
     public Throwable cause;

     public ParseException(final String msg, final AttributeReader src,
          final Throwable cause) {
          super((msg == null ? "" : (new StringBuffer()).append(msg).append(" ")
               .toString())
               + ((src == null) ? ""
                    : ((new StringBuffer()).append("(position:")
                              .append(src.getPosition()).append(") ")
                       .toString()))
               + ((cause == null) ? ""
                    : (new StringBuffer()).append("caused by: ").append(cause)
                         .toString()));

          this.cause = cause;
     }

     public final void printStackTrace() {
          if (cause == null) {
               super.printStackTrace();
          } else {
               synchronized (System.err) {
                    System.err.println((new StringBuffer()).append(super
                         .getMessage()).append("; nested exception is:")
                         .toString());
                    cause.printStackTrace();
               }
          }
     }
}
