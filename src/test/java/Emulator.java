import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.rules.ExternalResource;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way a player does: GameApp in MicroEmulator's MIDlet class loader (the only
 * place the .bmt texts load) on the 240x320 device, with record stores in files under
 * target/emulator-home. The MIDlet's loop thread is stopped at once, so a test presses keys by their
 * codes and steps the loop's own tick itself. Game objects live in the emulator's class loader,
 * so they are reached by name.
 */
public final class Emulator {

	/**
	 * Arrows and soft keys use the device's negative key codes, passed to setPendingKey unchanged;
	 * KEY_5 is 53, the character code of '5'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_5 = 53;

	/**
	 * Set once per JVM, so every Emulator, restart included, reads and writes its record files in
	 * the same directory.
	 */
	private static File home;

	public final MIDlet app;
	public final Object screen;
	/** The game's GameCanvas. */
	public final Object game;
	/** The game's GameManager. */
	public final Object manager;

	private Emulator() throws Exception {
		// "--rms file" keeps record stores as files under user.home, which is what lets restart
		// read back what an earlier run saved.
		Headless.main(new String[] {"--rms", "file", "--device", "org/microemu/device/large/device.xml", "GameApp"});
		app = MIDletBridge.getCurrentMIDlet();
		screen = get(app, "screen");
		// The loop thread must stop before any test step, or its ticks would run alongside the
		// test's and race on the same state.
		call(screen, "stop");
		// Lets a tick already under way finish before the test drives the loop.
		Thread.sleep(400);
		game = get(screen, "game");
		manager = get(screen, "manager");
	}

	/** A new player: no saved records. */
	public static Emulator start() throws Exception {
		// user.home is pointed at the directory before the first Headless start.
		if (home == null) {
			home = new File("target", "emulator-home").getAbsoluteFile();
			System.setProperty("user.home", home.getPath());
		}
		// Clears the last test's records; restart skips this so they survive.
		delete(home);
		return new Emulator();
	}

	/** A new player at the main menu, sound off, ready for keys. */
	public static Emulator atMainMenu() throws Exception {
		return start().toMainMenu(SOFT_RIGHT);
	}

	/** A new player who has paid, in the arsenal of a new Easy campaign's battle: see toBattle. */
	public static Emulator inBattle(int stage, int point) throws Exception {
		return atMainMenu().pay().toBattle(stage, point);
	}

	/** From the logos to the main menu: the sound prompt answered with the key given, the intro, any key. */
	public Emulator toMainMenu(int soundKey) throws Exception {
		// The fixed tick counts are the waits these screens need before a key counts; stepToScene
		// bounds the rest and fails if a scene never comes.
		step(45);
		press(soundKey);
		stepToScene(1, 60);
		step(50);
		press(SELECT);
		stepToScene(2, 60);
		settle();
		return this;
	}

	/** The purchase's outcome set directly: paid, and saved in record 3. */
	public Emulator pay() throws Exception {
		set(manager, "paid", Boolean.TRUE);
		call(manager, "saveRecord", Byte.valueOf((byte) 3));
		return this;
	}

	/** On a menu whose cursor is GameManager.selectedItem: moves to the item, chooses it, waits. */
	public void choose(int item) throws Exception {
		// At most 20 presses, so an item the menu lacks cannot loop forever; SELECT then lands on
		// whatever is selected.
		for (int i = 0; i < 20 && getInt(manager, "selectedItem") != item; i++) {
			press(DOWN);
		}
		press(SELECT);
		step(10);
	}

	/**
	 * From the main menu of a paid game, a saved campaign at the stage given (dirty, its opening
	 * dialogue seen, set when not null) through Start, Battle mode and Continue to the world map.
	 */
	public Emulator toMap(int stage, Boolean dirty) throws Exception {
		// The campaign is edited before Battle mode opens, so that screen already sees it saved
		// and shows continue/restart (20).
		Object p = progress();
		call(p, "setSaved", Boolean.TRUE);
		call(p, "setStage", Byte.valueOf((byte) stage));
		if (dirty != null) {
			call(p, "setMapDialogueSeen", dirty);
		}
		battleMode(20);
		choose(1);
		// Loading (16) first, then the world map (8).
		stepToScene(16, 40);
		stepToScene(8, 120);
		return this;
	}

	/** Main menu -> Start -> Battle mode: difficulty (24) without a campaign, continue/restart (20) with one. */
	public Emulator battleMode(int scene) throws Exception {
		choose(0);
		settle();
		choose(0);
		if (scene() != scene) {
			throw new AssertionError("Battle mode opened " + scene() + ", not " + scene);
		}
		settle();
		return this;
	}

