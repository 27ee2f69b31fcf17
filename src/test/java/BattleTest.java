import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;

/**
 * The battle (GameWorld, scene 6) played as the program joins it: main menu, Start, Battle mode,
 * difficulty, story, world map, a point, its briefing and the loading screen (or the play menu's
 * challenge item), then the battle's own screens driven by key codes and ticks. GameWorld.stage
 * picks the battle screen: 0 play, 1 arsenal, 2 build picker, 3 unit panel, 4/5 end dialogs,
 * 9 pause menu, 10 intro panels, 11 population purchase.
 */
public class BattleTest {

	private static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT;
	private static final int SELECT = Emulator.SELECT, SOFT_LEFT = Emulator.SOFT_LEFT, SOFT_RIGHT = Emulator.SOFT_RIGHT;

	@Rule
	public final Emulator.Watcher watcher = new Emulator.Watcher();

	/** From the main menu: Start (paid set directly), the play menu's second item: challenge mode on map 9 (slot 8). */
	static Emulator challenge(Emulator e) throws Exception {
		// The paid flag is set directly, so Start leads to the play menu (scene 3).
		e.pay();
		e.choose(0);
		e.stepToScene(3, 100);
		e.settle();
		e.choose(1);
		e.stepToScene(6, 100);
		e.settle();
		// currentStage counts from 0, so map 9 is slot 8.
		assertEquals(8, ((Number) e.staticField("GameWorld", "currentStage")).intValue());
		return e;
	}

	// ---------------------------------------------------------------- reading the battle

	static Object spawner(Emulator e) throws Exception {
		return Emulator.get(e.world(), "spawner");
	}

	static int used(Emulator e) throws Exception {
		return num(Emulator.call(Emulator.get(e.world(), "economy"), "getUsed"));
	}

	static int capacity(Emulator e) throws Exception {
		return num(Emulator.call(Emulator.get(e.world(), "economy"), "getCapacity"));
	}

	static int lives(Emulator e) throws Exception {
		return Emulator.getInt(e.world(), "lives");
	}

	static int flag(Emulator e, int col, int row) throws Exception {
		return num(Emulator.call(Emulator.call(e.world(), "getMap"), "getFlag", Integer.valueOf(col), Integer.valueOf(row)));
	}

	static int kind(Object unitOrEnemy) throws Exception {
		// Units and enemies name their kind with different getters, and the class name picks
		// which.
		return num(Emulator.call(unitOrEnemy, unitOrEnemy.getClass().getName().equals("Unit") ? "getKind" : "getType"));
	}

	static int x(Object o) throws Exception {
		return num(Emulator.call(o, "getX"));
	}

	static int y(Object o) throws Exception {
		return num(Emulator.call(o, "getY"));
	}

	static int level(Object unit) throws Exception {
		return num(Emulator.call(unit, "getLevel"));
	}

	static boolean idle(Object unit) throws Exception {
		return (Boolean) Emulator.call(unit, "isIdle");
	}

	static int sequence(Object owner, String player) throws Exception {
		return num(Emulator.call(Emulator.get(owner, player), "getSequence"));
	}

	static int num(Object o) {
		return ((Number) o).intValue();
	}

