package unnamed;

// What the passport server answered about this client besides its user id and key (its "hRet=" line).
public final class ClientInfo {
    public static String tag = "";
}
