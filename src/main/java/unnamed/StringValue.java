package unnamed;

/** A string script value. */
public class StringValue extends ScriptValue {
    public String value;

    public StringValue(String value) {
        this.value = value;
    }
}
