import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;

import org.junit.Rule;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Issue 5: parts nothing joined and plain slips, each driven by keys from a real start. A saved
 * campaign, gold, or a unit's or enemy's state is set directly where reaching it by play would
 * take the test far afield.
 */
public class SlipTest {

	private static final int UP = Emulator.UP, RIGHT = Emulator.RIGHT, SELECT = Emulator.SELECT, SOFT_RIGHT = Emulator.SOFT_RIGHT;

	@Rule
	public final Emulator.Watcher watcher = new Emulator.Watcher();

	/** Yes on the restart warning starts a new campaign, as Play does with no save. */
	@Test(timeout = 30000)
	public void restartYesStartsNewCampaign() throws Exception {
		Emulator e = Emulator.atMainMenu().pay();
		Object p = e.progress();
		Emulator.call(p, "setSaved", Boolean.TRUE);
		Emulator.call(p, "setStage", Byte.valueOf((byte) 3));
		Emulator.call(p, "setScore", Integer.valueOf(1000));
		Emulator.call(p, "setMapDialogueSeen", Boolean.TRUE);
		Emulator.call(e.manager, "saveRecord", Byte.valueOf((byte) 1));
		Emulator.call(e.manager, "saveRecord", Byte.valueOf((byte) 4));
		enter(e, 0);
		enter(e, 0);
		assertEquals(20, e.scene());
		enter(e, 0);
		assertEquals(21, e.scene());
		enter(e, 0);
		assertEquals(24, e.scene());
		// A fresh start reads back what Yes left saved: a reset campaign, not the stage-3 one set
		// above.
		p = Emulator.restart().progress();
		assertEquals(0, ((Number) Emulator.call(p, "getStage")).intValue());
		assertEquals(0, ((Number) Emulator.call(p, "getScore")).intValue());
		assertFalse((Boolean) Emulator.call(p, "isSaved"));
		assertFalse("the new campaign's map dialogue is still to be seen", (Boolean) Emulator.call(p, "isMapDialogueSeen"));
	}

	/** Yes on the main menu's exit question opens the exit screen, whose right soft key quits. */
	@Test(timeout = 30000)
	public void exitYesOpensExitScreenThatQuits() throws Exception {
		Emulator e = Emulator.atMainMenu();
		enter(e, 5);
		assertEquals(21, e.scene());
		enter(e, 0);
		assertEquals(28, e.scene());
		e.press(SOFT_RIGHT);
		assertTrue((Boolean) Emulator.get(e.app, "closed"));
		assertFalse((Boolean) Emulator.get(e.screen, "running"));
	}

	/**
	 * Each battle starts its drop and bird timers afresh, and the bird timer stands still while the
	 * first campaign battle is paused under the tutorial.
	 */
	@Test
	public void dropAndBirdTimersStartEachBattleAndHoldWhilePaused() throws Exception {
		Emulator e = Emulator.inBattle(6, 1);
		e.equipAndPlay(0);
		Object w = e.world();
		e.step(80);
		// The timer counts every step, so 80 steps leave it at 80 or more.
		assertTrue(Emulator.getInt(w, "dropTimer") >= 80);
		e.restartBattle();
		assertEquals(0, Emulator.getInt(w, "dropTimer"));
		assertEquals(0, Emulator.getInt(w, "birdTimer"));

		e = Emulator.inBattle(0, 0);
		w = e.world();
		// The tutorial's pages, each taking keys after 25 frames, lead through the arsenal into
		// play, where it keeps the battle paused.
		Object tutorial = Emulator.get(w, "tutorial");
		// At most 30 pages; it stops as soon as the battle stage reaches play.
		for (int i = 0; i < 30 && e.battleStage() != 0; i++) {
			// Waits until the page takes keys after its 25 frames; the 60-step cap bounds each
			// wait.
			for (int t = 0; t < 60 && Emulator.getInt(tutorial, "tick") < 26; t++) {
				e.step();
			}
			e.press(SELECT);
		}
		assertEquals(0, e.battleStage());
		assertTrue((Boolean) Emulator.get(w, "paused"));
		int birds = Emulator.getInt(w, "birdTimer");
		e.step(50);
		assertEquals(birds, Emulator.getInt(w, "birdTimer"));
	}

	/** The build picker's sixth cell shows its tower after the arsenal's confirm dropped the preview. */
	@Test
	public void pickerSixthCellAfterArsenalConfirm() throws Exception {
		// Six slots: the challenge's rank.
		Emulator e = BattleTest.challenge(Emulator.atMainMenu());
		e.equipAndPlay(0, 1, 2, 3, 4, 5);
		Object w = e.world();
		e.cursorTo(2, 2);
		e.press(SELECT);
		e.press(UP);
		e.press(RIGHT);
		assertEquals(5, Emulator.getInt(w, "buildCursor"));
		e.press(SOFT_RIGHT);
		// The battle played again: its arsenal's confirm drops the preview.
		e.restartBattle();
		e.equipAndPlay(0, 1, 2, 3, 4, 5);
		e.cursorTo(2, 2);
		e.press(SELECT);
		e.step(3);
		assertEquals(2, e.battleStage());
		assertNotNull(Emulator.get(w, "selectedTowerAnim"));
	}

