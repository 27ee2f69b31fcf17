import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;

/**
 * Every screen outside battle, each driven by its keys from a real start: the intro, the main
 * menu and what it opens, the paid unlock, the play menu, difficulty, story, loading, the world
 * map, continue, ranking, options, help, about, exit, and the credits with the unlock notice.
 * Then the rules and branches those jobs rest on.
 */
public class FrontEndTest {

	/**
	 * Local aliases of the Emulator key codes.
	 */
	private static final int UP = Emulator.UP, DOWN = Emulator.DOWN, RIGHT = Emulator.RIGHT, LEFT = Emulator.LEFT;
	private static final int SELECT = Emulator.SELECT, SOFT_LEFT = Emulator.SOFT_LEFT, SOFT_RIGHT = Emulator.SOFT_RIGHT;
	private static final int KEY_5 = Emulator.KEY_5;

	@Rule
	public final Emulator.Watcher watcher = new Emulator.Watcher();

	// ----------------------------------------------------------------------------------------
	// Jobs 1-15
	// ----------------------------------------------------------------------------------------

	/** Job 1: a key before "press any key" does nothing; after it, a tap opens the main menu. */
	@Test
	public void introLeadsToMainMenuOnceThePromptShows() throws Exception {
		Emulator e = Emulator.start();
		e.step(45);
		e.press(SOFT_RIGHT);
		e.stepToScene(1, 60);
		e.settle();
		// A key pressed before the prompt shows: the intro (1) stays and no transition starts.
		e.press(KEY_5);
		e.step(20);
		assertEquals(1, e.scene());
		assertFalse((Boolean) Emulator.get(e.game, "transitioning"));
		assertFalse((Boolean) Emulator.get(e.manager, "keyPromptShown"));
		for (int i = 0; i < 60 && !(Boolean) Emulator.get(e.manager, "keyPromptShown"); i++) {
			e.step();
		}
		// A touch at 120,160, the centre of the 240x320 screen, counts as the key.
		Emulator.call(e.game, "setPointerDown", Integer.valueOf(120), Integer.valueOf(160));
		e.step();
		e.stepToScene(2, 40);
	}

	/** Job 2: six items, the cursor wraps both ways, and each item opens its own screen. */
	@Test
	public void mainMenuItemsOpenTheirScreens() throws Exception {
		Emulator e = Emulator.atMainMenu();
		assertEquals(6, Emulator.getInt(e.manager, "itemCount"));
		// UP from item 0 wraps to item 5, DOWN back to 0.
		e.press(UP);
		assertEquals(5, Emulator.getInt(e.manager, "selectedItem"));
		e.press(DOWN);
		assertEquals(0, Emulator.getInt(e.manager, "selectedItem"));
		// The screen each main menu item opens, by index; unpaid Start opens purchase page 18.
		int[] screens = {18, 4, 11, 12, 13, 21};
		for (int item = 0; item < screens.length; item++) {
			e.choose(item);
			assertEquals(screens[item], e.scene());
			back(e);
			e.stepToScene(2, 40);
			e.settle();
		}
	}

	/**
	 * Job 3: Start on an unpaid game shows the first purchase text; left soft runs the first
	 * purchase, page 29 the second; paid is saved and the play menu opens, and after a restart
	 * Start opens the play menu directly.
	 */
	@Test
	public void paidUnlockOpensPlayMenuAndSurvivesRestart() throws Exception {
		Emulator e = Emulator.atMainMenu();
		e.choose(0);
		assertEquals(18, e.scene());
		String[] tip = tip();
		assertEquals(tip[0], joined(pageLines(e)));
		e.press(SOFT_LEFT);
		waitForScene(e, 29);
		assertEquals(tip[1], joined(pageLines(e)));
		assertFalse((Boolean) Emulator.get(e.manager, "paid"));
		e.press(SOFT_LEFT);
		// The purchase result arrives from another thread; the sleeps give it time to run.
		for (int i = 0; i < 100 && !(Boolean) Emulator.get(e.manager, "paid"); i++) {
			Thread.sleep(10);
			e.step();
		}
		assertTrue((Boolean) Emulator.get(e.manager, "paid"));
		e.press(SELECT);
		e.stepToScene(3, 40);

		// paid is read from record 3 by the new run.
		Emulator again = Emulator.restart().toMainMenu(SOFT_RIGHT);
		assertTrue((Boolean) Emulator.get(again.manager, "paid"));
		again.choose(0);
		assertEquals(3, again.scene());
	}

