/*
 * Tests build one hero Player and Monsters made from a hand-filled SortInfo, all drawing with one
 * small sprite cached under the keys "hero" and "200". setUp installs a GameListener stub on
 * Resources whose callbacks feed the test's own counters: kills go into killed, death screens into
 * deathScreens, and moves are applied directly. Each test gets a fresh hero with crit and evade
 * set to zero, so every hit deals exactly its computed damage.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import org.junit.Before;
import org.junit.Test;

/** The rules battle rests on: damage, death, level-up and loot pick-up. */
public class ActorTest {

    /**
     * Monsters passed to onMonsterKilled, in call order; its size counts kills.
     */
    private final Vector killed = new Vector();
    /**
     * Number of showDeathScreen calls, which must stay at one per death.
     */
    private int deathScreens;
    private Player hero;

    /** A 16x16 sprite in the .n layout: one module, one frame, 4 idle animations of 2 frames. */
    static Sprite testSprite() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(16);
        o.writeShort(1);
        o.writeByte(0);
        for (int i = 0; i < 4; i++) o.writeShort(i < 2 ? 0 : 16);
        o.writeShort(1);
        o.writeByte(1);
        o.writeShort(0); o.writeShort(0); o.writeShort(-4); o.writeByte(0);
        for (int i = 0; i < 4; i++) o.writeShort(i < 2 ? 0 : 16);
        o.writeByte(0);
        o.writeByte(0);
        o.writeShort(4);
        for (int a = 0; a < 4; a++) {
            o.writeByte(2);
            o.writeShort(0);
            o.writeShort(0);
        }
        // The image array has a single null slot; no test here paints, so no real image is loaded.
        return Sprite.read(new DataInputStream(new ByteArrayInputStream(b.toByteArray())), new javax.microedition.lcdui.Image[1]);
    }

    @Before
    public void setUp() throws Exception {
        Sprite s = testSprite();
        Actor.spriteCache.put("hero", s);
        Actor.spriteCache.put("200", s);
        Resources.listener = new GameListener() {
            public ScriptValue dispatchCommand(Vector args, int cmd) { return null; }
            public void setGamePhase(byte phase) {}
            public byte getGamePhase() { return 0; }
            public byte getScreenState() { return 12; }
            public int getLoadingProgress() { return 0; }
            public int advanceLoadingProgress() { return 0; }
            public void startGameThread() {}
            // Moves by the actor's own dx and dy, ignores the passed ones and always reports
            // success, so no tile collision is tested.
            public boolean moveActor(Actor actor, int dx, int dy) { actor.moveBy(actor.dx, actor.dy); return true; }
            public void showDeathScreen() { deathScreens++; }
            public void addActor(Actor actor) {}
            // Besides recording the kill, starts action 4, the death action that update() later
            // plays out before the monster is hidden.
            public void onMonsterKilled(Monster m) { killed.addElement(m); m.setAction(4); }
            public void setExitRequested2(boolean value) {}
        };
        hero = new Player(100, 100);
        hero.init();
        // Chained assignment sets both chances to 0, so no hit is doubled or dodged by chance.
        hero.critChance = hero.evadeChance = 0;
    }

    /**
     * Type 200 at (100,120), 20 px below the hero at (100,100), where inRange reports a
     * direction-1 swing reaching it; exp 30 becomes getReward().
     */
    private Monster monster(int hp, int defense) {
        SortInfo d = new SortInfo();
        d.sortId = 200;
        d.category = 9;
        d.hp = hp;
        d.defense = defense;
        d.exp = 30;
        d.actionIds = new short[0];
        Monster m = new Monster(7, d, 100, 120);
        return m;
    }

    @Test
    public void meleeHitsOncePerSwingAndDefenseHalves() {
        Monster m = monster(500, 10);
        hero.setDirection(1);
        hero.setAction(5);
        assertTrue(hero.inRange(m));
        int atk = hero.getAttack();
        hero.hit(m);
        // Defense 10 takes off half its value, 5: with an attack of 20 the hit leaves 500 - 15 =
        // 485.
        assertEquals(500 - (atk - 5), m.hp);
        // Still action 5, the same swing, so this hit deals nothing.
        hero.hit(m);
        assertEquals("one hit per swing", 500 - (atk - 5), m.hp);
        // Action 6 starts a new swing, which hits again and raises comboCount to 2.
        hero.setAction(6);
        hero.hit(m);
        assertEquals(500 - 2 * (atk - 5), m.hp);
        assertEquals(2, hero.comboCount);
        // Defense 10000 would push the damage below zero; it is raised to 1.
        Monster wall = monster(500, 10000);
        hero.setAction(5);
        hero.hit(wall);
        assertEquals("at least 1 damage", 499, wall.hp);
    }

    @Test
    public void monsterDiesOnceAndRespawnsOnReset() {
        Monster m = monster(5, 0);
        hero.setDirection(1);
        hero.setAction(5);
        hero.hit(m);
        assertTrue(m.isDead());
        assertEquals(0, m.hp);
        assertEquals(1, killed.size());
        hero.setAction(6);
        hero.hit(m);
        assertEquals("a dead monster is not killed again", 1, killed.size());
        m.update();
        m.update();
        assertTrue("hidden once the death action has played", m.hidden);
        // reset brings back the SortInfo hp (5) and unhides the monster.
        m.reset();
        assertFalse(m.hidden);
        assertEquals(5, m.hp);
        assertEquals(30, m.getReward());
    }

    @Test
    public void heroDeathOpensTheDeathScreenOnceAndReviveRestores() {
        // hp plus the full defense is enough to kill even after defense's reduction.
        hero.hurt(hero.hp + hero.getDefense(), 0);
        assertTrue(hero.isDead());
        assertEquals(4, hero.action);
        assertTrue(hero.isBusy());
        hero.update();
        hero.update();
        hero.update();
        assertTrue(hero.hidden);
        assertEquals(1, deathScreens);
        // revive refills hp to maxHp, unhides the hero and returns him to action 0.
        hero.revive();
        assertFalse(hero.hidden);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(0, hero.action);
    }

    @Test
    public void experienceRaisesLevelsUpToTheCap() {
        int maxHp = hero.maxHp, need = hero.maxExp;
        hero.hp = 1;
        // need + 7 reaches exactly one level: level 2, 7 exp carried over, one free point, maxHp +
        // 5, and hp refilled.
        hero.addExperience(need + 7);
        assertEquals(2, hero.level);
        assertEquals(7, hero.exp);
        assertEquals(1, hero.freePoints);
        assertTrue(hero.levelUpFlag);
        assertEquals(maxHp + 5, hero.maxHp);
        assertEquals("a level-up refills", hero.maxHp, hero.hp);
        assertTrue(hero.maxExp > need);
        // Enough exp for many levels still stops at the cap of 99.
        hero.addExperience(Integer.MAX_VALUE / 2);
        assertEquals(99, hero.level);
    }

    @Test
    public void attributePointsRaiseTheDerivedStats() {
        int atk = hero.getAttack(), maxHp = hero.maxHp;
        hero.power += 3;
        hero.guard += 2;
        // Each power point adds 2 attack (3 gives +6); each guard point adds 4 maxHp (2 gives +8).
        hero.updateStats(false);
        assertEquals(atk + 6, hero.getAttack());
        assertEquals(maxHp + 8, hero.maxHp);
        hero.maxHp += 25; // the shop's level pack edits maxHp directly
        // The direct +25 survives recomputation: 8 + 25 = 33 above the start.
        hero.updateStats();
        assertEquals(maxHp + 33, hero.maxHp);
    }

    @Test
    public void pickedUpDropsGoToTheBag() {
        // Drop kind 0 is money (50); kind 3 is goods of id 7, which stack to a count of 2; kind 2
        // is a stone counted at index 1.
        hero.pickUp(new Drop(0, 0, 50, 0, 0));
        assertEquals(50, hero.inventory.money);
        hero.pickUp(new Drop(3, 7, 1, 0, 0));
        hero.pickUp(new Drop(3, 7, 1, 0, 0));
        assertEquals(2, hero.inventory.countOf(7));
        hero.pickUp(new Drop(2, 1, 1, 0, 0));
        int[] stones = new int[2];
        hero.inventory.countStones(stones);
        assertEquals(1, stones[1]);
    }

    @Test
    public void comboChainIsCutToTheHerosGrip() {
        Combo c = hero.combos[0];
        c.clear();
        // Chain of actions 5, 10, 8; with energy 75, only the first two are affordable, so after
        // the second, next() wraps back to action 5.
        c.assign(new int[]{5, 10, 8});
        hero.energy = 75;
        c.apply(hero);
        assertEquals(90, c.getCost());
        assertEquals(5, c.getAction());
        c.next();
        assertEquals(10, c.getAction());
        c.next();
        assertEquals("the third move costs too much", 5, c.getAction());
    }
}
