import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Issue 5: parts nothing joined and plain slips, each driven by keys from a real start. A saved
 * campaign, gold, or a unit's or enemy's state is set directly where reaching it by play would
 * take the test far afield.
 */
public class SlipTest {

	private static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT,
			SELECT = Emulator.SELECT, SOFT_LEFT = Emulator.SOFT_LEFT, SOFT_RIGHT = Emulator.SOFT_RIGHT;

	/** Yes on the restart warning starts a new campaign, as Play does with no save. */
	@Test(timeout = 30000)
	public void restartYesStartsNewCampaign() throws Exception {
		Emulator e = Emulator.atMainMenu();
		save(e, 3, 1000, new byte[] {0, 1, 2, -1, -1, -1});
		Emulator.call(e.manager, "saveRecord", Byte.valueOf((byte) 1));
		Emulator.call(e.progress(), "setDirty", Boolean.TRUE);
		Emulator.call(e.manager, "saveRecord", Byte.valueOf((byte) 4));
		pick(e, 0);
		pick(e, 0);
		assertEquals(20, e.scene());
		pick(e, 0);
		assertEquals(21, e.scene());
		pick(e, 0);
		assertEquals(24, e.scene());
		Object p = Emulator.restart().progress();
		assertEquals(0, ((Number) Emulator.call(p, "getStage")).intValue());
		assertEquals(0, ((Number) Emulator.call(p, "getScore")).intValue());
		assertFalse((Boolean) Emulator.call(p, "isStopped"));
		assertFalse("the new campaign's map dialogue is still to be seen", (Boolean) Emulator.call(p, "isDirty"));
	}

	/** Yes on the main menu's exit question opens the exit screen, whose right soft key quits. */
	@Test(timeout = 30000)
	public void exitYesOpensExitScreenThatQuits() throws Exception {
		Emulator e = Emulator.atMainMenu();
		pick(e, 5);
		assertEquals(21, e.scene());
		pick(e, 0);
		assertEquals(28, e.scene());
		e.press(SOFT_RIGHT);
		assertTrue((Boolean) Emulator.get(e.app, "closed"));
		assertFalse((Boolean) Emulator.get(e.screen, "running"));
	}

	/** The instant-help option (record 5) and the map dialogue seen (record 4) survive a restart. */
	@Test
	public void helpOptionAndSeenDialogueSurviveRestart() throws Exception {
		Emulator e = Emulator.atMainMenu();
		pick(e, 2);
		assertEquals(11, e.scene());
		e.press(DOWN);
		e.press(RIGHT);
		assertTrue((Boolean) Emulator.call(e.progress(), "isHidden"));
		e.press(SOFT_RIGHT);
		save(e, 0, 0, new byte[] {-1, -1, -1, -1, -1, -1});
		Emulator.call(e.progress(), "setDirty", Boolean.FALSE);
		toMap(e);
		// The opening dialogue, paged through to the stage selection.
		assertEquals(0, Emulator.getInt(e.game, "subState"));
		for (int i = 0; i < 60 && Emulator.getInt(e.game, "subState") != 3; i++) {
			ready(e, 10);
			for (int t = 0; t < 60 && (Boolean) Emulator.get(e.game, "shaking"); t++) {
				e.step();
			}
			e.press(SELECT);
		}
		assertEquals(3, Emulator.getInt(e.game, "subState"));
		Object p = Emulator.restart().progress();
		assertTrue((Boolean) Emulator.call(p, "isHidden"));
		assertTrue((Boolean) Emulator.call(p, "isDirty"));
	}

	/** The instant-help option changed in the battle's pause menu survives a restart too. */
	@Test
	public void battleHelpOptionSurvivesRestart() throws Exception {
		Emulator e = battle(6, 1, new byte[] {0, 1, -1, -1, -1, -1});
		e.press(SOFT_LEFT);
		for (int i = 0; i < 3; i++) {
			e.press(DOWN);
		}
		e.press(SELECT);
		e.press(DOWN);
		e.press(RIGHT);
		assertTrue((Boolean) Emulator.call(e.progress(), "isHidden"));
		assertTrue((Boolean) Emulator.call(Emulator.restart().progress(), "isHidden"));
	}

