/**
 * Per-game progress holding score, challenge score, level, stage and cleared flags, plus best-score
 * tables.
 */
public final class PlayerState {

	/**
	 * Eight flags; advanceStage requires particular ones for each stage, getNextMapStage picks
	 * among 2 to 4, and reset clears them all.
	 */
	public boolean[] cleared;
	private int score;
	private int challengeScore;
	private int level;
	private int enemyHealthGrowth;
	private int enemyBaseHealth;
	private int killGold;
	private int startGold;
	private byte stage;
	/**
	 * Derived from level by updateLevel, from 2 to 6.
	 */
	private byte towerSlots;
	/**
	 * Six entries, -1 meaning empty.
	 */
	private byte[] loadout;
	private boolean instantHelpOff;
	private boolean mapDialogueSeen;
	private boolean completed;
	private boolean campaignCleared;
	private boolean saved;
	/**
	 * Twelve flags rebuilt from the stage by every updateLevel.
	 */
	private boolean[] enabledFlags;
	/**
	 * Three best-score slots filled by updateTopScore; challengeScores works the same way for
	 * updateTopChallengeScore.
	 */
	public int[] scores;
	public int[] challengeScores;
	/**
	 * Static, so shared by every PlayerState; updateLevel sets it to 0.
	 */
	public static int stage4PointsCleared;

	public PlayerState() {
		loadout = new byte[6];
		for (int i = 0; i < loadout.length; i++) {
			loadout[i] = -1;
		}
		scores = new int[3];
		challengeScores = new int[3];
		cleared = new boolean[8];
		// Called here so enabledFlags and towerSlots are set before any getter runs; it also
		// zeroes the static stage4PointsCleared.
		updateLevel();
	}

	/**
	 * Recomputes the level from the score, the enabled flags from the stage, and the tower slot
	 * count from the level. A negative score matches no range, so the previous level is kept.
	 */
	public final void updateLevel() {
		// level thresholds: lvl0<400,lvl1<900,lvl2<1500,lvl3<2100,lvl4<2800,lvl5<3600,lvl6<4500,lvl7<5500,lvl8<6600
		if (score >= 0 && score < 400) {
			// Example: score 2100 falls in 2100 to 2799, giving level 4 and so 4 tower slots.
			this.level = 0;
		}
		if (score >= 400 && score < 900) {
			this.level = 1;
		}
		if (score >= 900 && score < 1500) {
			this.level = 2;
		}
		if (score >= 1500 && score < 2100) {
			this.level = 3;
		}
		if (score >= 2100 && score < 2800) {
			this.level = 4;
		}
		if (score >= 2800 && score < 3600) {
			this.level = 5;
		}
		if (score >= 3600 && score < 4500) {
			this.level = 6;
		}
		if (score >= 4500 && score < 5500) {
			this.level = 7;
		}
		if (score >= 5500 && score < 6600) {
			this.level = 8;
		}
		if (score >= 6600) {
			this.level = 9;
		}

		// Each stage from 0 to 9 enables a superset of the one before, in the order 0 and 2, then
		// 1, 5, 3, 6, 8, 4, and 7 with 9; stage 8 matches stage 7, and only stage 9 adds 10 and
		// 11. Any other stage value enables none.
		boolean enabled[] = new boolean[12];
		for (int i = 0; i < enabled.length; i++) {
			enabled[i] = false;
		}
		switch (stage) {
			case 0:
				enabled[0] = true;
				enabled[2] = true;
				break;
			case 1:
				enabled[0] = true;
				enabled[2] = true;
				enabled[1] = true;
				break;
			case 2:
				enabled[0] = true;
				enabled[2] = true;
				enabled[1] = true;
				enabled[5] = true;
				break;
			case 3:
				enabled[0] = true;
				enabled[2] = true;
				enabled[1] = true;
				enabled[5] = true;
				enabled[3] = true;
				break;
			case 4:
				enabled[0] = true;
				enabled[2] = true;
				enabled[1] = true;
				enabled[5] = true;
				enabled[3] = true;
				enabled[6] = true;
				break;
			case 5:
				enabled[0] = true;
				enabled[2] = true;
				enabled[1] = true;
				enabled[5] = true;
				enabled[3] = true;
				enabled[6] = true;
				enabled[8] = true;
				break;
			case 6:
				enabled[0] = true;
				enabled[2] = true;
				enabled[1] = true;
				enabled[5] = true;
				enabled[3] = true;
				enabled[6] = true;
				enabled[8] = true;
				enabled[4] = true;
				break;
			case 7:
				enabled[0] = true;
				enabled[2] = true;
				enabled[1] = true;
				enabled[5] = true;
				enabled[3] = true;
				enabled[6] = true;
				enabled[8] = true;
				enabled[4] = true;
				enabled[7] = true;
				enabled[9] = true;
				break;
			case 8:
				enabled[0] = true;
				enabled[2] = true;
				enabled[1] = true;
				enabled[5] = true;
				enabled[3] = true;
				enabled[6] = true;
				enabled[8] = true;
				enabled[4] = true;
				enabled[7] = true;
				enabled[9] = true;
				break;
			case 9:
				for(int i=0;i<enabled.length;i++)
					enabled[i]=true;
				break;
		}
		enabledFlags = enabled;
		// Tower slots by level: 0 gives 2, 1 to 2 give 3, 3 to 5 give 4, 6 to 8 give 5, and 9 gives 6.
		towerSlots = level == 0 ? (byte) 2 : (level > 0) && (level < 3) ? (byte) 3 : (level >= 3) && (level < 6) ? (byte) 4
					: (level >= 6) && (level < 9) ? (byte) 5 : level == 9 ? (byte) 6 : (byte) 0;
		// Also clears challengeScore and the shared static stage4PointsCleared, so callers must
		// read them before calling this.
		stage4PointsCleared = challengeScore = 0;
	}

