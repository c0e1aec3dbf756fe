import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MainCanvas extends FullCanvas
{
	public static boolean vibrationEnabled = true;
	public static boolean lightsEnabled = true;
	public static boolean musicEnabled = true;
	private static DirectGraphics directGraphics;

	// Fonts
	public static final Font smallFont = Font.getFont(0, 1, 8);
	public static final Font largeFont = Font.getFont(0, 1, 16);

	// Key names for display
	public static final String[] keyNames = {"2", "8", "4", "6", "1", "3", "5"};

	// Music players array
	private static Player[] musicPlayers;
	private static Player currentPlayer;
	private static int currentTrack = -1;

	// Load MIDI music tracks from JAR resources
	public void loadTracks()
	{
		try
		{
			musicPlayers = new Player[5];
			for (int i = 0; i < musicPlayers.length; i++)
			{
				// Tracks are read from resources "0.mid" through "4.mid". Any failure ends the
				// loop and leaves the later entries null.
				byte[] data = GameEngine.loadResource(i + ".mid");
				ByteArrayInputStream stream = new ByteArrayInputStream(data);
				musicPlayers[i] = Manager.createPlayer(stream, "audio/midi");
				musicPlayers[i].realize();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	// Resume music if it was playing before app deactivation
	public boolean resumeIfNeeded()
	{
		// Returns true when nothing needs restarting, and false only when a restart was tried and
		// the player did not reach the started state.
		if (musicEnabled && currentTrack != -1 && !isPlaying())
		{
			playTrack(currentTrack, true);
			return isPlaying();
		}
		return true;
	}
	
	// Check if music player is in started state
	private boolean isPlaying()
	{
		if (currentPlayer != null)
		{
			// 400 is Player.STARTED in MMAPI, so a realized, prefetched or stopped player counts
			// as not playing.
			return currentPlayer.getState() == 400;
		}
		return false;
	}
	
	public void showNotify()
	{
		GameEngine.shown = true;
	}

	// Play or loop a music track by index
	public static void playTrack(int trackIndex, boolean loop)
	{
		// Only looping tracks are remembered, so resumeIfNeeded restarts background loops but
		// never a one-shot track. This is recorded before the musicEnabled check, so a loop
		// requested while music is off can still be resumed later.
		currentTrack = loop ? trackIndex : -1;
		if (!musicEnabled) return;

		try
		{
			stopMusic();
			currentPlayer = musicPlayers[trackIndex];
			// A loop count of -1 repeats without end.
			currentPlayer.setLoopCount(loop ? -1 : 1);
			// Rewind so a reused player always starts from the beginning.
			currentPlayer.setMediaTime(0L);
			currentPlayer.prefetch();
			currentPlayer.start();
		}
		catch (Exception e)
		{
		}
	}
	
	// Stop currently playing music
	public static void stopMusic()
	{
		try
		{
			if (currentPlayer != null)
			{
				currentPlayer.deallocate();
				currentPlayer.stop();
				currentPlayer = null;
			}
		}
		catch (Exception e)
		{
		}
	}

	// Start vibration effect for specified duration
	public static void vibrate(int duration)
	{
		if (!vibrationEnabled) return;
		try
		{
			DeviceControl.startVibra(50, duration);
		}
		catch (Exception e)
		{
		}
	}

	// Switch the device backlight on or off
	public void setLights(boolean state)
	{
		DeviceControl.setLights(0, state ? 100 : 0);
	}

	public void paint(javax.microedition.lcdui.Graphics g)
	{
	}

	// Draw filled triangle using hardware acceleration
	public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		// The DirectGraphics comes from the first Graphics passed in and is then shared by every
		// fill method.
		if (directGraphics == null)
		{
			directGraphics = DirectUtils.getDirectGraphics(g);
		}
		// getColor has no alpha bits, so alpha is forced to 0xFF for an opaque fill.
		int color = g.getColor() | 0xff000000;
		directGraphics.fillTriangle(x1, y1, x2, y2, x3, y3, color);
	}

	// Draw filled quadrilateral (decomposed into two triangles)
	public static void fillQuad(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
	{
		if (directGraphics == null)
		{
			directGraphics = DirectUtils.getDirectGraphics(g);
		}
		int color = g.getColor() | 0xff000000;
		directGraphics.fillTriangle(x1, y1, x2, y2, x3, y3, color);
		// The triangles share the edge from vertex 2 to vertex 3, so vertices 1 and 4 must be
		// opposite corners.
		directGraphics.fillTriangle(x2, y2, x3, y3, x4, y4, color);
	}

	// Draw trapezoid shape by splitting into triangles
	public static void fillTrapezoid(Graphics g, int x1, int x2, int y1, int x3, int x4, int y2)
	{
		if (directGraphics == null)
		{
			directGraphics = DirectUtils.getDirectGraphics(g);
		}
		int color = g.getColor() | 0xff000000;
		// The top edge runs x1 to x2 at y1 and the bottom edge runs x3 to x4 at y2. The split is
		// along the diagonal from (x2,y1) to (x3,y2).
		directGraphics.fillTriangle(x1, y1, x2, y1, x3, y2, color);
		directGraphics.fillTriangle(x2, y1, x3, y2, x4, y2, color);
	}

	// Draw quad between two vertical edges by splitting into triangles
	public static void fillSideQuad(Graphics g, int x, int y1, int y2, int x2, int y3, int y4)
	{
		if (directGraphics == null)
		{
			directGraphics = DirectUtils.getDirectGraphics(g);
		}
		int color = g.getColor() | 0xff000000;
		// The left edge at x spans y1 to y2 and the right edge at x2 spans y3 to y4. The split is
		// along the diagonal from (x,y2) to (x2,y3).
		directGraphics.fillTriangle(x, y1, x, y2, x2, y3, color);
		directGraphics.fillTriangle(x, y2, x2, y3, x2, y4, color);
	}
}
