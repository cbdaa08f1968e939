package unnamed;

/**
 * Holds one item's type, stat modifiers, cooldown, category and sprites. Instances come only from
 * create, so stats always has exactly 15 entries.
 */
public final class Item {

    /**
     * Has one entry per stat slot, the same 15 as stats. Nothing in this class reads it.
     */
    public static final short[] defaults = new short[]{(short) 694, (short) 694, (short) 694, (short) 694, (short) 15, (short) 60, (short) 99, (short) 0, (short) -60, (short) 0, (short) 0, (short) 0, (short) 347, (short) -694, (short) 230};
    /**
     * Indexed 0..14 in step with defaults. Modifiers are scaled integers, so most item values here
     * are multiples of 10000.
     */
    public int[] stats = null;
    public short cooldown = 0;
    /**
     * Stays -1 only until create assigns the requested id.
     */
    public byte type = -1;
    public MediaItem primarySprite = null;
    public MediaItem secondarySprite = null;
    /**
     * Gives the group an item belongs to. Ids that set no category keep 0.
     */
    public byte category = 0;

    private Item() {
        stats = new int[15];
    }

    /**
     * Adds every slot of other into this item. Both items need 15-slot stats arrays, so pass only
     * items made by create. A sum past the int range wraps silently.
     */
    public final void addStats(Item other) {
        for (byte s = 0; s < 15; s++) {
            stats[s] += other.stats[s];
        }
    }

    /**
     * Builds an item for the given id. An id with no case still returns an item with type set, all
     * stats 0, cooldown 0 and category 0. Sprites stay null until loadSprites is called.
     */
    public static Item create(byte itemId) {
        Item item;
        item = new Item();
        item.type = itemId;

        switch (itemId) {
            // Ids 1 to 7 change only stat 0. A longer cooldown goes with a larger penalty, from id
            // 4 at 10 up to id 1 at 22.
            case 2:
                item.stats[0] = -400000;
                item.cooldown = 18;
                item.category = 4;
                return item;
            case 3:
                item.stats[0] = -350000;
                item.cooldown = 15;
                item.category = 4;
                return item;
            case 6:
                item.stats[0] = -450000;
                item.cooldown = 20;
                item.category = 4;
                return item;
            case 1:
                item.stats[0] = -500000;
                item.cooldown = 22;
                item.category = 4;
                return item;
            case 4:
                item.stats[0] = -250000;
                item.cooldown = 10;
                item.category = 4;
                return item;
            case 5:
                item.stats[0] = -300000;
                item.cooldown = 12;
                item.category = 4;
                return item;
            case 7:
                item.stats[0] = -300000;
                item.cooldown = 13;
                item.category = 4;
                return item;
            // Ids 10 to 12 mainly change stat 1. Ids 11 and 12 also take a smaller cut from stat
            // 0.
            case 11:
                item.stats[1] = -200000;
                item.stats[0] = -50000;
                item.cooldown = 3;
                item.category = 4;
                return item;
            case 12:
                item.stats[1] = -180000;
                item.stats[0] = -80000;
                item.cooldown = 4;
                item.category = 4;
                return item;
            case 10:
                item.stats[1] = -160000;
                item.cooldown = 0;
                item.category = 4;
                return item;
            // Lowers stat 4 but raises stat 12, unlike the pure penalties above.
            case 31:
                item.stats[4] = -250000;
                item.stats[12] = 100000;
                item.cooldown = 39;
                item.category = 4;
                return item;
            // Ids 20 to 23 pair a large stat 6 change with a stat 0 change, and sit in category 1.
            case 22:
                item.stats[6] = -1000000;
                item.stats[1] = -100000;
                item.stats[0] = -50000;
                item.cooldown = 33;
                item.category = 1;
                return item;
            case 23:
                item.stats[6] = -250000;
                item.stats[0] = -100000;
                item.cooldown = 20;
                item.category = 1;
                return item;
            case 21:
                item.stats[6] = -500000;
                item.stats[0] = -150000;
                item.cooldown = 28;
                item.category = 1;
                return item;
            case 20:
                item.stats[6] = -350000;
                item.stats[0] = -150000;
                item.cooldown = 23;
                item.category = 1;
                return item;
            // The category equals the id here, the only case where that holds.
            case 30:
                item.stats[4] = -20000;
                item.cooldown = 16;
                item.category = 30;
                return item;
            // Ids from here to case 0 change only timing and category unless a case says
            // otherwise. Their effect must come from elsewhere.
            case 62:
                item.cooldown = 10;
                item.category = 1;
                return item;
            case 63:
                item.cooldown = 20;
                item.category = 1;
                return item;
            case 64:
                item.cooldown = 18;
                item.category = 1;
                return item;
            case 65:
                item.cooldown = 22;
                item.category = 1;
                return item;
            case 66:
                item.cooldown = 10;
                item.category = 1;
                return item;
            // Sets no category, so it stays 0.
            case 78:
                item.stats[1] = -160000;
                item.stats[4] = 9000;
                return item;
            case 53:
                item.cooldown = 69;
                item.category = 1;
                return item;
            case 52:
                item.cooldown = 11;
                item.category = 1;
                return item;
            case 51:
                item.cooldown = 6;
                item.category = 1;
                return item;
            case 43:
                item.cooldown = 5;
                item.category = 1;
                return item;
            case 77:
                item.stats[0] = -300000;
                item.stats[4] = 17000;
                return item;
            case 50:
                item.cooldown = 15;
                item.category = 1;
                return item;
            case 41:
                item.cooldown = 13;
                item.category = 1;
                return item;
            case 60:
                item.cooldown = 25;
                item.category = 1;
                return item;
            case 40:
                item.cooldown = 65;
                item.category = 1;
                return item;
            case 61:
                item.cooldown = 15;
                item.category = 1;
                return item;
            case 75:
                item.cooldown = 30;
                item.category = 1;
                return item;
            // Category 24 with a stat 3 penalty. Case 79 is the same except for its category and
            // cooldown.
            case 80:
                item.cooldown = 11;
                item.category = 24;
                item.stats[3] = -250000;
                return item;
            case 42:
                item.cooldown = 8;
                item.category = 1;
                return item;
            case 46:
                item.cooldown = 4;
                item.category = 1;
                return item;
            case 44:
                item.cooldown = 20;
                item.category = 1;
                return item;
            // Cooldown 1 and category 0, with no stat change.
            case 81:
                item.cooldown = 1;
                return item;
            case 47:
                item.cooldown = 40;
                item.category = 1;
                return item;
            case 48:
                item.cooldown = 25;
                item.category = 1;
                return item;
            case 76:
                item.cooldown = 25;
                item.category = 1;
                return item;
            case 45:
                item.cooldown = 79;
                item.category = 1;
                return item;
            case 49:
                item.cooldown = 10;
                item.category = 1;
                return item;
            case 79:
                item.cooldown = 5;
                item.category = 12;
                item.stats[3] = -250000;
                return item;
            case 74:
                item.cooldown = 13;
                item.category = 1;
                return item;
            case 73:
                // cancels the current value of stat 5
                item.stats[5] = -Game.level.pet.stats[5];
                item.cooldown = 19;
                item.category = 1;
                return item;
            case 71:
                item.cooldown = 30;
                item.category = 1;
                return item;
            case 72:
                item.cooldown = 45;
                item.category = 1;
                return item;
            case 70:
                item.cooldown = 19;
                item.category = 1;
                return item;
            // Sets only a cooldown and keeps category 0.
            case 32:
                item.cooldown = 89;
                return item;
            // Id 0 is the only id with a large set of positive values. Slots 10, 11, 4 and 5 are
            // written as 0 explicitly, which matches their default.
            case 0:
                item.stats[10] = 0;
                item.stats[11] = 0;
                item.stats[4] = 0;
                item.stats[3] = 500000;
                item.stats[1] = 800000;
                item.stats[0] = 850000;
                item.stats[6] = 250000;
                item.stats[2] = 100000;
                item.stats[5] = 0;
                item.stats[12] = 1000000;
                item.stats[8] = 1000000;
                item.stats[13] = 750000;
                return item;
        }
        // Reached only for ids with no case.
        return item;
    }