	public final void addScore(int amount) {
		// Level is not changed here; canLevelUp compares the new score with the stored level until
		// updateLevel runs.
		score += amount;
	}

	public final void addChallengeScore(int amount) {
		challengeScore += amount;
	}

	public final boolean[] getUnlocked() {
		// Stages 1 and 2 unlock the same two items, stage 3 adds 6, stage 4 unlocks 0 to 6 except
		// 5, stages 5 and 6 unlock 0 to 6, and stages 7 and 8 unlock all eight; a stage outside 0
		// to 8 unlocks none.
		boolean unlocked[] = new boolean[8];
		for (int i = 0; i < unlocked.length; i++) {
			unlocked[i] = false;
		}
		switch (stage) {
			case 0:
				unlocked[0] = true;
				break;
			case 1:
				unlocked[0] = true;
				unlocked[1] = true;
				break;
			case 2:
				unlocked[0] = true;
				unlocked[1] = true;
				break;
			case 3:
				unlocked[0] = true;
				unlocked[1] = true;
				unlocked[6] = true;
				break;
			case 4:
				for (int i = 0; i < 7; i++) {
					if (i == 5) {
						continue;
					}
					unlocked[i] = true;
				}
				break;
			case 5:
				for (int i = 0; i < 7; i++) {
					unlocked[i] = true;
				}
				break;
			case 6:
				for (int i = 0; i < 7; i++) {
					unlocked[i] = true;
				}
				break;
			case 7:
				for (int i = 0; i < 8; i++) {
					unlocked[i] = true;
				}
				break;
			case 8:
				for (int i = 0; i < 8; i++) {
					unlocked[i] = true;
				}
				break;
		}
		return unlocked;
	}

	/**
	 * For stage 4 it returns the first of items 2 to 4 not yet cleared. Once all three are
	 * cleared it falls through to case 5 and returns 5.
	 */
	public final byte getNextMapStage() {
		switch (stage) {
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 0;
			case 3:
				return 6;
			case 4:
				if (!cleared[2]) {
					return 2;
				}
				if (!cleared[3]) {
					return 3;
				}
				if (!cleared[4]) {
					return 4;
				}
			case 5:
				return 5;
			case 6:
				return 6;
			case 7:
				return 7;
			case 8:
				return 0;
		}
		// Stages 2 and 8 also return 0, as does any stage outside 0 to 8.
		return 0;
	}

	/**
	 * Advances one stage only when that stage's required item is cleared. Stage 7 wraps to 0;
	 * stage 8 and above never advance.
	 */
	public final void advanceStage() {
		// Stage 2 checks cleared[0] as stage 0 does, and stage 6 checks cleared[6] as stage 3
		// does; since flags stay set until reset, a flag set earlier lets those stages advance on
		// their first call. Example: with cleared[0] set, stage 2 becomes 3 at once.
		switch (stage) {
			case 0:
				if (cleared[0]) {
					stage++;
				}
				return;
			case 1:
				if (cleared[1]) {
					stage++;
				}
				return;
			case 2:
				if (cleared[0]) {
					stage++;
				}
				return;
			case 3:
				if (cleared[6]) {
					stage++;
				}
				return;
			case 4:
				if (cleared[2] && cleared[3] && cleared[4]) {
					stage++;
				}
				return;
			case 5:
				if (cleared[5]) {
					stage++;
				}
				return;
			case 6:
				if (cleared[6]) {
					stage++;
				}
				return;
			case 7:
				if (cleared[7]) {
					stage = 0;
				}
				return;
		}
	}

