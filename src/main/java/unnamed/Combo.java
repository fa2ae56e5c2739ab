package unnamed;

/**
 * An attack chain of the hero (Player.combos): melee actions 5-10, 0 for an empty slot, no gaps.
 * Only the prefix whose grip cost fits the hero's energy is played.
 */
public final class Combo {

    public int[] actions = new int[10];
    /** Current step and the playable length. */
    int step, length;

    public Combo(int[] chain) {
        assign(chain);
    }

    /** Sum of the grip costs of the chain's moves. */
    public final int getCost() {
        int c = 0;
        for (int i = 0; i < actions.length && actions[i] >= 5; i++) c += Monster.MOVE_COST[actions[i] - 5];
        return c;
    }

    /** Back to the first move. */
    public final void restart() {
        step = 0;
    }

    /** On to the following move, wrapping at the end of the playable chain. */
    public final void next() {
        if (++step >= length) step = 0;
    }

    /** The current move (action 5 for an empty or unaffordable chain). */
    public final int getAction() {
        return length == 0 ? 5 : actions[step];
    }

    /** Recomputes the playable length after an edit or a change of the hero's energy. */
    public final void apply(Player p) {
        int c = 0;
        for (length = 0; length < actions.length && actions[length] >= 5; length++) {
            if ((c += Monster.MOVE_COST[actions[length] - 5]) > p.energy) break;
        }
        if (step >= length) step = 0;
    }

    public final void clear() {
        for (int i = 0; i < actions.length; i++) actions[i] = 0;
        step = length = 0;
    }

    /** Sets the chain; with a hero in play only the prefix he can afford is played, as apply. */
    public final void assign(int[] chain) {
        for (int i = 0; i < chain.length; i++) actions[i] = chain[i];
        length = chain.length;
        if (Actor.hero != null) apply(Actor.hero);
    }
}
