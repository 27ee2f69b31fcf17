/*
 * Models one enemy as it walks the map. Each tick, update first counts down slow and stun, then
 * reads the direction flag of the 32-pixel tile under the enemy and moves it moveStep pixels that
 * way; render draws it with a health bar. Per-type tables give speed, armor, immunities, score
 * reward and exit damage, and computeHealth raises health with the wave. Damage, slow, stun,
 * instant kill and armor cuts arrive through public methods. Once health reaches zero, die removes
 * the enemy from the world's shared list and pays gold and score, and it is guarded so a second
 * call does nothing.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One enemy walking the map's direction tiles. Health, armor and speed come from its type, the
 * wave and the health growth, and slow and stun change its per-tick step.
 */
public final class Enemy {
    private AnimationPlayer sprite;
    private AnimationPlayer stunOverlay;
    private AnimationPlayer slowOverlay;
    /**
     * Shared by all instances: each constructor takes the current value and then increments it, so
     * ids rise in construction order.
     */
    private static int nextId = 0;
    private int id;
    private int posX;
    private int posY;
    private byte direction;
    private byte wave;
    private byte type;
    /**
     * Pixels moved per update along the current direction. A stun sets it to 0 and a slow scales
     * it down.
     */
    private int moveStep;
    private int health;
    private int maxHealth;
    private int armor;
    private int healthGrowth;
    private boolean ground;
    private boolean slowed;
    private boolean stunned;
    private int slowDuration;
    private int stunDuration;
    /**
     * slowTimer and stunTimer count update calls up to slowDuration and stunDuration. applySlow
     * and applyStun reset them to 0.
     */
    private int slowTimer;
    private int stunTimer;
    private int slowPercent;
    private boolean slowImmune;
    private boolean killImmune;
    private boolean stunImmune;
    private GameWorld world;

    public Enemy(byte type, GameWorld world, int posX, int posY, byte wave, byte direction, SpriteData data, int healthGrowth) {
        this.world = world;
        this.type = type;
        this.sprite = new AnimationPlayer(data);
        this.stunOverlay = new AnimationPlayer(world.enemyStopSprite);
        this.posX = posX;
        this.posY = posY;
        this.direction = direction;
        this.id = nextId++;
        this.wave = wave;
        this.healthGrowth = healthGrowth;
        this.slowOverlay = new AnimationPlayer(this.world.enemySlowSprite);
        // The initial step is the unslowed speed. For type 2 that is 5 pixels per tick, so one
        // 32-pixel tile takes just under 7 ticks.
        this.moveStep = getSpeed(this.type);
        // Health is built from the travel formula and the base health. maxHealth stays
        // fixed afterwards as the full width of the health bar.
        this.health = computeHealth(this.type, this.wave, this.healthGrowth, this.world.getManager().progress.getEnemyBaseHealth());
        this.maxHealth = this.health;
        // Armor comes from computeArmor. For type 0 at wave 4, (4-12)/2
        // gives -4, so armor can be negative.
        this.armor = computeArmor(this.type, this.wave);
        this.ground = isGroundType(this.type);
        this.slowTimer = 0;
        this.stunTimer = 0;
        this.slowed = false;
        this.stunned = false;
        this.slowImmune = isSlowImmune(this.type);
        this.killImmune = isKillImmune(this.type);
        this.stunImmune = isStunImmune(this.type);
        // Direction codes 1 to 4 map to animation sequences 0 to 3. Code 1 moves up (y decreases),
        // 2 down, 3 left and 4 right.
        switch (this.direction) {
            case 1 -> this.sprite.setSequence(0);
            case 2 -> this.sprite.setSequence(1);
            case 3 -> this.sprite.setSequence(2);
            case 4 -> this.sprite.setSequence(3);
        }
    }

    public final void render(Graphics g) {
        // Draws only when the position lies inside the 240 by 320 pixel view. All drawing turns
        // world coordinates into screen ones by subtracting the view origin.
        if (this.posX >= this.world.getViewX() && this.posX < this.world.getViewX() + 240 &&
            this.posY > this.world.getViewY() && this.posY < this.world.getViewY() + 320) {
            this.sprite.paintAndAdvance(g, this.posX - this.world.getViewX(), this.posY - this.world.getViewY());
            // The bar sits 12 pixels below the position: a 30 by 4 black frame with a red fill
            // inset by 1 pixel, up to 28 pixels wide.
            Draw.drawRect(g, this.posX - 15 - this.world.getViewX(), this.posY - 4 + 16 - this.world.getViewY(), 30, 4, 0);
            // The fill width scales with remaining health. For example, 24 of 48 health gives
            // 28*24/48 = 14 pixels.
            Draw.drawRect(g, this.posX - 14 - this.world.getViewX(), this.posY - 3 + 16 - this.world.getViewY(), 28 * this.health / this.maxHealth, 2, 0xFF0000);
            // Overlays are painted after the body so they appear on top of it.
            if (this.stunned) {
                this.stunOverlay.paintAndAdvance(g, this.posX - this.world.getViewX(), this.posY - this.world.getViewY());
            }
            if (this.slowed) {
                this.slowOverlay.paintAndAdvance(g, this.posX - this.world.getViewX(), this.posY - this.world.getViewY());
            }
        }
    }

