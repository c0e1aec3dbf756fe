/*
 * Sound playback and low-level fill helpers, all shared as statics. Static setup probes for the
 * MMAPI Player class to choose MIDI players or Nokia tone sounds, and reads the platform property
 * to pick per-device key codes and labels. loadSounds must run before playTrack, which indexes the
 * five loaded tracks; playTrack remembers a looping track so showNotify can restart it when the
 * canvas is shown again. The fill routines draw triangles, quads and trapezoids through
 * PolygonFiller, or interpolated horizontal spans directly.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Helper canvas: loads sounds & provides simple polygon fill routines. */
public class MusicCanvas extends FullCanvas {

    public static boolean soundOn = true;
    public static boolean fullScreen = true;
    public static boolean soundEnabled = true;

    public void setActive(boolean active) {
    }

    private static int platform;

    private static final int PLATFORM_GENERIC = 0;
    private static final int PLATFORM_3650 = 1;
    private static final int PLATFORM_NOKIA_NGAGE = 2;
    private static final int PLATFORM_SX1 = 3;

    private static final boolean midiSupported;

    static {
        // Probing by class name lets the same build run where MMAPI is absent, in which case tone
        // playback is used.
        boolean found;
        try {
            Class.forName("javax.microedition.media.Player");
            found = true;
        } catch (ClassNotFoundException e) {
            found = false;
        }
        midiSupported = found;
    }

    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    /**
     * Values are the character codes reported for keypad keys, e.g. 50 for '2' and 56 for '8';
     * keyLabels holds the text shown for these keys and is replaced together with the codes below.
     */
    public static int keyUp = 50, keyLeft = 56, keyFire = 52, keyRight = 54;
    public static int keyNum1 = 49, keyNum3 = 51, keyNum5 = 55, keyNum7 = 57, keyNum9 = 53;
    public static String[] keyLabels = {"2", "8", "4", "6", "1", "3", "5"};
    public static boolean sampledMode;
    public static boolean midiMode;

    // Sound mode and per-device key codes and labels
    static {
        if (midiSupported) {
            sampledMode = false;
            midiMode = true;
        } else {
            sampledMode = true;
            midiMode = false;
        }
        String platformName = System.getProperty("microedition.platform");
        if (platformName != null) {
            // The property is lowercased before matching, which is why the N-Gage name is
            // lowercased too; N-Gage and unknown devices keep the default keys.
            platformName = platformName.trim().toLowerCase();
            if (platformName.indexOf("sx1") != -1) {
                keyLabels = new String[]{"2", "4", "3", "8", "1", "6", "9"};
                keyUp = 50;
                keyLeft = 52;
                keyFire = 51;
                keyRight = 56;
                keyNum1 = 49;
                keyNum3 = 54;
                keyNum5 = 55;
                keyNum7 = 53;
                keyNum9 = 57;
                platform = PLATFORM_SX1;
            } else if (platformName.indexOf("3650") != -1) {
                keyLabels = new String[]{"#", "*", "2", "9", "1", "0", "3"};
                keyUp = 35;
                keyLeft = 42;
                keyFire = 50;
                keyRight = 57;
                keyNum1 = 49;
                keyNum3 = 48;
                keyNum5 = 53;
                keyNum7 = 52;
                keyNum9 = 51;
                platform = PLATFORM_3650;
            } else if (platformName.indexOf("NokiaN-Gage".toLowerCase()) != -1) {
                platform = PLATFORM_NOKIA_NGAGE;
            } else {
                platform = PLATFORM_GENERIC;
            }
        } else {
            platform = PLATFORM_GENERIC;
        }
    }

    public void loadSounds() {
        if (!midiSupported) {
            // Resources are named 0 to 4 with the .ott or .mid extension, so track index i maps to
            // file i.
            sounds = new Sound[5];
            for (int i = 0; i < sounds.length; i++) {
                sounds[i] = new Sound(GameCanvas.readResource(i + ".ott"), Sound.FORMAT_TONE);
            }
        } else {
            // Realizing and prefetching up front leaves playTrack only to start the player; an
            // exception stops the loop and leaves the later players null.
            try {
                players = new Player[5];
                for (int i = 0; i < players.length; i++) {
                    players[i] = Manager.createPlayer(
                            new ByteArrayInputStream(
                                    GameCanvas.readResource(i + ".mid")), "audio/midi");
                    players[i].realize();
                    players[i].prefetch();
                }
            } catch (Exception e) {
                // Intentionally ignored
            }
        }
    }

    public boolean isReady() {
        return true;
    }

    public void showNotify() {
        GameCanvas.paused = false;
        if (midiSupported) {
            // Restarts only when a looping track was recorded and nothing is currently playing.
            if (((currentPlayer == null) ||
                    (currentPlayer.getState() != Player.STARTED)) &&
                    (this.currentTrack != -1)) {
                playTrack(this.currentTrack, true);
            }
        }
    }

