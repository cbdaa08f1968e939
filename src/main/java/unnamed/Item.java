package unnamed;

/**
 * Holds one item's type, stat modifiers, cooldown, amount and texts. Instances come only from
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
    public MediaItem nameText = null;
    public MediaItem descriptionText = null;
    /**
     * How many portions or uses the item holds. Ids that set no amount keep 0.
     */
    public byte amount = 0;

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
     * stats 0, cooldown 0 and amount 0. Texts stay null until loadTexts is called.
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
                item.amount = 4;
                return item;
            case 3:
                item.stats[0] = -350000;
                item.cooldown = 15;
                item.amount = 4;
                return item;
            case 6:
                item.stats[0] = -450000;
                item.cooldown = 20;
                item.amount = 4;
                return item;
            case 1:
                item.stats[0] = -500000;
                item.cooldown = 22;
                item.amount = 4;
                return item;
            case 4:
                item.stats[0] = -250000;
                item.cooldown = 10;
                item.amount = 4;
                return item;
            case 5:
                item.stats[0] = -300000;
                item.cooldown = 12;
                item.amount = 4;
                return item;
            case 7:
                item.stats[0] = -300000;
                item.cooldown = 13;
                item.amount = 4;
                return item;
            // Ids 10 to 12 mainly change stat 1. Ids 11 and 12 also take a smaller cut from stat
            // 0.
            case 11:
                item.stats[1] = -200000;
                item.stats[0] = -50000;
                item.cooldown = 3;
                item.amount = 4;
                return item;
            case 12:
                item.stats[1] = -180000;
                item.stats[0] = -80000;
                item.cooldown = 4;
                item.amount = 4;
                return item;
            case 10:
                item.stats[1] = -160000;
                item.cooldown = 0;
                item.amount = 4;
                return item;
            // Lowers stat 4 but raises stat 12, unlike the pure penalties above.
            case 31:
                item.stats[4] = -250000;
                item.stats[12] = 100000;
                item.cooldown = 39;
                item.amount = 4;
                return item;
            // Ids 20 to 23 pair a large stat 6 change with a stat 0 change, and hold amount 1.
            case 22:
                item.stats[6] = -1000000;
                item.stats[1] = -100000;
                item.stats[0] = -50000;
                item.cooldown = 33;
                item.amount = 1;
                return item;
            case 23:
                item.stats[6] = -250000;
                item.stats[0] = -100000;
                item.cooldown = 20;
                item.amount = 1;
                return item;
            case 21:
                item.stats[6] = -500000;
                item.stats[0] = -150000;
                item.cooldown = 28;
                item.amount = 1;
                return item;
            case 20:
                item.stats[6] = -350000;
                item.stats[0] = -150000;
                item.cooldown = 23;
                item.amount = 1;
                return item;
            // The amount equals the id here, the only case where that holds.
            case 30:
                item.stats[4] = -20000;
                item.cooldown = 16;
                item.amount = 30;
                return item;
            // Ids from here to case 0 change only timing and amount unless a case says
            // otherwise. Their effect must come from elsewhere.
            case 62:
                item.cooldown = 10;
                item.amount = 1;
                return item;
            case 63:
                item.cooldown = 20;
                item.amount = 1;
                return item;
            case 64:
                item.cooldown = 18;
                item.amount = 1;
                return item;
            case 65:
                item.cooldown = 22;
                item.amount = 1;
                return item;
            case 66:
                item.cooldown = 10;
                item.amount = 1;
                return item;
            // Sets no amount, so it stays 0.
            case 78:
                item.stats[1] = -160000;
                item.stats[4] = 9000;
                return item;
            case 53:
                item.cooldown = 69;
                item.amount = 1;
                return item;
            case 52:
                item.cooldown = 11;
                item.amount = 1;
                return item;
            case 51:
                item.cooldown = 6;
                item.amount = 1;
                return item;
            case 43:
                item.cooldown = 5;
                item.amount = 1;
                return item;
            case 77:
                item.stats[0] = -300000;
                item.stats[4] = 17000;
                return item;
            case 50:
                item.cooldown = 15;
                item.amount = 1;
                return item;
            case 41:
                item.cooldown = 13;
                item.amount = 1;
                return item;
            case 60:
                item.cooldown = 25;
                item.amount = 1;
                return item;
            case 40:
                item.cooldown = 65;
                item.amount = 1;
                return item;
            case 61:
                item.cooldown = 15;
                item.amount = 1;
                return item;
            case 75:
                item.cooldown = 30;
                item.amount = 1;
                return item;
            // Amount 24 with a stat 3 penalty. Case 79 is the same except for its amount and
            // cooldown.
            case 80:
                item.cooldown = 11;
                item.amount = 24;
                item.stats[3] = -250000;
                return item;
            case 42:
                item.cooldown = 8;
                item.amount = 1;
                return item;
            case 46:
                item.cooldown = 4;
                item.amount = 1;
                return item;
            case 44:
                item.cooldown = 20;
                item.amount = 1;
                return item;
            // Cooldown 1 and amount 0, with no stat change.
            case 81:
                item.cooldown = 1;
                return item;
            case 47:
                item.cooldown = 40;
                item.amount = 1;
                return item;
            case 48:
                item.cooldown = 25;
                item.amount = 1;
                return item;
            case 76:
                item.cooldown = 25;
                item.amount = 1;
                return item;
            case 45:
                item.cooldown = 79;
                item.amount = 1;
                return item;
            case 49:
                item.cooldown = 10;
                item.amount = 1;
                return item;
            case 79:
                item.cooldown = 5;
                item.amount = 12;
                item.stats[3] = -250000;
                return item;
            case 74:
                item.cooldown = 13;
                item.amount = 1;
                return item;
            case 73:
                // cancels the current value of stat 5
                item.stats[5] = -Game.cat.pet.stats[5];
                item.cooldown = 19;
                item.amount = 1;
                return item;
            case 71:
                item.cooldown = 30;
                item.amount = 1;
                return item;
            case 72:
                item.cooldown = 45;
                item.amount = 1;
                return item;
            case 70:
                item.cooldown = 19;
                item.amount = 1;
                return item;
            // Sets only a cooldown and keeps amount 0.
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
     * filled. Types with no case, including 0, 32 and 77 to 81, keep both texts null.
     */
    public final void loadTexts() {
        switch (type) {
            case 42:
                nameText = GameEngine.texts[188];
                descriptionText = GameEngine.texts[189];
                return;
            case 62:
                nameText = GameEngine.texts[232];
                descriptionText = GameEngine.texts[233];
                return;
            case 53:
                nameText = GameEngine.texts[210];
                descriptionText = GameEngine.texts[211];
                return;
            case 47:
                nameText = GameEngine.texts[198];
                descriptionText = GameEngine.texts[199];
                return;
            case 61:
                nameText = GameEngine.texts[230];
                descriptionText = GameEngine.texts[231];
                return;
            case 5:
                nameText = GameEngine.texts[160];
                descriptionText = GameEngine.texts[161];
                return;
            case 40:
                nameText = GameEngine.texts[184];
                descriptionText = GameEngine.texts[185];
                return;
            case 63:
                nameText = GameEngine.texts[234];
                descriptionText = GameEngine.texts[235];
                return;
            case 65:
                nameText = GameEngine.texts[236];
                descriptionText = GameEngine.texts[237];
                return;
            case 1:
                nameText = GameEngine.texts[152];
                descriptionText = GameEngine.texts[153];
                return;
            case 30:
                nameText = GameEngine.texts[172];
                descriptionText = GameEngine.texts[173];
                return;
            case 41:
                nameText = GameEngine.texts[186];
                descriptionText = GameEngine.texts[187];
                return;
            case 66:
                nameText = GameEngine.texts[238];
                descriptionText = GameEngine.texts[239];
                return;
            case 51:
                nameText = GameEngine.texts[206];
                descriptionText = GameEngine.texts[207];
                return;
            case 71:
                nameText = GameEngine.texts[214];
                descriptionText = GameEngine.texts[215];
                return;
            case 23:
                nameText = GameEngine.texts[182];
                descriptionText = GameEngine.texts[183];
                return;
            case 45:
                nameText = GameEngine.texts[194];
                descriptionText = GameEngine.texts[195];
                return;
            case 22:
                nameText = GameEngine.texts[180];
                descriptionText = GameEngine.texts[181];
                return;
            case 48:
                nameText = GameEngine.texts[200];
                descriptionText = GameEngine.texts[201];
                return;
            case 70:
                nameText = GameEngine.texts[212];
                descriptionText = GameEngine.texts[213];
                return;
            case 11:
                nameText = GameEngine.texts[168];
                descriptionText = GameEngine.texts[169];
                return;
            case 12:
                nameText = GameEngine.texts[170];
                descriptionText = GameEngine.texts[171];
                return;
            case 73:
                nameText = GameEngine.texts[218];
                descriptionText = GameEngine.texts[219];
                return;
            case 31:
                nameText = GameEngine.texts[174];
                descriptionText = GameEngine.texts[175];
                return;
            case 46:
                nameText = GameEngine.texts[196];
                descriptionText = GameEngine.texts[197];
                return;
            case 52:
                nameText = GameEngine.texts[208];
                descriptionText = GameEngine.texts[209];
                return;
            case 76:
                nameText = GameEngine.texts[224];
                descriptionText = GameEngine.texts[225];
                return;
            case 21:
                nameText = GameEngine.texts[178];
                descriptionText = GameEngine.texts[179];
                return;
            case 49:
                nameText = GameEngine.texts[202];
                descriptionText = GameEngine.texts[203];
                return;
            case 7:
                nameText = GameEngine.texts[164];
                descriptionText = GameEngine.texts[165];
                return;
            case 43:
                nameText = GameEngine.texts[190];
                descriptionText = GameEngine.texts[191];
                return;
            case 6:
                nameText = GameEngine.texts[162];
                descriptionText = GameEngine.texts[163];
                return;
            case 74:
                nameText = GameEngine.texts[220];
                descriptionText = GameEngine.texts[221];
                return;
            case 44:
                nameText = GameEngine.texts[192];
                descriptionText = GameEngine.texts[193];
                return;
            case 50:
                nameText = GameEngine.texts[204];
                descriptionText = GameEngine.texts[205];
                return;
            case 64:
                nameText = GameEngine.texts[228];
                descriptionText = GameEngine.texts[229];
                return;
            case 10:
                nameText = GameEngine.texts[166];
                descriptionText = GameEngine.texts[167];
                return;
            case 4:
                nameText = GameEngine.texts[158];
                descriptionText = GameEngine.texts[159];
                return;
            case 72:
                nameText = GameEngine.texts[216];
                descriptionText = GameEngine.texts[217];
                return;
            case 20:
                nameText = GameEngine.texts[176];
                descriptionText = GameEngine.texts[177];
                return;
            case 2:
                nameText = GameEngine.texts[154];
                descriptionText = GameEngine.texts[155];
                return;
            case 60:
                nameText = GameEngine.texts[226];
                descriptionText = GameEngine.texts[227];
                return;
            case 3:
                nameText = GameEngine.texts[156];
                descriptionText = GameEngine.texts[157];
                return;
            case 75:
                nameText = GameEngine.texts[222];
                descriptionText = GameEngine.texts[223];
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
