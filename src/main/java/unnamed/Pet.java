/*
 * Models a party creature whose stats, growth rates, sprite and skill list are read from data
 * tables through MainCanvas, addressed by a packed id whose top byte picks the table and whose low
 * 24 bits pick the row. Derived stats combine a base value, an attribute scaled by a ratio, and a
 * multiplier, and equip and unequip add and subtract item effects on those same inputs. Experience
 * goes through gainExp, then checkLevelUp or levelUp, which call grow and recalcNextExp. toArray
 * and restoreState share one 40-slot layout, so a field moved in one must move in the other.
 */
package unnamed;

import java.util.Vector;

public final class Pet extends Creature {
	private int attackAttr;
	private int hpAttr;
	private int magicAttr;
	private int armorAttr;
	private int qi;
	private int maxQi;
	private int luck;
	/**
	 * Graphics table handle, loaded from the first pet's column 26 and then shared by all pets; -1
	 * means not yet loaded.
	 */
	private static int spriteTable=-1;
	/**
	 * Stats table handle shared by all pets. It is set from the first constructed id's top byte
	 * and reused afterwards, so later ids only choose a row.
	 */
	private static int heroTable=-1;
        /**
         * Column 25 of the pet's row, read once in the constructor and not part of the saved
         * array.
         */
        private int attackId;
          /**
           * Columns 27 and 28 feed recalcNextExp as the level-squared factor and the per-level
           * addend.
           */
          private int trainingScale;
	private int trainingRatio;
        private int attackRatio;
        private int hpRatio;
        private int mpRatio;
        private int magicRatio;
        private int armorRatio;
        /**
         * Experience needed for the next level; recalcNextExp overwrites it whenever the level
         * changes, and checkLevelUp subtracts it from exp.
         */
        private int nextExp;
        /**
         * Indexed by item type, so each type owns one slot and a new item of that type replaces
         * the old one.
         */
        private Item[] equipment = new Item[6];
        /**
         * Column 29, only exposed through getClassMask.
         */
        private int classMask;
        /**
         * 1 after finish has run, else 0; saved at index 39 and tested by isFinished.
         */
        private int finished=0;
        /**
         * Every per-pet value comes from heroTable row id & 0x00FFFFFF, read column by column.
         * Some reads are ordered because derived getters run before the constructor ends.
         */
        public Pet (int id) {
	// 高8位为数据表编号，低24位为记录号
	if (heroTable==-1) heroTable = MainCanvas.loadDataIndex ( Integer.toHexString ( ( id >> 24) << 24));
	setDataId (id);
	setRow (id & 0x00FFFFFF);
	attackAttr = MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 1);
	attackRatio = MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 2);
	setAttack(MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 3));
	hpAttr = MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 4);
	hpRatio = MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 5);
	mpRatio = MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 6);
	maxHp = MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 7);
	// HP starts full, so every field that getMaxHp() reads must already be set above this line.
	hp = getMaxHp () ;
	maxMp = MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 8);
	magicAttr = MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 9);
	// This is placed after magicAttr (column 9) because getMaxMp() reads magicAttr and mpRatio.
	mp = getMaxMp ();
	magicRatio = MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 10);
	setMagic(MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 11));
	armorAttr = MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 12);
	armorRatio = MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 13);
        setArmor(MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 14));
	maxQi = MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 15);
	qi = maxQi;
	critChance = MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 16);
	luck = MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 17);
	setEvasion ( MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 18));
	speed = MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 19);
	setThunderResist(MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 20));
	setWindResist(MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 21));
	setWaterResist(MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 22));
	setFireResist(MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 23));
	setEarthResist(MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 24));
	// getStat reads the same row as the lines above, through the shared heroTable.
	attackId = getStat (25);
	// Column 26 holds another packed id whose top byte picks the graphics table; spriteTable is also
	// static and cached on first use.
	int spriteRef = getStat (26);
	if (spriteTable==-1) spriteTable = MainCanvas.loadDataIndex ( Integer.toHexString ( ( spriteRef >> 24) << 24));
	int spriteId= MainCanvas.readValue (spriteTable, spriteRef & 0x00FFFFFF, 1);
	int imageId= MainCanvas.readValue (spriteTable, spriteRef & 0x00FFFFFF, 0);
	// A sprite is built only when both the sprite id and the image id are nonzero. File names are
	// "/" plus the hex form of each id, with .sprite or .png appended.
	if ( spriteId != 0 && imageId != 0) sprite = new Sprite ( MainCanvas.loadSprite ( "/" + MainCanvas.toHex (spriteId) + ".sprite"), MainCanvas.loadImage ( "/" + MainCanvas.toHex (imageId) + ".png"));
	trainingScale = MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 27);
	trainingRatio = MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 28);
	classMask= MainCanvas.readValue (heroTable, id & 0x00FFFFFF, 29);
	// recalcNextExp reads trainingScale and trainingRatio from columns 27 and 28, so it must run
	// after they are loaded.
	recalcNextExp();
	
	// The label comes from string column 0, while getName reads column 30. learnMoves then adds
	// every skill already allowed at the current level, and its messages are dropped here.
	setLabel(MainCanvas.readString (heroTable, getDataId () & 0x00FFFFFF, 0));
	learnMoves();
}
	/**
	 * Saves every mutable stat in a fixed order that restoreState reads back index for index.
	 * Equipment and skills are not included.
	 */
	public final int[] toArray () {
			int[] u;
			(u =new int [40])[0] = attackAttr;
			u[1] = attackRatio;
			u[2] = attack;
			u[3] = hpAttr;
			u[4] = hpRatio;
			u[5] = mpRatio;
			u[6] = maxHp;
			u[7] = hp;
			u[8] = maxMp;
			u[9] = magicAttr;
			u[10] = mp;
			u[11] = magicRatio;
			u[12] = magic;
			u[13] = armorAttr;
			u[14] = armorRatio;
			u[15] = armor;
			u[16] = qi;
			u[17] = maxQi;
			u[18] = critChance;
			u[19] = luck;
			u[20] = evasion;
			u[21] = speed;
			u[22] = thunderResist;
			u[23] = windResist;
			u[24] = waterResist;
			u[25] = fireResist;
			u[26] = earthResist;
			u[27] = exp;
			u[28] = nextExp;
			u[29] = attackMul;
			u[30] = armorMul;
			u[31] = magicMul;
			u[32] = hpMul;
			u[33] = mpMul;
			u[34] = level;
			u[35] = mpRegen;
			u[36] = antiEvasion;
			u[37] = hpRegen;
                        u[38] = speedMul;
                        u[39] = finished;
			return u;
		}

