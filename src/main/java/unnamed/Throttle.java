package unnamed;

/** Attack lock: while non-zero no combo attack starts; the canvas zeroes it one second after the stamp. */
public final class Throttle {

    public static long lockUntil;

    private Throttle() {
    }
}