    public final void update() {
        // Timers advance before the move, so the step used this tick already reflects a slow that
        // just ended.
        if (this.slowed) {
            if (this.slowTimer < this.slowDuration) {
                if (!this.stunned) {
                    // The slowed step is rebuilt from the base speed each tick, so slows never
                    // compound. Speed 5 with a 40 percent slow gives 5*60/100 = 3, and speed 4
                    // with 30 percent gives 280/100 = 2. While stunned, the step is left at 0.
                    this.moveStep = getSpeed(this.type) * (100 - this.slowPercent) / 100;
                }
                ++this.slowTimer;
            } else {
                this.slowed = false;
                this.slowPercent = 0;
                if (!this.stunned) {
                    this.moveStep = getSpeed(this.type);
                }
            }
        }
        if (this.stunned) {
            // Stun uses the same count: the enemy keeps step 0 for stunDuration ticks after
            // applyStun, and the stun is cleared on the next tick.
            if (this.stunTimer < this.stunDuration) {
                ++this.stunTimer;
            } else {
                this.stunned = false;
                if (!this.slowed) {
                    this.moveStep = getSpeed(this.type);
                } else {
                    this.moveStep = this.moveStep * (100 - this.slowPercent) / 100;
                }
            }
        }
        // Only the tile under the current position is read, with column and row found by dividing
        // pixels by 32; (70, 100) reads tile (2, 3). Flags 1 to 4 turn the enemy, and any other
        // flag keeps its heading.
        if (this.posX / 32 < this.world.getMap().getColumns() && this.posY / 32 < this.world.getMap().getRows()) {
            switch (this.world.getMap().getFlag(this.posX / 32, this.posY / 32)) {
                case 1:
                    this.direction = 1;
                    if (this.sprite.getSequence() != 0) {
                        this.sprite.setSequence(0);
                    }
                    break;
                case 2:
                    this.direction = 2;
                    if (this.sprite.getSequence() != 1) {
                        this.sprite.setSequence(1);
                    }
                    break;
                case 3:
                    this.direction = 3;
                    if (this.sprite.getSequence() != 2) {
                        this.sprite.setSequence(2);
                    }
                    break;
                case 4:
                    this.direction = 4;
                    if (this.sprite.getSequence() != 3) {
                        this.sprite.setSequence(3);
                    }
            }
        }
        // Movement uses the direction just read, so the enemy turns on the first tick its position
        // lies in a direction tile.
        switch (this.direction) {
            case 1 -> this.posY -= this.moveStep;
            case 2 -> this.posY += this.moveStep;
            case 3 -> this.posX -= this.moveStep;
            case 4 -> this.posX += this.moveStep;
        }
    }

    public final int getX() {
        return this.posX;
    }

    public final int getY() {
        return this.posY;
    }

    public final int getId() {
        return this.id;
    }

