package kd.bos.db.tx;

/**
 * Stand-in for the platform: opens transaction scopes.
 */
public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
