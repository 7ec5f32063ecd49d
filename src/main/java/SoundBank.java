import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The game's sounds by id. Sound 0 is the title music, a blank placeholder MIDI file.
 */
public class SoundBank{
	private static final String[] resources = { "/title.mid" };

	/** A new, unrealized player for the sound's resource. */
	public Player createPlayer(int id) throws IOException, MediaException {
		return Manager.createPlayer(getClass().getResourceAsStream(resources[id]), "audio/midi");
	}
}