	/** A kind-4 tower's third upgrade costs its build cost, and it sells for half of all it cost. */
	@Test
	public void kind4UpgradesAndSellsForHalf() throws Exception {
		Emulator e = Emulator.inBattle(6, 1);
		e.equipAndPlay(4);
		Object w = e.world();
		// Waves held, so no kill pays out gold; enough gold for the tower and its upgrades.
		Emulator.call(w, "setPaused", Boolean.TRUE);
		e.addGold(2000);
		// Taken before the build, so the total paid counts the build cost as well as the upgrades.
		int start = e.gold();
		Object unit = e.build(4, 2, 2);
		int[] costs = new int[3];
		// On the tower: its panel, then Upgrade, where the panel opens.
		for (int i = 0; i < 3; i++) {
			int before = e.gold();
			e.press(SELECT);
			e.press(SELECT);
			costs[i] = before - e.gold();
			// The next press only reaches the panel again once the upgrade has finished.
			e.stepUntilIdle(unit);
		}
		assertEquals(400, costs[2]);
		int paid = start - e.gold();
		// Build 400, then upgrades of 80, 200 and 400, make 1080 paid, so the sale must return
		// 540.
		assertEquals(400 + 80 + 200 + 400, paid);
		// Its panel, up to Sell.
		e.press(SELECT);
		e.press(UP);
		int before = e.gold();
		e.press(SELECT);
		assertEquals(paid / 2, e.gold() - before);
	}

	/** A kind-4 tower's hit rolls the instant-kill chance the tower holds. */
	@Test
	public void kind4HitCanKillInstantly() throws Exception {
		Emulator e = Emulator.inBattle(6, 1);
		e.equipAndPlay(4);
		Object w = e.world();
		e.addGold(400);
		Object unit = e.build(4, 2, 2);
		// A sure roll, and ground enemies no hit can kill by damage, held where they are.
		Emulator.set(unit, "killChance", Integer.valueOf(100));
		Emulator.call(w, "setPaused", Boolean.TRUE);
		int n = e.enemies().size();
		assertTrue(n > 0);
		for (Object enemy : e.enemies()) {
			Emulator.set(enemy, "health", Integer.valueOf(1000000));
			// Cleared so the roll can land; with a million health only the instant kill can remove
			// an enemy.
			Emulator.set(enemy, "killImmune", Boolean.FALSE);
		}
		// Stops at the first enemy gone; the 200-step cap keeps a missed roll from hanging the
		// test.
		for (int i = 0; i < 200 && e.enemies().size() == n; i++) {
			e.step();
		}
		assertEquals(n - 1, e.enemies().size());
	}

	/** A slow that ends while the enemy is stunned does not set it walking. */
	@Test
	public void slowEndingUnderStunKeepsEnemyStill() throws Exception {
		Emulator e = Emulator.inBattle(6, 1);
		e.equipAndPlay(0);
		for (int i = 0; i < 300 && e.enemies().isEmpty(); i++) {
			e.step();
		}
		Object enemy = e.enemies().get(0);
		// An enemy both a slow and a stun take, slowed for 3 ticks and stunned for 40.
		Emulator.set(enemy, "slowImmune", Boolean.FALSE);
		Emulator.set(enemy, "stunImmune", Boolean.FALSE);
		Emulator.call(enemy, "applySlow", Integer.valueOf(30), Integer.valueOf(3));
		Emulator.call(enemy, "applyStun", Integer.valueOf(40));
		int x = Emulator.getInt(enemy, "posX"), y = Emulator.getInt(enemy, "posY");
		// After 10 ticks the 3-tick slow has run out while the 40-tick stun still holds, so the
		// enemy must not have moved.
		e.step(10);
		assertFalse((Boolean) Emulator.get(enemy, "slowed"));
		assertEquals(x, Emulator.getInt(enemy, "posX"));
		assertEquals(y, Emulator.getInt(enemy, "posY"));
		// After the stun, a weaker slow goes at its own strength, not at the expired one's.
		e.step(40);
		Emulator.call(enemy, "applySlow", Integer.valueOf(10), Integer.valueOf(40));
		e.step();
		int radius = ((Number) Emulator.call(e.type("Enemy"), "getSpeed", Emulator.call(enemy, "getType"))).intValue();
		// The newer slow of 10 leaves 90 of every 100: a speed of 20 gives a step of 18, where the
		// expired slow of 30 would give 14.
		assertEquals(radius * 90 / 100, Emulator.getInt(enemy, "moveStep"));
	}

	/** The kind-6 upgrade text breaks its last line like every other. */
	@Test
	public void kind6UpgradeTextHasNoSlashN() throws Exception {
		Emulator e = Emulator.inBattle(6, 1);
		e.equipAndPlay(6);
		Object w = e.world();
		Emulator.call(w, "setPaused", Boolean.TRUE);
		e.addGold(500);
		Object unit = e.build(6, 2, 2);
		// Upgraded once, then its panel open on the upgrade text.
		e.press(SELECT);
		e.press(SELECT);
		e.stepUntilIdle(unit);
		e.press(SELECT);
		assertEquals(1, ((Number) Emulator.call(unit, "getLevel")).intValue());
		Text text = new Text();
		Emulator.call(e.game, "paint", text);
		assertTrue(text.drawn.toString(), text.drawn.indexOf("\u5347\u7ea7\u4ef7\u683c") >= 0);
		// Any literal "/n" drawn means a line break printed as text instead of applied.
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
			// Each string ends in a newline, so the search cannot match across two separate draws.
			drawn.append(s).append('\n');
			super.drawString(s, x, y, anchor);
		}
	}

	/** On a menu: waits for its items, chooses one and steps until the scene changes. */
	static void enter(Emulator e, int item) throws Exception {
		int scene = e.scene();
		e.settle();
		e.choose(item);
		// If the scene never changes, this gives up after 100 steps and the caller's scene check
		// fails.
		for (int i = 0; i < 100 && e.scene() == scene; i++) {
			e.step();
		}
	}
}