	/**
	 * A second confirm that comes before the tick has polled a purchase result, on page 18 and on
	 * page 29, still records the purchase: the second product, then paid and saved, and the play
	 * menu works.
	 */
	@Test
	public void quickSecondConfirmKeepsThePurchase() throws Exception {
		Emulator e = Emulator.atMainMenu();
		e.choose(0);
		for (int page : new int[] {18, 29}) {
			assertEquals(page, e.scene());
			e.press(SOFT_LEFT);
			// Waits for the result without stepping, so the second confirm arrives before any tick
			// has polled it.
			for (int i = 0; i < 100 && ((Number) e.staticField("ResolverTask", "resultCode")).intValue() != 1; i++) {
				Thread.sleep(10);
			}
			e.press(SOFT_LEFT);
			// Page 18's result switches to the second product.
			assertEquals(page == 29, e.staticField("GameManager", "useFirstProduct"));
			waitForScene(e, page == 18 ? 29 : 3);
		}
		assertTrue((Boolean) Emulator.get(e.manager, "paid"));
		e.settle();
		e.choose(0);
		assertEquals(24, e.scene());
		assertTrue((Boolean) Emulator.get(Emulator.restart().manager, "paid"));
	}

	/**
	 * Job 4: Battle mode opens difficulty without a saved campaign and continue/restart with one;
	 * Challenge mode goes through loading into a battle on slot 8.
	 */
	@Test
	public void playMenuOpensDifficultyContinueOrChallenge() throws Exception {
		Emulator e = Emulator.atMainMenu().pay();
		e.choose(0);
		assertEquals(3, e.scene());
		e.settle();
		e.choose(0);
		assertEquals(24, e.scene());

		back(e);
		e.stepToScene(2, 40);
		Emulator.call(e.progress(), "setSaved", Boolean.TRUE);
		e.settle();
		e.choose(0);
		e.settle();
		e.choose(0);
		assertEquals(20, e.scene());

		back(e);
		e.stepToScene(3, 40);
		e.settle();
		e.choose(1);
		e.stepToScene(16, 40);
		e.stepToScene(6, 120);
		assertEquals(8, ((Number) e.staticField("GameWorld", "currentStage")).intValue());
	}

	/**
	 * Job 5: hard is locked and refused until a campaign has been cleared; once unlocked it sets
	 * its campaign values and opens the story.
	 */
	@Test
	public void difficultySetsCampaignValuesAndLocksHard() throws Exception {
		Emulator e = Emulator.atMainMenu().pay().battleMode(24);
		// Hard is item 2; refused means the difficulty screen (24) stays.
		e.choose(2);
		e.step(10);
		assertEquals(24, e.scene());
		assertFalse((Boolean) Emulator.get(e.game, "menuLocked"));
		Emulator.call(e.progress(), "setCampaignCleared", Boolean.TRUE);
		e.choose(2);
		e.stepToScene(27, 40);
		Object p = e.progress();
		// Hard's campaign values, read back once the story opens.
		assertEquals(40, Emulator.call(p, "getEnemyHealthGrowth"));
		assertEquals(70, Emulator.call(p, "getEnemyBaseHealth"));
		assertEquals(7, Emulator.call(p, "getKillGold"));
		assertEquals(220, Emulator.call(p, "getStartGold"));
	}

	/**
	 * Job 6: three story pages; 5 turns a page only once its text is in view; the last page leads
	 * through loading to the world map.
	 */
	@Test
	public void storyPagesTurnWithFiveAndLeadToTheMap() throws Exception {
		Emulator e = Emulator.atMainMenu().pay().battleMode(24);
		e.choose(0);
		e.stepToScene(27, 40);
		e.settle();
		for (int page = 0; page < 3; page++) {
			assertEquals(page, Emulator.getInt(e.game, "introStage"));
			// A 5 while the text is still appearing leaves the page as it is.
			e.press(KEY_5);
			assertEquals(page, Emulator.getInt(e.game, "introStage"));
			for (int i = 0; i < 200 && !(Boolean) e.staticField("GameCanvas", "textFinished"); i++) {
				e.step();
			}
			e.press(KEY_5);
			// The last page stays at 2; its 5 schedules loading (16) instead.
			assertEquals(Math.min(page + 1, 2), Emulator.getInt(e.game, "introStage"));
		}
		assertEquals(16, ((Number) e.staticField("GameManager", "pendingScene")).intValue());
		e.stepToScene(16, 40);
		e.stepToScene(8, 120);
	}

