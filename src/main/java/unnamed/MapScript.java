package unnamed;

/** A script bound to a map tile: it runs when the player steps onto tile (x, y). */
public class MapScript {
    /** Tile column and row. */
    public int x, y;
    /** Script file name under /script/. */
    public String script;

    public MapScript(int x, int y, String script) {
        this.x = x;
        this.y = y;
        this.script = script;
    }
}