    public static void clearTrack(int i) {
    }

    public static void playTrack(int i, boolean bool) {
        // Recorded before the early returns, so a looping request made while paused is still
        // resumed by showNotify; a one-shot request clears it to -1.
        currentTrack = bool ? i : -1;
        if (!soundEnabled) return;
        if (GameCanvas.paused) return;
        try {
            if (!midiSupported) {
                stopPlayback();
                currentSound = sounds[i];
                currentSound.play(1);
            } else {
                stopPlayback();
                currentPlayer = players[i];
                // start is retried until the player reports STARTED, waiting 500 ms between tries
                // on the 3650; a loop count of -1 repeats without end.
                while (currentPlayer.getState() != Player.STARTED) {
                    if (platform == PLATFORM_3650) {
                        Thread.sleep(500);
                    }
                    currentPlayer.setLoopCount(bool ? -1 : 1);
                    currentPlayer.setMediaTime(0);
                    currentPlayer.start();
                }
            }
        } catch (Exception ex) {
            // Intentionally ignored
        }
    }

    public static void stopPlayback() {
        if (!midiSupported) {
            if (currentSound != null) {
                currentSound.stop();
                currentSound = null;
            }
        } else {
            try {
                // Nulling currentPlayer makes showNotify treat playback as stopped.
                if (currentPlayer != null) {
                    currentPlayer.stop();
                    currentPlayer = null;
                }
            } catch (Exception ex) {
                // Intentionally ignored
            }
        }
    }

    private static Sound[] sounds;
    private static Sound currentSound;
    private static Player[] players;
    private static Player currentPlayer;
    /**
     * -1 means there is no looping track to resume.
     */
    private static int currentTrack = -1;

    public void paint(Graphics g) {
    }

    public static void fillTriangle(Graphics g, int x1, int y1, int x2,
                                    int y2, int x3, int y3) {
        PolygonFiller.fillPolygon(g, new int[]{x1, x2, x3}, 0, new int[]{y1, y2, y3}, 0, 3);
    }

    public static void fillQuad(Graphics g, int x1, int y1, int x2, int y2,
                                int x3, int y3, int x4, int y4) {
        // Vertices go in the order 1, 3, 4, 2, so 1-2 and 3-4 are both sides of the outline.
        PolygonFiller.fillPolygon(g, new int[]{x1, x3, x4, x2}, 0, new int[]{y1, y3, y4, y2}, 0, 4);
    }

    /**
     * Fills the region between span x1..x2 on row y and span x3..x4 on row h, interpolating both
     * ends row by row in 16.16 fixed point.
     */
    public static void fillTriangleSpans(Graphics g, int x1, int x2, int y,
                                         int x3, int x4, int h) {
        // Swaps the rows together with their spans so that y is the upper row.
        if (y > h) {
            int tmp = y;
            y = h;
            h = tmp;
            tmp = x3;
            x3 = x1;
            x1 = tmp;
            tmp = x4;
            x4 = x2;
            x2 = tmp;
        }
        int dh = h - y;
        if (dh == 0) {
            return;
        }
        if (dh == 1) {
            // A one-row region is drawn from x1 to x2 directly.
            g.fillRect(x1, y, x2 - x1, dh);
            return;
        }
        int leftX = x1 << 16;
        int rightX = x2 << 16;
        // The right end is pushed one pixel right so each span includes column x2.
        rightX += 65536;
        // Per-row advance; e.g. x1=10, x3=0 and dh=10 give (-10<<16)/10 = -65536, moving the left
        // end one pixel left each row.
        int leftAdvX = (x3 - x1 << 16) / dh;
        int rightAdvX = (x4 - x2 << 16) / dh;
        int top = y;
        int bottom = h;

        // Rows above 0 are skipped by advancing both ends as if they had been drawn; rows at or
        // below 208 are then dropped.
        if (top < 0) {
            leftX += leftAdvX * -top;
            rightX += rightAdvX * -top;
            top = 0;
        }
        if (bottom > 208) {
            bottom = 208;
        }
        for (int scanY = top; scanY < bottom; ++scanY) {
            g.fillRect(leftX >> 16, scanY, rightX - leftX >> 16, 1);
            leftX += leftAdvX;
            rightX += rightAdvX;
        }
    }

    public static void fillTrapezoid(Graphics g, int x1, int y1, int y2, int x2, int y4, int y3) {
        // Two vertical sides at x1 and x2, running (x1,y1)-(x1,y2) then (x2,y3)-(x2,y4); the
        // parameter list takes y4 before y3.
        PolygonFiller.fillPolygon(g, new int[]{x1, x1, x2, x2}, 0, new int[]{y1, y2, y3, y4}, 0, 4);
    }
}
