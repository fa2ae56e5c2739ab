package unnamed;

/** A script value: an argument the runner passes to dispatchCommand, or a command's result. */
public abstract class ScriptValue {
}
