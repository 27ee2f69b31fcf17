/*
 * Runs the waves of one stage. It finds the spawn and base tiles on the map, alternates a cooldown
 * phase with a spawning phase, creates enemies of one type per wave, moves every enemy each tick
 * and charges lives for those that reach the base. update is the per-tick entry point. During
 * spawning it adds an enemy every spawnInterval ticks until enemiesPerWave are out, and a wave
 * ends only when all are spawned and the world's enemy list, which Enemy.die also edits, is empty.
 * advanceWave then draws the next type from one of four SpawnDecks and loads its sprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EnemySpawner {
    private GameWorld world = null;
    private AnimationPlayer spawnSprite;
    private AnimationPlayer baseSprite;
    private byte spawnTick;
    private byte baseTick;
    private int spawnX;
    private int spawnY;
    private int baseX;
    private int baseY;
    /**
     * Counts ticks of the spawning phase, and an enemy is due on each multiple of spawnInterval.
     * It resets to 0 when a new wave begins.
     */
    private int waveTimer;
    /**
     * Counts ticks of the cooldown phase up to cooldownTicks, then resets to 0 when spawning
     * starts.
     */
    public int cooldownTimer;
    public int waveIndex;
    private int totalWaves;
    private int enemiesPerWave;
    private int spawnedInWave;
    private int cooldownTicks;
    private int spawnInterval;
    private boolean spawning;
    private byte stage;
    private byte startDirection;
    private boolean finished;
    private SpawnDeck groundDeck;
    private SpawnDeck airDeck;
    private SpawnDeck lateGroundDeck;
    private SpawnDeck lateAirDeck;
    private Image enemyImage;
    private SpriteData enemySprite;
    /**
     * The type used for every enemy of the current wave. initialize picks the first one and
     * advanceWave picks each later one.
     */
    byte nextEnemyType;

    EnemySpawner(GameWorld world) {
        this.world = world;
        this.initialize();
    }

    private void initialize() {
        if (this.world.teleporterSprite != null) {
            this.spawnSprite = new AnimationPlayer(this.world.teleporterSprite);
            this.baseSprite = new AnimationPlayer(this.world.teleporterSprite);
        }
        this.spawnSprite.setSequence(1);
        this.baseSprite.setSequence(1);
        this.spawnTick = 0;
        this.baseTick = 0;
        this.waveIndex = 0;
        this.spawnedInWave = 0;
        this.spawning = false;
        this.finished = false;
        // Scans every tile column by column, and col << 5 turns a tile index into pixels. Flags 5
        // to 8 mark the spawn tile and flag 9 marks the base. If a flag appears more than once,
        // the last tile in scan order wins.
        for (int col = 0; col < this.world.getMap().getColumns(); ++col) {
            for (int row = 0; row < this.world.getMap().getRows(); ++row) {
                if (this.world.getMap().getFlag(col, row) != 5 && this.world.getMap().getFlag(col, row) != 6 &&
                    this.world.getMap().getFlag(col, row) != 7 && this.world.getMap().getFlag(col, row) != 8) {
                    if (this.world.getMap().getFlag(col, row) == 9) {
                        this.baseX = col << 5;
                        this.baseY = row << 5;
                    }
                } else {
                    this.spawnX = col << 5;
                    this.spawnY = row << 5;
                    // Centers the 240 by 320 view on the spawn, clamped to the map edges and
                    // snapped down to a multiple of 32. spawnX 320 gives (320-120)/32 = 6, so
                    // viewX is 192. On a 640-pixel-wide map, spawnX 600 gives (640-240)/32 = 12,
                    // so viewX is 384.
                    if (this.spawnX < 120) {
                        this.world.setViewX(0);
                    } else if (this.spawnX > this.world.getMap().getPixelWidth() - 120) {
                        this.world.setViewX((this.world.getMap().getPixelWidth() - 240) / 32 << 5);
                    } else {
                        this.world.setViewX((this.spawnX - 120) / 32 << 5);
                    }
                    if (this.spawnY < 160) {
                        this.world.setViewY(0);
                    } else if (this.spawnY > this.world.getMap().getPixelHeight() - 160) {
                        this.world.setViewY((this.world.getMap().getPixelHeight() - 320) / 32 << 5);
                    } else {
                        this.world.setViewY((this.spawnY - 160) / 32 << 5);
                    }
                    // The cursor starts on the tile at the center of the view. viewX 192 gives
                    // (192+120)/32 = 9, so cursorX is 288.
                    this.world.setCursorX((this.world.getViewX() + 120) / 32 << 5);
                    this.world.setCursorY((this.world.getViewY() + 160) / 32 << 5);
                    // Spawn flags 5 to 8 become start directions 1 to 4, the same codes
                    // Enemy.update reads from direction tiles.
                    switch (this.world.getMap().getFlag(col, row)) {
                        case 5 -> this.startDirection = 1;
                        case 6 -> this.startDirection = 2;
                        case 7 -> this.startDirection = 3;
                        case 8 -> this.startDirection = 4;
                    }
                }
            }
        }
        this.stage = GameWorld.currentStage;
        if (this.stage != 8) {
            // The wave count grows by 5 per progress stage, from 10 at stage 0 to 45 at stage 7,
            // with 99 at stage 8. Every case uses 15 enemies per wave, a 100-tick cooldown and a
            // 20-tick spawn interval.
            switch (this.world.getManager().progress.getStage()) {
                case 0 -> {
                    this.totalWaves = 10;
                    this.enemiesPerWave = 15;
                    this.cooldownTicks = 100;
                    this.spawnInterval = 20;
                }
                case 1 -> {
                    this.totalWaves = 15;
                    this.enemiesPerWave = 15;
                    this.cooldownTicks = 100;
                    this.spawnInterval = 20;
                }
                case 2 -> {
                    this.totalWaves = 20;
                    this.enemiesPerWave = 15;
                    this.cooldownTicks = 100;
                    this.spawnInterval = 20;
                }
                case 3 -> {
                    this.totalWaves = 25;
                    this.enemiesPerWave = 15;
                    this.cooldownTicks = 100;
                    this.spawnInterval = 20;
                }
                case 4 -> {
                    this.totalWaves = 30;
                    this.enemiesPerWave = 15;
                    this.cooldownTicks = 100;
                    this.spawnInterval = 20;
                }
                case 5 -> {
                    this.totalWaves = 35;
                    this.enemiesPerWave = 15;
                    this.cooldownTicks = 100;
                    this.spawnInterval = 20;
                }
                case 6 -> {
                    this.totalWaves = 40;
                    this.enemiesPerWave = 15;
                    this.cooldownTicks = 100;
                    this.spawnInterval = 20;
                }
                case 7 -> {
                    this.totalWaves = 45;
                    this.enemiesPerWave = 15;
                    this.cooldownTicks = 100;
                    this.spawnInterval = 20;
                }
                case 8 -> {
                    this.totalWaves = 99;
                    this.enemiesPerWave = 15;
                    this.cooldownTicks = 100;
                    this.spawnInterval = 20;
                }
            }
        } else {
            // On this path totalWaves keeps its default of 0. The last-wave test in update's stage
            // 8 branch therefore never matches, and waveIndex keeps advancing.
            this.enemiesPerWave = 15;
            this.cooldownTicks = 100;
            this.spawnInterval = 20;
        }
        // The early decks hold only placeable types, and the late decks, used from wave index 10,
        // hold every ground or air type. The first wave always draws from the ground deck.
        this.groundDeck = new SpawnDeck((byte) 0);
        this.airDeck = new SpawnDeck((byte) 1);
        this.lateGroundDeck = new SpawnDeck((byte) 3);
        this.lateAirDeck = new SpawnDeck((byte) 4);
        this.nextEnemyType = this.groundDeck.next();
        this.loadEnemySprite(this.nextEnemyType);
    }

    public final void render(Graphics g) {
        // Each marker is drawn while it lies within one 32-pixel tile beyond the view on any side.
        if (this.spawnX >= this.world.getViewX() - 32 && this.spawnX < this.world.getViewX() + 32 + 240 &&
            this.spawnY > this.world.getViewY() - 32 && this.spawnY < this.world.getViewY() + 32 + 320) {
            this.spawnSprite.paintAndAdvance(g, this.spawnX - this.world.getViewX(), this.spawnY - this.world.getViewY());
        }
        if (this.baseX >= this.world.getViewX() - 32 && this.baseX < this.world.getViewX() + 32 + 240 &&
            this.baseY > this.world.getViewY() - 32 && this.baseY < this.world.getViewY() + 32 + 320) {
            this.baseSprite.paintAndAdvance(g, this.baseX - this.world.getViewX(), this.baseY - this.world.getViewY());
        }
    }

    public final int update() {
        if (GameWorld.currentStage != 8) {
            if (this.waveIndex < this.totalWaves) {
                // In the spawning phase with interval 20, the 15 enemies appear on ticks 20, 40,
                // ..., 300 of waveTimer.
                if (this.spawning) {
                    ++this.waveTimer;
                    if (this.waveTimer % this.spawnInterval == 0 && this.spawnedInWave < this.enemiesPerWave) {
                        ++this.spawnedInWave;
                        this.spawnEnemy((byte) this.waveIndex);
                    }
                    // The wave ends only when all its enemies are spawned and the shared list is
                    // empty, whether they died or reached the base. On the last wave, finished is
                    // set and waveIndex stays where it is.
                    if (this.world.getEnemies().isEmpty() && this.spawnedInWave >= this.enemiesPerWave) {
                        this.spawning = false;
                        if (this.waveIndex == this.totalWaves - 1) {
                            if (!this.finished) {
                                this.finished = true;
                            }
                        } else {
                            ++this.waveIndex;
                            this.spawnedInWave = 0;
                            this.waveTimer = 0;
                            this.advanceWave();
                            // Each time waveIndex becomes even, the interval shrinks by one as
                            // long as it stays above 10. Starting from 20, it reaches 11 at wave
                            // index 18 and stays there.
                            if (this.waveIndex % 2 == 0 &&
                                this.spawnInterval - 1 > 10) {
                                --this.spawnInterval;
                            }
                        }
                    }
                } else {
                    // Cooldown phase: after cooldownTicks ticks, for example 100, spawning starts
                    // and the timer goes back to 0, which is the value update returns throughout
                    // spawning.
                    ++this.cooldownTimer;
                    if (this.cooldownTimer == this.cooldownTicks) {
                        this.spawning = true;
                        this.cooldownTimer = 0;
                    }
                }
            } else if (!this.finished) {
                this.finished = true;
            }
        } else if (this.spawning) {
            // Stage 8 has no wave-count check before spawning.
            ++this.waveTimer;
            if (this.waveTimer % this.spawnInterval == 0 && this.spawnedInWave < this.enemiesPerWave) {
                ++this.spawnedInWave;
                this.spawnEnemy((byte) this.waveIndex);
            }
            if (this.world.getEnemies().isEmpty() && this.spawnedInWave >= this.enemiesPerWave) {
                this.spawning = false;
                if (this.waveIndex == this.totalWaves - 1) {
                    if (!this.finished) {
                        this.finished = true;
                    }
                } else {
                    ++this.waveIndex;
                    this.spawnedInWave = 0;
                    this.waveTimer = 0;
                    this.advanceWave();
                    if (this.waveIndex % 2 == 0 &&
                        this.spawnInterval - 1 > 10) {
                        --this.spawnInterval;
                    }
                }
            }
        } else {
            ++this.cooldownTimer;
            if (this.cooldownTimer == this.cooldownTicks) {
                this.spawning = true;
                this.cooldownTimer = 0;
            }
        }
        // Every enemy moves once per tick after spawning, so a new enemy takes its first step on
        // the tick it appears.
        if (!this.world.getEnemies().isEmpty()) {
            for (int i = 0; i < this.world.getEnemies().size(); ++i) {
                ((Enemy)this.world.getEnemies().get(i)).update();
            }
        }
        if (!this.world.getEnemies().isEmpty()) {
            for (int i = 0; i < this.world.getEnemies().size(); ++i) {
                Enemy e = (Enemy)this.world.getEnemies().get(i);
                // An enemy within 32 pixels of the base on both axes costs its exit damage in
                // lives. It is removed without going through die, so it pays no gold or score, and
                // the base marker switches to sequence 0.
                if (Math.abs(e.getX() - this.baseX) < 32 && Math.abs(e.getY() - this.baseY) < 32) {
                    this.world.loseLives(Enemy.getExitDamage(e.getType()));
                    if (this.world.getEnemies().contains(e)) {
                        this.world.getEnemies().remove(e);
                    }
                    if (this.baseSprite.getSequence() != 0) {
                        this.baseSprite.setSequence(0);
                    }
                }
            }
        }
        // Each marker holds sequence 0 for about four ticks after being triggered, while its
        // counter goes from 0 to 3, then returns to sequence 1.
        if (this.spawnSprite.getSequence() == 0 && this.spawnTick < 3) {
            ++this.spawnTick;
        } else {
            this.spawnTick = 0;
            if (this.spawnSprite.getSequence() != 1) {
                this.spawnSprite.setSequence(1);
            }
        }
        if (this.baseSprite.getSequence() == 0 && this.baseTick < 3) {
            ++this.baseTick;
        } else {
            this.baseTick = 0;
            if (this.baseSprite.getSequence() != 1) {
                this.baseSprite.setSequence(1);
            }
        }
        return this.cooldownTimer;
    }

    private void spawnEnemy(byte wave) {
        // The wave index becomes the enemy's wave, so later waves get tougher stats and higher
        // death bonuses.
        this.world.getEnemies().add(new Enemy(this.nextEnemyType, this.world, this.spawnX, this.spawnY, wave, this.startDirection, this.enemySprite, this.world.getManager().progress.getEnemyHealthGrowth()));
        // Switches the spawn marker to sequence 0, which the tick counter in update later reverts.
        if (this.spawnSprite.getSequence() != 0) {
            this.spawnSprite.setSequence(0);
        }
    }

    /**
     * Called after waveIndex is incremented. Every fifth wave, where waveIndex+1 is a multiple of
     * 5 (indices 4, 9, 14, ...), draws an air type. Waves before index 10 use the early decks and
     * later waves use the late decks.
     */
    private void advanceWave() {
        if (this.waveIndex < 10) {
            if ((this.waveIndex + 1) % 5 == 0) {
                this.nextEnemyType = this.airDeck.next();
                this.loadEnemySprite(this.nextEnemyType);
            } else {
                this.nextEnemyType = this.groundDeck.next();
                this.loadEnemySprite(this.nextEnemyType);
            }
        } else if ((this.waveIndex + 1) % 5 == 0) {
            this.nextEnemyType = this.lateAirDeck.next();
            this.loadEnemySprite(this.nextEnemyType);
        } else {
            this.nextEnemyType = this.lateGroundDeck.next();
            this.loadEnemySprite(this.nextEnemyType);
        }
    }

    /**
     * Loads the image and sprite data once per wave. Every enemy spawned in that wave shares this
     * SpriteData and wraps it in its own AnimationPlayer.
     */
    private void loadEnemySprite(byte type) {
        this.enemyImage = GameUtil.loadImage("enemy/" + type);
        this.enemySprite = new SpriteData("/enemy/" + type + ".sprite", this.enemyImage);
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final int getTotalWaves() {
        return this.totalWaves;
    }

    public final boolean isSpawning() {
        return this.spawning;
    }
}
