package unnamed;

/** Number of attack-chain slots (moves) each hero role may set. */
public final class ActionData {

    private static final byte[] COUNTS = {6, 8, 10};

    public static final int countFor(int role) {
        return COUNTS[role < COUNTS.length ? role : 0];
    }
}
