/*
 * Runs the built game end to end: each test boots it in a headless MicroEmulator on a 240 by 400
 * screen, sometimes with app properties overridden through a generated JAD, and waits for the
 * loading steps to reach the title screen. Tests act through the emulator's display access (keys,
 * pointer, resizes, pauses). They observe through reflection on the screen and its sound manager,
 * and through a count of white pixels in a fresh paint. Game state changes on the emulator's
 * thread, so most checks poll through waitFor. quit runs after every test and is also called
 * mid-test before a second start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * Each test starts the built jar in MicroEmulator, as the README does, and plays it through the
 * emulator's display. The game's classes live in the MIDlet loader, so their fields are read by name.
 */
public class GameIT {
	/**
	 * Captured at class load so quit can restore it after start redirects System.out into the log.
	 */
	private static final PrintStream stdout = System.out;

	static {
		// Words default to English unless a test sets another locale; quit sets it back the same
		// way.
		Locale.setDefault(Locale.ENGLISH);
	}

	/**
	 * Collects everything the MIDlet prints; tests search it for the buy link's address to tell
	 * whether the link was requested.
	 */
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private MIDlet midlet;
	private DisplayAccess display;
	/**
	 * Kept as Object because its class comes from the MIDlet's loader; every game field is reached
	 * through get, set and call.
	 */
	private Object screen;