	/** Pixels near one colour (each channel within 60, for smoothed text) in a box of the back buffer. */
	static int pixels(Emulator e, int x0, int y0, int x1, int y1, int rgb) throws Exception {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				int p = e.pixel(x, y);
				// Each channel is compared on its own, within 60. For 0xffff00, 0xd0f020 counts:
				// 47, 15 and 32 apart.
				if (Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) < 60 && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) < 60
						&& Math.abs((p & 255) - (rgb & 255)) < 60) {
					n++;
				}
			}
		}
		return n;
	}

	/** Yellow pixels in the tip ticker's window, bottom right above the status bar. */
	static int tickerPixels(Emulator e) throws Exception {
		int bar = ((javax.microedition.lcdui.Image) Emulator.get(e.world(), "statusBarImage")).getHeight();
		int font = num(e.staticField("GameConfig", "fontHeight"));
		// Columns 127 to 235, from one font row plus 5 px above the bar down to the bar. With a
		// 30-px bar and a 16-px font that is rows 269 to 289.
		return pixels(e, 127, 320 - bar - font - 5, 236, 320 - bar, 0xffff00);
	}

	// ---------------------------------------------------------------- the jobs

	/** Job 1: the arsenal's slots, its notices, the confirm box, back to the world map, the intro panels. */
	@Test
	public void arsenalEquipsTheSlotsConfirmsAndGoesBack() throws Exception {
		// Campaign stage 1: rank 2 (two slots), towers 0, 1 and 2 unlocked, no tutorial.
		Emulator e = Emulator.inBattle(1, 0);
		Object w = e.world();
		// A battle opens on its arsenal (stage 1), not on play.
		assertEquals(1, e.battleStage());
		e.press(SELECT);
		assertFalse((Boolean) Emulator.get(w, "slotMode"));
		assertEquals(0, Emulator.getInt(w, "arsenalCursor"));
		for (int i = 0; i < 3; i++) {
			// Three steps right reach the fourth tower, which is locked on campaign stage 1.
			e.press(RIGHT);
		}
		e.press(SELECT);
		assertTrue("not unlocked", (Boolean) Emulator.get(w, "showLocked"));
		// A refused choice leaves the slot empty (-1).
		assertEquals(-1, ((byte[]) Emulator.get(w, "equippedTowers"))[0]);
		// Ticks pass so the notice runs its course before the next keys.
		e.step(12);
		for (int i = 0; i < 3; i++) {
			e.press(LEFT);
		}
		e.press(SELECT);
		assertEquals(0, ((byte[]) Emulator.get(w, "equippedTowers"))[0]);
		// Filling a slot moves the slot cursor on to the next one.
		assertEquals(1, Emulator.getInt(w, "slotCursor"));
		e.press(SELECT);
		assertEquals(1, Emulator.getInt(w, "arsenalCursor"));
		e.press(LEFT);
		e.press(SELECT);
		assertTrue("already chosen", (Boolean) Emulator.get(w, "showSelected"));
		assertEquals(-1, ((byte[]) Emulator.get(w, "equippedTowers"))[1]);
		e.press(RIGHT);
		e.press(SELECT);
		assertEquals(1, ((byte[]) Emulator.get(w, "equippedTowers"))[1]);
		// Every slot filled: the cursor sits on the confirm button.
		assertEquals(6, Emulator.getInt(w, "slotCursor"));
		e.press(SELECT);
		assertTrue((Boolean) Emulator.get(w, "confirmShown"));
		// The loadout is already in the progress record when the confirm box shows, before any
		// answer.
		assertArrayEquals(new byte[] {0, 1, -1, -1, -1, -1}, (byte[]) Emulator.call(e.progress(), "getLoadout"));
		// Right soft declines the box and stays on the arsenal.
		e.press(SOFT_RIGHT);
		assertFalse((Boolean) Emulator.get(w, "confirmShown"));
		assertEquals(1, e.battleStage());
		// Back leaves to the world map; the point again brings the loadout back.
		e.press(SOFT_RIGHT);
		// Scene 16 comes between the battle and the world map (8).
		e.stepToScene(16, 30);
		e.stepToScene(8, 100);
		e.enterPoint(0);
		assertEquals(1, e.battleStage());
		assertArrayEquals(new byte[] {0, 1, -1, -1, -1, -1}, (byte[]) Emulator.get(w, "equippedTowers"));
		e.press(LEFT);
		assertEquals(6, Emulator.getInt(w, "slotCursor"));
		e.press(SELECT);
		e.press(SELECT);
		// Yes: on campaign stage 1 the intro panels (10) come first, three pages, then play.
		assertEquals(10, e.battleStage());
		e.press(SELECT);
		e.press(SELECT);
		assertEquals(10, e.battleStage());
		e.press(SELECT);
		assertEquals(0, e.battleStage());
		assertEquals(0, Emulator.getInt(w, "subStage"));
	}

	/** Job 2: the cursor moves and scrolls, the picker opens, a tower is placed and builds over time. */
	@Test
	public void buildPlacesATowerOnlyOnBuildableGroundAndItBuildsOverTime() throws Exception {
		Emulator e = Emulator.inBattle(1, 0);
		Object w = e.world();
		e.equipAndPlay(0, 2);
		// 96,160 in pixels is cell (3,5), the starting cell named in the next job.
		assertEquals(96, Emulator.getInt(w, "cursorX"));
		assertEquals(160, Emulator.getInt(w, "cursorY"));
		e.tap(RIGHT);
		e.tap(RIGHT);
		assertEquals(160, Emulator.getInt(w, "cursorX"));
		assertEquals(0, Emulator.getInt(w, "viewX"));
		// The view scrolls once the cursor comes near its edge.
		e.tap(RIGHT);
		assertEquals(192, Emulator.getInt(w, "cursorX"));
		// The third step right moves the view one 32-px cell along with the cursor.
		assertEquals(32, Emulator.getInt(w, "viewX"));
		e.tap(DOWN);
		e.tap(DOWN);
		e.tap(DOWN);
		assertEquals(256, Emulator.getInt(w, "cursorY"));
		assertEquals(32, Emulator.getInt(w, "viewY"));
		// Map 1's column 7 is road: the picker opens on it, but the tower is not placed there.
		e.cursorTo(7, 5);
		e.openPicker(0);
		e.press(SELECT);
		assertEquals(0, e.battleStage());
		assertEquals(1, Emulator.getInt(w, "subStage"));
		e.step();
		// A step is needed for the footprint cursor to show its sequence: 0 refused, 2 accepted
		// for a 1x1.
		assertEquals("bad footprint cursor", 0, sequence(w, "mapCursorAnim"));
		e.press(SELECT);
		assertTrue(e.units().isEmpty());
		// A refused placement takes no gold: still the 350 the battle starts with.
		assertEquals(350, e.gold());
		e.tap(LEFT);
		e.step();
		assertEquals("good footprint cursor", 2, sequence(w, "mapCursorAnim"));
		e.press(SELECT);
		assertEquals(0, Emulator.getInt(w, "subStage"));
		Object unit = e.unitAt(6, 5);
		assertNotNull(unit);
		// Kind 0 costs 100: 350 - 100 = 250.
		assertEquals(250, e.gold());
		assertEquals(1, used(e));
		// Flag 15 marks an occupied cell; 0 is free buildable ground.
		assertEquals(15, flag(e, 6, 5));
		// It builds for cooldownMax + 1 ticks; the panel does not open meanwhile.
		assertFalse(idle(unit));
		e.press(SELECT);
		assertEquals(0, e.battleStage());
		// 45 ticks is not yet enough and 51 is; the build time lies between.
		e.step(45);
		assertFalse(idle(unit));
		e.step(6);
		assertTrue(idle(unit));
	}

	/** Job 3: the unit panel upgrades (paid, timed, badge), shows info, and sells (refund, cells, population). */
	@Test
	public void unitPanelUpgradesShowsInfoAndSells() throws Exception {
		Emulator e = Emulator.inBattle(1, 0);
		Object w = e.world();
		e.equipAndPlay(0);
		// The starting cell (3,5) of map 1 is out of every road cell's reach: no kill pays meanwhile.
		Object unit = e.build(0, 3, 5);
		assertEquals(250, e.gold());
		e.press(SELECT);
		assertEquals(3, e.battleStage());
		assertEquals("upgrade first", 1, Emulator.getInt(w, "panelCursor"));
		e.press(SELECT);
		assertEquals(0, e.battleStage());
		// The upgrade costs 20: 250 - 20 = 230.
		assertEquals(230, e.gold());
		assertFalse(idle(unit));
		assertEquals(0, level(unit));
		// Level 1 arrives within 41 ticks.
		e.step(41);
		assertEquals(1, level(unit));
		assertTrue(idle(unit));
		e.step();
		assertEquals("level badge", 1, sequence(unit, "badgeSprite"));
		e.press(SELECT);
		e.press(DOWN);
		assertEquals("info", 2, Emulator.getInt(w, "panelCursor"));
		e.step(5);
		e.press(DOWN);
		// Down from info wraps round to sell; the panel's order is sell 0, upgrade 1, info 2.
		assertEquals("sell", 0, Emulator.getInt(w, "panelCursor"));
		e.press(SELECT);
		assertEquals(0, e.battleStage());
		assertTrue(e.units().isEmpty());
		// 60 back here, half of the 100 + 20 paid into the unit.
		assertEquals(230 + 60, e.gold());
		assertEquals(0, used(e));
		assertEquals(0, flag(e, 3, 5));
	}

	/**
	 * Job 4: the countdown, then enemies cost their exit damage at the base (their walk on every
	 * map's road is tested below); a tower's kills pay gold and score; the wave ends and the next
	 * one counts down.
	 */
	@Test
	public void wavesWalkTheRoadCostLivesAtTheBaseAndKillsPay() throws Exception {
		Emulator e = Emulator.inBattle(1, 0);
		Object w = e.world();
		e.equipAndPlay(0);
		Object sp = spawner(e);
		int type = num(Emulator.get(sp, "nextEnemyType"));
		int span = num(Emulator.call(e.type("Enemy"), "getExitDamage", Byte.valueOf((byte) type)));
		boolean counted = false;
		// Stops at the first lost life; 20 is the starting count.
		for (int t = 0; t < 400 && lives(e) == 20; t++) {
			e.step();
			int waveTick = Emulator.getInt(w, "waveTick");
			// The countdown is checked at two fixed values of waveTick: showing at 60, gone by 20.
			if (waveTick == 60) {
				// The countdown "enemies arrive in 4.0 s" in green across the middle.
				assertTrue(pixels(e, 0, 140, 240, 200, 0x00ff00) > 20);
				assertTrue("the tip ticker shows", tickerPixels(e) > 0);
				counted = true;
			}
			if (waveTick == 20) {
				assertEquals(0, pixels(e, 0, 140, 240, 200, 0x00ff00));
			}
		}
		assertTrue(counted);
		// The first enemy out costs exactly its type's exit damage.
		assertEquals("exit damage", 20 - span, lives(e));
		// A tower beside the road (at (6,4), by column 7) kills: gold and score.
		int score = num(Emulator.call(e.progress(), "getScore"));
		e.build(0, 6, 4);
		int goldAfterBuild = e.gold();
		for (int t = 0; t < 600 && num(Emulator.call(e.progress(), "getScore")) == score; t++) {
			e.step();
		}
		assertTrue(num(Emulator.call(e.progress(), "getScore")) > score);
		// A kill pays at least 10 gold on top of what was left after building.
		assertTrue(e.gold() >= goldAfterBuild + 10);
		// The wave ends once all 15 have spawned and none is left; the next one is counted.
		for (int t = 0; t < 1500 && num(Emulator.get(sp, "waveIndex")) == 0 && e.battleStage() == 0; t++) {
			e.step();
		}
		assertEquals(1, num(Emulator.get(sp, "waveIndex")));
		assertTrue(e.enemies().isEmpty());
		assertEquals(0, num(Emulator.get(sp, "spawnedInWave")));
		assertFalse((Boolean) Emulator.call(sp, "isSpawning"));
	}

	/** Job 5: 0 opens and closes the minimap, 7 the wave information. */
	@Test
	public void minimapAndWaveInfoOpenAndClose() throws Exception {
		Emulator e = Emulator.inBattle(1, 0);
		Object w = e.world();
		e.equipAndPlay(0);
		// Canvas's number keys have their digit's character code, so '0' is the 0 key.
		e.press('0');
		// mapFrameAnim runs 2 opening, 1 open, 3 closing, 0 closed; each change takes up to three
		// ticks.
		assertEquals("opening", 2, sequence(w, "mapFrameAnim"));
		e.step(3);
		assertEquals("open", 1, sequence(w, "mapFrameAnim"));
		e.press('0');
		assertEquals("closing", 3, sequence(w, "mapFrameAnim"));
		e.step(3);
		assertEquals("closed", 0, sequence(w, "mapFrameAnim"));
		e.press('7');
		assertTrue((Boolean) Emulator.get(w, "showWaveInfo"));
		e.step(3);
		e.press('7');
		assertFalse((Boolean) Emulator.get(w, "showWaveInfo"));
	}

	/** Job 6: a drop lands on free buildable ground, is picked up for gold or expires; birds cross. */
	@Test
	public void supplyDropsArePickedUpOrExpireAndBirdsCross() throws Exception {
		Emulator e = Emulator.inBattle(1, 1);
		Object w = e.world();
		e.equipAndPlay(0);
		// Map 2's road leaves the spawn (0,1) along row 1: a tower at (2,2) keeps the lives.
		e.build(0, 2, 2);
		// A bird within the first bird timer (100 to 199 ticks); it leaves after crossing.
		Object popups = Emulator.get(w, "popups");
		// 200 ticks cover the first bird timer's 100 to 199.
		for (int t = 0; t < 200 && num(Emulator.call(popups, "size")) == 0; t++) {
			e.step();
		}
		assertEquals(1, num(Emulator.call(popups, "size")));
		// 130 ticks cover a 240-px crossing at 2 px a frame, which is 120 frames, plus the bird's
		// own width.
		e.step(130);
		assertEquals(0, num(Emulator.call(popups, "size")));
		// Precondition: the drop clock at its target (it counts 900 to 1100 ticks of play).
		Object drop = awaitDrop(e);
		// Pixels to cells: 32 px a cell.
		int col = x(drop) / 32;
		int row = y(drop) / 32;
		assertEquals(15, flag(e, col, row));
		assertTrue((Boolean) Emulator.call(w, "canBuildAt", Integer.valueOf(col * 32), Integer.valueOf(row * 32)));
		e.cursorTo(col, row);
		// Still falling: select does nothing.
		e.press(SELECT);
		assertEquals(0, e.battleStage());
		assertTrue(e.units().contains(drop));
		// A drop can be picked up once its own tick count reaches 50.
		for (int t = 0; t < 60 && Emulator.getInt(drop, "ticks") < 50; t++) {
			e.step();
		}
		int before = e.gold();
		e.press(SELECT);
		assertFalse(e.units().contains(drop));
		assertTrue(e.gold() >= before + 50);
		assertEquals(0, flag(e, col, row));
		// The next one is left alone: it leaves after 217 ticks and frees its cell.
		drop = awaitDrop(e);
		col = x(drop) / 32;
		row = y(drop) / 32;
		// 210 ticks and then 10 more bracket its 217-tick life.
		e.step(210);
		assertTrue(e.units().contains(drop));
		e.step(10);
		assertFalse(e.units().contains(drop));
		assertEquals(0, flag(e, col, row));
	}

	/** A drop that falls where the cursor stands, before any unit stood under it: select waits. */
	@Test
	public void selectOnADropFallingUnderTheCursorWaits() throws Exception {
		Emulator e = Emulator.inBattle(1, 1);
		Object w = e.world();
		e.equipAndPlay(0);
		Object drop = awaitDrop(e);
		// The cursor is set in pixels with no key press, so no unit ever stood under it.
		Emulator.set(w, "cursorX", Integer.valueOf(x(drop)));
		Emulator.set(w, "cursorY", Integer.valueOf(y(drop)));
		e.press(SELECT);
		assertEquals(0, e.battleStage());
		assertTrue(e.units().contains(drop));
	}

	private static Object awaitDrop(Emulator e) throws Exception {
		Object w = e.world();
		// Setting the clock to its target drops a supply on the next ticks; 50 ticks bound the
		// wait.
		Emulator.set(w, "dropTimer", Integer.valueOf(Emulator.getInt(w, "dropTarget")));
		for (int t = 0; t < 50; t++) {
			e.step();
			for (Object u : e.units()) {
				// Kind 12 is the supply drop, which lives in the units list.
				if (kind(u) == 12) {
					return u;
				}
			}
		}
		throw new AssertionError("no supply drop");
	}

	/** Job 7: the pause menu's Continue, Help, Options, Restart and Quit. */
	@Test
	public void pauseMenuContinuesHelpsSetsOptionsRestartsAndQuits() throws Exception {
		Emulator e = Emulator.inBattle(1, 1);
		Object w = e.world();
		e.equipAndPlay(0);
		e.press(SOFT_LEFT);
		assertEquals(9, e.battleStage());
		int cooldown = num(Emulator.get(spawner(e), "cooldownTimer"));
		e.step(5);
		// An unchanged spawner cooldown over 5 ticks shows the pause menu stops the wave.
		assertEquals("paused", cooldown, num(Emulator.get(spawner(e), "cooldownTimer")));
		e.press(SELECT);
		assertEquals("Continue", 0, e.battleStage());
		// Help: three pages that scroll to their last line.
		e.press(SOFT_LEFT);
		// Pause menu items: 0 Continue, 1 Restart, 2 Help, 3 Options, 4 Quit.
		menuItem(e, 2);
		e.press(SELECT);
		assertEquals(3, Emulator.getInt(w, "menuState"));
		for (int page = 0; page < 3; page++) {
			assertEquals(page, Emulator.getInt(w, "helpPage"));
			int lines = ((String[][]) Emulator.get(w, "helpTexts"))[page].length;
			for (int i = 0; i < lines; i++) {
				e.press(DOWN);
			}
			// Scrolling stops at the text's lines less the lines shown.
			assertEquals(lines - Emulator.getInt(w, "helpLines"), Emulator.getInt(w, "helpScroll"));
			e.press(RIGHT);
		}
		// Right on the last page wraps back to page 0.
		assertEquals(0, Emulator.getInt(w, "helpPage"));
		e.press(SOFT_RIGHT);
		// Options: sound and instant help.
		menuItem(e, 3);
		e.press(SELECT);
		assertEquals(4, Emulator.getInt(w, "menuState"));
		boolean music = (Boolean) Emulator.get(e.manager, "musicOn");
		e.press(RIGHT);
		// Right toggles the music and select toggles it back.
		assertEquals(!music, Emulator.get(e.manager, "musicOn"));
		e.press(SELECT);
		assertEquals(music, Emulator.get(e.manager, "musicOn"));
		e.press(DOWN);
		assertFalse((Boolean) Emulator.call(e.progress(), "isInstantHelpOff"));
		e.press(LEFT);
		assertTrue("instant help off", (Boolean) Emulator.call(e.progress(), "isInstantHelpOff"));
		// Back twice: to the list, then to play, where the tip ticker no longer shows.
		e.press(SOFT_RIGHT);
		e.press(SOFT_RIGHT);
		assertEquals(0, e.battleStage());
		e.step();
		assertEquals("no tip ticker", 0, tickerPixels(e));
		e.press(SOFT_LEFT);
		// Quit asks first; back keeps the battle.
		menuItem(e, 4);
		e.press(SELECT);
		// menuState: 1 confirms restart, 2 confirms quit, 3 help, 4 options, 0 the list.
		assertEquals(2, Emulator.getInt(w, "menuState"));
		e.press(SOFT_RIGHT);
		assertEquals(0, Emulator.getInt(w, "menuState"));
		// Restart asks, then the same map loads again from its arsenal.
		menuItem(e, 1);
		e.press(SELECT);
		assertEquals(1, Emulator.getInt(w, "menuState"));
		e.press(SELECT);
		e.stepToScene(16, 30);
		e.stepToScene(6, 100);
		e.settle();
		// Point 1 of campaign stage 1 is map 2, slot 1, loaded again.
		assertEquals(1, ((Number) e.staticField("GameWorld", "currentStage")).intValue());
		assertEquals(1, e.battleStage());
		assertTrue(e.units().isEmpty());
		e.equipAndPlay(0);
		// Quit, yes: the main menu, with the saved campaign back and the battle's score gone.
		Emulator.call(e.progress(), "setScore", Integer.valueOf(55));
		e.press(SOFT_LEFT);
		menuItem(e, 4);
		e.press(SELECT);
		e.press(SELECT);
		e.stepToScene(2, 60);
		assertEquals(0, num(Emulator.call(e.progress(), "getScore")));
		// The instant-help setting was saved.
		e = Emulator.restart();
		assertTrue((Boolean) Emulator.call(e.progress(), "isInstantHelpOff"));
	}

	private static void menuItem(Emulator e, int item) throws Exception {
		// At most five presses, one per item, so a missing item fails the assert instead of
		// looping.
		for (int i = 0; i < 5 && Emulator.getInt(e.world(), "menuCursor") != item; i++) {
			e.press(DOWN);
		}
		assertEquals(item, Emulator.getInt(e.world(), "menuCursor"));
	}

	/**
	 * Plays the current wave out as the last one: once its 15 enemies are out, the spawner is set
	 * to its last wave (a precondition: playing every wave would take the test far afield). The
	 * caller's tower by the road keeps the lives.
	 */
	private static void lastWave(Emulator e) throws Exception {
		Object sp = spawner(e);
		// The 600-tick bound covers the wave's 15 spawns.
		for (int t = 0; t < 600 && num(Emulator.get(sp, "spawnedInWave")) < 15; t++) {
			e.step();
		}
		// The last wave is index getTotalWaves() - 1.
		Emulator.set(sp, "waveIndex", Integer.valueOf(num(Emulator.call(sp, "getTotalWaves")) - 1));
		for (int t = 0; t < 800 && e.battleStage() == 0; t++) {
			e.step();
		}
	}

	/** Job 8: all waves cleared with lives left: the point is collected, progress saved, the map says so. */
	@Test
	public void victoryCollectsThePointAdvancesAndSaves() throws Exception {
		Emulator e = Emulator.inBattle(1, 1);
		Object w = e.world();
		e.equipAndPlay(0);
		// Map 2's road runs along row 1 from the spawn (0,1): a tower at (2,2) meets each enemy.
		e.build(0, 2, 2);
		lastWave(e);
		// Stage 5 is the victory dialog; the defeat dialog is 4.
		assertEquals(5, e.battleStage());
		assertTrue(lives(e) > 0);
		int score = num(Emulator.call(e.progress(), "getScore"));
		// Select is pressed only once the dialog reaches its sequence: 3 for victory, 2 for
		// defeat.
		for (int t = 0; t < 30 && sequence(w, "dialogAnim") != 3; t++) {
			e.step();
		}
		e.press(SELECT);
		e.stepToScene(16, 30);
		e.stepToScene(8, 100);
		// previousScene 6 on the world map means it came from the battle with the saved notice.
		assertEquals("the game-saved notice", 6, Emulator.getInt(e.game, "previousScene"));
		e = Emulator.restart();
		Object p = e.progress();
		// Clearing point 1 advances the campaign to stage 2.
		assertEquals(2, num(Emulator.call(p, "getStage")));
		assertTrue(((boolean[]) Emulator.get(p, "cleared"))[1]);
		assertTrue((Boolean) Emulator.call(p, "isSaved"));
		assertFalse("the next stage's map dialogue is still to be seen", (Boolean) Emulator.call(p, "isMapDialogueSeen"));
		// The battle's score lands in slot 0 of the saved scores.
		assertEquals(score, ((int[]) Emulator.get(p, "scores"))[0]);
	}

	/** Job 9: lives run out; the top score is ranked and saved; the main menu opens. */
	@Test
	public void defeatRanksTheScoreAndOpensTheMainMenu() throws Exception {
		Emulator e = Emulator.inBattle(0, 0);
		Object w = e.world();
		// The first battle of a new campaign starts paused under the tutorial; right soft ends it.
		assertTrue((Boolean) Emulator.get(w, "paused"));
		e.press(SOFT_RIGHT);
		e.equipAndPlay(0);
		// Precondition: a score from earlier play.
		Emulator.call(e.progress(), "setScore", Integer.valueOf(77));
		// With no tower the lives run out within 2500 ticks.
		for (int t = 0; t < 2500 && e.battleStage() == 0; t++) {
			e.step();
		}
		assertEquals(4, e.battleStage());
		assertEquals(0, lives(e));
		for (int t = 0; t < 30 && sequence(w, "dialogAnim") != 2; t++) {
			e.step();
		}
		e.press(SELECT);
		e.stepToScene(2, 60);
		e = Emulator.restart();
		// The 77 from earlier play ranks first and is saved.
		assertEquals(77, ((int[]) Emulator.get(e.progress(), "scores"))[0]);
	}

	/**
	 * Job 10: a new campaign's first battle starts paused under the tutorial; its steps pass the
	 * taught keys on (equip two towers, start, build a soldier one cell down and right), and right
	 * soft ends it.
	 */
	@Test
	public void tutorialTeachesTheFirstBattleAndRightSoftEndsIt() throws Exception {
		Emulator e = Emulator.inBattle(0, 0);
		Object w = e.world();
		Object tutorial = Emulator.get(w, "tutorial");
		assertNotNull(tutorial);
		assertTrue((Boolean) Emulator.get(w, "paused"));
		assertEquals(1, e.battleStage());
		while (Emulator.getInt(tutorial, "step") < 36) {
			int step = Emulator.getInt(tutorial, "step");
			// Each step takes keys after 25 painted ticks.
			while (Emulator.getInt(tutorial, "tick") < 25) {
				e.step();
			}
			// Steps 17, 31 and 33 wait for 0, down and right; every other step waits for select.
			e.tap(step == 17 ? '0' : step == 31 ? DOWN : step == 33 ? RIGHT : SELECT);
			assertEquals(step + 1, Emulator.getInt(tutorial, "step"));
			if (step == 14) {
				assertEquals(0, e.battleStage());
				assertArrayEquals(new byte[] {0, 2, -1, -1, -1, -1}, (byte[]) Emulator.get(w, "equippedTowers"));
			}
		}
		// (4,6) is one cell down and right of the starting cell (3,5).
		assertNotNull(e.unitAt(4, 6));
		// The soldier cost 100 of the 350.
		assertEquals(250, e.gold());
		// Paused: no wave comes.
		assertEquals(0, num(Emulator.get(spawner(e), "cooldownTimer")));
		e.press(SOFT_RIGHT);
		assertFalse((Boolean) Emulator.get(w, "paused"));
		e.step(5);
		assertTrue(num(Emulator.get(spawner(e), "cooldownTimer")) > 0);
	}

	/**
	 * Job 11: map 9; back to the main menu, which puts the saved campaign back; lines for kills,
	 * endless waves, * buys population.
	 */
	@Test
	public void challengeScoresLinesAndBuysPopulation() throws Exception {
		Emulator e = Emulator.atMainMenu();
		// A saved campaign on Normal (30 rows), which the challenge's own values must not outlast.
		Object p = e.progress();
		Emulator.call(p, "setSaved", Boolean.TRUE);
		Emulator.call(p, "setScore", Integer.valueOf(1000));
		// 30 is Normal's growth; the challenge sets 40, and going back must restore 30.
		Emulator.call(p, "setEnemyHealthGrowth", Integer.valueOf(30));
		Emulator.call(e.manager, "saveRecord", Byte.valueOf((byte) 1));
		challenge(e);
		Object w = e.world();
		assertEquals(20, num(Emulator.call(Emulator.call(w, "getMap"), "getColumns")));
		// The challenge gives all six tower slots.
		assertEquals(6, num(Emulator.call(p, "getTowerSlots")));
		assertEquals(40, num(Emulator.call(p, "getEnemyHealthGrowth")));
		// Back from the arsenal leads to the main menu here, the saved campaign back in place.
		e.press(SOFT_RIGHT);
		e.stepToScene(2, 60);
		assertEquals(30, num(Emulator.call(p, "getEnemyHealthGrowth")));
		assertEquals(1000, num(Emulator.call(p, "getScore")));
		e.settle();
		challenge(e);
		w = e.world();
		e.equipAndPlay(0, 11);
		// Challenge mode starts with 280 gold and 150 capacity.
		assertEquals(280, e.gold());
		assertEquals(150, capacity(e));
		// * asks to buy 5 population for the shown price (5000): refused without the gold.
		e.press('*');
		assertEquals(11, e.battleStage());
		// Left soft buys and right soft declines.
		e.press(SOFT_LEFT);
		assertEquals(0, e.battleStage());
		assertTrue((Boolean) Emulator.get(w, "showNoMoney"));
		assertEquals(150, capacity(e));
		e.addGold(5000);
		e.press('*');
		e.press(SOFT_RIGHT);
		assertEquals(150, capacity(e));
		e.press('*');
		e.press(SOFT_LEFT);
		assertEquals(155, capacity(e));
		// 5280 - 5000 = 280 gold left; the next 5 cost 5500.
		assertEquals(280, e.gold());
		assertEquals(5500, num(Emulator.call(Emulator.get(w, "economy"), "getPopulationPrice")));
		// Towers by the road from the spawn (0,1): kills count lines, not score.
		e.addGold(1000);
		e.build(0, 2, 2);
		e.build(11, 4, 2);
		e.build(0, 6, 2);
		e.build(11, 8, 2);
		Object sp = spawner(e);
		// waveIndex 2 means two waves are over.
		for (int t = 0; t < 2000 && num(Emulator.get(sp, "waveIndex")) < 2 && e.battleStage() == 0; t++) {
			e.step();
		}
		assertEquals(2, num(Emulator.get(sp, "waveIndex")));
		assertFalse("endless", (Boolean) Emulator.call(sp, "isFinished"));
		assertTrue(num(Emulator.call(e.progress(), "getChallengeScore")) > 0);
		// Kills in challenge mode add to the challenge score and leave the 1000 untouched.
		assertEquals(1000, num(Emulator.call(e.progress(), "getScore")));
	}

	// ---------------------------------------------------------------- rules and branches

	/**
	 * Every map loads and its enemies walk the road from the spawn cell to the base: map 1 to 8
	 * from the world map's points (all open on campaign stage 7), map 9 in challenge mode.
	 */
	@Test
	public void everyMapLoadsAndItsEnemiesReachTheBase() throws Exception {
		for (int point = 0; point <= 8; point++) {
			Emulator e = point < 8 ? Emulator.inBattle(7, point) : challenge(Emulator.atMainMenu());
			e.equipAndPlay(0);
			Object sp = spawner(e);
			int spawnX = num(Emulator.get(sp, "spawnX"));
			int spawnY = num(Emulator.get(sp, "spawnY"));
			// Spawn cells carry flags 5 to 8 and the base flag 9; road flags run from 1 to 10.
			assertTrue(flag(e, spawnX / 32, spawnY / 32) >= 5 && flag(e, spawnX / 32, spawnY / 32) <= 8);
			assertEquals(9, flag(e, num(Emulator.get(sp, "baseX")) / 32, num(Emulator.get(sp, "baseY")) / 32));
			Object first = null;
			for (int t = 0; t < 1500 && lives(e) == 20; t++) {
				e.step();
				for (Object en : e.enemies()) {
					if (first == null) {
						first = en;
						// Out of the spawn cell by its first step.
						assertTrue(Math.abs(x(en) - spawnX) + Math.abs(y(en) - spawnY) <= 6);
					}
					int f = flag(e, x(en) / 32, y(en) / 32);
					assertTrue("map " + (point + 1) + ": off the road at " + x(en) + "," + y(en), f >= 1 && f <= 10);
				}
			}
			assertTrue("map " + (point + 1), lives(e) < 20);
		}
	}

	/** Tile images are cut into cells of the map's cell width and height, here 32 by 16. */
	@Test
	public void tileImagesAreCutIntoCellsOfTheMapsWidthAndHeight() throws Exception {
		Emulator e = Emulator.start();
		java.lang.reflect.Constructor c = e.type("TileMap").getDeclaredConstructor(String.class, byte.class);
		Object map = c.newInstance("/map/map1.sce", (byte) 0);
		Emulator.set(map, "cellWidth", Byte.valueOf((byte) 32));
		Emulator.set(map, "cellHeight", Byte.valueOf((byte) 16));
		Emulator.call(map, "sliceTileImages", (Object) new Image[] {Image.createImage(64, 32)});
		Image[] cells = ((Image[][]) Emulator.get(map, "cellImages"))[0];
		// A 64 by 32 image in 32 by 16 cells gives 2 columns by 2 rows, 4 cells.
		assertEquals(4, cells.length);
		for (Image cell : cells) {
			assertEquals(32, cell.getWidth());
			assertEquals(16, cell.getHeight());
		}
	}

	/** Footprints: 1x1, 2x2 (kind 5) and 1x2 (kind 6) need every cell buildable and free. */
	@Test
	public void placementNeedsEveryFootprintCellBuildableAndFree() throws Exception {
		Emulator e = challenge(Emulator.atMainMenu());
		Object w = e.world();
		e.equipAndPlay(0, 5, 6);
		e.addGold(2000);
		// Map 9: row 1 is road from the spawn (0,1), rows 2 and 3 are ground, row 4 road from column 1.
		e.cursorTo(2, 0);
		e.openPicker(5);
		e.press(SELECT);
		e.step();
		// Footprint sequences: 3 refused and 5 accepted for a 2x2; 6 and 8 for a 1x2; 0 and 2 for
		// a 1x1.
		assertEquals("2x2 over the road", 3, sequence(w, "mapCursorAnim"));
		e.press(SELECT);
		assertTrue(e.units().isEmpty());
		e.tap(DOWN);
		e.tap(DOWN);
		e.step();
		assertEquals("2x2 on ground", 5, sequence(w, "mapCursorAnim"));
		e.press(SELECT);
		Object tank = e.unitAt(2, 2);
		assertNotNull(tank);
		// The 2x2 kind 5 takes 4 population.
		assertEquals(4, used(e));
		assertEquals(15, flag(e, 2, 2));
		assertEquals(15, flag(e, 3, 2));
		assertEquals(15, flag(e, 2, 3));
		assertEquals(15, flag(e, 3, 3));
		assertEquals(0, flag(e, 4, 2));
		// 1x2: its lower cell on the road is refused; on free ground it takes two cells.
		e.cursorTo(5, 3);
		e.openPicker(6);
		e.press(SELECT);
		e.step();
		assertEquals("1x2 over the road", 6, sequence(w, "mapCursorAnim"));
		e.press(SELECT);
		assertNull(e.unitAt(5, 3));
		e.tap(UP);
		e.step();
		assertEquals("1x2 on ground", 8, sequence(w, "mapCursorAnim"));
		e.press(SELECT);
		Object launcher = e.unitAt(5, 2);
		assertNotNull(launcher);
		assertEquals(15, flag(e, 5, 2));
		assertEquals(15, flag(e, 5, 3));
		assertEquals(0, flag(e, 6, 2));
		// Its range is one column narrower than tall: range 6 gives 13 x 14 cells.
		boolean[][] range = (boolean[][]) Emulator.call(launcher, "getFootprint");
		// Range 6 gives 2 × 6 + 1 = 13 columns, and one row more, 14, for the second cell.
		assertEquals(13, range.length);
		assertEquals(14, range[0].length);
		// 1x1 moved onto an occupied cell is refused; the 2x2 over an occupied cell too.
		e.cursorTo(4, 3);
		e.openPicker(0);
		e.press(SELECT);
		e.step();
		assertEquals("1x1 free", 2, sequence(w, "mapCursorAnim"));
		e.tap(LEFT);
		e.step();
		assertEquals("1x1 occupied", 0, sequence(w, "mapCursorAnim"));
		e.press(SELECT);
		assertEquals(2, e.units().size());
		e.press(SOFT_RIGHT);
		e.cursorTo(4, 2);
		e.openPicker(5);
		e.press(SELECT);
		e.step();
		assertEquals("2x2 partly occupied", 3, sequence(w, "mapCursorAnim"));
		e.press(SOFT_RIGHT);
		assertEquals(0, Emulator.getInt(w, "subStage"));
		// Selling the 2x2 from any of its cells frees all four.
		e.stepUntilIdle(tank);
		e.cursorTo(3, 3);
		e.step();
		e.press(SELECT);
		assertEquals(3, e.battleStage());
		e.press(UP);
		e.press(SELECT);
		assertFalse(e.units().contains(tank));
		assertEquals(0, flag(e, 2, 2));
		assertEquals(0, flag(e, 3, 2));
		assertEquals(0, flag(e, 2, 3));
		assertEquals(0, flag(e, 3, 3));
		// 4 for the tank plus 6 for the launcher is 10; the sale frees 4, leaving 6.
		assertEquals(6, used(e));
	}

	/** The picker checks gold and population before placement; placing takes both. */
	@Test
	public void pickerChecksGoldAndPopulation() throws Exception {
		// Campaign stage 4: kind 6 (population 6, 200 gold) is unlocked; capacity 10 at level 0.
		Emulator e = Emulator.inBattle(4, 0);
		Object w = e.world();
		e.equipAndPlay(0, 6);
		// Capacity 10 at level 0, against kind 6's population of 6.
		assertEquals(10, capacity(e));
		e.build(6, 2, 5);
		// 350 - 200 = 150.
		assertEquals(150, e.gold());
		assertEquals(6, used(e));
		e.cursorTo(4, 5);
		e.openPicker(6);
		e.press(SELECT);
		assertTrue("not enough gold", (Boolean) Emulator.get(w, "showNoMoney"));
		assertEquals(2, e.battleStage());
		e.step(12);
		e.addGold(1000);
		e.press(SELECT);
		assertTrue("population full", (Boolean) Emulator.get(w, "showPopFull"));
		assertEquals(2, e.battleStage());
		e.step(12);
		// Kind 0 fits (6 + 1 <= 10).
		e.pickerTo(0);
		e.press(SELECT);
		assertEquals(1, Emulator.getInt(w, "subStage"));
		e.press(SELECT);
		assertEquals(7, used(e));
		// 150 + 1000 = 1150, less 100 for kind 0.
		assertEquals(1150 - 100, e.gold());
	}

	/**
	 * Upgrade without the gold says "not enough gold" and changes nothing; with it, each upgrade
	 * raises the level badge, and level 3 is the last: Upgrade there takes nothing.
	 */
	@Test
	public void upgradeNeedsTheGoldRaisesTheBadgeAndStopsAtThree() throws Exception {
		Emulator e = Emulator.inBattle(1, 0);
		Object w = e.world();
		e.equipAndPlay(0);
		// The starting cell (3,5) of map 1 is out of every road cell's reach: no kill pays meanwhile.
		Object unit = e.build(0, 3, 5);
		// 10 gold left, below the upgrade's 20.
		Emulator.call(Emulator.get(w, "economy"), "spendGold", Integer.valueOf(e.gold() - 10));
		e.press(SELECT);
		e.press(SELECT);
		assertTrue("not enough gold", (Boolean) Emulator.get(w, "showNoMoney"));
		assertEquals(3, e.battleStage());
		assertEquals(10, e.gold());
		assertTrue(idle(unit));
		assertEquals(0, level(unit));
		e.press(SOFT_RIGHT);
		assertEquals(0, e.battleStage());
		e.addGold(1000);
		for (int lvl = 1; lvl <= 3; lvl++) {
			e.press(SELECT);
			e.press(SELECT);
			e.stepUntilIdle(unit);
			e.step();
			assertEquals(lvl, level(unit));
			assertEquals(lvl, sequence(unit, "badgeSprite"));
		}
		int gold = e.gold();
		e.press(SELECT);
		e.press(SELECT);
		// At level 3 the panel's upgrade takes no gold and raises nothing.
		e.step(2);
		assertEquals(gold, e.gold());
		assertEquals(3, level(unit));
	}

	/**
	 * Each tower kind acts on what comes in its range, one at a time at (2,2) beside map 9's road
	 * from the spawn: kind 10 pays 7 gold every 81 ticks, kind 8 (air only) leaves the ground wave
	 * alone, every other kind hurts it and kind 3 slows it. Two guards by the base keep the lives;
	 * what they hit is not counted.
	 */
	@Test
	public void everyTowerKindActsOnWhatComesInRange() throws Exception {
		Emulator e = challenge(Emulator.atMainMenu());
		e.equipAndPlay(0, 1, 2, 3, 4, 5);
		e.addGold(20000);
		guard(e, 0);
		for (int kind = 0; kind <= 5; kind++) {
			assertAttacks(e, kind);
		}
		// The other six after a restart from the pause menu.
		e.restartBattle();
		e.equipAndPlay(6, 7, 8, 9, 10, 11);
		e.addGold(20000);
		// Kind 8 first, while the first wave (always ground) passes.
		assertTrue((Boolean) Emulator.call(e.type("Enemy"), "isGroundType", Byte.valueOf((byte) num(Emulator.get(spawner(e), "nextEnemyType")))));
		Object aa = e.build(8, 2, 2);
		int seen = 0;
		// seen counts enemy ticks spent in range, 40 in all.
		for (int t = 0; t < 500 && seen < 40; t++) {
			e.step();
			for (Object en : e.enemies()) {
				if (inRange(aa, en)) {
					seen++;
					assertEquals("kind 8 hit a ground enemy", num(Emulator.get(en, "maxHealth")), num(Emulator.get(en, "health")));
				}
			}
			assertFalse((Boolean) Emulator.get(aa, "hasTarget"));
		}
		assertTrue(seen >= 40);
		sell(e, 2, 2);
		// Kind 10 while nothing can kill: the gold comes from it alone.
		Object depot = e.build(10, 2, 2);
		int gold = e.gold();
		e.step(162);
		// 162 ticks is 2 × 81, so 2 × 7 = 14 gold.
		assertEquals(gold + 14, e.gold());
		sell(e, 2, 2);
		// Kind 9 reaches most of the map: tested before the guards stand.
		assertAttacks(e, 9);
		guard(e, 11);
		assertAttacks(e, 6);
		assertAttacks(e, 7);
		assertAttacks(e, 11);
	}

	/** Two towers of the kind by the road's last stretch to map 9's base (7,12). */
	private static void guard(Emulator e, int kind) throws Exception {
		// Cells (10,11) and (11,13), beside the road's last stretch to the base.
		e.build(kind, 10, 11);
		e.build(kind, 11, 13);
	}

	private static boolean inRange(Object unit, Object enemy) throws Exception {
		int dx = x(enemy) - num(Emulator.call(unit, "getCenterX"));
		int dy = y(enemy) - num(Emulator.call(unit, "getCenterY"));
		// Range and gridWidth are in cells; 1024 = 32², so the compare is in pixels. Range 3 with
		// width 1 reaches 128 px.
		int r = Emulator.getInt(unit, "range") + Emulator.getInt(unit, "gridWidth");
		return dx * dx + dy * dy < r * r * 1024;
	}

	/** Within 5 cells of a guard (and of the base beside them). */
	private static boolean nearGuards(Object enemy) throws Exception {
		int x = x(enemy);
		int y = y(enemy);
		// 336,368 and 368,432 are the centres of cells (10,11) and (11,13); 160 px is 5 cells.
		return (x - 336) * (x - 336) + (y - 368) * (y - 368) < 160 * 160
				|| (x - 368) * (x - 368) + (y - 432) * (y - 432) < 160 * 160;
	}

	/**
	 * Builds the kind at (2,2) and waits until three enemies in its range, away from the guards,
	 * have lost health or died there.
	 */
	private static void assertAttacks(Emulator e, int kind) throws Exception {
		Object unit = e.build(kind, 2, 2);
		// Keyed by identity, so each enemy object is tracked on its own.
		java.util.Map<Object, Integer> near = new java.util.IdentityHashMap<Object, Integer>();
		java.util.Set<Object> hurt = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>());
		boolean slowed = false;
		// Runs until three are hurt, and for kind 3 also until one is slowed.
		for (int t = 0; t < 600 && (hurt.size() < 3 || kind == 3 && !slowed); t++) {
			e.step();
			List<Object> enemies = e.enemies();
			for (Object en : near.keySet()) {
				// An enemy seen in range on the last tick and gone now is counted as killed.
				if (!enemies.contains(en)) {
					hurt.add(en);
				}
			}
			java.util.Map<Object, Integer> now = new java.util.IdentityHashMap<Object, Integer>();
			for (Object en : enemies) {
				if (inRange(unit, en) && !nearGuards(en)) {
					int h = num(Emulator.get(en, "health"));
					Integer before = near.get(en);
					if (before != null && h < before.intValue()) {
						hurt.add(en);
					}
					now.put(en, Integer.valueOf(h));
					// A slow-immune enemy counts too, since a wave of immune enemies cannot show a
					// slow.
					if ((Boolean) Emulator.get(en, "slowed") || (Boolean) Emulator.get(en, "slowImmune")) {
						slowed = true;
					}
				}
			}
			near = now;
		}
		assertTrue("kind " + kind + " hurt " + hurt.size(), hurt.size() >= 3);
		if (kind == 3) {
			assertTrue("kind 3 slowed nothing", slowed);
		}
		sell(e, 2, 2);
	}

	private static void sell(Emulator e, int col, int row) throws Exception {
		Object unit = e.unitAt(col, row);
		e.cursorTo(col, row);
		e.step();
		e.press(SELECT);
		assertEquals(3, e.battleStage());
		// Up moves from upgrade (1) to sell (0).
		e.press(UP);
		e.press(SELECT);
		assertFalse(e.units().contains(unit));
	}
}