public final boolean isFinished()
  {
      if (finished==1) return true;
      else return false;
   }
      /**
       * Expects at least 40 entries or an ArrayIndexOutOfBoundsException is thrown; table-only
       * fields such as trainingScale, classMask and attackId are not restored here.
       */
      public final void restoreState (int[ ] data) {
			attackAttr = data[0];
			attackRatio = data[1];
			attack = data[2];
			hpAttr = data[3];
			hpRatio = data[4];
			mpRatio = data[5];
			maxHp = data[6];
			hp = data[7];
			maxMp = data[8];
			magicAttr = data[9];
			mp = data[10];
			magicRatio = data[11];
			magic = data[12];
			armorAttr = data[13];
			armorRatio = data[14];
			armor = data[15];
			qi = data[16];
			maxQi = data[17];
			critChance = data[18];
			luck = data[19];
			evasion = data[20];
			speed = data[21];
			thunderResist = data[22];
			windResist = data[23];
			waterResist = data[24];
			fireResist = data[25];
			earthResist = data[26];
			exp = data[27];
			nextExp = data[28];
			attackMul = data[29];
			armorMul = data[30];
			magicMul = data[31];
			hpMul = data[32];
			mpMul = data[33];
			level = data[34];
			mpRegen = data[35];
			antiEvasion = data[36];
			hpRegen = data[37];
                        speedMul = data[38];
                        finished = data[39];
		}

public final int getClassMask() {return classMask;}
/**
 * Slots run from 0 to 5 because equipment has length 6.
 */
public final Item getEquipment(int index) { return equipment[index]; }
public final void setEquipment(int index, Item value) { equipment[index] = value; }