	/**
	 * Each battle starts its drop and bird timers afresh, and the bird timer stands still while the
	 * first campaign battle is paused under the tutorial.
	 */
	@Test
	public void dropAndBirdTimersStartEachBattleAndHoldWhilePaused() throws Exception {
		Emulator e = battle(6, 1, new byte[] {0, 1, -1, -1, -1, -1});
		Object w = e.world();
		e.step(80);
		assertTrue(Emulator.getInt(w, "spawnTimer") >= 80);
		restartBattle(e);
		assertEquals(0, Emulator.getInt(w, "spawnTimer"));
		assertEquals(0, Emulator.getInt(w, "specialTimer"));

		e = Emulator.atMainMenu();
		save(e, 0, 0, new byte[] {-1, -1, -1, -1, -1, -1});
		toMap(e);
		toBattle(e, 0);
		w = e.world();
		// The tutorial's pages, each taking keys after 25 frames, lead through the arsenal into
		// play, where it keeps the battle paused.
		Object tutorial = Emulator.get(w, "dialog");
		for (int i = 0; i < 30 && Emulator.getInt(w, "stage") != 0; i++) {
			for (int t = 0; t < 60 && Emulator.getInt(tutorial, "tick") < 26; t++) {
				e.step();
			}
			e.press(SELECT);
		}
		assertEquals(0, Emulator.getInt(w, "stage"));
		assertTrue((Boolean) Emulator.get(w, "paused"));
		int birds = Emulator.getInt(w, "specialTimer");
		e.step(50);
		assertEquals(birds, Emulator.getInt(w, "specialTimer"));
	}

	/** The build picker's sixth cell shows its tower after the arsenal's confirm dropped the preview. */
	@Test
	public void pickerSixthCellAfterArsenalConfirm() throws Exception {
		Emulator e = battle(6, 1, new byte[] {0, 1, 2, 3, 4, 5});
		Object w = e.world();
		e.press(SELECT);
		e.press(UP);
		e.press(RIGHT);
		assertEquals(5, Emulator.getInt(w, "buildCursor"));
		e.press(SOFT_RIGHT);
		// The battle played again: its arsenal's confirm drops the preview.
		restartBattle(e);
		confirmArsenal(e);
		e.press(SELECT);
		e.step(3);
		assertEquals(2, Emulator.getInt(w, "stage"));
		assertNotNull(Emulator.get(w, "selectedTowerAnim"));
	}

	/** Clearing stage 7 of a full campaign ranks the final score before the progress is reset. */
	@Test
	public void finalCampaignScoreIsRanked() throws Exception {
		Emulator e = battle(7, 7, new byte[] {0, 1, -1, -1, -1, -1});
		Object w = e.world();
		// The last wave beaten.
		Emulator.set(Emulator.get(w, "spawner"), "finished", Boolean.TRUE);
		e.step(5);
		assertEquals(5, Emulator.getInt(w, "stage"));
		for (int i = 0; i < 10 && Emulator.getInt(e.progress(), "score") != 0; i++) {
			e.press(SELECT);
			e.step(5);
		}
		int[] scores = (int[]) Emulator.get(e.progress(), "scores");
		assertEquals(7000, scores[0]);
		assertEquals(7000, ((int[]) Emulator.get(Emulator.restart().progress(), "scores"))[0]);
	}

	/** A kind-4 tower's third upgrade costs its build cost, and it sells for half of all it cost. */
	@Test
	public void kind4UpgradesAndSellsForHalf() throws Exception {
		Emulator e = battle(6, 1, new byte[] {4, -1, -1, -1, -1, -1});
		Object w = e.world();
		// Waves held, so no kill pays out gold; enough gold for the tower and its upgrades.
		Emulator.call(w, "setPaused", Boolean.TRUE);
		Emulator.call(Emulator.get(w, "economy"), "addGold", Integer.valueOf(2000));
		int start = gold(e);
		Object unit = build(e, 1);
		int[] costs = new int[3];
		// On the tower: its panel, then Upgrade, where the panel opens.
		for (int i = 0; i < 3; i++) {
			int before = gold(e);
			e.press(SELECT);
			e.press(SELECT);
			costs[i] = before - gold(e);
			idle(e, unit);
		}
		assertEquals(400, costs[2]);
		int paid = start - gold(e);
		assertEquals(400 + 80 + 200 + 400, paid);
		// Its panel, up to Sell.
		e.press(SELECT);
		e.press(UP);
		int before = gold(e);
		e.press(SELECT);
		assertEquals(paid / 2, gold(e) - before);
	}

