package unnamed;

/** A boolean script value (true/false argument, or a command's yes/no result). */
public class ActorStat extends ScriptValue {
    public boolean value;

    public ActorStat(boolean value) {
        this.value = value;
    }
}