/**
 * Takes the item out of the inventory, returns whatever already sits in the same type slot through
 * unequip, then applies each effect row. Field 0 is the effect kind and field 1 the amount; field
 * 2 equal to 1 sends the amount to a multiplier, otherwise to the flat stat. Kinds 1 and 12 both
 * change attack, kind 26 changes all five resistances, and unlisted kinds change nothing. unequip
 * must mirror every case here with the sign flipped.
 */
public final void equip (Item item, boolean flush) {
	MainCanvas.inventory.removeItem (item);
	unequip (item.getType(), false);
	equipment[ item.getType ()] = item;
	int[][] effects = item.getEffects ();
	for (int i = 0; i < effects.length; i ++) {
		if (effects[i][2] == 1)
			switch (effects[i][0]) {
			case 1:
			case 12:
				addAttackMul (effects[i][1]);
				break;
			case 2:
				addMagicMul (effects[i][1]);
				break;
			case 3:
				addArmorMul (effects[i][1]);
				break;
			case 4:
				// For a multiplier on max HP, current HP moves by the change in the maximum; e.g.
				// max 200 rising to 220 adds 20 HP.
				int oldHp = getMaxHp ();
				addHpMul (effects[i][1]);
				changeHp (getMaxHp () - oldHp);
				break;
			case 5:
				int oldMp = getMaxMp ();
				addMpMul (effects[i][1]);
				changeMp (getMaxMp () - oldMp);
				break;
			case 6:
				setEvasion (getEvasion () + effects[i][1]);
				break;
			case 7:
				setCritChance (getCritChance () + effects[i][1]);
				break;
			case 8:
				addSpeedMul(effects[i][1]);
				break;
			case 9:
				luck += effects[i][1];
				break;
			case 10:
				addHpRegen (effects[i][1]);
				break;
			case 11:
				addMpRegen (effects[i][1]);
				break;
			case 13:
				addAntiEvasion (effects[i][1]);
				break;
			case 14:
				addPierce (effects[i][1]);
				break;
			case 15:
				addDamageReduction (effects[i][1]);
				break;
			case 21:
				addThunderResist (effects[i][1]);
				break;
			case 22:
				addWindResist (effects[i][1]);
				break;
			case 23:
				addWaterResist (effects[i][1]);
				break;
			case 24:
				addFireResist (effects[i][1]);
				break;
			case 25:
				addEarthResist (effects[i][1]);
				break;
			case 26:
				addEarthResist (effects[i][1]);
				addWaterResist (effects[i][1]);
				addFireResist (effects[i][1]);
				addThunderResist (effects[i][1]);
				addWindResist (effects[i][1]);
				break;
			}
		else
			switch (effects[i][0]) {
			case 1:
			case 12:
				attack += effects[i][1];
				break;
			case 2:
				magic += effects[i][1];
				break;
			case 3:
				armor += effects[i][1];
				break;
			case 4:
				// Flat max HP or MP changes leave the current values alone; a later changeHp(0) or
				// changeMp(0), as in the flush step, clamps them.
				maxHp += effects[i][1];
				break;
			case 5:
				maxMp += effects[i][1];
				break;
			case 6:
				setEvasion (getEvasion () + effects[i][1]);
				break;
			case 7:
				setCritChance (getCritChance () + effects[i][1]);
				break;
			case 8:
				setSpeed(getSpeed() + effects[i][1]);
				break;
			case 9:
				luck += effects[i][1];
				break;
			case 10:
				addHpRegen (effects[i][1]);
				break;
			case 11:
				addMpRegen (effects[i][1]);
				break;
			case 13:
				addAntiEvasion (effects[i][1]);
				break;
			case 14:
				addPierce (effects[i][1]);
				break;
			case 15:
				addDamageReduction (effects[i][1]);
				break;
			case 21:
				addThunderResist (effects[i][1]);
				break;
			case 22:
				addWindResist (effects[i][1]);
				break;
			case 23:
				addWaterResist (effects[i][1]);
				break;
			case 24:
				addFireResist (effects[i][1]);
				break;
			case 25:
				addEarthResist (effects[i][1]);
				break;
			case 26:
				addEarthResist (effects[i][1]);
				addWaterResist (effects[i][1]);
				addFireResist (effects[i][1]);
				addThunderResist (effects[i][1]);
				addWindResist (effects[i][1]);
				break;
			}
	}
	// flush clamps HP and MP to their new maxima. equip calls unequip with flush false and leaves
	// the clamping to this step.
	if (flush) {
		changeHp (0);
		changeMp (0);
	}
}

	
	 
	
	
