import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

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

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static File home;

	public final MIDlet app;
	public final Object screen;
	/** The game's GameCanvas. */
	public final Object game;
	/** The game's GameManager. */
	public final Object manager;

	private Emulator() throws Exception {
		Headless.main(new String[] {"--rms", "file", "--device", "org/microemu/device/large/device.xml", "GameApp"});
		app = MIDletBridge.getCurrentMIDlet();
		screen = get(app, "screen");
		call(screen, "stop");
		// Lets a tick already under way finish before the test drives the loop.
		Thread.sleep(400);
		game = get(screen, "game");
		manager = get(screen, "manager");
	}

	/** A new player: no saved records. */
	public static Emulator start() throws Exception {
		if (home == null) {
			home = new File("target", "emulator-home").getAbsoluteFile();
			System.setProperty("user.home", home.getPath());
		}
		delete(home);
		return new Emulator();
	}

	/** A new player at the main menu, sound off, its items shown. */
	public static Emulator atMainMenu() throws Exception {
		Emulator e = start().toMainMenu(SOFT_RIGHT);
		e.step(10);
		return e;
	}

	/** From the logos to the main menu: the sound prompt answered with the key given, the intro, any key. */
	public Emulator toMainMenu(int soundKey) throws Exception {
		step(45);
		press(soundKey);
		stepToScene(1, 60);
		step(50);
		press(SELECT);
		stepToScene(2, 60);
		return this;
	}

	/** On a menu whose cursor is GameManager.subState: moves to the item, chooses it, waits. */
	public void choose(int item) throws Exception {
		for (int i = 0; i < 20 && getInt(manager, "subState") != item; i++) {
			press(DOWN);
		}
		press(SELECT);
		step(10);
	}

	/** The game started again, keeping the records the last run saved. */
	public static Emulator restart() throws Exception {
		return new Emulator();
	}

	private static void delete(File file) {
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

	/** Steps until a running scene transition has finished. */
	public void settle() throws Exception {
		for (int i = 0; i < 60 && (Boolean) get(game, "transitioning"); i++) {
			step();
		}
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
		return Class.forName(name, true, app.getClass().getClassLoader());
	}

	public Object staticField(String className, String name) throws Exception {
		return field(type(className), name).get(null);
	}

	public void setStatic(String className, String name, Object value) throws Exception {
		field(type(className), name).set(null, value);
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
		Class type = target instanceof Class ? (Class) target : target.getClass();
		for (Class c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target instanceof Class ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name);
	}

	private static Field field(Class type, String name) throws Exception {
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
}