	/** A kind-4 tower's hit rolls the instant-kill chance the tower holds. */
	@Test
	public void kind4HitCanKillInstantly() throws Exception {
		Emulator e = battle(6, 1, new byte[] {4, -1, -1, -1, -1, -1});
		Object w = e.world();
		Emulator.call(Emulator.get(w, "economy"), "addGold", Integer.valueOf(400));
		Object unit = build(e, 1);
		// A sure roll, and ground enemies no hit can kill by damage, held where they are.
		Emulator.set(unit, "stunChance", Integer.valueOf(100));
		Emulator.call(w, "setPaused", Boolean.TRUE);
		Object enemies = Emulator.get(w, "enemies");
		int n = size(enemies);
		assertTrue(n > 0);
		for (int i = 0; i < n; i++) {
			Object enemy = Emulator.call(enemies, "get", Integer.valueOf(i));
			Emulator.set(enemy, "health", Integer.valueOf(1000000));
			Emulator.set(enemy, "flying", Boolean.FALSE);
		}
		for (int i = 0; i < 200 && size(enemies) == n; i++) {
			e.step();
		}
		assertEquals(n - 1, size(enemies));
	}

	/** A slow that ends while the enemy is stunned does not set it walking. */
	@Test
	public void slowEndingUnderStunKeepsEnemyStill() throws Exception {
		Emulator e = battle(6, 1, new byte[] {0, 1, -1, -1, -1, -1});
		Object enemies = Emulator.get(e.world(), "enemies");
		for (int i = 0; i < 300 && size(enemies) == 0; i++) {
			e.step();
		}
		Object enemy = Emulator.call(enemies, "get", Integer.valueOf(0));
		// An enemy both a slow and a stun take, slowed for 3 ticks and stunned for 40.
		Emulator.set(enemy, "slowImmune", Boolean.FALSE);
		Emulator.set(enemy, "armored", Boolean.FALSE);
		Emulator.call(enemy, "applySlow", Integer.valueOf(30), Integer.valueOf(3));
		Emulator.call(enemy, "applyStun", Integer.valueOf(40));
		int x = Emulator.getInt(enemy, "posX"), y = Emulator.getInt(enemy, "posY");
		e.step(10);
		assertFalse((Boolean) Emulator.get(enemy, "slowed"));
		assertEquals(x, Emulator.getInt(enemy, "posX"));
		assertEquals(y, Emulator.getInt(enemy, "posY"));
	}

	/** The kind-6 upgrade text breaks its last line like every other. */
	@Test
	public void kind6UpgradeTextHasNoSlashN() throws Exception {
		Emulator e = battle(6, 1, new byte[] {6, -1, -1, -1, -1, -1});
		Object w = e.world();
		Emulator.call(w, "setPaused", Boolean.TRUE);
		Emulator.call(Emulator.get(w, "economy"), "addGold", Integer.valueOf(500));
		Object unit = build(e, 2);
		// Upgraded once, then its panel open on the upgrade text.
		e.press(SELECT);
		e.press(SELECT);
		idle(e, unit);
		e.press(SELECT);
		assertEquals(1, ((Number) Emulator.call(unit, "getLevel")).intValue());
		Text text = new Text();
		Emulator.call(e.game, "paint", text);
		assertTrue(text.drawn.toString(), text.drawn.indexOf("\u5347\u7ea7\u4ef7\u683c") >= 0);
		assertFalse(text.drawn.toString(), text.drawn.indexOf("/n") >= 0);
	}

	/** A screen that keeps every string drawn on it. */
	public static final class Text extends J2SEDisplayGraphics {
		final StringBuilder drawn = new StringBuilder();

		Text() {
			this(new J2SEMutableImage(240, 320));
		}

		private Text(J2SEMutableImage image) {
			super(clipped(image), image);
		}

		private static Graphics2D clipped(J2SEMutableImage image) {
			Graphics2D g = (Graphics2D) image.getImage().getGraphics();
			g.setClip(0, 0, 240, 320);
			return g;
		}

		public void drawString(String s, int x, int y, int anchor) {
			drawn.append(s).append('\n');
			super.drawString(s, x, y, anchor);
		}
	}



	static int gold(Emulator e) throws Exception {
		return ((Number) Emulator.call(Emulator.get(e.world(), "economy"), "getGold")).intValue();
	}

