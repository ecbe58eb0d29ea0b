/*
 * Value holding an int, built from an int or a decimal string and printed back in decimal.
 */
package unnamed;

public final class IntValue extends Value {
     public int value = 0;

     public IntValue(final int value) {
          this.value = value;
     }

     public final String asString() {
          return Integer.toString(value);
     }

     public IntValue(final String src) {
          value = Integer.parseInt(src);
     }
}
