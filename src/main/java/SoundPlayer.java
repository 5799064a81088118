import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one sound at a time through MMAPI. A sound whose player cannot be made or started
 * (no audio device) stays silent; the game goes on.
 */
public final class SoundPlayer
{
    private Vector players = new Vector();
    private Player current, paused;

    // Handle of the sound last started, -1 once it has ended or been stopped
    public int currentSound = -1;

    // Reads a WAV sound; the handle is what play takes.
    public Integer loadSound(InputStream is, int size) throws IOException
    {
        byte[] data = new byte[size];
        // readFully needs exactly size bytes and throws if the stream ends first.
        new DataInputStream(is).readFully(data);
        Player p;
        try
        {
            p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            p.prefetch();
        }
        catch (Exception e)
        {
            // The null keeps handles in step with load order; playing it stays silent.
            p = null;
        }
        players.addElement(p);
        return new Integer(players.size() - 1);
    }

    public void play(int id, boolean loop)
    {
        // Only one sound plays at a time; stopping first also means the loop count is set on a
        // player that is not started.
        stopAll();
        currentSound = id;
        current = (Player) players.elementAt(id);
        try
        {
            // A loop count of -1 repeats until stopped.
            current.setLoopCount(loop ? -1 : 1);
            current.setMediaTime(0);
            current.start();
        }
        catch (Exception e)
        {
            // currentSound keeps id until the next tick finds nothing playing.
            current = null;
        }
    }

    public boolean isPlaying()
    {
        return current != null && current.getState() == Player.STARTED;
    }

    // Forgets a sound once it has played to its end.
    public void tick()
    {
        // A paused sound is kept for resumeAll.
        if (paused == null && !isPlaying())
        {
            current = null;
            currentSound = -1;
        }
    }

    public void stopAll()
    {
        pauseAll();
        // Dropping paused keeps resumeAll from restarting a stopped sound.
        paused = current = null;
        currentSound = -1;
    }

    public void pauseAll()
    {
        if (isPlaying())
        {
            // Set even when stop fails.
            paused = current;
            try
            {
                current.stop();
            }
            catch (Exception e)
            {
            }
        }
    }

    public void resumeAll()
    {
        if (paused != null)
        {
            try
            {
                paused.start();
            }
            catch (Exception e)
            {
            }
            paused = null;
        }
    }

    public void release()
    {
        stopAll();
        for (int i = 0; i < players.size(); i++)
        {
            if (players.elementAt(i) != null)
            {
                ((Player) players.elementAt(i)).close();
            }
        }
    }
}