	/** Job 7: loading shows one line of info_loading.bmt, fills its bar, then opens the map. */
	@Test
	public void loadingShowsATipAndOpensTheMap() throws Exception {
		Emulator e = Emulator.atMainMenu().pay();
		Emulator.call(e.progress(), "setSaved", Boolean.TRUE);
		e.battleMode(20);
		e.choose(1);
		e.stepToScene(16, 40);
		String shown = joined(pageLines(e));
		assertTrue(shown.length() > 0);
		// Each tip in info_loading.bmt follows a ']' and ends with CRLF; the check relies on that
		// to match a whole line.
		assertTrue(shown, tips().contains("]" + shown + "\r\n"));
		// The bar under the tip grows with the loading ticks: 160 px at tick 35.
		e.settle();
		// Steps to loading tick 14. The bar is 160 * ticks / 35 px wide from x 40: 64 px at tick
		// 14, so x 103 is cyan and x 105 black; at tick 28 it is 128 px, cyan up to x 167.
		e.step(14 - Emulator.getInt(e.manager, "sceneTicks"));
		assertEquals(CYAN, e.pixel(40, 251));
		assertEquals(CYAN, e.pixel(40 + 160 * 14 / 35 - 1, 251));
		assertEquals(0, e.pixel(40 + 160 * 14 / 35 + 1, 251));
		e.step(14);
		assertEquals(CYAN, e.pixel(40 + 160 * 28 / 35 - 1, 251));
		e.stepToScene(8, 60);
	}

	/**
	 * Job 8: on stage 0 the opening dialogue plays once and is saved; back returns to the main
	 * menu; selecting the uncollected point shows its briefing, whose end enters the battle
	 * through loading.
	 */
	@Test
	public void worldMapDialogueBriefingAndBattle() throws Exception {
		// Dialogue not seen: the map opens on the dialogue (sub-state 0).
		Emulator e = Emulator.atMainMenu().pay().toMap(0, false);
		assertEquals(0, Emulator.getInt(e.game, "subState"));
		e.talk();
		assertEquals(3, Emulator.getInt(e.game, "subState"));
		assertTrue((Boolean) Emulator.call(e.progress(), "isMapDialogueSeen"));
		e.settle();
		e.press(SOFT_RIGHT);
		e.stepToScene(2, 40);

		// null keeps the flag saved in the record, which was set by the talk above, so the map
		// opens on selection (3).
		Emulator again = Emulator.restart().toMainMenu(SOFT_RIGHT).toMap(0, null);
		assertEquals(3, Emulator.getInt(again.game, "subState"));
		again.settle();
		again.press(KEY_5);
		// 5 on an uncollected point opens its briefing (sub-state 1).
		assertEquals(1, Emulator.getInt(again.game, "subState"));
		again.talk();
		again.stepToScene(16, 40);
		again.stepToScene(6, 120);
		assertEquals(0, ((Number) again.staticField("GameWorld", "currentStage")).intValue());
	}

	/** Job 9: Continue opens the world map with the campaign saved in record 1. */
	@Test
	public void continueOpensTheMapWithTheSavedProgress() throws Exception {
		Emulator e = Emulator.atMainMenu().pay();
		Object p = e.progress();
		Emulator.call(p, "setSaved", Boolean.TRUE);
		Emulator.call(p, "setStage", Byte.valueOf((byte) 3));
		((boolean[]) Emulator.get(p, "cleared"))[1] = true;
		Emulator.call(e.manager, "saveRecord", Byte.valueOf((byte) 1));

		Emulator again = Emulator.restart().toMainMenu(SOFT_RIGHT);
		again.battleMode(20);
		again.choose(1);
		again.stepToScene(16, 40);
		again.stepToScene(8, 120);
		Object q = again.progress();
		assertEquals((byte) 3, Emulator.call(q, "getStage"));
		assertTrue(((boolean[]) Emulator.get(q, "cleared"))[1]);
		// Stage 3 opens points 0, 1 and 6, and its mission is point 6.
		assertEquals(3, Emulator.getInt(again.manager, "itemCount"));
		assertEquals(6, Emulator.getInt(again.manager, "selectedItem"));
	}