	/** Presses 5 through the map's current dialogue until the map's sub-state changes or it leaves. */
	public void talk() throws Exception {
		int start = getInt(game, "subState");
		settle();
		// At most 40 presses of 5. Between presses it steps while the map shakes or the scene is
		// under 10 ticks old, so each press reaches a screen that takes keys.
		for (int i = 0; i < 40 && getInt(game, "subState") == start && !(Boolean) get(game, "transitioning"); i++) {
			press(KEY_5);
			for (int j = 0; j < 60 && getInt(game, "subState") == start && !(Boolean) get(game, "transitioning")
					&& ((Boolean) get(game, "shaking") || getInt(manager, "sceneTicks") < 10); j++) {
				step();
			}
		}
	}

	/**
	 * From the main menu of a paid game: Start, Battle mode, Easy, the story (the campaign's stage
	 * set meanwhile, before the world map builds its dialogues and open points), then enterPoint.
	 */
	public Emulator toBattle(int stage, int point) throws Exception {
		choose(0);
		stepToScene(3, 100);
		settle();
		choose(0);
		stepToScene(24, 100);
		settle();
		choose(0);
		stepToScene(27, 100);
		// Set after the story (27) opens but before the map (8), since the map builds its
		// dialogues and open points on entry.
		call(progress(), "setStage", Byte.valueOf((byte) stage));
		// SELECT every tenth tick pages the story and passes loading; 600 ticks bound the whole
		// walk.
		for (int i = 0; i < 600 && scene() != 8; i++) {
			if (i % 10 == 0) {
				press(SELECT);
			} else {
				step();
			}
		}
		enterPoint(point);
		return this;
	}

	/**
	 * On the world map: pages its notice and dialogue, moves to the point, pages its briefing, and
	 * loads its battle. Returns in the arsenal (or the tutorial) with input open.
	 */
	public void enterPoint(int point) throws Exception {
		stepToScene(8, 200);
		// Up to three rounds of talk: the notice, the dialogue, then stage selection (sub-state
		// 3).
		for (int i = 0; i < 3 && getInt(game, "subState") != 3; i++) {
			talk();
		}
		settle();
		// Selection skips locked points and wraps, so a point that is not open is never reached
		// and the check below fails.
		for (int i = 0; i < 8 && getInt(manager, "selectedItem") != point; i++) {
			press(RIGHT);
		}
		if (getInt(manager, "selectedItem") != point) {
			throw new AssertionError("point " + point + " not open");
		}
		press(KEY_5);
		talk();
		stepToScene(16, 60);
		stepToScene(6, 100);
		settle();
		if (((Number) staticField("GameWorld", "currentStage")).intValue() != point) {
			throw new AssertionError("not on point " + point);
		}
	}

	/** The game started again, keeping the records the last run saved. */
	public static Emulator restart() throws Exception {
		// No delete here: the records of the previous run are kept.
		return new Emulator();
	}

