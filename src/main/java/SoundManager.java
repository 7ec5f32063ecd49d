import javax.microedition.media.Player;

/**
 * Plays one sound of the SoundBank at a time on an MMAPI player. Without a working player the game
 * goes on silent.
 */
public class SoundManager{
	private SoundBank soundBank;
	private Player player;
	private boolean paused = false;

	public void setSoundBank(SoundBank bank){
		soundBank = bank;
	}

	/** Stops the current sound and starts sound id, looping without end when loop is set. */
	public void play(int id, boolean loop){
		stop();
		try {
			player = soundBank.createPlayer(id);
			player.realize();
			player.prefetch();
			if (loop) {
				player.setLoopCount(-1);
			}
			player.start();
		}
		catch (Exception e){
			stop();
		}
	}

	/** Stops and closes the current player. */
	public void stop(){
		if (player != null)
		{
			try {
				player.stop();
			}
			catch (Exception e){}
			player.close();
			player = null;
		}
		paused = false;
	}

	/** Stops the current player, keeping its place. */
	public void pause(){
		if (player != null)
		{
			try {
				player.stop();
				paused = true;
			}
			catch (Exception e){}
		}
	}

	/** Starts the paused player again from its place. */
	public void resume(){
		if ((player != null) && (paused))
		{
			try {
				player.start();
				paused = false;
			}
			catch (Exception e){}
		}
	}

	/** Stops and closes every player held; only the current one is ever open. */
	public void stopAll(){
		stop();
	}

	/** Closes a current player that has stopped by itself. */
	public void update(){
		if ((player != null) && (!paused) && (player.getState() != Player.STARTED)) {
			stop();
		}
	}
}