    /**
     * Returns the starting health. Every known type adds or subtracts a multiple of the wave to
     * the accumulated health. Unknown types get 10.
     */
    public static int computeHealth(byte type, byte wave, int healthGrowth, int baseHealth) {
        // Example with base 20, healthGrowth 2 and wave 4: accumulateHealth gives 48, so type 2
        // gets 48 + 16 = 64 and type 4 gets 48 - 32 = 16. At wave 0, every listed type gets
        // exactly the base.
        return switch (type) {
            case 0 -> accumulateHealth(baseHealth, wave, healthGrowth);
            case 1 -> accumulateHealth(baseHealth, wave, healthGrowth) + wave * 2;
            case 2 -> accumulateHealth(baseHealth, wave, healthGrowth) + wave * 4;
            case 3 -> accumulateHealth(baseHealth, wave, healthGrowth) + wave * 6;
            case 4 -> accumulateHealth(baseHealth, wave, healthGrowth) - wave * 8;
            case 5 -> accumulateHealth(baseHealth, wave, healthGrowth) - wave * 6;
            case 6 -> accumulateHealth(baseHealth, wave, healthGrowth) + wave * 13;
            case 7 -> accumulateHealth(baseHealth, wave, healthGrowth) + wave * 17;
            case 8 -> accumulateHealth(baseHealth, wave, healthGrowth) - wave * 20;
            case 9 -> accumulateHealth(baseHealth, wave, healthGrowth) - wave * 15;
            case 10 -> accumulateHealth(baseHealth, wave, healthGrowth) - wave * 10;
            case 11 -> accumulateHealth(baseHealth, wave, healthGrowth) - wave * 20;
            case 12 -> accumulateHealth(baseHealth, wave, healthGrowth) - wave * 15;
            case 13 -> accumulateHealth(baseHealth, wave, healthGrowth) - wave * 10;
            case 14 -> accumulateHealth(baseHealth, wave, healthGrowth) + wave * 5;
            case 15 -> accumulateHealth(baseHealth, wave, healthGrowth) + wave * 15;
            default -> 10;
        };
    }

    /**
     * Adds (healthGrowth + (count-3)*5) count times. Example: base 20, count 4, healthGrowth 2
     * gives 20 + 4*7 = 48. With count 0 or less, base is returned unchanged.
     */
    private static int accumulateHealth(int base, byte count, int healthGrowth) {
        int sum = base;
        for (int i = 0; i < count; ++i) {
            // The amount added depends on the total count, not on i, so early waves can lose
            // health. Base 20, count 1 and healthGrowth 2 add 2 - 10 once, giving 12.
            sum += healthGrowth + (count - 3) * 5;
        }
        return sum;
    }

    /**
     * Base step in pixels per update for each type. Unknown types move 4.
     */
    public static int getSpeed(byte type) {
        return switch (type) {
            case 0 -> 4;
            case 1 -> 4;
            case 2 -> 5;
            case 3 -> 5;
            case 4 -> 4;
            case 5 -> 6;
            case 6 -> 4;
            case 7 -> 5;
            case 8 -> 5;
            case 9 -> 6;
            case 10 -> 4;
            case 11 -> 4;
            case 12, 14 -> 5;
            case 13 -> 4;
            case 15 -> 5;
            default -> 4;
        };
    }

    /**
     * Integer division truncates toward zero. Type 0 at wave 5 gives (5-12)/2 = -3, and type 15 at
     * wave 0 gives -5/2 + 8 = 6. Armor rises by one every two waves.
     */
    public static int computeArmor(byte type, byte wave) {
        return switch (type) {
            case 0 -> (wave - 12) / 2;
            case 1 -> (wave - 8) / 2;
            case 2, 10, 13 -> (wave - 10) / 2 + 2;
            case 3 -> (wave - 6) / 2;
            case 4, 12 -> (wave - 5) / 2 + 3;
            case 5 -> (wave - 7) / 2 + 2;
            case 6 -> (wave - 10) / 2 + 4;
            case 7 -> (wave - 10) / 2 + 7;
            case 8 -> (wave - 12) / 2 - 3;
            case 9 -> (wave - 8) / 2 - 3;
            case 11 -> (wave - 8) / 2;
            case 14 -> (wave - 8) / 2;
            case 15 -> (wave - 5) / 2 + 8;
            default -> 4;
        };
    }

    public static int addOffset(int base, byte offset) {
        return base + offset;
    }

    /**
     * Ground types are 0 to 7 and 13 to 15, and unknown types also count as ground. SpawnDeck
     * splits its pools on this test.
     */
    public static boolean isGroundType(byte type) {
        return switch (type) {
            case 0, 1, 2, 3, 4, 5, 6, 7, 13, 14, 15 -> true;
            case 8, 9, 10, 11, 12 -> false;
            default -> true;
        };
    }

    public static boolean isSlowImmune(byte type) {
        return switch (type) {
            case 5, 12 -> true;
            default -> false;
        };
    }

    /**
     * Checked only by killInstantly. These types can still die from damage.
     */
    public static boolean isKillImmune(byte type) {
        return switch (type) {
            case 4, 11, 15 -> true;
            default -> false;
        };
    }

    public static boolean isStunImmune(byte type) {
        return switch (type) {
            case 3, 10 -> true;
            default -> false;
        };
    }