	/** Job 10: ranking opens the battle scores and the challenge scores saved in record 2. */
	@Test
	public void rankingShowsBattleAndChallengeScores() throws Exception {
		Emulator e = Emulator.atMainMenu();
		Object p = e.progress();
		int[] scores = {900, 500, 100};
		int[] times = {30, 20, 10};
		// Written into the game's own arrays, which saveRecord stores as record 2.
		System.arraycopy(scores, 0, (int[]) Emulator.get(p, "scores"), 0, 3);
		System.arraycopy(times, 0, (int[]) Emulator.get(p, "challengeScores"), 0, 3);
		Emulator.call(e.manager, "saveRecord", Byte.valueOf((byte) 2));

		Emulator again = Emulator.restart().toMainMenu(SOFT_RIGHT);
		again.choose(1);
		assertEquals(4, again.scene());
		again.settle();
		again.choose(0);
		assertEquals(14, again.scene());
		assertArrayEquals(scores, (int[]) Emulator.get(again.progress(), "scores"));
		// Three rows of three-digit scores: the first digit cell starts at x 136.
		for (int row = 0; row < 3; row++) {
			// x 138 lies inside the first digit cell, which starts at x 136; rows are 25 px apart.
			assertEquals(DIGIT, again.pixel(138, 170 + 25 * row));
		}
		again.step(3);
		back(again);
		assertEquals(4, again.scene());
		again.settle();
		again.choose(1);
		assertEquals(15, again.scene());
		assertArrayEquals(times, (int[]) Emulator.get(again.progress(), "challengeScores"));
		// Three rows of two-digit values: the first digit cell starts at x 144, not 136.
		for (int row = 0; row < 3; row++) {
			assertTrue(again.pixel(138, 150 + 25 * row) != DIGIT);
			assertEquals(DIGIT, again.pixel(146, 150 + 25 * row));
		}
		again.step(3);
		back(again);
		assertEquals(4, again.scene());
		back(again);
		assertEquals(2, again.scene());
	}

	/** Job 11: sound off pauses the music and on resumes it; instant help toggles and is saved. */
	@Test
	public void optionsToggleSoundAndInstantHelp() throws Exception {
		Emulator e = Emulator.start().toMainMenu(SOFT_LEFT);
		e.settle();
		e.choose(2);
		assertEquals(11, e.scene());
		Object player = Emulator.get(e.manager, "player");
		assertNotNull(player);
		// MMAPI Player states: 400 is STARTED, 300 PREFETCHED, so sound off stops playback without
		// closing the player.
		assertEquals(400, Emulator.call(player, "getState"));
		e.press(RIGHT);
		assertFalse((Boolean) Emulator.get(e.manager, "musicOn"));
		assertEquals(300, Emulator.call(player, "getState"));
		e.press(LEFT);
		assertTrue((Boolean) Emulator.get(e.manager, "musicOn"));
		assertEquals(400, Emulator.call(player, "getState"));

		e.press(DOWN);
		e.press(RIGHT);
		assertTrue((Boolean) Emulator.call(e.progress(), "isInstantHelpOff"));
		// No explicit save: the toggle itself must have written the record for the new run to read
		// it.
		Emulator again = Emulator.restart();
		assertTrue((Boolean) Emulator.call(again.progress(), "isInstantHelpOff"));
	}