	private static void delete(File file) {
		// listFiles gives null for a plain file or a missing path, so this also handles those; a
		// failed delete is ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** One tick of the game's loop: input, logic, paint. */
	public void step() throws Exception {
		call(screen, "step");
	}

	public void step(int ticks) throws Exception {
		for (int i = 0; i < ticks; i++) {
			step();
		}
	}

	/** A key pressed and released, then ticks until it has been handled. */
	public void press(int key) throws Exception {
		// One tick handles the pending key; the release is not sent separately.
		call(game, "setPendingKey", Integer.valueOf(key));
		step();
	}

	/** Steps until the scene (GameManager.lastEvent) is the one given; fails after the limit. */
	public void stepToScene(int scene, int limit) throws Exception {
		for (int i = 0; i < limit; i++) {
			if (scene() == scene) {
				return;
			}
			step();
		}
		throw new AssertionError("scene " + scene + " not reached in " + limit + " ticks; at " + scene());
	}

	/**
	 * Steps until the screen takes keys: no transition or map shake running, and the scene's tick
	 * (GameManager.sceneTicks) at 10, past every menu's and the map's intro.
	 */
	public void settle() throws Exception {
		for (int i = 0; i < 60 && ((Boolean) get(game, "transitioning") || (Boolean) get(game, "shaking")
				|| getInt(manager, "sceneTicks") < 10); i++) {
			step();
		}
	}

	/** A key pressed and released within one tick, as a tap on the phone (moves stop at once). */
	public void tap(int key) throws Exception {
		call(game, "setPendingKey", Integer.valueOf(key));
		// Press and release reach the same tick, so a move stops after one cell.
		call(game, "setPendingReleasedKey", Integer.valueOf(key));
		step();
	}

	/** A pixel of the back buffer the last tick painted, as 0xRRGGBB. */
	public int pixel(int x, int y) throws Exception {
		int[] rgb = new int[1];
		((Image) get(screen, "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB returns ARGB; the mask drops the alpha byte.
		return rgb[0] & 0xFFFFFF;
	}

	// ---------------------------------------------------------------- the battle

	/** The battle screen, GameWorld.stage: 0 play, 1 arsenal, 2 build picker, 3 unit panel, 9 pause menu, 10 intro panels. */
	public int battleStage() throws Exception {
		return ((Number) staticField("GameWorld", "stage")).intValue();
	}

	/**
	 * In the arsenal: equips the kinds into the slots in order, moves to the confirm button,
	 * confirms with yes and passes the intro panels if they show. Ends in play.
	 */
	public void equipAndPlay(int... kinds) throws Exception {
		Object w = world();
		for (int kind : kinds) {
			press(SELECT);
			for (int i = 0; i < 12 && getInt(w, "arsenalCursor") != kind; i++) {
				press(RIGHT);
			}
			press(SELECT);
		}
		// Slot cursor 6 is the confirm button; at most 7 LEFT presses reach it.
		for (int i = 0; i < 7 && getInt(w, "slotCursor") != 6; i++) {
			press(LEFT);
		}
		// The first SELECT presses confirm, the second answers yes.
		press(SELECT);
		press(SELECT);
		// Intro panels (stage 10) may or may not show; up to three presses pass them.
		for (int i = 0; i < 3 && battleStage() == 10; i++) {
			press(SELECT);
		}
		if (battleStage() != 0) {
			throw new AssertionError("not in play: " + battleStage());
		}
	}

	/** The pause menu's Restart, yes: the battle loads again, on its arsenal. */
	public void restartBattle() throws Exception {
		// Left soft opens the pause menu; DOWN moves to Restart, then SELECT and yes.
		press(SOFT_LEFT);
		press(DOWN);
		press(SELECT);
		press(SELECT);
		stepToScene(16, 60);
		stepToScene(6, 200);
		settle();
	}

	public int gold() throws Exception {
		return ((Number) call(get(world(), "economy"), "getGold")).intValue();
	}

	public void addGold(int gold) throws Exception {
		call(get(world(), "economy"), "addGold", Integer.valueOf(gold));
	}

	/** Taps the arrows until the map cursor is on the cell. */
	public void cursorTo(int col, int row) throws Exception {
		Object w = world();
		for (int i = 0; i < 80; i++) {
			// The cursor is kept in pixels and cells are 32 px: cursorX 100 is column 3.
			int x = getInt(w, "cursorX") / 32;
			int y = getInt(w, "cursorY") / 32;
			if (x == col && y == row) {
				return;
			}
			// Columns are matched first, then rows, one tap per tick; 80 taps bound the walk.
			tap(x < col ? RIGHT : x > col ? LEFT : y < row ? DOWN : UP);
		}
		throw new AssertionError("cursor did not reach " + col + "," + row);
	}

	/** Opens the build picker on the cursor's cell and moves its cursor to the kind's cell. */
	public void openPicker(int kind) throws Exception {
		press(SELECT);
		if (battleStage() != 2) {
			throw new AssertionError("no build picker");
		}
		pickerTo(kind);
	}

	/** In the build picker (2 columns, 3 rows): left/right toggle the column, down goes a row. */
	public void pickerTo(int kind) throws Exception {
		Object w = world();
		byte[] layout = (byte[]) get(w, "towerLayout");
		int cell = -1;
		// The last cell holding the kind wins. If none does, cell stays -1: -1 % 2 is -1 in Java,
		// so RIGHT is pressed, buildCursor never equals -1, and the assertion fails.
		for (int i = 0; i < layout.length; i++) {
			if (layout[i] == kind) {
				cell = i;
			}
		}
		// Even cells are the left column, odd the right: cell 5 is the right column, third row.
		if (getInt(w, "buildCursor") % 2 != cell % 2) {
			press(RIGHT);
		}
		for (int i = 0; i < 3 && getInt(w, "buildCursor") != cell; i++) {
			press(DOWN);
		}
		if (getInt(w, "buildCursor") != cell) {
			throw new AssertionError("kind " + kind + " not in the picker");
		}
	}

	/** Builds the kind with its top-left cell at col,row; returns the new unit, built and idle. */
	public Object build(int kind, int col, int row) throws Exception {
		cursorTo(col, row);
		openPicker(kind);
		press(SELECT);
		press(SELECT);
		// Units are looked up by the top-left pixel, col and row times 32.
		Object unit = unitAt(col, row);
		if (unit == null) {
			throw new AssertionError("no kind " + kind + " at " + col + "," + row);
		}
		stepUntilIdle(unit);
		return unit;
	}

	public void stepUntilIdle(Object unit) throws Exception {
		for (int i = 0; i < 400 && !(Boolean) call(unit, "isIdle"); i++) {
			step();
		}
		if (!(Boolean) call(unit, "isIdle")) {
			throw new AssertionError("unit still busy");
		}
	}

	public List<Object> units() throws Exception {
		return list(get(world(), "units"));
	}

	public List<Object> enemies() throws Exception {
		return list(get(world(), "enemies"));
	}

	public Object unitAt(int col, int row) throws Exception {
		for (Object u : units()) {
			// Column 3, row 2 is the unit at x 96, y 64.
			if (((Number) call(u, "getX")).intValue() == col * 32 && ((Number) call(u, "getY")).intValue() == row * 32) {
				return u;
			}
		}
		return null;
	}

	private static List<Object> list(Object itemList) throws Exception {
		List<Object> l = new ArrayList<Object>();
		// The game's lists come from the emulator's class loader, so size and get are called by
		// name; the result is a new ArrayList filled at this moment.
		int n = ((Number) call(itemList, "size")).intValue();
		for (int i = 0; i < n; i++) {
			l.add(call(itemList, "get", Integer.valueOf(i)));
		}
		return l;
	}

	/** The game's PlayerState. */
	public Object progress() throws Exception {
		return get(manager, "progress");
	}

	/** The game's GameWorld, the battle. */
	public Object world() throws Exception {
		return get(game, "battle");
	}

	public int scene() throws Exception {
		return ((Number) staticField("GameManager", "lastEvent")).intValue();
	}

	public Class type(String name) throws Exception {
		// Classes must come from the MIDlet's loader; the same name loaded by the test's loader
		// would be another class with its own statics.
		return Class.forName(name, true, app.getClass().getClassLoader());
	}

	public Object staticField(String className, String name) throws Exception {
		return field(type(className), name).get(null);
	}

	public static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	public static int getInt(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	public static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	/** Calls the public or private method of that name whose parameter count matches. */
	public static Object call(Object target, String name, Object... args) throws Exception {
		// A Class target calls a static method, invoked with a null receiver.
		Class type = target instanceof Class ? (Class) target : target.getClass();
		for (Class c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Only name and parameter count are matched, and the first match wins; argument
				// types are left to invoke, which unboxes the wrappers passed.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target instanceof Class ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name);
	}

	private static Field field(Class type, String name) throws Exception {
		// getDeclaredField sees only the class's own fields, so inherited ones are found by
		// walking up.
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// looks in the superclass
			}
		}
		throw new NoSuchFieldException(type.getName() + "." + name);
	}

	/**
	 * Fails a test whose output (where the game prints every exception it catches) shows an
	 * exception, except the host's known ones: no sound device, and the CG file the stand-in
	 * cannot play.
	 */
	public static final class Watcher extends ExternalResource {
		private final ByteArrayOutputStream log = new ByteArrayOutputStream();
		private PrintStream out, err;

		protected void before() {
			out = System.out;
			err = System.err;
			// Autoflush on; Tee copies every byte to the console and to the log.
			System.setOut(new PrintStream(new Tee(out, log), true));
			System.setErr(new PrintStream(new Tee(err, log), true));
		}

		protected void after() {
			System.setOut(out);
			System.setErr(err);
			// Runs after the streams are restored, so the assertion message goes to the real
			// console. trim removes the \r a CRLF leaves.
			for (String line : log.toString().split("\n")) {
				String l = line.trim();
				// 11 is the length of "Caused by: "; stripping it lets the cause match the header
				// pattern.
				if (l.startsWith("Caused by: ")) {
					l = l.substring(11);
				}
				// "java.lang.IllegalStateException: x" matches; stack frames ("at ...") do not,
				// since the class part allows no spaces or parentheses.
				boolean header = l.startsWith("Exception in thread") || l.matches("[\\w.$]+(Exception|Error)(:.*)?");
				if (header && !l.contains("MidiUnavailableException") && !l.contains("No line matching")
						&& !l.contains("CG animation not supported")) {
					throw new AssertionError("exception in the output: " + line);
				}
			}
		}
	}

	/** Writes to the console and to the log. */
	private static final class Tee extends OutputStream {
		private final OutputStream console;
		private final ByteArrayOutputStream log;

		Tee(OutputStream console, ByteArrayOutputStream log) {
			this.console = console;
			this.log = log;
		}

		public void write(int c) throws java.io.IOException {
			console.write(c);
			log.write(c);
		}
	}
}
