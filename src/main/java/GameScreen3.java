import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's screen. States 0-4 load the game, one step a frame, under the LOADING word; state 5
 * is the title screen with the name, the version text and the soft-key labels.
 */
public class GameScreen3 extends GameScreen2{
	public static int screenState = 0;

	public GameScreen3(MIDlet midlet)
	{
		super(midlet);
	}

	public void updateFrame(int delta){
		if (screenState < 5)
		{
			if (screenState == 0) {
				loadProperties();
			} else if (screenState == 1) {
				loadBabble(getWord(3), null, detectLanguage());
			} else if (screenState == 2) {
				loadDemoSettings();
			} else if (screenState == 4) {
				// The title screen runs, so hideNotify can pause it from now on.
				state = 0;
				// Primary id 1 is blank; secondary id 2 reads EXIT.
				setLabels(1, 2);
				playSound(0);
				setSoundLoop(1);
			}
			screenState++;
			return;
		}
		// Right soft key, back or cancel quit; the left soft key opens the buy link while its label shows.
		if (consumePressed(262144 | 1048576 | 2097152)) {
			quitRequested = true;
		} else if ((isDemo) && (hasBuyUrl) && (consumePressed(131072))) {
			openBuyUrl();
		}
		updateSound(delta);
	}

	public void paintFrame(Graphics g){
		g.setColor(0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);

		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setColor(0xFFFFFF);
		g.setFont(font);

		int i = font.getHeight();
		if (screenState < 5)
		{
			// Word 10 is LOADING in the current language.
			g.drawString(getWord(10), screenWidth >> 1, (screenHeight >> 1) - (i >> 1), Graphics.HCENTER | Graphics.TOP);
			return;
		}
		g.drawString(appName, Sprite.centreX, Sprite.centreY - i, Graphics.HCENTER | Graphics.TOP);
		g.drawString(versionText, Sprite.centreX, Sprite.centreY, Graphics.HCENTER | Graphics.TOP);
		g.drawString(((isDemo) && (hasBuyUrl)) ? buyLabel : primaryLabel, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString(secondaryLabel, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
	}

	protected void onPress(){
		// A tap on a soft-key label, the bottom line's left or right half, acts as that soft key.
		int top = screenHeight - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		if (consumeTapIn(0, top, screenWidth >> 1, screenHeight)) {
			pointerActions = 131072;
		} else if (consumeTapIn(screenWidth >> 1, top, screenWidth, screenHeight)) {
			pointerActions = 262144;
		}
	}

	protected void onDrag(){
	}

	protected void onRelease(){
	}
}
