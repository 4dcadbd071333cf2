import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the MIDI tracks. A phone or emulator without MIDI plays nothing and the game goes on.
 */
public final class Sound
{

    boolean enabled;
    private Player player;

    /**
     * Replaces the current track with the resource /track.mid, looping it when loop is true.
     */
    void play(int track, boolean loop)
    {
        // Stopping first means only one player exists. When disabled, play only silences.
        stop();
        if(!enabled)
            return;
        try
        {
            player = Manager.createPlayer(Sound.class.getResourceAsStream(new StringBuffer().append("/").append(track).append(".mid").toString()), "audio/midi");
            if(loop)
                player.setLoopCount(-1);
            player.start();
        }
        catch(Exception e)
        {
            // Any failure, such as no MIDI or no resource, leaves no player, so stop has nothing
            // to close.
            player = null;
        }
    }

    void stop()
    {
        if(player != null)
            player.close();
        player = null;
    }
}