/**
 * Does nothing for an empty slot. Otherwise it puts the item back into the inventory and reverses
 * each effect equip applies, negating the amount.
 */
public final void unequip (int slot, boolean flush) {
	if (equipment[slot] == null) return;
	MainCanvas.inventory.addItem (equipment[slot]);
	Item item = equipment[slot];
	int[][] effects = item.getEffects ();
	for (int i = 0; i < effects.length; i ++) {
		if (effects[i][2] == 1)
			switch (effects[i][0]) {
			case 1:
			case 12:
				addAttackMul (-effects[i][1]);
				break;
			case 2:
				addMagicMul ( -effects[i][1]);
				break;
			case 3:
				addArmorMul ( -effects[i][1]);
				break;
			case 4:
				// Current HP drops by the fall in max HP, and changeHp then keeps it at 0 or
				// above.
				int oldHp = getMaxHp ();
				addHpMul ( -effects[i][1]);
				changeHp (getMaxHp () - oldHp);
				break;
			case 5:
				int oldMp = getMaxMp ();
				addMpMul ( -effects[i][1]);
				changeMp (getMaxMp () - oldMp);
				break;
			case 6:
				setEvasion (getEvasion () - effects[i][1]);
				break;
			case 7:
				setCritChance (getCritChance () - effects[i][1]);
				break;
			case 8:
				addSpeedMul( -effects[i][1]);
				break;
			case 9:
				luck -= effects[i][1];
				break;
			case 10:
				addHpRegen ( -effects[i][1]);
				break;
			case 11:
				addMpRegen ( -effects[i][1]);
				break;
			case 13:
				addAntiEvasion ( -effects[i][1]);
				break;
			case 14:
				addPierce ( -effects[i][1]);
				break;
			case 15:
				addDamageReduction ( -effects[i][1]);
				break;
			case 21:
				addThunderResist ( -effects[i][1]);
				break;
			case 22:
				addWindResist ( -effects[i][1]);
				break;
			case 23:
				addWaterResist ( -effects[i][1]);
				break;
			case 24:
				addFireResist ( -effects[i][1]);
				break;
			case 25:
				addEarthResist ( -effects[i][1]);
				break;
			case 26:
				addEarthResist ( -effects[i][1]);
				addWaterResist ( -effects[i][1]);
				addFireResist ( -effects[i][1]);
				addThunderResist ( -effects[i][1]);
				addWindResist ( -effects[i][1]);
				break;
			}
		else
			switch (effects[i][0]) {
			case 1:
			case 12:
				attack -= effects[i][1];
				break;
			case 2:
				magic -= effects[i][1];
				break;
			case 3:
				armor -= effects[i][1];
				break;
			case 4:
				maxHp -= effects[i][1];
				break;
			case 5:
				maxMp -= effects[i][1];
				break;
			case 6:
				setEvasion (getEvasion () - effects[i][1]);
				break;
			case 7:
				setCritChance (getCritChance () - effects[i][1]);
				break;
			case 8:
				setSpeed(getSpeed() - effects[i][1]);
				break;
                        case 9:
				luck -= effects[i][1];
				break;
			case 10:
				addHpRegen ( -effects[i][1]);
				break;
			case 11:
				addMpRegen ( -effects[i][1]);
				break;
			case 13:
				addAntiEvasion ( -effects[i][1]);
				break;
			case 14:
				addPierce ( -effects[i][1]);
				break;
			case 15:
				addDamageReduction ( -effects[i][1]);
				break;
			case 21:
				addThunderResist ( -effects[i][1]);
				break;
			case 22:
				addWindResist ( -effects[i][1]);
				break;
			case 23:
				addWaterResist ( -effects[i][1]);
				break;
			case 24:
				addFireResist ( -effects[i][1]);
				break;
			case 25:
				addEarthResist ( -effects[i][1]);
				break;
			case 26:
				addEarthResist ( -effects[i][1]);
				addWaterResist ( -effects[i][1]);
				addFireResist ( -effects[i][1]);
				addThunderResist ( -effects[i][1]);
				addWindResist ( -effects[i][1]);
				break;
			}
	}
	equipment[slot] = null;
	if (flush) {
		changeHp (0);
		changeMp (0);
	}
}
	
