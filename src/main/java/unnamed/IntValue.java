package unnamed;

/** An int script value; also the value of a script variable. */
public class IntValue extends ScriptValue {
    public int value;

    public IntValue(int value) {
        this.value = value;
    }

    public final int intValue() {
        return value;
    }
}
