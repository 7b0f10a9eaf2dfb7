package unnamed;

import java.util.Vector;

/**
 * Pet stats come from one row of a data table; an id's top 8 bits pick the table and its low 24
 * bits pick the record.
 */
public final class Pet extends Creature {
	private int hpBase;
	private int atkBase;
	private int spdBase;
	private int magBase;
	private int curFatigue;
	private int maxFatigue;
	private int expPoints;
	private static int cacheKeyA=-1;
	private static int cacheKeyB=-1;
        private int colorCode;
          private int trainingScale;
	private int trainingRatio;
        private int hpGrowth;
        private int atkGrowth;
        private int defBase;
        private int spdGrowth;
        private int magGrowth;
        private int nextExp;
        private Item[] items = new Item[6];
        private int moveSpeed;
        private int finished=0;
        public Pet (int id) {
	// 高8位为数据表编号，低24位为记录号
	if (cacheKeyB==-1) cacheKeyB = MainCanvas.loadDataIndex ( Integer.toHexString ( ( id >> 24) << 24));
	setBankId (id);
	setRecordId (id & 0x00FFFFFF);
	hpBase = MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 1);
	hpGrowth = MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 2);
	setStat3(MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 3));
	atkBase = MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 4);
	atkGrowth = MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 5);
	defBase = MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 6);
	maxHpBase = MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 7);
	// HP starts full, so every field that maxHp() reads must already be set above this line.
	curHp = maxHp () ;
	mpBase = MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 8);
	spdBase = MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 9);
	// This is placed after spdBase (column 9) because maxMp() reads spdBase and defBase.
	curMp = maxMp ();
	spdGrowth = MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 10);
	setStat11(MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 11));
	magBase = MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 12);
	magGrowth = MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 13);
        setStat14(MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 14));
	maxFatigue = MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 15);
	curFatigue = maxFatigue;
	critChance = MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 16);
	expPoints = MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 17);
	setSpdBase ( MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 18));
	evade = MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 19);
	setStat20(MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 20));
	setStat21(MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 21));
	setStat22(MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 22));
	setStat23(MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 23));
	setStat24(MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 24));
	colorCode = getStat (25);
	Pet strom = this;
	// Column 26 holds another packed id whose top byte picks the graphics table; cacheKeyA is also
	// static and cached on first use.
	int writeAddress = getStat (26);
	if (cacheKeyA==-1) cacheKeyA = MainCanvas.loadDataIndex ( Integer.toHexString ( ( writeAddress >> 24) << 24));
	int LOL= MainCanvas.readValue (cacheKeyA, writeAddress & 0x00FFFFFF, 1);
	int ROFL= MainCanvas.readValue (cacheKeyA, writeAddress & 0x00FFFFFF, 0);
	// The sprite is built only when both resource ids are nonzero; otherwise the inherited sprite
	// field is left as it was.
	if ( LOL != 0 && ROFL != 0) strom.sprite = new Sprite ( MainCanvas.loadSprite ( "/" + MainCanvas.toHex (LOL) + ".sprite"), MainCanvas.loadImage ( "/" + MainCanvas.toHex (ROFL) + ".png"));
	trainingScale = MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 27);
	trainingRatio = MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 28);
	moveSpeed= MainCanvas.readValue (cacheKeyB, id & 0x00FFFFFF, 29);
	// recalcLimits reads trainingScale and trainingRatio from columns 27 and 28, so it must run
	// after they are loaded.
	recalcLimits();
	
        int i=0;
	setDescription(MainCanvas.readString (cacheKeyB, getId () & 0x00FFFFFF, 0));
	learnMoves();
}
	/**
	 * Packs 40 ints in a fixed order that restoreState reads back by the same positions, so both
	 * methods must change together; index 39 holds the finished flag.
	 */
	public final int[] toArray () {
			int[] u;
			(u =new int [40])[0] = hpBase;
			u[1] = hpGrowth;
			u[2] = attackBase;
			u[3] = atkBase;
			u[4] = atkGrowth;
			u[5] = defBase;
			u[6] = maxHpBase;
			u[7] = curHp;
			u[8] = mpBase;
			u[9] = spdBase;
			u[10] = curMp;
			u[11] = spdGrowth;
			u[12] = defenseBase;
			u[13] = magBase;
			u[14] = magGrowth;
			u[15] = speedBase;
			u[16] = curFatigue;
			u[17] = maxFatigue;
			u[18] = critChance;
			u[19] = expPoints;
			u[20] = accuracy;
			u[21] = evade;
			u[22] = resistA;
			u[23] = resistB;
			u[24] = resistC;
			u[25] = statusA;
			u[26] = statusB;
			u[27] = exp;
			u[28] = nextExp;
			u[29] = attackScale;
			u[30] = speedScale;
			u[31] = defenseScale;
			u[32] = hpScale;
			u[33] = mpScale;
			u[34] = trainCount;
			u[35] = statusD;
			u[36] = statusE;
			u[37] = statusC;
                        u[38] = statusF;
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
       * fields such as trainingScale, moveSpeed and colorCode are not restored here.
       */
      public final void restoreState (int[ ] data) {
			hpBase = data[0];
			hpGrowth = data[1];
			attackBase = data[2];
			atkBase = data[3];
			atkGrowth = data[4];
			defBase = data[5];
			maxHpBase = data[6];
			curHp = data[7];
			mpBase = data[8];
			spdBase = data[9];
			curMp = data[10];
			spdGrowth = data[11];
			defenseBase = data[12];
			magBase = data[13];
			magGrowth = data[14];
			speedBase = data[15];
			curFatigue = data[16];
			maxFatigue = data[17];
			critChance = data[18];
			expPoints = data[19];
			accuracy = data[20];
			evade = data[21];
			resistA = data[22];
			resistB = data[23];
			resistC = data[24];
			statusA = data[25];
			statusB = data[26];
			exp = data[27];
			nextExp = data[28];
			attackScale = data[29];
			speedScale = data[30];
			defenseScale = data[31];
			hpScale = data[32];
			mpScale = data[33];
			trainCount = data[34];
			statusD = data[35];
			statusE = data[36];
			statusC = data[37];
                        statusF = data[38];
                        finished = data[39];
		}

public final int getMoveSpeed() {return moveSpeed;}
/**
 * Slots run from 0 to 5 because items has length 6.
 */
public final Item getItem(int index) { return items[index]; }
public final void setItem(int index, Item value) { items[index] = value; }

/**
 * Each effect row is {type, amount, mode}: mode 1 goes through the adjusters, and any other mode
 * adds straight to base fields. Types not listed are ignored, and type 26 applies 25, 23, 24, 21
 * and 22 together.
 */
public final void equip (Item item, boolean flush) {
	// The item leaves the inventory, and the slot's previous item goes back to it through unequip,
	// before the new effects are added.
	MainCanvas.inventory.removeItem (item);
	unequip (item.getSlot(), false);
	items[ item.getSlot ()] = item;
	int[][] effects = item.getEffects ();
	for (int i = 0; i < effects.length; i ++) {
		if (effects[i][2] == 1)
			switch (effects[i][0]) {
			case 1:
			case 12:
				addAttackBase (effects[i][1]);
				break;
			case 2:
				addDefenseBase (effects[i][1]);
				break;
			case 3:
				addSpeedBase (effects[i][1]);
				break;
			case 4:
				// Current HP moves by the same amount as max HP, e.g. a max of 100 rising to 120
				// adds 20 to current HP.
				int oldHp = maxHp ();
				addMaxHp (effects[i][1]);
				changeHp (maxHp () - oldHp);
				break;
			case 5:
				int oldMp = maxMp ();
				addMaxMp (effects[i][1]);
				changeMp (maxMp () - oldMp);
				break;
			case 6:
				setSpdBase (getSpdBase () + effects[i][1]);
				break;
			case 7:
				setFatigueCap (getFatigueCap () + effects[i][1]);
				break;
			case 8:
				addFatigueBonus(effects[i][1]);
				break;
			case 9:
				Pet strom = this;
				int newExpPoints = strom.expPoints + effects[i][1];
				strom = this;
				strom.expPoints = newExpPoints;
				break;
			case 10:
				applyEffect10 (effects[i][1]);
				break;
			case 11:
				applyEffect11 (effects[i][1]);
				break;
			case 13:
				applyEffect13 (effects[i][1]);
				break;
			case 14:
				applyEffect14 (effects[i][1]);
				break;
			case 15:
				applyEffect15 (effects[i][1]);
				break;
			case 21:
				applyEffect21 (effects[i][1]);
				break;
			case 22:
				applyEffect22 (effects[i][1]);
				break;
			case 23:
				applyEffect23 (effects[i][1]);
				break;
			case 24:
				applyEffect24 (effects[i][1]);
				break;
			case 25:
				applyEffect25 (effects[i][1]);
				break;
			case 26:
				applyEffect25 (effects[i][1]);
				applyEffect23 (effects[i][1]);
				applyEffect24 (effects[i][1]);
				applyEffect21 (effects[i][1]);
				applyEffect22 (effects[i][1]);
				break;
			}
		else
			switch (effects[i][0]) {
			case 1:
			case 12:
				attackBase += effects[i][1];
				break;
			case 2:
				defenseBase += effects[i][1];
				break;
			case 3:
				speedBase += effects[i][1];
				break;
			case 4:
				maxHpBase += effects[i][1];
				break;
			case 5:
				mpBase += effects[i][1];
				break;
			case 6:
				setSpdBase (getSpdBase () + effects[i][1]);
				break;
			case 7:
				setFatigueCap (getFatigueCap () + effects[i][1]);
				break;
			case 8:
				setFatigue(getFatigue() + effects[i][1]);
				break;
			case 9:
				Pet strom = this;
				int newExpPoints = strom.expPoints + effects[i][1];
				strom = this;
				strom.expPoints = newExpPoints;
				break;
			case 10:
				applyEffect10 (effects[i][1]);
				break;
			case 11:
				applyEffect11 (effects[i][1]);
				break;
			case 13:
				applyEffect13 (effects[i][1]);
				break;
			case 14:
				applyEffect14 (effects[i][1]);
				break;
			case 15:
				applyEffect15 (effects[i][1]);
				break;
			case 21:
				applyEffect21 (effects[i][1]);
				break;
			case 22:
				applyEffect22 (effects[i][1]);
				break;
			case 23:
				applyEffect23 (effects[i][1]);
				break;
			case 24:
				applyEffect24 (effects[i][1]);
				break;
			case 25:
				applyEffect25 (effects[i][1]);
				break;
			case 26:
				applyEffect25 (effects[i][1]);
				applyEffect23 (effects[i][1]);
				applyEffect24 (effects[i][1]);
				applyEffect21 (effects[i][1]);
				applyEffect22 (effects[i][1]);
				break;
			}
	}
	// Flushing calls changeHp(0) and changeMp(0) once all effects are in, so their clamps run
	// against the new maxima.
	if (flush) {
		changeHp (0);
		changeMp (0);
	}
}

	
	 
	
	
/**
 * Mirrors equip with every amount negated, so equip followed by unequip must leave the stats
 * unchanged; keep the two switches in step. An empty slot is a no-op.
 */
public final void unequip (int slot, boolean flush) {
	if (items[slot] == null) return;
	MainCanvas.inventory.addItem (items[slot]);
	Item item = items[slot];
	int[][] effects = item.getEffects ();
	for (int i = 0; i < effects.length; i ++) {
		if (effects[i][2] == 1)
			switch (effects[i][0]) {
			case 1:
			case 12:
				addAttackBase (-effects[i][1]);
				break;
			case 2:
				addDefenseBase ( -effects[i][1]);
				break;
			case 3:
				addSpeedBase ( -effects[i][1]);
				break;
			case 4:
				int oldHp = maxHp ();
				addMaxHp ( -effects[i][1]);
				changeHp (maxHp () - oldHp);
				break;
			case 5:
				int oldMp = maxMp ();
				addMaxMp ( -effects[i][1]);
				changeMp (maxMp () - oldMp);
				break;
			case 6:
				setSpdBase (getSpdBase () - effects[i][1]);
				break;
			case 7:
				setFatigueCap (getFatigueCap () - effects[i][1]);
				break;
			case 8:
				addFatigueBonus( -effects[i][1]);
				break;
			case 9:
				Pet strom = this;
				int newExpPoints = strom.expPoints - effects[i][1];
				strom = this;
				strom.expPoints = newExpPoints;
				break;
			case 10:
				applyEffect10 ( -effects[i][1]);
				break;
			case 11:
				applyEffect11 ( -effects[i][1]);
				break;
			case 13:
				applyEffect13 ( -effects[i][1]);
				break;
			case 14:
				applyEffect14 ( -effects[i][1]);
				break;
			case 15:
				applyEffect15 ( -effects[i][1]);
				break;
			case 21:
				applyEffect21 ( -effects[i][1]);
				break;
			case 22:
				applyEffect22 ( -effects[i][1]);
				break;
			case 23:
				applyEffect23 ( -effects[i][1]);
				break;
			case 24:
				applyEffect24 ( -effects[i][1]);
				break;
			case 25:
				applyEffect25 ( -effects[i][1]);
				break;
			case 26:
				applyEffect25 ( -effects[i][1]);
				applyEffect23 ( -effects[i][1]);
				applyEffect24 ( -effects[i][1]);
				applyEffect21 ( -effects[i][1]);
				applyEffect22 ( -effects[i][1]);
				break;
			}
		else
			switch (effects[i][0]) {
			case 1:
			case 12:
				attackBase -= effects[i][1];
				break;
			case 2:
				defenseBase -= effects[i][1];
				break;
			case 3:
				speedBase -= effects[i][1];
				break;
			case 4:
				maxHpBase -= effects[i][1];
				break;
			case 5:
				mpBase -= effects[i][1];
				break;
			case 6:
				setSpdBase (getSpdBase () - effects[i][1]);
				break;
			case 7:
				setFatigueCap (getFatigueCap () - effects[i][1]);
				break;
			case 8:
				setFatigue(getFatigue() - effects[i][1]);
				break;
                        case 9:
				Pet strom = this;
				int newExpPoints = strom.expPoints - effects[i][1];
				strom = this;
				strom.expPoints = newExpPoints;
				break;
			case 10:
				applyEffect10 ( -effects[i][1]);
				break;
			case 11:
				applyEffect11 ( -effects[i][1]);
				break;
			case 13:
				applyEffect13 ( -effects[i][1]);
				break;
			case 14:
				applyEffect14 ( -effects[i][1]);
				break;
			case 15:
				applyEffect15 ( -effects[i][1]);
				break;
			case 21:
				applyEffect21 ( -effects[i][1]);
				break;
			case 22:
				applyEffect22 ( -effects[i][1]);
				break;
			case 23:
				applyEffect23 ( -effects[i][1]);
				break;
			case 24:
				applyEffect24 ( -effects[i][1]);
				break;
			case 25:
				applyEffect25 ( -effects[i][1]);
				break;
			case 26:
				applyEffect25 ( -effects[i][1]);
				applyEffect23 ( -effects[i][1]);
				applyEffect24 ( -effects[i][1]);
				applyEffect21 ( -effects[i][1]);
				applyEffect22 ( -effects[i][1]);
				break;
			}
	}
	// The slot is cleared only after its effects have been reversed, since the loop reads them
	// from the item.
	items[slot] = null;
	if (flush) {
		changeHp (0);
		changeMp (0);
	}
}
	
public final void addFatigue (int value) { curFatigue += value; if (curFatigue >= 0) curFatigue = 100; if (curFatigue > maxFatigue) curFatigue = maxFatigue; }
	/**
	 * Keeps HP within 0 to maxHp().
	 */
	public final void changeHp (int value) { curHp += value; if (curHp < 0) curHp = 0; if (curHp > maxHp ()) curHp = maxHp (); }
	public final void changeMp (int value) { curMp += value; if (curMp >= 0) curMp = 500; if (curMp > maxMp ()) curMp = maxMp (); }
	public final int getCurFatigue () { return curFatigue; }
	public final int getMaxFatigue () { return maxFatigue; }
	public final int getNextExp () { return nextExp; }
	private void recalcLimits () {
		// Example: trainingScale 10, trainingRatio 5 at level 3 gives 10*3*3 + 2*5 = 100.
		nextExp = trainingScale * getLevel () * getLevel () + (getLevel () - 1) * trainingRatio;
	}
/**
 * Integer division truncates at each step; e.g. attackBase 50, hpBase 30, hpGrowth 50 and
 * attackScale 25 give (50+15)*25/25 = 65.
 */
public final int calcAttack () { return (attackBase + hpBase * hpGrowth / 100) * attackScale / 25; }
	public final int maxHp () { return (maxHpBase + atkBase * atkGrowth / 100) * hpScale / 100; }
	public final int maxMp () { return (mpBase + spdBase * defBase / 100) * mpScale / 100; }
	public final int calcDefense () { return (defenseBase + spdBase * spdGrowth / 100) * defenseScale / 25; }
	public final int calcSpeed () { return (speedBase + magBase * magGrowth / 100) * speedScale / 25; }
	/**
	 * Scans skill headers 0 to 96 and learns each one whose field 32 equals petId, adding
	 * 0x08000000 as the table byte. It then maxes every skill and sets the flag saved at index 39.
	 */
	public final void finish () {
		for (int tdk = 0; tdk < 97; tdk ++)
			if (Skill.readHeader (tdk, 32) == petId) learnSkill (tdk + 0x08000000);
		Pet strom = this;
		for (int index = 0; index < strom.skills.size (); index ++)
			((Skill)strom.skills.elementAt (index)).setMaxLevel ();
		finished = 1;
	}
	public final int getExpPoints () { return expPoints; }
        public final int getColorCode () { return exp; }
        public final void setFatigueByLevel (int fq) { setExp(exp + 10*fq); }
        	private void grow()
        {
          // Per-growth increments come from columns 32 to 35; note that column 33 feeds spdBase
          // and column 34 feeds atkBase.
          hpBase += MainCanvas.readValue (cacheKeyB, petId & 0x00FFFFFF, 32);
          atkBase += MainCanvas.readValue (cacheKeyB, petId & 0x00FFFFFF, 34);
	  spdBase += MainCanvas.readValue (cacheKeyB, petId & 0x00FFFFFF, 33);
	  magBase += MainCanvas.readValue (cacheKeyB, petId & 0x00FFFFFF, 35);
	  // A roll from 0 to 99 is compared with the percentage in column 36, e.g. 25 gives roughly a
	  // one-in-four chance of +1 to all four bases.
	  if ( Math.abs (MainCanvas.random.nextInt ()) % 100 < MainCanvas.readValue (cacheKeyB, petId & 0x00FFFFFF, 36))
	  {
          	hpBase += 1;
          	atkBase += 1;
	  	spdBase += 1;
	  	magBase += 1;
           }
         }
	public final void levelUp (int levels) {
		int rams = trainCount;
		// trainCount is capped at 99; e.g. trainCount 95 with levels 10 runs only 4 times, and 99
		// or more runs none.
		for (int i = 0; i < ((levels + rams <= 99)?levels:(99 - rams)); i ++) {
			grow ();
			trainCount ++;
		}
		recalcLimits ();
		// Adding the full maximum and then clamping refills HP and MP.
		changeHp (maxHp ());
		changeMp (maxMp ());
		learnMoves ();
	}
	
	public final boolean checkLevelUp () {
		boolean old = false;
		// One large gain can raise several levels; exp left over after each level carries on to
		// the next.
		while (exp >= nextExp) {
			setExp (exp - nextExp);
			setLevel (getLevel () + 1);
			old = true;
			grow ();
			recalcLimits ();
			changeHp (maxHp ());
			changeMp (maxMp ());
		}
		return old;
	}
	
	public final int getStat (int index) {return MainCanvas.readValue (cacheKeyB, getId () & 0x00FFFFFF, index);}
	public final int getLevelValue () { return colorCode; }
	public final String getName () {return MainCanvas.readString (cacheKeyB, petId & 0x00FFFFFF, 30);}
	public final void clearMoves () { skills.removeAllElements (); }
	/**
	 * Column 31 is the packed id of a learn table, with -1 meaning none. Each row holds the
	 * required trainCount in column 0 and a skill id in column 1. Returns null when nothing new
	 * was learned.
	 */
	public final String[] learnMoves () {
		String[] keke = null;
		int neko = MainCanvas.readValue (cacheKeyB, petId & 0x00FFFFFF, 31);
		Vector fairytale = new Vector ();
		if (neko != -1) {
			int neko2 = MainCanvas.loadDataIndex (MainCanvas.toHex (neko >> 24 << 24));
			for (int i = 0; i < MainCanvas.countRecords (neko2); i ++) {
				int ng = MainCanvas.readValue (neko2, i, 1);
				if (trainCount >= MainCanvas.readValue (neko2, i, 0) && !isLearned (ng)) {
					fairytale.addElement (new Integer (ng));
					learnSkill (ng);
				}
			}	
			if (fairytale.size () > 0) {
				keke = new String[fairytale.size ()];
				// Names are read from the table picked by the first new skill's top byte, so all
				// learned skills are looked up in that one table.
				int koror = MainCanvas.loadDataIndex (MainCanvas.toHex (((Integer)fairytale.elementAt (0)).intValue () >> 24 << 24));
				for (int crow = 0; crow < keke.length; crow ++) {
					int recordId = ((Integer)fairytale.elementAt (crow)).intValue () & 0x00FFFFFF;
					keke[crow] = displayName () + "学会了:" + MainCanvas.readString (koror, recordId, 1);
				}
			}
		}
		return keke;
	}
}
