package unnamed;

/**
 * One of the 5 quest-log slots. The quest's state is kept in script variables ("event", "zhi"+id);
 * this is only what the log shows. The save writes id, isMain, name, description, reward, done.
 */
public class Mission {
    /** Quest number n. */
    public int id;
    /** Main quest (true) or side quest. */
    public boolean isMain;
    public String name;
    public String description;
    public String reward;
    /** Finished; a done slot may be overwritten by a new quest. */
    public boolean done;

    /** Empty slot, filled by the save loader. */
    public Mission() {
    }

    public Mission(String name, String description, String reward, boolean isMain, int id) {
        this.name = name;
        this.description = description;
        this.reward = reward;
        this.isMain = isMain;
        this.id = id;
    }
}
