/*
 * Builds a battle creature from one data-table row, the low 24 bits of its data id, in the bank
 * opened from the high byte of the first id any Character was built with. The constructor derives
 * most stats as a base column plus level times a growth column, then loads the sprite the row
 * points to. readStat backs all of these lookups and the reward rolls.
 */
package unnamed;

public final class Character extends Creature {
    // 数据表索引，首次创建时加载
    private static int dataBankId = -1;

    public Character(int dataId, int level) {
        super();
        // Only the first Character opens a bank, so later ids with a different high byte still
        // read from this one.
        if (dataBankId == -1) {
            dataBankId = MainCanvas.loadDataIndex(Integer.toHexString(dataId >> 24 << 24));
        }

        setLevel(level);

        setDataId(dataId);
        setRow(dataId & 16777215);

        this.setLabel(MainCanvas.readString(Character.dataBankId, this.getDataId() & 16777215, 0));
        this.setMaxHp(this.readStat(3) + this.level * this.readStat(42));
        this.setHp(this.maxHp);
        int divisorStat = this.readStat(46);

        // A zero in column 46 counts as 1 to avoid dividing by zero; for example, level 10 with
        // column 46 at 3 adds 3 to the base speed.
        int div = divisorStat == 0 ? 1 : divisorStat;
        this.setSpeed(this.readStat(7) + this.level / div);
        this.attack = this.readStat(4) + this.level * this.readStat(43);
        this.armor = this.readStat(6) + this.level * this.readStat(44);
        this.magic = this.readStat(5) + this.level * this.readStat(45);
        this.critChance = this.readStat(8);
        this.evasion = this.readStat(9);
        this.setThunderResist(this.readStat(10));
        this.setWindResist(this.readStat(11));
        this.setWaterResist(this.readStat(12));
        this.setFireResist(this.readStat(13));
        this.setEarthResist(this.readStat(14));

        // Column 31 is itself a reference: its high byte picks a bank and its low 24 bits a row,
        // whose column 1 names the .sprite file and column 0 the .png, both in hex.
        int spriteRef = readStat(31);

        int spriteBank = MainCanvas.loadDataIndex(Integer.toHexString(spriteRef >> 24 << 24));

        int spriteIndex = spriteRef & 16777215;
        int spriteId = MainCanvas.readValue(spriteBank, spriteIndex, 1);
        int imageId = MainCanvas.readValue(spriteBank, spriteIndex, 0);
        this.sprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(spriteId) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(imageId) + ".png"));
    }

    public final int getMaxHp() {
        return maxHp;
    }

    public final int getMaxMp() {
        return maxMp;
    }

    // 加Hp
    public final void changeHp(int amount) {
        setHp(hp + amount);
    }

    // 加Mp
    public final void changeMp(int amount) {
        setMp(mp + amount);
    }

    public final int calcAttack() {
        return attack;
    }

    public final int calcMagic() {
        return magic;
    }

    public final int calcArmor() {
        return armor;
    }

    public final int readStat(int offset) {
        return MainCanvas.readValue(dataBankId, getDataId() & 16777215, offset);
    }

    public final int rollExp() {
        // low end: stat 34 plus level times stat 35
        // high end: stat 38 plus level times stat 39
        return randomBetween(readStat(34) + level * readStat(35), readStat(38) + level * readStat(39));
    }

    /**
     * Returns min when the bounds match; otherwise it adds a remainder below max - min, so min 10
     * and max 15 give 10 to 14, and max itself is never returned.
     */
    private static int randomBetween(int min, int max) {
        return min == max ? min : min + Math.abs(MainCanvas.random.nextInt() % (max - min));
    }

    public final int rollCoins() {
        return randomBetween(readStat(36) + level * readStat(37), readStat(41) + level * readStat(40));
    }

    public final int getExpReward() {
        return readStat(47);
    }
}