	@Test
	public void startsToTitleScreenAndQuitsOnRightSoftKey() throws Exception {
		start();
		title();
		assertEquals("Stage Riff", get(screen, "appName"));
		assertEquals("v: 1.0.0", get(screen, "versionText"));
		assertEquals(" ", get(screen, "primaryLabel"));
		assertEquals("EXIT", get(screen, "secondaryLabel"));
		// The bottom 20 rows hold the soft-key labels, and both halves must show some white text.
		assertTrue(white(0, 380, 120, 400) > 0);
		assertTrue(white(120, 380, 240, 400) > 0);
		// setLabels(0, 0) blanks EXIT, and restoreLabelIds brings back the ids that saveLabelIds
		// stored before.
		call("saveLabelIds");
		call("setLabels", 0, 0);
		assertEquals(" ", get(screen, "secondaryLabel"));
		call("restoreLabelIds");
		assertEquals("EXIT", get(screen, "secondaryLabel"));
		key(-7);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() == midlet, false);
	}

	@Test
	public void appPropertiesMoveTheLeftSoftKeyAndSilenceSound() throws Exception {
		// Each argument replaces the manifest line of the same name: the left soft key moves to
		// code -21, and the sound player must stay null.
		start("HO-LSK: -21", "HO-SOUND: false");
		title();
		assertNull(get(get(screen, "soundManager"), "player"));
		key(-6);
		// A fixed sleep rather than waitFor, because the check is that nothing happens on -6 any
		// more.
		Thread.sleep(300);
		assertFalse(log.toString().contains("http://localhost/buy"));
		key(-21);
		waitFor(() -> log.toString().contains("http://localhost/buy"), true);
	}

	@Test
	public void wordsComeFromTheChosenLanguage() throws Exception {
		// Set before each start, since quit resets the locale to English.
		Locale.setDefault(Locale.GERMAN);
		start();
		title();
		// A German locale gives German words, the HO-LangList property overrides the locale, and a
		// Japanese locale falls back to English.
		assertEquals("Spiel unterbr.", call("readWord", 11));
		assertEquals("KAUFEN", get(screen, "buyLabel"));
		quit();
		Locale.setDefault(Locale.GERMAN);
		start("HO-LangList: it-IT");
		title();
		assertEquals("ACQUISTA", get(screen, "buyLabel"));
		quit();
		Locale.setDefault(Locale.JAPANESE);
		start();
		title();
		assertEquals("Game Suspended", call("readWord", 11));
		assertEquals("BUY", get(screen, "buyLabel"));
	}

	@Test
	public void demoOffersTheBuyLinkOfItsLanguage() throws Exception {
		start();
		title();
		assertEquals(true, get(screen, "isDemo"));
		// Waiting for the music first lets the later null check show that opening the buy link
		// closes it.
		waitFor(() -> get(get(screen, "soundManager"), "player") != null, true);
		key(-6);
		waitFor(() -> log.toString().contains("http://localhost/buy"), true);
		assertNull(get(get(screen, "soundManager"), "player"));
		quit();
		// An empty URL turns hasBuyUrl off and the label is cut to 16 characters; without a link,
		// nothing white is drawn in the left label's half.
		start("HO-URL-en-GB: ", "HO-Label-en-GB: Get the full game now");
		title();
		assertEquals(false, get(screen, "hasBuyUrl"));
		assertEquals("Get the full gam", get(screen, "buyLabel"));
		assertEquals(0, white(0, 380, 120, 400));
	}

	@Test
	public void keysBecomeActionBits() throws Exception {
		start();
		// A key pressed while loading must leave no pending press once the title screen is up.
		key(53);
		title();
		assertEquals(0, get(screen, "pressedActions"));
		// Each pair is a key code and the one action bit that a single press must leave in
		// pressedActions.
		int[][] keys = { { 49, 2 }, { 48, 1 }, { 42, 1024 }, { 35, 2048 }, { -5, 4096 }, { -1, 8192 }, { -4, 16384 }, { -2, 32768 }, { -3, 65536 } };
		for (int i = 0; i < keys.length; i++) {
			key(keys[i][0]);
			waitFor(() -> get(screen, "pressedActions"), keys[i][1]);
		}
		// Pressed without release, so the bit stays held in currentKeys and heldActions, while the
		// press can be consumed only once.
		display.keyPressed(53);
		waitFor(() -> get(screen, "currentKeys"), 32);
		waitFor(() -> get(screen, "newKeys"), 0);
		assertEquals(true, call("consumePressed", 32));
		assertEquals(false, call("consumePressed", 32));
		assertEquals(32, get(screen, "heldActions"));
		// An unmapped code is expected to clear the held bits.
		display.keyPressed(999);
		waitFor(() -> get(screen, "heldActions"), 0);
		waitFor(() -> get(screen, "currentKeys"), 0);
	}

	@Test
	public void pointerTapsDragsAndHitsTheExitLabel() throws Exception {
		start();
		title();
		display.pointerPressed(100, 100);
		waitFor(() -> get(screen, "pointerX"), 100);
		assertEquals(true, call("isPointerInside", 90, 90, 110, 110));
		// A tap is consumed by the first consumeTapIn that covers it; the second call returns
		// false.
		assertEquals(true, call("consumeTapIn", 90, 90, 110, 110));
		assertEquals(false, call("consumeTapIn", 90, 90, 110, 110));
		display.pointerPressed(100, 100);
		display.pointerDragged(110, 120);
		// The drag totals are measured from the press point, 10,20 and then 15,30; after a drag
		// even a full-screen consumeTapIn fails, and release resets them.
		waitFor(() -> get(screen, "totalDragY"), 20);
		display.pointerDragged(115, 130);
		waitFor(() -> get(screen, "totalDragY"), 30);
		assertEquals(15, get(screen, "totalDragX"));
		assertEquals(false, call("consumeTapIn", 0, 0, 240, 400));
		display.pointerReleased(115, 130);
		waitFor(() -> get(screen, "totalDragY"), 0);
		// A tap in the bottom-right corner lands on the EXIT label, which onPress turns into the
		// right soft key, so the MIDlet ends.
		display.pointerPressed(230, 395);
		display.pointerReleased(230, 395);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() == midlet, false);
	}

	@Test
	public void pauseShowsSuspendedAndAKeyOrTapResumes() throws Exception {
		start();
		// A pause during loading is ignored, since state only becomes 0 at the last loading step.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		title();
		assertEquals(0, get(screen, "state"));
		Object sound = get(screen, "soundManager");
		// 400 and 300 are the MMAPI STARTED and PREFETCHED states: pausing stops the music without
		// closing it, and it starts again only after the game resumes.
		waitFor(() -> playerState(sound), 400);
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		assertEquals(1, get(screen, "state"));
		assertEquals(300, playerState(sound));
		// No frames run while paused, so lastFrameMillis must not move.
		Object frame = get(screen, "lastFrameMillis");
		Thread.sleep(300);
		assertEquals(frame, get(screen, "lastFrameMillis"));
		// Rows 150 to 200, around the middle of the screen, hold the suspended message.
		assertTrue(white(0, 150, 240, 200) > 0);
		key(53);
		waitFor(() -> get(screen, "state"), 0);
		assertEquals("EXIT", get(screen, "secondaryLabel"));
		assertEquals(300, playerState(sound));
		waitFor(() -> playerState(sound), 400);
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		display.pointerPressed(100, 100);
		waitFor(() -> get(screen, "state"), 0);
	}

	@Test
	public void turningToLandscapeShowsTheRotateWarningAndPausesOnce() throws Exception {
		start();
		title();
		// A landscape size pauses and shows the warning; after one key resumes, the 300 ms check
		// shows it does not pause again while the size stays the same.
		turn(400, 240);
		waitFor(() -> get(screen, "state"), 1);
		assertTrue(white(0, 135, 400, 160) > 0);
		key(53);
		waitFor(() -> get(screen, "state"), 0);
		Thread.sleep(300);
		assertEquals(0, get(screen, "state"));
		quit();
		// With HO-LANDSCAPE-WARNING set, no white is expected in the lower rows, and after a
		// resume the game pauses again until it turns back to portrait.
		start("HO-LangList: de-DE", "HO-LANDSCAPE-WARNING: true");
		title();
		turn(400, 240);
		waitFor(() -> get(screen, "state"), 1);
		assertEquals(0, white(0, 105, 400, 240));
		key(53);
		waitFor(() -> get(screen, "state"), 0);
		waitFor(() -> get(screen, "state"), 1);
		turn(240, 400);
		key(53);
		waitFor(() -> get(screen, "state"), 0);
		Thread.sleep(300);
		assertEquals(0, get(screen, "state"));
	}

	@Test
	public void watchdogPausesWhenPaintingStalls() throws Exception {
		// Normal frames keep a 1000 ms watchdog quiet for 1.3 s, while a 1.2 s task queued on the
		// display thread blocks painting and trips the pause.
		start("HO-WATCHDOG: 1000");
		title();
		Thread.sleep(1300);
		assertEquals(0, get(screen, "state"));
		display.getDisplay().callSerially(() -> {
			try {
				Thread.sleep(1200);
			} catch (InterruptedException e) {
			}
		});
		waitFor(() -> get(screen, "state"), 1);
	}

	@Test
	public void titleMusicPlaysOnceAndStopsOnDestroy() throws Exception {
		start();
		title();
		Object sound = get(screen, "soundManager");
		waitFor(() -> playerState(sound), 400);
		Object player = get(sound, "player");
		// Asking again for the sound that is playing keeps the same player.
		call("playSound", 0);
		assertEquals(player, get(sound, "player"));
		// destroyApp stops all sound, leaving no player.
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		assertNull(get(sound, "player"));
	}

	@Test
	public void backKeyQuitsAndClosesTheMusic() throws Exception {
		start();
		title();
		Object sound = get(screen, "soundManager");
		waitFor(() -> playerState(sound), 400);
		key(-8);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() == midlet, false);
		assertNull(get(sound, "player"));
	}

	private void start(String... properties) throws Exception {
		// The pixel rectangles in the tests assume this 240 by 400 resizable screen.
		List<String> args = new ArrayList<String>(Arrays.asList("--logCallLocation", "false", "--resizableDevice", "240", "400"));
		if (properties.length == 0) {
			args.add("target/game.jar");
		} else {
			// The shipped app properties with the given lines in place of those of the same name.
			List<String> lines = new ArrayList<String>(Files.readAllLines(Paths.get("src/main/resources/META-INF/MANIFEST.MF")));
			for (String p : properties) {
				// Matches the name with its colon, so a longer name that only starts with it
				// stays.
				lines.removeIf(l -> l.startsWith(p.substring(0, p.indexOf(':') + 1)));
				lines.add(p);
			}
			Files.write(Paths.get("target/test.jad"), lines);
			// Loading from a classpath needs the MIDlet class name and a JAD for its properties.
			args.addAll(Arrays.asList("--appclasspath", "target/game.jar", "GuitarHero", "--propertiesjad", "target/test.jad"));
		}
		// Each printed byte goes both to the log and to the real output.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				log.write(b);
				stdout.write(b);
			}
		}, true));
		// Cleared so the probe waits for the new MIDlet's screen, not the previous test's.
		screen = null;
		// Headless.main keeps running the emulator, so it gets its own thread.
		new Thread(() -> Headless.main(args.toArray(new String[0]))).start();
		waitFor(() -> {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if ((m != null) && m.getClass().getName().equals("GuitarHero")
					&& (MIDletBridge.getMIDletAccess(m).getDisplayAccess() != null)) {
				midlet = m;
				display = MIDletBridge.getMIDletAccess(m).getDisplayAccess();
				screen = display.getCurrent();
			}
			return (screen != null) && screen.getClass().getName().equals("GameScreen3");
		}, true);
	}

	private void title() throws Exception {
		waitFor(() -> get(screen, "screenState"), 5);
	}

	@After
	public void quit() throws Exception {
		System.setOut(stdout);
		Locale.setDefault(Locale.ENGLISH);
		// Only the MIDlet this test started is stopped; if the test already ended it, there is
		// nothing to do.
		if (MIDletBridge.getCurrentMIDlet() == midlet) {
			// One more frame with quitRequested set ends the MIDlet, paused or not.
			set("quitRequested", true);
			display.getDisplay().callSerially((Runnable) screen);
			waitFor(() -> MIDletBridge.getCurrentMIDlet() == midlet, false);
		}
	}

	private static int playerState(Object sound) throws Exception {
		Object player = get(sound, "player");
		// -1 stands for no player and equals no MMAPI state.
		return (player == null) ? -1 : ((javax.microedition.media.Player) player).getState();
	}

	/** Resizes the device's screen, as dragging MicroEmulator's window does. */
	private void turn(int width, int height) {
		((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
		// sizeChanged hands the new size to the canvas, as a rotation would.
		display.sizeChanged();
	}

	private void key(int code) {
		display.keyPressed(code);
		display.keyReleased(code);
	}

	/** How many white pixels a fresh paint of the screen has in the rectangle [x1,x2) by [y1,y2). */
	private int white(int x1, int y1, int x2, int y2) {
		int w = x2 - x1;
		int h = y2 - y1;
		javax.microedition.lcdui.Canvas canvas = (javax.microedition.lcdui.Canvas) screen;
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		// Paints into a fresh image of the canvas's size, so the count does not depend on what the
		// emulator last showed.
		display.paint(image.getGraphics());
		int[] rgb = new int[w * h];
		// With scan length w, rgb holds the rectangle row after row; [0,120) by [380,400) reads
		// 2400 pixels.
		image.getRGB(rgb, 0, w, x1, y1, w, h);
		int n = 0;
		for (int i = 0; i < rgb.length; i++) {
			// Alpha is masked off, so only pure white counts.
			if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
				n++;
			}
		}
		return n;
	}

	private static Field field(Object target, String name) throws Exception {
		// Walks up the superclasses, since a field may be declared in GameScreen2 or above.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target);
	}

	private void set(String name, Object value) throws Exception {
		field(screen, name).set(screen, value);
	}

	private Object call(String name, Object... args) throws Exception {
		for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Matches on name and argument count only; the first match from the subclass
				// upward is invoked.
				if (m.getName().equals(name) && (m.getParameterTypes().length == args.length)) {
					m.setAccessible(true);
					return m.invoke(screen, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Waits up to five seconds for the probe to give value. */
	private static void waitFor(Callable<Object> probe, Object value) throws Exception {
		// 100 tries, 50 ms apart, make the five seconds; the final assertEquals probes once more
		// and reports that value.
		for (int i = 0; (i < 100) && !value.equals(probe.call()); i++) {
			Thread.sleep(50);
		}
		assertEquals(value, probe.call());
	}
}
