package unnamed;

/** An array script value; its items are ScriptValues. */
public class Pack extends ScriptValue {
    public Object[] items;

    public Pack(Object[] items) {
        this.items = items;
    }
}