    /**
     * Each handled type gets a consecutive pair of entries, primary at an even index and secondary
     * at the next one. For example, type 1 uses 152 and 153. GameEngine.texts must already be
     * filled. Types with no case, including 0, 32 and 77 to 81, keep both sprites null.
     */
    public final void loadSprites() {
        switch (type) {
            case 42:
                primarySprite = GameEngine.texts[188];
                secondarySprite = GameEngine.texts[189];
                return;
            case 62:
                primarySprite = GameEngine.texts[232];
                secondarySprite = GameEngine.texts[233];
                return;
            case 53:
                primarySprite = GameEngine.texts[210];
                secondarySprite = GameEngine.texts[211];
                return;
            case 47:
                primarySprite = GameEngine.texts[198];
                secondarySprite = GameEngine.texts[199];
                return;
            case 61:
                primarySprite = GameEngine.texts[230];
                secondarySprite = GameEngine.texts[231];
                return;
            case 5:
                primarySprite = GameEngine.texts[160];
                secondarySprite = GameEngine.texts[161];
                return;
            case 40:
                primarySprite = GameEngine.texts[184];
                secondarySprite = GameEngine.texts[185];
                return;
            case 63:
                primarySprite = GameEngine.texts[234];
                secondarySprite = GameEngine.texts[235];
                return;
            case 65:
                primarySprite = GameEngine.texts[236];
                secondarySprite = GameEngine.texts[237];
                return;
            case 1:
                primarySprite = GameEngine.texts[152];
                secondarySprite = GameEngine.texts[153];
                return;
            case 30:
                primarySprite = GameEngine.texts[172];
                secondarySprite = GameEngine.texts[173];
                return;
            case 41:
                primarySprite = GameEngine.texts[186];
                secondarySprite = GameEngine.texts[187];
                return;
            case 66:
                primarySprite = GameEngine.texts[238];
                secondarySprite = GameEngine.texts[239];
                return;
            case 51:
                primarySprite = GameEngine.texts[206];
                secondarySprite = GameEngine.texts[207];
                return;
            case 71:
                primarySprite = GameEngine.texts[214];
                secondarySprite = GameEngine.texts[215];
                return;
            case 23:
                primarySprite = GameEngine.texts[182];
                secondarySprite = GameEngine.texts[183];
                return;
            case 45:
                primarySprite = GameEngine.texts[194];
                secondarySprite = GameEngine.texts[195];
                return;
            case 22:
                primarySprite = GameEngine.texts[180];
                secondarySprite = GameEngine.texts[181];
                return;
            case 48:
                primarySprite = GameEngine.texts[200];
                secondarySprite = GameEngine.texts[201];
                return;
            case 70:
                primarySprite = GameEngine.texts[212];
                secondarySprite = GameEngine.texts[213];
                return;
            case 11:
                primarySprite = GameEngine.texts[168];
                secondarySprite = GameEngine.texts[169];
                return;
            case 12:
                primarySprite = GameEngine.texts[170];
                secondarySprite = GameEngine.texts[171];
                return;
            case 73:
                primarySprite = GameEngine.texts[218];
                secondarySprite = GameEngine.texts[219];
                return;
            case 31:
                primarySprite = GameEngine.texts[174];
                secondarySprite = GameEngine.texts[175];
                return;
            case 46:
                primarySprite = GameEngine.texts[196];
                secondarySprite = GameEngine.texts[197];
                return;
            case 52:
                primarySprite = GameEngine.texts[208];
                secondarySprite = GameEngine.texts[209];
                return;
            case 76:
                primarySprite = GameEngine.texts[224];
                secondarySprite = GameEngine.texts[225];
                return;
            case 21:
                primarySprite = GameEngine.texts[178];
                secondarySprite = GameEngine.texts[179];
                return;
            case 49:
                primarySprite = GameEngine.texts[202];
                secondarySprite = GameEngine.texts[203];
                return;
            case 7:
                primarySprite = GameEngine.texts[164];
                secondarySprite = GameEngine.texts[165];
                return;
            case 43:
                primarySprite = GameEngine.texts[190];
                secondarySprite = GameEngine.texts[191];
                return;
            case 6:
                primarySprite = GameEngine.texts[162];
                secondarySprite = GameEngine.texts[163];
                return;
            case 74:
                primarySprite = GameEngine.texts[220];
                secondarySprite = GameEngine.texts[221];
                return;
            case 44:
                primarySprite = GameEngine.texts[192];
                secondarySprite = GameEngine.texts[193];
                return;
            case 50:
                primarySprite = GameEngine.texts[204];
                secondarySprite = GameEngine.texts[205];
                return;
            case 64:
                primarySprite = GameEngine.texts[228];
                secondarySprite = GameEngine.texts[229];
                return;
            case 10:
                primarySprite = GameEngine.texts[166];
                secondarySprite = GameEngine.texts[167];
                return;
            case 4:
                primarySprite = GameEngine.texts[158];
                secondarySprite = GameEngine.texts[159];
                return;
            case 72:
                primarySprite = GameEngine.texts[216];
                secondarySprite = GameEngine.texts[217];
                return;
            case 20:
                primarySprite = GameEngine.texts[176];
                secondarySprite = GameEngine.texts[177];
                return;
            case 2:
                primarySprite = GameEngine.texts[154];
                secondarySprite = GameEngine.texts[155];
                return;
            case 60:
                primarySprite = GameEngine.texts[226];
                secondarySprite = GameEngine.texts[227];
                return;
            case 3:
                primarySprite = GameEngine.texts[156];
                secondarySprite = GameEngine.texts[157];
                return;
            case 75:
                primarySprite = GameEngine.texts[222];
                secondarySprite = GameEngine.texts[223];
                return;
            default:
                return;
        }
    }

    /**
     * Returns true only when both ids fall in the same group. The groups are ids 1 to 7 with 20 to
     * 23; ids 10 to 12; id 31 alone; and id 30 alone. For example, 2 and 22 match but 2 and 10 do
     * not. Every other type, including 0, is compatible with nothing, not even itself.
     */
    public final boolean isCompatible(byte itemB) {
        if (this.type == 2 || this.type == 7 || this.type == 3 || this.type == 6 || this.type == 1 || this.type == 4 || this.type == 5 || this.type == 20 || this.type == 21 || this.type == 23 || this.type == 22) {
            return itemB == 2 || itemB == 7 || itemB == 3 || itemB == 6 || itemB == 1 || itemB == 4 || itemB == 5 || itemB == 20 || itemB == 21 || itemB == 23 || itemB == 22;
        }
        if (this.type == 11 || this.type == 12 || this.type == 10) {
            return itemB == 11 || itemB == 12 || itemB == 10;
        }
        if (this.type == 31) {
            return itemB == 31;
        }
        if (this.type == 30) {
            return itemB == 30;
        }
        return false;
    }
}
