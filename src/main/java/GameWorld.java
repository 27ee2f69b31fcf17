/*
 * Runs one level of a tower-defence game on a 240 by 320 MIDP screen. It loads the level's map and
 * art, holds the towers, enemies, projectiles, effects and bird popups, advances them once per
 * tick in update, draws them in render and routes key presses through handleKey. A static stage
 * value selects the active screen (loadout, tower choice, placing on the map, unit panel, pause
 * menu, end dialogs, supply intro, population purchase), and each of those three methods branches
 * on it. Setup runs in order: setStage, then the image loaders with loadSprites after them, then
 * linkSprites, then loadMapResources and loadMap, all before the first render or update. Gold and
 * population go through the Wallet in economy, and saved progress goes through manager.progress.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld
{
    /**
     * Canvas that owns this world. It is used to request scene changes (requestScene, nextScene,
     * previousScene) when the loadout is left, a dialog ends or the pause menu restarts or quits.
     */
    private GameCanvas host;
    /**
     * Shared game manager. Its progress record holds the campaign stage, loadout, unlocks and
     * scores. Its sceneTicks and selectedItem fields also serve here as counters for the dialogs,
     * the menu and the supply intro pages.
     */
    private GameManager manager;
    /**
     * Set through setPaused. While true, update does not run the spawner or count the supply-drop
     * and bird timers, and handleKey and render give the tutorial the first look at keys and the
     * top layer.
     */
    private boolean paused;
    /**
     * Built only when loadMapResources loads map stage 0 and null for every other stage, so each
     * use checks it for null first.
     */
    private TutorialScreen tutorial;
    /**
     * Direction held on the map: 0 none, 1 up, 2 down, 3 left, 4 right. A direction key in stage 0
     * sets it after its first move, and stopMove clears it.
     */
    private byte moveDirection;
    /**
     * Ticks the current direction has been held. While it is 5 or more, update repeats the cursor
     * move every tick, so a held key waits briefly and then auto-repeats.
     */
    private int moveTicks;
    /**
     * Remaining lives. setStage starts them at 20, and loseLives lowers them and opens the defeat
     * dialog once they reach zero.
     */
    private int lives;
    public static final int[][] GRID_POSITIONS = {
        {106, 92}, {74, 105}, {33, 127}, {13, 141}, {25, 173}, {59, 189},
        {124, 188}, {85, 146}
    };
    /**
     * Level being played, 0 to 8. It picks the map and tile art in loadMapResources. Stage 8 has
     * its own enemy and gold settings, always has supply drops, shows the challenge score in the
     * HUD and allows buying population with key *.
     */
    public static byte currentStage;
    /**
     * Active screen: 0 map play, 1 loadout, 2 tower choice, 3 unit panel, 4 defeat dialog, 5 win
     * dialog, 9 pause menu, 10 supply intro, 11 population purchase. It is static, and changeStage
     * is the only place that sets it, so prevStage stays correct.
     */
    private static byte stage;
    /**
     * Stage that was active before the last changeStage. The pause menu's first entry returns to
     * it, which brings play back after the menu was opened from stage 0.
     */
    private static byte prevStage;
    /**
     * Sub-mode of stage 0: 0 moves the map cursor freely, and 1 places the tower chosen on the
     * tower-choice screen, with its preview and range drawn at the cursor.
     */
    private static byte subStage;
    // view offset
    private int viewX;
    private int viewY;
    // cursor position
    private int cursorX;
    private int cursorY;
    /**
     * Value of manager.sceneTicks when the minimap began opening or closing. update finishes the
     * transition when sceneTicks is exactly 3 past it.
     */
    private int markTick;
    // minimap offset
    private int offsetX;
    private int offsetY;
    /**
     * Cell of the loadout's tower grid, 0 to 11, numbered row by row with four cells per row, so
     * cell 6 is row 1, column 2.
     */
    private byte arsenalCursor;
    /**
     * Position in the loadout slot row: 0 to 5 are the six slots and 6 is the confirm button that
     * saves the loadout.
     */
    private byte slotCursor;
    /**
     * Highlighted row of the pause menu's main list (0 to 4), or of the options page, where 0 is
     * the music setting and 1 the instant-help setting.
     */
    private byte menuCursor;
    /**
     * Number of rows the up and down keys cycle through on the main list. setMenuState sets 5 for
     * the main list, 2 for options and 0 for help, where up and down scroll the text instead.
     */
    private byte menuCount;
    /**
     * Help page on screen, 0 to 2, used as the first index into helpTexts. Left and right cycle
     * it, and each change resets the scroll.
     */
    private byte helpPage;
    /**
     * Index of the first wrapped help line on screen. The down key stops advancing it once the
     * last line is visible.
     */
    private byte helpScroll;
    /**
     * Number of help lines that fit: 155 pixels divided by GameConfig.fontHeight, truncated, so a
     * 16-pixel font gives 9 lines.
     */
    private byte helpLines;
    /**
     * Tower index held by each of the six loadout slots, or -1 when the slot is empty. Only the
     * first getTowerSlots entries are ever filled.
     */
    private byte[] equippedTowers;
    /**
     * One flag per tower index 0 to 11, true while some slot holds that tower. handleKey keeps it
     * in step with equippedTowers, so a tower sits in at most one slot.
     */
    private boolean[] equippedFlags;
    /**
     * Equipped tower indices packed in ascending order when the loadout is confirmed, with -1
     * after the last one. The tower-choice screen and placement read it through buildCursor.
     */
    private byte[] towerLayout;
    /**
     * True while the loadout cursor is in the slot row, false while a tower is being picked from
     * the grid. It decides which cursor the direction keys move and which preview is drawn.
     */
    private boolean slotMode;
    /**
     * Cell of the tower-choice grid, 0 to 5. It has two columns and three rows, and index = column
     * + 2 * row.
     */
    private byte buildCursor;
    /**
     * Row of the unit panel: 0 sells, 1 upgrades, 2 shows info. changeStage(3) starts it on 1.
     */
    private byte panelCursor;
    /**
     * Range of the tower being placed, taken from Unit.getRadius when it was chosen, and passed to
     * drawRange each frame during placement.
     */
    private byte pendingRange;
    /**
     * Message flags with their tick counters. Each flag shows a centred panel, its counter counts
     * renders, and after 10 renders the flag clears itself. Several flags can be on at once and
     * then overlap.
     */
    private boolean showNoMoney;
    private boolean showLocked;
    private boolean showSelected;
    private byte noMoneyTick;
    private byte lockedTick;
    private byte selectedTick;
    private boolean showPopFull;
    private byte popFullTick;
    /**
     * True while the confirm dialog from the loadout screen is up. handleKey then only acts on the
     * yes and no keys and skips the normal stage handling.
     */
    private boolean confirmShown;
    /**
     * Scroll counter passed to GameCanvas.drawScrollingText. Each draw call increments it, and a
     * key press resets it to 0 so new text starts from its beginning.
     */
    private int textAnim;
    /**
     * Toggled by key 7 in stage 0. While true, render shows the stats of the spawner's next enemy
     * type over the play field.
     */
    private boolean showWaveInfo;
    /**
     * Copy of manager.progress.canLevelUp, refreshed every play tick and read through
     * isPromotionPending.
     */
    private boolean promotionPending;
    /**
     * Red full-screen fade shown after losing lives, lasting 10 renders counted by flashTick.
     */
    private boolean showFlash;
    private byte flashTick;
    /**
     * Page of the pause menu: 0 main list, 1 and 2 yes/no pages reached from rows 1 and 4 of the
     * list, 3 help, 4 options. setMenuState changes it.
     */
    private byte menuState;
    /**
     * Towers and supply drops (kind 12) on the map. It is iterated in list order for drawing,
     * updating and finding the unit under the cursor.
     */
    private SortedList units;
    private EntityList enemies;
    private EntityList projectiles;
    private EntityList effects;
    /**
     * Wave driver, built by loadMap. Its update return value becomes waveTick, and its wave index
     * and next enemy type feed the HUD and the wave info.
     */
    private EnemySpawner spawner;
    /**
     * Gold and population for this level. setStage creates a new one each time, so nothing carries
     * over between levels.
     */
    Wallet economy;
    /**
     * Counts unpaused play ticks up to dropTarget and then stops counting. A drop whose random
     * cell fails is therefore tried again on the next tick until one lands.
     */
    private int dropTimer;
    private int dropTarget;
    /**
     * Counts unpaused play ticks. When it equals birdTarget, a bird popup is spawned and a new
     * target is drawn.
     */
    private int birdTimer;
    private int birdTarget;
    /**
     * Tick counter for the tip ticker. renderTicker turns it into a pixel offset and wraps it to 0
     * after one full pass.
     */
    private int tickerPos;
    /**
     * Last value returned by spawner.update. render uses it for the warning and the pre-wave
     * countdown.
     */
    private int waveTick;
    private Image buttonMenuImage;
    private Image buttonBuildImage;
    private Image buttonModifyImage;
    private Image[] towerIconImages;
    private Image statusBarImage;
    private Image shadowImage;
    private Image selectorRedImage;
    private Image selectorBlueImage;
    private Image selectorGreenImage;
    private SpriteData selectorGreenSprite;
    private AnimationPlayer selectorGreenAnim;
    private Image frameImage;
    private SpriteData frameSprite;
    private AnimationPlayer frameAnim;
    private Image hpScoreImage;
    private Image monitorImage;
    private Image lockImage;
    private Image okImage;
    private SpriteData okSprite;
    private AnimationPlayer okAnim;
    private Image uncertainImage;
    private Image[] mapImages;
    private TileMap map;
    private Image mapFrameImage;
    private SpriteData mapFrameSprite;
    private AnimationPlayer mapFrameAnim;
    private Image statusUpImage1;
    private Image statusUpImage2;
    private Image mapCursorImage;
    private SpriteData mapCursorSprite;
    private AnimationPlayer mapCursorAnim;
    private Image rangeImage;
    private Image updatingImage;
    private Image updateImage;
    private Image levelImage;
    private Image rankImage;
    private Image sellImage;
    private Image infoImage;
    private Image teleporterImage;
    private Image parachuteImage;
    public SpriteData teleporterSprite;
    public SpriteData parachuteSprite;
    private Image buildingImage;
    public SpriteData buildingSprite;
    public SpriteData updatingSprite;
    public SpriteData levelSprite;
    private Image statusBar02Image;
    private Image flyingPuppyImage;
    private SpriteData flyingPuppySprite;
    private AnimationPlayer flyingPuppyAnim;
    private Image puppyAppearImage;
    private SpriteData puppyAppearSprite;
    private AnimationPlayer puppyAppearAnim;
    private Image numImage;
    public Image yellowNumImage;
    public Image plusImage;
    private Image[] towerImages;
    private Image[] projImages;
    private Image[] explodeImages;
    private Image enemyStopImage;
    private Image enemySlowImage;
    private Image endImage;
    private Image menuContinueImage;
    private Image menuRestartImage;
    private Image menuHelpImage;
    private Image menuOptionsImage;
    private Image menuQuitImage;
    private Image menuCursorImage;
    private Image upArrowImage;
    private Image downArrowImage;
    private Image leftArrowImage;
    private Image rightArrowImage;
    public SpriteData[] towerSprites;
    public SpriteData[] projSprites;
    public SpriteData[] explodeSprites;
    public SpriteData enemyStopSprite;
    public SpriteData enemySlowSprite;
    private SpriteData endSprite;
    private AnimationPlayer towerPreviewAnim;
    private AnimationPlayer selectedTowerAnim;
    private AnimationPlayer dialogAnim;
    /**
     * Last unit found under the cursor by update. It is not cleared when the cursor moves off, so
     * the key handler checks isUnderCursor again before acting on it.
     */
    private Unit selectedUnit;
    private Image stageSelectImage;
    private SpriteData stageSelectSprite;
    private AnimationPlayer stageSelectAnim;
    private Image priceImage;
    private Image largeNumbersImage;
    private Image[] towerTextImages;
    private Image[] birdImages;
    private SpriteData[] birdSprites;
    /**
     * Bird popups. They are moved and removed in render, not in update, so their speed follows the
     * frame rate.
     */
    public EntityList popups;
    private Image flagImage;
    private String infoHelpText;
    private String[] helpSections;
    private String[][] helpTexts;
    private String[] tips;
    /**
     * All tips joined into one scrolling line, each followed by a run of spaces to separate it
     * from the next.
     */
    private String tipText;
    private int tipTextWidth;
    /**
     * Ticks one full pass of the ticker takes before it wraps.
     */
    private int tipLoopTicks;
    private int tipSpeed;
    private Image fiveImage;
    private SpriteData pressFiveSprite;
    private AnimationPlayer pressFiveAnim;
    private Image buyPopulationImage;
    private SpriteData buyPopulationSprite;
    private AnimationPlayer buyPopulationAnim;

    /**
     * Stores the host and manager and calls setStage(0), so a new world starts on level 0 with
     * fresh state on the loadout screen. Its art and map still have to be loaded before it can be
     * drawn.
     */
    public GameWorld(GameCanvas host, GameManager gameManager)
    {
        this.host = host;
        manager = gameManager;
        setStage((byte) 0);
        GameConfig.log.print("stageMachine created.");
    }

    public final void setStage(byte newStage)
    {
        // The log runs before the assignment, so it prints the previous currentStage, not
        // newStage.
        GameConfig.log.print(new StringBuffer("currentStage : ").append(currentStage).toString());
        currentStage = newStage;
        // Stage 8 writes its own enemy health growth, enemy base health, kill gold and start gold
        // into progress before the Wallet is built and refreshed below.
        if(newStage == 8)
        {
            manager.progress.setEnemyHealthGrowth(40);
            manager.progress.setEnemyBaseHealth(50);
            manager.progress.setKillGold(8);
            manager.progress.setStartGold(280);
        }
        economy = new Wallet(this);
        economy.refresh();
        // Every level opens on the loadout screen with the map cursor in its free-moving sub-mode.
        changeStage(1);
        setSubStage(0);
        
        equippedFlags = new boolean[12];
        equippedTowers = new byte[6];
        towerLayout = new byte[6];
        arsenalCursor = 0;
        slotCursor = 0;
        slotMode = true;
        // Starts with no tower marked as equipped and every slot empty. The saved loadout is
        // copied over this next.
        for(int i = 0; i < 12; i++)
            equippedFlags[i] = false;

        for(int i = 0; i < equippedTowers.length; i++)
            equippedTowers[i] = -1;

        // Restores the saved loadout for the unlocked slots, up to rank. A negative code leaves
        // the slot empty and marks no tower as equipped, so equippedFlags is never indexed with -1.
        if(manager.progress.getStage() > 0)
        {
            for(int i = 0; i < manager.progress.getTowerSlots(); i++)
            {
                equippedTowers[i] = manager.progress.getLoadout()[i];
                if(equippedTowers[i] >= 0)
                    equippedFlags[equippedTowers[i]] = true;
            }

        }
        // towerLayout stays empty until the loadout is confirmed, so the tower-choice screen shows
        // locks until then.
        for(int i = 0; i < towerLayout.length; i++)
            towerLayout[i] = -1;

        
        // New lists for each level, so towers, enemies, shots and effects from an earlier level
        // are not kept.
        units = new SortedList();
        enemies = new EntityList();
        projectiles = new EntityList();
        effects = new EntityList();
        
        // The view starts at the map's top-left corner and the cursor at pixel 96, 160, which is
        // cell 3, 5.
        viewX = 0;
        viewY = 0;
        cursorX = 96;
        cursorY = 160;
        cursorX = 96 + viewX;
        cursorY = 160 + viewY;
        lives = 20;
        showNoMoney = false;
        showPopFull = false;
        noMoneyTick = 0;
        popFullTick = 0;
        waveTick = 0;
        confirmShown = false;
        showLocked = false;
        lockedTick = 0;
        showFlash = false;
        flashTick = 0;
        showSelected = false;
        selectedTick = 0;
        textAnim = 0;
        // Supply drops exist only after campaign stage 0 or on stage 8. The first one is due after
        // 900 plus randomInt(200) play ticks, and later ones draw the same way.
        if(manager.progress.getStage() > 0 || currentStage == 8)
            dropTarget = 900 + GameUtil.randomInt(200);
        // The first bird is due after 100 plus randomInt(100) ticks. Later birds use 300 plus
        // randomInt(300).
        birdTarget = 100 + GameUtil.randomInt(100);
        dropTimer = 0;
        birdTimer = 0;
        popups = new EntityList();
        showWaveInfo = false;
        promotionPending = false;
        // The ticker moves tipSpeed = 3 pixels per tick.
        tipSpeed = 3;
        tips = new String[16];
        tips[0] = "\u5149\u6807\u5728\u5355\u4f4d\u4e0a\u70b9\u51fb5\u952e/\u4e2d\u952e\u53ef\u4ee5\u6253\u5f00\u5355\u4f4d\u64cd\u4f5c\u9762\u677f\uff0c\u53ef\u4ee5\u8fdb\u884c\u5347\u7ea7\u6216\u51fa\u552e\u7b49\u64cd\u4f5c";
        tips[1] = "\u5355\u4f4d\u5347\u7ea7\u80fd\u83b7\u5f97\u66f4\u9ad8\u7684\u653b\u51fb\u529b\uff0c\u653b\u51fb\u901f\u5ea6\u548c\u4e00\u4e9b\u5176\u4ed6\u6548\u679c";
        tips[2] = "\u70b9\u51fb0\u952e\u53ef\u4ee5\u6253\u5f00\u5173\u95ed\u5c0f\u5730\u56fe";
        tips[3] = "\u6bcf\u7b2c\u4e94\u6ce2\u654c\u4eba\u4e3a\u7a7a\u4e2d\u5355\u4f4d";
        tips[4] = "\u5766\u514b\u548c\u69b4\u5f39\u5175\u65e0\u6cd5\u653b\u51fb\u7a7a\u4e2d\u5355\u4f4d";
        tips[5] = "\u70b9\u51fb7\u952e\u53ef\u4ee5\u67e5\u770b\u5f53\u524d\u654c\u4eba\u4fe1\u606f";
        tips[6] = "\u5f00\u5c40\u4e00\u4e2a\u673a\u67aa\u5175\u548c\u4e00\u4e2a\u69b4\u5f39\u5175\u4f1a\u6bd4\u8f83\u7a33";
        tips[7] = "\u5355\u4f4d\u6700\u597d\u653e\u7f6e\u5728\u53ef\u4ee5\u591a\u6b21\u6253\u51fb\u654c\u4eba\u7684\u4f4d\u7f6e";
        tips[8] = "\u7729\u6655\u548c\u51cf\u901f\u5355\u4f4d\u914d\u5408\u9762\u6740\u5355\u4f4d\u6548\u679c\u975e\u5e38\u597d";
        tips[9] = "\u72d9\u51fb\u624b\u7684\u79d2\u6740\u6982\u7387\u5e76\u4e0d\u662f\u592a\u9ad8\uff0c\u4e0d\u53ef\u8fc7\u5206\u4f9d\u8d56";
        tips[10] = "\u9632\u7a7a\u70ae\u7684\u5bf9\u7a7a\u6548\u679c\u65e0\u4e0e\u4f26\u6bd4";
        tips[11] = "\u8865\u7ed9\u7269\u8d44\u7684\u964d\u843d\u5730\u70b9\u53ef\u4ee5\u5728\u5c0f\u5730\u56fe\u67e5\u770b";
        tips[12] = "\u957f\u65f6\u95f4\u4e0d\u62fe\u53d6\u8865\u7ed9\u7269\u8d44\u4f1a\u81ea\u52a8\u9500\u6bc1";
        tips[13] = "\u5355\u4f4d\u552e\u4ef7\u662f\u7d2f\u8ba1\u6295\u5165\u768450%\u91d1\u989d";
        tips[14] = "\u529f\u52cb\u8d8a\u9ad8\u519b\u8854\u8d8a\u9ad8\uff0c\u519b\u8854\u53ef\u4ee5\u8ba9\u4f60\u62e5\u6709\u66f4\u591a\u4eba\u53e3\u548c\u53ef\u540c\u65f6\u652f\u914d\u5355\u4f4d";
        tips[15] = "\u602a\u7269\u5bf9\u51fa\u53e3\u7684\u4f24\u5bb3\u5e76\u4e0d\u4e00\u6837\uff0c\u6709\u7684\u662f1\u70b9\uff0c\u6709\u7684\u662f2\u70b9";
        // Shuffles the tips by swapping each slot with the slot at randomInt(tips.length), so the
        // ticker order changes on every setStage call.
        for(int i = 0; i < tips.length; i++)
        {
            int idx = GameUtil.randomInt(tips.length);
            String tmp = tips[idx];
            tips[idx] = tips[i];
            tips[i] = tmp;
        }

        tipText = "";
        // Builds one long line from the shuffled tips with spaces between them, so the ticker
        // scrolls them one after another without breaks.
        for(int i = 0; i < tips.length; i++)
            tipText = new StringBuffer(String.valueOf(tipText)).append(tips[i]).append("                 ").toString();

        tipTextWidth = GameConfig.font.stringWidth(tipText);
        // One pass ends once the text has moved its own width plus 120 pixels. A 1000-pixel line
        // gives (1000 + 120) / 3 = 373 ticks before renderTicker wraps tickerPos.
        tipLoopTicks = (tipTextWidth + 120) / tipSpeed;
    }

    /**
     * Switches stage to newStage, records the old one in prevStage and resets what the new screen
     * starts from. Values without a case change nothing. Cases 4, 5 and 9 call dialogAnim and case
     * 2 reads towerSprites, so those need loadSprites and linkSprites to have run.
     */
    private void changeStage(int newStage)
    {
        switch(newStage)
        {
        default:
            break;

        case 0: // '\0'
            prevStage = stage;
            stage = 0;
            break;

        case 1: // '\001'
            prevStage = stage;
            stage = 1;
            textAnim = 0;
            break;

        case 2: // '\002'
            prevStage = stage;
            stage = 2;
            // Rebuilds the preview for the tower in the current cell if that cell holds one. The
            // range check on buildCursor keeps the index inside towerLayout.
            if(buildCursor < 6 && towerLayout[buildCursor] >= 0)
                selectedTowerAnim = new AnimationPlayer(towerSprites[towerLayout[buildCursor]]);
            textAnim = 0;
            break;

        case 3: // '\003'
            prevStage = stage;
            stage = 3;
            // The unit panel always opens on the upgrade row, whatever row was used last time.
            panelCursor = 1;
            textAnim = 0;
            break;

        case 4: // '\004'
            prevStage = stage;
            stage = 4;
            // Sequence 0 is the defeat dialog's opening. update moves it to sequence 2 once it has
            // looped, and only sequence 2 accepts the final key.
            dialogAnim.setSequence(0);
            break;

        case 5: // '\005'
            prevStage = stage;
            stage = 5;
            // Sequence 1 opens the win dialog. update moves it to 3 once it has looped, and
            // handleKey acts on the key only on sequence 3.
            dialogAnim.setSequence(1);
            break;

        case 9: // '\t'
            prevStage = stage;
            stage = 9;
            menuCount = 5;
            menuCursor = 0;
            helpPage = 0;
            helpScroll = 0;
            // Integer division keeps only whole lines: 155 / 16 is 9 for a 16-pixel font.
            helpLines = (byte)(155 / GameConfig.fontHeight);
            menuState = 0;
            dialogAnim.setSequence(4);
            dialogAnim.setSequence(4);
            break;

        case 10: // '\n'
            prevStage = stage;
            stage = 10;
            // The supply intro counts its pages in manager.selectedItem from 0. sceneTicks starts
            // at 0 so the first page waits its 5 ticks.
            manager.selectedItem = 0;
            manager.sceneTicks = 0;
            break;

        case 11: // '\013'
            prevStage = stage;
            stage = 11;
            break;
        }
    }

    /**
     * Sets subStage to 0 or 1. Any other value leaves it unchanged.
     */
    private static void setSubStage(int newSubStage)
    {
        switch(newSubStage)
        {
        default:
            break;

        case 0: // '\0'
            subStage = 0;
            break;

        case 1: // '\001'
            subStage = 1;
            break;
        }
    }

    /**
     * Moves the pause menu to a page and resets the cursor on pages that have rows. States 1 and 2
     * keep menuCursor and menuCount as they were, since their up and down keys return early.
     */
    private void setMenuState(byte state)
    {
        switch(state)
        {
        default:
            break;

        case 0: // '\0'
            menuState = 0;
            menuCount = 5;
            menuCursor = 0;
            break;

        case 1: // '\001'
            menuState = 1;
            break;

        case 2: // '\002'
            menuState = 2;
            break;

        case 3: // '\003'
            menuState = 3;
            // Help has no rows to select, so menuCount is 0 and the up and down keys scroll
            // helpScroll instead.
            menuCount = 0;
            menuCursor = 0;
            helpScroll = 0;
            break;

        case 4: // '\004'
            menuState = 4;
            menuCount = 2;
            menuCursor = 0;
            break;
        }
    }

    /**
     * Prepares the map that loadMapResources loaded: slices its tiles, sets the 240 by 320 screen,
     * clears occupied marks in view, centres the minimap and builds a new spawner. It must run
     * after loadMapResources.
     */
    public final void loadMap()
    {
        map.sliceTileImages(mapImages);
        map.setScreenSize(240, 320);
        map.setView(viewX, viewY);
        // Resets flag 15 to 0 for the cells inside the current view. At view 0, 0 that is columns
        // 0 to 6 (240 / 32 = 7) and rows 0 to 9 (320 / 32 = 10).
        for(int i = viewX / 32; i < (viewX + 240) / 32; i++)
        {
            for(int j = viewY / 32; j < (viewY + 320) / 32; j++)
            {
                if(map.getFlag(i, j) == 15)
                    map.setFlag(i, j, 0);
            }

        }

        // Minimap cells are 2 pixels wide, so offsetX = 40 - columns centres a map of any width on
        // x 45. For 30 columns offsetX is 10 and the map spans x 15 to 75.
        offsetX = 40 - map.getColumns();
        offsetY = 40 - map.getRows();
        // The spawner is created last, after the map is ready.
        spawner = new EnemySpawner(this);
    }

    /**
     * Creates the animation players for sprites built by loadSprites, so it must run after
     * loadSprites. The defeat, win and menu dialogs all share dialogAnim and are told apart by its
     * sequence.
     */
    public final void linkSprites()
    {
        frameAnim = new AnimationPlayer(frameSprite);
        mapFrameAnim = new AnimationPlayer(mapFrameSprite);
        mapCursorAnim = new AnimationPlayer(mapCursorSprite);
        dialogAnim = new AnimationPlayer(endSprite);
        // Same condition under which loadImages and loadSprites build the stage-select art, so
        // stageSelectSprite exists whenever this player is made.
        if(manager.progress.getStage() > 0 || currentStage == 8)
            stageSelectAnim = new AnimationPlayer(stageSelectSprite);
        // Previews the first tower of the saved loadout when there is one. A code of -1 leaves the
        // preview unset.
        if(manager.progress.getLoadout()[0] >= 0 && towerSprites[manager.progress.getLoadout()[0]] != null)
            selectedTowerAnim = new AnimationPlayer(towerSprites[manager.progress.getLoadout()[0]]);
    }

    /**
     * Picks the tile image and scene file for currentStage. Stages 0 to 2 use mapres1, 3 to 5
     * mapres2, and 6 to 8 mapres3, and stage n reads map(n+1).sce, so stage 8 reads map9. Only
     * stage 0 gets a TutorialScreen, and a value outside 0 to 8 loads nothing.
     */
    public final void loadMapResources()
    {
        switch(currentStage)
        {
        case 8: // '\b'
            mapImages = new Image[1];
            mapImages[0] = GameUtil.loadImage("map/mapres3");
            map = new TileMap("/map/map9.sce", (byte)0);
            break;

        case 0: // '\0'
            tutorial = new TutorialScreen(this);
            mapImages = new Image[1];
            mapImages[0] = GameUtil.loadImage("map/mapres1");
            map = new TileMap("/map/map1.sce", (byte)0);
            break;

        case 1: // '\001'
            mapImages = new Image[1];
            mapImages[0] = GameUtil.loadImage("map/mapres1");
            map = new TileMap("/map/map2.sce", (byte)0);
            break;

        case 2: // '\002'
            mapImages = new Image[1];
            mapImages[0] = GameUtil.loadImage("map/mapres1");
            map = new TileMap("/map/map3.sce", (byte)0);
            break;

        case 3: // '\003'
            mapImages = new Image[1];
            mapImages[0] = GameUtil.loadImage("map/mapres2");
            map = new TileMap("/map/map4.sce", (byte)0);
            break;

        case 4: // '\004'
            mapImages = new Image[1];
            mapImages[0] = GameUtil.loadImage("map/mapres2");
            map = new TileMap("/map/map5.sce", (byte)0);
            break;

        case 5: // '\005'
            mapImages = new Image[1];
            mapImages[0] = GameUtil.loadImage("map/mapres2");
            map = new TileMap("/map/map6.sce", (byte)0);
            break;

        case 6: // '\006'
            mapImages = new Image[1];
            mapImages[0] = GameUtil.loadImage("map/mapres3");
            map = new TileMap("/map/map7.sce", (byte)0);
            break;

        case 7: // '\007'
            mapImages = new Image[1];
            mapImages[0] = GameUtil.loadImage("map/mapres3");
            map = new TileMap("/map/map8.sce", (byte)0);
            break;
        }
    }

    /**
     * Loads the shared play-screen art: buttons, shots, explosions, effects, numbers, the rank
     * badge and menu images. The parachute and stage-select art load only when supply drops can
     * happen, and the population-purchase art only on stage 8.
     */
    public final void loadImages()
    {
        buttonMenuImage = GameUtil.loadImage("button_menu");
        buttonBuildImage = GameUtil.loadImage("button_build");
        buttonModifyImage = GameUtil.loadImage("button_modify");
        rangeImage = GameUtil.loadImage("game/firerange");
        updatingImage = GameUtil.loadImage("towers/updating");
        // projImages[4] and explodeImages[6] are not loaded here. loadSprites builds projectile
        // sprite 4 from towerImages[9] and leaves explode sprite 6 null.
        projImages = new Image[5];
        explodeImages = new Image[9];
        projImages[0] = GameUtil.loadImage("towers/cannon_proj");
        projImages[1] = GameUtil.loadImage("towers/missile");
        projImages[3] = GameUtil.loadImage("towers/laser");
        projImages[2] = GameUtil.loadImage("towers/bazooka_proj");
        explodeImages[1] = GameUtil.loadImage("game/big_explode");
        explodeImages[0] = GameUtil.loadImage("game/small_explode");
        explodeImages[2] = GameUtil.loadImage("game/huge_explode");
        explodeImages[3] = GameUtil.loadImage("game/massive_explode");
        explodeImages[4] = GameUtil.loadImage("game/effect_sell");
        explodeImages[5] = GameUtil.loadImage("game/effect_enemy_die");
        explodeImages[7] = GameUtil.loadImage("game/laserhit");
        explodeImages[8] = GameUtil.loadImage("game/reduce_hp");
        teleporterImage = GameUtil.loadImage("game/teleporter");
        buildingImage = GameUtil.loadImage("towers/building");
        updatingImage = GameUtil.loadImage("towers/updating");
        levelImage = GameUtil.loadImage("towers/level");
        numImage = GameUtil.loadImage("game/num");
        yellowNumImage = GameUtil.loadImage("game/yellow_num");
        plusImage = GameUtil.loadImage("game/plus");
        enemyStopImage = GameUtil.loadImage("enemy/enemy_stop");
        enemySlowImage = GameUtil.loadImage("enemy/enemy_slowdown");
        // The rank badge file follows the player's level from progress, so level 3 reads
        // game/rank3.
        rankImage = GameUtil.loadImage((new StringBuffer("game/rank")).append(manager.progress.getLevel()).toString());
        endImage = GameUtil.loadImage("game/end");
        menuContinueImage = GameUtil.loadImage("menu/menu_continue");
        menuRestartImage = GameUtil.loadImage("menu/menu_restart");
        menuHelpImage = GameUtil.loadImage("menu/menu_help");
        menuOptionsImage = GameUtil.loadImage("menu/menu_options");
        menuQuitImage = GameUtil.loadImage("menu/menu_quit");
        menuCursorImage = GameUtil.loadImage("menu/menu_cursor");
        GameUtil.loadImage("menu/menu_yes");
        GameUtil.loadImage("menu/menu_no");
        if(manager.progress.getStage() > 0 || currentStage == 8)
        {
            parachuteImage = GameUtil.loadImage("game/parachute");
            stageSelectImage = GameUtil.loadImage("worldmap/stage_select");
        }
        birdImages = new Image[2];
        birdSprites = new SpriteData[2];
        birdImages[0] = GameUtil.loadImage("game/bird1");
        birdImages[1] = GameUtil.loadImage("game/bird2");
        birdSprites[0] = new SpriteData("/game/bird1.sprite", birdImages[0]);
        birdSprites[1] = new SpriteData("/game/bird2.sprite", birdImages[1]);
        if(currentStage == 8)
        {
            buyPopulationImage = GameUtil.loadImage("game/buy_population");
            buyPopulationSprite = new SpriteData("/game/buy_population.sprite", buyPopulationImage);
            buyPopulationAnim = new AnimationPlayer(buyPopulationSprite);
        }
    }

    /**
     * Needs loadTowerImages, loadImages and loadUiImages first. It reads frameImage, the map frame
     * images, projImages, explodeImages and towerImages[9]. projSprites is built from
     * projImages and explodeSprites from explodeImages, so the indices of the paired arrays must
     * stay aligned.
     */
    public final void loadSprites()
    {
        // Builds the sprites from images loaded by loadTowerImages, loadImages and loadUiImages.
        // The sprite arrays get the same indices as the image arrays they are built from.
        frameSprite = new SpriteData("/frame.sprite", frameImage);
        towerSprites = new SpriteData[12];
        projSprites = new SpriteData[5];
        explodeSprites = new SpriteData[9];
        mapFrameSprite = new SpriteData("/game/mapframe.sprite", mapFrameImage);
        mapCursorSprite = new SpriteData("/game/mapcursor.sprite", mapCursorImage);
        projSprites[0] = new SpriteData("/towers/cannon_proj.sprite", projImages[0]);
        projSprites[1] = new SpriteData("/towers/missile.sprite", projImages[1]);
        projSprites[3] = new SpriteData("/towers/laser.sprite", projImages[3]);
        projSprites[2] = new SpriteData("/towers/bazooka_proj.sprite", projImages[2]);
        projSprites[4] = new SpriteData("/towers/rocket.sprite", towerImages[9]);
        explodeSprites[1] = new SpriteData("/game/big_explode.sprite", explodeImages[1]);
        explodeSprites[0] = new SpriteData("/game/small_explode.sprite", explodeImages[0]);
        explodeSprites[2] = new SpriteData("/game/huge_explode.sprite", explodeImages[2]);
        explodeSprites[3] = new SpriteData("/game/massive_explode.sprite", explodeImages[3]);
        explodeSprites[4] = new SpriteData("/game/effect_sell.sprite", explodeImages[4]);
        explodeSprites[5] = new SpriteData("/game/effect_enemy_die.sprite", explodeImages[5]);
        explodeSprites[7] = new SpriteData("/game/laserhit.sprite", explodeImages[7]);
        explodeSprites[8] = new SpriteData("/game/reduce_hp.sprite", explodeImages[8]);
        // One sprite per tower image, read from /towers/<index>.sprite. A tower whose image was
        // left null still gets a sprite entry here.
        for(int i = 0; i < towerImages.length; i++)
            towerSprites[i] = new SpriteData((new StringBuffer("/towers/")).append(i).append(".sprite").toString(), towerImages[i]);

        updatingSprite = new SpriteData("/towers/updating.sprite", updatingImage);
        buildingSprite = new SpriteData("/towers/building.sprite", buildingImage);
        teleporterSprite = new SpriteData("/game/teleporter.sprite", teleporterImage);
        levelSprite = new SpriteData("/towers/level.sprite", levelImage);
        enemyStopSprite = new SpriteData("/enemy/enemy_stop.sprite", enemyStopImage);
        enemySlowSprite = new SpriteData("/enemy/enemy_slowdown.sprite", enemySlowImage);
        endSprite = new SpriteData("/game/end.sprite", endImage);
        if(manager.progress.getStage() > 0 || currentStage == 8)
        {
            parachuteSprite = new SpriteData("/game/parachute.sprite", parachuteImage);
            stageSelectSprite = new SpriteData("/worldmap/stage_select.sprite", stageSelectImage);
        }
    }

    /**
     * Loads every tower image and name image. Icons load only for towers the progress record has
     * enabled, so disabled icons stay null, and renderArsenal draws lockImage over those cells. It
     * needs manager.progress to be loaded.
     */
    public final void loadTowerImages()
    {
        towerImages = new Image[12];
        towerTextImages = new Image[12];
        towerIconImages = new Image[12];
        for(int i = 0; i < towerIconImages.length; i++)
            if(manager.progress.getEnabledFlags()[i])
            {
                towerIconImages[i] = GameUtil.loadImage(new StringBuffer("arsenal/").append(i).toString());
            }

        for(int i = 0; i < towerImages.length; i++)
        {
            towerImages[i] = GameUtil.loadImage(new StringBuffer("towers/").append(i).toString());
            towerTextImages[i] = GameUtil.loadImage((new StringBuffer("towers/tower_text_")).append(i).toString());
        }

    }

    /**
     * Loads the loadout, HUD, unit panel and menu art, and reads the help file. Each help section
     * is the text between its marker and the next !!, wrapped to 169 pixels, which gives the three
     * help pages.
     */
    public final void loadUiImages()
    {
        selectorRedImage = GameUtil.loadImage("arsenal/selector_red");
        selectorBlueImage = GameUtil.loadImage("arsenal/selector_blue");
        selectorGreenImage = GameUtil.loadImage("arsenal/selector_green");
        selectorGreenSprite = new SpriteData("/arsenal/selector_green.sprite", selectorGreenImage);
        selectorGreenAnim = new AnimationPlayer(selectorGreenSprite);
        statusBarImage = GameUtil.loadImage("arsenal/status_bar01");
        statusBar02Image = GameUtil.loadImage("arsenal/status_bar02");
        hpScoreImage = GameUtil.loadImage("game/hp_and_score");
        statusUpImage1 = GameUtil.loadImage("game/statusbarup1");
        statusUpImage2 = GameUtil.loadImage("game/statusbarup2");
        mapFrameImage = GameUtil.loadImage("game/mapframe");
        mapCursorImage = GameUtil.loadImage("game/mapcursor");
        shadowImage = GameUtil.loadImage("arsenal/shadow");
        monitorImage = GameUtil.loadImage("arsenal/monitor");
        frameImage = GameUtil.loadImage("frame");
        lockImage = GameUtil.loadImage("arsenal/lock");
        okImage = GameUtil.loadImage("arsenal/ok");
        okSprite = new SpriteData("/arsenal/ok.sprite", okImage);
        okAnim = new AnimationPlayer(okSprite);
        uncertainImage = GameUtil.loadImage("arsenal/uncertain");
        infoImage = GameUtil.loadImage("game/information");
        sellImage = GameUtil.loadImage("game/sell");
        updateImage = GameUtil.loadImage("game/update");
        priceImage = GameUtil.loadImage("game/price");
        largeNumbersImage = GameUtil.loadImage("game/large_numbers");
        flagImage = GameUtil.loadImage("arsenal/flag");
        // info_help.bmt holds all three help sections. Each section is cut out by its bracketed
        // marker below.
        infoHelpText = GameUtil.readResourceText("info_help.bmt");
        helpSections = new String[3];
        helpSections[0] = GameUtil.substringBetween(infoHelpText, "[Explain]", "!!", 0);
        helpSections[1] = GameUtil.substringBetween(infoHelpText, "[Control]", "!!", 0);
        helpSections[2] = GameUtil.substringBetween(infoHelpText, "[Tips]", "!!", 0);
        helpTexts = new String[3][];
        helpTexts[0] = GameUtil.wrapText(helpSections[0], GameConfig.font, 169);
        helpTexts[1] = GameUtil.wrapText(helpSections[1], GameConfig.font, 169);
        helpTexts[2] = GameUtil.wrapText(helpSections[2], GameConfig.font, 169);
        upArrowImage = GameUtil.loadImage("menu/up_arrow");
        downArrowImage = GameUtil.loadImage("menu/down_arrow");
        leftArrowImage = GameUtil.loadImage("menu/left_arrow");
        rightArrowImage = GameUtil.loadImage("menu/right_arrow");
        flyingPuppyImage = GameUtil.loadImage("game/flying_puppy");
        flyingPuppySprite = new SpriteData("game/flying_puppy.sprite", flyingPuppyImage);
        flyingPuppyAnim = new AnimationPlayer(flyingPuppySprite);
        puppyAppearImage = GameUtil.loadImage("game/puppy_appear");
        puppyAppearSprite = new SpriteData("game/puppy_appear.sprite", puppyAppearImage);
        puppyAppearAnim = new AnimationPlayer(puppyAppearSprite);
        fiveImage = GameUtil.loadImage("worldmap/five");
        pressFiveSprite = new SpriteData("/worldmap/press_five.sprite", fiveImage);
        pressFiveAnim = new AnimationPlayer(pressFiveSprite);
    }

    /**
     * Drops the references to the map, lists, sprites and images so their memory can be reclaimed.
     * render and update dereference units and the sprites, so neither can run again until setStage
     * and the loaders have run.
     */
    public final void unload()
    {
        map = null;
        mapImages = null;
        enemies = null;
        units = null;
        spawner = null;
        popups = null;
        birdSprites = null;
        birdImages = null;
        selectedTowerAnim = null;
        frameAnim = null;
        frameSprite = null;
        mapFrameAnim = null;
        mapFrameSprite = null;
        frameImage = null;
        mapFrameImage = null;
        selectorGreenAnim = null;
        selectorGreenSprite = null;
        selectorRedImage = null;
        selectorBlueImage = null;
        selectorGreenImage = null;
        statusBarImage = null;
        shadowImage = null;
        hpScoreImage = null;
        monitorImage = null;
        statusBar02Image = null;
        towerIconImages = null;
        lockImage = null;
        okAnim = null;
        okSprite = null;
        okImage = null;
        uncertainImage = null;
        statusUpImage1 = null;
        statusUpImage2 = null;
        mapCursorAnim = null;
        mapCursorSprite = null;
        mapCursorImage = null;
        towerImages = null;
        towerTextImages = null;
        projImages = null;
        explodeImages = null;
        towerSprites = null;
        projSprites = null;
        explodeSprites = null;
        mapImages = null;
        map = null;
        enemyStopSprite = null;
        teleporterSprite = null;
        updatingSprite = null;
        buildingSprite = null;
        levelSprite = null;
        enemyStopImage = null;
        buildingImage = null;
        teleporterImage = null;
        updatingImage = null;
        numImage = null;
        levelImage = null;
        infoImage = null;
        updateImage = null;
        sellImage = null;
        dialogAnim = null;
        endSprite = null;
        endImage = null;
        plusImage = null;
        yellowNumImage = null;
        rankImage = null;
        rangeImage = null;
        menuContinueImage = null;
        menuRestartImage = null;
        menuHelpImage = null;
        menuOptionsImage = null;
        menuQuitImage = null;
        buttonMenuImage = null;
        buttonBuildImage = null;
        buttonModifyImage = null;
        menuCursorImage = null;
        stageSelectAnim = null;
        stageSelectSprite = null;
        stageSelectImage = null;
        enemySlowSprite = null;
        enemySlowImage = null;
        parachuteImage = null;
        priceImage = null;
        largeNumbersImage = null;
        upArrowImage = null;
        downArrowImage = null;
        leftArrowImage = null;
        rightArrowImage = null;
        flyingPuppyAnim = null;
        flyingPuppySprite = null;
        flyingPuppyImage = null;
        puppyAppearAnim = null;
        puppyAppearSprite = null;
        puppyAppearImage = null;
        pressFiveAnim = null;
        pressFiveSprite = null;
        fiveImage = null;
        flagImage = null;
        tutorial = null;
        selectedUnit = null;
        buyPopulationAnim = null;
        buyPopulationSprite = null;
        buyPopulationImage = null;
    }

    /**
     * Draws one frame back to front: map, spawner, enemies, towers, effects, projectiles and bird
     * popups, then the HUD and the active stage's screen, then timed messages, wave info, supply
     * notice, confirm dialog and tutorial on top. It also moves the popups and counts the message
     * timers, so those advance once per render.
     */
    public final void render(Graphics g)
    {
        if(map != null)
        {
            map.setView(viewX, viewY);
            map.render(g);
        }
        if(spawner != null)
            spawner.render(g);
        if(enemies != null && !enemies.isEmpty())
        {
            for(int i = 0; i < enemies.size(); i++)
                ((Enemy)enemies.get(i)).render(g);

        }
        if(!units.isEmpty())
        {
            for(int i = 0; i < units.size(); i++)
                ((Unit)units.get(i)).draw(g);

        }
        if(!effects.isEmpty())
        {
            for(int i = 0; i < effects.size(); i++)
                ((ActorSprite)effects.get(i)).draw(g);

        }
        if(!projectiles.isEmpty())
        {
            for(int i = 0; i < projectiles.size(); i++)
                ((Projectile)projectiles.get(i)).render(g);

        }
        if(!popups.isEmpty())
        {
            for(int i = 0; i < popups.size(); i++)
            {
                Popup popup = (Popup)popups.get(i);
                // Popups keep world coordinates. Subtracting the view converts them to screen
                // coordinates.
                popup.animation.paintAndAdvance(g, popup.x - popup.world.viewX, popup.y - popup.world.viewY);
                // Each bird moves 2 pixels left per frame and is removed once x drops below 0. The
                // i-- stops the next popup from being skipped after the list shifts down.
                popup.x -= 2;
                if(popup.x < 0)
                {
                    popup.world.popups.remove(popup);
                    i--;
                }
            }

        }
        // The HUD is drawn under every screen except play. In play it is drawn after the cursor,
        // minimap and countdown so it stays on top of them.
        if(stage == 0 ? false : true)
            drawHud(g);
        switch(stage)
        {
        default:
            break;

        case 0: // '\0'
            switch(subStage)
            {
            default:
                break;

            case 0: // '\0'
                // The map cursor is drawn 8 pixels above its cell's screen position, the same
                // offset the placement preview uses.
                mapCursorAnim.paintAndAdvance(g, cursorX - viewX, (cursorY - viewY) - 8);
                break;

            case 1: // '\001'
                // While placing, the tower's first frame, its range and the cursor are drawn at
                // the cursor cell. The three kind groups are the same footprint groups
                // canPlaceTower and isOccupied use.
                switch(towerLayout[buildCursor])
                {
                default:
                    break;

                case 0: // '\0'
                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                case 4: // '\004'
                case 10: // '\n'
                case 11: // '\013'
                    towerPreviewAnim.drawFrame(g, cursorX - viewX, (cursorY - viewY) - 8, 0, (byte)0);
                    drawRange(pendingRange, g, cursorX, cursorY, towerLayout[buildCursor]);
                    mapCursorAnim.paintAndAdvance(g, cursorX - viewX, (cursorY - viewY) - 8);
                    break;

                case 5: // '\005'
                case 7: // '\007'
                case 8: // '\b'
                case 9: // '\t'
                    towerPreviewAnim.drawFrame(g, cursorX - viewX, (cursorY - viewY) - 8, 0, (byte)0);
                    drawRange(pendingRange, g, cursorX, cursorY, towerLayout[buildCursor]);
                    mapCursorAnim.paintAndAdvance(g, cursorX - viewX, (cursorY - viewY) - 8);
                    break;

                case 6: // '\006'
                    towerPreviewAnim.drawFrame(g, cursorX - viewX, (cursorY - viewY) - 8, 0, (byte)0);
                    drawRange(pendingRange, g, cursorX, cursorY, towerLayout[buildCursor]);
                    mapCursorAnim.paintAndAdvance(g, cursorX - viewX, (cursorY - viewY) - 8);
                    break;
                }
                break;
            }
            drawMinimap(g);
            if(!manager.progress.isInstantHelpOff())
                renderTicker(g);
            // A warning shows for waveTick 1 to 40 when the displayed wave number, waveIndex + 1,
            // is a multiple of 5, for example at waveIndex 4.
            if(waveTick > 0 && waveTick <= 40)
            {
                if(spawner.waveIndex > 0 && (spawner.waveIndex + 1) % 5 == 0)
                    Draw.drawOutlinedText(g, "\u6ce8\u610f : \u4e0b\u4e00\u6ce2\u654c\u4eba\u4e3a\u7a7a\u4e2d\u5355\u4f4d !", 120, 160 - (GameConfig.fontHeight >> 1), 0xff0000, 0, 17);
            }
            // From waveTick 50, a countdown shows (100 - waveTick) / 10 and (100 - waveTick) % 10
            // as a number with one decimal, so waveTick 55 reads 4.5. It is green below 70 and red
            // from 70.
            if(waveTick >= 50 && waveTick < 70)
            {
                Draw.drawOutlinedText(g, (new StringBuffer("\u654c\u4eba\u5c06\u5728")).append((100 - waveTick) / 10).append(".").append((100 - waveTick) % 10).append("\u79d2\u540e\u5230\u8fbe").toString(), 120, 160 - (GameConfig.fontHeight >> 1), 0xff00, 0, 17);
                Draw.drawOutlinedText(g, "\u8bf7\u5c3d\u5feb\u8865\u5145\u5175\u529b!", 120, 160 - (GameConfig.fontHeight >> 1) + GameConfig.fontHeight, 0xff00, 0, 17);
            } else
            if(waveTick >= 70)
            {
                Draw.drawOutlinedText(g, (new StringBuffer("\u654c\u4eba\u5c06\u5728")).append((100 - waveTick) / 10).append(".").append((100 - waveTick) % 10).append("\u79d2\u540e\u5230\u8fbe").toString(), 120, 160 - (GameConfig.fontHeight >> 1), 0xff0000, 0, 17);
                Draw.drawOutlinedText(g, "\u8bf7\u5c3d\u5feb\u8865\u5145\u5175\u529b!", 120, 160 - (GameConfig.fontHeight >> 1) + GameConfig.fontHeight, 0xff00, 0, 17);
            }
            break;

        case 1: // '\001'
            renderArsenal(g);
            break;

        case 2: // '\002'
            renderTowerSelect(g);
            break;

        case 3: // '\003'
            drawMinimap(g);
            if(frameAnim.getSequence() != 1)
                frameAnim.setSequence(1);
            // The panel frame sits directly on top of the status bar, like the other frames drawn
            // with frameAnim.
            frameAnim.paintAndAdvance(g, 120, 320 - statusBarImage.getHeight());
            Draw.drawImage(g, sellImage, 190, 105, 0);
            Draw.drawImage(g, updateImage, 190, 137, 0);
            Draw.drawImage(g, infoImage, 190, 169, 0);
            // The selector is 8 pixels above each option image: y 97, 129 and 161 for panelCursor
            // 0 to 2, matching the images at 105, 137 and 169.
            selectorGreenAnim.paintAndAdvance(g, 181, 97 + 32 * panelCursor);
            switch(panelCursor)
            {
            default:
                break;

            case 0: // '\0'
                // The sell row shows the refund the unit would give.
                GameCanvas.drawScrollingText(g, (new StringBuffer("\u552e\u4ef7 : ")).append(selectedUnit.getSellPrice()).toString(), 20, 227, 190, 56, textAnim++, 0xffff);
                break;

            case 1: // '\001'
                // The upgrade text depends on the unit's current level and then its kind. Levels 0
                // to 2 quote getUpgradeCost, and level 3 shows one fixed message with no price.
                switch(selectedUnit.getLevel())
                {
                default:
                    break;

                case 0: // '\0'
                    switch(selectedUnit.getKind())
                    {
                    case 4: // '\004'
                        GameCanvas.drawScrollingText(g, (new StringBuffer("\u5347\u7ea7\u4ef7\u683c : ")).append(selectedUnit.getUpgradeCost()).append(" \n").append("\u7565\u5fae\u63d0\u9ad8\u653b\u51fb\u529b\u3002 \n").append("\u63d0\u9ad8\u4e00\u70b9\u653b\u51fb\u901f\u5ea6\u3002 \n").toString(), 20, 227, 190, 56, textAnim++, 0xffff);
                        break;

                    case 10: // '\n'
                        GameCanvas.drawScrollingText(g, (new StringBuffer("\u5347\u7ea7\u4ef7\u683c : ")).append(selectedUnit.getUpgradeCost()).append(" \n").append("\u7565\u5fae\u63d0\u9ad8\u8865\u7ed9\u901f\u5ea6\u3002 \n").toString(), 20, 227, 190, 56, textAnim++, 0xffff);
                        break;

                    default:
                        GameCanvas.drawScrollingText(g, (new StringBuffer("\u5347\u7ea7\u4ef7\u683c : ")).append(selectedUnit.getUpgradeCost()).append(" \n").append("\u7565\u5fae\u63d0\u9ad8\u653b\u51fb\u529b\u3002 \n").toString(), 20, 227, 190, 56, textAnim++, 0xffff);
                        break;
                    }
                    break;

                case 1: // '\001'
                    switch(selectedUnit.getKind())
                    {
                    default:
                        break;

                    case 0: // '\0'
                    case 1: // '\001'
                    case 2: // '\002'
                    case 3: // '\003'
                        GameCanvas.drawScrollingText(g, (new StringBuffer("\u5347\u7ea7\u4ef7\u683c : ")).append(selectedUnit.getUpgradeCost()).append(" \n").append("\u63d0\u9ad8\u8f83\u591a\u653b\u51fb\u529b\u3002 \n").append("\u63d0\u9ad8\u4e00\u70b9\u653b\u51fb\u901f\u5ea6\u3002 \n").toString(), 20, 227, 190, 56, textAnim++, 0xffff);
                        break;

                    case 4: // '\004'
                    case 5: // '\005'
                        GameCanvas.drawScrollingText(g, (new StringBuffer("\u5347\u7ea7\u4ef7\u683c : ")).append(selectedUnit.getUpgradeCost()).append(" \n").append("\u7565\u5fae\u63d0\u9ad8\u653b\u51fb\u529b\u3002 \n").toString(), 20, 227, 190, 56, textAnim++, 0xffff);
                        break;

                    case 6: // '\006'
                        GameCanvas.drawScrollingText(g, (new StringBuffer("\u5347\u7ea7\u4ef7\u683c : ")).append(selectedUnit.getUpgradeCost()).append(" \n").append("\u7565\u5fae\u63d0\u9ad8\u653b\u51fb\u529b\u3002 \n").append("\u63d0\u9ad8\u5c11\u91cf\u653b\u51fb\u901f\u5ea6\u3002 \n").toString(), 20, 227, 190, 56, textAnim++, 0xffff);
                        break;

                    case 7: // '\007'
                        GameCanvas.drawScrollingText(g, (new StringBuffer("\u5347\u7ea7\u4ef7\u683c : ")).append(selectedUnit.getUpgradeCost()).append(" \n").append("\u63d0\u9ad8\u8f83\u591a\u653b\u51fb\u529b\u3002 \n").toString(), 20, 227, 190, 56, textAnim++, 0xffff);
                        break;

                    case 8: // '\b'
                        GameCanvas.drawScrollingText(g, (new StringBuffer("\u5347\u7ea7\u4ef7\u683c : ")).append(selectedUnit.getUpgradeCost()).append(" \n").append("\u63d0\u9ad8\u8f83\u591a\u653b\u51fb\u529b\u3002 \n").append("\u63d0\u9ad8\u5c11\u91cf\u653b\u51fb\u901f\u5ea6\u3002 \n").toString(), 20, 227, 190, 56, textAnim++, 0xffff);
                        break;

                    case 9: // '\t'
                        GameCanvas.drawScrollingText(g, (new StringBuffer("\u5347\u7ea7\u4ef7\u683c : ")).append(selectedUnit.getUpgradeCost()).append(" \n").append("\u63d0\u9ad8\u8f83\u591a\u653b\u51fb\u529b\u3002 \n").append(" \u63d0\u9ad8\u8f83\u591a\u653b\u51fb\u901f\u5ea6\u3002 \n").toString(), 20, 227, 190, 56, textAnim++, 0xffff);
                        break;

                    case 10: // '\n'
                        GameCanvas.drawScrollingText(g, (new StringBuffer("\u5347\u7ea7\u4ef7\u683c : ")).append(selectedUnit.getUpgradeCost()).append(" \n").append("\u63d0\u9ad8\u8f83\u591a\u8865\u7ed9\u901f\u5ea6\u3002 \n").toString(), 20, 227, 190, 56, textAnim++, 0xffff);
                        break;

                    case 11: // '\013'
                        GameCanvas.drawScrollingText(g, (new StringBuffer("\u5347\u7ea7\u4ef7\u683c : ")).append(selectedUnit.getUpgradeCost()).append(" \n").append("\u63d0\u9ad8\u8f83\u591a\u653b\u51fb\u529b\u3002 \n").append("\u63d0\u9ad8\u8f83\u5c11\u653b\u51fb\u901f\u5ea6\u3002 \n").toString(), 20, 227, 190, 56, textAnim++, 0xffff);
                        break;
                    }
                    break;

                case 2: // '\002'
                    switch(selectedUnit.getKind())
                    {
                    default:
                        break;

                    case 0: // '\0'
                    case 1: // '\001'
                    case 2: // '\002'
                    case 3: // '\003'
                        GameCanvas.drawScrollingText(g, (new StringBuffer("\u5347\u7ea7\u4ef7\u683c : ")).append(selectedUnit.getUpgradeCost()).append(" \n").append("\u63d0\u9ad8\u5927\u91cf\u653b\u51fb\u529b\u3002 \n").append("\u63d0\u9ad8\u4e00\u70b9\u653b\u51fb\u901f\u5ea6\u3002 \n").toString(), 20, 227, 190, 56, textAnim++, 0xffff);
                        break;

                    case 4: // '\004'
                    case 5: // '\005'
                        GameCanvas.drawScrollingText(g, (new StringBuffer("\u5347\u7ea7\u4ef7\u683c : ")).append(selectedUnit.getUpgradeCost()).append(" \n").append("\u63d0\u9ad8\u5927\u91cf\u653b\u51fb\u529b\u3002 \n").append("\u63d0\u9ad8\u8f83\u591a\u653b\u51fb\u901f\u5ea6\u3002").toString(), 20, 227, 190, 56, textAnim++, 0xffff);
                        break;

                    case 6: // '\006'
                        GameCanvas.drawScrollingText(g, (new StringBuffer("\u5347\u7ea7\u4ef7\u683c : ")).append(selectedUnit.getUpgradeCost()).append(" \n").append("\u7565\u5fae\u63d0\u9ad8\u653b\u51fb\u529b\u3002 \n").toString(), 20, 227, 190, 56, textAnim++, 0xffff);
                        break;

                    case 7: // '\007'
                        GameCanvas.drawScrollingText(g, (new StringBuffer("\u5347\u7ea7\u4ef7\u683c : ")).append(selectedUnit.getUpgradeCost()).append(" \n").append("\u63d0\u9ad8\u5927\u91cf\u653b\u51fb\u529b\u3002 \n").toString(), 20, 227, 190, 56, textAnim++, 0xffff);
                        break;

                    case 8: // '\b'
                        GameCanvas.drawScrollingText(g, (new StringBuffer("\u5347\u7ea7\u4ef7\u683c : ")).append(selectedUnit.getUpgradeCost()).append(" \n").append("\u7565\u5fae\u63d0\u9ad8\u653b\u51fb\u529b\u3002 \n").append("\u63d0\u9ad8\u5c11\u91cf\u653b\u51fb\u901f\u5ea6\u3002 \n").toString(), 20, 227, 190, 56, textAnim++, 0xffff);
                        break;

                    case 9: // '\t'
                        GameCanvas.drawScrollingText(g, (new StringBuffer("\u5347\u7ea7\u4ef7\u683c : ")).append(selectedUnit.getUpgradeCost()).append(" \n").append("\u7565\u5fae\u63d0\u9ad8\u653b\u51fb\u529b\u3002 \n").toString(), 20, 227, 190, 56, textAnim++, 0xffff);
                        break;

                    case 10: // '\n'
                        GameCanvas.drawScrollingText(g, (new StringBuffer("\u5347\u7ea7\u4ef7\u683c : ")).append(selectedUnit.getUpgradeCost()).append(" \n").append("\u63d0\u9ad8\u8f83\u591a\u8865\u7ed9\u901f\u5ea6\u3002 \n").append("\u63d0\u9ad8\u4e00\u70b9\u8865\u7ed9\u91cf\u3002").toString(), 20, 227, 190, 56, textAnim++, 0xffff);
                        break;

                    case 11: // '\013'
                        GameCanvas.drawScrollingText(g, (new StringBuffer("\u5347\u7ea7\u4ef7\u683c : ")).append(selectedUnit.getUpgradeCost()).append(" \n").append("\u63d0\u9ad8\u5927\u91cf\u653b\u51fb\u529b\u3002 \n").append("\u63d0\u9ad8\u8f83\u5c11\u653b\u51fb\u901f\u5ea6\u3002 \n").toString(), 20, 227, 190, 56, textAnim++, 0xffff);
                        break;
                    }
                    break;

                case 3: // '\003'
                    GameCanvas.drawScrollingText(g, "\u8be5\u5355\u4f4d\u5df2\u7ecf\u662f\u6700\u9ad8\u7b49\u7ea7\u4e86\u3002", 20, 227, 190, 56, textAnim++, 0xffff);
                    break;
                }
                break;

            case 2: // '\002'
                String info = "";
                // On the info row, kind 10 shows its interval and amount from getAttackInterval
                // and getDamage instead of attack stats. Other kinds list damage, interval, range
                // and population from Unit, one line chosen by kind group, and one more line for
                // kinds 1, 3, 4, 5, 7 and 11.
                if(selectedUnit.getKind() != 10)
                {
                    info = (new StringBuffer("\u653b\u51fb\u529b : ")).append(Unit.getDamage(selectedUnit.getKind(), selectedUnit.getLevel())).append(" \n").toString();
                    info = (new StringBuffer(String.valueOf(info))).append("\u653b\u51fb\u95f4\u9694 : ").append(Unit.getAttackInterval(selectedUnit.getKind(), selectedUnit.getLevel())).append(" \n").toString();
                    info = (new StringBuffer(String.valueOf(info))).append("\u5c04\u7a0b : ").append(Unit.getRadius(selectedUnit.getKind())).append(" \n").toString();
                    info = (new StringBuffer(String.valueOf(info))).append("\u5360\u7528\u4eba\u53e3 : ").append(Unit.getPopulation(selectedUnit.getKind())).append(" \n").toString();
                    switch(selectedUnit.getKind())
                    {
                    default:
                        break;

                    case 0: // '\0'
                    case 1: // '\001'
                    case 3: // '\003'
                    case 4: // '\004'
                    case 7: // '\007'
                    case 11: // '\013'
                        info = (new StringBuffer(String.valueOf(info))).append("\u4f24\u5bb3\u65b9\u5f0f : \u5355\u4f53 \n").toString();
                        break;

                    case 2: // '\002'
                    case 5: // '\005'
                    case 6: // '\006'
                    case 8: // '\b'
                    case 9: // '\t'
                    case 10: // '\n'
                        info = (new StringBuffer(String.valueOf(info))).append("\u4f24\u5bb3\u65b9\u5f0f : \u7fa4\u4f53 \n").toString();
                        break;
                    }
                    switch(selectedUnit.getKind())
                    {
                    case 11: // '\013'
                        info = (new StringBuffer(String.valueOf(info))).append("\u7279\u6b8a\u6548\u679c : \u65e0\u9650\u5347\u7ea7 \n").toString();
                        break;

                    case 7: // '\007'
                        info = (new StringBuffer(String.valueOf(info))).append("\u7279\u6b8a\u6548\u679c : \u65e0\u89c6\u62a4\u7532 \n").toString();
                        break;

                    case 1: // '\001'
                        info = (new StringBuffer(String.valueOf(info))).append("\u7279\u6b8a\u6548\u679c : \u6982\u7387\u7729\u6655 \n").toString();
                        break;

                    case 4: // '\004'
                        info = (new StringBuffer(String.valueOf(info))).append("\u7279\u6b8a\u6548\u679c : \u6982\u7387\u79d2\u6740 \n").toString();
                        break;

                    case 3: // '\003'
                        info = (new StringBuffer(String.valueOf(info))).append("\u7279\u6b8a\u6548\u679c : \u51cf\u901f \n").toString();
                        break;

                    case 5: // '\005'
                        info = (new StringBuffer(String.valueOf(info))).append("\u7279\u6b8a\u6548\u679c : \u51cf\u4f4e\u62a4\u7532, \u51cf\u901f \n").toString();
                        break;
                    }
                } else
                {
                    info = (new StringBuffer("\u8865\u7ed9\u9891\u7387 : ")).append(Unit.getAttackInterval(selectedUnit.getKind(), selectedUnit.getLevel())).append(" \n").toString();
                    info = (new StringBuffer(String.valueOf(info))).append("\u8865\u7ed9\u91cf : ").append(Unit.getDamage(selectedUnit.getKind(), selectedUnit.getLevel())).toString();
                }
                GameCanvas.drawScrollingText(g, info, 20, 227, 190, 56, textAnim++, 0xffff);
                break;
            }
            break;

        case 4: // '\004'
            drawMinimap(g);
            dialogAnim.paintAndAdvance(g, 120, 160);
            // sceneTicks % 5 hides the prompt one frame in five, which makes it blink.
            if(dialogAnim.getSequence() == 2)
                if(manager.sceneTicks % 5 != 0)
                    Draw.drawText(g, "\u8bf7\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 180, 0xffff, 17);
            break;

        case 5: // '\005'
            drawMinimap(g);
            dialogAnim.paintAndAdvance(g, 120, 160);
            if(dialogAnim.getSequence() == 3)
                if(manager.sceneTicks % 5 != 0)
                    Draw.drawText(g, "\u8bf7\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 180, 0xffff, 17);
            break;

        case 9: // '\t'
            renderMenu(g);
            break;

        case 10: // '\n'
            drawMinimap(g);
            // Each supply intro page waits until sceneTicks reaches 5 before drawing. Each key
            // press resets sceneTicks, so every page appears after a short delay.
            if(manager.sceneTicks >= 5)
            {
                switch(manager.selectedItem)
                {
                default:
                    break;

                case 0: // '\0'
                    GameCanvas.drawPanel(g, 8, 97, 223, 122, 20);
                    GameCanvas.drawScrollingText(g, "\u672c\u5173\u5361\u5f00\u59cb\u7a7a\u519b\u5c06\u6bcf\u9694\u4e00\u5b9a\u65f6\u95f4\u5f80\u6218\u573a\u5185\u6295\u653e\u7269\u8d44\u3002", 18, 107, 203, 102, manager.sceneTicks, 0xffffff);
                    pressFiveAnim.paintAndAdvance(g, 211, 194);
                    break;

                case 1: // '\001'
                    GameCanvas.drawPanel(g, 8, 97, 223, 122, 20);
                    GameCanvas.drawScrollingText(g, "\u7269\u8d44\u5230\u8fbe\u540e\u96f7\u8fbe\u4f1a\u8fdb\u884c\u63d0\u793a\uff08\u753b\u9762\u53f3\u4e0a\u65b9\u63d0\u793a\u4fe1\u606f\uff09\u3002", 18, 107, 203, 102, manager.sceneTicks, 0xffffff);
                    pressFiveAnim.paintAndAdvance(g, 211, 194);
                    break;

                case 2: // '\002'
                    GameCanvas.drawPanel(g, 8, 97, 223, 122, 20);
                    GameCanvas.drawScrollingText(g, "\u53ef\u4ee5\u6253\u5f00\u5c0f\u5730\u56fe\u67e5\u770b\u7269\u8d44\u964d\u843d\u5730\u70b9\uff0c\u628a\u5149\u6807\u632a\u5230\u7269\u8d44\u4e0a\u70b9\u51fb5\u952e/\u4e2d\u952e/\u5de6\u952e\u5373\u53ef\u62fe\u53d6\u7269\u8d44\u3002", 18, 107, 203, 102, manager.sceneTicks, 0xffffff);
                    pressFiveAnim.paintAndAdvance(g, 211, 194);
                    break;
                }
            }
            break;

        case 11: // '\013'
            drawMinimap(g);
            // Purchase dialog for stage 8, quoting economy.getPopulationPrice. The keys for it are
            // handled in the stage 11 case of handleKey.
            GameCanvas.drawPanel(g, 120, 160, 200, 150, 3);
            Draw.drawText(g, (new StringBuffer("\u662f\u5426\u82b1\u8d39")).append(economy.getPopulationPrice()).append("\u91d1\u94b1").toString(), 120, 131 - GameConfig.fontHeight, 0xffffff, 17);
            Draw.drawText(g, "\u8d2d\u4e705\u70b9\u4eba\u53e3\u4e0a\u9650?", 120, 131 + GameConfig.fontHeight, 0xffffff, 17);
            break;
        }
        if(stage == 0)
            drawHud(g);
        // Each message panel counts its own renders and hides itself after 10. All four share the
        // same centre panel, so they draw over each other if several are on.
        if(showNoMoney)
        {
            GameCanvas.drawPanel(g, 120, 160, 150, 47, 3);
            Draw.drawText(g, "\u91d1\u94b1\u4e0d\u8db3", 120, 160 - GameConfig.fontHeight / 2, 0xffffff, 17);
            noMoneyTick++;
            if(noMoneyTick >= 10)
            {
                showNoMoney = false;
                noMoneyTick = 0;
            }
        }
        if(showLocked)
        {
            GameCanvas.drawPanel(g, 120, 160, 150, 47, 3);
            Draw.drawText(g, "\u6b64\u5355\u4f4d\u5c1a\u672a\u5f00\u542f", 120, 160 - GameConfig.fontHeight / 2, 0xffffff, 17);
            lockedTick++;
            if(lockedTick >= 10)
            {
                showLocked = false;
                lockedTick = 0;
            }
        }
        if(showPopFull)
        {
            GameCanvas.drawPanel(g, 120, 160, 150, 47, 3);
            Draw.drawText(g, "\u4eba\u53e3\u4e0a\u9650\u5df2\u6ee1", 120, 160 - GameConfig.fontHeight / 2, 0xffffff, 17);
            popFullTick++;
            if(popFullTick >= 10)
            {
                showPopFull = false;
                popFullTick = 0;
            }
        }
        if(showSelected)
        {
            GameCanvas.drawPanel(g, 120, 160, 150, 47, 3);
            Draw.drawText(g, "\u6b64\u5355\u4f4d\u5df2\u9009", 120, 160 - GameConfig.fontHeight / 2, 0xffffff, 17);
            selectedTick++;
            if(selectedTick >= 10)
            {
                showSelected = false;
                selectedTick = 0;
            }
        }
        if(showFlash)
        {
            // Alpha is 100 - 8t + 2t = 100 - 6t, so the flash fades from 100 at t = 0 to 46 at t =
            // 9 and then stops.
            Draw.fillRectAlpha(g, 0, 0, 240, 320, 0xff0000, 100 - (flashTick << 3) + (flashTick << 1));
            flashTick++;
            if(flashTick >= 10)
            {
                flashTick = 0;
                showFlash = false;
            }
        }
        if(showWaveInfo)
        {
            byte type = spawner.nextEnemyType;
            // The wave is shown counting from one, so waveIndex 0 reads 1, as in the HUD.
            String waveInfo = (new StringBuffer("\u5f53\u524d\u6ce2\u6b21 : ")).append(spawner.waveIndex + 1).append(" \n").toString();
            waveInfo = (new StringBuffer(String.valueOf(waveInfo))).append("\u751f\u547d\u503c : ").append(Enemy.computeHealth(type, (byte)spawner.waveIndex, manager.progress.getEnemyHealthGrowth(), manager.progress.getEnemyBaseHealth())).append(" \n").toString();
            // A negative armour value from Enemy.computeArmor is shown as 0.
            if(Enemy.computeArmor(type, (byte)spawner.waveIndex) < 0)
                waveInfo = (new StringBuffer(String.valueOf(waveInfo))).append("\u9632\u5fa1\u529b : 0 \n").toString();
            else
                waveInfo = (new StringBuffer(String.valueOf(waveInfo))).append("\u9632\u5fa1\u529b : ").append(Enemy.computeArmor(type, (byte)spawner.waveIndex)).append(" \n").toString();
            if(Enemy.isGroundType(type))
                waveInfo = (new StringBuffer(String.valueOf(waveInfo))).append("\u884c\u52a8\u65b9\u5f0f : \u5730\u9762 \n").toString();
            else
                waveInfo = (new StringBuffer(String.valueOf(waveInfo))).append("\u884c\u52a8\u65b9\u5f0f : \u7a7a\u4e2d \n").toString();
            waveInfo = (new StringBuffer(String.valueOf(waveInfo))).append("\u79fb\u52a8\u901f\u5ea6 : ").append(Enemy.getSpeed(type)).append(" \n").toString();
            if(Enemy.isKillImmune(type))
                waveInfo = (new StringBuffer(String.valueOf(waveInfo))).append("\u602a\u7269\u7279\u70b9 : \u514d\u75ab\u79d2\u6740 \n").toString();
            if(Enemy.isSlowImmune(type))
                waveInfo = (new StringBuffer(String.valueOf(waveInfo))).append("\u602a\u7269\u7279\u70b9 : \u514d\u75ab\u51cf\u901f \n").toString();
            if(Enemy.isStunImmune(type))
                waveInfo = (new StringBuffer(String.valueOf(waveInfo))).append("\u602a\u7269\u7279\u70b9 : \u514d\u75ab\u7729\u6655 \n").toString();
            // Gold per kill is the progress kill gold passed through Enemy.addOffset with the wave
            // index, the same inputs the wave's enemies are given.
            waveInfo = (new StringBuffer(String.valueOf(waveInfo))).append("\u63d0\u4f9b\u91d1\u94b1 : ").append(Enemy.addOffset(manager.progress.getKillGold(), (byte)spawner.waveIndex)).append(" \n").toString();
            waveInfo = (new StringBuffer(String.valueOf(waveInfo))).append("\u51fa\u53e3\u4f24\u5bb3 : ").append(Enemy.getExitDamage(spawner.nextEnemyType)).append(" \n").toString();
            // The wave info uses frame sequence 3 and is drawn after the stage screen and
            // messages, so it covers them.
            if(frameAnim.getSequence() != 3)
                frameAnim.setSequence(3);
            frameAnim.paintAndAdvance(g, 120, 320 - statusBarImage.getHeight());
            GameCanvas.drawScrollingText(g, waveInfo, 22, 92, 208, 199, textAnim++, 0xffff);
        }
        if(manager.progress.getStage() > 0 || currentStage == 8)
            drawSupplyArrived(g);
        // The confirm dialog is drawn after everything except the tutorial, so nothing on the
        // level covers it.
        if(confirmShown)
        {
            GameCanvas.drawPanel(g, 120, 160, 146, 104, 3);
            Draw.drawText(g, "\u4f60\u51c6\u5907\u597d\u4e86?", 120, 131, 0xffffff, 17);
            Draw.drawText(g, "\u662f", 74, 173, 0xffffff, 20);
            Draw.drawText(g, "\u5426", 144, 173, 0xffffff, 20);
        }
        // While paused, the tutorial overlay goes on top of everything else.
        if(paused && tutorial != null)
            tutorial.paint(g);
    }

    /**
     * Draws the status bars and the gold, population, score, lives and wave numbers. It reads
     * spawner without a null check, so loadMap must have run before any frame that shows the HUD.
     */
    private void drawHud(Graphics g)
    {
        Draw.drawImage(g, statusUpImage2, 240 - statusUpImage2.getWidth(), 0, 0);
        Draw.drawImage(g, statusUpImage1, 240 - statusUpImage1.getWidth(), statusUpImage2.getHeight(), 0);
        Draw.drawImage(g, statusBarImage, 0, 320 - statusBarImage.getHeight(), 0);
        Draw.drawImage(g, statusBar02Image, 0, (320 - statusBarImage.getHeight()) - statusBar02Image.getHeight(), 0);
        Draw.drawImage(g, hpScoreImage, 67, 302, 0);
        // The flying puppy shows while the displayed wave number is a multiple of 5, but not over
        // the end dialogs. It uses sequence 0 while the spawner is idle and 1 while it spawns.
        if((spawner.waveIndex + 1) % 5 == 0 && stage != 4 && stage != 5)
        {
            if(!spawner.isSpawning())
            {
                if(flyingPuppyAnim.getSequence() != 0)
                    flyingPuppyAnim.setSequence(0);
            } else
            if(flyingPuppyAnim.getSequence() != 1)
                flyingPuppyAnim.setSequence(1);
            flyingPuppyAnim.paintAndAdvance(g, 50, 295);
        }
        // The appear animation plays while cooldownTimer is 1 to 6, when waveIndex is above 0 and
        // either waveIndex or waveIndex + 1 is a multiple of 5.
        if(spawner.waveIndex > 0 && (spawner.waveIndex % 5 == 0 || (spawner.waveIndex + 1) % 5 == 0) && spawner.cooldownTimer > 0 && spawner.cooldownTimer < 7)
            puppyAppearAnim.paintAndAdvance(g, 55, 295);
        // Gold, population capacity and used population share the top row at y 3.
        Draw.drawNumber(g, numImage, economy.getGold(), 152, 3, 5, 7, 1, false, 24);
        Draw.drawNumber(g, numImage, economy.getCapacity(), 63, 3, 5, 7, 1, false, 24);
        Draw.drawNumber(g, numImage, economy.getUsed(), 41, 3, 5, 7, 1, false, 24);
        // Stage 8 shows the challenge score where other stages show the normal score.
        if(currentStage != 8)
            Draw.drawNumber(g, numImage, manager.progress.getScore(), 179, 305, 5, 7, 1, false, 24);
        else
            Draw.drawNumber(g, numImage, manager.progress.getChallengeScore(), 179, 305, 5, 7, 1, false, 24);
        Draw.drawNumber(g, numImage, lives, 97, 305, 5, 7, 1, false, 24);
        if(currentStage != 8)
        {
            Draw.drawNumber(g, numImage, spawner.waveIndex + 1, 76, 289, 5, 7, 1, false, 24);
            Draw.drawNumber(g, numImage, spawner.getTotalWaves(), 91, 289, 5, 7, 1, false, 24);
        } else
        {
            // Stage 8 has no wave total. A black box covers that area and the wave number is drawn
            // where the total would be.
            Draw.fillRect(g, 65, 288, 27, 10, 0);
            Draw.drawNumber(g, numImage, spawner.waveIndex + 1, 91, 289, 5, 7, 1, false, 24);
        }
        if(currentStage != 8)
            Draw.drawImage(g, rankImage, 199, 1, 20);
        else
        if(buyPopulationAnim != null)
        {
            // Sequence 0 when gold is 5000 or more, sequence 1 otherwise.
            if(economy.getGold() >= 5000)
            {
                if(buyPopulationAnim.getSequence() != 0)
                    buyPopulationAnim.setSequence(0);
            } else
            if(buyPopulationAnim.getSequence() != 1)
                buyPopulationAnim.setSequence(1);
            buyPopulationAnim.paintAndAdvance(g, 228, 0);
        }
        switch(stage)
        {
        default:
            break;

        case 0: // '\0'
            // The menu and build buttons show only while the cursor moves freely, not during
            // placement.
            if(subStage == 0)
            {
                Draw.drawImage(g, buttonMenuImage, 6, 320, 36);
                Draw.drawImage(g, buttonBuildImage, 197, 320, 36);
            }
            break;
        }
    }

    /**
     * Draws the pause menu over the minimap and, while instant help is on, the tip ticker. The
     * help page uses the tall frame (sequence 3) and every other page uses the dialog (sequence
     * 4).
     */
    private void renderMenu(Graphics g)
    {
        drawMinimap(g);
        if(!manager.progress.isInstantHelpOff())
            renderTicker(g);
        if(menuState != 3)
        {
            if(dialogAnim.getSequence() != 4)
                dialogAnim.setSequence(4);
            dialogAnim.paintAndAdvance(g, 120, 160);
        } else
        {
            if(frameAnim.getSequence() != 3)
                frameAnim.setSequence(3);
            frameAnim.paintAndAdvance(g, 120, 273);
        }
        switch(menuState)
        {
        default:
            break;

        case 0: // '\0'
            Draw.drawImage(g, menuContinueImage, 120, 101, 17);
            Draw.drawImage(g, menuRestartImage, 120, 126, 17);
            Draw.drawImage(g, menuHelpImage, 120, 151, 17);
            Draw.drawImage(g, menuOptionsImage, 120, 176, 17);
            Draw.drawImage(g, menuQuitImage, 120, 201, 17);
            // Menu entries sit at 101 + 25 * n, and the cursor is drawn 9 pixels above its entry
            // at 92 + 25 * n.
            Draw.drawImage(g, menuCursorImage, 120, 92 + 25 * menuCursor, 17);
            break;

        case 1: // '\001'
            Draw.drawText(g, "\u662f\u5426\u786e\u5b9a\u91cd\u65b0\u5f00\u59cb", 119, 159 - (GameConfig.fontHeight >> 1), 0xffff, 17);
            break;

        case 2: // '\002'
            Draw.drawText(g, "\u662f\u5426\u786e\u5b9a\u56de\u4e3b\u83dc\u5355", 119, 159 - (GameConfig.fontHeight >> 1), 0xffff, 17);
            break;

        case 3: // '\003'
            Draw.drawImage(g, menuHelpImage, 120, 62, 17);
            if(helpPage < 3)
            {
                // Draws helpLines lines starting at helpScroll. The down key keeps helpScroll +
                // helpLines within the page's line count.
                for(int i = 0; i < helpLines; i++)
                    Draw.drawText(g, helpTexts[helpPage][helpScroll + i], 25, 91 + i * GameConfig.fontHeight, 0xffff, 20);

                Draw.drawLine(g, 207, 241, 207, 92, 0xffff);
                // The scroll thumb scales the 149-pixel track by the page length. With 27 lines, 9
                // visible and helpScroll 9, it starts at 92 + 9 * 149 / 27 = 141 and is 49 pixels
                // tall.
                Draw.fillRect(g, 204, 92 + helpScroll * 149 / helpTexts[helpPage].length, 7, helpLines * 149 / helpTexts[helpPage].length, 0xffff);
                Draw.drawImage(g, upArrowImage, 207, 83, 3);
                Draw.drawImage(g, downArrowImage, 207, 250, 3);
                Draw.drawImage(g, leftArrowImage, 84, 251, 3);
                Draw.drawImage(g, rightArrowImage, 131, 251, 3);
                // The larger 5 by 5 square marks the current page among the three page squares.
                switch(helpPage)
                {
                default:
                    break;

                case 0: // '\0'
                    Draw.drawRect(g, 95, 249, 5, 5, 0xffff);
                    Draw.drawRect(g, 106, 250, 3, 3, 0xffff);
                    Draw.drawRect(g, 116, 250, 3, 3, 0xffff);
                    break;

                case 1: // '\001'
                    Draw.drawRect(g, 96, 250, 3, 3, 0xffff);
                    Draw.drawRect(g, 105, 249, 5, 5, 0xffff);
                    Draw.drawRect(g, 116, 250, 3, 3, 0xffff);
                    break;

                case 2: // '\002'
                    Draw.drawRect(g, 96, 250, 3, 3, 0xffff);
                    Draw.drawRect(g, 106, 250, 3, 3, 0xffff);
                    Draw.drawRect(g, 115, 249, 5, 5, 0xffff);
                    break;
                }
            }
            break;

        case 4: // '\004'
            Draw.drawImage(g, menuOptionsImage, 120, 99, 17);
            Draw.drawImage(g, buttonModifyImage, 6, 320, 36);
            // The options row under the cursor is framed with angle brackets. Left, right and
            // select toggle that row's setting.
            switch(menuCursor)
            {
            default:
                break;

            case 0: // '\0'
                if(manager.musicOn)
                    Draw.drawText(g, "< \u58f0\u97f3 : \u5f00 >", 120, 140, 0xffff, 17);
                else
                    Draw.drawText(g, "< \u58f0\u97f3 : \u5173 >", 120, 140, 0xffff, 17);
                if(!manager.progress.isInstantHelpOff())
                    Draw.drawText(g, "\u5373\u65f6\u5e2e\u52a9 : \u5f00", 120, 160, 0xffff, 17);
                else
                    Draw.drawText(g, "\u5373\u65f6\u5e2e\u52a9 : \u5173", 120, 160, 0xffff, 17);
                break;

            case 1: // '\001'
                if(manager.musicOn)
                    Draw.drawText(g, "\u58f0\u97f3 : \u5f00", 120, 140, 0xffff, 17);
                else
                    Draw.drawText(g, "\u58f0\u97f3 : \u5173", 120, 140, 0xffff, 17);
                if(!manager.progress.isInstantHelpOff())
                    Draw.drawText(g, "< \u5373\u65f6\u5e2e\u52a9 : \u5f00 >", 120, 160, 0xffff, 17);
                else
                    Draw.drawText(g, "< \u5373\u65f6\u5e2e\u52a9 : \u5173 >", 120, 160, 0xffff, 17);
                break;
            }
            break;
        }
    }

    /**
     * Draws the loadout screen: a 3 by 4 grid of all twelve towers, the six-slot row with its
     * confirm button, and the preview, price and description of the tower under whichever cursor
     * is active.
     */
    private void renderArsenal(Graphics g)
    {
        if(frameAnim.getSequence() != 0)
            frameAnim.setSequence(0);
        frameAnim.paintAndAdvance(g, 120, 320 - statusBarImage.getHeight());
        for(int row = 0; row < 3; row++)
        {
            for(int col = 0; col < 4; col++)
            {
                // Cell index = row * 4 + col. The cell gets a red frame when the tower is equipped
                // and a blue one otherwise, then its icon, or a lock if the tower is not enabled.
                if(!equippedFlags[(row << 2) + col])
                    Draw.drawImage(g, selectorBlueImage, 103 + col * 31, 105 + row * 31, 0);
                else
                if(equippedFlags[(row << 2) + col])
                    Draw.drawImage(g, selectorRedImage, 103 + col * 31, 105 + row * 31, 0);
                if(manager.progress.getEnabledFlags()[(row << 2) + col])
                    Draw.drawImage(g, towerIconImages[(row << 2) + col], 103 + col * 31, 105 + row * 31, 0);
                else
                    Draw.drawImage(g, lockImage, 103 + col * 31, 105 + row * 31, 0);
            }

        }

        if(!slotMode)
        {
            // Grid cursor position from arsenalCursor: cell 6 is column 2, row 1, so it is drawn
            // at x 103 + 62 = 165, y 105 + 31 = 136.
            selectorGreenAnim.paintAndAdvance(g, 103 + arsenalCursor % 4 * 31, 105 + arsenalCursor / 4 * 31);
            drawTowerSlot(g, arsenalCursor, 20, 125);
            if(arsenalCursor >= 0)
            {
                Draw.drawImage(g, priceImage, 55, 181, 24);
                Draw.drawNumber(g, largeNumbersImage, Unit.getCost(arsenalCursor), 60, 183, 8, 12, 1, false, 20);
            }
            drawTowerInfo(g, arsenalCursor);
            // The flag marks the slot the chosen tower will fill, centred 15 pixels into that
            // slot.
            Draw.drawImage(g, flagImage, 14 + slotCursor * 30 + 15, 81, 33);
        }
        // Seven positions at x 14 + 30 * slot. Slots 0 to 5 show their tower, the uncertain icon
        // when empty, or a lock beyond the unlocked count. Position 6 is the confirm button.
        for(int slot = 0; slot < 7; slot++)
        {
            Draw.drawImage(g, selectorBlueImage, 14 + slot * 30, 46, 0);
            if(slot < 6)
            {
                if(host.getManager().progress.getTowerSlots() > slot)
                {
                    if(equippedTowers[slot] == -1)
                        Draw.drawImage(g, uncertainImage, 14 + slot * 30, 46, 0);
                    else
                        Draw.drawImage(g, towerIconImages[equippedTowers[slot]], 14 + slot * 30, 46, 0);
                } else
                {
                    Draw.drawImage(g, lockImage, 14 + slot * 30, 46, 0);
                }
                continue;
            }
            if(slot != 6)
                continue;
            // the confirm button animates only when every unlocked slot is filled
            boolean ready = true;
            for(int i = 0; i < manager.progress.getTowerSlots(); i++)
            {
                if(equippedTowers[i] == -1)
                {
                    ready = false;
                    break;
                }
            }

            if(ready)
                okAnim.paintAndAdvance(g, 14 + slot * 30, 46);
            else
                okAnim.drawFrame(g, 14 + slot * 30, 46, 0, (byte)0);
        }

        if(slotMode)
        {
            selectorGreenAnim.paintAndAdvance(g, 14 + slotCursor * 30, 46);
            // The slot-row preview needs a filled slot and a built selectedTowerAnim. handleKey
            // rebuilds that animation whenever the slot cursor lands on a filled slot.
            if(slotCursor < 6 && equippedTowers[slotCursor] != -1 && selectedTowerAnim != null)
            {
                drawTowerSlot(g, equippedTowers[slotCursor], 20, 125);
                if(equippedTowers[slotCursor] >= 0)
                {
                    Draw.drawImage(g, priceImage, 55, 181, 24);
                    Draw.drawNumber(g, largeNumbersImage, Unit.getCost(equippedTowers[slotCursor]), 60, 183, 8, 12, 1, false, 20);
                }
            }
            GameCanvas.drawScrollingText(g, "\u6309'5'\u952e\u5728\u4e0b\u65b9\u8fdb\u884c\u9009\u62e9", 25, 227, 190, 56, textAnim++, 0xffff);
        }
    }

    /**
     * Draws the tower-choice screen over the minimap: the equipped towers in a two-column,
     * three-row grid, with the preview, price and description of the tower at buildCursor.
     */
    private void renderTowerSelect(Graphics g)
    {
        drawMinimap(g);
        if(frameAnim.getSequence() != 4)
            frameAnim.setSequence(4);
        frameAnim.paintAndAdvance(g, 120, 320 - statusBarImage.getHeight());
        for(int col = 0; col < 2; col++)
        {
            for(int row = 0; row < 3; row++)
            {
                Draw.drawImage(g, selectorBlueImage, 144 + col * 35, 79 + row * 35, 0);
                // Cell index = col + row * 2, the same order handleKey uses, so cell 3 is column
                // 1, row 1 at x 179, y 114. Cells holding -1 show a lock.
                if(towerLayout[col + (row << 1)] >= 0)
                    Draw.drawImage(g, towerIconImages[towerLayout[col + (row << 1)]], 144 + col * 35, 79 + row * 35, 0);
                else
                if(towerLayout[col + (row << 1)] == -1)
                    Draw.drawImage(g, lockImage, 144 + col * 35, 79 + row * 35, 0);
                if(col + (row << 1) == buildCursor)
                    selectorGreenAnim.paintAndAdvance(g, 144 + col * 35, 79 + row * 35);
            }

        }

        // drawTowerSlot draws nothing for -1, so an empty cell shows only the frame and no price.
        drawTowerSlot(g, towerLayout[buildCursor], 40, 110);
        if(towerLayout[buildCursor] >= 0 && towerLayout[buildCursor] < 12)
        {
            Draw.drawImage(g, priceImage, 70, 171, 24);
            Draw.drawNumber(g, largeNumbersImage, Unit.getCost(towerLayout[buildCursor]), 80, 173, 8, 12, 1, false, 20);
        }
        drawTowerInfo(g, towerLayout[buildCursor]);
    }

    /**
     * Advances the active stage by one tick. In play it sets the cursor colour, runs the spawner,
     * towers, effects and projectiles, finds the unit under the cursor, handles supply drops,
     * birds and held-key movement, and checks for a win. The dialogs, menu and supply intro only
     * count sceneTicks. The minimap transition is finished at the end for every stage.
     */
    public final void update()
    {
        switch(stage)
        {
        case 0: // '\0'
            switch(subStage)
            {
            case 0: // '\0'
                // In free-move mode the cursor uses sequence 1 over buildable ground and 0
                // elsewhere.
                if(canBuildAt(cursorX, cursorY) && mapCursorAnim.getSequence() != 1)
                    mapCursorAnim.setSequence(1);
                if(!canBuildAt(cursorX, cursorY) && mapCursorAnim.getSequence() != 0)
                    mapCursorAnim.setSequence(0);
                break;

            case 1: // '\001'
                // During placement, a free and buildable spot uses sequence 2, 5 or 8 by footprint
                // group, and a blocked one uses 0, 3 or 6 in the switch below.
                if(canPlaceTower(cursorX, cursorY) && !isOccupied(cursorX, cursorY))
                    switch(towerLayout[buildCursor])
                    {
                    case 0: // '\0'
                    case 1: // '\001'
                    case 2: // '\002'
                    case 3: // '\003'
                    case 4: // '\004'
                    case 10: // '\n'
                    case 11: // '\013'
                        if(mapCursorAnim.getSequence() != 2)
                            mapCursorAnim.setSequence(2);
                        break;

                    case 5: // '\005'
                    case 7: // '\007'
                    case 8: // '\b'
                    case 9: // '\t'
                        if(mapCursorAnim.getSequence() != 5)
                            mapCursorAnim.setSequence(5);
                        break;

                    case 6: // '\006'
                        if(mapCursorAnim.getSequence() != 8)
                            mapCursorAnim.setSequence(8);
                        break;
                    }
                if(!canPlaceTower(cursorX, cursorY) || isOccupied(cursorX, cursorY))
                    switch(towerLayout[buildCursor])
                    {
                    case 0: // '\0'
                    case 1: // '\001'
                    case 2: // '\002'
                    case 3: // '\003'
                    case 4: // '\004'
                    case 10: // '\n'
                    case 11: // '\013'
                        if(mapCursorAnim.getSequence() != 0)
                            mapCursorAnim.setSequence(0);
                        break;

                    case 5: // '\005'
                    case 7: // '\007'
                    case 8: // '\b'
                    case 9: // '\t'
                        if(mapCursorAnim.getSequence() != 3)
                            mapCursorAnim.setSequence(3);
                        break;

                    case 6: // '\006'
                        if(mapCursorAnim.getSequence() != 6)
                            mapCursorAnim.setSequence(6);
                        break;
                    }
                break;
            }
            // waveTick only changes while unpaused, so the countdown freezes along with the
            // spawner.
            if(!paused)
                waveTick = spawner.update();
            // Towers, effects and projectiles are updated even while paused. Only the spawner,
            // drops and birds stop.
            if(!units.isEmpty())
            {
                for(int i = 0; i < units.size(); i++)
                    ((Unit)units.get(i)).update();

            }
            if(!effects.isEmpty())
            {
                for(int i = 0; i < effects.size(); i++)
                    ((ActorSprite)effects.get(i)).update();

            }
            if(!projectiles.isEmpty())
            {
                for(int i = 0; i < projectiles.size(); i++)
                    ((Projectile)projectiles.get(i)).update();

            }
            Unit unit;
            // selectedUnit becomes the first unit that reports isUnderCursor. The select key on an
            // occupied cell acts on this unit.
            for(int i = 0; i < units.size(); i++)
                if((unit = (Unit)units.get(i)).isUnderCursor())
                {
                    selectedUnit = unit;
                    break;
                }

            if(!paused)
            {
                // A drop picks a random cell at least two cells from every edge, col = 2 +
                // randomInt(columns - 4). If that cell cannot be built on or is occupied, the
                // timers are left as they are and another cell is tried on the next tick.
                if(manager.progress.getStage() > 0 || currentStage == 8)
                    if(dropTimer == dropTarget)
                    {
                        int col = 2 + GameUtil.randomInt(map.getColumns() - 4);
                        int row = 2 + GameUtil.randomInt(map.getRows() - 4);
                        if(canBuildAt(col << 5, row << 5) && !isBlocked(col << 5, row << 5))
                        {
                            markBlocked(col << 5, row << 5);
                            // A supply drop is a kind-12 Unit that occupies its cell like a
                            // one-cell tower, so towers cannot be built on it.
                            units.add(new Unit((byte)12, this, col << 5, row << 5));
                            dropTimer = 0;
                            dropTarget = 900 + GameUtil.randomInt(200);
                        }
                    }
                if(birdTimer == birdTarget)
                {
                    birdTimer = 0;
                    popups.add(new Popup(birdSprites[GameUtil.randomInt(2)], this));
                    birdTarget = 300 + GameUtil.randomInt(300);
                }
            }
            // The first move of a held key happens in handleKey. Here the move repeats every tick
            // from the fifth tick on, always using the free-move scroll margins.
            if(moveDirection != 0)
            {
                if(moveTicks >= 5)
                {
                    switch(moveDirection)
                    {
                    default:
                        break;

                    case 1: // '\001'
                        // Up: the view follows by one cell when the cursor comes within 64 pixels
                        // of the top of the screen. From cursorY 96 with viewY 64, the cursor
                        // moves to 64 and the view to 32.
                        if(cursorY >= 32)
                        {
                            cursorY -= 32;
                            if(cursorY - viewY < 64 && viewY >= 32)
                                viewY -= 32;
                        }
                        break;

                    case 2: // '\002'
                        // Down: the cursor stops one cell above the map's bottom edge, and the
                        // view scrolls when fewer than 64 pixels remain between the cursor cell
                        // and the bottom of the screen.
                        if(cursorY + 32 <= map.getPixelHeight() - 32)
                        {
                            cursorY += 32;
                            if((viewY + 320 - cursorY) - 32 < 64 && viewY + 320 <= map.getPixelHeight() - 32)
                                viewY += 32;
                        }
                        break;

                    case 3: // '\003'
                        if(cursorX >= 32)
                        {
                            cursorX -= 32;
                            // Left mirrors up: the view scrolls one cell once the cursor is within
                            // 64 pixels of the left edge, never past 0.
                            if(cursorX - viewX < 64 && viewX >= 32)
                                viewX -= 32;
                        }
                        break;

                    case 4: // '\004'
                        if(cursorX + mapCursorAnim.getFrameDuration() <= map.getPixelWidth() - 32)
                        {
                            cursorX += 32;
                            // Right: the view scrolls when the cursor cell's right edge comes
                            // within 32 pixels of the screen edge, and stops a cell before the
                            // map's right edge.
                            if((viewX + 240 - cursorX) - 32 < 32 && viewX + 240 <= map.getPixelWidth() - 32)
                                viewX += 32;
                        }
                        break;
                    }

                }
                // moveTicks keeps counting while a direction is held. When stopMove clears
                // moveDirection, the next tick sets it back to 0.
                moveTicks++;
            } else
            {
                moveTicks = 0;
            }
            // The stage is won when the spawner is done, no enemies remain and lives are above
            // zero.
            if(spawner.isFinished() && lives > 0 && enemies.isEmpty())
                changeStage(5);
            promotionPending = manager.progress.canLevelUp();
            // dropTimer stops counting at dropTarget until a drop lands and resets it.
            if((manager.progress.getStage() > 0 || currentStage == 8) && dropTimer < dropTarget && !paused)
                dropTimer++;
            if(!paused)
                birdTimer++;
            // The ticker advances even while paused.
            tickerPos++;
            break;

        case 4: // '\004'
            // The dialog's opening sequence plays once. When it loops, it is switched to its
            // waiting sequence, 2 for defeat, which draws the key prompt.
            if(dialogAnim.isLooped() && dialogAnim.getSequence() != 2)
                dialogAnim.setSequence(2);
            manager.sceneTicks++;
            break;

        case 5: // '\005'
            if(dialogAnim.isLooped() && dialogAnim.getSequence() != 3)
                dialogAnim.setSequence(3);
            manager.sceneTicks++;
            break;

        case 9: // '\t'
            manager.sceneTicks++;
            break;

        case 10: // '\n'
            manager.sceneTicks++;
            break;
        }
        // Each minimap transition lasts 3 ticks. Sequence 2 (opening) ends in 1 (open),
        // and 3 (closing) ends in 0 (closed).
        if(mapFrameAnim.getSequence() == 2 && manager.sceneTicks - markTick == 3)
        {
            mapFrameAnim.setSequence(1);
            markTick = 0;
        }
        if(mapFrameAnim.getSequence() == 3 && manager.sceneTicks - markTick == 3)
        {
            mapFrameAnim.setSequence(0);
            markTick = 0;
        }
    }

    /**
     * Routes a key first to the tutorial while paused, then to the confirm dialog if it is up,
     * then to the active stage. Negative codes pair with digits: -1 with 2 (up), -2 with 8 (down),
     * -3 with 4 (left), -4 with 6 (right), and -5 with 5 as select.
     */
    public final void handleKey(int keyCode)
    {
        if(paused && tutorial != null && tutorial.handleKey(keyCode))
            return;
        // While the confirm dialog is up, only -6, -5 and 5 (yes) and -7 (no) do anything, and
        // only on the loadout screen. Every key returns before the stage switch.
        if(confirmShown)
        {
            switch(keyCode)
            {
            default:
                return;

            case -6: // '\uFFFA'
            case -5: // '\uFFFB'
            case 53: // '5'
                switch(stage)
                {
                default:
                    break;

                // Yes on the loadout: the sprite and image of every tower left out of the loadout
                // are nulled to free memory, which is why later code checks towerSprites for null.
                // Play then starts, or on campaign stage 1 outside stage 8 the supply intro comes
                // first.
                case 1: // '\001'
                    if(selectedTowerAnim != null)
                        selectedTowerAnim = null;
                    for(int i = 0; i < 12; i++)
                        if(!equippedFlags[i])
                        {
                            if(towerSprites[i] != null)
                                towerSprites[i] = null;
                            if(towerImages[i] != null)
                                towerImages[i] = null;
                        }

                    System.gc();
                    if(manager.progress.getStage() == 1 && currentStage != 8)
                    {
                        changeStage(10);
                    } else
                    {
                        changeStage(0);
                        setSubStage(0);
                    }
                    confirmShown = false;
                    break;
                }
                return;

            case -7:
                switch(stage)
                {
                default:
                    break;

                case 1: // '\001'
                    confirmShown = false;
                    break;
                }
                return;
            }
        }
        switch(stage)
        {
        case 0: // '\0'
            // Key 7 toggles the wave info panel in both sub-modes, and the text restarts from its
            // beginning.
            if(keyCode == 55)
            {
                textAnim = 0;
                if(showWaveInfo)
                    showWaveInfo = false;
                else
                    showWaveInfo = true;
            }
            switch(subStage)
            {
            case 0: // '\0'
                switch(keyCode)
                {
                case -5: // '\uFFFB'
                case -7:
                case 53: // '5'
                    // An occupied cell either holds a supply drop, kind 12, or a tower. Until a
                    // unit has stood under the cursor there is no selectedUnit, and select waits.
                    if(isBlocked(cursorX, cursorY))
                    {
                        if(selectedUnit == null)
                            break;
                        switch(selectedUnit.getKind())
                        {
                        case 12: // '\f'
                            // A drop can be picked up while it is under the cursor and 50 ticks have
                            // passed. The reward is 50 + random(100 + 15 * wave), so wave 4 gives 50
                            // to 159.
                            if(selectedUnit.isUnderCursor() && selectedUnit.ticks >= 50)
                            {
                                units.remove(selectedUnit);
                                unmarkBlocked(cursorX, cursorY);
                                int reward = 50 + GameUtil.randomInt(100 + 15 * spawner.waveIndex);
                                economy.addGold(reward);
                                effects.add(new ActorSprite(this, (byte)4, cursorX + 16, cursorY + 16));
                                effects.add(new ActorSprite(this, (byte)6, cursorX, cursorY, reward));
                            }
                            break;

                        default:
                            // A tower's panel only opens when the tower is under the cursor and idle.
                            if(selectedUnit.isUnderCursor() && selectedUnit.isIdle())
                                changeStage(3);
                            break;
                        }
                        break;
                    } else
                    {
                        // Select on an empty cell opens the tower-choice screen, whether or not
                        // the cell is buildable.
                        changeStage(2);
                    }
                    break;

                // -6 opens the pause menu while the cursor moves freely. During placement -6
                // places the tower instead.
                case -6: // '\uFFFA'
                    changeStage(9);
                    break;

                // A direction key moves once at once and sets moveDirection so update can repeat
                // the move. While a direction is held, another direction key is ignored.
                case -4: // '\uFFFC'
                case 54: // '6'
                    if(moveDirection == 0)
                    {
                        moveDirection = 4;
                        if(cursorX + mapCursorAnim.getFrameDuration() <= map.getPixelWidth() - 32)
                        {
                            cursorX += 32;
                            if((viewX + 240 - cursorX) - 32 < 32 && viewX + 240 <= map.getPixelWidth() - 32)
                                viewX += 32;
                        }
                    }
                    break;

                case -3: // '\375'
                case 52: // '4'
                    if(moveDirection == 0)
                    {
                        moveDirection = 3;
                        if(cursorX >= 32)
                        {
                            cursorX -= 32;
                            if(cursorX - viewX < 64 && viewX >= 32)
                                viewX -= 32;
                        }
                    }
                    break;

                case -2: // '\376'
                case 56: // '8'
                    if(moveDirection == 0)
                    {
                        moveDirection = 2;
                        if(cursorY + 32 <= map.getPixelHeight() - 32)
                        {
                            cursorY += 32;
                            if((viewY + 320 - cursorY) - 32 < 64 && viewY + 320 <= map.getPixelHeight() - 32)
                                viewY += 32;
                        }
                    }
                    break;

                case -1: // '\377'
                case 50: // '2'
                    if(moveDirection == 0)
                    {
                        moveDirection = 1;
                        if(cursorY >= 32)
                        {
                            cursorY -= 32;
                            if(cursorY - viewY < 64 && viewY >= 32)
                                viewY -= 32;
                        }
                    }
                    break;

                // Key * opens the population purchase, but only on stage 8.
                case 42: // '*'
                    if(currentStage == 8)
                        changeStage(11);
                    break;

                case 48: // '0'
                    // Key 0 opens or closes the minimap. During its transition the key has no
                    // effect.
                    toggleMinimap();
                    break;
                }
                break;

            case 1: // '\001'
                switch(keyCode)
                {
                case -5: // '\uFFFB'
                case 53: // '5'
                case -6: // '\uFFFA'
                    // Placing takes the gold first and then reserves population, and the unit is
                    // added only if both succeed. The cursor goes back to free move and the
                    // preview is dropped in either case.
                    if(canPlaceTower(cursorX, cursorY) && !isOccupied(cursorX, cursorY))
                    {
                        setSubStage(0);
                        byte kind = towerLayout[buildCursor];
                        if(economy.spendGold(Unit.getCost(kind)) && economy.tryReserve(Unit.getPopulation(kind)))
                        {
                            units.add(new Unit(kind, this, cursorX, cursorY));
                            // Marks every cell of the new tower's footprint as occupied: one cell,
                            // a 2 by 2 block to the right and below, or two cells stacked for kind
                            // 6.
                            switch(towerLayout[buildCursor])
                            {
                            default:
                                break;

                            case 0: // '\0'
                            case 1: // '\001'
                            case 2: // '\002'
                            case 3: // '\003'
                            case 4: // '\004'
                            case 10: // '\n'
                            case 11: // '\013'
                                markBlocked(cursorX, cursorY);
                                break;

                            case 5: // '\005'
                            case 7: // '\007'
                            case 8: // '\b'
                            case 9: // '\t'
                                markBlocked(cursorX, cursorY);
                                markBlocked(cursorX, cursorY + 32);
                                markBlocked(cursorX + 32, cursorY);
                                markBlocked(cursorX + 32, cursorY + 32);
                                break;

                            case 6: // '\006'
                                markBlocked(cursorX, cursorY);
                                markBlocked(cursorX, cursorY + 32);
                                break;
                            }
                        }
                        towerPreviewAnim = null;
                        System.gc();
                    }
                    break;

                // -7 cancels placement. Nothing was spent yet, since gold is taken only on
                // placing.
                case -7: // '\uFFF9'
                    changeStage(0);
                    setSubStage(0);
                    break;

                case -3: // '\375'
                case 52: // '4'
                    if(moveDirection == 0)
                    {
                        moveDirection = 3;
                        if(cursorX >= 32)
                        {
                            cursorX -= 32;
                            // During placement the scroll margin is 32 pixels instead of 64, so
                            // the view scrolls only when the cursor is close to the edge.
                            if(cursorX - viewX < 32 && viewX >= 32)
                                viewX -= 32;
                        }
                    }
                    break;

                case -2: // '\376'
                case 56: // '8'
                    if(moveDirection == 0)
                    {
                        moveDirection = 2;
                        // Down during placement stops two cells above the map bottom, leaving room
                        // for a second footprint row below the cursor.
                        if(cursorY + 32 <= map.getPixelHeight() - 64)
                        {
                            cursorY += 32;
                            if((viewY + 320 - cursorY) - 32 < 32 && viewY + 320 <= map.getPixelHeight() - 32)
                                viewY += 32;
                        }
                    }
                    break;

                case -1: // '\377'
                case 50: // '2'
                    if(moveDirection == 0)
                    {
                        moveDirection = 1;
                        if(cursorY >= 32)
                        {
                            cursorY -= 32;
                            if(cursorY - viewY < 32 && viewY >= 32)
                                viewY -= 32;
                        }
                    }
                    break;

                case -4: // '\uFFFC'
                case 54: // '6'
                    if(moveDirection == 0)
                    {
                        moveDirection = 4;
                        if(cursorX + mapCursorAnim.getFrameDuration() <= map.getPixelWidth() - 64)
                        {
                            cursorX += 32;
                            if((viewX + 240 - cursorX) - 32 < 0 && viewX + 240 <= map.getPixelWidth() - 32)
                                viewX += 32;
                        }
                    }
                    break;

                case 48: // '0'
                    toggleMinimap();
                    break;
                }
                break;
            }
            break;

        case 1: // '\001'
            // Any key resets the description scroll so the new text starts from its beginning.
            textAnim = 0;
            switch(keyCode)
            {
            default:
                break;

            // -7 in the slot row leaves the loadout: stage 8 reloads record 1 and goes to scene 2,
            // and other stages go to scene 16 with 8 as the next scene. In the grid it only
            // returns to the slot row.
            case -7: // '\uFFF9'
                if(slotMode)
                {
                    if(currentStage == 8)
                    {
                        manager.loadRecord((byte)1);
                        host.requestScene((byte)2);
                        break;
                    }
                    host.requestScene((byte)16);
                    host.nextScene = 8;
                    host.previousScene = GameManager.lastEvent;
                    break;
                }
                slotMode = true;
                break;

            case -6: // '\uFFFA'
            case -5: // '\uFFFB'
            case 53: // '5'
                if(!slotMode)
                {
                    // Equipping needs a tower that is both free and enabled. The tower already in
                    // the slot is unmarked first, so each tower keeps at most one slot.
                    if(!equippedFlags[arsenalCursor] && manager.progress.getEnabledFlags()[arsenalCursor])
                    {
                        if(equippedTowers[slotCursor] != -1)
                            equippedFlags[equippedTowers[slotCursor]] = false;
                        equippedTowers[slotCursor] = arsenalCursor;
                        equippedFlags[arsenalCursor] = true;
                        slotMode = true;
                        // move to the first empty slot, or to the confirm button
                        for(int i = 0; i < manager.progress.getTowerSlots(); i++)
                        {
                            if(equippedTowers[i] == -1)
                            {
                                slotCursor = (byte)i;
                                break;
                            }
                            slotCursor = 6;
                        }
                        break;
                    }
                    // A locked tower shows the locked message. A tower equipped in another slot
                    // shows the already-chosen message, and the slot's own tower just returns to
                    // the slot row.
                    if(!manager.progress.getEnabledFlags()[arsenalCursor])
                    {
                        showLocked = true;
                        break;
                    }
                    if(arsenalCursor != equippedTowers[slotCursor])
                    {
                        showSelected = true;
                        break;
                    }
                    slotMode = true;
                    break;
                }
                // Select on an unlocked slot opens the grid on the first enabled tower not yet
                // equipped, or on 0 if there is none.
                if(slotMode && slotCursor < 6 && slotCursor < manager.progress.getTowerSlots())
                {
                    slotMode = false;
                    arsenalCursor = 0;
                    for(int i = 0; i < 12; i++)
                    {
                        if(!equippedFlags[i] && manager.progress.getEnabledFlags()[i])
                        {
                            arsenalCursor = (byte)i;
                            break;
                        }
                    }
                    break;
                }
                // On the confirm button, select opens the confirm dialog and saves the loadout.
                // towerLayout lists the equipped towers by ascending index, not by slot, so slots
                // holding 7 then 2 give {2, 7, -1, -1, -1, -1}.
                if(slotCursor == 6)
                {
                    confirmShown = true;
                    int count = 0;
                    for(int i = 0; i < 12; i++)
                    {
                        if(equippedFlags[i])
                        {
                            towerLayout[count] = (byte)i;
                            count++;
                        }
                    }
                    // The saved loadout takes its length from progress. It keeps towerLayout for
                    // the unlocked slots and -1 beyond them.
                    byte[] codes = new byte[manager.progress.getLoadout().length];
                    for(int i = 0; i < manager.progress.getLoadout().length; i++)
                    {
                        if(i < manager.progress.getTowerSlots())
                            codes[i] = towerLayout[i];
                        else
                            codes[i] = -1;
                    }
                    manager.progress.setLoadout(codes);
                    // sceneTicks restarts for the confirm dialog.
                    manager.sceneTicks = 0;
                }
                break;

            case -4: // '\uFFFC'
            case 54: // '6'
                // Grid right moves to the next index and wraps from 11 to 0, crossing rows.
                if(!slotMode)
                {
                    if(arsenalCursor < 11)
                    {
                        arsenalCursor++;
                        break;
                    }
                    if(arsenalCursor >= 11)
                        arsenalCursor = 0;
                    break;
                }
                // With nothing equipped, the slot row wraps after slot 5 so the cursor cannot
                // reach the confirm button. Otherwise it wraps after position 6.
                if(noEquippedTowers())
                {
                    if(slotCursor < 5)
                    {
                        slotCursor++;
                        break;
                    }
                    if(slotCursor >= 5)
                        slotCursor = 0;
                    break;
                }
                if(slotCursor < 6)
                {
                    slotCursor++;
                    break;
                }
                if(slotCursor >= 6)
                    slotCursor = 0;
                break;

            case -3: // '\375'
            case 52: // '4'
                if(!slotMode)
                {
                    // Grid left wraps from 0 to 11. In the slot row, left from 0 wraps to 5 or to
                    // the confirm button under the same rule as right.
                    if(arsenalCursor > 0)
                        arsenalCursor--;
                    else
                    if(arsenalCursor <= 0)
                        arsenalCursor = 11;
                }
                if(slotMode)
                {
                    if(slotCursor > 0)
                        slotCursor--;
                    else
                    if(slotCursor <= 0)
                    {
                        if(noEquippedTowers())
                            slotCursor = 5;
                        else
                            slotCursor = 6;
                    }
                }
                break;

            case -2: // '\376'
            case 56: // '8'
                // Grid down adds one row of four and wraps the bottom row to the top, so 9 goes to
                // 1.
                if(!slotMode)
                {
                    if(arsenalCursor < 8)
                        arsenalCursor += 4;
                    else
                    if(arsenalCursor > 7)
                        arsenalCursor -= 8;
                }
                break;

            case -1: // '\377'
            case 50: // '2'
                // Grid up subtracts one row and wraps the top row to the bottom, so 5 goes to 1
                // and 2 goes to 10.
                if(!slotMode)
                {
                    if(arsenalCursor > 3)
                        arsenalCursor -= 4;
                    else
                    if(arsenalCursor <= 3)
                        arsenalCursor += 8;
                }
                break;
            }
            // Rebuilds the preview for the grid cell, or for the current slot in the slot row.
            // Towers whose sprites were nulled are skipped.
            if(towerSprites[arsenalCursor] != null && !slotMode)
            {
                selectedTowerAnim = new AnimationPlayer(towerSprites[arsenalCursor]);
                break;
            }
            if(slotCursor < 6 && equippedTowers[slotCursor] >= 0 && towerSprites[equippedTowers[slotCursor]] != null && slotMode)
                selectedTowerAnim = new AnimationPlayer(towerSprites[equippedTowers[slotCursor]]);
            break;

        case 2: // '\002'
            textAnim = 0;
            switch(keyCode)
            {
            case -7: // '\uFFF9'
                changeStage(0);
                break;

            case -5: // '\uFFFB'
            case -6: // '\uFFFA'
            case 53: // '5'
            {
                byte kind;
                // Choosing needs a tower in the cell, gold covering its cost and room for its
                // population. Nothing is spent yet; placement spends the gold later.
                if((kind = towerLayout[buildCursor]) >= 0)
                    if(Unit.getCost(kind) <= economy.getGold())
                    {
                        if(Unit.getPopulation(kind) + economy.getUsed() <= economy.getCapacity())
                        {
                            changeStage(0);
                            setSubStage(1);
                            // The preview animation and range are set up here for the placement
                            // sub-mode to draw.
                            towerPreviewAnim = new AnimationPlayer(towerSprites[kind]);
                            pendingRange = Unit.getRadius(kind);
                        } else
                        {
                            showPopFull = true;
                        }
                    } else
                    {
                        showNoMoney = true;
                    }
                }
                break;
    
            case -4: // '\uFFFC'
            case -3: // '\375'
            case 52: // '4'
            case 54: // '6'
                // Left and right both switch column within the row, so 4 goes to 5 and 5 to 4.
                if(buildCursor % 2 == 0)
                    buildCursor++;
                else
                    buildCursor--;
                break;

            case -2: // '\376'
            case 56: // '8'
                // Down moves one row and wraps 4 and 5 back to 0 and 1.
                if(buildCursor >= 4)
                    buildCursor -= 4;
                else
                    buildCursor += 2;
                break;

            case -1: // '\377'
            case 50: // '2'
                // Up moves one row and wraps 0 and 1 to 4 and 5.
                if(buildCursor <= 1)
                    buildCursor += 4;
                else
                    buildCursor -= 2;
                break;
            }
            // The preview follows the cell after any key, unless the cell is empty.
            if(towerLayout[buildCursor] >= 0)
                selectedTowerAnim = new AnimationPlayer(towerSprites[towerLayout[buildCursor]]);
            break;

        case 3: // '\003'
            textAnim = 0;
            switch(keyCode)
            {
            case -7: // '\uFFF9'
                changeStage(0);
                if(subStage != 0)
                    setSubStage(0);
                break;

            case -5: // '\uFFFB'
            case -6: // '\uFFFA'
            case 53: // '5'
                switch(panelCursor)
                {
                default:
                    break;

                case 0: // '\0'
                    // Selling refunds getSellPrice, frees the unit's population, clears its
                    // footprint cells by kind from its top-left cell x, y, removes the unit and
                    // plays effect 4 at its centre.
                    economy.addGold(selectedUnit.getSellPrice());
                    economy.tryRelease(Unit.getPopulation(selectedUnit.getKind()));
                    int x = selectedUnit.getX();
                    int y = selectedUnit.getY();
                    switch(selectedUnit.getKind())
                    {
                    default:
                        break;

                    case 0: // '\0'
                    case 1: // '\001'
                    case 2: // '\002'
                    case 3: // '\003'
                    case 4: // '\004'
                    case 10: // '\n'
                    case 11: // '\013'
                        unmarkBlocked(x, y);
                        break;

                    case 5: // '\005'
                    case 7: // '\007'
                    case 8: // '\b'
                    case 9: // '\t'
                        unmarkBlocked(x, y);
                        unmarkBlocked(x, y + 32);
                        unmarkBlocked(x + 32, y);
                        unmarkBlocked(x + 32, y + 32);
                        break;

                    case 6: // '\006'
                        unmarkBlocked(x, y);
                        unmarkBlocked(x, y + 32);
                        break;
                    }
                    units.remove(selectedUnit);
                    effects.add(new ActorSprite(this, (byte)4, selectedUnit.getCenterX(), selectedUnit.getCenterY()));
                    changeStage(0);
                    setSubStage(0);
                    break;

                case 1: // '\001'
                    // Upgrading checks the cost against gold first, so a short purse shows the
                    // message. Once paid, the unit is put in state 2 and the player goes back to
                    // free move.
                    if(selectedUnit.getUpgradeCost() <= economy.getGold())
                    {
                        if(economy.spendGold(selectedUnit.getUpgradeCost()))
                        {
                            selectedUnit.setState(2);
                            changeStage(0);
                            setSubStage(0);
                        }
                    } else
                    {
                        showNoMoney = true;
                    }
                    break;
                }
                break;

            case -2: // '\376'
            case 56: // '8'
                // Panel rows wrap in both directions: down from 2 goes to 0 and up from 0 goes to
                // 2.
                if(panelCursor < 2)
                    panelCursor++;
                else
                    panelCursor = 0;
                break;

            case -1: // '\377'
            case 50: // '2'
                if(panelCursor > 0)
                    panelCursor--;
                else
                    panelCursor = 2;
                break;
            }
            break;

        case 4: // '\004'
            // The first key skips to sequence 2. A key on sequence 2 saves the top score (the
            // challenge score on stage 8) into record 2, reloads record 1 and goes to scene 2.
            if(dialogAnim.getSequence() == 2)
            {
                if(currentStage == 8)
                    manager.progress.updateTopChallengeScore();
                else
                    manager.progress.updateTopScore();
                manager.saveRecord((byte)2);
                manager.loadRecord((byte)1);
                host.requestScene((byte)2);
            } else
            {
                dialogAnim.setSequence(2);
            }
            break;

        case 5: // '\005'
            // The first key skips to sequence 3. A key on sequence 3 marks currentStage cleared,
            // then either finishes the campaign (progress stage 7 or more while playing stage 7)
            // or moves to the next stage.
            if(dialogAnim.getSequence() == 3)
            {
                manager.progress.cleared[currentStage] = true;
                if(manager.progress.getStage() >= 7 && currentStage == 7)
                {
                    if(!manager.progress.isCampaignCleared())
                    {
                        manager.progress.setCampaignCleared(true);
                        manager.progress.markCompleted(true);
                    }
                    host.requestScene((byte)19);
                    if(currentStage == 8)
                        manager.progress.updateTopChallengeScore();
                    else
                        manager.progress.updateTopScore();
                    manager.saveRecord((byte)2);
                    manager.progress.reset();
                    manager.saveRecord((byte)1);
                    manager.progress.updateLevel();
                } else
                {
                    // Next stage: scene 16 with 8 as the next scene. Progress advances and is
                    // saved in record 1, the map dialogue flag is cleared and saved in record 4,
                    // and the top score is saved in record 2.
                    host.requestScene((byte)16);
                    host.nextScene = 8;
                    host.previousScene = GameManager.lastEvent;
                    manager.progress.advanceStage();
                    manager.progress.setSaved(true);
                    host.getManager().saveRecord((byte)1);
                    manager.progress.setMapDialogueSeen(false);
                    manager.saveRecord((byte)4);
                    manager.progress.updateTopScore();
                    manager.saveRecord((byte)2);
                }
            } else
            {
                dialogAnim.setSequence(3);
            }
            break;

        case 9: // '\t'
            switch(keyCode)
            {
            default:
                break;

            case -7: // '\uFFF9'
                // -7 backs out one step: from the main list it resumes play, and from any other
                // page it returns to the main list.
                switch(menuState)
                {
                default:
                    break;

                case 0: // '\0'
                    changeStage(0);
                    setSubStage(0);
                    break;

                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                case 4: // '\004'
                    setMenuState((byte)0);
                    break;
                }
                break;

            case -5: // '\uFFFB'
            case -6: // '\uFFFA'
            case 53: // '5'
                switch(menuState)
                {
                default:
                    break;

                case 0: // '\0'
                    switch(menuCursor)
                    {
                    default:
                        break;

                    case 0: // '\0'
                        // The first entry resumes the stage that opened the menu, which
                        // changeStage(9) stored in prevStage.
                        changeStage(prevStage);
                        break;

                    case 1: // '\001'
                        setMenuState((byte)1);
                        break;

                    case 2: // '\002'
                        setMenuState((byte)3);
                        break;

                    case 3: // '\003'
                        setMenuState((byte)4);
                        break;

                    case 4: // '\004'
                        setMenuState((byte)2);
                        break;
                    }
                    break;

                // Yes on page 1 requests scene 16 with 6 as the next scene.
                case 1: // '\001'
                    host.requestScene((byte)16);
                    host.nextScene = 6;
                    host.previousScene = GameManager.lastEvent;
                    break;

                case 2: // '\002'
                    manager.loadRecord((byte)1);
                    host.requestScene((byte)2);
                    manager.selectedItem = 0;
                    break;

                case 3: // '\003'
                    setMenuState((byte)0);
                    break;

                // On the options page, select acts like left and toggles the highlighted setting.
                case 4: // '\004'
                    handleKey(-3);
                    break;
                }
                break;

            case -4: // '\uFFFC'
            case 54: // '6'
                switch(menuState)
                {
                // Help pages cycle 0, 1, 2 and back, and the scroll returns to the top.
                case 3: // '\003'
                    if(helpPage < 2)
                        helpPage++;
                    else
                        helpPage = 0;
                    helpScroll = 0;
                    break;

                case 4: // '\004'
                    switch(menuCursor)
                    {
                    case 0: // '\0'
                        // Music is toggled with pauseMusic(1) or resumeMusic(1), and musicOn
                        // follows the change.
                        if(manager.musicOn)
                        {
                            manager.pauseMusic((byte)1);
                            manager.musicOn = false;
                        } else
                        {
                            manager.musicOn = true;
                            manager.resumeMusic((byte)1);
                        }
                        break;

                    case 1: // '\001'
                        // The instant-help setting is flipped through setInstantHelpOff.
                        if(manager.progress.isInstantHelpOff())
                            manager.progress.setInstantHelpOff(false);
                        else
                            manager.progress.setInstantHelpOff(true);
                        // The instant-help setting is saved to record 5 as soon as it changes.
                        manager.saveRecord((byte)5);
                        break;
                    }
                    break;
                }
                break;

            case -3: // '\375'
            case 52: // '4'
                switch(menuState)
                {
                case 3: // '\003'
                    if(helpPage > 0)
                        helpPage--;
                    else
                        helpPage = 2;
                    helpScroll = 0;
                    break;

                case 4: // '\004'
                    switch(menuCursor)
                    {
                    case 0: // '\0'
                        if(manager.musicOn)
                        {
                            manager.pauseMusic((byte)1);
                            manager.musicOn = false;
                        } else
                        {
                            manager.musicOn = true;
                            manager.resumeMusic((byte)1);
                        }
                        break;

                    case 1: // '\001'
                        if(manager.progress.isInstantHelpOff())
                            manager.progress.setInstantHelpOff(false);
                        else
                            manager.progress.setInstantHelpOff(true);
                        manager.saveRecord((byte)5);
                        break;
                    }
                    break;
                }
                break;

            case -2: // '\376'
            case 56: // '8'
                switch(menuState)
                {
                default:
                    // On the main list, up and down wrap over menuCount rows.
                    if(menuCursor < menuCount - 1)
                        menuCursor++;
                    else
                        menuCursor = 0;
                    break;

                // The yes/no pages ignore up and down.
                case 1: // '\001'
                case 2: // '\002'
                    return;

                case 3: // '\003'
                    // Help scrolls down one line at a time and stops once the page's last line is
                    // visible.
                    if(helpScroll + helpLines < helpTexts[helpPage].length)
                        helpScroll++;
                    return;

                case 4: // '\004'
                    switch(menuCursor)
                    {
                    default:
                        break;

                    case 0: // '\0'
                        menuCursor = 1;
                        break;

                    case 1: // '\001'
                        menuCursor = 0;
                        break;
                    }
                    break;
                }
                break;

            case -1: // '\377'
            case 50: // '2'
                switch(menuState)
                {
                default:
                    if(menuCursor > 0)
                        menuCursor--;
                    else
                        menuCursor = (byte)(menuCount - 1);
                    break;

                case 1: // '\001'
                case 2: // '\002'
                    return;

                case 3: // '\003'
                    if(helpScroll > 0)
                        helpScroll--;
                    else
                        return;
                    break;

                case 4: // '\004'
                    switch(menuCursor)
                    {
                    default:
                        break;

                    case 0: // '\0'
                        menuCursor = 1;
                        break;

                    case 1: // '\001'
                        menuCursor = 0;
                        break;
                    }
                    break;
                }
                break;
            }
            break;

        case 10: // '\n'
            switch(keyCode)
            {
            default:
                break;

            case -5: // '\uFFFB'
            case -6: // '\uFFFA'
            case 53: // '5'
                // Each select shows the next supply intro page. A select on the third page starts
                // play, and selectedItem goes on to 3.
                if(manager.selectedItem >= 2)
                {
                    changeStage(0);
                    setSubStage(0);
                }
                manager.sceneTicks = 0;
                manager.selectedItem++;
                break;
            }
            break;

        case 11: // '\013'
            switch(keyCode)
            {
            default:
                return;

            // -6 buys when gold covers the price and shows the no-gold message otherwise. The
            // dialog closes in both cases.
            case -6: // '\uFFFA'
                // Buying costs getPopulationPrice gold and raises population capacity by 5.
                if(economy.getGold() >= economy.getPopulationPrice())
                {
                    economy.spendGold(economy.getPopulationPrice());
                    economy.expand(5);
                } else
                {
                    showNoMoney = true;
                }
                changeStage(0);
                break;

            case -7: // '\uFFF9'
                changeStage(0);
                break;
            }
            break;
        }
    }

    /**
     * Ends held-key movement in play, whatever keyCode is, so update stops repeating the move.
     * Other stages ignore it.
     */
    public final void stopMove(int keyCode)
    {
        switch(stage)
        {
        default:
            break;

        case 0: // '\0'
            moveDirection = 0;
            break;
        }
    }

    /**
     * Shows the arrival notice for the first supply drop in units, for as long as that drop is
     * younger than 100 ticks.
     */
    private void drawSupplyArrived(Graphics g)
    {
        Unit supplyUnit = null;
        for(int i = 0; i < units.size(); i++)
        {
            Unit u;
            if((u = (Unit)units.get(i)).getKind() == 12)
            {
                supplyUnit = u;
                break;
            }
        }

        if(supplyUnit != null)
            if(supplyUnit.ticks < 100)
                Draw.drawOutlinedText(g, "\u8865\u7ed9\u7269\u8d44\u62b5\u8fbe!!", 230, 30, 0xff00, 0, 24);
    }

    /**
     * Draws the tip line inside a clip window above the status bar at x = 240 - tickerPos * 3, so
     * it moves 3 pixels per tick. When tickerPos reaches tipLoopTicks it goes back to 0 and the
     * line starts over.
     */
    private void renderTicker(Graphics g)
    {
        GameCanvas.drawPanel(g, 240, 320 - statusBarImage.getHeight(), 117, GameConfig.fontHeight + 5, 36);
        g.setClip(127, (320 - statusBarImage.getHeight()) - GameConfig.fontHeight - 5, 109, GameConfig.fontHeight + 5);
        Draw.drawText(g, tipText, 240 - tickerPos * tipSpeed, (320 - statusBarImage.getHeight()) - 2, 0xffff00, 36);
        // The clip is reset to the full 240 by 320 screen for the drawing that follows.
        g.setClip(0, 0, 240, 320);
        if(tickerPos >= tipLoopTicks)
            tickerPos = 0;
    }

    /**
     * Draws a tower preview on the monitor with its name image. selectedTowerAnim must already be
     * built for the same type. Most kinds use sequence 6, kind 9 uses 1 and kind 10 uses 0, each
     * with its own offset. Types outside 0 to 11, such as -1, draw nothing.
     */
    private void drawTowerSlot(Graphics g, byte type, int baseX, int baseY)
    {
        if(type >= 0 && type < 12)
        {
            Draw.drawImage(g, monitorImage, baseX + 36, baseY + 25, 3);
            Draw.drawImage(g, shadowImage, baseX + 36, baseY + 35, 3);
            switch(type)
            {
            case 0: // '\0'
                if(selectedTowerAnim.getSequence() != 6)
                    selectedTowerAnim.setSequence(6);
                selectedTowerAnim.paint(g, baseX + 20, baseY + 10);
                break;

            case 1: // '\001'
                if(selectedTowerAnim.getSequence() != 6)
                    selectedTowerAnim.setSequence(6);
                selectedTowerAnim.paint(g, baseX + 20, baseY + 10);
                break;

            case 2: // '\002'
                if(selectedTowerAnim.getSequence() != 6)
                    selectedTowerAnim.setSequence(6);
                selectedTowerAnim.paint(g, baseX + 20, baseY + 10);
                break;

            case 3: // '\003'
                if(selectedTowerAnim.getSequence() != 6)
                    selectedTowerAnim.setSequence(6);
                selectedTowerAnim.paint(g, baseX + 20, baseY + 10);
                break;

            case 4: // '\004'
                if(selectedTowerAnim.getSequence() != 6)
                    selectedTowerAnim.setSequence(6);
                selectedTowerAnim.paint(g, baseX + 20, baseY + 10);
                break;

            case 5: // '\005'
                if(selectedTowerAnim.getSequence() != 6)
                    selectedTowerAnim.setSequence(6);
                selectedTowerAnim.paint(g, baseX + 5, baseY);
                break;

            case 6: // '\006'
                if(selectedTowerAnim.getSequence() != 6)
                    selectedTowerAnim.setSequence(6);
                selectedTowerAnim.paint(g, baseX + 28, baseY - 15);
                break;

            case 7: // '\007'
                if(selectedTowerAnim.getSequence() != 6)
                    selectedTowerAnim.setSequence(6);
                selectedTowerAnim.paint(g, baseX, baseY - 10);
                break;

            case 8: // '\b'
                if(selectedTowerAnim.getSequence() != 6)
                    selectedTowerAnim.setSequence(6);
                selectedTowerAnim.paint(g, baseX + 15, baseY);
                break;

            case 9: // '\t'
                if(selectedTowerAnim.getSequence() != 1)
                    selectedTowerAnim.setSequence(1);
                selectedTowerAnim.paint(g, baseX, baseY);
                break;

            case 10: // '\n'
                if(selectedTowerAnim.getSequence() != 0)
                    selectedTowerAnim.setSequence(0);
                selectedTowerAnim.paint(g, baseX + 20, baseY + 20);
                break;

            case 11: // '\013'
                if(selectedTowerAnim.getSequence() != 6)
                    selectedTowerAnim.setSequence(6);
                selectedTowerAnim.paint(g, baseX + 20, baseY + 10);
                break;
            }
            Draw.drawImage(g, towerTextImages[type], baseX + 36, baseY - 15, 3);
        }
    }

    private void drawRange(byte range, Graphics g, int worldX, int worldY, byte kind)
    {
        // The range grid starts range cells up and to the left of the unit, in 32-pixel cells,
        // nudged by 6 pixels. For example, range 3 gives an origin 90 pixels up and left.
        int px = (worldX - viewX + 6) - (range << 5);
        int py = (worldY - viewY + 6) - (range << 5);
        // cover is indexed [column][row], and each true cell gets one rangeImage tile at the grid
        // origin plus 32 pixels per step.
        boolean cover[][] = Unit.buildFootprint(range, Unit.getGridWidth(kind), Unit.getGridHeight(kind));

        for(int c = 0; c < cover.length; c++)
        {
            for(int r = 0; r < cover[0].length; r++)
            {
                if(cover[c][r])
                {
                    Draw.drawImage(g, rangeImage, px + (c << 5), py + (r << 5), 0);
                }
            }
        }

    }

    /**
     * Scrolls a fixed description for tower kinds 0 to 11. Any other id draws nothing.
     */
    private void drawTowerInfo(Graphics g, byte towerID)
    {
        switch(towerID)
        {
        case 0: // '\0'
            GameCanvas.drawScrollingText(g, "\u521d\u7ea7\u666e\u901a\u4f5c\u6218\u5355\u4f4d \n\u653b\u51fb\u65b9\u5f0f : \u5929\u7a7a/\u5730\u9762 \n\u653b\u51fb\u901f\u5ea6 : \u666e\u901a \n\u653b\u51fb\u529b : \u666e\u901a \n\u5c04\u7a0b : 3 \n\u5360\u7528\u4eba\u53e3 : 1 \n\u5360\u7528\u5730\u9762 : 1\u683c \n", 25, 227, 190, 56, textAnim++, 0xffff);
            break;

        case 1: // '\001'
            GameCanvas.drawScrollingText(g, "\u521d\u7ea7\u9ad8\u901f\u4f5c\u6218\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u6982\u7387\u7729\u6655 \n\u653b\u51fb\u65b9\u5f0f : \u5929\u7a7a/\u5730\u9762 \n\u653b\u51fb\u901f\u5ea6 : \u975e\u5e38\u5feb \n\u653b\u51fb\u529b : \u4f4e \n\u5c04\u7a0b : 3 \n\u5360\u7528\u4eba\u53e3 : 1 \n\u5360\u7528\u5730\u9762 : 1\u683c \n", 25, 227, 190, 56, textAnim++, 0xffff);
            break;

        case 2: // '\002'
            GameCanvas.drawScrollingText(g, "\u521d\u7ea7\u9ad8\u4f24\u4f5c\u6218\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u5c0f\u9762\u79ef\u4f24\u5bb3 \n\u653b\u51fb\u65b9\u5f0f : \u5730\u9762 \n\u653b\u51fb\u901f\u5ea6 : \u6162 \n\u653b\u51fb\u529b : \u8f83\u9ad8 \n\u5c04\u7a0b : 4 \n\u5360\u7528\u4eba\u53e3 : 1 \n\u5360\u7528\u5730\u9762 : 1\u683c \n", 25, 227, 190, 56, textAnim++, 0xffff);
            break;

        case 3: // '\003'
            GameCanvas.drawScrollingText(g, "\u4e2d\u7ea7\u9ad8\u901f\u4f5c\u6218\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u51cf\u901f \n\u653b\u51fb\u65b9\u5f0f : \u5929\u7a7a/\u5730\u9762 \n\u653b\u51fb\u901f\u5ea6 : \u5feb \n\u653b\u51fb\u529b : \u9ad8 \n\u5c04\u7a0b : 4 \n\u5360\u7528\u4eba\u53e3 : 2 \n\u5360\u7528\u5730\u9762 : 1\u683c \n", 25, 227, 190, 56, textAnim++, 0xffff);
            break;

        case 4: // '\004'
            GameCanvas.drawScrollingText(g, "\u9ad8\u7ea7\u9ad8\u4f24\u4f5c\u6218\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u6982\u7387\u79d2\u6740 \n\u653b\u51fb\u65b9\u5f0f : \u5929\u7a7a/\u5730\u9762 \n\u653b\u51fb\u901f\u5ea6 : \u975e\u5e38\u6162 \n\u653b\u51fb\u529b : \u975e\u5e38\u9ad8 \n\u5c04\u7a0b : 8 \n\u5360\u7528\u4eba\u53e3 : 1 \n\u5360\u7528\u5730\u9762 : 1\u683c \n", 25, 227, 190, 56, textAnim++, 0xffff);
            break;

        case 5: // '\005'
            GameCanvas.drawScrollingText(g, "\u4e2d\u7ea7\u666e\u901a\u4f5c\u6218\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u9762\u6740 \n\u653b\u51fb\u65b9\u5f0f : \u5730\u9762 \n\u653b\u51fb\u901f\u5ea6 : \u6162 \n\u653b\u51fb\u529b : \u975e\u5e38\u9ad8 \n\u5c04\u7a0b : 5 \n\u5360\u7528\u4eba\u53e3 : 4 \n\u5360\u7528\u5730\u9762 : 4\u683c \n", 25, 227, 190, 56, textAnim++, 0xffff);
            break;

        case 6: // '\006'
            GameCanvas.drawScrollingText(g, "\u4e2d\u7ea7\u666e\u901a\u4f5c\u6218\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u9762\u6740 \n\u653b\u51fb\u65b9\u5f0f : \u5929\u7a7a/\u5730\u9762 \n\u653b\u51fb\u901f\u5ea6 : \u6162 \n\u653b\u51fb\u529b : \u9ad8 \n\u5c04\u7a0b : 6 \n\u5360\u7528\u4eba\u53e3 : 4 \n\u5360\u7528\u5730\u9762 : 2\u683c \n", 25, 227, 190, 56, textAnim++, 0xffff);
            break;

        case 7: // '\007'
            GameCanvas.drawScrollingText(g, "\u9ad8\u7ea7\u9ad8\u901f\u4f5c\u6218\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u65e0\u89c6\u62a4\u7532 \n\u653b\u51fb\u65b9\u5f0f : \u5929\u7a7a/\u5730\u9762 \n\u653b\u51fb\u901f\u5ea6 : \u6781\u5feb \n\u653b\u51fb\u529b : \u9ad8 \n\u5c04\u7a0b : 4 \n\u5360\u7528\u4eba\u53e3 : 4 \n\u5360\u7528\u5730\u9762 : 4\u683c \n", 25, 227, 190, 56, textAnim++, 0xffff);
            break;

        case 8: // '\b'
            GameCanvas.drawScrollingText(g, "\u9ad8\u7ea7\u9ad8\u901f\u4f5c\u6218\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u9762\u6740 \n\u653b\u51fb\u65b9\u5f0f : \u5929\u7a7a \n\u653b\u51fb\u901f\u5ea6 : \u6781\u5feb \n\u653b\u51fb\u529b : \u9ad8 \n\u5c04\u7a0b : 4 \n\u5360\u7528\u4eba\u53e3 : 4 \n\u5360\u7528\u5730\u9762 : 4\u683c \n", 25, 227, 190, 56, textAnim++, 0xffff);
            break;

        case 9: // '\t'
            GameCanvas.drawScrollingText(g, "\u6162\u901f\u9ad8\u4f24\u4f5c\u6218\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u9762\u6740 \n\u653b\u51fb\u65b9\u5f0f : \u5929\u7a7a/\u5730\u9762 \n\u653b\u51fb\u901f\u5ea6 : \u6781\u6162 \n\u653b\u51fb\u529b : \u6781\u9ad8 \n\u5c04\u7a0b : 12 \n\u5360\u7528\u4eba\u53e3 : 6 \n\u5360\u7528\u5730\u9762 : 4\u683c \n", 25, 227, 190, 56, textAnim++, 0xffff);
            break;

        case 10: // '\n'
            GameCanvas.drawScrollingText(g, "\u8865\u7ed9\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u751f\u4ea7\u91d1\u5e01 \n\u8865\u7ed9\u9891\u7387 : 80 \n\u6bcf\u6b21\u8865\u7ed9 : 7 \n\u5360\u7528\u4eba\u53e3 : 2 \n\u5360\u7528\u5730\u9762 : 1\u683c \n", 25, 227, 190, 56, textAnim++, 0xffff);
            break;

        case 11: // '\013'
            GameCanvas.drawScrollingText(g, "\u82f1\u96c4\u5355\u4f4d \n\u7279\u6b8a\u6548\u679c : \u9ad8\u653b\u51fb, \u6982\u7387\u7729\u6655 \n\u653b\u51fb\u65b9\u5f0f : \u5929\u7a7a/\u5730\u9762 \n\u653b\u51fb\u901f\u5ea6 : \u5feb \n\u653b\u51fb\u529b : \u9ad8 \n\u5c04\u7a0b : 4 \n\u5360\u7528\u4eba\u53e3 : 1 \n\u5360\u7528\u5730\u9762 : 1\u683c \n", 25, 227, 190, 56, textAnim++, 0xffff);
            break;
        }
    }

    /**
     * Draws the minimap frame. Only while it is fully open (sequence 1) it also draws the map
     * cells, towers, drops, enemies and the view rectangle, at 2 pixels per 32-pixel map cell.
     */
    private void drawMinimap(Graphics g)
    {
        mapFrameAnim.paintAndAdvance(g, 0, 15);
        if(mapFrameAnim.getSequence() == 1)
        {
            for(int i = 0; i < map.getColumns(); i++)
            {
                for(int j = 0; j < map.getRows(); j++)
                {
                    // Only cells flagged 1 to 10 are drawn. Flags 5 to 8 add a magenta cross and
                    // flag 9 a cyan one.
                    if(map.getFlag(i, j) <= 0 || map.getFlag(i, j) >= 11)
                        continue;
                    Draw.fillRect(g, 5 + i * 2 + offsetX, 20 + j * 2 + offsetY, 2, 2, 39236);
                    if(map.getFlag(i, j) >= 5 && map.getFlag(i, j) <= 8)
                    {
                        Draw.fillRect(g, (5 + i * 2 + offsetX) - 1, (20 + j * 2 + offsetY) - 2, 2, 4, 0xff00ff);
                        Draw.fillRect(g, (5 + i * 2 + offsetX) - 2, (20 + j * 2 + offsetY) - 1, 4, 2, 0xff00ff);
                    }
                    if(map.getFlag(i, j) == 9)
                    {
                        Draw.fillRect(g, (5 + i * 2 + offsetX) - 1, (20 + j * 2 + offsetY) - 2, 2, 4, 0xffff);
                        Draw.fillRect(g, (5 + i * 2 + offsetX) - 2, (20 + j * 2 + offsetY) - 1, 4, 2, 0xffff);
                    }
                }

            }

        }
        int px;
        int py;
        if(!units.isEmpty() && mapFrameAnim.getSequence() == 1)
        {
            for(int i = 0; i < units.size(); i++)
            {
                Unit unit;
                px = (unit = (Unit)units.get(i)).getX();
                py = unit.getY();
                switch(unit.getKind())
                {
                default:
                    break;

                case 9: // '\t'
                case 7: // '\007'
                case 5: // '\005'
                    // World pixels map to the minimap by px * 2 / 32, so a tower at x 96 lands 6
                    // pixels in. 2 by 2 towers draw 4 by 4 there, and kind 6 draws 2 by 4.
                    Draw.fillRect(g, 5 + px * 2 / 32 + offsetX, 20 + py * 2 / 32 + offsetY, 4, 4, 0xf39800);
                    break;

                case 6: // '\006'
                    Draw.fillRect(g, 5 + px * 2 / 32 + offsetX, 20 + py * 2 / 32 + offsetY, 2, 4, 0xf39800);
                    break;

                case 12: // '\f'
                    // A drop animates for its first 114 ticks, then shows a steady dot, and from
                    // tick 208 blinks on even ticks.
                    if(unit.ticks < 114)
                        stageSelectAnim.paintAndAdvance(g, 5 + px * 2 / 32 + offsetX, 20 + py * 2 / 32 + offsetY);
                    else
                    if(unit.ticks >= 114 && unit.ticks < 208)
                        Draw.fillRect(g, 5 + px * 2 / 32 + offsetX, 20 + py * 2 / 32 + offsetY, 2, 2, 0xffffff);
                    else
                    if(unit.ticks >= 208 && unit.ticks % 2 == 0)
                        Draw.fillRect(g, 5 + px * 2 / 32 + offsetX, 20 + py * 2 / 32 + offsetY, 2, 2, 0xffffff);
                    break;

                case 0: // '\0'
                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                case 4: // '\004'
                case 10: // '\n'
                case 11: // '\013'
                    Draw.fillRect(g, 5 + px * 2 / 32 + offsetX, 20 + py * 2 / 32 + offsetY, 2, 2, 0xf39800);
                    break;
                }
                // The idle tower under the cursor gets its footprint shaded, clipped to the map
                // area between x 5 and 85 and y 20 and 100.
                if(unit.getKind() != 10 && unit.isUnderCursor() && unit.isIdle() && unit.getKind() != 12)
                {
                    px = (5 + px * 2 / 32 - 2 * Unit.getRadius(unit.getKind())) + offsetX;
                    py = (20 + py * 2 / 32 - 2 * Unit.getRadius(unit.getKind())) + offsetY;
                    boolean footprint[][] = unit.getFootprint();
                    for(int j = 0; j < footprint.length; j++)
                    {
                        for(int k = 0; k < footprint.length; k++)
                            if(footprint[j][k] && px + j * 2 > 5 && px + j * 2 < 85 && py + k * 2 > 20 && py + k * 2 < 100)
                                Draw.fillRectAlpha(g, px + j * 2, py + k * 2, 2, 2, 0xa0e9, 128);

                    }

                }
            }

        }
        // Enemies are drawn as small crosses in 0x923624.
        if(!enemies.isEmpty() && mapFrameAnim.getSequence() == 1)
        {
            for(int i = 0; i < enemies.size(); i++)
            {
                int x = ((Enemy)enemies.get(i)).getX();
                int y = ((Enemy)enemies.get(i)).getY();
                Draw.fillRectAlpha(g, (5 + x * 2 / 32 + offsetX) - 1, (20 + y * 2 / 32 + offsetY) - 1, 4, 2, 0x923624, 255);
                Draw.fillRectAlpha(g, 5 + x * 2 / 32 + offsetX, (20 + y * 2 / 32 + offsetY) - 2, 2, 4, 0x923624, 255);
            }

        }
        // The view rectangle is 240 / 16 = 15 by 320 / 16 = 20 minimap pixels.
        if(mapFrameAnim.getSequence() == 1)
            Draw.drawRect(g, 5 + viewX * 2 / 32 + offsetX, 20 + viewY * 2 / 32 + offsetY, 15, 20, 0xffffff);
    }

    /**
     * Checks the cell under pixel x, y on every layer. A non-empty tile with flag 64 on any layer
     * forbids building, and otherwise a tile with flag 1 allows it. With neither, or with only
     * empty tiles (0), it returns false.
     */
    private boolean canBuildAt(int x, int y)
    {
        int col = x / 32;
        int row = y / 32;
        for(int layer = 0; layer < map.getLayerCount(); layer++)
            if(map.getLayerTile(layer, col, row) > 0 && map.hasTileFlag(map.getLayerTile(layer, col, row), (byte)64))
                return false;

        for(int layer = 0; layer < map.getLayerCount(); layer++)
            if(map.getLayerTile(layer, col, row) > 0 && map.hasTileFlag(map.getLayerTile(layer, col, row), (byte)1))
                return true;

        return false;
    }

    /**
     * Applies canBuildAt to every footprint cell of the tower at buildCursor: one cell, a 2 by 2
     * block to the right and below, or two cells stacked for kind 6. Any other value, including
     * -1, gives false.
     */
    private boolean canPlaceTower(int x, int y)
    {
        switch(towerLayout[buildCursor])
        {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 10: // '\n'
        case 11: // '\013'
            return canBuildAt(x, y);

        case 5: // '\005'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
            if(canBuildAt(x, y) && canBuildAt(x + 32, y) && canBuildAt(x, y + 32) && canBuildAt(x + 32, y + 32))
                return true;
            return false;

        case 6: // '\006'
            if(canBuildAt(x, y) && canBuildAt(x, y + 32))
                return true;
            return false;
        }
        return false;
    }

    // tile flag 15 marks an occupied cell
    private boolean isBlocked(int x, int y)
    {
        if(15 == map.getFlag(x / 32, y / 32))
            return true;
        return false;
    }

    /**
     * Uses the same footprint rule as canPlaceTower and returns true if any of the cells is
     * blocked. Kinds outside those groups give false.
     */
    private boolean isOccupied(int x, int y)
    {
        switch(towerLayout[buildCursor])
        {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 10: // '\n'
        case 11: // '\013'
            return isBlocked(x, y);

        case 5: // '\005'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
            if(isBlocked(x, y) || isBlocked(x + 32, y) || isBlocked(x, y + 32) || isBlocked(x + 32, y + 32))
                return true;
            return false;

        case 6: // '\006'
            if(isBlocked(x, y) || isBlocked(x, y + 32))
                return true;
            return false;
        }
        return false;
    }

    /**
     * Sets the cell's flag to 15, replacing whatever flag the cell had before.
     */
    private void markBlocked(int x, int y)
    {
        if(15 != map.getFlag(x / 32, y / 32))
            map.setFlag(x / 32, y / 32, 15);
    }

    /**
     * Clears flag 15 back to 0 and leaves cells with any other flag alone.
     */
    public final void unmarkBlocked(int x, int y)
    {
        if(15 == map.getFlag(x / 32, y / 32))
            map.setFlag(x / 32, y / 32, 0);
    }

    public final int getViewX()
    {
        return viewX;
    }

    public final void setViewX(int vx)
    {
        viewX = vx;
    }

    public final int getViewY()
    {
        return viewY;
    }

    public final void setViewY(int vy)
    {
        viewY = vy;
    }

    public final TileMap getMap()
    {
        return map;
    }

    public final EntityList getEnemies()
    {
        return enemies;
    }

    public final Image getRangeImage()
    {
        return rangeImage;
    }

    // starts the minimap open/close transition
    private void toggleMinimap()
    {
        // Opens only from closed (0) and closes only from open (1). During a transition (2 or 3)
        // the key does nothing.
        if(mapFrameAnim.getSequence() == 0)
        {
            markTick = manager.sceneTicks;
            mapFrameAnim.setSequence(2);
            return;
        }
        if(mapFrameAnim.getSequence() == 1)
        {
            markTick = manager.sceneTicks;
            mapFrameAnim.setSequence(3);
        }
    }

    /**
     * A hit equal to or above the lives left sets them to 0 and opens the defeat dialog, so 2
     * lives hit by 2 loses.
     */
    public final void loseLives(int amount)
    {
        // When lives exceed the hit, they drop by the amount, the red flash restarts, and effect 8
        // shows the amount at 98, 144.
        if(lives > amount)
        {
            lives -= amount;
            showFlash = true;
            flashTick = 0;
            effects.add(new ActorSprite(this, (byte)8, 98, 144, amount));
            return;
        }
        lives = 0;
        changeStage(4);
    }

    /**
     * True when none of the unlocked slots holds a tower. Slots beyond getTowerSlots are not
     * checked.
     */
    private boolean noEquippedTowers()
    {
        for(int i = 0; i < manager.progress.getTowerSlots(); i++)
            if(equippedTowers[i] >= 0)
                return false;

        return true;
    }

    public final int getCursorX()
    {
        return cursorX;
    }

    public final void setCursorX(int cx)
    {
        cursorX = cx;
    }

    public final int getCursorY()
    {
        return cursorY;
    }

    public final void setCursorY(int cy)
    {
        cursorY = cy;
    }

    public final EntityList getProjectiles()
    {
        return projectiles;
    }

    public final EntityList getEffects()
    {
        return effects;
    }

    public final GameManager getManager()
    {
        return manager;
    }

    public final SpriteData getMapCursorSprite()
    {
        return mapCursorSprite;
    }

    public final SortedList getUnits()
    {
        return units;
    }

    public final boolean isPromotionPending()
    {
        return promotionPending;
    }

    /**
     * Pausing stops the spawner and the drop and bird timers in update and gives the tutorial the
     * first look at keys. Towers, effects and projectiles keep updating.
     */
    public final void setPaused(boolean isPaused)
    {
        paused = isPaused;
    }

}