	/**
	 * Uses the same thresholds as updateLevel; example: stored level 1 and score 950 give 2, so
	 * true. A negative score gives 0 and so false.
	 */
	public final boolean canLevelUp() {
		// level thresholds: lvl0<400,lvl1<900,lvl2<1500,lvl3<2100,lvl4<2800,lvl5<3600,lvl6<4500,lvl7<5500,lvl8<6600
		int newLevel = 0;
		if (score >= 0 && score < 400) {
			newLevel = 0;
		}
		if (score >= 400 && score < 900) {
			newLevel = 1;
		}
		if (score >= 900 && score < 1500) {
			newLevel = 2;
		}
		if (score >= 1500 && score < 2100) {
			newLevel = 3;
		}
		if (score >= 2100 && score < 2800) {
			newLevel = 4;
		}
		if (score >= 2800 && score < 3600) {
			newLevel = 5;
		}
		if (score >= 3600 && score < 4500) {
			newLevel = 6;
		}
		if (score >= 4500 && score < 5500) {
			newLevel = 7;
		}
		if (score >= 5500 && score < 6600) {
			newLevel = 8;
		}
		if (score >= 6600) {
			newLevel = 9;
		}
		return newLevel > this.level;
	}

	/**
	 * Level, challenge score, enabled flags and tower slots are not changed here; they stay until
	 * updateLevel runs.
	 */
	public final void reset() {
		// Best-score tables, enemy and gold values, and the instant-help, completed and campaign
		// flags survive a reset.
		score = 0;
		stage = 0;
		mapDialogueSeen = saved = false;
		for (int i = 0; i < cleared.length; i++) {
			cleared[i] = false;
		}
		for (int i = 0; i < loadout.length; i++) {
			// Entries are refilled in place, so an array passed earlier to setLoadout is changed
			// too.
			loadout[i] = -1;
		}
	}

	public final boolean updateTopScore() {
		// Writes into the first slot lower than the score without shifting the rest: {500, 300, 0}
		// with score 400 becomes {500, 400, 0}. Returns whether any slot changed.
		for (int i = 0; i < scores.length; i++) {
			if (score > scores[i]) {
				scores[i] = score;
				return true;
			}
		}
		return false;
	}

	public final boolean updateTopChallengeScore() {
		// Must run before updateLevel, which zeroes challengeScore.
		for (int i = 0; i < challengeScores.length; i++) {
			if (challengeScore > challengeScores[i]) {
				challengeScores[i] = challengeScore;
				return true;
			}
		}
		return false;
	}

	public final int getScore() {
		return score;
	}

	public final int getChallengeScore() {
		return challengeScore;
	}

	public final int getLevel() {
		return level;
	}

	public final void setScore(int score) {
		this.score = score;
	}

	public final void setChallengeScore(int challengeScore) {
		this.challengeScore = challengeScore;
	}

	public final boolean[] getEnabledFlags() {
		// While GameWorld.currentStage is 8, a new all-true array of the same length is returned;
		// otherwise the stored array itself, so a caller's writes change it until the next
		// updateLevel.
		boolean[] all = new boolean[enabledFlags.length];
		if (GameWorld.currentStage == 8) {
			for (int i = 0; i < all.length; i++) {
				all[i] = true;
			}
			return all;
		}
		return enabledFlags;
	}

	public final byte getStage() {
		return stage;
	}

	public final void setStage(byte stage) {
		this.stage = stage;
	}

	public final byte getTowerSlots() {
		// While GameWorld.currentStage is 8, six slots regardless of level.
		if (GameWorld.currentStage == 8) {
			return 6;
		}
		return towerSlots;
	}

	public final byte[] getLoadout() {
		// Returns the stored array itself, not a copy.
		return loadout;
	}

	public final void setLoadout(byte[] loadout) {
		// Keeps the caller's array itself, so later writes by either side are shared.
		this.loadout = loadout;
	}

	public final boolean isMapDialogueSeen() {
		return mapDialogueSeen;
	}

	public final void setMapDialogueSeen(boolean flag) {
		mapDialogueSeen = flag;
	}

	public final boolean isSaved() {
		return saved;
	}

	public final void setSaved(boolean flag) {
		saved = flag;
	}

	public final int getEnemyHealthGrowth() {
		return enemyHealthGrowth;
	}

	public final void setEnemyHealthGrowth(int enemyHealthGrowth) {
		this.enemyHealthGrowth = enemyHealthGrowth;
	}

	public final int getEnemyBaseHealth() {
		return enemyBaseHealth;
	}

	public final void setEnemyBaseHealth(int enemyBaseHealth) {
		this.enemyBaseHealth = enemyBaseHealth;
	}

	public final int getKillGold() {
		return killGold;
	}

	public final void setKillGold(int killGold) {
		this.killGold = killGold;
	}

	public final int getStartGold() {
		return startGold;
	}

	public final void setStartGold(int startGold) {
		this.startGold = startGold;
	}

	public final boolean isInstantHelpOff() {
		return instantHelpOff;
	}

	public final void setInstantHelpOff(boolean instantHelpOff) {
		this.instantHelpOff = instantHelpOff;
	}

	public final boolean isCampaignCleared() {
		return campaignCleared;
	}

	public final void setCampaignCleared(boolean flag) {
		campaignCleared = flag;
	}

	public final boolean isCompleted() {
		return completed;
	}

	public final void markCompleted(boolean flag) {
		completed = flag;
	}
}