	static int size(Object list) throws Exception {
		return ((Number) Emulator.call(list, "size")).intValue();
	}

	/** Steps until the scene's tick counter reaches n, from when it takes keys. */
	static void ready(Emulator e, int n) throws Exception {
		for (int i = 0; i < 60 && Emulator.getInt(e.manager, "actionCode") < n; i++) {
			e.step();
		}
	}

	/** On a menu: waits for its items, chooses one and steps until the scene changes. */
	static void pick(Emulator e, int item) throws Exception {
		int scene = e.scene();
		ready(e, 7);
		e.choose(item);
		for (int i = 0; i < 100 && e.scene() == scene; i++) {
			e.step();
		}
	}


	/** A paid, saved campaign at the stage and score given, on normal difficulty, dialogue seen. */
	static void save(Emulator e, int stage, int score, byte[] codes) throws Exception {
		Object p = e.progress();
		Emulator.set(e.manager, "paid", Boolean.TRUE);
		Emulator.call(p, "setStage", Byte.valueOf((byte) stage));
		Emulator.call(p, "setScore", Integer.valueOf(score));
		Emulator.call(p, "setStopped", Boolean.TRUE);
		Emulator.call(p, "setDirty", Boolean.TRUE);
		Emulator.call(p, "setCodes", codes);
		Emulator.call(p, "setRows", Integer.valueOf(30));
		Emulator.call(p, "setCols", Integer.valueOf(20));
		Emulator.call(p, "setCursor", Integer.valueOf(9));
		Emulator.call(p, "setTimer", Integer.valueOf(280));
	}

	/** From the main menu: Play, normal mode, Continue, to the world map. */
	static void toMap(Emulator e) throws Exception {
		pick(e, 0);
		pick(e, 0);
		pick(e, 1);
		e.stepToScene(8, 200);
		ready(e, 10);
	}

	/** From the world map's stage selection into the battle on that map slot. */
	static void toBattle(Emulator e, int slot) throws Exception {
		// Briefing already seen.
		((boolean[]) Emulator.get(e.progress(), "collected"))[slot] = true;
		for (int i = 0; i < 8 && Emulator.getInt(e.manager, "subState") != slot; i++) {
			e.press(RIGHT);
		}
		e.press(SELECT);
		e.stepToScene(6, 200);
		e.settle();
	}

	/** A campaign battle at that stage on that map slot, past the arsenal with the saved towers. */
	static Emulator battle(int stage, int slot, byte[] codes) throws Exception {
		Emulator e = Emulator.atMainMenu();
		save(e, stage, 7000, codes);
		toMap(e);
		toBattle(e, slot);
		confirmArsenal(e);
		return e;
	}

	/** The pause menu's restart: the battle loads again, on its arsenal. */
	static void restartBattle(Emulator e) throws Exception {
		e.press(SOFT_LEFT);
		e.press(DOWN);
		e.press(SELECT);
		e.press(SELECT);
		e.stepToScene(16, 60);
		e.stepToScene(6, 200);
		e.settle();
	}

	/** Left to the arsenal's confirm button, confirm, confirm again. */
	static void confirmArsenal(Emulator e) throws Exception {
		e.press(LEFT);
		e.press(SELECT);
		e.press(SELECT);
		e.step(3);
	}

	/** A map cursor move: the key pressed, then released. */
	static void move(Emulator e, int key) throws Exception {
		e.press(key);
		Emulator.call(e.game, "setPendingAuxKey", Integer.valueOf(key));
		e.step();
	}

	/** Builds the picker's first tower that many cells above the cursor's start, and waits for it. */
	static Object build(Emulator e, int up) throws Exception {
		Object units = Emulator.get(e.world(), "units");
		int n = size(units);
		e.press(SELECT);
		e.press(SELECT);
		for (int i = 0; i < up; i++) {
			move(e, UP);
		}
		e.press(SELECT);
		assertEquals(n + 1, size(units));
		Object unit = Emulator.call(units, "get", Integer.valueOf(n));
		idle(e, unit);
		return unit;
	}

	static void idle(Emulator e, Object unit) throws Exception {
		for (int i = 0; i < 400 && !(Boolean) Emulator.call(unit, "isIdle"); i++) {
			e.step();
		}
		assertTrue((Boolean) Emulator.call(unit, "isIdle"));
	}
}