/**
 * Clamps qi to 0..maxQi; e.g. qi 30 and maxQi 50 with addQi(40) leaves 50.
 */
public final void addQi (int value) { qi += value; if (qi < 0) qi = 0; if (qi > maxQi) qi = maxQi; }
	/**
	 * Keeps HP within 0 to getMaxHp().
	 */
	public final void changeHp (int value) { hp += value; if (hp < 0) hp = 0; if (hp > getMaxHp ()) hp = getMaxHp (); }
	/**
	 * Same clamping as changeHp, against getMaxMp(); changeMp(0) only pulls mp back under a
	 * lowered maximum.
	 */
	public final void changeMp (int value) { mp += value; if (mp < 0) mp = 0; if (mp > getMaxMp ()) mp = getMaxMp (); }
	public final int getQi () { return qi; }
	public final int getMaxQi () { return maxQi; }
	public final int getNextExp () { return nextExp; }
	/**
	 * Example: trainingScale 10, trainingRatio 20 and level 3 give 10*3*3 + 2*20 = 130.
	 */
	private void recalcNextExp () {
		nextExp = trainingScale * getLevel () * getLevel () + (getLevel () - 1) * trainingRatio;
	}
/**
 * Integer division truncates at each step; e.g. attack 50, attackAttr 30, attackRatio 50 and
 * attackMul 25 give (50+15)*25/25 = 65.
 */
