/*
 * Models one placed map object: kinds 0 to 11 are towers that build, fire at enemies or earn gold,
 * and kind 12 is a drop that falls, plays its animation and then removes itself. The constructor
 * fills in geometry, timers and combat settings from the static per-kind tables at the bottom,
 * which other code can also query for costs and footprints without an instance. Each update() call
 * advances the state held in state (1 building, 0 active, 2 upgrading), scans the shared GameWorld
 * enemy list through findTargets, adds Projectile and ActorSprite objects to the world's lists,
 * and tracks whether the map cursor is on the unit. draw() paints the current state relative to
 * the world's view. In the active state it only paints the main sprite and relies on update() to
 * step that animation.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit {
	/**
	 * aX and aY are the pixel position of the unit's top-left tile. The two switches place centerX
	 * and centerY at the middle of the pixel outline draw() uses: 32x32 kinds get +16,+16, 64x64
	 * kinds get +32,+32, and kind 6, which is 32 wide and 64 tall, gets +16,+32. For example, kind
	 * 5 at (64,96) has its center at (96,128). For kind 12 the center equals the position.
	 */
	public Unit(byte kind, GameWorld world, int aX, int aY) {
		switch (kind) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 10:
		case 11:
			this.centerX = aX + 16;
			break;

		case 5:
		case 7:
		case 8:
		case 9:
			this.centerX = aX + 32;
			break;

		case 6:
			this.centerX = aX + 16;
			break;

		default:
			this.centerX = aX;
		}
		switch (kind) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 10:
		case 11:
			this.centerY = aY + 16;
			break;

		case 5:
		case 7:
		case 8:
		case 9:
			this.centerY = aY + 32;
			break;

		case 6:
			this.centerY = aY + 32;
			break;

		default:
			this.centerY = aY;
		}
		this.world = world;
		this.posX = aX;
		this.posY = aY;
		this.kind = kind;
		// Kind 12 is a drop that only uses sprite, dropHeight and ticks. Every tower-only field is
		// left at its default, so it must never reach the tower branches of draw() or update().
		if (kind == 12) {
			this.sprite = new AnimationPlayer(this.world.parachuteSprite);
			// dropHeight is the height above posY at which the drop is drawn. update() lowers it
			// by 4 per tick for 50 ticks, which brings 200 down to exactly 0.
			this.dropHeight = 200;
			this.ticks = 0;
		} else {
			this.sprite = new AnimationPlayer(this.world.towerSprites[kind]);
			if (kind == 7)
				this.beamHitSprite = new AnimationPlayer(
						this.world.explodeSprites[7]);
			this.overlaySprite = new AnimationPlayer(this.world.buildingSprite);
			this.effectSprite = new AnimationPlayer(this.world.getMapCursorSprite());
			this.upgradeSprite = new AnimationPlayer(this.world.updatingSprite);
			this.badgeSprite = new AnimationPlayer(this.world.levelSprite);
			this.rangeImage = this.world.getRangeImage();
			// Every tower starts at level 0. The level-based tables below are read with this
			// value, so they must be called after this assignment.
			this.level = 0;
			switch (kind) {
			// buildDuration is counted in update() calls. Kind 9, for example, needs 200, which is
			// the longest build.
			case 0:
				this.buildDuration = 50;
				break;

			case 1:
				this.buildDuration = 40;
				break;

			case 2:
				this.buildDuration = 60;
				break;

			case 3:
				this.buildDuration = 80;
				break;

			case 4:
				this.buildDuration = 150;
				break;

			case 5:
				this.buildDuration = 90;
				break;

			case 6:
				this.buildDuration = 80;
				break;

			case 7:
				this.buildDuration = 120;
				break;

			case 8:
				this.buildDuration = 60;
				break;

			case 9:
				this.buildDuration = 200;
				break;

			case 10:
				this.buildDuration = 100;
				break;

			case 11:
				this.buildDuration = 70;
				break;

			default:
				this.buildDuration = 0;
			}
			this.buildTicks = 0;
			// Read with level 0, so this is the length of the first upgrade. For kind 0 that is
			// 40.
			this.upgradeDuration = getUpgradeDuration();
			this.upgradeTicks = 0;
			// Towers start in state 1 (building). The build bar runs until buildTicks reaches
			// buildDuration, and then update() switches the unit to state 0.
			this.state = 1;
			this.gridWidth = getGridWidth(this.kind);
			this.gridHeight = getGridHeight(this.kind);
			this.attackInterval = getAttackInterval(this.kind, this.level);
			this.damage = getDamage(this.kind, this.level);
			// attackDelay splits each attack cycle. While attackTicks is at most this value,
			// update() turns the tower toward the target with sequences 0 to 3; after that,
			// animateMove switches to sequences 4 to 7. For kind 9 it is also the tick at which
			// the shot is released.
			switch (kind) {
			case 0:
			case 1:
			case 3:
				this.attackDelay = 2;
				break;

			case 2:
			case 4:
				this.attackDelay = 1;
				break;

			case 5:
			case 6:
			case 7:
			case 8:
				this.attackDelay = 3;
				break;

			case 9:
				this.attackDelay = 15;
				break;

			case 10:
			case 11:
				this.attackDelay = 3;
				break;

			default:
				this.attackDelay = 0;
			}
			// Kind 10 skips the whole combat setup, so range stays 0 and targets stays null.
			// update() sends kind 10 to its own branch, which does not call findTargets, and
			// draw() does not draw a footprint for it.
			switch (kind) {
			case 10:
				this.sprite.setSequence(0);
				break;

			default:
				// range is in 32-pixel tiles. findTargets multiplies rangeSq and detectSq by 1024
				// (two shifts by 5) to get squared pixels. For kind 0, range 3 gives rangeSq 9 and
				// a detection radius of 96 pixels.
				this.range = getRadius(kind);
				this.rangeSq = this.range * this.range;
				this.detectSq = (this.range + this.gridWidth)
						* (this.range + this.gridWidth);
				this.footprint = buildFootprint(this.range, this.gridWidth,
						this.gridHeight);
				// Sequence 6 is the resting pose for most kinds, while kind 9 rests on sequence 1.
				// update() only rescans kind 9 targets while that sequence is showing.
				if (this.kind != 9)
					this.sprite.setSequence(6);
				else
					this.sprite.setSequence(1);
				this.attackTicks = 0;
				this.targets = new EntityList();
				this.damage = getDamage(this.kind, this.level);
				// Kinds 2 and 5 attack only ground enemies, kind 8 attacks only the others, and
				// the remaining tower kinds attack both. findTargets applies the filter.
				switch (kind) {
				case 0:
				case 1:
				case 3:
				case 4:
				case 6:
				case 7:
				case 8:
				case 9:
				case 11:
					this.targetsAir = true;
					break;

				case 2:
				case 5:
				default:
					this.targetsAir = false;
				}
				switch (kind) {
				case 8:
					this.targetsGround = false;
					break;

				default:
					this.targetsGround = true;
				}
				// The attack code in update() reads these effect flags.
				this.appliesSlow = isSlowing(kind);
				this.appliesStun = isStunning(kind);
				this.appliesKill = isInstantKill(kind);
				this.ignoresArmor = isArmorIgnoring(kind);
				this.reducesArmor = isArmorReducing(kind);
				// These values are passed on to the enemy when a hit lands: slowDuration and slowPercent go
				// to applySlow, stunDuration to applyStun, and stunRate is a percentage roll
				// against randomInt(100).
				this.slowDuration = getSlowDuration(kind);
				this.slowPercent = getSlowPercent(kind);
				this.stunDuration = getStunDuration(kind);
				this.stunRate = getStunRate(kind);
				// killChance is a percentage compared against randomInt(100). Only kind 4 gets a
				// nonzero value.
				switch (kind) {
				case 4:
					this.killChance = 4;
					break;

				default:
					this.killChance = 0;
				}
				switch (kind) {
				case 5:
					// The level field is still 0 at this point, so armorReduction always starts at 0
					// and is not recomputed when the unit levels up.
					this.armorReduction = 2 * level;
					break;

				default:
					this.armorReduction = 0;
				}
			}
		}
	}

	/**
	 * Units outside the 240x320 view plus a 32-pixel margin are skipped. In state 1 only the
	 * construction overlay and a build bar are shown, not the tower sprite. In state 0 the sprite
	 * is painted without advancing, because update() already calls nextStep in that state. In
	 * state 2 paintAndAdvance is used instead, because update() does not step the sprite while
	 * upgrading.
	 */
	public final void draw(Graphics g) {
		switch (kind) {
		// kind 12 drops in from above, plays its animation and then removes itself
		case 12: {
			// The vertical test for the drop includes dropHeight, so a drop whose tile is below
			// the view top can still be seen while it is falling.
			if (posX < world.getViewX() - 32
					|| posX >= world.getViewX() + 240 + 32
					|| posY <= world.getViewY() - 32 - dropHeight
					|| posY >= world.getViewY() + 32 + 320)
				break;

			sprite.paint(g, posX - world.getViewX(), posY - world.getViewY()
					- dropHeight);
			break;
		}
		default:
			if (posX >= world.getViewX() - 32
					&& posX < world.getViewX() + 240 + 32
					&& posY > world.getViewY() - 32
					&& posY < world.getViewY() + 32 + 320)
				// state: 0 active, 1 under construction, 2 upgrading
				switch (state) {
				case 1:
					// On the tick where buildTicks has reached buildDuration nothing is drawn. The
					// next update() moves the unit to state 0.
					if (buildTicks < buildDuration)
						switch (kind) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 10:
						case 11:
							// The cursor sprite's sequence is chosen by outline size: 2 for 32x32,
							// 5 for 64x64 and 8 for the 32x64 kind 6. The check avoids restarting
							// the sequence on every frame.
							if (effectSprite.getSequence() != 2)
								effectSprite.setSequence(2);
							effectSprite.paintAndAdvance(g, posX
									- world.getViewX(), (posY - 8)
									- world.getViewY());
							overlaySprite.paintAndAdvance(g, posX
									- world.getViewX(), (posY - 8)
									- world.getViewY());
							Draw.drawRect(g, posX - world.getViewX(), (posY
									+ 32 - 12)
									- world.getViewY(), 32, 4, 0);
							// The bar width is scaled to the unit's width. For example,
							// buildTicks 25 of buildDuration 50 gives 32*25/50 - 2 = 14 pixels. The
							// -2 keeps the fill inside the 1-pixel frame.
							Draw.fillRect(g, (posX + 1) - world.getViewX(),
									(posY + 32 - 11) - world.getViewY(),
									((32 * buildTicks) / buildDuration) - 2, 2,
									65535);
							break;

						case 5:
						case 7:
						case 8:
						case 9:
							if (effectSprite.getSequence() != 5)
								effectSprite.setSequence(5);
							effectSprite.paintAndAdvance(g, posX
									- world.getViewX(), (posY - 8)
									- world.getViewY());
							// The building overlay is shifted 16 pixels right and down, so it sits
							// over the middle of a 64x64 unit. For kind 6 it is only shifted down.
							overlaySprite.paintAndAdvance(g, (posX + 16)
									- world.getViewX(), posY - 8 + 16
									- world.getViewY());
							Draw.drawRect(g, posX - world.getViewX(), (posY
									+ 64 - 12)
									- world.getViewY(), 64, 4, 0);
							Draw.fillRect(g, (posX + 1) - world.getViewX(),
									(posY + 64 - 11) - world.getViewY(),
									((64 * buildTicks) / buildDuration) - 2, 2,
									65535);
							break;

						case 6:
							if (effectSprite.getSequence() != 8)
								effectSprite.setSequence(8);
							effectSprite.paintAndAdvance(g, posX
									- world.getViewX(), (posY - 8)
									- world.getViewY());
							overlaySprite.paintAndAdvance(g, posX
									- world.getViewX(), posY - 8 + 16
									- world.getViewY());
							Draw.drawRect(g, posX - world.getViewX(), (posY
									+ 64 - 12)
									- world.getViewY(), 32, 4, 0);
							Draw.fillRect(g, (posX + 1) - world.getViewX(),
									(posY + 64 - 11) - world.getViewY(),
									((32 * buildTicks) / buildDuration) - 2, 2,
									65535);
							break;
						}
					break;

				case 0:
					// The range footprint and the green outline are drawn only while the map
					// cursor is on one of the unit's tiles (the underCursor flag).
					if (underCursor)
						switch (kind) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 11:
							drawFootprint(g);
							Draw.drawRect(g, (posX - world.getViewX()),
									(posY - world.getViewY()), 32, 32,
									65280);
							break;

						case 5:
						case 7:
						case 8:
						case 9:
							drawFootprint(g);
							Draw.drawRect(g, (posX - world.getViewX()),
									(posY - world.getViewY()), 64, 64,
									65280);
							break;

						case 6:
							drawFootprint(g);
							Draw.drawRect(g, (posX - world.getViewX()),
									(posY - world.getViewY()), 32, 64,
									65280);
							break;

						case 10:
							Draw.drawRect(g, (posX - world.getViewX()),
									(posY - world.getViewY()), 32, 32,
									65280);
							break;
						}
					sprite.paint(g, posX - world.getViewX(), posY
							- world.getViewY() - 8);
					// The badge sequence is the level, 0 to 3, so the badge animation needs at
					// least four sequences.
					badgeSprite.setSequence(level);
					badgeSprite.paintAndAdvance(g, posX
							- world.getViewX(), (posY + 20)
							- world.getViewY());
					// Kind 7 draws its beam as three parallel lines, one pixel apart, from the
					// target to a point on the tower. The outer two lines use 255 and the middle
					// one 65535.
					if (kind == 7 && target != null && hasTarget) {
						// The beam's start point depends on the facing sequence set by faceToward:
						// 0 starts 30 pixels above center, 1 starts 2 above, 2 starts up-left and
						// 3 starts up-right. In sequences 4 to 7 no lines are drawn, but the hit
						// sprite still is.
						switch (sprite.getSequence()) {
						case 0:
							Draw.drawLine(g, (target.getX()
									- world.getViewX() - 1), target.getY()
									- world.getViewY(), centerX
									- world.getViewX() - 1 - 3, centerY
									- world.getViewY() - 30, 255);
							Draw.drawLine(g, target.getX()
									- world.getViewX(), target.getY()
									- world.getViewY(), centerX
									- world.getViewX() - 3, centerY
									- world.getViewY() - 30, 65535);
							Draw.drawLine(g, (target.getX()
									- world.getViewX() + 1), target.getY()
									- world.getViewY(), centerX
									- world.getViewX() + 1 - 3, centerY
									- world.getViewY() - 30, 255);
							break;

						case 1:
							Draw.drawLine(g, (target.getX()
									- world.getViewX() - 1), target.getY()
									- world.getViewY(), centerX
									- world.getViewX() - 1 - 3, centerY
									- world.getViewY() - 2, 255);
							Draw.drawLine(g, target.getX()
									- world.getViewX(), target.getY()
									- world.getViewY(), centerX
									- world.getViewX() - 3, centerY
									- world.getViewY() - 2, 65535);
							Draw.drawLine(g, (target.getX()
									- world.getViewX() + 1), target.getY()
									- world.getViewY(), centerX
									- world.getViewX() + 1 - 3, centerY
									- world.getViewY() - 2, 255);
							break;

						case 2:
							Draw.drawLine(g, (target.getX()
									- world.getViewX()), target.getY()
									- world.getViewY() - 1, (centerX
									- world.getViewX() - 19), centerY
									- world.getViewY() - 1 - 19, 255);
							Draw.drawLine(g, (target.getX()
									- world.getViewX()), target.getY()
									- world.getViewY(), centerX
									- world.getViewX() - 19, centerY
									- world.getViewY() - 19, 65535);
							Draw.drawLine(g, (target.getX()
									- world.getViewX()), target.getY()
									- world.getViewY() + 1, centerX
									- world.getViewX() - 19, centerY
									- world.getViewY() + 1 - 19, 255);
							break;

						case 3:
							Draw.drawLine(g, (target.getX()
									- world.getViewX()), target.getY()
									- world.getViewY() - 1, centerX
									- world.getViewX() + 13, centerY
									- world.getViewY() - 1 - 18, 255);
							Draw.drawLine(g, (target.getX()
									- world.getViewX()), target.getY()
									- world.getViewY(), centerX
									- world.getViewX() + 13, centerY
									- world.getViewY() - 18, 65535);
							Draw.drawLine(g, (target.getX()
									- world.getViewX()), target.getY()
									- world.getViewY() + 1, centerX
									- world.getViewX() + 13, centerY
									- world.getViewY() - 18 + 1, 255);
							break;
						}
						beamHitSprite.paintAndAdvance(g, target.getX()
								- world.getViewX(), (target.getY())
								- world.getViewY());
					}
					break;

				case 2:
					sprite.paintAndAdvance(g, posX - world.getViewX(), posY
							- world.getViewY() - 8);
					// The upgrade animation sits just below the unit. It is placed gridWidth tiles
					// down from posY, so 64 pixels for kind 6 and the 2x2 kinds, and 32 for the
					// others.
					upgradeSprite.paintAndAdvance(g, posX - world.getViewX(),
							(posY + (gridWidth << 5)) - world.getViewY() - 7);
					switch (kind) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 11:
						// While upgrading, the tower is held on its resting sequence (1 for kind
						// 9, 6 otherwise), so it does not keep a firing pose.
						if (sprite.getSequence() != 6)
							sprite.setSequence(6);
						Draw.drawRect(g, posX - world.getViewX(), (posY + 32
								- 12)
								- world.getViewY(), 32, 4, 0);
						// The upgrade bar is filled with the same green value as the cursor
						// outline. For example, upgradeTicks 20 of upgradeDuration 40 gives
						// 32*20/40 - 2 = 14 pixels.
						Draw.fillRect(g, (posX + 1) - world.getViewX(),
								(posY + 32 - 11) - world.getViewY(),
								((32 * upgradeTicks) / upgradeDuration) - 2, 2, 65280);
						break;

					case 5:
					case 7:
					case 8:
						if (sprite.getSequence() != 6)
							sprite.setSequence(6);
						Draw.drawRect(g, posX - world.getViewX(), (posY + 64
								- 12)
								- world.getViewY(), 64, 4, 0);
						Draw.fillRect(g, (posX + 1) - world.getViewX(),
								(posY + 64 - 11) - world.getViewY(),
								((64 * upgradeTicks) / upgradeDuration) - 2, 2, 65280);
						break;

					case 6:
						if (sprite.getSequence() != 6)
							sprite.setSequence(6);
						Draw.drawRect(g, posX - world.getViewX(), (posY + 64
								- 12)
								- world.getViewY(), 32, 4, 0);
						Draw.fillRect(g, (posX + 1) - world.getViewX(),
								(posY + 64 - 11) - world.getViewY(),
								((32 * upgradeTicks) / upgradeDuration) - 2, 2, 65280);
						break;

					case 9:
						if (sprite.getSequence() != 1)
							sprite.setSequence(1);
						Draw.drawRect(g, posX - world.getViewX(), (posY + 64
								- 12)
								- world.getViewY(), 64, 4, 0);
						Draw.fillRect(g, (posX + 1) - world.getViewX(),
								(posY + 64 - 11) - world.getViewY(),
								((64 * upgradeTicks) / upgradeDuration) - 2, 2, 65280);
						break;

					case 10:
						Draw.drawRect(g, posX - world.getViewX(), (posY + 32
								- 12)
								- world.getViewY(), 32, 4, 0);
						Draw.fillRect(g, (posX + 1) - world.getViewX(),
								(posY + 32 - 11) - world.getViewY(),
								((32 * upgradeTicks) / upgradeDuration) - 2, 2, 65280);
						break;

					default:
						if (sprite.getSequence() != 6)
							sprite.setSequence(6);
						break;
					}
					break;
				}
			break;
		}
	}

	/**
	 * Advances the unit by one tick. A drop runs its fixed timeline. A tower either counts build
	 * ticks, runs its per-kind attack or income cycle, or counts upgrade ticks. After that, the
	 * shared tail refreshes underCursor from the world's cursor position.
	 */
	public final void update() {
		switch (kind) {
		case 12: {
			// Timeline of a drop, in calls: it falls during ticks 0 to 49, plays sequence 0 for 7
			// ticks, sequence 2 for 150 ticks and sequence 3 for 10 ticks, and is removed from
			// tick 217 on.
			if (ticks >= 0 && ticks < 50) {
				dropHeight -= 4;
				if (sprite.getSequence() != 1)
					sprite.setSequence(1);
			} else if (ticks >= 50 && ticks < 57) {
				dropHeight = 0;
				if (sprite.getSequence() != 0)
					sprite.setSequence(0);
			} else if (ticks >= 57 && ticks < 207) {
				dropHeight = 0;
				if (sprite.getSequence() != 2)
					sprite.setSequence(2);
			} else if (ticks >= 207 && ticks < 217) {
				dropHeight = 0;
				if (sprite.getSequence() != 3)
					sprite.setSequence(3);
			} else if (ticks >= 217 && world.getUnits().contains(this)) {
				world.getUnits().remove(this);
				world.unmarkBlocked(posX, posY);
			}
			ticks++;
			sprite.nextStep();
			break;
		}

		default:
			switch (state) {
			case 1:
				// buildTicks counts up to buildDuration inclusive, so building takes buildDuration +
				// 1 ticks.
				if (buildTicks < buildDuration) {
					buildTicks++;
				} else {
					buildTicks = 0;
					state = 0;
				}
				break;

			case 0:
				switch (kind) {
				// Kind 9 runs one cycle per attackInterval + 1 ticks while it has targets. It
				// winds up on sequence 0, switches to 1 at attackDelay, and releases a single
				// type-4 projectile on that tick. For example, at level 0 a shot comes 15 ticks
				// into each 101-tick cycle.
				case 9:
					// findTargets is only called while sequence 1 is showing, so the target list
					// and target stay frozen during the wind-up.
					if (sprite.getSequence() == 1)
						findTargets();
					if (!targets.isEmpty()) {
						if (attackTicks < attackInterval) {
							if (attackTicks < attackDelay) {
								if (sprite.getSequence() != 0)
									sprite.setSequence(0);
							} else if (sprite.getSequence() != 1)
								sprite.setSequence(1);
							if (attackTicks == attackDelay)
								world.getProjectiles().add(
										new Projectile((byte) 4, world, posX,
												posY, target, facing, this));
							attackTicks++;
						} else {
							attackTicks = 0;
						}
					}
					break;

				// kind 10 earns gold instead of attacking
				case 10:
					// The payout uses damage, which is the getDamage value for kind 10 at the
					// current level: 7 or 8 gold every attackInterval + 1 ticks.
					if (attackTicks < attackInterval) {
						attackTicks++;
						break;
					}
					attackTicks = 0;
					world.economy.addGold(damage);
					// The income effect is placed 16 pixels right of and 32 above the unit's
					// corner, and it is given the same amount that was just added.
					world.getEffects().add(
							new ActorSprite(world, (byte) 6, posX + 16,
									posY - 32, damage));
					break;

				default:
					findTargets();
					// attackTicks climbs to attackInterval and waits there until a target exists.
					// Then it drops to 0, and the attack block below fires on that same tick. For
					// example, kind 0 with interval 10 fires as soon as an enemy enters range, and
					// then every 11 ticks while a target remains.
					if (attackTicks < attackInterval)
						attackTicks++;
					else if (hasTarget)
						attackTicks = 0;
					// Non-beam kinds face the target only during the first attackDelay ticks of a
					// cycle. Kind 7 faces it whenever it has a target, because its beam origin in
					// draw() depends on sequences 0 to 3.
					if (kind != 7) {
						if (attackTicks <= attackDelay) {
							if (hasTarget && target != null) {
								faceToward(target.getX() - centerX,
										target.getY() - centerY);
								// facing stores the sequence that faceToward left, normally 0 up,
								// 1 down, 2 left or 3 right. On an exact diagonal faceToward keeps
								// the old sequence, so a value from 4 to 7 can be stored here too.
								facing = (byte) sprite.getSequence();
							}
						} else if (target != null)
							animateMove(target.getX() - centerX,
									target.getY() - centerY);
						else if (sprite.getSequence() != 6)
							sprite.setSequence(6);
					} else if (target != null && hasTarget) {
						faceToward(target.getX() - centerX,
								target.getY() - centerY);
						facing = (byte) sprite.getSequence();
					} else if (target != null)
						animateMove(target.getX() - centerX,
								target.getY() - centerY);
					else
						sprite.setSequence(6);
					// Kinds 0, 1, 3, 7 and 11 resolve the hit at once on the target. The other
					// firing kinds add a Projectile that carries this unit, the target and facing.
					if (attackTicks == 0 && hasTarget)
						switch (kind) {
						case 0:
						case 1:
						case 3:
						case 7:
						case 11:
							if (target != null && world.getEnemies().contains(target)) {
								world.getEffects().add(new ActorSprite(world, (byte) 0,
										target.getX(), target.getY()));
								if (appliesSlow) {
									target.applySlow(slowPercent, slowDuration);
								}
								if (appliesStun && GameUtil.randomInt(100) < stunRate) {
									target.applyStun(stunDuration);
								}
								// Only kind 4 has appliesKill set, and kind 4 fires projectiles
								// instead of taking this branch, so with the current tables this
								// roll does not run.
								if (appliesKill && GameUtil.randomInt(100) < killChance) {
									// Kind 4 has a 4 percent chance per hit to call killInstantly on
									// the target.
									target.killInstantly();
								}
								if (reducesArmor) {
									target.reduceArmor(armorReduction);
								}
								// Kind 7 damages through takeDirectDamage. The others use
								// takeDamage.
								if (ignoresArmor) {
									target.takeDirectDamage(damage);
								} else {
									target.takeDamage(damage);
								}
							}
							break;

						case 2:
							if (target != null)
								world.getProjectiles().add(
										new Projectile((byte) 2, world, posX,
												posY, target, facing, this));
							break;

						case 4:
							// Kind 4 starts its projectile near the edge it faces, for example 16
							// right and 2 above the corner when facing up. A facing outside 0 to 3
							// adds no projectile.
							if (target != null)
								switch (facing) {
								case 0:
									world.getProjectiles().add(
											new Projectile((byte) 5, world,
													posX + 16, posY - 2,
													target, facing, this));
									break;

								case 1:
									world.getProjectiles().add(
											new Projectile((byte) 5, world,
													posX + 16, posY + 37,
													target, facing, this));
									break;

								case 2:
									world.getProjectiles().add(
											new Projectile((byte) 5, world,
													posX - 25, posY + 10,
													target, facing, this));
									break;

								case 3:
									world.getProjectiles().add(
											new Projectile((byte) 5, world,
													posX + 55, posY + 11,
													target, facing, this));
									break;
								}
							break;

						case 5:
						case 8:
							if (target != null)
								switch (facing) {
								case 0:
								case 4:
									world.getProjectiles().add(
											new Projectile((byte) 0, world, posX,
													posY - 50, target, facing, this));
									break;

								case 1:
								case 5:
									world.getProjectiles().add(
											new Projectile((byte) 0, world, posX,
													posY + 50, target, facing, this));
									break;

								case 2:
								case 6:
									world.getProjectiles().add(
											new Projectile((byte) 0, world, posX - 50,
													posY, target, facing, this));
									break;

								case 3:
								case 7:
									world.getProjectiles().add(
											new Projectile((byte) 0, world, posX + 50,
													posY, target, facing, this));
									break;
								}
							break;

						case 6:
							if (target != null)
								world.getProjectiles().add(
										new Projectile((byte) 1, world, posX,
												posY, target, facing, this));
							break;
						}
					break;
				}
				// For towers the sprite only advances here, in the active state. This is why
				// draw() uses paintAndAdvance during building and upgrading.
				sprite.nextStep();
				break;

			case 2:
				if (upgradeTicks < upgradeDuration) {
					upgradeTicks++;
				} else {
					upgradeTicks = 0;
					// The level stops at 3. An upgrade that finishes at level 3 only resets
					// upgradeTicks and returns the unit to state 0.
					if (level < 3) {
						level++;
						// getUpgradeDuration reads the level that was just raised, so upgradeDuration is the
						// length of the next upgrade, not the one that just finished.
						upgradeDuration = getUpgradeDuration();
						upgradeTicks = 0;
						// attackInterval and damage follow the new level. attackDelay, the effect
						// settings and armorReduction keep their constructor values.
						attackInterval = getAttackInterval(kind, level);
						range = getRadius(kind);
						rangeSq = range * range;
						detectSq = (range + gridWidth)
								* (range + gridWidth);
						footprint = Unit.buildFootprint(range,
								gridWidth, gridHeight);
						damage = getDamage(kind, level);
					}
					state = 0;
				}
				break;
			}
			break;
		}
		// keep underCursor in step with whether the map cursor is on one of the unit's tiles
		switch (kind) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 10:
		case 11:
		case 12:
			if (posX == world.getCursorX() && posY == world.getCursorY()) {
				if (!underCursor) {
					underCursor = true;
				}
				return;
			}
			if (underCursor) {
				underCursor = false;
				return;
			}
			break;

		case 5:
		case 7:
		case 8:
		case 9:
			// The four corners tested are the tiles of the 2x2 outline, offset by 32 pixels.
			if ((posX == world.getCursorX() && posY == world.getCursorY())
					|| ((posX + 32) == world.getCursorX() && posY == world.getCursorY())
					|| (posX == world.getCursorX() && (posY + 32) == world.getCursorY())
					|| ((posX + 32) == world.getCursorX() && (posY + 32) == world.getCursorY())) {
				if (!underCursor) {
					underCursor = true;
				}
				return;
			}
			if (underCursor) {
				underCursor = false;
				return;
			}
			break;

		case 6:
			// Kind 6 covers its own tile and the one below it.
			if ((posX == world.getCursorX() && posY == world.getCursorY())
					|| (posX == world.getCursorX() && (posY + 32) == world
							.getCursorY())) {
				if (!underCursor) {
					underCursor = true;
				}
				return;
			}
			if (underCursor)
				underCursor = false;
			break;

		default:
			break;
		}
	}

	public final int getX() {
		return posX;
	}

	public final int getY() {
		return posY;
	}

	/**
	 * Draws the footprint grid so that it starts range tiles left of and above the unit's corner,
	 * shifted 6 pixels right and down. For range 3 the first cell is drawn 90 pixels up and to the
	 * left of the unit's screen position. Each true cell is one rangeImage, placed 32 pixels
	 * apart.
	 */
	private void drawFootprint(Graphics g) {
		int fillX = posX - world.getViewX() + 6 - (range << 5);
		int fillY = posY - world.getViewY() + 6 - (range << 5);
		for (int cellX = 0; cellX < footprint.length; cellX++)
			for (int cellY = 0; cellY < footprint[0].length; cellY++)
				if (footprint[cellX][cellY])
					Draw.drawImage(g, rangeImage, fillX + (cellX << 5), fillY
							+ (cellY << 5), 0);

	}

	/**
	 * Chooses a facing sequence from the offset to the target, using y growing downward: 1 when
	 * the target is in the lower quarter bounded by the diagonals, 0 for the upper, 2 for the left
	 * and 3 for the right. For example, (3,10) gives 1. Offsets exactly on a diagonal, such as
	 * (-5,-5), match no branch and keep the current sequence.
	 */
	private void faceToward(int dirX, int dirY) {
		if (dirY >= dirX && dirY >= -dirX) {
			if (sprite.getSequence() != 1)
				sprite.setSequence(1);
		} else if (dirY < dirX && dirY < -dirX) {
			if (sprite.getSequence() != 0)
				sprite.setSequence(0);
		} else if (dirY < -dirX && dirY > dirX) {
			if (sprite.getSequence() != 2)
				sprite.setSequence(2);
		} else if (dirY < dirX && dirY > -dirX && sprite.getSequence() != 3)
			sprite.setSequence(3);
	}

	/**
	 * Uses the same quarters as faceToward but picks the moving sequences 5, 4, 6 and 7. The
	 * second switch then maps any sequence still in 0 to 3 onto its 4 to 7 counterpart, which
	 * covers the diagonal offsets the first chain skips. Kinds 9 and 10 are left unchanged.
	 */
	private void animateMove(int dirX, int dirY) {
		switch (kind) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 11:
			if (dirY >= dirX && dirY >= -dirX) {
				if (sprite.getSequence() != 5)
					sprite.setSequence(5);
			} else if (dirY < dirX && dirY < -dirX) {
				if (sprite.getSequence() != 4)
					sprite.setSequence(4);
			} else if (dirY < -dirX && dirY > dirX) {
				if (sprite.getSequence() != 6)
					sprite.setSequence(6);
			} else if (dirY < dirX && dirY > -dirX && sprite.getSequence() != 7)
				sprite.setSequence(7);
			switch (sprite.getSequence()) {
			case 0:
				sprite.setSequence(4);
				break;

			case 1:
				sprite.setSequence(5);
				break;

			case 2:
				sprite.setSequence(6);
				break;

			case 3:
				sprite.setSequence(7);
				break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Tracked enemies are added or removed on each scan, depending on whether they are within the
	 * squared pixel radius. Ground enemies are tracked only when targetsGround is set; the other
	 * enemies only when targetsAir is set.
	 */
	private void findTargets() {
		// enemy keeps the last enemy seen in the loop. It is null afterwards only when the world
		// list was empty, which the target choice below checks.
		Enemy enemy = null;
		for (int i = 0; i < world.getEnemies().size(); i++) {
			enemy = (Enemy) world.getEnemies().get(i);
			int enemyX = enemy.getX();
			int enemyY = enemy.getY();
			boolean detect;
			switch (kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 11:
				// Compares squared pixel distance from the unit's center with rangeSq << 10. For
				// range 4 that is 16 * 1024 = 16384, or a 128-pixel radius.
				detect = (enemyX - centerX) * (enemyX - centerX)
						+ (enemyY - centerY) * (enemyY - centerY) < (rangeSq << 5) << 5;
				break;

			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				// The larger kinds add gridWidth to their range. For example, kind 9 with range 12
				// and gridWidth 2 detects out to 14 tiles, or 448 pixels.
				detect = (enemyX - centerX) * (enemyX - centerX)
						+ (enemyY - centerY) * (enemyY - centerY) < (detectSq << 5) << 5;
				break;

			default:
				detect = false;
			}
			if (detect) {
				if (enemy.isGround() && targetsGround) {
					if (!targets.contains(enemy))
						targets.add(enemy);
				} else if (targetsAir && !enemy.isGround() && !targets.contains(enemy))
					targets.add(enemy);
			} else if (targets.contains(enemy))
				targets.remove(enemy);
		}
		// Enemies that have left the world are dropped before the target is chosen.
		if (targets.size() > 0) {
			for (int j = 0; j < targets.size(); j++) {
				Enemy tracked = (Enemy) targets.get(j);
				if (!world.getEnemies().contains(tracked)) {
					targets.remove(tracked);
					// Stepping j back after a removal makes sure the element that moved into slot
					// j is also checked.
					j--;
				}
			}

		} else if (kind == 9)
			sprite.setSequence(1);
		// the target is the tracked enemy with the lowest id
		if (enemy != null && targets.size() > 0) {
			target = (Enemy) targets.get(0);
			if (targets.size() > 1)
				for (int j = 0; j < targets.size(); j++)
					if (target.getId() > ((Enemy) targets.get(j)).getId())
						target = (Enemy) targets.get(j);

		}
		// target is not cleared when the list empties, so it can keep pointing at the last enemy.
		// update() and draw() test hasTarget alongside it.
		if (targets.size() == 0)
			hasTarget = false;
		else
			hasTarget = true;
	}

	/**
	 * Builds a grid of range cells, indexed [column][row]. There are 2*radius + height columns and
	 * 2*radius + width rows, so for kind 6 (width 2, height 1) the grid is one row taller than it
	 * is wide, matching its 32x64 outline. Each corner is cut where the cell's step count from
	 * that corner is below k = radius/2 + 1. For example, radius 3 on a 1x1 unit gives a 7x7 grid
	 * with k = 2: three cells are cut at each corner, leaving 37 of 49 true.
	 */
	public static boolean[][] buildFootprint(byte radius, byte width,
			byte height) {
		byte gridSizeX = (byte) ((radius << 1) + height);
		byte gridSizeY = (byte) ((radius << 1) + width);
		boolean gridPoints[][] = new boolean[gridSizeX][gridSizeY];
		byte k = (byte) (radius / 2 + 1);
		for (int ix = 0; ix < gridSizeX; ix++) {
			for (int iy = 0; iy < gridSizeY; iy++) {
				// leave out the cut-off corners of the range area
				if (ix + iy > k - 1 && gridSizeX - 1 - ix + iy > k - 1
						&& ix + (gridSizeY - 1 - iy) > k - 1
						&& gridSizeX - 1 - ix + (gridSizeY - 1 - iy) > k - 1)
					gridPoints[ix][iy] = true;
				else
					gridPoints[ix][iy] = false;
			}

		}

		return gridPoints;
	}

	/**
	 * Used by other code to switch the unit, for example to 2 to start an upgrade. It does not
	 * reset buildTicks or upgradeTicks.
	 */
	public final void setState(int state) {
		this.state = state;
	}

	public final boolean isUnderCursor() {
		return underCursor;
	}

	/**
	 * Returns the range in tiles. Kind 10, kind 12 and unknown kinds get 0.
	 */
	public static byte getRadius(byte kind) {
		switch (kind) {
		case 0:
			return 3;

		case 1:
			return 3;

		case 2:
			return 4;

		case 3:
			return 4;

		case 4:
			return 8;

		case 5:
			return 5;

		case 6:
			return 6;

		case 7:
			return 4;

		case 8:
			return 4;

		case 9:
			return 12;

		case 11:
			return 4;

		default:
			return 0;
		}
	}

	/**
	 * Vertical tile count of the outline. It is 2 for kind 6 and the 2x2 kinds, so gridWidth is
	 * used for vertical offsets in draw() and for the row count in buildFootprint.
	 */
	public static byte getGridWidth(byte kind) {
		switch (kind) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 10:
		case 11:
			return 1;

		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			return 2;

		default:
			return 0;
		}
	}

	/**
	 * Horizontal tile count of the outline. Kind 6 returns 1 here, because it is one tile wide.
	 */
	public static byte getGridHeight(byte kind) {
		switch (kind) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 6:
		case 10:
		case 11:
			return 1;

		case 5:
		case 7:
		case 8:
		case 9:
			return 2;

		default:
			return 0;
		}
	}

	/**
	 * Returns the length in ticks of the upgrade that starts from the current level. Levels 0 to 2
	 * have entries, and level 3 gives 0.
	 */
	private int getUpgradeDuration() {
		switch (level) {
		case 0:
			switch (kind) {
			case 0:
				return 40;

			case 1:
				return 30;

			case 2:
				return 50;

			case 3:
				return 70;

			case 4:
				return 70;

			case 5:
				return 80;

			case 6:
				return 40;

			case 7:
				return 80;

			case 8:
				return 20;

			case 9:
				return 80;

			case 10:
				return 100;

			case 11:
				return 20;

			default:
				return 0;
			}

		case 1:
			switch (kind) {
			case 0:
				return 80;

			case 1:
				return 60;

			case 2:
				return 100;

			case 3:
				return 150;

			case 4:
				return 150;

			case 5:
				return 150;

			case 6:
				return 80;

			case 7:
				return 150;

			case 8:
				return 30;

			case 9:
				return 160;

			case 10:
				return 100;

			case 11:
				return 40;

			default:
				return 0;
			}

		case 2:
			switch (kind) {
			case 0:
				return 80;

			case 1:
				return 140;

			case 2:
				return 220;

			case 3:
				return 300;

			case 4:
				return 300;

			case 5:
				return 300;

			case 6:
				return 150;

			case 7:
				return 300;

			case 8:
				return 40;

			case 9:
				return 300;

			case 10:
				return 100;

			case 11:
				return 80;

			default:
				return 0;
			}

		default:
			return 0;
		}
	}

	/**
	 * Returns damage per hit for levels 0 to 3, or the income amount for kind 10. For kind 4 the
	 * steps 100, 120, 170 and 270 are 1.2, 1.7 and 2.7 times the base. Any other level returns 0.
	 */
	public static int getDamage(byte kind, byte level) {
		switch (level) {
		case 0:
			switch (kind) {
			case 0:
				return 18;

			case 1:
				return 10;

			case 2:
				return 48;

			case 3:
				return 29;

			case 4:
				return 100;

			case 5:
				return 80;

			case 6:
				return 48;

			case 7:
				return 37;

			case 8:
				return 43;

			case 9:
				return 300;

			case 10:
				return 7;

			case 11:
				return 50;

			default:
				return 0;
			}

		case 1:
			switch (kind) {
			case 0:
				return 22;

			case 1:
				return 12;

			case 2:
				return 58;

			case 3:
				return 35;

			case 4:
				return 120;

			case 5:
				return 96;

			case 6:
				return 58;

			case 7:
				return 45;

			case 8:
				return 52;

			case 9:
				return 360;

			case 10:
				return 7;

			case 11:
				return 60;

			default:
				return 0;
			}

		case 2:
			switch (kind) {
			case 0:
				return 30;

			case 1:
				return 17;

			case 2:
				return 82;

			case 3:
				return 50;

			case 4:
				return 170;

			case 5:
				return 136;

			case 6:
				return 82;

			case 7:
				return 63;

			case 8:
				return 73;

			case 9:
				return 510;

			case 10:
				return 8;

			case 11:
				return 85;

			default:
				return 0;
			}

		case 3:
			switch (kind) {
			case 0:
				return 55;

			case 1:
				return 27;

			case 2:
				return 130;

			case 3:
				return 79;

			case 4:
				return 270;

			case 5:
				return 216;

			case 6:
				return 130;

			case 7:
				return 100;

			case 8:
				return 116;

			case 9:
				return 810;

			case 10:
				return 8;

			case 11:
				return 135;

			default:
				return 0;
			}

		default:
			return 0;
		}
	}

	/**
	 * Returns the number of ticks attackTicks counts before a cycle restarts, so an attack or
	 * payout happens every interval + 1 ticks. Levels outside 0 to 3 reach the final return 0.
	 */
	public static int getAttackInterval(byte kind, byte level) {
		switch (level) {
		case 0:
			switch (kind) {
			case 0:
				return 10;

			case 1:
				return 5;

			case 2:
				return 22;

			case 3:
				return 8;

			case 4:
				return 40;

			case 5:
				return 20;

			case 6:
				return 20;

			case 7:
				return 4;

			case 8:
				return 5;

			case 9:
				return 100;

			case 10:
				return 80;

			case 11:
				return 8;

			default:
				return 0;
			}

		case 1:
			switch (kind) {
			case 0:
				return 10;

			case 1:
				return 5;

			case 2:
				return 22;

			case 3:
				return 8;

			case 4:
				return 35;

			case 5:
				return 20;

			case 6:
				return 20;

			case 7:
				return 4;

			case 8:
				return 5;

			case 9:
				return 100;

			case 10:
				return 80;

			case 11:
				return 8;

			default:
				return 0;
			}

		case 2:
			switch (kind) {
			case 0:
				return 8;

			case 1:
				return 4;

			case 2:
				return 20;

			case 3:
				return 7;

			case 4:
				return 30;

			case 5:
				return 18;

			case 6:
				return 16;

			case 7:
				return 4;

			case 8:
				return 4;

			case 9:
				return 85;

			case 10:
				return 70;

			case 11:
				return 7;

			default:
				return 0;
			}

		case 3:
			switch (kind) {
			case 0:
				return 8;

			case 1:
				return 4;

			case 2:
				return 20;

			case 3:
				return 7;

			case 4:
				return 30;

			case 5:
				return 16;

			case 6:
				return 16;

			case 7:
				return 4;

			case 8:
				return 4;

			case 9:
				return 85;

			case 10:
				return 70;

			case 11:
				return 7;

			default:
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Build price per kind. Kind 12 and unknown kinds cost 0.
	 */
	public static int getCost(byte kind) {
		switch (kind) {
		case 0:
			return 100;

		case 1:
			return 150;

		case 2:
			return 120;

		case 3:
			return 250;

		case 4:
			return 400;

		case 5:
			return 300;

		case 6:
			return 200;

		case 7:
			return 500;

		case 8:
			return 180;

		case 9:
			return 600;

		case 10:
			return 300;

		case 11:
			return 250;

		default:
			return 0;
		}
	}

	/**
	 * For every tower kind the upgrade from level 0 costs a fifth of getCost, from level 1 half of
	 * it, and from level 2 the full build price. For example, kind 0 costs 20, 50 and 100. At
	 * level 3 it returns 0.
	 */
	public final int getUpgradeCost() {
		switch (level) {
		case 0:
			switch (kind) {
			case 0:
				return 20;

			case 1:
				return 30;

			case 2:
				return 24;

			case 3:
				return 50;

			case 4:
				return 80;

			case 5:
				return 60;

			case 6:
				return 40;

			case 7:
				return 100;

			case 8:
				return 36;

			case 9:
				return 120;

			case 10:
				return 60;

			case 11:
				return 50;

			default:
				return 0;
			}

		case 1:
			switch (kind) {
			case 0:
				return 50;

			case 1:
				return 75;

			case 2:
				return 60;

			case 3:
				return 125;

			case 4:
				return 200;

			case 5:
				return 150;

			case 6:
				return 100;

			case 7:
				return 250;

			case 8:
				return 90;

			case 9:
				return 300;

			case 10:
				return 150;

			case 11:
				return 125;

			default:
				return 0;
			}

		case 2:
			switch (kind) {
			case 0:
				return 100;

			case 1:
				return 150;

			case 2:
				return 120;

			case 3:
				return 250;

			case 4:
				return 400;

			case 5:
				return 300;

			case 6:
				return 200;

			case 7:
				return 500;

			case 8:
				return 180;

			case 9:
				return 600;

			case 10:
				return 300;

			case 11:
				return 250;

			default:
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Level 0 refunds half of getCost for every kind. For kind 0 each level adds half of the
	 * upgrade just paid: 50, then 60 after the 20 upgrade, 85 after the 50 upgrade and 135 after
	 * the 100 upgrade.
	 */
	public final int getSellPrice() {
		switch (level) {
		case 0:
			switch (kind) {
			case 0:
				return 50;

			case 1:
				return 75;

			case 2:
				return 60;

			case 3:
				return 125;

			case 4:
				return 200;

			case 5:
				return 150;

			case 6:
				return 100;

			case 7:
				return 250;

			case 8:
				return 90;

			case 9:
				return 300;

			case 10:
				return 150;

			case 11:
				return 125;

			default:
				return 0;
			}

		case 1:
			switch (kind) {
			case 0:
				return 60;

			case 1:
				return 90;

			case 2:
				return 72;

			case 3:
				return 150;

			case 4:
				return 240;

			case 5:
				return 180;

			case 6:
				return 120;

			case 7:
				return 270;

			case 8:
				return 108;

			case 9:
				return 360;

			case 10:
				return 180;

			case 11:
				return 150;

			default:
				return 0;
			}

		case 2:
			switch (kind) {
			case 0:
				return 85;

			case 1:
				return 128;

			case 2:
				return 102;

			case 3:
				return 213;

			case 4:
				return 340;

			case 5:
				return 255;

			case 6:
				return 170;

			case 7:
				return 383;

			case 8:
				return 153;

			case 9:
				return 510;

			case 10:
				return 255;

			case 11:
				return 213;

			default:
				return 0;
			}

		case 3:
			switch (kind) {
			case 0:
				return 135;

			case 1:
				return 203;

			case 2:
				return 162;

			case 3:
				return 338;

			case 4:
				return 540;

			case 5:
				return 405;

			case 6:
				return 270;

			case 7:
				return 608;

			case 8:
				return 243;

			case 9:
				return 810;

			case 10:
				return 405;

			case 11:
				return 338;

			default:
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Per-kind count that is 1 for most small kinds and up to 6 for kinds 6 and 9. Kind 12 and
	 * unknown kinds return 0.
	 */
	public static byte getPopulation(byte kind) {
		switch (kind) {
		case 0:
			return 1;

		case 1:
			return 1;

		case 2:
			return 1;

		case 3:
			return 2;

		case 4:
			return 1;

		case 5:
			return 4;

		case 6:
			return 6;

		case 7:
			return 4;

		case 8:
			return 2;

		case 9:
			return 6;

		case 10:
			return 2;

		case 11:
			return 2;

		default:
			return 0;
		}
	}

	/**
	 * Only kind 3 slows. The result is stored in appliesSlow, and update() checks that flag on
	 * direct hits.
	 */
	public static boolean isSlowing(byte kind) {
		switch (kind) {
		case 3:
			return true;

		default:
			return false;
		}
	}

	public static boolean isStunning(byte kind) {
		switch (kind) {
		case 1:
		case 11:
			return true;

		default:
			return false;
		}
	}

	public static boolean isArmorIgnoring(byte kind) {
		switch (kind) {
		case 7:
			return true;

		default:
			return false;
		}
	}

	public static boolean isArmorReducing(byte kind) {
		switch (kind) {
		case 5:
			return true;

		default:
			return false;
		}
	}

	/**
	 * Slow length in ticks, passed to applySlow. Kinds 3 and 5 both have entries, although only
	 * kind 3 has appliesSlow set.
	 */
	public static int getSlowDuration(byte kind) {
		switch (kind) {
		case 3:
		case 5:
			return 50;

		default:
			return 0;
		}
	}

	public static boolean isInstantKill(byte kind) {
		switch (kind) {
		case 4:
			return true;

		default:
			return false;
		}
	}

	public static int getSlowPercent(byte kind) {
		switch (kind) {
		case 3:
			return 30;

		case 5:
			return 10;

		default:
			return 0;
		}
	}

	public static int getStunDuration(byte kind) {
		switch (kind) {
		case 1:
		case 11:
			return 20;

		default:
			return 0;
		}
	}

	/**
	 * Percent chance per direct hit that the stun is applied: 10 for kind 1 and 15 for kind 11.
	 */
	public static int getStunRate(byte kind) {
		switch (kind) {
		case 1:
			return 10;

		case 11:
			return 15;

		default:
			return 0;
		}
	}

	public final byte getKind() {
		return kind;
	}

	public final int getKillChance() {
		return killChance;
	}

	public final byte getLevel() {
		return level;
	}

	/**
	 * True only in state 0. Building (1) and upgrading (2) both report false.
	 */
	public final boolean isIdle() {
		if (state == 0)
			return true;
		else
			return false;
	}

	/**
	 * Returns the unit's own array, so changes made through it would also change what
	 * drawFootprint draws.
	 */
	public final boolean[][] getFootprint() {
		return footprint;
	}

	public final int getCenterX() {
		return centerX;
	}

	public final int getCenterY() {
		return centerY;
	}

	public final int getArmorReduction() {
		return armorReduction;
	}

	/**
	 * Shared world holding the sprite sets, view, cursor and the unit, enemy, projectile and
	 * effect lists that this class reads and appends to.
	 */
	private GameWorld world;
	private Image rangeImage;
	private AnimationPlayer sprite;
	private AnimationPlayer overlaySprite;
	private AnimationPlayer effectSprite;
	private AnimationPlayer upgradeSprite;
	private AnimationPlayer badgeSprite;
	private AnimationPlayer beamHitSprite;
	/**
	 * Pixel position of the top-left tile. draw() and the cursor test compare against it.
	 */
	private int posX;
	private int posY;
	private int centerX;
	private int centerY;
	/**
	 * 0 means active, 1 building and 2 upgrading. setState and the build and upgrade counters in
	 * update() change it.
	 */
	private int state;
	private byte kind;
	private int buildDuration;
	private int upgradeDuration;
	private int buildTicks;
	private int upgradeTicks;
	private int damage;
	private byte range;
	private int rangeSq;
	private int detectSq;
	private boolean footprint[][];
	private EntityList targets;
	private Enemy target = null;
	private byte gridWidth;
	private byte gridHeight;
	/**
	 * Last facing sequence taken from faceToward. It chooses the projectile spawn offsets and is
	 * passed to each Projectile.
	 */
	private byte facing;
	private byte level;
	private boolean targetsAir;
	private boolean targetsGround;
	/**
	 * Position within the current attack or income cycle. It runs from 0 to attackInterval.
	 */
	private int attackTicks;
	private int attackInterval;
	private int attackDelay;
	private boolean hasTarget;
	private boolean underCursor = false;
	private boolean appliesSlow;
	private boolean appliesStun;
	private boolean ignoresArmor;
	private boolean reducesArmor;
	private boolean appliesKill;
	private int slowDuration;
	private int slowPercent;
	private int stunDuration;
	private int stunRate;
	private int killChance;
	private int armorReduction;
	private int dropHeight;
	/**
	 * Counts update() calls for a drop and selects its timeline phase. Towers do not use it.
	 */
	int ticks;
}
