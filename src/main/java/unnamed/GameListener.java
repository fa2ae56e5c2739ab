package unnamed;

import java.util.Vector;

/**
 * What both canvases implement and the shared classes call: the script runner, the actors, the
 * loading thread, the MIDlet and the billing screen reach the running canvas only through this.
 * The running one is {@link Resources#listener}.
 */
public interface GameListener {

    /** Runs script library function cmd with the arguments popped from args; null or a result. */
    ScriptValue dispatchCommand(Vector args, int cmd);

    /** Script phase: 0 idle, 1 running, 2 waiting for a screen to finish, 3 done. */
    void setGamePhase(byte phase);

    byte getGamePhase();

    /** Current screen state. */
    byte getScreenState();

    /** Loading progress, 0..80 while the loading screen shows. */
    int getLoadingProgress();

    /** Returns the loading progress before incrementing it. */
    int advanceLoadingProgress();

    /** Starts the game loop thread. */
    void startGameThread();

    /** Moves the actor by its pending offset, in collision-checked strides; false when blocked. */
    boolean moveActor(Actor actor, int dx, int dy);

    /** Shows the death (revive) screen once the hero's death animation has played. */
    void showDeathScreen();

    /** Adds an actor to the active list. */
    void addActor(Actor actor);

    /** A monster fell to 0 hp: the reward, then its death script or its death action. */
    void onMonsterKilled(Monster monster);

    /** The billing screen hands control back: the loop stops idling. */
    void setExitRequested2(boolean value);
}
