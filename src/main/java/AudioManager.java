/*
 * Loads each named sound as MIDI bytes into its own player, then plays at most one at a time: play
 * stops and rewinds the current player before starting the chosen one. load must run before play,
 * since the players array is only allocated there.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class AudioManager
{
    public final synchronized void play(int midiID)
    {
        if(midiID < 0
           || midiID >= soundNames.length)
            return;

        // Stopping first rewinds the previous sound, so sounds never overlap and replaying one
        // restarts it from the beginning.
        stop();
        this.currentPlayer = players[midiID];
        // A slot stays null when player creation failed in load, and that sound is then silently
        // skipped.
        if(currentPlayer != null)
        {
            try
            {
                currentPlayer.start();
            }
            catch(Exception exception) { }
        }
    }


    public final synchronized void stop()
    {
        if(currentPlayer != null)
        {
            try
            {
                currentPlayer.stop();
                // Rewinding to zero makes the next start of this player begin at the top.
                currentPlayer.setMediaTime(0);
            }
            catch(Exception exception) { }
        }
    }


    final void load()
    {
        midiData = new byte[soundNames.length][];
        players = new Player[soundNames.length];
        for(int i = soundNames.length - 1; i >= 0; i--)
        {
            // Each name gets a .mid suffix, so Title is read from Title.mid.
            midiData[i] = ResourceLoader.loadBytes(soundNames[i] + ".mid");
            try
            {
                players[i] = Manager.createPlayer(new ByteArrayInputStream(midiData[i]), "audio/midi");
            }
            catch(Exception exception) { }
        }
    }

   
    /**
     * The array index is the midiID passed to play, so 1 selects SND_RING_COLLECTED.
     */
    private static String soundNames[] = {
        "Title",
	"SND_RING_COLLECTED",
	"SND_POINT_TALLY",
	"SND_YOU_ADVANCE__WIN_MEDAL",
	"SND_YOU_FAILED_TO_ADVANCE__FAILED_TO_MEDAL",
	"SND_DISC_SELECT_GREEN",
	"SND_1_2_3_GO",
	"SND_LAP_SIGNAL_FLASHES"
    };
        
    
    private byte[][] midiData;
    private Player[] players;
    private Player currentPlayer;
}