	/** Job 12: three help pages; left/right turn the page (wrapping), up/down scroll. */
	@Test
	public void helpTurnsPagesAndScrolls() throws Exception {
		Emulator e = Emulator.atMainMenu();
		e.choose(3);
		assertEquals(12, e.scene());
		String[][] pages = (String[][]) Emulator.get(e.manager, "infoLines");
		assertEquals(3, pages.length);
		for (String[] page : pages) {
			// Every page is longer than the rows shown, so scrolling has room.
			assertTrue(page.length > Emulator.getInt(e.manager, "maxRows"));
		}
		// LEFT on page 0 wraps to 2; two RIGHTs then go 2, 0, 1. A page turn resets the scroll.
		e.press(LEFT);
		assertEquals(2, Emulator.getInt(e.manager, "pageIndex"));
		e.press(RIGHT);
		e.press(RIGHT);
		assertEquals(1, Emulator.getInt(e.manager, "pageIndex"));
		e.press(DOWN);
		e.press(DOWN);
		assertEquals(2, Emulator.getInt(e.manager, "scrollOffset"));
		e.press(UP);
		assertEquals(1, Emulator.getInt(e.manager, "scrollOffset"));
		e.press(RIGHT);
		assertEquals(0, Emulator.getInt(e.manager, "scrollOffset"));
		back(e);
		assertEquals(2, e.scene());
	}

	/** Job 13: About shows all of info_about.bmt in its frame, every wrapped line in view. */
	@Test
	public void aboutShowsItsText() throws Exception {
		Emulator e = Emulator.atMainMenu();
		e.choose(4);
		assertEquals(13, e.scene());
		String[] lines = pageLines(e);
		assertTrue(lines.length > 1);
		assertTrue(lines.length <= Emulator.getInt(e.manager, "maxRows"));
		// Wrapping may drop only the file's CRLFs; the joined lines must equal the rest of the
		// text.
		assertEquals(bmt("info_about.bmt").replace("\r\n", ""), joined(lines));
		e.step(3);
		back(e);
		assertEquals(2, e.scene());
	}

	/** Job 14: Exit shows the yes/no screen with "no" chosen; "no" returns to the main menu. */
	@Test
	public void exitNoReturnsToMainMenu() throws Exception {
		Emulator e = Emulator.atMainMenu();
		e.choose(5);
		assertEquals(21, e.scene());
		e.settle();
		// Item 1 is "no", chosen when the screen opens.
		assertEquals(1, Emulator.getInt(e.manager, "selectedItem"));
		e.press(SELECT);
		e.step(10);
		assertEquals(2, e.scene());
	}

	/**
	 * Job 15: winning stage 7 of a stage-7 campaign ranks its score and rolls the credits, then the
	 * unlock notice; hard and challenge are unlocked and saved, and any key returns to the main menu.
	 */
	@Test
	public void creditsAndUnlockNoticeAfterTheLastStage() throws Exception {
		Emulator e = winLastStage(Emulator.atMainMenu().pay());
		e.stepToScene(19, 40);
		String[] credits = (String[]) Emulator.get(e.game, "infoLines");
		assertEquals(bmt("info_end.bmt").split("\r\n")[0], credits[0]);
		e.stepToScene(26, 1000);
		e.step(20);
		e.press(KEY_5);
		e.stepToScene(2, 40);
		Object p = Emulator.restart().progress();
		assertTrue((Boolean) Emulator.call(p, "isCampaignCleared"));
		// After the last stage the campaign is reset: stage 0, not saved.
		assertEquals((byte) 0, Emulator.call(p, "getStage"));
		assertFalse((Boolean) Emulator.call(p, "isSaved"));
		// The campaign's final score is ranked before the progress is reset.
		assertEquals(7000, ((int[]) Emulator.get(p, "scores"))[0]);
	}

	// ----------------------------------------------------------------------------------------
	// Rules and branches
	// ----------------------------------------------------------------------------------------

	/**
	 * Back on either purchase page returns to the main menu unpaid; Start then asks again from
	 * the first page and the first product.
	 */
	@Test
	public void purchaseBackLeavesTheGameUnpaid() throws Exception {
		Emulator e = Emulator.atMainMenu();
		e.choose(0);
		e.press(SOFT_RIGHT);
		e.stepToScene(2, 40);
		e.settle();
		e.choose(0);
		assertEquals(18, e.scene());
		e.press(SOFT_LEFT);
		waitForScene(e, 29);
		e.press(SOFT_RIGHT);
		e.stepToScene(2, 40);
		assertFalse((Boolean) Emulator.get(e.manager, "paid"));
		// Backing out puts the next purchase back on the first product.
		assertTrue((Boolean) e.staticField("GameManager", "useFirstProduct"));
		e.settle();
		e.choose(0);
		assertEquals(18, e.scene());
		assertEquals(tip()[0], joined(pageLines(e)));
	}

