import javax.microedition.lcdui.Graphics;

/**
 * Moves in stepCount equal steps toward where the target was at creation, then either hits that
 * target (kind 5) or damages every enemy within size pixels (other kinds).
 */
public final class Projectile {
	private GameWorld game;

	private Unit profile;

	private AnimationPlayer sprite;
	private byte animFrame;
	private int posX;
	private int posY;

	private byte kind;

	private int size;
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

	Projectile(byte kind, GameWorld game, int x, int y, Enemy t, byte animFrame, Unit profile) {
		this.game = game;
		this.kind = kind;

		this.target = t;
		this.profile = profile;

		if (t != null) {
			this.endX = t.getX();
			this.endY = t.getY();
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
			this.animFrame = animFrame;
		}

		// kind 5 has no sprite and is drawn as a small rectangle
		if (this.kind != 5) {
			sprite = new AnimationPlayer(this.game.projSprites[this.kind]);
		}

		switch (this.kind) {
			case 0:
				this.size = 60;
				break;

			case 1:
				this.size = 48;
				break;

			case 2:
				this.size = 40;
				break;

			case 4:
				this.size = 128;
				break;

			default:
				this.size = 0;
				break;
		}
		this.rangeSq = this.size * this.size;
		this.power = Unit.getHealth(profile.getKind(), profile.getLevel());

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

			// Step count is distance divided by step length, rounded down. Example: a 100-pixel
			// distance with stepSize 30 gives isqrt(10000 / 900) = isqrt(11) = 3 steps.
			stepCount = GameUtil.isqrt(((startX - endX) * (startX - endX) + (startY - endY) * (startY - endY))
					/ (stepSize * stepSize));

			// Integer division leaves the end point short by the remainder. A target closer than
			// one step gives 0 steps, so the hit happens at the start point.
			if (stepCount != 0) {
				stepX = (endX - startX) / stepCount;
				stepY = (endY - startY) / stepCount;
			}

			if (kind != 5) {
				sprite.setSequence(animFrame);
			}
		} else {
			// Kind 4 starts at the target and waits 12 updates before striking.
			stepCount = 12;
		}
	}

	public final void render(Graphics g) {
		if (kind != 5) {

			sprite.paintAndAdvance(
					g, posX - game.getViewX(), posY - game.getViewY());
		} else {

			Draw.fillRect(g, posX - game.getViewX(), posY - game.getViewY(), 2, 2,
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
			// Kind 5 always damages its stored target rather than searching an area.
			if (stepsTaken >= stepCount) {
				// Check rare skills for Laser
				if (Unit.isPiercing(profile.getKind())) {
					// Piercing - 随机概率
					if (GameUtil.randomInt(100) < profile.getStunChance()) {
						target.reachEnd();
					} else {
						target.takeDamage(power);
					}
					game.getEnemyQueue().add(new ActorSprite(this.game, (byte) 0, target.getX(), target.getY()));
				} else {
					// Not Piercing
					target.takeDamage(power);
					game.getEnemyQueue().add(new ActorSprite(this.game, (byte) 0, target.getX(), target.getY()));
				}
				game.getTowerQueue().remove(this);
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

	/**
	 * Collects hits first, then applies effects in a second loop, so damage that removes enemies
	 * cannot shift the list while it is scanned.
	 */
	private void strike() {
		if (stepsTaken >= stepCount) {
			int x = posX;
			int y = posY;

			EntityList hits = new EntityList();
			int currentSize = game.getEnemies().size();
			for (int i = 0; i < currentSize; i++) {
				Enemy e = (Enemy) game.getEnemies().get(i);
				int ex = e.getX();
				int ey = e.getY();
				
				int dx = x - ex;
				int dy = y - ey;
				int distSq = dx * dx + dy * dy;
				
				if (distSq <= rangeSq) {
					if (game.getEnemies().contains(e)) {
						hits.add(e);
					}
				}
			}

			for (int j = 0; j < hits.size(); j++) {
				Enemy e = (Enemy) hits.get(j);

				// Apply Rare Effects
				if (Unit.isArea(profile.getKind())) {
					e.applySlow(
							Unit.getStunTicks(profile.getKind()),
							Unit.getKnockback(profile.getKind()));
				}
				if (Unit.isChaser(profile.getKind())) {
					// Chaser - 随机概率
					if (GameUtil.randomInt(100) < Unit.getPullDistance(
							profile.getKind())) {
						e.applyStun(Unit.getPushDistance(profile.getKind()));
					}
				}
				if (Unit.isPiercing(profile.getKind())) {
					if (GameUtil.randomInt(100) < profile.getStunChance()) {
						e.reachEnd();
					}
				}
				if (Unit.isFreezer(profile.getKind())) {
					e.reduceArmor(profile.getBonusDamage());
				}

				if (Unit.isBurrower(profile.getKind())) {
					e.takeDirectDamage(power);
				} else {
					e.takeDamage(power);
				}
			}

			switch (kind) {
				case 0:
					game.getEnemyQueue().add(
							new ActorSprite(this.game, (byte) 1, posX, posY));
					break;
				case 1:
					game.getEnemyQueue().add(
							new ActorSprite(this.game, (byte) 2, posX, posY));
					break;
				case 2:
					game.getEnemyQueue().add(
							new ActorSprite(this.game, (byte) 1, posX, posY));
					break;
				case 3:
					game.getEnemyQueue().add(
							new ActorSprite(this.game, (byte) 1, posX, posY));
					break;
				case 4:
					game.getEnemyQueue().add(
							new ActorSprite(this.game, (byte) 3, posX, posY));
					break;
			}
			// Removal from the queue ends the projectile; until then update keeps being called.
			game.getTowerQueue().remove(this);
		}
	}
}
