package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Script language: a UTF-8 text file /script/<name>, one statement per line.
 *
 *   line   := [ stmt ] [ '#' comment ]
 *   stmt   := INT { arg }            call library command INT (GameListener.dispatchCommand), args in order
 *           | 'set' NAME arg         int variable NAME := arg
 *           | 'if' INT { arg }       call; if its result is not true (true, or an int other than 0),
 *                                    skip to the line after the matching 'else' or 'end'
 *           | 'else'                 reached from the 'if' part: skip to the line after the matching 'end'
 *           | 'end'                  closes an 'if'; if blocks nest
 *   arg    := INT | 'true' | 'false' | STRING | '[' { arg } ']' | '$' NAME
 *   STRING := '"' { char | '\' char } '"'      \n is a newline, any other \x is x
 *
 * Blanks and commas separate args. $NAME reads int variable NAME (0 if never set). An INT arg reaches
 * the command as IntValue, true/false as ActorStat, a STRING as StringValue, [..] as Pack.
 */

/**
 * The script interpreter, the saved int variable table and the argument pops used by
 * dispatchCommand. Phases (GameListener.setGamePhase): 1 while statements run, 2 when a command
 * called pause() (the canvas calls resumeScript() when its activity ends), 3 when the script ended.
 */
public class ScriptRunner {
    private static Hashtable variables = new Hashtable();

    private final GameListener host;
    private String[] lines;
    private int pc;
    private boolean waiting;
    /** The line being parsed and the parse position in it. */
    private String line;
    private int pos;

    public ScriptRunner(GameListener host) {
        this.host = host;
    }

    /** Int variable key; an unknown key reads as 0 (not stored). Never null. */
    public static final IntValue getVariable(String key) {
        IntValue v = (IntValue) variables.get(key);
        return v == null ? new IntValue(0) : v;
    }

    public static final void setVariable(String key, IntValue value) {
        variables.put(key, value);
    }

    /** New game: forgets every variable. */
    public static final void clear() {
        variables.clear();
    }

    /** Every variable for the save: key0, IntValue0, key1, IntValue1, ... */
    public static final Object[] getEntries() {
        Object[] entries = new Object[variables.size() << 1];
        int i = 0;
        for (Enumeration e = variables.keys(); e.hasMoreElements(); ) {
            entries[i] = e.nextElement();
            entries[i + 1] = variables.get(entries[i]);
            i += 2;
        }
        return entries;
    }

    /** Removes and returns the first remaining argument: args are consumed in script order. */
    public static final Object popObject(Vector args) {
        Object o = args.elementAt(0);
        args.removeElementAt(0);
        return o;
    }

    public static final int popInt(Vector args) {
        return ((IntValue) popObject(args)).value;
    }

    public static final boolean popBoolean(Vector args) {
        return ((ActorStat) popObject(args)).value;
    }

    public static final String popString(Vector args) {
        return ((StringValue) popObject(args)).value;
    }

    /** Loads the script at path (e.g. "/script/start.s") and runs it from its first line. */
    public final void runScript(String path) {
        String text;
        try {
            text = new String(Util.readAll(getClass().getResourceAsStream(path)), "UTF-8");
        } catch (java.io.IOException e) {
            throw new RuntimeException(e.toString());
        }
        Vector v = new Vector();
        for (int start = 0, end; start <= text.length(); start = end + 1) {
            if ((end = text.indexOf('\n', start)) < 0) {
                end = text.length();
            }
            v.addElement(text.substring(start, end));
        }
        lines = new String[v.size()];
        v.copyInto(lines);
        pc = 0;
        resumeScript();
    }

    /** Runs on until a command calls pause() (phase 2) or the script ends (phase 3). */
    public final void resumeScript() {
        host.setGamePhase((byte) 1);
        waiting = false;
        try {
            while (pc < lines.length) {
                execute(lines[pc++]);
                if (waiting) {
                    host.setGamePhase((byte) 2);
                    return;
                }
            }
        } catch (Throwable t) {
            // A failing line ends the script, so the game loop can start the next one.
            t.printStackTrace();
        }
        host.setGamePhase((byte) 3);
    }

    /** Called by a command that starts a canvas activity: stop after this command and wait. */
    public final void pause() {
        waiting = true;
    }

    private final void execute(String text) {
        line = text;
        pos = 0;
        String w = word();
        if (w.equals("set")) {
            w = word();
            setVariable(w, new IntValue(((IntValue) value()).value));
        } else if (w.equals("if")) {
            ScriptValue r = call(word());
            if (!(r instanceof ActorStat ? ((ActorStat) r).value : r instanceof IntValue && ((IntValue) r).value != 0)) {
                skip(true);
            }
        } else if (w.equals("else")) {
            skip(false);
        } else if (w.length() > 0 && !w.equals("end")) {
            call(w);
        }
    }

    private final ScriptValue call(String cmd) {
        Vector args = new Vector();
        while (!atEnd()) {
            args.addElement(value());
        }
        return host.dispatchCommand(args, Integer.parseInt(cmd));
    }

    /** Moves pc past the matching 'end' (or, with toElse, a matching 'else'). */
    private final void skip(boolean toElse) {
        for (int depth = 0; pc < lines.length; ) {
            line = lines[pc++];
            pos = 0;
            String w = word();
            if (w.equals("if")) {
                depth++;
            } else if (w.equals("end") && depth-- == 0 || toElse && depth == 0 && w.equals("else")) {
                return;
            }
        }
    }

    /** Skips blanks and commas; true at the end of the line or at a comment. */
    private final boolean atEnd() {
        while (pos < line.length() && " \t\r,".indexOf(line.charAt(pos)) >= 0) {
            pos++;
        }
        return pos >= line.length() || line.charAt(pos) == '#';
    }

    /** The next bare word, "" at the end of the line. */
    private final String word() {
        if (atEnd()) {
            return "";
        }
        int start = pos;
        while (pos < line.length() && " \t\r,]#".indexOf(line.charAt(pos)) < 0) {
            pos++;
        }
        return line.substring(start, pos);
    }

    private final ScriptValue value() {
        atEnd();
        char c = line.charAt(pos);
        if (c == '"') {
            StringBuffer sb = new StringBuffer();
            while ((c = line.charAt(++pos)) != '"') {
                if (c == '\\') {
                    c = line.charAt(++pos);
                    if (c == 'n') {
                        c = '\n';
                    }
                }
                sb.append(c);
            }
            pos++;
            return new StringValue(sb.toString());
        }
        if (c == '[') {
            pos++;
            Vector v = new Vector();
            while (!atEnd() && line.charAt(pos) != ']') {
                v.addElement(value());
            }
            pos++;
            Object[] items = new Object[v.size()];
            v.copyInto(items);
            return new Pack(items);
        }
        String w = word();
        if (w.equals("true") || w.equals("false")) {
            return new ActorStat(w.equals("true"));
        }
        return c == '$' ? getVariable(w.substring(1)) : new IntValue(Integer.parseInt(w));
    }
}
