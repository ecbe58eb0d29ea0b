package unnamed;

/** A value of the screen scripts. */
public abstract class Value {
    public abstract String asString();
}
