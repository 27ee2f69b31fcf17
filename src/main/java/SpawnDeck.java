/**
 * Hands out enemy types like a shuffled deck: each pass returns every type in the pool once in
 * random order, then reshuffles and starts again. The pool type chosen at construction picks one
 * of four sets, filtered through Enemy.isPlaceable and Enemy.isGroundType: placeable ground types,
 * placeable air types, all ground types or all air types. Pool type 2, or any other value, builds
 * no pool, and next returns -1.
 */
public final class SpawnDeck {
    /**
     * Only the array that matches poolType is allocated, and the other three stay null.
     */
    private byte[] groundPool;
    private byte[] airPool;
    private byte[] lateGroundPool;
    private byte[] lateAirPool;
    /**
     * Index of the next type to hand out in the current pass. reshuffle sets it to 0.
     */
    private int cursor;
    private byte poolType;

    SpawnDeck(byte poolType) {
        this.poolType = poolType;
        this.reshuffle();
    }

    private void reshuffle() {
        switch (this.poolType) {
            case 0: {
                // The array sizes match the filtered counts over types 0 to 15, so every slot is
                // filled. There are 8 placeable ground types (0-6 and 13), 3 placeable air types
                // (8-10), 11 ground types and 5 air types.
                this.groundPool = new byte[8];
                byte count = 0;
                for (byte t = 0; t < 16; ++t) {
                    if (Enemy.isPlaceable(t) && Enemy.isGroundType(t)) {
                        this.groundPool[count] = t;
                        ++count;
                    }
                }
                // Each position is swapped with an index from GameUtil.randomInt(length - 1),
                // which sets the order of the pass.
                for (int i = 0; i < this.groundPool.length; ++i) {
                    int swap = GameUtil.randomInt(this.groundPool.length - 1);
                    byte tmp = this.groundPool[i];
                    this.groundPool[i] = this.groundPool[swap];
                    this.groundPool[swap] = tmp;
                }
                break;
            }
            case 1: {
                this.airPool = new byte[3];
                byte count = 0;
                for (byte t = 0; t < 16; ++t) {
                    if (Enemy.isPlaceable(t) && !Enemy.isGroundType(t)) {
                        this.airPool[count] = t;
                        ++count;
                    }
                }
                for (int i = 0; i < this.airPool.length; ++i) {
                    int swap = GameUtil.randomInt(this.airPool.length - 1);
                    byte tmp = this.airPool[i];
                    this.airPool[i] = this.airPool[swap];
                    this.airPool[swap] = tmp;
                }
                break;
            }
            case 3: {
                this.lateGroundPool = new byte[11];
                byte count = 0;
                for (byte t = 0; t < 16; ++t) {
                    if (Enemy.isGroundType(t)) {
                        this.lateGroundPool[count] = t;
                        ++count;
                    }
                }
                for (int i = 0; i < this.lateGroundPool.length; ++i) {
                    int swap = GameUtil.randomInt(this.lateGroundPool.length - 1);
                    byte tmp = this.lateGroundPool[i];
                    this.lateGroundPool[i] = this.lateGroundPool[swap];
                    this.lateGroundPool[swap] = tmp;
                }
                break;
            }
            case 4: {
                this.lateAirPool = new byte[5];
                byte count = 0;
                for (byte t = 0; t < 16; ++t) {
                    if (!Enemy.isGroundType(t)) {
                        this.lateAirPool[count] = t;
                        ++count;
                    }
                }
                for (int i = 0; i < this.lateAirPool.length; ++i) {
                    int swap = GameUtil.randomInt(this.lateAirPool.length - 1);
                    byte tmp = this.lateAirPool[i];
                    this.lateAirPool[i] = this.lateAirPool[swap];
                    this.lateAirPool[swap] = tmp;
                }
            }
        }
        this.cursor = 0;
    }

    public final byte next() {
        switch (this.poolType) {
            case 0:
                if (this.cursor < this.groundPool.length) {
                    return this.groundPool[this.cursor++];
                }
                // A used-up pass rebuilds and reshuffles the pool, then returns its first entry,
                // so the deck keeps producing types without end.
                this.reshuffle();
                return this.groundPool[this.cursor++];
            case 1:
                if (this.cursor < this.airPool.length) {
                    return this.airPool[this.cursor++];
                }
                this.reshuffle();
                return this.airPool[this.cursor++];
            case 2:
            default:
                return -1;
            case 3:
                if (this.cursor < this.lateGroundPool.length) {
                    return this.lateGroundPool[this.cursor++];
                }
                this.reshuffle();
                return this.lateGroundPool[this.cursor++];
            case 4:
                if (this.cursor < this.lateAirPool.length) {
                    return this.lateAirPool[this.cursor++];
                }
                this.reshuffle();
                return this.lateAirPool[this.cursor++];
        }
    }
}
