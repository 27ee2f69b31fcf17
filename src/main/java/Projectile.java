/*
 * A projectile lives in the world's projectile list: the owner calls update each frame and render
 * to draw it, and the projectile removes itself from that list once it has struck. Kind 4 does not
 * travel but sits on the target point and strikes after stepCount updates. Kind 5 damages only the
 * remembered enemy, and the other kinds move step by step and then hit everything in range. Damage
 * and special effects come from the shooter's kind and level, read through Unit.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Moves in stepCount equal steps toward where the target was at creation, then either hits that
 * target (kind 5) or damages every enemy within blastRadius pixels (other kinds).
 */
public final class Projectile {
	private GameWorld world;

	private Unit shooter;

	private AnimationPlayer sprite;
	private byte facing;
	private int posX;
	private int posY;

	private byte kind;

	private int blastRadius;
	private int rangeSq;
	private int power;

	private Enemy target;

	private int endX;
	private int endY;
	private int startX;
	private int startY;
	private int stepX;
	private int stepY;
	private int stepCount;
	private int stepSize;
	private int stepsTaken;

	Projectile(byte kind, GameWorld world, int x, int y, Enemy target, byte facing, Unit shooter) {
		this.world = world;
		this.kind = kind;

		this.target = target;
		this.shooter = shooter;

		if (target != null) {
			this.endX = target.getX();
			this.endY = target.getY();
		}
		this.startX = x;
		this.startY = y;

		// kind 4 appears directly at the target, the others fly from the start point
		if (kind == 4) {
			this.posX = endX;
			this.posY = endY;
		} else {
			this.posX = startX;
			this.posY = startY;
			this.facing = facing;
		}

		// kind 5 has no sprite and is drawn as a small rectangle
		if (this.kind != 5) {
			sprite = new AnimationPlayer(this.world.projSprites[this.kind]);
		}

		switch (this.kind) {
			case 0:
				this.blastRadius = 60;
				break;

			case 1:
				this.blastRadius = 48;
				break;

			case 2:
				this.blastRadius = 40;
				break;

			case 4:
				this.blastRadius = 128;
				break;

			default:
				this.blastRadius = 0;
				break;
		}
		// Squaring the radius lets strike compare squared distances without a root; radius 60
		// gives 3600. Kind 3 gets 0, so only an enemy exactly on the impact point is hit.
		this.rangeSq = this.blastRadius * this.blastRadius;
		// shooter must be non-null, since its kind and level are read here.
		this.power = Unit.getDamage(shooter.getKind(), shooter.getLevel());

		stepsTaken = 0;

		if (kind != 4) {
			switch (kind) {
			case 0:
				stepSize = 30;
				break;
			case 1:
				stepSize = 20;
				break;
			case 2:
				stepSize = 20;
				break;
			case 3:
				stepSize = 30;
				break;
			case 5:
				stepSize = 30;
				break;
			default:
				stepSize = 0;
				break;
			}

			// The step count is the distance measured in stepSize units, taken on squared values
			// so only one root is needed.
			stepCount = GameUtil.isqrt(((startX - endX) * (startX - endX) + (startY - endY) * (startY - endY))
					/ (stepSize * stepSize));

			// Integer division leaves the last step short: 100 pixels over 3 steps moves 33 each
			// and stops at 99. If the target is within one step, stepCount is 0, the steps stay 0
			// and the shot strikes from its start point on the first update.
			if (stepCount != 0) {
				stepX = (endX - startX) / stepCount;
				stepY = (endY - startY) / stepCount;
			}

			if (kind != 5) {
				sprite.setSequence(facing);
			}
		} else {
			// Kind 4 strikes on its 12th update, since update counts up before calling strike.
			stepCount = 12;
		}
	}

	public final void render(Graphics g) {
		if (kind != 5) {

			sprite.paintAndAdvance(
					g, posX - world.getViewX(), posY - world.getViewY());
		} else {

			Draw.fillRect(g, posX - world.getViewX(), posY - world.getViewY(), 2, 2,
					0xFFFF00);
		}
	}

	public final void update() {
		if (kind == 4) {
			if (stepsTaken < stepCount) {
				stepsTaken++;
			}

			strike();
		} else if (kind == 5) {
			advance();
			// On arrival the hit goes to the remembered target wherever it now is, with no range
			// check, and the effect spawns at that target's current position.
			if (stepsTaken >= stepCount) {
				// Check rare skills for Laser
				if (Unit.isInstantKill(shooter.getKind())) {
					// Instant kill - 随机概率
					if (GameUtil.randomInt(100) < shooter.getKillChance()) {
						target.killInstantly();
					} else {
						target.takeDamage(power);
					}
					world.getEffects().add(new ActorSprite(this.world, (byte) 0, target.getX(), target.getY()));
				} else {
					// No instant kill
					target.takeDamage(power);
					world.getEffects().add(new ActorSprite(this.world, (byte) 0, target.getX(), target.getY()));
				}
				world.getProjectiles().remove(this);
			}
		} else {
			advance();
			strike();
		}
	}

	private void advance() {
		if (stepsTaken < stepCount) {
			posX += stepX;
			posY += stepY;
			stepsTaken++;
		}
	}

	private void strike() {
		if (stepsTaken >= stepCount) {
			int x = posX;
			int y = posY;

			EntityList hits = new EntityList();
			// Enemies in range are collected first and effects applied in a second pass, so the
			// scan works from the list as it stood at impact.
			int currentSize = world.getEnemies().size();
			for (int i = 0; i < currentSize; i++) {
				Enemy e = (Enemy) world.getEnemies().get(i);
				
				int dx = x - e.getX();
				int dy = y - e.getY();
				int distSq = dx * dx + dy * dy;
				
				if (distSq <= rangeSq) {
					if (world.getEnemies().contains(e)) {
						hits.add(e);
					}
				}
			}

			for (int j = 0; j < hits.size(); j++) {
				Enemy e = (Enemy) hits.get(j);

				// Apply Rare Effects
				if (Unit.isSlowing(shooter.getKind())) {
					e.applySlow(
							Unit.getSlowPercent(shooter.getKind()),
							Unit.getSlowDuration(shooter.getKind()));
				}
				if (Unit.isStunning(shooter.getKind())) {
					// Stun - 随机概率
					if (GameUtil.randomInt(100) < Unit.getStunRate(
							shooter.getKind())) {
						e.applyStun(Unit.getStunDuration(shooter.getKind()));
					}
				}
				if (Unit.isInstantKill(shooter.getKind())) {
					if (GameUtil.randomInt(100) < shooter.getKillChance()) {
						e.killInstantly();
					}
				}
				if (Unit.isArmorReducing(shooter.getKind())) {
					e.reduceArmor(shooter.getArmorReduction());
				}

				if (Unit.isArmorIgnoring(shooter.getKind())) {
					e.takeDirectDamage(power);
				} else {
					e.takeDamage(power);
				}
			}

			switch (kind) {
				case 0:
					world.getEffects().add(
							new ActorSprite(this.world, (byte) 1, posX, posY));
					break;
				case 1:
					world.getEffects().add(
							new ActorSprite(this.world, (byte) 2, posX, posY));
					break;
				case 2:
					world.getEffects().add(
							new ActorSprite(this.world, (byte) 1, posX, posY));
					break;
				case 3:
					world.getEffects().add(
							new ActorSprite(this.world, (byte) 1, posX, posY));
					break;
				case 4:
					world.getEffects().add(
							new ActorSprite(this.world, (byte) 3, posX, posY));
					break;
			}
			// Removal right after the blast means each projectile strikes only once.
			world.getProjectiles().remove(this);
		}
	}
}