	/**
	 * After a cleared stage the map shows the promotion and new-unit notice, then that stage's
	 * opening dialogue, then stage selection.
	 */
	@Test
	public void mapNoticeAfterAClearedStageThenItsDialogue() throws Exception {
		Emulator e = Emulator.atMainMenu().pay().toMap(1, false);
		assertEquals(2, Emulator.getInt(e.game, "subState"));
		// Stage 1 brings unit 1.
		assertTrue(((String) Emulator.get(Emulator.get(e.game, "extraTextList"), "text")).contains("\u7a81\u51fb\u5175"));
		// A promotion with no new unit, and unit 4's notice while its line is held back by the
		// counter, each still make one page.
		Object actors = Emulator.get(e.game, "actorImages");
		java.lang.reflect.Constructor notice = e.type("DialogueText").getDeclaredConstructor(byte.class, actors.getClass(), int.class, int.class, boolean.class);
		notice.setAccessible(true);
		Object promotion = notice.newInstance((byte) 19, actors, 2, 0, true);
		assertEquals(1, Emulator.getInt(promotion, "pageCount"));
		assertTrue(((String[]) Emulator.get(promotion, "pageContents"))[0].contains("\u4e0a\u5c09"));
		// getField finds only public fields; setInt takes null because the field is static.
		e.type("PlayerState").getField("stage4PointsCleared").setInt(null, 1);
		assertEquals(1, Emulator.getInt(notice.newInstance((byte) 19, actors, 0, 4, false), "pageCount"));
		e.talk();
		assertEquals(0, Emulator.getInt(e.game, "subState"));
		e.talk();
		assertEquals(3, Emulator.getInt(e.game, "subState"));
	}

	/**
	 * Stage selection skips locked points and wraps; a collected point enters the battle without
	 * a briefing.
	 */
	@Test
	public void mapSelectionSkipsLockedPointsAndCollectedPointsSkipTheBriefing() throws Exception {
		Emulator e = Emulator.atMainMenu().pay().toMap(4, true);
		// Stage 4 opens points 0-4 and 6; its mission is the first of 2-4 not collected.
		assertEquals(2, Emulator.getInt(e.manager, "selectedItem"));
		e.settle();
		// From 2, three RIGHTs go 3, 4, 6, skipping locked point 5; DOWN wraps 6 to 0 and UP
		// returns to 6.
		e.press(RIGHT);
		e.press(RIGHT);
		e.press(RIGHT);
		assertEquals(6, Emulator.getInt(e.manager, "selectedItem"));
		e.press(DOWN);
		assertEquals(0, Emulator.getInt(e.manager, "selectedItem"));
		e.press(UP);
		assertEquals(6, Emulator.getInt(e.manager, "selectedItem"));
		// Four LEFTs go 4, 3, 2, 1.
		e.press(LEFT);
		e.press(LEFT);
		e.press(LEFT);
		e.press(LEFT);
		assertEquals(1, Emulator.getInt(e.manager, "selectedItem"));
		// Point 1, cleared earlier in the campaign, is collected: straight to its battle.
		((boolean[]) Emulator.get(e.progress(), "cleared"))[1] = true;
		e.press(KEY_5);
		// The sub-state stays at selection (3): no briefing opens.
		assertEquals(3, Emulator.getInt(e.game, "subState"));
		e.stepToScene(16, 40);
		e.stepToScene(6, 120);
		assertEquals(1, ((Number) e.staticField("GameWorld", "currentStage")).intValue());
	}

	/** "No" on the restart warning returns to continue/restart and keeps the campaign. */
	@Test
	public void restartNoReturnsToContinueKeepingTheCampaign() throws Exception {
		Emulator e = Emulator.atMainMenu().pay();
		Emulator.call(e.progress(), "setSaved", Boolean.TRUE);
		Emulator.call(e.progress(), "setStage", Byte.valueOf((byte) 2));
		e.battleMode(20);
		e.choose(0);
		assertEquals(21, e.scene());
		e.settle();
		e.press(SELECT);
		e.step(10);
		assertEquals(20, e.scene());
		assertEquals((byte) 2, Emulator.call(e.progress(), "getStage"));
	}