public final int calcAttack () { return (attack + attackAttr * attackRatio / 100) * attackMul / 25; }
	/**
	 * Unlike the attack, magic and armor formulas, the multiplier here is divided by 100, so hpMul
	 * 100 leaves the sum unchanged. For example, maxHp 100, hpAttr 40, hpRatio 50 and hpMul 100
	 * give 120.
	 */
	public final int getMaxHp () { return (maxHp + hpAttr * hpRatio / 100) * hpMul / 100; }
	/**
	 * Same shape as getMaxHp, using magicAttr with mpRatio and mpMul.
	 */
	public final int getMaxMp () { return (maxMp + magicAttr * mpRatio / 100) * mpMul / 100; }
	/**
	 * Shares magicAttr with getMaxMp but scales it by magicRatio, then divides by 25 like
	 * calcAttack.
	 */
	public final int calcMagic () { return (magic + magicAttr * magicRatio / 100) * magicMul / 25; }
	public final int calcArmor () { return (armor + armorAttr * armorRatio / 100) * armorMul / 25; }
	/**
	 * Scans skill rows 0 to 96 and learns each one whose field 32 equals dataId, adding
	 * 0x08000000 as the table byte. It then maxes every skill and sets the flag saved at index 39.
	 */
	public final void finish () {
		for (int skillRow = 0; skillRow < 97; skillRow ++)
			if (Skill.readOwnerId (skillRow, 32) == dataId) addSkill (skillRow + 0x08000000);
		for (int index = 0; index < skills.size (); index ++)
			((Skill)skills.elementAt (index)).setMaxLevel ();
		finished = 1;
	}
	public final int getLuck () { return luck; }
        public final int getExp () { return exp; }
        /**
         * Stores ten times the reward, e.g. reward 7 adds 70; levelling waits until checkLevelUp
         * is called.
         */
        public final void gainExp (int reward) { setExp(exp + 10*reward); }
        	private void grow()
        {
          // Per-growth increments come from columns 32 to 35, in the order of the four bases
          // (columns 1, 4, 9 and 12).
          attackAttr += MainCanvas.readValue (heroTable, dataId & 0x00FFFFFF, 32);
          hpAttr += MainCanvas.readValue (heroTable, dataId & 0x00FFFFFF, 33);
	  magicAttr += MainCanvas.readValue (heroTable, dataId & 0x00FFFFFF, 34);
	  armorAttr += MainCanvas.readValue (heroTable, dataId & 0x00FFFFFF, 35);
	  // Column 36 is a percentage: with 30 there, a roll of 0..99 below 30 adds one more point to
	  // all four attributes.
	  if ( Math.abs (MainCanvas.random.nextInt ()) % 100 < MainCanvas.readValue (heroTable, dataId & 0x00FFFFFF, 36))
	  {
          	attackAttr += 1;
          	hpAttr += 1;
	  	magicAttr += 1;
	  	armorAttr += 1;
           }
         }
	public final void levelUp (int levels) {
		int startLevel = level;
		// level is capped at 99; e.g. level 95 with levels 10 runs only 4 times, and 99
		// or more runs none.
		for (int i = 0; i < ((levels + startLevel <= 99)?levels:(99 - startLevel)); i ++) {
			grow ();
			level ++;
		}
		// Experience is left untouched. After the last growth, nextExp is recomputed, HP and MP
		// are refilled to the new maxima (adding the maximum always clamps to full), and newly
		// allowed skills are learned.
		recalcNextExp ();
		changeHp (getMaxHp ());
		changeMp (getMaxMp ());
		learnMoves ();
	}
	
	public final boolean checkLevelUp () {
		boolean leveled = false;
		// May climb several levels in one call. For example, exp 300 with nextExp 130 at level 3
		// (scale 10, ratio 20) drops to 170 at level 4, where nextExp becomes 220 and the loop
		// stops. It neither caps the level at 99 nor calls learnMoves.
		while (exp >= nextExp) {
			setExp (exp - nextExp);
			setLevel (getLevel () + 1);
			leveled = true;
			grow ();
			recalcNextExp ();
			changeHp (getMaxHp ());
			changeMp (getMaxMp ());
		}
		return leveled;
	}
	
	/**
	 * Reads any numeric column of this pet's row in heroTable.
	 */
	public final int getStat (int index) {return MainCanvas.readValue (heroTable, getDataId () & 0x00FFFFFF, index);}
	public final int getAttackId () { return attackId; }
	public final String getName () {return MainCanvas.readString (heroTable, dataId & 0x00FFFFFF, 30);}
	public final void clearMoves () { skills.removeAllElements (); }
	/**
	 * Column 31 is the packed id of a learn table, with -1 meaning none. Each row holds the
	 * required level in column 0 and a skill id in column 1. Returns null when nothing new
	 * was learned.
	 */
	public final String[] learnMoves () {
		String[] messages = null;
		int learnTableId = MainCanvas.readValue (heroTable, dataId & 0x00FFFFFF, 31);
		Vector learned = new Vector ();
		if (learnTableId != -1) {
			int learnTable = MainCanvas.loadDataIndex (MainCanvas.toHex (learnTableId >> 24 << 24));
			for (int i = 0; i < MainCanvas.countRecords (learnTable); i ++) {
				int skillId = MainCanvas.readValue (learnTable, i, 1);
				// A skill counts only once its required level is reached and it is not already
				// known, so repeated calls report only the new ones.
				if (level >= MainCanvas.readValue (learnTable, i, 0) && !hasSkill (skillId)) {
					learned.addElement (new Integer (skillId));
					addSkill (skillId);
				}
			}	
			if (learned.size () > 0) {
				messages = new String[learned.size ()];
				// Names for all learned skills are read from the table chosen by the first learned
				// skill's top byte.
				int skillTable = MainCanvas.loadDataIndex (MainCanvas.toHex (((Integer)learned.elementAt (0)).intValue () >> 24 << 24));
				for (int j = 0; j < messages.length; j ++) {
					int recordId = ((Integer)learned.elementAt (j)).intValue () & 0x00FFFFFF;
					// Each message is the pet name from getName, a fixed label, then string column
					// 1 of the skill row.
					messages[j] = getName () + "学会了:" + MainCanvas.readString (skillTable, recordId, 1);
				}
			}
		}
		return messages;
	}
}
