package unnamed;

// The amount (in yuan) of the charge the player chose last.
public final class ChargeAmount {
    public static int amount;
}
