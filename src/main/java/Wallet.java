/**
 * Tracks a stage's gold and population. refresh sets capacity from the player's level through a
 * table for levels 0 to 9, or 150 on stage 8, and a level outside 0 to 9 keeps the previous
 * capacity. refresh also reloads the starting gold, clears used and resets the population price to
 * 5000. spendGold, tryReserve and tryRelease change their value only when the result stays within
 * bounds, and they report success, while addGold adds without a check. After two expand calls a
 * level 0 wallet has capacity 20 and a population price of 6000.
 */
public final class Wallet {
	private GameWorld world = null;

	private int gold;
	private int used;
	private int capacity;
	private int populationPrice;

	Wallet(GameWorld world) {
		this.world = world;
		this.refresh();
	}

	public final void refresh() {
		if (world.currentStage != 8) {
			switch (this.world.getManager().progress.getLevel()) {
				case 0:
					this.capacity = 10;
					break;

				case 1:
					this.capacity = 15;
					break;

				case 2:
					this.capacity = 20;
					break;

				case 3:
					this.capacity = 35;
					break;

				case 4:
					this.capacity = 50;
					break;

				case 5:
					this.capacity = 70;
					break;

				case 6:
					this.capacity = 90;
					break;

				case 7:
					this.capacity = 115;
					break;

				case 8:
					this.capacity = 140;
					break;

				case 9:
					this.capacity = 170;
					break;
			}
		} else {
			this.capacity = 150;
		}

		this.gold = this.world.getManager().progress.getStartGold();
		this.used = 0;
		this.populationPrice = 5000;
	}

	public final void addGold(int amount) {
		this.gold += amount;
	}

	public final int getGold() {
		return this.gold;
	}

	public final boolean spendGold(int amount) {
		if (this.gold >= amount) {
			this.gold -= amount;
			return true;
		}
		return false;
	}

	public final int getUsed() {
		return this.used;
	}

	/**
	 * amount is ignored: every call adds 5 capacity and 500 to the population price.
	 */
	public final void expand(int amount) {
		this.capacity += 5;
		this.populationPrice += 500;
	}

	public final boolean tryReserve(int amount) {
		if (amount + this.used <= this.capacity) {
			this.used += amount;
			return true;
		}
		return false;
	}

	public final int getCapacity() {
		return this.capacity;
	}

	public final int getPopulationPrice() {
		return this.populationPrice;
	}

	public final boolean tryRelease(int amount) {
		if (this.used - amount >= 0) {
			this.used -= amount;
			return true;
		}
		return false;
	}
}
