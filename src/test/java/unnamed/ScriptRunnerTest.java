/*
 * Runs ScriptRunner with this test as its GameListener: dispatchCommand logs each command number
 * and its popped arguments into log, so the assertions compare the exact command stream of
 * /script/test.s, while setGamePhase and getGamePhase hold the phase the script sets. The
 * remaining listener methods return fixed values or do nothing. ScriptRunner.clear() opens each
 * test because the variable table is static and would otherwise keep another test's values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;
import org.junit.Test;

public class ScriptRunnerTest implements GameListener {
    private ScriptRunner runner;
    private final StringBuffer log = new StringBuffer();
    private byte phase;

    /** Records "cmd args;"; 95 waits, 128 answers false, 131 answers true. */
    public ScriptValue dispatchCommand(Vector args, int cmd) {
        log.append(cmd);
        // Pops until the Vector is empty, so arguments appear in popObject's order and none are
        // left behind.
        while (!args.isEmpty()) {
            log.append(' ').append(text(ScriptRunner.popObject(args)));
        }
        log.append(';');
        if (cmd == 95) {
            // Pausing here is what makes runScript return with "95 10;" as the last entry;
            // resumeScript then continues with the commands after it.
            runner.pause();
        }
        // Answers 128 with an ActorStat of false and 131 with one of true; every other command
        // gets null.
        return cmd == 128 || cmd == 131 ? new ActorStat(cmd == 131) : null;
    }

    /**
     * Prints a Pack as [a,b] by recursion, IntValue and ActorStat as their value, and anything
     * else cast to StringValue in single quotes, so an argument of another type fails with
     * ClassCastException.
     */
    private static String text(Object o) {
        if (o instanceof Pack) {
            StringBuffer sb = new StringBuffer("[");
            Object[] items = ((Pack) o).items;
            for (int i = 0; i < items.length; i++) {
                sb.append(i > 0 ? "," : "").append(text(items[i]));
            }
            return sb.append(']').toString();
        }
        return o instanceof IntValue ? "" + ((IntValue) o).value
                : o instanceof ActorStat ? "" + ((ActorStat) o).value : "'" + ((StringValue) o).value + "'";
    }

    @Test
    public void runsWaitsAndResumes() {
        ScriptRunner.clear();
        runner = new ScriptRunner(this);
        runner.runScript("/script/test.s");
        assertEquals(2, phase);
        assertEquals("41 'Hi \"you\"\n';54 [1,2] ['u','l'] [4,4] [32,32];95 10;", log.toString());
        assertEquals(3, ScriptRunner.getVariable("stageID").value);
        log.setLength(0);
        runner.resumeScript();
        assertEquals(3, phase);
        assertEquals("128 true 3;131 true 1;36 3 4 'door.s';42 'bgm';", log.toString());
    }

    /** The save writes getEntries() as (key, value) pairs; the load puts them back after clear(). */
    @Test
    public void variablesRoundTripThroughEntries() {
        ScriptRunner.clear();
        ScriptRunner.setVariable("event", new IntValue(301));
        ScriptRunner.setVariable("zhi2", new IntValue(10000));
        Object[] saved = ScriptRunner.getEntries();
        ScriptRunner.clear();
        // After clear() an unset name reads as 0.
        assertEquals(0, ScriptRunner.getVariable("event").value);
        // Keys sit at even indices and values at odd ones, so length >> 1 is the number of pairs.
        for (int i = 0; i < saved.length >> 1; i++) {
            ScriptRunner.setVariable((String) saved[i << 1], (IntValue) saved[(i << 1) + 1]);
        }
        assertEquals(301, ScriptRunner.getVariable("event").value);
        assertEquals(10000, ScriptRunner.getVariable("zhi2").value);
        // Four slots are exactly the two pairs set, so clear() left no other variable behind.
        assertEquals(4, saved.length);
    }

    public void setGamePhase(byte p) {
        phase = p;
    }

    public byte getGamePhase() {
        return phase;
    }

    public byte getScreenState() {
        return 0;
    }

    public int getLoadingProgress() {
        return 0;
    }

    public int advanceLoadingProgress() {
        return 0;
    }

    public void startGameThread() {
    }

    public boolean moveActor(Actor actor, int dx, int dy) {
        return false;
    }

    public void showDeathScreen() {
    }

    public void addActor(Actor actor) {
    }

    public void onMonsterKilled(Monster monster) {
    }

    public void setExitRequested2(boolean value) {
    }
}