	/** Credits after a campaign when hard was already unlocked return straight to the main menu. */
	@Test
	public void creditsWithoutNewUnlockReturnToMainMenu() throws Exception {
		Emulator e = Emulator.atMainMenu().pay();
		Emulator.call(e.progress(), "setCampaignCleared", Boolean.TRUE);
		winLastStage(e);
		e.stepToScene(19, 40);
		e.stepToScene(2, 1000);
	}

	/** The text cutting every page rests on: equal start and end markers, a character wider than the line. */
	@Test(timeout = 10000)
	public void textCutsBetweenEqualMarkersAndWrapsACharacterWiderThanTheLine() throws Exception {
		Emulator e = Emulator.start();
		Class util = e.type("GameUtil");
		// With equal markers the end is searched after the start: "a|b|c" gives "b".
		assertEquals("b", Emulator.call(util, "substringBetween", "a|b|c", "|", "|", Integer.valueOf(0)));
		Object font = e.staticField("GameConfig", "font");
		// A width of 5 px is narrower than one character; each character still gets its own line,
		// and the timeout guards a wrap loop that never ends.
		assertArrayEquals(new String[] {"\u4e2d", "\u6587"}, (String[]) Emulator.call(util, "wrapText", "\u4e2d\u6587", font, Integer.valueOf(5)));
	}

	// ----------------------------------------------------------------------------------------
	// Navigation
	// ----------------------------------------------------------------------------------------

	/** A new campaign's battle on point 7 at stage 7, with a score of 7000, won. */
	static Emulator winLastStage(Emulator e) throws Exception {
		e.toBattle(7, 7);
		Emulator.call(e.progress(), "setScore", Integer.valueOf(7000));
		// The battle screen is switched directly instead of played; the two presses of 5 then move
		// on from it.
		Emulator.call(e.world(), "changeStage", Integer.valueOf(5));
		e.step(3);
		e.press(KEY_5);
		e.press(KEY_5);
		return e;
	}

	/** Back: the right soft key once the screen accepts it, then the ticks a menu needs to act. */
	static void back(Emulator e) throws Exception {
		e.settle();
		e.press(SOFT_RIGHT);
		e.step(10);
	}

	/** Steps (letting the purchase thread run) until the scene is reached. */
	static void waitForScene(Emulator e, int scene) throws Exception {
		// At most 100 tries of 10 ms plus one tick each.
		for (int i = 0; i < 100 && e.scene() != scene; i++) {
			Thread.sleep(10);
			e.step();
		}
		assertEquals(scene, e.scene());
	}

	static final int CYAN = 0x00FFFF, DIGIT = 0xE0E0E0;

	/** The lines of GameManager's info text page shown. */
	static String[] pageLines(Emulator e) throws Exception {
		String[][] pages = (String[][]) Emulator.get(e.manager, "infoLines");
		return pages[Emulator.getInt(e.manager, "pageIndex")];
	}

	static String joined(String[] lines) {
		StringBuilder b = new StringBuilder();
		for (String line : lines) {
			b.append(line);
		}
		return b.toString();
	}

	// ----------------------------------------------------------------------------------------
	// The resources, read as the tests expect them
	// ----------------------------------------------------------------------------------------

	static byte[] resource(String name) throws Exception {
		InputStream in = FrontEndTest.class.getResourceAsStream("/" + name);
		assertNotNull(name, in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream, which also ends the loop.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** A .bmt text: two header bytes, then UTF-16LE. */
	static String bmt(String name) throws Exception {
		byte[] bytes = resource(name);
		// The two header bytes are skipped, and the rest is decoded as UTF-16LE.
		return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
	}

	static String tips() throws Exception {
		return bmt("info_loading.bmt");
	}

	/** 2Tip.txt split at its last newline, without line breaks, as the purchase pages show it. */
	static String[] tip() throws Exception {
		String text = new String(resource("2Tip.txt"), StandardCharsets.UTF_8);
		// The file must hold a newline: with none, lastIndexOf gives -1 and substring throws. The
		// first page loses its CRLFs and is trimmed; the second is taken as it stands.
		int last = text.lastIndexOf('\n');
		return new String[] {text.substring(0, last).replace("\r\n", "").trim(), text.substring(last + 1)};
	}
}