    /**
     * Score added to progress on death, or lines on stage 8.
     */
    private static int getReward(byte type) {
        return switch (type) {
            case 0 -> 1;
            case 1 -> 1;
            case 2 -> 2;
            case 3 -> 2;
            case 4 -> 4;
            case 5 -> 5;
            case 6 -> 8;
            case 7 -> 15;
            case 8 -> 1;
            case 9 -> 2;
            case 10 -> 2;
            case 11 -> 3;
            case 12, 15 -> 3;
            case 13 -> 2;
            case 14 -> 3;
            default -> 0;
        };
    }

    /**
     * The lives taken through loseLives when this enemy reaches the base.
     */
    public static int getExitDamage(byte type) {
        return switch (type) {
            case 0 -> 1;
            case 1 -> 1;
            case 2 -> 2;
            case 3 -> 2;
            case 4 -> 1;
            case 5 -> 1;
            case 6 -> 1;
            case 7 -> 2;
            case 8 -> 1;
            case 9 -> 1;
            case 10 -> 1;
            case 11 -> 1;
            case 12 -> 1;
            case 13 -> 1;
            case 14 -> 2;
            case 15 -> 1;
            default -> 0;
        };
    }

    /**
     * Limits the early spawn decks: SpawnDeck's first two pools take only placeable types, while
     * its late pools skip this test.
     */
    public static boolean isPlaceable(byte type) {
        return switch (type) {
            case 0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 13 -> true;
            default -> false;
        };
    }

    /**
     * Armor is subtracted from each hit, but a hit no larger than armor still removes 1 health.
     * With armor 3, damage 10 takes 7 and damage 2 takes 1. Negative armor adds to the hit: armor
     * -4 turns damage 5 into 9.
     */
    public final void takeDamage(int damage) {
        if (this.health > 0) {
            if (damage > this.armor) {
                this.health -= damage - this.armor;
            } else {
                --this.health;
            }
        }
        // Checked even when health was already zero or below, so die is called again; its
        // membership test then makes that call do nothing.
        if (this.health <= 0) {
            this.die();
        }
    }

    /**
     * Skips armor entirely, and otherwise uses the same death check as takeDamage.
     */
    public final void takeDirectDamage(int damage) {
        if (this.health > 0) {
            this.health -= damage;
        }
        if (this.health <= 0) {
            this.die();
        }
    }

    public final void applySlow(int percent, int duration) {
        // The range test always passes because of the ||, so any percent is accepted from
        // non-immune types. The strongest slow running is kept, and each call restarts the timer
        // with the new duration.
        if (!this.slowImmune && (percent >= 0 || percent <= 100)) {
            if (percent > this.slowPercent) {
                this.slowPercent = percent;
            }
            if (!this.slowed) {
                this.slowed = true;
            }
            this.slowDuration = duration;
            this.slowTimer = 0;
        }
    }

    /**
     * Sets the step to 0 at once, so the enemy stops even before its next update. A repeated stun
     * restarts the timer with the new duration instead of adding to it.
     */
    public final void applyStun(int duration) {
        if (!this.stunImmune) {
            if (!this.stunned) {
                this.stunned = true;
            }
            this.moveStep = 0;
            this.stunDuration = duration;
            this.stunTimer = 0;
        }
    }

    public final void killInstantly() {
        if (!this.killImmune) {
            this.die();
        }
    }

    /**
     * Leaves armor at 0 or above. Armor 5 cut by 2 becomes 3, and cut by 7 becomes 0.
     */
    public final void reduceArmor(int amount) {
        if (amount < this.armor) {
            this.armor -= amount;
        } else {
            this.armor = 0;
        }
    }

    // Removes the enemy, pays out its reward and queues the effects at its position.
    private void die() {
        // The membership test makes the payout happen once, because later calls find the enemy
        // already removed. Gold is the kill gold plus the wave; kill gold 3 at wave 4 pays 7.
        if (this.world.getEnemies().contains(this)) {
            int gold = this.world.getManager().progress.getKillGold();
            int total = gold + this.wave;
            this.world.economy.addGold(total);
            // On stage 8 the same per-type reward goes to the challenge score instead of the
            // normal score.
            if (GameWorld.currentStage != 8) {
                this.world.getManager().progress.addScore(getReward(this.type));
            } else {
                this.world.getManager().progress.addChallengeScore(getReward(this.type));
            }
            this.world.getEnemies().remove(this);
            // Both effects start at the death position, and the second one also carries the gold
            // total.
            this.world.getEffects().add(new ActorSprite(this.world, (byte) 5, this.posX, this.posY));
            this.world.getEffects().add(new ActorSprite(this.world, (byte) 6, this.posX, this.posY, total));
        }
    }

    public final boolean isGround() {
        return this.ground;
    }

    public final byte getType() {
        return this.type;
    }
}
