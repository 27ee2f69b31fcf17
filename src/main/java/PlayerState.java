/**
 * Per-game progress holding score, lines, level, stage and collected flags, plus best-score
 * tables.
 */
public final class PlayerState {

	public boolean[] collected;
	private int score;
	private int lines;
	private int level;
	private int rows;
	private int cols;
	private int cursor;
	private int timer;
	private byte stage;
	private byte rank;
	private byte[] codes;
	private boolean hidden;
	private boolean dirty;
	private boolean completed;
	private boolean ready;
	private boolean stopped;
	private boolean[] enabledFlags;
	public int[] scores;
	public int[] times;
	public static int counter;

	public PlayerState() {
		codes = new byte[6];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = -1;
		}
		scores = new int[3];
		times = new int[3];
		collected = new boolean[8];
		updateLevel();
	}

	/**
	 * Recomputes the level from the score, the enabled flags from the stage, and the rank from the
	 * level. A negative score matches no range, so the previous level is kept.
	 */
	public final void updateLevel() {
		// level thresholds: lvl0<400,lvl1<900,lvl2<1500,lvl3<2100,lvl4<2800,lvl5<3600,lvl6<4500,lvl7<5500,lvl8<6600
		if (score >= 0 && score < 400) {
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

		// The enabled set grows stage by stage; stage 9 enables all 12 flags.
		boolean obj[] = new boolean[12];
		for (int i = 0; i < obj.length; i++) {
			obj[i] = false;
		}
		switch (stage) {
			case 0:
				obj[0] = true;
				obj[2] = true;
				break;
			case 1:
				obj[0] = true;
				obj[2] = true;
				obj[1] = true;
				break;
			case 2:
				obj[0] = true;
				obj[2] = true;
				obj[1] = true;
				obj[5] = true;
				break;
			case 3:
				obj[0] = true;
				obj[2] = true;
				obj[1] = true;
				obj[5] = true;
				obj[3] = true;
				break;
			case 4:
				obj[0] = true;
				obj[2] = true;
				obj[1] = true;
				obj[5] = true;
				obj[3] = true;
				obj[6] = true;
				break;
			case 5:
				obj[0] = true;
				obj[2] = true;
				obj[1] = true;
				obj[5] = true;
				obj[3] = true;
				obj[6] = true;
				obj[8] = true;
				break;
			case 6:
				obj[0] = true;
				obj[2] = true;
				obj[1] = true;
				obj[5] = true;
				obj[3] = true;
				obj[6] = true;
				obj[8] = true;
				obj[4] = true;
				break;
			case 7:
				obj[0] = true;
				obj[2] = true;
				obj[1] = true;
				obj[5] = true;
				obj[3] = true;
				obj[6] = true;
				obj[8] = true;
				obj[4] = true;
				obj[7] = true;
				obj[9] = true;
				break;
			case 8:
				obj[0] = true;
				obj[2] = true;
				obj[1] = true;
				obj[5] = true;
				obj[3] = true;
				obj[6] = true;
				obj[8] = true;
				obj[4] = true;
				obj[7] = true;
				obj[9] = true;
				break;
			case 9:
				for(int i=0;i<obj.length;i++)
					obj[i]=true;
				break;
		}
		enabledFlags = obj;
		// Rank by level: 0 gives 2, 1 to 2 give 3, 3 to 5 give 4, 6 to 8 give 5, and 9 gives 6.
		rank = level == 0 ? (byte) 2 : (level > 0) && (level < 3) ? (byte) 3 : (level >= 3) && (level < 6) ? (byte) 4
					: (level >= 6) && (level < 9) ? (byte) 5 : level == 9 ? (byte) 6 : (byte) 0;
		// Also clears lines and the shared static counter, so callers must read them before
		// calling this.
		counter = lines = 0;
	}

	public final void addScore(int amount) {
		score += amount;
	}

	public final void addLines(int amount) {
		lines += amount;
	}

	public final boolean[] getUnlocked() {
		boolean obj[] = new boolean[8];
		for (int i = 0; i < obj.length; i++) {
			obj[i] = false;
		}
		switch (stage) {
			case 0:
				obj[0] = true;
				break;
			case 1:
				obj[0] = true;
				obj[1] = true;
				break;
			case 2:
				obj[0] = true;
				obj[1] = true;
				break;
			case 3:
				obj[0] = true;
				obj[1] = true;
				obj[6] = true;
				break;
			case 4:
				for (int i = 0; i < 7; i++) {
					if (i == 5) {
						continue;
					}
					obj[i] = true;
				}
				break;
			case 5:
				for (int i = 0; i < 7; i++) {
					obj[i] = true;
				}
				break;
			case 6:
				for (int i = 0; i < 7; i++) {
					obj[i] = true;
				}
				break;
			case 7:
				for (int i = 0; i < 8; i++) {
					obj[i] = true;
				}
				break;
			case 8:
				for (int i = 0; i < 8; i++) {
					obj[i] = true;
				}
				break;
		}
		return obj;
	}

	/**
	 * For stage 4 it returns the first of items 2 to 4 not yet collected. Once all three are
	 * collected it falls through to case 5 and returns 5.
	 */
	public final byte getStageKind() {
		switch (stage) {
			case 0:
				return (byte) 0;
			case 1:
				return (byte) 1;
			case 2:
				return (byte) 0;
			case 3:
				return (byte) 6;
			case 4:
				if (!collected[2]) {
					return (byte) 2;
				}
				if (!collected[3]) {
					return (byte) 3;
				}
				if (!collected[4]) {
					return (byte) 4;
				}
			case 5:
				return (byte) 5;
			case 6:
				return (byte) 6;
			case 7:
				return (byte) 7;
			case 8:
				return (byte) 0;
		}
		return (byte) 0;
	}

	/**
	 * Advances one stage only when that stage's required item is collected. Stage 7 wraps to 0;
	 * stage 8 and above never advance.
	 */
	public final void advanceStage() {
		switch (stage) {
			case 0:
				if (collected[0]) {
					stage++;
				}
				return;
			case 1:
				if (collected[1]) {
					stage++;
				}
				return;
			case 2:
				if (collected[0]) {
					stage++;
				}
				return;
			case 3:
				if (collected[6]) {
					stage++;
				}
				return;
			case 4:
				if (collected[2] && collected[3] && collected[4]) {
					stage++;
				}
				return;
			case 5:
				if (collected[5]) {
					stage++;
				}
				return;
			case 6:
				if (collected[6]) {
					stage++;
				}
				return;
			case 7:
				if (collected[7]) {
					stage = 0;
				}
				return;
		}
	}

	/**
	 * Uses the same thresholds as updateLevel. It is true only when the score has passed the level
	 * stored at the last updateLevel call.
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
	 * Level, lines, enabled flags and rank are not changed here; they stay until updateLevel runs.
	 */
	public final void reset() {
		score = 0;
		stage = 0;
		dirty = stopped = false;
		for (int i = 0; i < collected.length; i++) {
			collected[i] = false;
		}
		for (int i = 0; i < codes.length; i++) {
			codes[i] = -1;
		}
	}

	/**
	 * Overwrites the first entry the score beats instead of shifting the others down. With
	 * [500,300,100] and a score of 400, the result is [500,400,100].
	 */
	public final boolean updateTopScore() {
		for (int i = 0; i < scores.length; i++) {
			if (score > scores[i]) {
				scores[i] = score;
				return true;
			}
		}
		return false;
	}

	public final boolean updateTopLines() {
		for (int i = 0; i < times.length; i++) {
			if (lines > times[i]) {
				times[i] = lines;
				return true;
			}
		}
		return false;
	}

	public final int getScore() {
		return score;
	}

	public final int getLines() {
		return lines;
	}

	public final int getLevel() {
		return level;
	}

	public final void setScore(int score) {
		this.score = score;
	}

	public final void setLines(int lines) {
		this.lines = lines;
	}

	/**
	 * At world stage 8 it returns a fresh all-true array. Otherwise it returns the stored array
	 * itself, so changes by callers affect this object.
	 */
	public final boolean[] getEnabledFlags() {
		boolean[] obj = new boolean[enabledFlags.length];
		if (GameWorld.currentStage == 8) {
			for (int i = 0; i < obj.length; i++) {
				obj[i] = true;
			}
			return obj;
		}
		return enabledFlags;
	}

	public final byte getStage() {
		return stage;
	}

	public final void setStage(byte stage) {
		this.stage = stage;
	}

	public final byte getRank() {
		if (GameWorld.currentStage == 8) {
			return (byte) 6;
		}
		return rank;
	}

	public final byte[] getCodes() {
		return codes;
	}

	public final void setCodes(byte[] codes) {
		this.codes = codes;
	}

	public final boolean isDirty() {
		return dirty;
	}

	public final void setDirty(boolean flag) {
		dirty = flag;
	}

	public final boolean isStopped() {
		return stopped;
	}

	public final void setStopped(boolean flag) {
		stopped = flag;
	}

	public final int getRows() {
		return rows;
	}

	public final void setRows(int rows) {
		this.rows = rows;
	}

	public final int getCols() {
		return cols;
	}

	public final void setCols(int cols) {
		this.cols = cols;
	}

	public final int getCursor() {
		return cursor;
	}

	public final void setCursor(int cursor) {
		this.cursor = cursor;
	}

	public final int getTimer() {
		return timer;
	}

	public final void setTimer(int timer) {
		this.timer = timer;
	}

	public final boolean isHidden() {
		return hidden;
	}

	public final void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public final boolean isReady() {
		return ready;
	}

	public final void setReady(boolean flag) {
		ready = flag;
	}

	public final boolean isCompleted() {
		return completed;
	}

	public final void markCompleted(boolean flag) {
		completed = flag;
	}
}
