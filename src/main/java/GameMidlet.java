/*
 * MIDlet entry point: the constructor stores itself in the static instance, loads the string table
 * from a resource and builds the game canvas. Pausing only flags the canvas to quit, while
 * destroying saves records and clears the canvas running flag. Strings are looked up by index and
 * can have "%U" placeholders filled in order.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static GameMidlet instance;
    private GameCanvas game;

    public GameMidlet() {
        instance = this;
        // Must follow the instance assignment, since loadStrings reaches the resource through
        // instance.
        loadStrings("/lang.dat");
        game = new GameCanvas(this);
    }

    public void startApp() {
    }

    public void pauseApp() {
        if (game != null) {
            game.quitRequested = true;
        }
    }

    public void destroyApp(boolean bool) {
        GameCanvas.saveRecords("WACKY");
        this.game.running = false;
    }

    public static void loadStrings(String s) {
        DataInputStream dis = null;
        try {
            InputStream in = instance.getClass().getResourceAsStream(s);
            dis = new DataInputStream(in);
            // The format is an int count followed by that many UTF strings; a failure partway
            // leaves the remaining entries null.
            strings = new String[dis.readInt()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = dis.readUTF();
            }
        } catch (Exception ex) {
            // Intentionally ignored
        }
        try {
            dis.close();
        } catch (Exception ex) {
        }
    }

    public static String getString(int i) {
        return strings[i];
    }

    public static String getFormatted(int index, String u[]) {
        String str = new String(getString(index));
        if (u.length == 1) {
            str = replaceFirst(str, "%U", u[0]);
        } else {
            // Each argument replaces the leftmost remaining "%U", so "%U of %U" with {"3", "5"}
            // gives "3 of 5"; surplus placeholders stay as written.
            for (int i = 0; i < u.length; i++) {
                str = replaceFirst(str, "%U", u[i]);
            }
        }
        return str;
    }

    public static String replaceFirst(String src, String target, String replacement) {
        String result = "";
        int pos = 0;
        pos = src.indexOf(target);
        if (pos != -1) {
            result = src.substring(0, pos) + replacement + src.substring(pos + target.length());
        } else {
            result = src;
        }
        return result;
    }

    public static String[] strings;

}
