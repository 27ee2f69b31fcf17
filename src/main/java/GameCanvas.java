/*
 * Drives each screen of a 240 by 320 game and hands battle screens to GameWorld. It loads and
 * frees each scene's images, paints the scene named by GameManager.lastEvent, turns buffered keys
 * and touches into menu actions, and advances per-scene timers. The host calls init once, feeds
 * input through the setPending and setPointer methods, and calls update to consume it, tick to
 * advance time and paint to draw. changeScene swaps assets at once. requestScene first covers the
 * screen with a striped, grid or fade effect, lets tick switch scenes while the screen is covered,
 * then uncovers it. Counters such as sceneTicks, selectedItem and the info-text pages live in
 * GameManager, which this code reads and writes directly.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas {

    /**
     * Graphics handed to the latest paint call. Every private draw helper reads this field, so
     * those helpers only give a result while paint is running.
     */
    private Graphics g;
    // 游戏管理器
    private GameManager game;
    // 战斗模式
    private GameWorld battle;

    // 对话以及剧情说明相关
    private Image[] actorImages;
    /**
     * Opening dialogue of the world map, shown in sub-state 0. It is built at loading tick 25
     * before the map appears. Leaving scene 8 releases it and drops it together with the other two
     * lists.
     */
    private DialogueText openingTextList;
    /**
     * Briefing dialogue shown in sub-state 1 before a battle. It is not built for progress stage
     * 8, nor for stage 4 when all three of its counted stages are cleared, so drawWorldMap checks
     * it for null.
     */
    private DialogueText briefingTextList;
    /**
     * Extra dialogue for sub-state 2. It is built only when the progress stage is not 0, from the
     * level, the stage and GameWorld's promotion flag.
     */
    private DialogueText extraTextList;
    /**
     * Credits text for scene 19. It is read whole from a resource at load time and wrapped into
     * infoLines at 200 px per line.
     */
    private String endingText;
    private String[] infoLines;
    /**
     * scrollSpeed is the number of pixels the credits rise per tick. scrollLimit is the tick at
     * which scene 19 leaves. scrollOffset is recomputed from sceneTicks on every paint rather than
     * stepped.
     */
    private int scrollSpeed;
    private int scrollLimit;
    private int scrollOffset;

    // 界面震动
    private int shakeX; // 界面震动X
    /**
     * shakeX and shakeY shift every world-map layer except the press-5 prompt. Tick alternates
     * them between -5 and +5 while a dialogue page reports empty, and sets them back to 0
     * otherwise.
     */
    private int shakeY; // 界面震动Y
    /**
     * While shaking is true the press-5 prompt is hidden and update ignores all map keys.
     */
    private boolean shaking;  // 震动标记
    /**
     * Only the parity of shakeCount is read, so each tick the shake flips direction.
     */
    private int shakeCount;
    /**
     * nextScene tells the loading screen (16) what to prepare: 6 for battle or 8 for the world
     * map. previousScene records the scene that asked. The map shows its saved notice only when
     * previousScene is 6.
     */
    public byte nextScene;
    public byte previousScene;
    /**
     * Together with returnScene, this picks the text the yes/no screen (21) shows, what "yes"
     * does and where "no" leads back to. Both are set just after changeScene(21) is called, so
     * they must not be read while that scene loads.
     */
    private byte yesAction;
    /**
     * 0x14 is 20 written in hex. The yes/no screen sends a "no" answer to scene 2 or scene 20
     * according to this value.
     */
    private byte returnScene;
    /**
     * Stage index passed to GameWorld.setStage at loading tick 5. It holds the selected map stage,
     * or 8 when challenge mode is chosen.
     */
    private byte battleStage;
    /**
     * World-map mode: 0 is the opening dialogue, 1 the briefing, 2 the extra dialogue, 3 stage
     * selection and 4 the bare frame. tick and update change it as dialogues end, and setSubState
     * sets it from outside.
     */
    private byte subState;
    /**
     * Index of the three story pages of scene 27, each an image and a caption. paint turns the
     * page on a timer and update turns it on key 5.
     */
    public byte introStage;
    /**
     * Set by drawPromptText once the current caption has scrolled fully into view. It shows the
     * press-5 prompt and lets key 5 turn the page. It is static because drawPromptText is static.
     */
    private static boolean textFinished = false;

    // 开场背景
    private Image logoCompany;
    private Image logoMain;
    /**
     * The CG player and its file exist only for scene 1. Leaving scene 0 or scene 1 drops both.
     */
    private CgPlayer cgPlayer;
    private CgFile cgFile;
    private Image pressAnyKeyImage;

    // 菜单以及背景相关
    private Image okButton;
    /**
     * OK and back soft-key images are shared by most screens. Many layouts place the back button
     * using okButton's height, so both are loaded together.
     */
    private Image backButton;
    private Image skipButton;
    private Image background;
    private Image coverList;
    private Image difficultyList;
    private Image menuList;
    private Image[] coverImages;
    private Image battleModeImage;
    private Image challengeModeImage;
    private Image battleScoreImage;
    private Image challengeScoreImage;
    private Image rankImage;
    private Image scoreImage;
    private Image numberImage;
    private Image yesImage;
    private Image noImage;

    // 剧情相关
    private Image cgImage1;
    private Image cgImage2;
    private Image cgImage3;
    private String storyText1;
    private String storyText2;
    private String storyText3;

    // 帮助相关
    private Image upArrow;
    private Image downArrow;
    private Image leftArrow;
    private Image rightArrow;
    private Image easyImage;
    private Image normalImage;
    private Image hardImage;

    // 设置相关
    private Image optionsTitle;
    private Image helpTitle;
    private Image restartImage;
    private Image continueImage;
    private Image cursorImage;
    // 激光笔
    private Image laserPointImage;

    /**
     * Laser-pointer animation of the list menus. Its sequence tells the menu's state: 0 at tick 1,
     * 2 at tick 5, 3 when a choice locks the menu, and 1 again at lockTimer 4.
     */
    private SpriteData laserPointSprite;
    private AnimationPlayer laserPointAnim;

    private Image frameImage;

    /**
     * Shared frame animation. Help, about, options and score screens use sequence 3. Dialogue,
     * yes/no and difficulty screens use sequence 2. paintAndAdvance steps it on every paint.
     */
    private SpriteData frameSprite;
    private AnimationPlayer frameAnim;

    // 世界地图相关
    private Image worldMapImage;
    private Image mapFrameImage;
    private Image pressFiveImage;
    private Image redCursorImage;
    private Image blueCursorImage;
    private Image stageSelectImage;

    /**
     * World-map marker and selector animations are built at loading tick 15, not by changeScene.
     * They exist only after the loading screen has passed that tick.
     */
    private SpriteData redCursorSprite;
    private SpriteData blueCursorSprite;
    private SpriteData stageSelectSprite;
    private SpriteData pressFiveSprite;

    private AnimationPlayer pressFiveAnim;
    private AnimationPlayer redCursorAnim;
    private AnimationPlayer blueCursorAnim;
    private AnimationPlayer stageSelectAnim;

    private Image lockImage;
    private Image copyrightImage;
    private Image coverLogo;
    private Image soundAskImage;
    private Image exitBackImage;

    // 场景阶段计数
    private int introPhase;

    // 公司网址
    private String siteUrl = "http://portal.example/gamecms/go/jpgd";

    // 绘制矩形序列的画幕转换效果
    private byte transitionType;
    /**
     * True from startTransition until the uncovering half ends. While it is true, update drops all
     * input and tick skips scene logic.
     */
    private boolean transitioning;
    /**
     * false means the effect is covering the screen, and true means it is uncovering it.
     */
    private boolean transitionReverse;
    /**
     * Number of frames in one half of the effect. tick advances transitionFrame while it is at
     * most this value, so frames 0 to length + 1 are drawn.
     */
    private int transitionLength;
    /**
     * Band sizes and growth per frame for the stripe and grid effects. The fade uses none of them.
     * All are zeroed when an uncovering half finishes.
     */
    private int columnWidth;
    private int rowHeight;
    private int columnStep;
    private int rowStep;
    private int transitionIndex;
    private int transitionFrame;

    /**
     * Latest key pressed since the previous update, or 0 for none. A newer key overwrites an older
     * one, so only one key per update is acted on.
     */
    private int pendingKey;
    private int pendingReleasedKey;

    /**
     * Latest touch point. (0, 0) means no touch, so update ignores a point with either coordinate
     * at 0, and it clears both after use.
     */
    private int pointerX;
    private int pointerY;
    /**
     * While true, tick stops and paint shows only a resume prompt. Any key or touch in update
     * clears it.
     */
    public boolean paused;
    /**
     * menuLocked is set when a list-menu choice is confirmed or backed out of. It hides the list
     * and blocks further menu keys. lockTimer counts ticks while locked: the laser switches at 4
     * and the choice is carried out at 7.
     */
    public boolean menuLocked;
    public int lockTimer;
    /**
     * Records whether the lock came from the back soft key, so tick takes the back branch instead
     * of acting on selectedItem.
     */
    private boolean backChosen;

    /**
     * Creates the battle world with this canvas and the manager, then loads scene 0, the logos.
     * The shake offsets start at 0 so the first map frame is not shifted.
     */
    public final void init(GameManager game) {
        this.game = game;
        // 初始化战斗模式
        this.battle = new GameWorld(this, game);

        this.changeScene((byte) 0);
        this.shakeX = 0;
        this.shakeY = 0;
        this.shaking = false;
    }

    /**
     * Schedules a scene change behind a transition. The target is stored in
     * GameManager.pendingScene, and tick applies it once the covering half finishes. The effect
     * type is GameUtil.randomInt(5) plus one; the fade, type 6, is started directly elsewhere.
     */
    public final void requestScene(byte event) {
        // 转场效果
        GameManager.pendingScene = event;
        this.startTransition(GameUtil.randomInt(5) + 1, false);
    }

    /**
     * Switches scenes at once, without a transition. While this runs, GameManager.lastEvent still
     * names the scene being left. First its purchase text is cleared (18 and 29) and its assets
     * are freed. Then the target's assets load, and game.changeState(event) is called last. Assets
     * are shared by field, so one scene's loads can overwrite another's, and unloading nulls
     * fields that the next scene reloads right after.
     */
    public final void changeScene(byte event) {
        boolean unloadPrevious = true;
        switch (GameManager.lastEvent) {
            case 2:
                // 主菜单 -> 购买场景时不释放资源
                if (event == 18) {
                    unloadPrevious = false;
                }
                break;
            case 18:
                // 清理说明文字
                game.clearInfoText();
                game.visible = false;
                break;
            case 29:
                // 清理说明文字
                game.clearInfoText();
                game.visible = false;
                break;

        }
        // unloadPrevious means "free the old scene's assets". It is false only on the main
        // menu to purchase path.
        if (unloadPrevious) {
            unloadScene(GameManager.lastEvent);
        }

        // First pass over the target. The purchase scenes 18 and 29 clear the visible flag and
        // load their info text, sets 9 and 4, before the collection below.
        switch (event) {
            case 2:
                if (GameManager.lastEvent == 18) {
                }
                break;

            case 18:
                game.visible = false;
                this.game.loadInfoText((byte) 9);
                break;
            case 29:
                game.visible = false;
                this.game.loadInfoText((byte) 4);
                break;
        }
        // Collects the assets freed by unloadScene before the new scene's images are allocated.
        System.gc();
        /*----------------各场景资源的加载----------------*/
        switch (event) {
            // Scene 0 loads the images of all logo phases at once. introPhase 0 shows the first
            // logo for 20 ticks.
            case 0:
                try {
                    // LOGO
                    this.coverLogo = GameUtil.loadImage("logo/cover");
                    this.soundAskImage = GameUtil.loadImage("logo/soundAsk");
                    this.logoMain = GameUtil.loadImage("logo/logo_m");
                    this.logoCompany = GameUtil.loadImage("logo/logo_c");

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // sceneTicks is the per-scene tick counter. Every scene expects it to start at 0.
                this.game.sceneTicks = 0;
                this.introPhase = 0;
                break;

            // Scene 1 loads the CG file with a key from CgKeyProvider and plays it from frame 0 in
            // an endless loop. paint draws and advances it.
            case 1:
                // CG
                GameConfig.loadLog.log("Loading CG");
                // 加载按任意键提示
                this.pressAnyKeyImage = GameUtil.loadImage("pressanykey");
                try {
                    // 加载CG
                    this.cgFile = CgFile.load("/cg/cg.anu", false, CgKeyProvider.key());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The player is anchored at the screen centre, (120, 160).
                this.cgPlayer = new CgPlayer(this.cgFile, 120, 160);
                // 播放CG
                this.cgPlayer.setLoop(-1);
                this.cgPlayer.play(0);
                // 暂停游戏音乐
                game.pauseMusic((byte) 1);
                // 删除游戏当前正在播放音乐
                game.stopMusic((byte) 1);
                // 播放游戏背景音乐
                this.game.playMusic((byte) 1, (byte) 1); // 背景音乐
                // 音乐循环，都是直接永远重复，中断音乐靠暂停
                this.game.player.setLoopCount(-1); // 无限循环，中断靠暂停和恢复
                game.resumeMusic((byte) 1);
                break;
            // Main menu: six item images, the list frame, the cursor and the laser pointer. The
            // pointer starts at sequence 1 until tick 1 switches it to 0.
            case 2:
                GameConfig.loadLog.log("Loading Cover");
                {
                    this.background = GameUtil.loadImage("menu/menu_background");
                    this.okButton = GameUtil.loadImage("button_OK");
                    // 菜单列表
                    this.coverList = GameUtil.loadImage("menu/menu_list_7");
                    // 菜单游标
                    this.cursorImage = GameUtil.loadImage("menu/menu_cursor");
                    // 菜单项
                    this.coverImages = new Image[6];
                    // Six items, drawn 24 px apart in paint case 2. The menu cursor wraps using
                    // game.itemCount, not this length.
                    for (int i = 0; i < this.coverImages.length; ++i) {
                        this.coverImages[i] = GameUtil.loadImage("menu/menu_cover" + i);
                    }

                    // 激光笔
                    this.laserPointImage = GameUtil.loadImage("menu/menu_laserpoint");
                    this.laserPointSprite = new SpriteData("/menu/menu_laserpoint.sprite", this.laserPointImage);
                    this.laserPointAnim = new AnimationPlayer(this.laserPointSprite);
                    this.laserPointAnim.setSequence(1);
                }
                break;

            // Play menu: the two mode images and a lock icon, with the laser pointer set up as on
            // the main menu.
            case 3:
                GameConfig.loadLog.log("Loading MenuPlay");
                {
                    this.background = GameUtil.loadImage("menu/menu_background");

                    this.okButton = GameUtil.loadImage("button_OK");
                    this.backButton = GameUtil.loadImage("button_back");
                    // 菜单列表
                    this.menuList = GameUtil.loadImage("menu/menu_list_2");
                    // 菜单游标
                    this.cursorImage = GameUtil.loadImage("menu/menu_cursor");

                    // 菜单项
                    this.battleModeImage = GameUtil.loadImage("menu/battle_mode");
                    this.challengeModeImage = GameUtil.loadImage("menu/challenge_mode");

                    this.lockImage = GameUtil.loadImage("menu/menu_lock");

                    // 激光笔
                    this.laserPointImage = GameUtil.loadImage("menu/menu_laserpoint");
                    this.laserPointSprite = new SpriteData("/menu/menu_laserpoint.sprite", this.laserPointImage);
                    this.laserPointAnim = new AnimationPlayer(this.laserPointSprite);
                    this.laserPointAnim.setSequence(1);
                }
                break;

            // Rank menu: two score-table entries, with the same laser and cursor set as the other
            // list menus.
            case 4:
                GameConfig.loadLog.log("Loading Rank");
                {
                    this.background = GameUtil.loadImage("menu/menu_background");

                    this.okButton = GameUtil.loadImage("button_OK");
                    this.backButton = GameUtil.loadImage("button_back");
                    // 菜单列表
                    this.menuList = GameUtil.loadImage("menu/menu_list_2");
                    // 菜单游标
                    this.cursorImage = GameUtil.loadImage("menu/menu_cursor");

                    // 菜单项
                    this.battleScoreImage = GameUtil.loadImage("menu/battle_score");
                    this.challengeScoreImage = GameUtil.loadImage("menu/challenge_score");

                    // 激光笔
                    this.laserPointImage = GameUtil.loadImage("menu/menu_laserpoint");
                    this.laserPointSprite = new SpriteData("/menu/menu_laserpoint.sprite", this.laserPointImage);
                    this.laserPointAnim = new AnimationPlayer(this.laserPointSprite);
                    this.laserPointAnim.setSequence(1);
                }
                break;

            // More-games screen: only the buttons and the frame animation. Right soft returns to
            // the main menu through changeScene.
            case 5:
                GameConfig.loadLog.log("Loading More Games");
                {
                    this.background = GameUtil.loadImage("menu/menu_background");

                    this.okButton = GameUtil.loadImage("button_OK");
                    this.backButton = GameUtil.loadImage("button_back");
                    // 图框图片
                    this.frameImage = GameUtil.loadImage("frame");
                    this.frameSprite = new SpriteData("/frame.sprite", this.frameImage);
                    this.frameAnim = new AnimationPlayer(this.frameSprite);
                    // 动画帧
                    this.frameAnim.setSequence(3);
                }
                break;

            // Nothing loads here. The world map is reached through the loading screen, whose ticks
            // load its assets in steps.
            case 8:
                GameConfig.loadLog.log("Loading worldMap");
                break;

            case 11:
                GameConfig.loadLog.log("Loading Options");
                // 加载图片
                this.background = GameUtil.loadImage("menu/menu_background");
                {
                    this.okButton = GameUtil.loadImage("button_OK");
                    this.backButton = GameUtil.loadImage("button_back");
                    // 游戏选项标题
                    this.optionsTitle = GameUtil.loadImage("menu/menu_options");
                    // 图框图片
                    this.frameImage = GameUtil.loadImage("frame");
                    this.frameSprite = new SpriteData("/frame.sprite", this.frameImage);
                    this.frameAnim = new AnimationPlayer(this.frameSprite);
                    // 动画帧
                    this.frameAnim.setSequence(3);
                }
                break;

            case 12: {
                GameConfig.loadLog.log("Loading Help");

                // Help text is info set 1. drawHelpScreen pages through it with game.pageIndex and
                // scrolls it with game.scrollOffset.
                this.game.loadInfoText((byte) 1);

                this.background = GameUtil.loadImage("menu/menu_background");
                this.okButton = GameUtil.loadImage("button_OK");
                this.backButton = GameUtil.loadImage("button_back");
                // 帮助标题
                this.helpTitle = GameUtil.loadImage("menu/menu_help");
                // 图框图片
                this.frameImage = GameUtil.loadImage("frame");
                this.frameSprite = new SpriteData("/frame.sprite", this.frameImage);
                this.frameAnim = new AnimationPlayer(this.frameSprite);
                // 方向箭头
                this.upArrow = GameUtil.loadImage("menu/up_arrow");
                this.downArrow = GameUtil.loadImage("menu/down_arrow");
                this.leftArrow = GameUtil.loadImage("menu/left_arrow");
                this.rightArrow = GameUtil.loadImage("menu/right_arrow");
                // 动画帧
                this.frameAnim.setSequence(3);
            }
            break;

            case 13: {
                GameConfig.loadLog.log("Loading About");

                // About text is info set 2. drawTextLines draws it, and this screen has no paging
                // keys.
                this.game.loadInfoText((byte) 2);

                this.background = GameUtil.loadImage("menu/menu_background");
                this.okButton = GameUtil.loadImage("button_OK");
                this.backButton = GameUtil.loadImage("button_back");
                // 图框图片
                this.frameImage = GameUtil.loadImage("frame");
                this.frameSprite = new SpriteData("/frame.sprite", this.frameImage);
                this.frameAnim = new AnimationPlayer(this.frameSprite);
                // 动画帧
                this.frameAnim.setSequence(3);
            }
            break;

            // Battle score table: rank and score labels plus a digit strip, which drawNumber cuts
            // into digits.
            case 14:
                GameConfig.loadLog.log("Loading BattleScore");
                // 加载图片
                this.background = GameUtil.loadImage("menu/menu_background");
                {
                    this.okButton = GameUtil.loadImage("button_OK");
                    this.backButton = GameUtil.loadImage("button_back");
                    // 图框图片
                    this.frameImage = GameUtil.loadImage("frame");
                    this.frameSprite = new SpriteData("/frame.sprite", this.frameImage);
                    this.frameAnim = new AnimationPlayer(this.frameSprite);
                    // 日常战斗模式场景标签
                    this.battleScoreImage = GameUtil.loadImage("menu/battle_score");
                    // 排名标签
                    this.rankImage = GameUtil.loadImage("menu/menu_rank");
                    // 得分标签
                    this.scoreImage = GameUtil.loadImage("menu/menu_score");
                    // 数字
                    this.numberImage = GameUtil.loadImage("menu/menu_num");
                    // 动画帧
                    this.frameAnim.setSequence(3);
                }
                break;

            case 15:
                GameConfig.loadLog.log("Loading ChallengeScore");
                // 加载图片
                this.background = GameUtil.loadImage("menu/menu_background");
                {
                    this.okButton = GameUtil.loadImage("button_OK");
                    this.backButton = GameUtil.loadImage("button_back");
                    // 图框图片
                    this.frameImage = GameUtil.loadImage("frame");
                    this.frameSprite = new SpriteData("/frame.sprite", this.frameImage);
                    this.frameAnim = new AnimationPlayer(this.frameSprite);
                    // 挑战模式场景标签
                    this.challengeScoreImage = GameUtil.loadImage("menu/challenge_score");
                    // 排名标签
                    this.rankImage = GameUtil.loadImage("menu/menu_rank");
                    // 得分标签
                    this.scoreImage = GameUtil.loadImage("menu/menu_score");
                    // 数字
                    this.numberImage = GameUtil.loadImage("menu/menu_num");
                    // 动画帧
                    this.frameAnim.setSequence(3);
                }
                break;

            // Loading text is info set 8. drawTextLines draws it in white while nextScene's assets
            // load.
            case 16:
                GameConfig.loadLog.log("Loading loading");
                this.game.loadInfoText((byte) 8);
                break;

            case 19:
                // The credits are read whole and wrapped to 200 px lines, which are drawn centred
                // at x 120.
                this.endingText = GameUtil.readResourceText("info_end.bmt");
                this.infoLines = GameUtil.wrapText(endingText, GameConfig.font, 200);
                // Credits scroll 2 px per tick (scrollSpeed). The text starts just below the
                // screen.
                this.scrollSpeed = 2;
                // Worked example: 30 lines at lineHeight 16 give (480 + 320) / 2 = 400 ticks. At
                // tick 400, scrollOffset is 800 - 320 = 480, so the last line sits at 464 - 480 =
                // -16, just above the screen.
                this.scrollLimit = (this.infoLines.length * GameConfig.lineHeight + 320) / this.scrollSpeed;
                break;

            // Continue-or-restart menu, reached from the play menu when a campaign is saved.
            case 20:
                {
                    this.background = GameUtil.loadImage("menu/menu_background");
                    this.okButton = GameUtil.loadImage("button_OK");
                    this.backButton = GameUtil.loadImage("button_back");

                    // 菜单列表
                    this.menuList = GameUtil.loadImage("menu/menu_list_2");
                    // 菜单游标
                    this.cursorImage = GameUtil.loadImage("menu/menu_cursor");

                    // 菜单项
                    this.restartImage = GameUtil.loadImage("menu/menu_restart");
                    this.continueImage = GameUtil.loadImage("menu/menu_continue");

                    // 激光笔
                    this.laserPointImage = GameUtil.loadImage("menu/menu_laserpoint");
                    this.laserPointSprite = new SpriteData("/menu/menu_laserpoint.sprite", this.laserPointImage);
                    this.laserPointAnim = new AnimationPlayer(this.laserPointSprite);
                    this.laserPointAnim.setSequence(1);
                }
                break;

            // Yes/no screen. The caller assigns yesAction and returnScene right after this load
            // returns.
            case 21:
                {
                    // 加载图片
                    this.background = GameUtil.loadImage("menu/menu_background");
                    this.okButton = GameUtil.loadImage("button_OK");
                    this.backButton = GameUtil.loadImage("button_back");

                    // 菜单列表
                    this.menuList = GameUtil.loadImage("menu/menu_list_2");
                    // 菜单游标
                    this.cursorImage = GameUtil.loadImage("menu/menu_cursor");

                    // 菜单项
                    this.yesImage = GameUtil.loadImage("menu/menu_yes");
                    this.noImage = GameUtil.loadImage("menu/menu_no");

                    // 图框图片
                    this.frameImage = GameUtil.loadImage("frame");
                    this.frameSprite = new SpriteData("/frame.sprite", this.frameImage);
                    this.frameAnim = new AnimationPlayer(this.frameSprite);
                    // 动画帧
                    this.frameAnim.setSequence(2);

                    // 激光笔
                    this.laserPointImage = GameUtil.loadImage("menu/menu_laserpoint");
                    this.laserPointSprite = new SpriteData("/menu/menu_laserpoint.sprite", this.laserPointImage);
                    this.laserPointAnim = new AnimationPlayer(this.laserPointSprite);
                    this.laserPointAnim.setSequence(1);
                }
                break;

            // Difficulty menu: three items plus a lock icon, which is drawn on the hard item until
            // the campaign is cleared.
            case 24:
                {
                    this.background = GameUtil.loadImage("menu/menu_background");
                    this.okButton = GameUtil.loadImage("button_OK");
                    this.backButton = GameUtil.loadImage("button_back");

                    // 菜单列表
                    this.difficultyList = GameUtil.loadImage("menu/menu_list_3");
                    // 菜单游标
                    this.cursorImage = GameUtil.loadImage("menu/menu_cursor");

                    // 菜单项
                    this.easyImage = GameUtil.loadImage("menu/easy");
                    this.normalImage = GameUtil.loadImage("menu/normal");
                    this.hardImage = GameUtil.loadImage("menu/hard");

                    // 图框图片
                    this.frameImage = GameUtil.loadImage("frame");
                    this.frameSprite = new SpriteData("/frame.sprite", this.frameImage);
                    this.frameAnim = new AnimationPlayer(this.frameSprite);
                    // 动画帧
                    this.frameAnim.setSequence(2);

                    // 激光笔
                    this.laserPointImage = GameUtil.loadImage("menu/menu_laserpoint");
                    this.laserPointSprite = new SpriteData("/menu/menu_laserpoint.sprite", this.laserPointImage);
                    this.laserPointAnim = new AnimationPlayer(this.laserPointSprite);
                    this.laserPointAnim.setSequence(1);

                    // 锁
                    this.lockImage = GameUtil.loadImage("menu/menu_lock");
                }
                break;

            case 25:
                this.copyrightImage = GameUtil.loadImage("copyright");
                break;

            // Opening story: the press-5 prompt, the skip button, three story images and three
            // captions. introStage picks among them.
            case 27:
                // 加载按5键提示
                this.pressFiveImage = GameUtil.loadImage("worldmap/five");
                this.pressFiveSprite = new SpriteData("/worldmap/press_five.sprite", this.pressFiveImage);
                this.pressFiveAnim = new AnimationPlayer(this.pressFiveSprite);

                // 跳过按钮
                this.skipButton = GameUtil.loadImage("button_skip");

                // 加载图片
                this.cgImage1 = GameUtil.loadImage("cg/cg_image1");
                this.cgImage2 = GameUtil.loadImage("cg/cg_image2");
                this.cgImage3 = GameUtil.loadImage("cg/cg_image3");

                this.storyText1 = "2012年，人类赖以生存的家园已经受到银河系外星生物的严重威胁，大批的外星生物通过星际之门源源不断的涌入地球，我们的地球正在面临一场空前的浩劫。";
                this.storyText2 = "全世界最优秀的部队精英被派遣到亚丁湾，筑起层层防线与外星生物做着殊死的战斗。由于人类的顽强，外星生物侵略的步伐有所暂缓…";
                this.storyText3 = "但是由于科技与数量上的劣势,还不能彻底消灭这些生物,我们的部队损失惨重,家园正在一点点被侵蚀,这时的我们需要一名英雄,一名带领我们走出黑暗的英雄……";
                break;

            // Exit screen background. Left soft opens the link in siteUrl and then shuts down.
            case 28:
                this.exitBackImage = GameUtil.loadImage("logo/exit_back");
                break;

        }

        // Called last, after every read of GameManager.lastEvent in this method.
        this.game.changeState(event);
    }

    /**
     * Drops the references a scene loaded so the collector can reclaim them, keyed by the scene
     * being left. Scenes with no case here, such as 16, 18 or 26, free nothing. Dialogue lists are
     * released before being dropped, and scene 6 hands cleanup to GameWorld.unload.
     */
    private void unloadScene(byte event) {
        switch (event) {
            case 0:
                this.logoMain = null;
                this.logoCompany = null;

                // Scene 0 also drops the CG objects, which scene 1 loads anew.
                this.cgPlayer = null;
                this.cgFile = null;
                this.coverLogo = null;
                this.soundAskImage = null;

                break;

            case 1:
                this.cgPlayer = null;
                this.cgFile = null;
                this.pressAnyKeyImage = null;
                break;

            case 2:
                this.background = null;
                this.okButton = null;
                this.backButton = null;

                this.coverList = null;
                this.cursorImage = null;

                this.coverImages = null;

                this.laserPointAnim = null;
                this.laserPointSprite = null;
                this.laserPointImage = null;

                break;

            case 3:
                this.background = null;
                this.okButton = null;
                this.backButton = null;

                this.menuList = null;
                this.cursorImage = null;

                this.battleModeImage = null;
                this.challengeModeImage = null;

                this.laserPointAnim = null;
                this.laserPointSprite = null;
                this.laserPointImage = null;

                this.lockImage = null;

                break;

            case 4:
                this.background = null;
                this.okButton = null;
                this.backButton = null;

                this.menuList = null;
                this.cursorImage = null;

                this.battleScoreImage = null;
                this.challengeScoreImage = null;

                this.laserPointAnim = null;
                this.laserPointSprite = null;
                this.laserPointImage = null;

                break;

            case 5:
                this.background = null;
                this.okButton = null;
                this.backButton = null;

                this.frameAnim = null;
                this.frameSprite = null;
                this.frameImage = null;
                break;

            case 6:
                this.battle.unload();
                break;

            case 8:
                this.blueCursorSprite = null;
                this.redCursorSprite = null;
                this.stageSelectSprite = null;
                this.redCursorAnim = null;
                this.blueCursorAnim = null;
                this.stageSelectAnim = null;
                this.pressFiveAnim = null;
                this.pressFiveSprite = null;

                this.background = null;
                this.okButton = null;
                this.backButton = null;

                this.worldMapImage = null;
                this.redCursorImage = null;
                this.blueCursorImage = null;
                this.stageSelectImage = null;
                this.pressFiveImage = null;
                this.mapFrameImage = null;

                // A list may be absent, such as the briefing at stage 8 or the extra dialogue at
                // stage 0, so each is checked before release.
                if (this.openingTextList != null) {
                    this.openingTextList.release();
                }
                if (this.briefingTextList != null) {
                    this.briefingTextList.release();
                }
                if (this.extraTextList != null) {
                    this.extraTextList.release();
                }
                this.openingTextList = null;
                this.briefingTextList = null;
                this.extraTextList = null;

                this.actorImages = null;

                this.pressFiveImage = null;
                // Leaving the loading screen (16) frees nothing, so the manager's info text is
                // cleared here when the map is left.
                game.clearInfoText();
                break;

            case 11:
                this.background = null;
                this.okButton = null;
                this.backButton = null;

                this.frameAnim = null;
                this.frameSprite = null;
                this.frameImage = null;

                break;

            case 12:
                game.clearInfoText();

                this.background = null;
                this.okButton = null;
                this.backButton = null;

                this.frameAnim = null;
                this.frameSprite = null;
                this.frameImage = null;

                break;

            case 13:
                game.clearInfoText();

                this.background = null;
                this.okButton = null;
                this.backButton = null;

                this.frameAnim = null;
                this.frameSprite = null;
                this.frameImage = null;
                break;

            case 14:
                this.background = null;
                this.okButton = null;
                this.backButton = null;

                this.frameAnim = null;
                this.frameSprite = null;
                this.frameImage = null;

                this.rankImage = null;
                this.scoreImage = null;
                this.battleScoreImage = null;
                this.numberImage = null;
                break;

            case 15:

                this.background = null;
                this.okButton = null;
                this.backButton = null;

                this.frameAnim = null;
                this.frameSprite = null;
                this.frameImage = null;

                this.rankImage = null;
                this.scoreImage = null;
                this.battleScoreImage = null;
                this.numberImage = null;
                break;

            case 19:
                this.endingText = null;
                this.infoLines = null;
                break;

            case 20:
                this.background = null;
                this.okButton = null;
                this.backButton = null;

                this.menuList = null;
                this.cursorImage = null;

                this.battleModeImage = null;
                this.challengeModeImage = null;

                this.laserPointAnim = null;
                this.laserPointSprite = null;
                this.laserPointImage = null;
                break;

            case 21:

                this.background = null;
                this.okButton = null;
                this.backButton = null;

                this.menuList = null;
                this.cursorImage = null;

                this.battleModeImage = null;
                this.challengeModeImage = null;

                this.laserPointAnim = null;
                this.laserPointSprite = null;
                this.laserPointImage = null;
                break;

            case 24:
                this.background = null;
                this.okButton = null;
                this.backButton = null;

                this.difficultyList = null;
                this.cursorImage = null;

                this.easyImage = null;
                this.normalImage = null;
                this.hardImage = null;

                this.frameAnim = null;
                this.frameSprite = null;
                this.frameImage = null;

                this.laserPointAnim = null;
                this.laserPointSprite = null;
                this.laserPointImage = null;

                this.lockImage = null;
                break;

            case 25:
                this.copyrightImage = null;
                break;

            case 27:
                this.cgImage1 = null;
                this.cgImage2 = null;
                this.cgImage3 = null;
                break;

            case 28:
                this.exitBackImage = null;
                break;
        }
        System.gc();

    }

    // 效果绘制
    private void drawTransition() {
        // Paints covering bands over the finished scene, so paint calls it last. Each type grows
        // its bands with transitionFrame while covering and shrinks them while uncovering.
        if (this.transitioning) {
            switch (this.transitionType) {
                case 1://横纹转场效果
                    // Type 1: 320 / 16 gives 20 bands of 16 px. While covering, the fill is frame
                    // × 2, so each band fills from its top and is full at frame 8. Uncovering
                    // shrinks 16 back to 0.
                    int bandCount1 = 320 / this.rowHeight;
                    int fill1;
                    if (this.transitionReverse) {
                        fill1 = this.rowHeight - this.transitionFrame * this.rowStep;
                    } else {
                        fill1 = this.transitionFrame * this.rowStep;
                    }
                    for (int i = 0; i < bandCount1; ++i) {
                        Draw.fillRect(this.g, 0, i * this.rowHeight, 240, fill1, 0);
                    }
                    break;

                case 2://竖纹转场效果
                    // Type 2: the same with 240 / 16 = 15 vertical bands across the width.
                    int bandCount2 = 240 / this.columnWidth;
                    int fill2;
                    if (this.transitionReverse) {
                        fill2 = this.columnWidth - this.transitionFrame * this.columnStep;
                    } else {
                        fill2 = this.transitionFrame * this.columnStep;
                    }
                    for (int i = 0; i < bandCount2; ++i) {
                        Draw.fillRect(this.g, i * this.columnWidth, 0, fill2, 320, 0);
                    }
                    break;

                case 3://横向条纹逐条变换效果
                    // Type 3: 320 / 32 gives ten rows, each opening from its centre. Row i starts
                    // at frame i and is full 4 frames later (32 / 8), so the last row is full at
                    // frame 13. Covering runs from the bottom up. Rows that have not started get a
                    // length of zero or below.
                    int stripCount2 = 320 / this.rowHeight;
                    int stripLength2 = 0;
                    if (this.transitionReverse) {
                        // Uncovering runs from the top down. From frame i on, row i shrinks around
                        // its centre by 8 px per frame.
                        int startPosition2 = this.rowHeight / 2;
                        for (int i = 0; i < stripCount2; ++i) {
                            stripLength2 = this.rowHeight - (this.transitionFrame - i) * this.rowStep;
                            Draw.fillRect(this.g, 0, i * this.rowHeight + startPosition2 - stripLength2 / 2, 240, stripLength2, 0);
                        }
                    } else {
                        int startPosition2 = 320 - this.rowHeight / 2;
                        for (int i = 0; i < stripCount2; ++i) {
                            stripLength2 = (this.transitionFrame - i) * this.rowStep;
                            Draw.fillRect(this.g, 0, startPosition2 - i * this.rowHeight - stripLength2 / 2, 240, stripLength2, 0);
                        }
                    }
                    break;

                case 4://纵向条纹逐条变换效果
                    // Type 4: eight 30 px columns, each growing 6 px a frame and starting from the
                    // right edge. Column i is full at frame i + 5, and the last at frame 12, the
                    // effect length.
                    int stripCount4 = 240 / this.columnWidth;
                    int stripLength4 = 0;
                    if (this.transitionReverse) {
                        int startPosition3 = this.columnWidth / 2;
                        for (int i = 0; i < stripCount4; ++i) {
                            stripLength4 = this.columnWidth - (this.transitionFrame - i) * this.columnStep;
                            Draw.fillRect(this.g, startPosition3 + i * this.columnWidth - stripLength4 / 2, 0, stripLength4, 320, 0);
                        }
                    } else {
                        int startPosition3 = 240 - this.columnWidth / 2;
                        for (int i = 0; i < stripCount4; ++i) {
                            stripLength4 = (this.transitionFrame - i) * this.columnStep;
                            Draw.fillRect(this.g, startPosition3 - i * this.columnWidth - stripLength4 / 2, 0, stripLength4, 320, 0);
                        }
                    }
                    break;

                case 5://矩陳轉場效果
                    // Type 5: a grid of 10 columns by 10 rows. Vertical bars grow 3 px a frame and
                    // horizontal bars 4 px, centred on the grid lines, and both are full (24 and
                    // 32) at frame 8. One extra bar per axis covers the far edge, and the -1
                    // shifts each line one pixel left or up.
                    int columnCount = 240 / this.columnWidth;
                    int rowCount = 320 / this.rowHeight;
                    int stripLength;
                    int stripLength3;
                    if (this.transitionReverse) {
                        stripLength = this.columnWidth - this.transitionFrame * this.columnStep;
                        stripLength3 = this.rowHeight - this.transitionFrame * this.rowStep;
                    } else {
                        stripLength = this.transitionFrame * this.columnStep;
                        stripLength3 = this.transitionFrame * this.rowStep;
                    }
                    for (int i = 0; i < columnCount + 1; ++i) {
                        Draw.fillRect(this.g, -1 + i * this.columnWidth - stripLength / 2, 0, stripLength, 320, 0);
                    }
                    for (int i = 0; i < rowCount + 1; ++i) {
                        Draw.fillRect(this.g, 0, -1 + i * this.rowHeight - stripLength3 / 2, 240, stripLength3, 0);
                    }
                    break;

                case 6://渐变转场效果
                    // Type 6: 255 / 15 gives 17 per frame. Covering reaches 255 at frame 15, and
                    // frame 16 (272) is clamped. Uncovering starts at 255 and reaches 0 at frame
                    // 15, and the -17 at frame 16 is clamped to 0.
                    int alpha;
                    if (this.transitionReverse) {
                        alpha = (this.transitionLength - this.transitionFrame) * (255 / this.transitionLength);
                    } else {
                        alpha = this.transitionFrame * (255 / this.transitionLength);
                    }
                    if (alpha < 0) {
                        alpha = 0;
                    }
                    if (alpha > 255) {
                        alpha = 255;
                    }
                    Draw.fillRectAlpha(this.g, 0, 0, 240, 320, alpha << 24, 0);
                    break;
            }

        }
    }

    /**
     * Paints the world map. The background comes first, then one marker per unlocked stage, then
     * the layer of the current sub-state, and finally the frame and soft-key buttons on top. Map
     * layers follow shakeX and shakeY. The DialogueText objects draw their own portraits and text.
     */
    private void drawWorldMap() {
        /*-------------------世界地图背景-------------------*/
        Draw.drawImage(this.g, this.worldMapImage, 0 + this.shakeX, 32 + this.shakeY, 0);
        /*-------------------世界地图选择光标-------------------*/
        for (int i = 0; i < 8; i++) {
            // Only unlocked stages get a marker: red once cleared, blue otherwise. The animation
            // frame is sceneTicks modulo the frame count, so markers animate at tick speed.
            if (game.progress.getUnlocked()[i]) {
                if (game.progress.cleared[i]) {
                    if (this.redCursorAnim != null) {
                        this.redCursorAnim.drawFrame(this.g,
                                GameWorld.GRID_POSITIONS[i][0] + this.shakeX,
                                GameWorld.GRID_POSITIONS[i][1] + this.shakeY,
                                game.sceneTicks % this.redCursorAnim.getFrameCount(), (byte) 0);
                    }
                } else {
                    if (this.blueCursorAnim != null) {
                        this.blueCursorAnim.drawFrame(this.g,
                                GameWorld.GRID_POSITIONS[i][0] + this.shakeX,
                                GameWorld.GRID_POSITIONS[i][1] + this.shakeY,
                                game.sceneTicks % this.blueCursorAnim.getFrameCount(), (byte) 0);
                    }
                }
            }
        }

        switch (this.subState) {
            case 0:
                // Dialogue layers appear only while the campaign stage is below 8. Portraits go
                // under the frame and text over it from tick 3. The press-5 prompt waits for tick
                // 10 and a still screen, the same condition update needs before it accepts map
                // keys.
                if (game.progress.getStage() < 8) {
                    this.openingTextList.drawPortraits(this.g);
                    if (this.frameAnim.getSequence() != 2) {
                        this.frameAnim.setSequence(2);
                    }
                    this.frameAnim.paintAndAdvance(this.g, 120 + this.shakeX, 320 + this.shakeY);
                    if (game.sceneTicks >= 3) {
                        this.openingTextList.drawText(this.g);
                    }
                    if (game.sceneTicks >= 10 && !this.shaking) {
                        this.pressFiveAnim.paintAndAdvance(this.g, 216, 291);
                    }
                }
                break;

            case 1:
                if (game.progress.getStage() < 8) {
                    if (this.briefingTextList != null) {
                        this.briefingTextList.drawPortraits(this.g);
                    }
                    if (this.frameAnim.getSequence() != 2) {
                        this.frameAnim.setSequence(2);
                    }
                    this.frameAnim.paintAndAdvance(this.g, 120 + this.shakeX, 320 + this.shakeY);
                    if (game.sceneTicks >= 3) {
                        if (this.briefingTextList != null) {
                            this.briefingTextList.drawText(this.g);
                        }
                    }
                    if (game.sceneTicks >= 10 && !this.shaking) {
                        this.pressFiveAnim.paintAndAdvance(this.g, 216, 291);
                    }
                }

                break;

            // The extra dialogue has no stage check and is drawn whenever sub-state 2 is set.
            case 2:
                this.extraTextList.drawPortraits(this.g);
                if (this.frameAnim.getSequence() != 2) {
                    this.frameAnim.setSequence(2);
                }
                this.frameAnim.paintAndAdvance(this.g, 120 + this.shakeX, 320 + this.shakeY);
                if (game.sceneTicks >= 3) {
                    this.extraTextList.drawText(this.g);
                }
                if (game.sceneTicks >= 10 && !this.shaking) {
                    this.pressFiveAnim.paintAndAdvance(this.g, 216, 291);
                }
                break;

            case 3:
                // 选关标志动画
                this.stageSelectAnim.paintAndAdvance(this.g,
                        GameWorld.GRID_POSITIONS[game.selectedItem][0] + this.shakeX,
                        GameWorld.GRID_POSITIONS[game.selectedItem][1] + this.shakeY);
                // 任务说明
                if (this.frameAnim.getSequence() != 2) {
                    this.frameAnim.setSequence(2);
                }
                this.frameAnim.paintAndAdvance(this.g, 120 + this.shakeX, 320 + this.shakeY);
                if (game.sceneTicks >= 3) {
                    // The selected stage's description is drawn in a 182 by 60 px box at (20,
                    // 243), scrolling through drawScrollingText when it overflows. Any index
                    // outside 0 to 7 gets a fallback line.
                    switch (game.selectedItem) {
                        case 0:
                            drawScrollingText(this.g, "哈班市: \n沿海小城市, 常年下雨, 气候潮湿, 有中转站接待点",
                                    20, 243, 182, 60, game.sceneTicks, 0xFFFF);
                            break;

                        case 1:
                            drawScrollingText(this.g, "杰阿尔市 : \n四面环山小城, 有较先进的机场",
                                    20, 243, 182, 60, game.sceneTicks, 0xFFFF);
                            break;

                        case 2:
                            drawScrollingText(this.g, "阿萨布市 : \n厄立特里亚东部港市。地理位置十分重要，航运业发达。有后备军事力量和补给。",
                                    20, 243, 182, 60, game.sceneTicks, 0xFFFF);
                            break;

                        case 3:
                            drawScrollingText(this.g, "阿塞塔市 ： \n苏伊士运河航运集散地，仓储业十分发达。有后备军事力量和补给。",
                                    20, 243, 182, 60, game.sceneTicks, 0xFFFF);
                            break;

                        case 4:
                            drawScrollingText(this.g, "迪基勒市 ： \n吉布提西南部城镇，畜牧业发达，地下水资源丰富。有大量后备粮食补给。",
                                    20, 243, 182, 60, game.sceneTicks, 0xFFFF);
                            break;

                        case 5:
                            drawScrollingText(this.g, "博拉马市 ： \n几内亚比绍西部城镇，工业发达，有大量西游矿脉。有军事科研单位。",
                                    20, 243, 182, 60, game.sceneTicks, 0xFFFF);
                            break;

                        case 6:
                            drawScrollingText(this.g, "埃里加博市 ： \n索马里北部城镇，亚丁湾军事总部。",
                                    20, 243, 182, 60, game.sceneTicks, 0xFFFF);
                            break;

                        case 7:
                            drawScrollingText(this.g, "深海之门 ： \n亚丁湾星际之门的根源，异常磁场的罪魁祸首。",
                                    20, 243, 182, 60, game.sceneTicks, 0xFFFF);
                            break;

                        default:
                            drawScrollingText(this.g, "天外有天, 天上人间. (本座笑而不语)",
                                    20, 243, 182, 60, game.sceneTicks, 0xFFFF);
                            break;
                    }
                }

                // Same prompt timing as the dialogue sub-states. Below it, for the first 30 ticks
                // after a return from battle, a centred panel with 20 px of padding around the
                // message shows the saved notice.
                if (game.sceneTicks >= 10 && !this.shaking) {
                    this.pressFiveAnim.paintAndAdvance(this.g, 216, 291);
                }
                // 从战斗返回时的游戏保存提示
                if (this.previousScene == 6 && game.sceneTicks < 30) {

                    // 提示背景
                    drawPanel(this.g, 120, 160,
                            GameConfig.font.stringWidth("游戏已经保存!") + 20,
                            GameConfig.lineHeight + 20, 3);
                    // 提示内容
                    Draw.drawText(this.g, "游戏已经保存!", 120, 160 - GameConfig.lineHeight / 2, 0xFFFFFF, 17);

                }
                break;

            // Sub-state 4 draws only the frame, with no text and no prompt.
            case 4:
                if (this.frameAnim.getSequence() != 2) {
                    this.frameAnim.setSequence(2);
                }
                this.frameAnim.paintAndAdvance(this.g, 120 + this.shakeX, 320 + this.shakeY);
                break;
        }

        // 世界地图边框
        Draw.drawImage(this.g, this.mapFrameImage, 0 + this.shakeX, 0 + this.shakeY, 0);
        // 菜单返回按钮
        Draw.drawImage(this.g, this.okButton, 0 + this.shakeX, 320 - this.okButton.getHeight() + this.shakeY, 0);
        // Both buttons are placed by the OK button's height, and the back button is aligned to the
        // right edge.
        Draw.drawImage(this.g, this.backButton, 240 - this.backButton.getWidth() + this.shakeX, 320 - this.okButton.getHeight() + this.shakeY, 0);
    }

    /**
     * Challenge score table: one row per entry in challengeScores, 25 px apart from y 145. The
     * rank j + 1 is drawn at x 60 and the score at x 160, both from the digit strip.
     */
    private void drawScoreList() {
        Draw.drawImage(this.g, this.background, 0, 0, 0);
        // 菜单返回按钮
        Draw.drawImage(this.g, this.backButton, 240 - this.backButton.getWidth(), 320 - this.okButton.getHeight(), 0);
        // 动画帧
        this.frameAnim.paintAndAdvance(this.g, 120, 320 - this.okButton.getHeight() - 20);
        // 挑战模式场景标签
        Draw.drawImage(this.g, this.challengeScoreImage, 120, 86, 17);

        // 排名标签
        Draw.drawImage(this.g, this.rankImage, 60, 120, 17);
        // 得分标签
        Draw.drawImage(this.g, this.scoreImage, 160, 120, 17);
        // 挑战模式玩家排名以及分数
        for (int j = 0; j < game.progress.challengeScores.length; j++) {
            // 排名
            Draw.drawNumber(this.g, this.numberImage, j + 1, 60, 145 + 25 * j, 13, 17, 3, false, 17);
            // 分数
            Draw.drawNumber(this.g, this.numberImage, game.progress.challengeScores[j], 160, 145 + 25 * j, 13, 17, 3, false, 17);
        }

    }

    /**
     * Help page with a title, a scroll bar, arrows and page dots. The frame sits 20 px above the
     * button row. The text is drawn at the manager's panel position with anchor 20, and the bar
     * maps the visible rows onto a 149 px track.
     */
    private void drawHelpScreen() {
        Draw.drawImage(this.g, this.background, 0, 0, 0);
        // 菜单返回按钮
        Draw.drawImage(this.g, this.backButton, 240 - this.backButton.getWidth(), 320 - this.okButton.getHeight(), 0);
        // 动画帧
        this.frameAnim.paintAndAdvance(this.g, 120, 320 - this.okButton.getHeight() - 20);
        // 选项标题
        Draw.drawImage(this.g, this.helpTitle, 120, 87, 17);
        // 说明文字显示
        this.drawTextLines(20);

        // 滚动条
        Draw.drawLine(this.g, 207, 249, 207, 100, 0xFFFF);
        // The track runs from y 100 to 249. Example: with 20 lines, maxRows 8 and scrollOffset 5,
        // the thumb starts at 100 + 745 / 20 = 137 and is 1192 / 20 = 59 px tall. The page must
        // hold at least one line, because its length is the divisor.
        Draw.fillRect(this.g, 204, 100 + this.game.scrollOffset * 149 / game.infoLines[game.pageIndex].length, 7, this.game.maxRows * 149 / game.infoLines[game.pageIndex].length, 0xFFFF);
        // 方向箭头
        Draw.drawImage(this.g, this.upArrow, 207, 91, 3);
        Draw.drawImage(this.g, this.downArrow, 207, 258, 3);
        Draw.drawImage(this.g, this.leftArrow, 84, 259, 3);
        Draw.drawImage(this.g, this.rightArrow, 131, 259, 3);

        // 当前页提示
        switch (game.pageIndex) {
            // There are three fixed page dots. The current page's dot is drawn at 5 px instead of
            // 3, so a pageIndex above 2 enlarges none of them.
            case 0: {
                Draw.drawRect(this.g, 95, 257, 5, 5, 0xFFFF);
                Draw.drawRect(this.g, 106, 258, 3, 3, 0xFFFF);
                Draw.drawRect(this.g, 116, 258, 3, 3, 0xFFFF);
            }
            break;

            case 1: {
                Draw.drawRect(this.g, 96, 258, 3, 3, 0xFFFF);
                Draw.drawRect(this.g, 105, 257, 5, 5, 0xFFFF);
                Draw.drawRect(this.g, 116, 258, 3, 3, 0xFFFF);
            }
            break;

            case 2: {
                Draw.drawRect(this.g, 96, 258, 3, 3, 0xFFFF);
                Draw.drawRect(this.g, 106, 258, 3, 3, 0xFFFF);
                Draw.drawRect(this.g, 115, 257, 5, 5, 0xFFFF);
            }
            break;
        }
    }

    /**
     * About page: the same background, frame and text drawing as help, without the title, bar or
     * arrows.
     */
    private void drawAboutScreen() {
        Draw.drawImage(this.g, this.background, 0, 0, 0);
        // 菜单返回按钮
        Draw.drawImage(this.g, this.backButton, 240 - this.backButton.getWidth(), 320 - this.okButton.getHeight(), 0);
        // 动画帧
        this.frameAnim.paintAndAdvance(this.g, 120, 320 - this.okButton.getHeight() - 20);
        // 说明文字显示
        this.drawTextLines(20);
    }

    /**
     * Loading screen: the bar grows 160 px over 35 ticks, matching the tick at which scene 16
     * requests its target. At tick 14 it is 160 × 14 / 35 = 64 px. The trailing dots cycle every
     * four ticks.
     */
    private void drawLoadingProgress() {
        this.drawTextLines(20);
        // 读取中进度条
        Draw.fillRect(this.g, 40, 250, 160 * this.game.sceneTicks / 35, 3, 0xFFFF);
        // 读取中文字提示
        switch (this.game.sceneTicks % 4) {
            case 0:
                Draw.drawText(this.g, "读取中", 142, 268, 0xFFFF, 20);
                break;

            case 1:
                Draw.drawText(this.g, "读取中.", 142, 268, 0xFFFF, 20);
                break;

            case 2:
                Draw.drawText(this.g, "读取中..", 142, 268, 0xFFFF, 20);
                break;

            case 3:
                Draw.drawText(this.g, "读取中...", 142, 268, 0xFFFF, 20);
                break;
        }
    }

    /**
     * The credits are positioned from sceneTicks alone. Line j sits at j × lineHeight - (ticks × 2
     * - 320), so at tick 0 the first line is at y 320, just below the screen.
     */
    private void drawInfoScroll() {
        this.scrollOffset = this.game.sceneTicks * this.scrollSpeed - 320;
        for (int j = 0; j < this.infoLines.length; ++j) {
            Draw.drawText(this.g, this.infoLines[j], 120, j * GameConfig.lineHeight - this.scrollOffset, 0xFFFFFF, 17);
        }
    }

    /**
     * Yes/no screen. The buttons and laser are drawn at once. After tick 6, and until a choice
     * locks the menu, the list, both answers and the cursor appear, one row per 24 px from y 132.
     * Text under the frame depends on returnScene and on yesAction.
     */
    private void drawExitConfirm() {
        // 加载图片
        Draw.drawImage(this.g, this.background, 0, 0, 0);
        // 菜单返回按钮
        if (this.okButton != null) {
            Draw.drawImage(this.g, this.okButton, 0, 320 - this.okButton.getHeight(), 0);
        }
        Draw.drawImage(this.g, this.backButton, 240 - this.backButton.getWidth(), 320 - this.okButton.getHeight(), 0);
        // 激光笔
        this.laserPointAnim.paintAndAdvance(this.g, 86, 174);
        if (game.sceneTicks > 6 && !this.menuLocked) {
            // 菜单列表
            Draw.drawImage(this.g, this.menuList, 86, 140, 0);
            // 菜单项
            // 是
            Draw.drawImage(this.g, this.yesImage, 133, 142, 0);
            // 否
            Draw.drawImage(this.g, this.noImage, 133, 166, 0);

            // 菜单游标
            Draw.drawImage(this.g, this.cursorImage, 113, 132 + game.selectedItem * 24, 0);

            // returnScene 20 means this screen came from the continue/restart menu, so the
            // restart warning is shown. 2 means it came from the main menu, and no text is shown.
            switch (this.returnScene) {
                case 20:
                    if (this.frameAnim.getSequence() != 2) {
                        this.frameAnim.setSequence(2);
                    }
                    // 动画帧
                    this.frameAnim.paintAndAdvance(this.g, 120, 290);
                    drawScrollingText(this.g, "重新开始将清除原来的记录,确定继续么?", 20, 213, 200, 60, game.sceneTicks, 0xFFFF);
                    break;
            }

            // The main menu sets yesAction to 0x1c, so this text is only shown if some other
            // caller sets 5.
            switch (this.yesAction) {
                case 5:
                    if (this.frameAnim.getSequence() != 2) {
                        this.frameAnim.setSequence(2);
                    }
                    this.frameAnim.paintAndAdvance(this.g, 120, 290);
                    drawScrollingText(this.g, "确定退出游戏并打开互联网?", 20, 213, 200, 60, game.sceneTicks, 0xFFFF);
                    break;
            }
        }
    }


    // 难度选择
    private void drawDifficultyMenu() {
        // 加载图片
        Draw.drawImage(this.g, this.background, 0, 0, 0);
        // 菜单返回按钮
        if (this.okButton != null) {
            Draw.drawImage(this.g, this.okButton, 0, 320 - this.okButton.getHeight(), 0);
        }
        Draw.drawImage(this.g, this.backButton, 240 - this.backButton.getWidth(), 320 - this.okButton.getHeight(), 0);
        // 激光笔
        this.laserPointAnim.paintAndAdvance(this.g, 86, 174);
        // The list appears after tick 6 and disappears once a choice locks it. Items sit 24 px
        // apart from y 142, and the cursor follows selectedItem from y 132.
        if (game.sceneTicks > 6 && !this.menuLocked) {
            // 菜单列表
            Draw.drawImage(this.g, this.difficultyList, 86, 140, 0);
            // 菜单项
            // 简单
            Draw.drawImage(this.g, this.easyImage, 133, 142, 0);
            // 普通
            Draw.drawImage(this.g, this.normalImage, 133, 166, 0);
            // 困难
            Draw.drawImage(this.g, this.hardImage, 133, 190, 20);
            // 菜单游标
            Draw.drawImage(this.g, this.cursorImage, 113, 132 + game.selectedItem * 24, 0);

            // Until any difficulty is cleared, hard shows a lock icon. When the cursor is on hard,
            // an unlock hint also appears under the frame. update ignores a confirm on hard in
            // that state.
            if (!game.progress.isCampaignCleared()) {

                Draw.drawImage(this.g, this.lockImage, 217, 190, 20);

                if (game.selectedItem == 2) {
                    if (this.frameAnim.getSequence() != 2) {
                        this.frameAnim.setSequence(2);
                    }
                    // 动画帧
                    this.frameAnim.paintAndAdvance(this.g, 120, 290);
                    // 解锁说明
                    drawScrollingText(this.g, "你需要在任意难度通关才能打开此模式", 20, 213, 200, 60, game.sceneTicks, 0xFFFF);
                }
            }

        }
    }

    /**
     * Purchase screen for scene 18, driven by ResolverTask.resultCode. A code of 4 shows a wrapped
     * wait notice and hides the soft-key labels. 1 shows a success line, 2 and 3 a failure line,
     * and any other value the first page of the info text. The title and labels are outlined text
     * over a black screen.
     */
    private void drawPurchaseResult() {
        Draw.fillRect(this.g, 0, 0, 240, 320, 0);

        if (ResolverTask.resultCode == 4) {
            String[] texts = GameUtil.wrapText("正在发送短信，请稍后。请不要退出游戏，也不需要回复短信收件箱中的短信，否则无法正常开启游戏", GameConfig.font, 220);
            for (int i = 0; i < texts.length; i++) {
                Draw.drawText(this.g, texts[i], 120, 60 + i * GameConfig.lineHeight, 0xFFFFFF, 33);
            }
        } else if (ResolverTask.resultCode != 2 && ResolverTask.resultCode != 3) {
            if (ResolverTask.resultCode == 1) {
                Draw.drawText(this.g, "购买成功!", 120, 160, 0xFFFFFF, 33);
            } else {
                this.game.pageIndex = 0;
                // The argument reaches drawTextLines as an anchor. 9 matches none of its cases, so
                // the text is drawn unshifted at the panel position.
                this.drawTextLines(9);
            }
        } else {
            Draw.drawText(this.g, "购买失败!", 120, 160, 0xFFFFFF, 33);
        }

        Draw.drawOutlinedText(this.g, "开启关卡", 120, 12, 0xFFFFFF, 0, 17);
        if (ResolverTask.resultCode != 4) {
            Draw.drawOutlinedText(this.g, "确定", 2, 320 - GameConfig.lineHeight - 2, 0xF1F33A, 0x833828, 0);
            Draw.drawOutlinedText(this.g, "返回", 238, 320 - GameConfig.lineHeight - 2, 0xF1F33A, 0x833828, 24);
        }

    }

    /**
     * Same layout for scene 29. Only the anchor passed for the info page differs.
     */
    private void drawPurchaseResultAlt() {
        Draw.fillRect(this.g, 0, 0, 240, 320, 0);

        if (ResolverTask.resultCode == 4) {
            String[] texts = GameUtil.wrapText("正在发送短信，请稍后。请不要退出游戏，也不需要回复短信收件箱中的短信，否则无法正常开启游戏", GameConfig.font, 220);
            for (int i = 0; i < texts.length; i++) {
                Draw.drawText(this.g, texts[i], 120, 60 + i * GameConfig.lineHeight, 0xFFFFFF, 33);
            }
        } else if (ResolverTask.resultCode != 2 && ResolverTask.resultCode != 3) {
            if (ResolverTask.resultCode == 1) {
                Draw.drawText(this.g, "购买成功!", 120, 160, 0xFFFFFF, 33);
            } else {
                this.game.pageIndex = 0;
                // 4 also matches no anchor case in drawTextLines, so both offsets stay 0.
                this.drawTextLines(4);
            }
        } else {
            Draw.drawText(this.g, "购买失败!", 120, 160, 0xFFFFFF, 33);
        }

        Draw.drawOutlinedText(this.g, "开启关卡", 120, 12, 0xFFFFFF, 0, 17);
        if (ResolverTask.resultCode != 4) {
            Draw.drawOutlinedText(this.g, "确定", 2, 320 - GameConfig.lineHeight - 2, 0xF1F33A, 0x833828, 0);
            Draw.drawOutlinedText(this.g, "返回", 238, 320 - GameConfig.lineHeight - 2, 0xF1F33A, 0x833828, 24);
        }

    }

    //[用于画面转场效果]
    private void startTransition(int type, boolean reverse) {
        // Starts either half of an effect from frame 0, and tick then advances it. Each type sets
        // only the sizes its drawing reads. An unknown type keeps the earlier sizes, and
        // drawTransition draws nothing for it.
        this.transitionType = (byte) type;

        this.transitionReverse = reverse;
        this.transitioning = true;
        this.transitionFrame = 0;

        switch (type) {
            case 1:
                // 横纹
                this.transitionLength = 8;
                this.rowHeight = 16;
                this.rowStep = 2;
                this.transitionIndex = 0;
                return;

            case 2:
                // 竖纹
                this.transitionLength = 8;
                this.columnWidth = 16;
                this.columnStep = 2;
                this.transitionIndex = 0;
                return;

            case 3: //横纹（逐条）
                // 13 frames: the last of the ten rows starts at frame 9 and needs 4 more to reach
                // 32 px.
                this.transitionLength = 13;
                this.rowHeight = 32;
                this.rowStep = 8;
                this.transitionIndex = 0;
                return;

            case 4: //竖纹（逐条）
                // 12 frames: the last of the eight columns starts at frame 7 and needs 5 more to
                // reach 30 px.
                this.transitionLength = 12;
                this.columnWidth = 30;
                this.columnStep = 6;
                this.transitionIndex = 0;
                return;
            case 5:
                //矩陣
                this.transitionLength = 10;
                this.columnWidth = 24;
                this.columnStep = 3;
                this.rowHeight = 32;
                this.rowStep = 4;
                this.transitionIndex = 0;
                return;
            case 6:
                //渐变
                this.transitionLength = 15;
                this.transitionIndex = 0;
                break;
        }
    }

    /**
     * Draws one frame for GameManager.lastEvent on a black screen, then the transition on top. The
     * shared font is set only when it differs from the current one.
     */
    public final void paint(Graphics g2) {
        this.g = g2;
        if (this.g.getFont() != GameConfig.font) {
            this.g.setFont(GameConfig.font);
        }

        // 清空背景
        Draw.fillRect(this.g, 0, 0, 240, 320, 0);
        // The early return also skips drawTransition, and tick stands still while paused.
        if (this.paused) {
            Draw.drawText(this.g, "按任意键继续", 5, 5, 0xFFFFFF, 20);
            return;
        }
        switch (GameManager.lastEvent) {
            case 0:
                // Logo phases 0 and 1 show a logo centred on white. Phase 2 waits for the sound
                // choice. Phase 3, set by that choice, switches to the CG scene from within paint.
                switch (this.introPhase) {
                    case 0:
                        Draw.fillRect(this.g, 0, 0, 240, 320, 0xffffff);
                        Draw.drawImage(this.g, this.logoMain, 120, 160, 3);
                        break;

                    case 1:
                        Draw.fillRect(this.g, 0, 0, 240, 320, 0xffffff);
                        Draw.drawImage(this.g, this.logoCompany, 120, 160, 3);
                        break;
                    case 2:
                        // 游戏标识
                        Draw.drawImage(this.g, this.coverLogo, 120, 50, 17);
                        Draw.drawImage(this.g, this.soundAskImage, 120, 320, 33);
                        break;
                    case 3:
                        this.unloadScene((byte) 0);
                        this.changeScene((byte) 1);
                        break;
                }
                break;

            case 1:
                // The CG advances once per paint, not once per tick.
                this.cgPlayer.draw(this.g);
                this.cgPlayer.update();
                // After 30 ticks, "press any key" is shown, but hidden on every fifth tick so that
                // it blinks. keyPromptShown turns on at the same point, and only then does a key
                // leave the CG.
                if (game.sceneTicks >= 30 && game.sceneTicks % 5 != 0) {
                    Draw.drawImage(this.g, this.pressAnyKeyImage, 120 - this.pressAnyKeyImage.getWidth() / 2, 270, 0);
                }
                break;
            case 2:
                if (this.background != null) {
                    Draw.drawImage(this.g, this.background, 0, 0, 0);
                }
                if (this.okButton != null) {
                    // 底部按钮
                    Draw.drawImage(this.g, this.okButton, 0, 320 - this.okButton.getHeight(), 0);
                }

                this.laserPointAnim.paintAndAdvance(this.g, 86, 174);

                if (game.sceneTicks > 6) {

                    // Once the menu is locked, the list and items are hidden and only the laser is
                    // left to play its exit sequence.
                    if (!this.menuLocked) {
                        // 菜单列表
                        Draw.drawImageRegion(this.g, this.coverList, 86, 170 - this.coverList.getHeight() / 2 - 13, 0, 0, this.coverList.getWidth(), this.coverList.getHeight(), (byte) 0, 0);
                        // 菜单项
                        for (int i = 0; i < this.coverImages.length; ++i) {
                            // Six items from y 90, 24 px apart. The cursor at y 80 + 24 ×
                            // selectedItem sits 10 px above its item.
                            Draw.drawImage(this.g, this.coverImages[i], 140, 90 + i * 24, 0);
                        }

                        // 菜单游标
                        Draw.drawImage(this.g, this.cursorImage, 113, 80 + game.selectedItem * 24, 0);
                    }
                }
                break;
            // 单机模式 & 挑战模式
            case 3:
                // 加载图片
                Draw.drawImage(this.g, this.background, 0, 0, 0);
                {
                    // 菜单返回按钮
                    Draw.drawImage(this.g, this.okButton, 0, 320 - this.okButton.getHeight(), 0);
                    Draw.drawImage(this.g, this.backButton, 240 - this.backButton.getWidth(), 320 - this.okButton.getHeight(), 0);
                    // 激光笔
                    this.laserPointAnim.paintAndAdvance(this.g, 86, 174);

                    // The play-menu list shows after tick 6 while the menu is unlocked, with its
                    // two items at y 142 and 166.
                    if (game.sceneTicks > 6) {
                        if (!this.menuLocked) {
                            // 菜单列表
                            Draw.drawImage(this.g, this.menuList, 86, 140, 0);
                            // 菜单项
                            // 普通
                            Draw.drawImage(this.g, this.battleModeImage, 139, 142, 0);
                            // 挑战模式
                            Draw.drawImage(this.g, this.challengeModeImage, 139, 166, 0);
                            // 菜单游标
                            Draw.drawImage(this.g, this.cursorImage, 113, 132 + game.selectedItem * 24, 0);
                        }
                    }
                }
                break;

            case 4:
                // 加载图片
                Draw.drawImage(this.g, this.background, 0, 0, 0);
                // 菜单返回按钮
                Draw.drawImage(this.g, this.okButton, 0, 320 - this.okButton.getHeight(), 0);
                Draw.drawImage(this.g, this.backButton, 240 - this.backButton.getWidth(), 320 - this.okButton.getHeight(), 0);
                // 激光笔
                this.laserPointAnim.paintAndAdvance(this.g, 86, 174);

                if (game.sceneTicks > 6 && !this.menuLocked) {
                    // 菜单列表
                    Draw.drawImage(this.g, this.menuList, 86, 140, 0);
                    // 菜单项
                    // 普通
                    Draw.drawImage(this.g, this.battleScoreImage, 133, 142, 0);
                    // 挑战模式
                    Draw.drawImage(this.g, this.challengeScoreImage, 133, 166, 0);

                    // 菜单游标
                    Draw.drawImage(this.g, this.cursorImage, 113, 132 + game.selectedItem * 24, 0);
                }
                break;

            case 5:
                // 加载图片
                Draw.drawImage(this.g, this.background, 0, 0, 0);
                {
                    // 菜单返回按钮
                    Draw.drawImage(this.g, this.okButton, 0, 320 - this.okButton.getHeight(), 0);
                    Draw.drawImage(this.g, this.backButton, 240 - this.backButton.getWidth(), 320 - this.okButton.getHeight(), 0);

                    // 动画帧
                    this.frameAnim.paintAndAdvance(this.g, 120, 320 - this.okButton.getHeight() - 20);
                }
                break;
            // Battle drawing belongs wholly to GameWorld.
            case 6:
                battle.render(this.g);
                break;
            case 7:
                // 状态的颜色
                int color = this.g.getColor();
                this.g.setColor(0xffffff);
                this.g.drawString("ChallengeMode" + "(Working in progress~~)", 5, 5, 0);
                this.g.drawString("Game.count = " + this.game.sceneTicks, 5, 15, 0);

                // 改回原来的颜色
                this.g.setColor(color);

                break;
            case 8:
                this.drawWorldMap();
                break;

            case 10:
                // 状态的颜色
                int color2 = this.g.getColor();
                this.g.setColor(0xffffff);
                this.g.drawString("Menu" + "(Working in progress~~)", 5, 5, 0);
                this.g.drawString("Game.count = " + this.game.sceneTicks, 5, 15, 0);
                this.g.drawString("Game.index = " + this.game.selectedItem, 5, 25, 0);
                this.g.drawString("Game.menuItemNumber = " + this.game.itemCount, 5, 35, 0);

                // 改回原来的颜色
                this.g.setColor(color2);
                break;

            case 11:
                // 加载图片
                Draw.drawImage(this.g, this.background, 0, 0, 0);
                {
                    // 菜单返回按钮
                    Draw.drawImage(this.g, this.backButton, 240 - this.backButton.getWidth(), 320 - this.okButton.getHeight(), 0);

                    // 动画帧
                    this.frameAnim.paintAndAdvance(this.g, 120, 320 - this.okButton.getHeight() - 20);
                    // 选项标题
                    Draw.drawImage(this.g, this.optionsTitle, 120, 87, 17);
                    // 游戏选项
                    switch (this.game.selectedItem) {
                        // With row 0 selected, the sound line gets angle-bracket markers. Instant
                        // help shows as on when isInstantHelpOff is false.
                        case 0:
                            // 背景音乐
                            if (this.game.musicOn) {
                                Draw.drawText(this.g, "< 声音 : 开 >", 120, 132, 0xFFFF, 17);
                            } else {
                                Draw.drawText(this.g, "< 声音 : 关 >", 120, 132, 0xFFFF, 17);
                            }

                            // 即时帮助
                            if (!game.progress.isInstantHelpOff()) {
                                Draw.drawText(this.g, "即时帮助 : 开", 120, 172, 0xFFFF, 17);
                            } else {
                                Draw.drawText(this.g, "即时帮助 : 关", 120, 172, 0xFFFF, 17);
                            }
                            break;

                        case 1:
                            // 背景音乐
                            if (this.game.musicOn) {
                                Draw.drawText(this.g, "声音 : 开", 120, 132, 0xFFFF, 17);
                            } else {
                                Draw.drawText(this.g, "声音 : 关", 120, 132, 0xFFFF, 17);
                            }

                            // 即时帮助
                            if (!game.progress.isInstantHelpOff()) {
                                Draw.drawText(this.g, "< 即时帮助 : 开 >", 120, 172, 0xFFFF, 17);
                            } else {
                                Draw.drawText(this.g, "< 即时帮助 : 关 >", 120, 172, 0xFFFF, 17);
                            }
                            break;
                    }
                }
                break;

            case 12: {
                this.drawHelpScreen();
            }
            break;

            case 13: {
                this.drawAboutScreen();
            }
            break;

            // Battle score table, laid out 20 px lower than scene 15, with rows from y 165. The
            // loop runs challengeScores.length rows and reads scores[j] for each value.
            case 14:
                // 加载图片
                Draw.drawImage(this.g, this.background, 0, 0, 0);
                {
                    // 菜单返回按钮
                    Draw.drawImage(this.g, this.backButton, 240 - this.backButton.getWidth(), 320 - this.okButton.getHeight(), 0);

                    // 动画帧
                    this.frameAnim.paintAndAdvance(this.g, 120, 320 - this.okButton.getHeight());
                    // 日常战斗模式场景标签
                    Draw.drawImage(this.g, this.battleScoreImage, 120, 106, 17);

                    // 排名标签
                    Draw.drawImage(this.g, this.rankImage, 60, 140, 17);
                    // 得分标签
                    Draw.drawImage(this.g, this.scoreImage, 160, 140, 17);
                    // 战斗模式玩家排名以及分数
                    for (int j = 0; j < game.progress.challengeScores.length; j++) {
                        // 排名
                        Draw.drawNumber(this.g, this.numberImage, j + 1, 60, 165 + 25 * j, 13, 17, 3, false, 17);
                        // 分数
                        Draw.drawNumber(this.g, this.numberImage, game.progress.scores[j], 160, 165 + 25 * j, 13, 17, 3, false, 17);
                    }
                }
                break;

            case 15: {
                this.drawScoreList();
            }
            break;

            case 16: {
                this.drawLoadingProgress();
            }
            break;

            case 18: {
                this.drawPurchaseResult();
            }
            break;

            case 19:
                drawInfoScroll();
                break;
            // 初次任务模式选择
            case 20:
                // Continue-or-restart menu. Every image is checked for null before drawing, and
                // the list appears after tick 6 while the menu is unlocked.
                if (background != null) {
                    // 菜单背景
                    Draw.drawImage(this.g, this.background, 0, 0, 0);
                }
                if (this.okButton != null) {
                    // 菜单返回按钮
                    Draw.drawImage(this.g, this.okButton, 0, 320 - this.okButton.getHeight(), 0);
                }
                if (this.backButton != null) {
                    Draw.drawImage(this.g, this.backButton, 240 - this.backButton.getWidth(), 320 - this.okButton.getHeight(), 0);
                }
                if (this.laserPointAnim != null) {
                    // 激光笔
                    this.laserPointAnim.paintAndAdvance(this.g, 86, 174);
                }
                if (game.sceneTicks > 6 && !this.menuLocked) {
                    // 菜单列表
                    Draw.drawImage(this.g, this.menuList, 86, 140, 0);
                    // 菜单项
                    // 重新开始
                    Draw.drawImage(this.g, this.restartImage, 139, 142, 0);
                    // 继续游戏
                    Draw.drawImage(this.g, this.continueImage, 139, 166, 0);

                    // 菜单游标
                    Draw.drawImage(this.g, this.cursorImage, 113, 132 + game.selectedItem * 24, 0);
                }
                break;

            case 21: {
                this.drawExitConfirm();
            }
            break;

            case 24: {
                this.drawDifficultyMenu();
            }
            break;

            case 25:
                // 版权信息
                Draw.drawImage(this.g, this.copyrightImage, 0, 0, 20);
                break;
            // Notice shown after the credits when progress is completed. Any key in update returns
            // to the main menu.
            case 26: {
                Draw.drawText(this.g, "挑战模式开启！", 120, 50, 0xffffff, 17);
                Draw.drawText(this.g, "地狱难度开启！", 120, 150, 0xffffff, 17);
                Draw.drawText(this.g, "按任意键继续", 120, 320, 0xffffff, 33);
                break;
            }
            case 27:
                // Story pages. Each page draws its image, and its caption scrolls up from below
                // the box. When sceneTicks equals the caption's cycle length, the page turns by
                // itself, resetting sceneTicks and textFinished.
                switch (this.introStage) {
                    case 0: {
                        Draw.drawImage(this.g, this.cgImage1, 0, 35, 0x14);
                        int cycleLength = drawPromptText(this.g, this.storyText1, 6, 225, 226, 90, game.sceneTicks, 0xffffff);
                        if (cycleLength == game.sceneTicks) {
                            this.introStage = 1;
                            game.sceneTicks = 0;
                            textFinished = false;
                        }
                    }
                    break;

                    case 1: {
                        Draw.drawImage(this.g, this.cgImage2, 0, 35, 0x14);
                        int cycleLength = drawPromptText(this.g, this.storyText2, 6, 225, 226, 90, game.sceneTicks, 0xffffff);
                        if (cycleLength == game.sceneTicks) {
                            this.introStage = 2;
                            game.sceneTicks = 0;
                            textFinished = false;
                        }
                    }
                    break;

                    case 2: {
                        Draw.drawImage(this.g, this.cgImage3, 0, 35, 0x14);
                        int cycleLength = drawPromptText(this.g, this.storyText3, 6, 225, 226, 90, game.sceneTicks, 0xffffff);
                        if (cycleLength == game.sceneTicks) {
                            // The last page hands over to the loading screen, with the world map
                            // as its target.
                            this.requestScene((byte) 16);
                            this.nextScene = 8;
                            this.previousScene = GameManager.lastEvent;
                            game.sceneTicks = 0;
                            textFinished = false;
                        }
                        // The skip button is drawn only for a saved campaign.
                        if (game.progress.isSaved()) {
                            Draw.drawImage(this.g, this.skipButton, 240, 320, 0x28);
                        }
                    }
                    break;
                }

                // drawPromptText sets textFinished during this same paint, so the prompt appears
                // on the frame in which the caption completes.
                if (textFinished) {
                    this.pressFiveAnim.paintAndAdvance(this.g, 120, 310);
                }

                break;

            // Exit screen: three promo lines centred on y 160, one lineHeight apart, and soft-key
            // labels at x 30 and 210 near the bottom.
            case 28: {
                Draw.fillRect(this.g, 0, 0, 240, 320, 0);
                Draw.drawImage(this.g, this.exitBackImage, 120, 160, 3);

                Draw.drawOutlinedText(this.g, "更多精彩游戏", 120, 160 - GameConfig.lineHeight, 0xF1F33A, 0x833828, 17);
                Draw.drawOutlinedText(this.g, "尽在游戏频道", 120, 160, 0xF1F33A, 0x833828, 17);
                Draw.drawOutlinedText(this.g, "wap.games.example", 120, 160 + GameConfig.lineHeight, 0xF1F33A, 0x833828, 17);

                Draw.drawOutlinedText(this.g, "确定", 30, 290, 0xF1F33A, 0x833828, 17);
                Draw.drawOutlinedText(this.g, "退出", 210, 290, 0xF1F33A, 0x833828, 17);

            }
            break;

            case 29: {
                this.drawPurchaseResultAlt();

            }
            break;
        }
        // 画面渐变效果
        this.drawTransition();

    }

    // 按锚点绘制当前页的说明文字
    private void drawTextLines(int alignment) {
        // Draws up to maxRows lines of the current info page from scrollOffset, at the manager's
        // panel position shifted by the anchor. Anchor values are sums of the MIDP Graphics
        // constants: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16 and BOTTOM 32. A value with no
        // case leaves both shifts at 0, the same as 20, LEFT | TOP.
        int offsetX = 0;
        int offsetY = 0;
        int lineCount;
        // lineCount is capped at maxRows, so vertical centring uses the height of the visible
        // block. Example: maxRows 8, 12 lines, lineHeight 16 and anchor 3 give offsetY = -(128 >>
        // 1) = -64.
        if (this.game.infoLines[this.game.pageIndex].length > this.game.maxRows) {
            lineCount = this.game.maxRows;
        } else {
            lineCount = this.game.infoLines[this.game.pageIndex].length;
        }
        switch (alignment) {
            case 3:
                offsetX = 0 - (this.game.textWidth >> 1);
                offsetY = 0 - (GameConfig.lineHeight * lineCount >> 1);
                break;

            case 6:
                offsetY = 0 - (GameConfig.lineHeight * lineCount >> 1);
                break;

            case 10:
                offsetX = 0 - this.game.textWidth;
                offsetY = 0 - (GameConfig.lineHeight * lineCount >> 1);
                break;

            case 17:
                offsetX = 0 - (this.game.textWidth >> 1);
                break;

            case 24:
                offsetX = 0 - this.game.textWidth;
                break;

            case 33:
                offsetX = 0 - (this.game.textWidth >> 1);
                offsetY = 0 - GameConfig.lineHeight * lineCount;
                break;

            case 36:
                offsetY = 0 - GameConfig.lineHeight * lineCount;
                break;

            case 40:
                offsetX = 0 - this.game.textWidth;
                offsetY = 0 - GameConfig.lineHeight * lineCount;
                break;
        }

        // The loop stops at the end of the visible window or of the page. The loading screen (16)
        // draws white text, and every other scene draws cyan 0xFFFF.
        for (int i = this.game.scrollOffset; i < this.game.scrollOffset + this.game.maxRows && i < this.game.infoLines[this.game.pageIndex].length; i++) {
            if (GameManager.lastEvent != 16) {
                Draw.drawText(this.g, this.game.infoLines[this.game.pageIndex][i], offsetX + this.game.panelX, offsetY + this.game.panelY + (i - this.game.scrollOffset) * GameConfig.lineHeight, 0xFFFF, 0);
            } else {
                Draw.drawText(this.g, this.game.infoLines[this.game.pageIndex][i], offsetX + this.game.panelX, offsetY + this.game.panelY + (i - this.game.scrollOffset) * GameConfig.lineHeight, 0xFFFFFF, 0);
            }

        }
    }

    // 触屏软键
    private void handleTouchButtons() {
        // 虚拟左右软键
        if (GameUtil.inRect(this.pointerX, this.pointerY, 0, 295, 40, 35)) {
            // The bottom-left and bottom-right 40 by 35 areas act as the left and right soft keys,
            // -6 and -7.
            this.pendingKey = -6;
        } else if (GameUtil.inRect(this.pointerX, this.pointerY, 200, 295, 40, 35)) {
            this.pendingKey = -7;
        }
    }

    //以下三类按键状态
    public final void setPendingKey(int keyCode) {
        // Only the latest press survives until update runs.
        this.pendingKey = keyCode;
    }

    /**
     * A release is forwarded only in battle, where it stops movement.
     */
    public final void setPendingReleasedKey(int keyCode) {
        this.pendingReleasedKey = keyCode;
    }

    public final void setPointerDown(int x, int y) {
        this.pointerX = x;
        this.pointerY = y;
    }

    /**
     * Stores the point the same way as a press, so update also treats a release as a touch.
     */
    public final void setPointerUp(int x, int y) {
        this.pointerX = x;
        this.pointerY = y;
    }

    /**
     * Consumes the buffered input once per call. During a transition everything is dropped. While
     * paused, any key or touch resumes. Otherwise touches become key codes in a few scenes, and
     * the key is dispatched by scene and then cleared. Keys are MIDP codes: -1 to -4 are up, down,
     * left and right, -5 fire, -6 and -7 the soft keys, and 50, 52, 53, 54 and 56 the digits 2, 4,
     * 5, 6 and 8.
     */
    public final void update() {
        if (this.transitioning && !this.paused) {
            this.pendingKey = 0;
            this.pendingReleasedKey = 0;

            this.pointerX = 0;
            this.pointerY = 0;
            return;
        }
        if (this.paused) {
            // A touch anywhere becomes -5 so that it can unpause.
            if (this.pointerX != 0 && this.pointerY != 0) {
                if (GameUtil.inRect(this.pointerX, this.pointerY, 0, 0, 240, 320)) {
                    this.pendingKey = -5;
                }
                this.pointerX = 0;
                this.pointerY = 0;
            }
            // The resuming key is swallowed and does not act on the scene. Music resumes only if
            // it is enabled.
            if (this.pendingKey != 0) {
                this.paused = false;
                if (this.game.musicOn) {
                    this.game.resumeMusic((byte) 1);
                }
                this.pendingKey = 0;
                return;
            }
        } else {
            // Touch mapping: the logo scene uses the soft-key corners for the sound choice, the CG
            // scene treats any point as fire, and the purchase scenes use the soft-key corners.
            // Other scenes ignore touches.
            if (this.pointerX != 0 && this.pointerY != 0) {
                switch (GameManager.lastEvent) {
                    case 0:
                        // 声音询问
                        if (GameUtil.inRect(this.pointerX, this.pointerY, 0, 295, 40, 35)) {
                            this.pendingKey = -6;
                        } else if (GameUtil.inRect(this.pointerX, this.pointerY, 200, 295, 40, 35)) {
                            this.pendingKey = -7;
                        }
                        break;

                    case 1:
                        if (GameUtil.inRect(this.pointerX, this.pointerY, 0, 0, 240, 320)) {
                            this.pendingKey = -5;
                        }
                        break;

                    case 18:
                        this.handleTouchButtons();
                        break;

                    case 29:
                        this.handleTouchButtons();
                        break;
                }
                this.pointerX = 0;
                this.pointerY = 0;
            }
            if (this.pendingKey != 0) {
                switch (GameManager.lastEvent) {
                    case 0:
                        // 声音询问
                        if (this.introPhase == 2) {
                            // Only phase 2 accepts the choice. Both keys set phase 3 and start the
                            // fade directly in its uncovering half, so paint switches to the CG
                            // under a black overlay that lightens to nothing over 15 frames.
                            switch (this.pendingKey) {
                                case -7:
                                    // 关闭声音
                                    this.introPhase = 3;
                                    this.game.musicOn = false;
                                    this.game.soundOn = false;
                                    this.startTransition(6, true);
                                    break;

                                case -6:
                                    // 开启声音
                                    this.introPhase = 3;
                                    this.game.musicOn = true;
                                    this.game.soundOn = true;
                                    this.startTransition(6, true);
                                    break;
                            }
                        }
                        break;

                    case 1:
                        // tick sets keyPromptShown once sceneTicks has passed 30. Before that,
                        // keys on the CG do nothing.
                        if (this.game.keyPromptShown) {
                            // 按任意键转到游戏主菜单界面
                            this.requestScene((byte) 2);
                        }
                        break;

                    case 2:
                        // Main-menu input: a confirm locks the menu and plays laser sequence 3,
                        // and tick carries out the choice once lockTimer reaches 7. Up and down
                        // move without locking. This menu has no back key, so backChosen is
                        // cleared.
                        if (game.sceneTicks > 6 && !this.menuLocked) {
                            switch (this.pendingKey) {
                                // 左键或5键
                                case -6:
                                case -5:
                                case 53:
                                    this.backChosen = false;
                                    if (!menuLocked) {
                                        menuLocked = true;
                                    }
                                    this.laserPointAnim.setSequence(3);
                                    break;

                                // 下键
                                case -2:
                                case 56:
                                    // Up and down wrap around within game.itemCount items.
                                    if (this.game.selectedItem < this.game.itemCount - 1) {
                                        ++this.game.selectedItem;
                                    } else {
                                        this.game.selectedItem = 0;
                                    }
                                    break;

                                // 上键
                                case -1:
                                case 50:
                                    if (this.game.selectedItem > 0) {
                                        --this.game.selectedItem;
                                    } else {
                                        this.game.selectedItem = (byte) (this.game.itemCount - 1);
                                    }
                                    break;
                            }
                        }
                        break;

                    case 3:
                        if (game.sceneTicks > 6 && !this.menuLocked) {
                            // Play menu: right soft locks with backChosen set, so tick returns to
                            // the main menu. Both items confirm the same way, and tick tells them
                            // apart by selectedItem.
                            switch (this.pendingKey) {
                                // 右软键
                                case -7:

                                    if (!this.backChosen) {
                                        this.backChosen = true;
                                    }

                                    if (!menuLocked) {
                                        menuLocked = true;
                                    }
                                    this.laserPointAnim.setSequence(3);
                                    break;

                                // 左键或5键
                                case -6:
                                case -5:
                                case 53:
                                    if (this.game.selectedItem == 1) {
                                        this.backChosen = false;
                                        if (!menuLocked) {
                                            menuLocked = true;
                                        }
                                        this.laserPointAnim.setSequence(3);
                                    } else {
                                        this.backChosen = false;
                                        if (!menuLocked) {
                                            menuLocked = true;
                                        }
                                        this.laserPointAnim.setSequence(3);
                                    }
                                    break;

                                // 下键
                                case -2:
                                case 56:
                                    if (this.game.selectedItem < this.game.itemCount - 1) {
                                        ++this.game.selectedItem;
                                    } else {
                                        this.game.selectedItem = 0;
                                    }
                                    break;

                                // 上键
                                case -1:
                                case 50:
                                    if (this.game.selectedItem > 0) {
                                        --this.game.selectedItem;
                                    } else {
                                        this.game.selectedItem = (byte) (this.game.itemCount - 1);
                                    }
                                    break;
                            }
                        }
                        break;

                    case 4:
                        if (game.sceneTicks > 6 && !this.menuLocked) {

                            // Rank menu: the same lock pattern as the play menu.
                            switch (this.pendingKey) {
                                // 右软键
                                case -7:

                                    if (!this.backChosen) {
                                        this.backChosen = true;
                                    }

                                    if (!menuLocked) {
                                        menuLocked = true;
                                    }
                                    this.laserPointAnim.setSequence(3);
                                    break;

                                // 左键或5键
                                case -6:
                                case -5:
                                case 53:
                                    this.backChosen = false;
                                    if (!menuLocked) {
                                        menuLocked = true;
                                    }
                                    this.laserPointAnim.setSequence(3);
                                    break;

                                // 下键
                                case -2:
                                case 56:
                                    if (this.game.selectedItem < this.game.itemCount - 1) {
                                        ++this.game.selectedItem;
                                    } else {
                                        this.game.selectedItem = 0;
                                    }
                                    break;

                                // 上键
                                case -1:
                                case 50:
                                    if (this.game.selectedItem > 0) {
                                        --this.game.selectedItem;
                                    } else {
                                        this.game.selectedItem = (byte) (this.game.itemCount - 1);
                                    }
                                    break;
                            }
                        }
                        break;

                    case 5:
                        // More-games screen: only right soft, which returns to the main menu at
                        // once without a transition.
                        switch (this.pendingKey) {
                            // 右软键返回主菜单
                            case -7:
                                this.changeScene((byte) 2);
                                break;
                        }
                        break;
                    case 6:
                        // All battle keys go to GameWorld.
                        this.battle.handleKey(this.pendingKey);
                        break;

                    case 7:
                        switch (this.pendingKey) {
                            // 右软键返回主菜单
                            case -7:
                                this.requestScene((byte) 2);
                                break;
                        }
                        break;

                    case 8:
                        // Map input waits for a still screen and tick 10, the same point at which
                        // the press-5 prompt appears. Right soft requests the main menu from any
                        // sub-state, and the switch below still sees the same key.
                        if (!this.shaking && game.sceneTicks >= 10) {
                            if (this.pendingKey == -7) {
                                requestScene((byte) 2);
                            }
                            switch (this.subState) {
                                case 0:
                                    // When handleKey returns false, the map switches to stage
                                    // selection and the seen flag is saved as record 4. While the
                                    // dialogue goes on, a confirm key resets sceneTicks, which
                                    // restarts the 3-tick text delay and the 10-tick key delay for
                                    // the next page.
                                    if (!this.openingTextList.handleKey(this.pendingKey)) {
                                        this.subState = 3;
                                        game.sceneTicks = 0;
                                        game.progress.setMapDialogueSeen(true);
                                        game.saveRecord((byte) 4);
                                    } else {
                                        switch (this.pendingKey) {
                                            case -6:
                                            case -5:
                                            case 53:
                                                game.sceneTicks = 0;
                                                break;
                                        }
                                    }
                                    break;

                                case 1:
                                    // A finished briefing sends the loading screen on to battle
                                    // with the selected stage.
                                    if (!this.briefingTextList.handleKey(this.pendingKey)) {
                                        // 切换到游戏部分
                                        this.requestScene((byte) 16);
                                        this.nextScene = 6;
                                        this.previousScene = GameManager.lastEvent;
                                        // 记录关卡ID
                                        this.battleStage = this.game.selectedItem;
                                        game.sceneTicks = 0;
                                    } else {
                                        switch (this.pendingKey) {
                                            case -6:
                                            case -5:
                                            case 53:
                                                game.sceneTicks = 0;
                                                break;
                                        }
                                    }
                                    break;
                                case 2:
                                    // A finished extra dialogue moves on to the opening dialogue.
                                    if (!this.extraTextList.handleKey(this.pendingKey)) {
                                        this.subState = 0;
                                        game.sceneTicks = 0;
                                    } else {
                                        switch (this.pendingKey) {
                                            case -6:
                                            case -5:
                                            case 53:
                                                game.sceneTicks = 0;
                                                break;
                                        }
                                    }
                                    break;
                                case 3:
                                    switch (this.pendingKey) {
                                        // 右软键->主菜单
                                        case -7:
                                            this.requestScene((byte) 2);
                                            this.game.sceneTicks = 0;
                                            break;

                                        // 确认选关
                                        case -6:
                                        case -5:
                                        case 53:
                                            // A stage that is not cleared, while the campaign is
                                            // below stage 8, shows its briefing first. Otherwise
                                            // it goes straight to battle.
                                            if (!game.progress.cleared[game.selectedItem] && game.progress.getStage() < 8) {
                                                this.subState = 1;
                                                game.sceneTicks = 0;
                                            } else {
                                                this.requestScene((byte) 16);
                                                this.nextScene = 6;
                                                this.previousScene = GameManager.lastEvent;
                                                // 记录关卡ID
                                                this.battleStage = this.game.selectedItem;
                                            }
                                            break;
                                        // Right, down, 6 and 8 move forward, and left, up, 4 and 2
                                        // move back. Both directions skip locked stages.
                                        case -4:
                                        case -2:
                                        case 54:
                                        case 56:
                                            // 世界地图选关下一关
                                            nextWorldStage();
                                            break;

                                        case -3:
                                        case -1:
                                        case 50:
                                        case 52:
                                            // 世界地图选关上一关
                                            prevWorldStage();
                                            break;
                                    }
                                    break;
                            }
                        }
                        break;

                    case 9:
                        switch (this.pendingKey) {
                            // 右软键返回主菜单
                            case -7:
                                this.requestScene((byte) 2);
                                break;
                        }
                        break;

                    // Placeholder menu: right soft returns to the main menu at once.
                    case 10:
                        switch (this.pendingKey) {
                            // 右软键返回主菜单
                            case -7:
                                this.changeScene((byte) 2);
                                break;
                        }
                        break;

                    case 11:
                        // Options: right soft leaves at once. Left and right flip the setting of
                        // the selected row, and up and down switch between the two rows.
                        switch (this.pendingKey) {
                            case -7:
                                this.changeScene((byte) 2);
                                break;

                            // 左右键切换选项
                            case -4:
                            case -3:
                            case 52:
                            case 54:
                                switch (this.game.selectedItem) {
                                    // 声音
                                    case 0:
                                        // Music switches at once through pause and resume and is
                                        // not saved here. Instant help is saved as record 5.
                                        if (this.game.musicOn) {
                                            this.game.pauseMusic((byte) 1);
                                            this.game.musicOn = false;
                                        } else {
                                            this.game.musicOn = true;
                                            this.game.resumeMusic((byte) 1);
                                        }
                                        break;

                                    // 即时帮助
                                    case 1:
                                        if (game.progress.isInstantHelpOff()) {
                                            game.progress.setInstantHelpOff(false);
                                        } else {
                                            game.progress.setInstantHelpOff(true);
                                        }
                                        game.saveRecord((byte) 5);
                                        break;
                                }
                                break;

                            // 上下键切换选项行
                            case -2:
                            case -1:
                            case 50:
                            case 56:
                                switch (this.game.selectedItem) {
                                    case 0:
                                        this.game.selectedItem = 1;
                                        break;
                                    case 1:
                                        this.game.selectedItem = 0;
                                        break;
                                }
                                break;
                        }

                        break;
                    case 12:
                        // Help paging wraps in both directions, and every page change returns to
                        // the top. Scrolling stays within 0 to lines - maxRows. Example: 12 lines
                        // and maxRows 8 allow offsets 0 to 4.
                        switch (this.pendingKey) {
                            // 右软键返回主菜单
                            case -7:
                                this.changeScene((byte) 2);
                                break;

                            // 右键
                            case -4:
                            case 54:
                                if (this.game.pageIndex < this.game.pageCount - 1) {
                                    ++this.game.pageIndex;
                                } else {
                                    this.game.pageIndex = 0;
                                }
                                this.game.scrollOffset = 0;
                                break;

                            // 左键
                            case -3:
                            case 52:
                                if (this.game.pageIndex > 0) {
                                    --this.game.pageIndex;
                                } else {
                                    this.game.pageIndex = this.game.pageCount - 1;
                                }
                                this.game.scrollOffset = 0;
                                break;

                            // 下键
                            case -2:
                            case 56:
                                if (this.game.scrollOffset < this.game.infoLines[this.game.pageIndex].length - this.game.maxRows) {
                                    ++this.game.scrollOffset;
                                }
                                break;

                            // 上键
                            case -1:
                            case 50:
                                if (this.game.scrollOffset > 0) {
                                    --this.game.scrollOffset;
                                }
                                break;
                        }
                        break;

                    case 13:
                        switch (this.pendingKey) {
                            // 右软键返回主菜单
                            case -7:
                                this.changeScene((byte) 2);
                                break;
                        }
                        break;

                    case 14:
                        // Both score tables return to the rank menu, not to the main menu.
                        switch (this.pendingKey) {
                            case -7:
                                this.changeScene((byte) 4);
                                break;
                        }
                        break;


                    case 15:
                        switch (this.pendingKey) {
                            case -7:
                                this.changeScene((byte) 4);
                                break;
                        }

                        break;

                    case 18:
                        // While resultCode is 4 the request is in progress and keys are ignored.
                        // With no result (0), right soft opens the shop, left soft starts a
                        // purchase, and the arrows page and scroll the info text as on the help
                        // screen.
                        if (ResolverTask.resultCode != 4) {
                            if (ResolverTask.resultCode == 0) {
                                switch (this.pendingKey) {

                                    case -7:
                                        this.game.openShop();
                                        GameManager.useFirstProduct = true;
                                        break;

                                    case -6:
                                        this.game.startPurchase();
                                        break;

                                    // Right
                                    case -4:
                                    case 54:
                                        if (this.game.pageIndex < this.game.pageCount - 1) {
                                            ++this.game.pageIndex;
                                        } else {
                                            this.game.pageIndex = 0;
                                        }
                                        this.game.scrollOffset = 0;
                                        break;

                                    // Left
                                    case -3:
                                    case 52:
                                        if (this.game.pageIndex > 0) {
                                            --this.game.pageIndex;
                                        } else {
                                            this.game.pageIndex = this.game.pageCount - 1;
                                        }
                                        this.game.scrollOffset = 0;
                                        break;

                                    // Down
                                    case -2:
                                    case 56:
                                        if (this.game.scrollOffset < this.game.infoLines[this.game.pageIndex].length - this.game.maxRows) {
                                            ++this.game.scrollOffset;
                                        }
                                        break;

                                    // Up
                                    case -1:
                                    case 50:
                                        if (this.game.scrollOffset > 0) {
                                            --this.game.scrollOffset;
                                        }
                                        break;
                                }
                            } else {
                                // Any confirm key dismisses a result, once checkPurchase has
                                // recorded a success (which goes on to scene 29); resultCode is
                                // cleared either way.
                                switch (this.pendingKey) {
                                    case -7:
                                    case -6:
                                    case -5:
                                    case 53:
                                        this.game.checkPurchase();
                                        if (ResolverTask.resultCode == 1) {

                                            this.requestScene((byte) 29);
                                        }
                                        ResolverTask.resultCode = 0;
                                        this.game.visible = false;
                                        break;
                                }
                            }
                        }
                        break;

                    case 20:

                        // Continue or restart: right soft locks with backChosen set, and tick
                        // turns that into a return to the play menu.
                        if (game.sceneTicks > 6 && !this.menuLocked) {
                            switch (this.pendingKey) {
                                // 右软键
                                case -7:
                                    this.backChosen = true;
                                    if (!menuLocked) {
                                        menuLocked = true;
                                    }
                                    this.laserPointAnim.setSequence(3);
                                    break;

                                // 左键或5键
                                case -6:
                                case -5:
                                case 53:
                                    if (!this.backChosen) {
                                        this.backChosen = false;
                                    }
                                    if (!menuLocked) {
                                        menuLocked = true;
                                    }
                                    this.laserPointAnim.setSequence(3);
                                    break;

                                // 下键
                                case -2:
                                case 56:
                                    if (this.game.selectedItem < this.game.itemCount - 1) {
                                        ++this.game.selectedItem;
                                    } else {
                                        this.game.selectedItem = 0;
                                    }
                                    break;

                                // 上键
                                case -1:
                                case 50:
                                    if (this.game.selectedItem > 0) {
                                        --this.game.selectedItem;
                                    } else {
                                        this.game.selectedItem = (byte) (this.game.itemCount - 1);
                                    }
                                    break;
                            }
                        }
                        break;

                    case 21:
                        // Yes/no screen: the same lock pattern. tick decides what each answer does
                        // from yesAction and returnScene.
                        if (game.sceneTicks > 6 && !this.menuLocked) {
                            switch (this.pendingKey) {
                                // 右软键
                                case -7:
                                    this.backChosen = true;
                                    if (!menuLocked) {
                                        menuLocked = true;
                                    }
                                    this.laserPointAnim.setSequence(3);
                                    break;

                                // 左键或5键
                                case -6:
                                case -5:
                                case 53:
                                    if (!this.backChosen) {
                                        this.backChosen = false;
                                    }
                                    if (!menuLocked) {
                                        menuLocked = true;
                                    }
                                    this.laserPointAnim.setSequence(3);
                                    break;

                                // 下键
                                case -2:
                                case 56:
                                    if (this.game.selectedItem < this.game.itemCount - 1) {
                                        ++this.game.selectedItem;
                                    } else {
                                        this.game.selectedItem = 0;
                                    }
                                    break;

                                // 上键
                                case -1:
                                case 50:
                                    if (this.game.selectedItem > 0) {
                                        --this.game.selectedItem;
                                    } else {
                                        this.game.selectedItem = (byte) (this.game.itemCount - 1);
                                    }
                                    break;
                            }
                        }
                        break;

                    case 24:
                        if (game.sceneTicks > 6 && !this.menuLocked) {
                            switch (this.pendingKey) {
                                // 右软键
                                case -7:
                                    if (!this.backChosen) {
                                        this.backChosen = true;
                                    }
                                    if (!menuLocked) {
                                        menuLocked = true;
                                    }
                                    this.laserPointAnim.setSequence(3);
                                    break;

                                // 左键或5键
                                case -6:
                                case -5:
                                case 53:
                                    // A confirm on hard does nothing until isCampaignCleared is
                                    // true, so the menu stays unlocked.
                                    if (this.game.selectedItem == 2) {
                                        // 困难难度需先解锁
                                        if (this.game.progress.isCampaignCleared()) {
                                            if (!this.backChosen) {
                                                this.backChosen = false;
                                            }
                                            if (!menuLocked) {
                                                menuLocked = true;
                                            }
                                            this.laserPointAnim.setSequence(3);
                                        }
                                    } else {
                                        if (!this.backChosen) {
                                            this.backChosen = false;
                                        }
                                        if (!menuLocked) {
                                            menuLocked = true;
                                        }
                                        this.laserPointAnim.setSequence(3);
                                    }

                                    break;

                                // 下键
                                case -2:
                                case 56:
                                    if (this.game.selectedItem < this.game.itemCount - 1) {
                                        ++this.game.selectedItem;
                                    } else {
                                        this.game.selectedItem = 0;
                                    }
                                    break;

                                // 上键
                                case -1:
                                case 50:
                                    if (this.game.selectedItem > 0) {
                                        --this.game.selectedItem;
                                    } else {
                                        this.game.selectedItem = (byte) (this.game.itemCount - 1);
                                    }
                                    break;
                            }
                        }
                        break;


                    case 25:
                        switch (this.pendingKey) {
                            case -7:
                                GameApp.instance.shutdown();
                                break;
                        }
                        break;

                    case 26:
                        // Any key leaves the unlock notice for the main menu.
                        this.requestScene((byte) 2);
                        break;

                    case 27:
                        // Key 5 turns the story page, but only after its caption has scrolled in.
                        // The last page goes to the loading screen with the map as its target.
                        switch (this.pendingKey) {
                            // 5键翻页
                            case -5:
                            case 53:
                                if (textFinished) {
                                    switch (this.introStage) {
                                        case 0: {
                                            this.introStage = 1;
                                            textFinished = false;
                                            game.sceneTicks = 0;
                                        }
                                        break;

                                        case 1: {
                                            this.introStage = 2;
                                            textFinished = false;
                                            game.sceneTicks = 0;
                                        }
                                        break;

                                        case 2: {
                                            this.requestScene((byte) 16);
                                            this.nextScene = 8;
                                            this.previousScene = GameManager.lastEvent;
                                            textFinished = false;
                                            game.sceneTicks = 0;
                                        }
                                        break;
                                    }
                                }
                                break;
                        }
                        break;

                    case 28:
                        // Exit screen: right soft quits. Left soft opens the link in siteUrl and
                        // then quits.
                        switch (this.pendingKey) {
                            case -7:
                                GameApp.instance.shutdown();
                                break;

                            case -6:
                                GameManager.openLink(siteUrl);
                                GameApp.instance.shutdown();
                                break;
                        }
                        break;

                    case 29:
                        // Scene 29 handles keys as scene 18 does, except for the dismiss branch
                        // below.
                        if (ResolverTask.resultCode != 4) {
                            if (ResolverTask.resultCode == 0) {
                                switch (this.pendingKey) {

                                    case -7:
                                        this.game.openShop();
                                        GameManager.useFirstProduct = true;
                                        break;

                                    case -6:
                                        this.game.startPurchase();
                                        break;

                                    // Right
                                    case -4:
                                    case 54:
                                        if (this.game.pageIndex < this.game.pageCount - 1) {
                                            ++this.game.pageIndex;
                                        } else {
                                            this.game.pageIndex = 0;
                                        }
                                        this.game.scrollOffset = 0;
                                        break;

                                    // Left
                                    case -3:
                                    case 52:
                                        if (this.game.pageIndex > 0) {
                                            --this.game.pageIndex;
                                        } else {
                                            this.game.pageIndex = this.game.pageCount - 1;
                                        }
                                        this.game.scrollOffset = 0;
                                        break;

                                    // Down
                                    case -2:
                                    case 56:
                                        if (this.game.scrollOffset < this.game.infoLines[this.game.pageIndex].length - this.game.maxRows) {
                                            ++this.game.scrollOffset;
                                        }
                                        break;

                                    // Up
                                    case -1:
                                    case 50:
                                        if (this.game.scrollOffset > 0) {
                                            --this.game.scrollOffset;
                                        }
                                        break;
                                }
                            } else {
                                switch (this.pendingKey) {
                                    case -7:
                                    case -6:
                                    case -5:
                                    case 53:
                                        // A success on scene 29 is recorded first, then calls
                                        // cancelPurchase, while any other result reopens the shop.
                                        this.game.checkPurchase();
                                        if (ResolverTask.resultCode == 1) {

                                            this.game.cancelPurchase();
                                        } else {
                                            this.game.openShop();
                                        }
                                        ResolverTask.resultCode = 0;
                                        break;
                                }
                            }
                        }
                        break;
                }
                // Cleared after every dispatch, so each key is acted on once.
                this.pendingKey = 0;
            }
            // Releases matter only in battle.
            if (this.pendingReleasedKey != 0) {

                switch (GameManager.lastEvent) {
                    case 6:
                        this.battle.stopMove(this.pendingReleasedKey);
                        break;
                }
                this.pendingReleasedKey = 0;
            }
        }
    }

    /**
     * Advances time by one step. The first call after GameManager.sceneStarted is cleared only
     * sets it. After that, while not paused, it runs the current scene's timer logic unless a
     * transition is running, then steps the transition. Frames count up to transitionLength + 1.
     * At the end of the covering half, GameManager.pendingScene is applied and the uncovering half
     * starts with the same type. At the end of the uncovering half, the effect state is reset.
     */
    public final void tick() {
        if (GameManager.sceneStarted) {
            if (this.paused) {
                return;
            }
            // Scene logic is skipped for the whole transition, so sceneTicks and lockTimer stand
            // still while the screen is covered or uncovering.
            if (!this.transitioning) {
                switch (GameManager.lastEvent) {
                    case 0:
                        // Each logo shows for 20 ticks. Phase 2 has no timer and waits for the
                        // sound choice.
                        if (this.introPhase < 2) {
                            // 演示时间
                            ++game.sceneTicks;

                            if (game.sceneTicks == 20) {

                                ++this.introPhase;

                                game.sceneTicks = 0;
                            }
                        }
                        break;

                    case 1:
                        if (game.sceneTicks > 30) {
                            this.game.keyPromptShown = true;
                        } else {
                            this.game.keyPromptShown = false;
                        }
                        ++game.sceneTicks;
                        break;

                    // 游戏主菜单界面
                    case 2:
                        // Laser intro: sequence 0 at tick 1 and 2 at tick 5, and paint shows the
                        // list after tick 6. After a lock, lockTimer 4 switches the laser back to
                        // sequence 1, and 7 carries out the choice.
                        if (game.sceneTicks == 1) {
                            this.laserPointAnim.setSequence(0);
                        }
                        if (game.sceneTicks == 5) {
                            this.laserPointAnim.setSequence(2);
                        }

                        if (this.menuLocked) {
                            ++this.lockTimer;
                        }
                        if (this.lockTimer == 4) {
                            this.laserPointAnim.setSequence(1);
                        }
                        if (this.lockTimer >= 7 && !this.backChosen) {
                            switch (this.game.selectedItem) {
                                case 0:
                                    // An unpaid game opens the purchase screen. This is the path
                                    // on which changeScene keeps the menu's images loaded.
                                    if (!game.paid) {
                                        this.game.currentStage = 0;
                                        this.changeScene((byte) 18);
                                        break;
                                    }
                                    this.changeScene((byte) 3);
                                    break;

                                case 1:
                                    this.changeScene((byte) 4);
                                    break;

                                // 游戏系统设定
                                case 2:
                                    this.changeScene((byte) 11);
                                    break;

                                case 3:
                                    this.changeScene((byte) 12);
                                    break;

                                case 4:
                                    this.changeScene((byte) 13);
                                    break;

                                case 5:
                                    this.changeScene((byte) 21);
                                    // Set after the scene change. drawExitConfirm and both
                                    // branches of scene 21 read these values on later frames.
                                    this.yesAction = 0x1c;
                                    this.returnScene = 0x2;
                                    break;
                            }
                        }

                        ++game.sceneTicks;
                        break;

                    // 单机模式与挑战模式
                    case 3:
                        if (game.sceneTicks == 1) {
                            this.laserPointAnim.setSequence(0);
                        }
                        if (game.sceneTicks == 5) {
                            this.laserPointAnim.setSequence(2);
                        }

                        if (this.menuLocked) {
                            ++this.lockTimer;
                        }
                        if (this.lockTimer == 4) {
                            this.laserPointAnim.setSequence(1);
                        }
                        // Nothing here acts while game.paid is false, even after the menu has
                        // locked.
                        if (this.lockTimer >= 7 && game.paid) {
                            if (!this.backChosen) {
                                switch (this.game.selectedItem) {
                                    /*----------------普通模式----------------*/
                                    case 0:

                                        // A saved campaign asks whether to continue or restart.
                                        // Otherwise a new campaign starts with the difficulty
                                        // menu.
                                        if (this.game.progress.isSaved()) {
                                            // 已有存档：继续或重新开始
                                            this.game.progress.updateLevel();

                                            this.changeScene((byte) 20);

                                        } else {
                                            this.startNewCampaign();
                                        }
                                        break;
                                    /*----------------挑戰模式----------------*/
                                    case 1:
                                        // Challenge mode loads battle stage 8 through the loading
                                        // screen.
                                        this.game.progress.updateLevel();
                                        // 切换到游戏部分
                                        this.requestScene((byte) 16);
                                        this.nextScene = 6;
                                        this.previousScene = GameManager.lastEvent;
                                        this.battleStage = 0x8;
                                        break;
                                }
                            } else {
                                this.changeScene((byte) 2);
                            }
                        }

                        ++game.sceneTicks;
                        break;

                    // 排名列表画面
                    case 4:
                        if (game.sceneTicks == 1) {
                            this.laserPointAnim.setSequence(0);
                        }
                        if (game.sceneTicks == 5) {
                            this.laserPointAnim.setSequence(2);
                        }

                        if (this.menuLocked) {
                            ++this.lockTimer;
                        }
                        if (this.lockTimer == 4) {
                            this.laserPointAnim.setSequence(1);
                        }
                        if (this.lockTimer >= 7) {
                            if (!this.backChosen) {
                                switch (this.game.selectedItem) {
                                    case 0:
                                        this.changeScene((byte) 14);
                                        break;
                                    case 1:
                                        this.changeScene((byte) 15);
                                        break;
                                }

                            } else {
                                this.changeScene((byte) 2);
                            }
                        }

                        ++game.sceneTicks;
                        break;

                    // 战斗
                    case 6:
                        // Battle state advances only through GameWorld.update.
                        this.battle.update();
                        ++game.sceneTicks;
                        break;

                    case 7:
                        ++game.sceneTicks;
                        break;

                    // 世界地图
                    case 8:
                        // For the opening and briefing dialogues below stage 8, the screen shakes
                        // while the current page reports empty, flipping ±5 px each tick. The
                        // empty check runs before autoAdvance, so the shake reflects the page as
                        // it stood before this tick's advance.
                        switch (this.subState) {
                            case 0:
                                // 对话震动
                                if (game.progress.getStage() < 8) {
                                    this.shaking = this.openingTextList.isPageEmpty();
                                    this.openingTextList.autoAdvance();
                                    if (this.shaking) {
                                        switch (this.shakeCount % 2) {
                                            case 0:
                                                this.shakeX = -5;
                                                this.shakeY = -5;
                                                break;
                                            case 1:
                                                this.shakeX = 5;
                                                this.shakeY = 5;
                                                break;
                                        }
                                        ++this.shakeCount;
                                    } else {
                                        this.shakeX = 0;
                                        this.shakeY = 0;
                                    }
                                }
                                break;

                            case 1:
                                // 对话震动
                                if (game.progress.getStage() < 8) {
                                    this.shaking = this.briefingTextList.isPageEmpty();
                                    this.briefingTextList.autoAdvance();
                                    if (this.shaking) {
                                        switch (this.shakeCount % 2) {
                                            case 0:
                                                this.shakeX = -5;
                                                this.shakeY = -5;
                                                break;
                                            case 1:
                                                this.shakeX = 5;
                                                this.shakeY = 5;
                                                break;
                                        }
                                        ++this.shakeCount;
                                    } else {
                                        this.shakeX = 0;
                                        this.shakeY = 0;
                                    }
                                }
                                break;
                        }
                        ++game.sceneTicks;
                        break;

                    case 9:
                        ++game.sceneTicks;
                        break;

                    case 10:
                        ++game.sceneTicks;
                        break;

                    case 11:
                        ++game.sceneTicks;
                        break;

                    case 12:
                        ++game.sceneTicks;
                        break;

                    case 13:
                        ++game.sceneTicks;
                        break;

                    case 16:
                        // The loading screen's work depends on nextScene. For battle, assets load
                        // in steps at ticks 5, 10, 15, 20, 25 and 29, so the progress bar repaints
                        // between them, and at tick 35 the battle is requested.
                        switch (this.nextScene) {
                            case 6:
                                if (this.game.sceneTicks >= 35) {
                                    // Only one request is made: the transition it starts stops
                                    // this switch from running until the scene has changed.
                                    this.requestScene((byte) 6);
                                }

                                if (this.game.sceneTicks < 35) {
                                    switch (this.game.sceneTicks) {
                                        case 5:
                                            this.game.pauseMusic((byte) 1);
                                            this.game.stopMusic((byte) 1);
                                            // 播放背景音乐
                                            this.game.playMusic((byte) 1, (byte) 4); // 背景音乐
                                            this.battle.setStage(this.battleStage);
                                            // The battle starts paused only for stage 0 on a
                                            // campaign still at stage 0.
                                            if ((this.game.progress.getStage() == 0) && this.battleStage == 0) {
                                                this.battle.setPaused(true);
                                            } else {
                                                this.battle.setPaused(false);
                                            }
                                            // 地图资源
                                            this.battle.loadMapResources();
                                            GameConfig.loadLog.log("BattleMode : Stage...");
                                            break;

                                        case 10:
                                            // 游戏UI画面
                                            this.battle.loadUiImages();
                                            GameConfig.loadLog.log("BattleMode : UI...");
                                            break;
                                        case 15:
                                            this.battle.loadTowerImages();
                                            GameConfig.loadLog.log("BattleMode : Images of Towers...");
                                            break;
                                        case 20:
                                            this.battle.loadImages();
                                            GameConfig.loadLog.log("BattleMode : Images for game...");
                                            break;
                                        case 25:
                                            this.battle.loadSprites();
                                            GameConfig.loadLog.log("BattleMode : SpriteData...");
                                            this.battle.linkSprites();
                                            GameConfig.loadLog.log("BattleMode : Sprites...");
                                            break;
                                        case 29:
                                            this.battle.loadMap();
                                            GameConfig.loadLog.log("BattleMode : Map and EnemyGenerator...");
                                            this.game.resumeMusic((byte) 1);
                                            break;
                                    }
                                }

                                break;

                            case 8:
                                // World-map loading: music at tick 1, frame and buttons at 10, map
                                // and markers at 15, frame animation, portraits and dialogues at
                                // 25, and the press-5 prompt and music resume at 30. The request
                                // comes at 35. Its break leaves only the inner switch, so
                                // sceneTicks still advances.
                                if (this.game.sceneTicks >= 35) {
                                    this.requestScene((byte) 8);
                                    break;
                                }

                                switch (this.game.sceneTicks) {
                                    case 1:
                                        this.game.pauseMusic((byte) 1);
                                        this.game.stopMusic((byte) 1);
                                        this.game.playMusic((byte) 1, (byte) 3); // 背景音乐
                                        break;

                                    case 10:
                                        this.game.progress.updateLevel();
                                        this.mapFrameImage = GameUtil.loadImage("worldmap/map_frame");
                                        // 选关确认按钮
                                        this.okButton = GameUtil.loadImage("button_OK");
                                        // 选关返回按钮
                                        this.backButton = GameUtil.loadImage("button_back");
                                        GameConfig.loadLog.log("WorldMap : BackGround & Buttons...");
                                        break;

                                    case 15:
                                        // 世界地图资源
                                        this.worldMapImage = GameUtil.loadImage("worldmap/world_map");
                                        this.redCursorImage = GameUtil.loadImage("worldmap/map_cursor_red");
                                        this.blueCursorImage = GameUtil.loadImage("worldmap/map_cursor_blue");
                                        this.stageSelectImage = GameUtil.loadImage("worldmap/stage_select");

                                        this.redCursorSprite = new SpriteData("/worldmap/map_cursor_red.sprite", this.redCursorImage);
                                        this.blueCursorSprite = new SpriteData("/worldmap/map_cursor_blue.sprite", this.blueCursorImage);
                                        this.stageSelectSprite = new SpriteData("/worldmap/stage_select.sprite", this.stageSelectImage);

                                        this.redCursorAnim = new AnimationPlayer(this.redCursorSprite);
                                        this.blueCursorAnim = new AnimationPlayer(this.blueCursorSprite);
                                        this.stageSelectAnim = new AnimationPlayer(this.stageSelectSprite);
                                        GameConfig.loadLog.log("WorldMap : Cursor and WorldMap...");
                                        break;

                                    case 25:
                                        // 图框图片
                                        this.frameImage = GameUtil.loadImage("frame");
                                        this.frameSprite = new SpriteData("/frame.sprite", this.frameImage);
                                        this.frameAnim = new AnimationPlayer(this.frameSprite);

                                        // 加载3个角色的头像
                                        this.actorImages = new Image[3];
                                        this.actorImages[0] = GameUtil.loadImage("Actors/actor1");
                                        this.actorImages[1] = GameUtil.loadImage("Actors/actor2");
                                        this.actorImages[2] = GameUtil.loadImage("Actors/actor3");

                                        // 额外对话
                                        if (game.progress.getStage() != 0) {
                                            this.extraTextList = new DialogueText((byte) 19, this.actorImages, this.game.progress.getLevel(), this.game.progress.getStage(), this.battle.isPromotionPending());
                                        }

                                        // For stages 0 to 3 and 5 to 7, opening dialogue n is
                                        // paired with briefing n + 10. Stage 8 has only opening
                                        // dialogue 18, and stage 4 picks its pair by a cleared
                                        // count.
                                        switch (this.game.progress.getStage()) {

                                            case 0:
                                                // 左场景的对话
                                                this.openingTextList = new DialogueText((byte) 0, this.actorImages);
                                                // 右场景的对话
                                                this.briefingTextList = new DialogueText((byte) 10, this.actorImages);
                                                break;

                                            case 1:
                                                // 左场景的对话
                                                this.openingTextList = new DialogueText((byte) 1, this.actorImages);
                                                // 右场景的对话
                                                this.briefingTextList = new DialogueText((byte) 11, this.actorImages);
                                                break;

                                            case 2:
                                                // 左场景的对话
                                                this.openingTextList = new DialogueText((byte) 2, this.actorImages);
                                                // 右场景的对话
                                                this.briefingTextList = new DialogueText((byte) 12, this.actorImages);
                                                break;

                                            case 3:
                                                // 左场景的对话
                                                this.openingTextList = new DialogueText((byte) 3, this.actorImages);
                                                // 右场景的对话
                                                this.briefingTextList = new DialogueText((byte) 13, this.actorImages);
                                                break;

                                            case 4:
                                                // 重新计算记录值
                                                PlayerState.stage4PointsCleared = 0;
                                                for (int i = 2; i < 5; i++) {
                                                    if (this.game.progress.cleared[i]) {
                                                        ++PlayerState.stage4PointsCleared;
                                                    }
                                                }
                                                // 根据重新刷新的值来选择对话
                                                switch (PlayerState.stage4PointsCleared) {
                                                    case 0:
                                                        // 左场景的对话
                                                        this.openingTextList = new DialogueText((byte) 20, this.actorImages);
                                                        // 右场景的对话
                                                        this.briefingTextList = new DialogueText((byte) 23, this.actorImages);
                                                        break;

                                                    case 1:
                                                        // 左场景的对话
                                                        this.openingTextList = new DialogueText((byte) 21, this.actorImages);
                                                        // 右场景的对话
                                                        this.briefingTextList = new DialogueText((byte) 24, this.actorImages);
                                                        break;

                                                    case 2:
                                                        // 左场景的对话
                                                        this.openingTextList = new DialogueText((byte) 22, this.actorImages);
                                                        // 右场景的对话
                                                        this.briefingTextList = new DialogueText((byte) 25, this.actorImages);

                                                        break;
                                                }
                                                break;

                                            case 5:
                                                // 左场景的对话
                                                this.openingTextList = new DialogueText((byte) 5, this.actorImages);
                                                // 右场景的对话
                                                this.briefingTextList = new DialogueText((byte) 15, this.actorImages);
                                                break;

                                            case 6:
                                                // 左场景的对话
                                                this.openingTextList = new DialogueText((byte) 6, this.actorImages);
                                                // 右场景的对话
                                                this.briefingTextList = new DialogueText((byte) 16, this.actorImages);
                                                break;

                                            case 7:
                                                // 左场景的对话
                                                this.openingTextList = new DialogueText((byte) 7, this.actorImages);
                                                // 右场景的对话
                                                this.briefingTextList = new DialogueText((byte) 17, this.actorImages);
                                                break;

                                            case 8:
                                                // 左场景的对话
                                                this.openingTextList = new DialogueText((byte) 18, this.actorImages);
                                                break;
                                        }
                                        GameConfig.loadLog.log("WorldMap : TextFrames...");
                                        break;

                                    case 30:
                                        this.pressFiveImage = GameUtil.loadImage("worldmap/five");
                                        this.pressFiveSprite = new SpriteData("/worldmap/press_five.sprite", this.pressFiveImage);
                                        this.pressFiveAnim = new AnimationPlayer(this.pressFiveSprite);
                                        GameConfig.loadLog.log("WorldMap : Press 5...");

                                        this.game.resumeMusic((byte) 1);
                                        break;
                                }

                                break;


                        }
                        ++game.sceneTicks;
                        break;

                    case 18:
                        // The purchase screens only poll the purchase state. sceneTicks does not
                        // advance there.
                        game.checkPurchase();
                        break;

                    case 19:
                        // An equality test is enough: the request starts a transition, which stops
                        // this logic before sceneTicks can pass scrollLimit.
                        if (game.sceneTicks == this.scrollLimit) {
                            if (this.game.progress.isCompleted()) {
                                this.requestScene((byte) 26);
                            } else {
                                this.requestScene((byte) 2);
                            }
                        }
                        ++game.sceneTicks;
                        break;

                    case 20:

                        if (game.sceneTicks == 1) {
                            this.laserPointAnim.setSequence(0);
                        }
                        if (game.sceneTicks == 5) {
                            this.laserPointAnim.setSequence(2);
                        }

                        if (this.menuLocked) {
                            ++this.lockTimer;
                        }
                        if (this.lockTimer == 4) {
                            this.laserPointAnim.setSequence(1);
                        }
                        // Back returns to the play menu. Continue recalculates the level and goes
                        // to the map through the loading screen.
                        if (this.lockTimer >= 7) {
                            if (!this.backChosen) {
                                switch (this.game.selectedItem) {
                                    case 0:
                                        // Restart goes through the yes/no screen with a warning.
                                        // "No" returns here because returnScene is 0x14.
                                        this.changeScene((byte) 21);
                                        this.yesAction = 0x10;
                                        this.returnScene = 0x14;
                                        break;

                                    case 1:
                                        // 在切换至地图之前重新计算并记录
                                        this.game.progress.updateLevel();
                                        // 切换到世界地图
                                        this.requestScene((byte) 16);
                                        this.nextScene = 8;
                                        this.previousScene = GameManager.lastEvent;
                                        break;
                                }
                            } else {
                                this.changeScene((byte) 3);
                            }
                        }

                        ++game.sceneTicks;
                        break;

                    case 21:

                        if (game.sceneTicks == 1) {
                            this.laserPointAnim.setSequence(0);
                        }
                        if (game.sceneTicks == 5) {
                            this.laserPointAnim.setSequence(2);
                        }

                        if (this.menuLocked) {
                            ++this.lockTimer;
                        }
                        if (this.lockTimer == 4) {
                            this.laserPointAnim.setSequence(1);
                        }
                        // Back from the yes/no screen always goes to the main menu, whatever
                        // returnScene holds. 0x1c is 28, the exit screen, and 0x14 is 20.
                        if (this.lockTimer >= 7) {
                            if (!this.backChosen) {
                                switch (this.game.selectedItem) {
                                    case 0:
                                        // 是: yesAction names what follows
                                        switch (this.yesAction) {
                                            case 0x10:
                                                // Restart starts a new campaign, as the play
                                                // menu does when there is no save.
                                                this.startNewCampaign();
                                                break;
                                            case 0x1c:
                                                this.changeScene((byte) 28);
                                                break;
                                        }
                                        break;

                                    case 1:
                                        // 否
                                        switch (this.returnScene) {
                                            case 0x02:
                                                this.changeScene((byte) 2);
                                                break;
                                            case 0x14:
                                                this.changeScene((byte) 20);
                                                break;
                                        }
                                        break;
                                }

                            } else {
                                this.changeScene((byte) 2);
                            }
                        }

                        ++game.sceneTicks;
                        break;

                    case 24:
                        if (game.sceneTicks == 1) {
                            this.laserPointAnim.setSequence(0);
                        }
                        if (game.sceneTicks == 5) {
                            this.laserPointAnim.setSequence(2);
                        }

                        if (this.menuLocked) {
                            ++this.lockTimer;
                        }
                        if (this.lockTimer == 4) {
                            this.laserPointAnim.setSequence(1);
                        }
                        if (this.lockTimer >= 7) {
                            if (!this.backChosen) {
                                // The difficulty sets four progress values before the opening
                                // story. Example: normal uses health growth 30, base health 20, 9
                                // gold per kill and 280 starting gold. The lock in update keeps
                                // hard from reaching here before the campaign is cleared.
                                switch (this.game.selectedItem) {
                                    case 0:
                                        // 简单难度
                                        this.game.progress.setEnemyHealthGrowth(25);
                                        this.game.progress.setEnemyBaseHealth(5);
                                        this.game.progress.setKillGold(10);
                                        this.game.progress.setStartGold(350);
                                        break;

                                    case 1:
                                        // 普通难度
                                        this.game.progress.setEnemyHealthGrowth(30);
                                        this.game.progress.setEnemyBaseHealth(20);
                                        this.game.progress.setKillGold(9);
                                        this.game.progress.setStartGold(280);
                                        break;

                                    case 2:
                                        // 困难难度
                                        this.game.progress.setEnemyHealthGrowth(40);
                                        this.game.progress.setEnemyBaseHealth(70);
                                        this.game.progress.setKillGold(7);
                                        this.game.progress.setStartGold(220);
                                        break;

                                }
                                // ->开场剧情
                                this.requestScene((byte) 27);
                            } else {
                                this.changeScene((byte) 2);
                            }
                        }
                        ++this.game.sceneTicks;
                        break;

                    // Story timing lives in paint, which compares sceneTicks with each caption's
                    // cycle length.
                    case 27:
                        ++game.sceneTicks;
                        break;

                    case 29:
                        game.checkPurchase();
                        break;

                }
            }

            if (this.transitioning) {
                // The check lets the frame reach length + 1, and the next tick ends the half.
                // Example: type 1 (length 8) counts frames 0 to 9 and switches scenes on the tenth
                // tick.
                if (this.transitionFrame <= this.transitionLength) {
                    ++this.transitionFrame;
                    return;
                }
                if (this.transitionReverse) {
                    this.transitioning = false;
                    this.transitionFrame = 0;
                    this.transitionLength = 0;
                    this.columnWidth = 0;
                    this.rowHeight = 0;
                    this.columnStep = 0;
                    this.rowStep = 0;
                    this.transitionIndex = 0;
                    return;
                }

                // -1 表示没有待切换的场景
                if (GameManager.pendingScene != -1) {
                    this.changeScene(GameManager.pendingScene);
                }
                // Same effect type, reversed, so the screen uncovers the way it was covered.
                this.startTransition(this.transitionType, true);
            }
        } else {
            // While GameManager.sceneStarted is false, the tick only sets it, and nothing advances on
            // that tick.
            GameManager.sceneStarted = true;
        }
    }

    /**
     * Resets and saves the progress, clearing the map dialogue seen, and opens the difficulty
     * menu.
     */
    private void startNewCampaign() {
        // The reset progress is saved as records 1 and 4 before updateLevel runs and the
        // difficulty menu opens.
        this.game.progress.reset();
        this.game.saveRecord((byte) 1);
        this.game.saveRecord((byte) 4);
        this.game.progress.updateLevel();
        this.changeScene((byte) 24);
    }

    public final GameManager getManager() {
        return this.game;
    }

    //设置
    public void setSubState(byte mapState) {
        // Lets code outside this class pick the world map's sub-state, for example 0 to replay the
        // opening dialogue or 3 to go straight to stage selection.
        this.subState = mapState;
    }

    /**
     * Draws wrapped text in a clipped box, and text that fits is drawn once. Longer text cycles:
     * it holds at the top for 10 ticks, scrolls 2 px a tick, then holds at the bottom. Example:
     * lineHeight 16 and six lines in a 60 px box overflow by 36, so the cycle is 36 / 2 + 20 = 38
     * ticks: still until 9, scrolled to 36 by tick 28, then still until 37. The clip ends reset to
     * the full 240 by 320 screen, and the cycle length is returned.
     */
    public static int drawScrollingText(Graphics g2, String s, int x, int y, int width, int height, int time, int color) {
        int lineHeight = GameConfig.lineHeight;
        int maxLines = height / lineHeight;
        String[] lines = GameUtil.wrapText(s, GameConfig.font, width - 5);
        int totalTime = (lineHeight * lines.length - height) / 2 + 20;

        g2.setClip(x, y, width, height);
        if (lines.length <= maxLines) {
            for (int i = 0; i < lines.length; i++) {
                Draw.drawText(g2, lines[i], x, y + i * lineHeight, color, 20);
            }
        } else {
            int scroll;
            // The modulo runs only for overflowing text, where totalTime is at least 20, so it
            // never divides by zero.
            if (time % totalTime < 10) {
                scroll = 0;
            } else if (time % totalTime > totalTime - 10) {
                scroll = lineHeight * lines.length - height;
            } else {
                scroll = (time % totalTime - 10) << 1;
            }
            for (int i = 0; i < lines.length; i++) {
                Draw.drawText(g2, lines[i], x, y - scroll + i * lineHeight, color, 20);
            }
        }
        g2.setClip(0, 0, 240, 320);

        return totalTime;
    }

    /**
     * Scrolls a story caption 1 px a tick up through the fixed box at (6, 225), 226 by 90, always
     * in white; every caller passes that same box. textFinished is set once the last line has
     * fully entered, at time = lines × lineHeight and no earlier than tick 10. The return value is
     * the cycle length, lines × lineHeight + 90. Example: five 16 px lines finish at tick 80 with
     * a cycle of 170.
     */
    private static int drawPromptText(Graphics g2, String s, int x, int y, int w, int h, int time, int color) {
        int lineHeight = GameConfig.lineHeight;
        String[] lines = GameUtil.wrapText(s, GameConfig.font, 221);
        int totalTime = lineHeight * lines.length + 90;

        g2.setClip(6, 225, 226, 90);
        // At time 0 scroll is -90, so the first line starts at y 315, the bottom edge of the box.
        int scroll = time % totalTime - 90;
        for (int i = 0; i < lines.length; i++) {
            Draw.drawText(g2, lines[i], 6, 225 + i * lineHeight - scroll, 0xffffff, 20);
        }
        g2.setClip(0, 0, 240, 320);
        if (time >= totalTime - 90 && time >= 10) {
            textFinished = true;
        }

        return totalTime;
    }

    /**
     * Moves the map selection to the next unlocked stage, wrapping from 7 to 0. At least one of
     * the eight stages must be unlocked, or the loop never ends. Example: from 1, with only 0, 1
     * and 4 unlocked, stages 2 and 3 are skipped and 4 is chosen.
     */
    private void nextWorldStage() {

        do {
            if (++this.game.selectedItem >= 8) {
                this.game.selectedItem = 0;
            }
        } while (this.game.selectedItem < this.game.progress.getUnlocked().length
                && !this.game.progress.getUnlocked()[this.game.selectedItem]);

    }

    /**
     * The same search backwards, wrapping from 0 to 7.
     */
    private void prevWorldStage() {
        do {
            if (--this.game.selectedItem < 0) {
                this.game.selectedItem = 7;
            }
        } while (this.game.selectedItem < this.game.progress.getUnlocked().length
                && !this.game.progress.getUnlocked()[this.game.selectedItem]);

    }

    /**
     * Draws a panel: a dark fill with alpha 200, inside five nested outlines that each step in 1
     * px. anchor 3 centres it on x,y, 20 places its top-left corner at x,y, and 36 places its
     * bottom-right corner at x,y. Any other anchor draws nothing.
     */
    public static void drawPanel(Graphics g2, int x, int y, int w, int h, int anchor) {
        switch (anchor) {
            case 3: {
                // Example for anchor 3 with x 120, y 160, w 100 and h 36: the outer outline is 100
                // by 36 at (70, 142), and the fill is 92 by 28 at (74, 146).
                Draw.fillRectAlpha(g2, x - w / 2 + 4, y - h / 2 + 4, w - 8, h - 8, 0, 200);
                Draw.drawRect(g2, x - w / 2, y - h / 2, w, h, 0x191518);
                Draw.drawRect(g2, x - w / 2 + 1, y - h / 2 + 1, w - 2, h - 2, 0x4B9198);
                Draw.drawRect(g2, x - w / 2 + 2, y - h / 2 + 2, w - 4, h - 4, 0x11F5FD);
                Draw.drawRect(g2, x - w / 2 + 3, y - h / 2 + 3, w - 6, h - 6, 0x4B9198);
                Draw.drawRect(g2, x - w / 2 + 4, y - h / 2 + 4, w - 8, h - 8, 0x191518);
            }
            return;

            case 20: {
                Draw.fillRectAlpha(g2, x + 4, y + 4, w - 8, h - 8, 0, 200);
                Draw.drawRect(g2, x, y, w, h, 0x191518);
                Draw.drawRect(g2, x + 1, y + 1, w - 2, h - 2, 0x4B9198);
                Draw.drawRect(g2, x + 2, y + 2, w - 4, h - 4, 0x11F5FD);
                Draw.drawRect(g2, x + 3, y + 3, w - 6, h - 6, 0x4B9198);
                Draw.drawRect(g2, x + 4, y + 4, w - 8, h - 8, 0x191518);
            }
            // Anchor 20 ends with break instead of return, and in either case nothing follows in
            // the method.
            break;

            case 36: {
                Draw.fillRectAlpha(g2, x - w + 4, y - h + 4, w - 8, h - 8, 0, 200);
                Draw.drawRect(g2, x - w, y - h, w, h, 0x191518);
                Draw.drawRect(g2, x - w + 1, y - h + 1, w - 2, h - 2, 0x4B9198);
                Draw.drawRect(g2, x - w + 2, y - h + 2, w - 4, h - 4, 0x11F5FD);
                Draw.drawRect(g2, x - w + 3, y - h + 3, w - 6, h - 6, 0x4B9198);
                Draw.drawRect(g2, x - w + 4, y - h + 4, w - 8, h - 8, 0x191518);
            }
            return;
        }

    }
}
