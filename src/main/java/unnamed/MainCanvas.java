/*
 * Runs the game's whole front end on one full-screen canvas. The constructor loads shared
 * graphics, prepares the three save slots and starts run(). About every 100 ms, run() handles the
 * newest key, swaps the stage when a script asked for it, steps every script VM, advances the
 * active screen and repaints. screenState picks which screen updates, paints and takes input;
 * sub-screens are built when entered and dropped when left, usually returning to the choice menu
 * (10) or the field (4). Static arrays cache .dbs tables, images and sprites, the latter two with
 * reference counts, and progress lives in static fields that saveSlot writes and loadSlot reads
 * back in one fixed order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import main.mid;

/**
 * Runnable lets the constructor hand this canvas to the loop thread; Fonts supplies the FONT that
 * paint and the text helpers measure with.
 */
public final class MainCanvas extends Canvas implements Fonts, Runnable {
	/**
	 * When true, the field ignores the menu, world map, quest log, store and save shortcuts, by
	 * key or by touch, and hides the corner HUD; script command 125 sets it, and a new game starts
	 * with it on.
	 */
	static boolean menuLocked = false;
	public static MainCanvas instance;
	static mid midlet;
	private static StageManager stage;
	private static RecordTable metaInfo;
	private static MenuPanel yesNoPanel;
	/**
	 * Live script VMs in start order; updateScripts steps each once per tick, and a VM removes
	 * itself when its block index passes its last block.
	 */
	static Vector scripts = new Vector(40, 2);
	/**
	 * Selects the active screen: 0 logo, 2 splash, 3 title, 4 field, 10 choice menu over the
	 * field, 6 fight, 22 intro, 100 pause. States 17, 18, 19, 20, 23 and 24 are multi-tick loading
	 * sequences driven by loadStep, and each other value belongs to one sub-screen field.
	 */
	static int screenState;
	/**
	 * Screen to return to when pause state 100 is left; hideNotify writes it only when the game is
	 * not already paused, so a second hide cannot overwrite it with 100.
	 */
	private static int savedScreen;
	/**
	 * Newest key press from the UI thread; run() passes it to handleKeyInput and resets it to 999,
	 * the no-key value, each tick. Of several presses between two ticks, only the last is handled.
	 */
	private static int keyInput;
	/**
	 * Newest key release, with number keys mapped to soft-key codes by keyReleased; run() reads it
	 * once per tick to stop walking, then resets it to 999.
	 */
	private static int releasedKey;
	/**
	 * Capacity of the .dbs table cache; once all 30 names are taken, loadDataIndex returns -1.
	 */
	private static int tableSlots = 30;
	/**
	 * Parallel to cachedNames: slot i holds the raw bytes of the table named cachedNames[i], or
	 * null when the slot is free.
	 */
	private static byte[][] cachedData = new byte[MainCanvas.tableSlots][];
	private static String[] cachedNames = new String[MainCanvas.tableSlots];
	/**
	 * Script-visible global flags and counters, both saved with each slot. This class uses three
	 * counters itself: 1 is read from /stage.date, 14 gates the continue prompt, and 20 records
	 * the fight result.
	 */
	public static boolean[] flags = new boolean[90];
	public static int[] counters = new int[65];
	/**
	 * Image cache in four parallel arrays of 120 entries: the key (the lower-cased path), the
	 * image, a reference count, and imageLoaded, which only loadGrayImage sets and only its lookup
	 * requires.
	 */
	private static Image[] cachedImages = new Image[120];
	private static String[] cachedImageKeys = new String[120];
	private static int[] imageRefCounts = new int[120];
	private static boolean[] imageLoaded = new boolean[120];
	/**
	 * Sprite template cache of 120 entries, with matching key and reference-count arrays;
	 * releaseSprite frees a slot when its count reaches zero.
	 */
	private static Sprite[] cachedSprites = new Sprite[120];
	private static String[] cachedSpriteKeys = new String[120];
	private static int[] spriteRefCounts = new int[120];
	private Thread loopThread;
	static Random random = new Random();
	static MidiSong bgm;
	/**
	 * -1 means no override; otherwise resuming from pause plays this track instead of
	 * currentBgmId. Entering and leaving a fight both reset it to -1.
	 */
	public static int forcedBgmId = -1;
	static int currentBgmId;
	/**
	 * False makes the field state start currentBgmId on its next update; this happens after a
	 * fight starts and after loadSlot.
	 */
	private static boolean musicStarted = false;
	/**
	 * Set by script command 47 when it changes music. The next command 101 then only clears it,
	 * instead of reloading the stage config, which would set music from the config.
	 */
	public static boolean scriptPaused;
	public static int coins;
	public static int points;
	/**
	 * Five hero records created by resetParty; partyIndices lists up to four of their indices, and
	 * partySize counts how many are in use.
	 */
	public static Pet[] heroes;
	public static int[] partyIndices = new int[4];
	public static int partySize;
	/**
	 * True while the letterbox bars animate. transitionOffset is the bar height, from 0 to 24 in
	 * steps of 6, and transitionIn says whether it grows or shrinks.
	 */
	public static boolean transitioning;
	private static int transitionOffset;
	private static boolean transitionIn;
	/**
	 * While true, input in the field and in several menus is ignored unless a simulated key is in
	 * progress, and the corner HUD is hidden.
	 */
	static boolean scriptBusy;
	/**
	 * Actor id that operand 0 resolves to and that the player-move commands use; script command 51
	 * changes it, and saves store it.
	 */
	static int playerId = 104362;
	/**
	 * Mode given to the player when a direction key is pressed; new and loaded games set it to 2.
	 */
	private static int walkMode;
	static boolean noEncounter;
	private static Image overlayImage;
	public static Inventory inventory;
	/**
	 * Rectangle filled black over the field while masked is true; commands 42 and 43 set and clear
	 * it.
	 */
	private static int maskX;
	private static int maskY;
	private static int maskWidth;
	private static int maskHeight;
	private static boolean masked;
	/**
	 * Screen flash: each field paint counts flashTicks down once, and the screen fills with
	 * flashColor on each paint where the remaining count is a multiple of flashInterval.
	 */
	private static int flashTicks;
	private static int flashInterval;
	private static int flashColor;
	/**
	 * Set by script command 21; run() switches to stageId only after every script has finished,
	 * then clears it.
	 */
	private static boolean stateChangeRequested;
	/**
	 * Unlocked ids, kept free of duplicates; command 66 adds or removes one, and saves store the
	 * list.
	 */
	static Vector unlockedIds = new Vector();
	static int mainQuest;
	/**
	 * Id of the loaded stage. Its .stgx file name is this value in hex, and it is also the key of
	 * the stage's config row.
	 */
	public static int stageId = 754974720;
	/**
	 * Camera start, used only for a new game in state 17.
	 */
	private static int cameraX = 251;
	private static int cameraY = 443;
	/**
	 * Player position and facing applied after a script-requested stage change.
	 */
	private static int spawnPos;
	private static int spawnDirection;
	private static String mapName;
	/**
	 * Three numbers parsed from column 20 of the current stage's config row, where they are
	 * separated by '|'.
	 */
	static int[] mapMarker = new int[3];
	/**
	 * True while the loading screen covers everything. Paint draws tips and a progress sprite, the
	 * field's input only checks for the continue prompt, and runScript stops after each block.
	 */
	static boolean loadingShown;
	/**
	 * Loading progress from 0 to 100 for the progress sprite. Loading states 17 to 24 also use it
	 * as their step counter: state 17 in steps of 1, the others in steps of 20.
	 */
	static int loadStep;
	private Sprite loadingSprite;
	private Image loadingBar;
	private Image loadingDot;
	/**
	 * When true, the loading screen shows loadingText instead of a random tip and stays up at
	 * loadStep 100 until the player confirms, which clears this flag.
	 */
	static boolean continueAvailable = false;
	static String loadingText;
	private static String[] tipLines;
	private static ForgeScreen forgeScreen = null;
	private static ShopScreen3 skillsScreen = null;
	private static InventoryScreen inventoryScreen = null;
	private static RankScreen questLog = null;
	static CraftScreen craftScreen = null;
	private static ShopScreen mallScreen = null;
	private static MenuScreen titleScreen = null;
	private static TutorialScene splashScreen = null;
	private static CreditsScreen introScreen = null;
	private static MainMenu shopMenu = null;
	private static ShopScreen2 shopBuyScreen = null;
	private static LogoAnimation logoScreen = null;
	private static MenuScene worldMap = null;
	public static PurchaseScreen messageBox = null;
	private static SubtitlePlayer subtitles;
	private static GameContext fightScreen;
	private static ParticleSystem weather;
	private static OverlayEffect sunlight;
	/**
	 * Reward pool for script command 85: rewardCount ids in rewardIds, and each grant gives
	 * between 1 and rewardRange of one randomly chosen id.
	 */
	static int[] rewardIds = new int[6];
	static int rewardCount = 0;
	static int rewardRange;
	private static ScatteredImages clouds;
	static String[] labelTable = { "0", "\u653b\u51fb\u529b", "\u4ed9\u653b", "\u9632\u5fa1", "\u7cbe\u4e0a\u9650",
			"\u795e\u4e0a\u9650", "\u95ea\u907f", "\u66b4\u51fb", "\u901f", "\u5e78\u8fd0", "\u56de\u7cbe",
			"\u56de\u795e", "\u653b\u51fb\u52a0\u6210", "\u7834\u95ea", "\u7a7f\u900f",
			"\u53d7\u5230\u7684\u4f24\u5bb3\u51cf\u5c11", "\u7cbe", "\u795e", "\u6210\u529f\u7387",
			"\u6210\u54c1\u4e2a\u6570", "\u96f6\u635f\u8017\u5408\u6210", "\u96f7\u6297", "\u98ce\u6297",
			"\u6c34\u6297", "\u706b\u6297", "\u571f\u6297", "\u5168\u6297", "\u590d\u6d3b\u5355\u4e2a\u89d2\u8272",
			"\u590d\u6d3b\u4e24\u4e2a\u89d2\u8272", "\u6c14" };
	private CharacterMenu partyStatus;
	private EquipmentScreen equipmentScreen;
	public static Sprite menuCursorSprite;
	public static Sprite menuSelectSprite;
	public static MessagePopup messageQueue;
	private static TextPanel2 textPanel = new TextPanel2("");
	private static Image cornerImageLeft;
	private static Image cornerImageRight;
	public static DialogBox speechBox;
	private static Sprite speakerSprite;
	private static Image[] speakerImages;
	private static SelectionWheel choiceMenu;
	static boolean swordTravel;
	static Sprite portraitSprite;
	static Sprite portraitSprite2;
	private static Sprite backgroundSprite;
	public static boolean fightWon;
	/**
	 * 0 mutes, so no music is started; otherwise the player volume is volume*20, so 2 gives 40.
	 */
	public static int volume;
	/**
	 * Volume captured by hideNotify and restored by showNotify and on resume from pause.
	 */
	private static int savedVolume;
	/**
	 * World and shop type handed to MainMenu and ShopScreen2 whenever the shop screens reopen each
	 * other.
	 */
	public static int shopType;
	public static int worldId;
	private DigitFont mapNameFont;
	private static boolean endingRequested;
	/**
	 * Set when a command rewinds itself to retry. The next pass through runScript's loop returns
	 * at once, so the retry happens on a later tick rather than spinning in the same one.
	 */
	private static boolean replayKeyFlag;
	private static int simulatedKeyIndex;
	public static boolean inTutorial;
	public static Image hudImage;
	public static boolean tutorialDone;
	public static Sprite keyRepeatSprite;
	/**
	 * Touch-pad codes. They start as 0 to 5, and pointerPressed overwrites keyLeft, keyUp,
	 * keyRight, keyDown and keyFire with 7, 6, 8, 9 and 10 once their pad regions are touched.
	 */
	public static int keyLeft;
	public static int keyUp;
	public static int keyRight;
	public static int keyDown;
	public static int keyFire;
	public static int keyMenu;
	public static boolean bonusFlag;
	public static int noEncounterLeft;
	public static boolean allOpened;
	private Sprite hudSprite;
	public static boolean fromMenu;
	/**
	 * Last pressed key. It is set to 9999, which matches no key, whenever the player is stopped,
	 * so pointerReleased's replay of it as a release then has no effect.
	 */
	static int lastKey;
	/**
	 * Last key code that handleKeyInput saw, after number keys are mapped; command 115 reads it
	 * and resets it to 999, its no-key value.
	 */
	private static int pendingKeyCode;
	/**
	 * 999 when no simulated press is in progress; any other value lets input through while
	 * scriptBusy is set.
	 */
	private static int simulatedKey;
	/**
	 * 0 before a simulated press and 1 between its press and its release; see command 116.
	 */
	private static int simulatedKeyStep;
	private String debugText;
	/**
	 * Touch state: the press point while touchDown is set and the release point after
	 * touchReleased is set; hitTest reads both and clears them on a hit.
	 */
	private static int touchX;
	private static int touchY;
	private static int releaseX;
	private static int releaseY;
	public static boolean touchDown;
	private static boolean touchReleased;

	static {
		// simulatedKey starts at 999, so no simulated press is in progress at launch.
		simulatedKeyIndex = -1;
		inTutorial = false;
		tutorialDone = false;
		keyRepeatSprite = null;
		keyLeft = 0;
		keyUp = 1;
		keyRight = 2;
		keyDown = 3;
		keyFire = 4;
		keyMenu = 5;
		fromMenu = false;
		simulatedKey = 999;
	}

	/**
	 * Builds the shared HUD, loading and background sprites from cached templates and images,
	 * loads speaker portraits, makes sure the save slots exist and reads the global unlock flag.
	 * The loop thread is started last, so run() finds every field already set.
	 */
	public MainCanvas(mid midlet) {
		Sprite hudTemplate = loadSprite(new StringBuffer().append("/").append(Integer.toHexString(16777239))
				.append(".sprite").toString());
		hudSprite = new Sprite(hudTemplate,
				loadImage(new StringBuffer().append("/").append(Integer.toHexString(33554459)).append(".png").toString()));
		this.debugText = "";
		yesNoPanel = new MenuPanel();
		instance = this;
		setFullScreenMode(true);
		MainCanvas.midlet = midlet;
		Sprite loadingTemplate = loadSprite(new StringBuffer().append("/").append(Integer.toHexString(16777312))
				.append(".sprite").toString());
		loadingSprite = new Sprite(loadingTemplate,
				loadImage(new StringBuffer().append("/").append(Integer.toHexString(33554493)).append(".png").toString()));
		loadingSprite.setAnimation(4, true);
		loadingBar = loadImage(new StringBuffer().append("/").append(Integer.toHexString(301989896)).append(".png")
				.toString());
		loadingDot = loadImage(new StringBuffer().append("/").append(Integer.toHexString(301989895)).append(".png")
				.toString());
		hudImage = loadImage(new StringBuffer().append("/").append(Integer.toHexString(33554599)).append(".png")
				.toString());
		Sprite backgroundTemplate = loadSprite(new StringBuffer().append("/").append(Integer.toHexString(16777263))
				.append(".sprite").toString());
		backgroundSprite = new Sprite(backgroundTemplate,
				loadImage(new StringBuffer().append("/").append(Integer.toHexString(33554567)).append(".png").toString()));
		loadSpeakerImages();
		initSaveSlots();
		try {
			RecordStore store;
			// The "openall" store is created if missing. An empty store leaves allOpened false;
			// otherwise record 1 holds one boolean.
			if ((store = RecordStore.openRecordStore("openall", true)).getNumRecords() <= 0) {
				store.closeRecordStore();
			} else {
				byte[] record = store.getRecord(1);
				ByteArrayInputStream stream = new ByteArrayInputStream(record);
				DataInputStream stream1;
				allOpened = (stream1 = new DataInputStream(stream)).readBoolean();
				stream1.close();
				store.closeRecordStore();
			}
		} catch (Exception e) {
			Exception e1 = e;
			e.printStackTrace();
		}
		messageBox = new PurchaseScreen();
		logoScreen = new LogoAnimation(true);
		screenState = 0;
		noEncounter = false;
		loopThread = new Thread(this);
		loopThread.start();
	}

	/**
	 * Reads the speaker table, where column 2 of each row is an image id, or -1 for none. The
	 * array has 10 entries, so the table must have at most 10 rows.
	 */
	private static void loadSpeakerImages() {
		speakerImages = new Image[10];
		int speakerTable = loadDataIndex(Integer.toHexString(738197504));
		for (int i = 0; i < countRecords(speakerTable); i++) {
			int imageIdx;
			if ((imageIdx = readValue(speakerTable, i, 2)) != -1) {
				speakerImages[i] = loadImage(new StringBuffer().append("/").append(Integer.toHexString(imageIdx)).append(".png")
						.toString());
			}
		}
	}

	/**
	 * Undoes releaseSpeakerImages after a fight, recreating the timeline buffer that it dropped.
	 */
	private static void reloadSpeakerImages() {
		loadSpeakerImages();
		if (stage != null && stage.timeline != null) {
			stage.timeline.createBuffer();
		}
	}

	/**
	 * Frees every speaker image from the image cache and drops the timeline's buffer image and
	 * graphics; reloadSpeakerImages restores both.
	 */
	private static void releaseSpeakerImages() {
		for (int i = 0; i < speakerImages.length; i++) {
			if (speakerImages[i] != null) {
				releaseImage(speakerImages[i], true);
				speakerImages[i] = null;
			}
		}
		speakerImages = null;
		if (stage != null && stage.timeline != null) {
			stage.timeline.bufferImage = null;
			stage.timeline.bufferGraphics = null;
		}
	}

	/**
	 * Called when the canvas is hidden. The volume is remembered, music is stopped and discarded,
	 * and the game enters pause state 100 until the confirm key or a touch resumes it.
	 */
	protected final void hideNotify() {
		savedVolume = volume;
		if (bgm != null) {
			volume = 0;
			bgm.setVolume(0);
			bgm.stop();
			bgm = null;
		}
		if (screenState != 100) {
			savedScreen = screenState;
			screenState = 100;
		}
	}

	/**
	 * Only the volume comes back here; the screen stays paused, and music restarts only when the
	 * player resumes.
	 */
	protected final void showNotify() {
		volume = savedVolume;
	}

	/**
	 * Empties the party to -1 slots, replaces the inventory with a new one and rebuilds all five
	 * heroes from their fixed ids, finishing the old heroes first.
	 */
	private static void resetParty() {
		for (int i = 0; i < partyIndices.length; i++) {
			partyIndices[i] = -1;
		}
		partySize = 0;
		if (inventory != null) {
			inventory.clear();
			inventory = null;
		}
		inventory = new Inventory();
		if (heroes != null) {
			for (int i = 0; i < heroes.length; i++) {
				heroes[i].finish();
				heroes[i] = null;
			}
			heroes = null;
		}
		(heroes = new Pet[5])[0] = new Pet(150994944);
		heroes[1] = new Pet(150994946);
		heroes[2] = new Pet(150994945);
		heroes[3] = new Pet(150994947);
		heroes[4] = new Pet(150994948);
	}

	/**
	 * Loads each menu sprite only when it is missing, so repeated calls don't raise the cache
	 * counts.
	 */
	public static void loadMenuSprites() {
		if (menuCursorSprite == null) {
			Sprite sprite = loadSprite(new StringBuffer().append("/").append(Integer.toHexString(16777250))
					.append(".sprite").toString());
			menuCursorSprite = new Sprite(sprite,
					loadImage(new StringBuffer().append("/").append(Integer.toHexString(33554470)).append(".png")
							.toString()));
		}
		if (menuSelectSprite == null) {
			Sprite sprite = loadSprite(new StringBuffer().append("/").append(Integer.toHexString(16777249))
					.append(".sprite").toString());
			menuSelectSprite = new Sprite(sprite,
					loadImage(new StringBuffer().append("/").append(Integer.toHexString(33554469)).append(".png")
							.toString()));
		}
	}

	public static void releaseMenuSprites() {
		if (menuCursorSprite != null) {
			releaseSprite(menuCursorSprite, true);
			menuCursorSprite = null;
		}
		if (menuSelectSprite != null) {
			releaseSprite(menuSelectSprite, true);
			menuSelectSprite = null;
		}
	}

	/**
	 * Reuses the dialog box, then finds the first speaker row whose column 0 equals name; columns
	 * 1 and 2 give its sprite and image ids. The animation is 2*index, or 2*index+1 when flipped,
	 * so index 3 flipped plays animation 7. The portrait goes to x 240 when flipped, else x 0,
	 * with y set to 320 minus the box height. An unknown name, or a zero id in the matching row,
	 * keeps the previous portrait.
	 */
	public static void showSpeech(String name, String text, boolean flip, int index) {
		if (speechBox == null) {
			speechBox = new DialogBox(text, flip);
		} else {
			speechBox.setText(text, flip);
		}
		int speakerTable = loadDataIndex(Integer.toHexString(738197504));
		int row = 0;
		while (row < countRecords(speakerTable)) {
			if (!name.equals(readString(speakerTable, row, 0))) {
				row++;
				continue;
			}
			int spriteKey = readValue(speakerTable, row, 1);
			int imageKey = readValue(speakerTable, row, 2);
			if ((spriteKey != 0) && (imageKey != 0)) {
				Sprite sprite = loadSprite(new StringBuffer().append("/").append(Integer.toHexString(spriteKey))
						.append(".sprite").toString());
				(speakerSprite = new Sprite(sprite, loadImage(new StringBuffer().append("/")
						.append(Integer.toHexString(imageKey)).append(".png").toString())))
						.setAnimation(flip ? (index << 1) + 1 : index << 1, true);
				speakerSprite.setPosition(flip ? 240 : 0, 320 - speechBox.boxHeight);
				return;
			}
			break;
		}
	}

	/**
	 * Reuses the popup once it has shown everything; while it is still showing, the new text waits
	 * in its queue.
	 */
	public static void showMessage(String text) {
		if (messageQueue == null) {
			messageQueue = new MessagePopup(text);
			return;
		}
		if (messageQueue.isDone()) {
			messageQueue.setMessage(text);
			return;
		}
		messageQueue.queue.addElement(text);
	}

	/**
	 * Shifts the later entries left over the removed one, so [2,0,4] minus 0 gives [2,4] with size
	 * 2. An id that is not in the party changes nothing.
	 */
	private static void removePartyMember(int memberId, boolean flag) {
		for (int i = 0; i < partySize; i++) {
			if (partyIndices[i] == memberId) {
				for (int j = i; j < partySize - 1; j++) {
					partyIndices[j] = partyIndices[(j + 1)];
				}
				partySize -= 1;
				return;
			}
		}
	}

	/**
	 * Appends without checking for duplicates; a full party of four ignores the call.
	 */
	private static void addPartyMember(int memberId, boolean flag) {
		if (partySize >= partyIndices.length) {
			return;
		}
		partyIndices[partySize] = memberId;
		partySize += 1;
	}

	/**
	 * Clamps only at the top, to 999999; a negative amount can make coins negative.
	 */
	public static void addCoins(int amount) {
		if ((coins += amount) > 999999) {
			coins = 999999;
		}
	}

	public static void addPoints(int amount) {
		if ((points += amount) > 999999) {
			points = 999999;
		}
	}

	/**
	 * Frees the slot holding name, so a later loadDataIndex reads the file again.
	 */
	public static void clearCachedData(String name) {
		for (int i = 0; i < cachedNames.length; i++) {
			if ((cachedNames[i] != null) && (cachedNames[i].equals(name))) {
				cachedData[i] = null;
				cachedNames[i] = null;
				return;
			}
		}
	}

	/**
	 * Returns the cache slot for name, reading /name.dbs into the first free slot on a miss. If
	 * the read fails, the slot holds null under that name.
	 */
	public static int loadDataIndex(String name) {
		for (int i = 0; i < cachedNames.length; i++) {
			if ((cachedNames[i] != null) && (cachedNames[i].equals(name))) {
				return i;
			}
		}
		for (int i = 0; i < cachedNames.length; i++) {
			if (cachedNames[i] == null) {
				cachedData[i] = readResourceBytes(new StringBuffer().append("/").append(name).append(".dbs").toString());
				cachedNames[i] = name;
				return i;
			}
		}
		return -1;
	}

	/**
	 * Table layout: a 2-byte count n, then n 4-byte entries, so the table base is 2+4n. The row
	 * count is 4 bytes past the base, the column count 8 past, and the cells start 12 past, 4
	 * bytes each, row by row. With n=3 the base is 14 and the row count is read at 18.
	 */
	public static int countRecords(int index) {
		byte[] header = new byte[2];
		System.arraycopy(cachedData[index], 0, header, 0, header.length);
		int pos = 2 + (bytesToShort(header) << 2);
		pos += 4;
		byte[] word = new byte[4];
		System.arraycopy(cachedData[index], pos, word, 0, word.length);
		return bytesToInt(word);
	}

	/**
	 * The cell holds an offset from the table base to a string stored as a 2-byte length len
	 * followed by the text bytes. With n=3 and 4 columns, row 2 column 1 is read at 26+(2*4+1)*4 =
	 * 62. A len of 0, or an unsupported encoding, gives "".
	 */
	public static String readString(int index, int row, int col) {
		byte[] header = new byte[2];
		System.arraycopy(cachedData[index], 0, header, 0, header.length);
		int tableBase;
		int pos = tableBase = 2 + (bytesToShort(header) << 2);
		pos += 4;
		byte[] word = new byte[4];
		System.arraycopy(cachedData[index], pos, word, 0, word.length);
		int pos2 = pos + word.length;
		System.arraycopy(cachedData[index], pos2, word, 0, word.length);
		int pos3 = pos2 + word.length;
		int colCount = bytesToInt(word);
		System.arraycopy(cachedData[index], pos3 + (row * colCount + col << 2), word, 0, word.length);
		int offset = bytesToInt(word);
		byte[] lenBytes = new byte[2];
		System.arraycopy(cachedData[index], offset + tableBase, lenBytes, 0, lenBytes.length);
		int len = bytesToShort(lenBytes);
		String text = "";
		if (len > 0) {
			byte[] bytes = new byte[len];
			// Copies len-1 bytes into a len-byte buffer, so the last byte stays zero; it decodes
			// to a trailing NUL character, which the substring then drops.
			System.arraycopy(cachedData[index], offset + tableBase + 2, bytes, 0, len - 1);
			try {
				text = new String(bytes, "utf-8");
				text = text.substring(0, text.length() - 1);
			} catch (UnsupportedEncodingException e) {
			}
		}
		return text;
	}

	/**
	 * Uses the same addressing as readString, but returns the cell itself as the value.
	 */
	public static int readValue(int index, int row, int col) {
		byte[] header = new byte[2];
		System.arraycopy(cachedData[index], 0, header, 0, header.length);
		int tableBase;
		int pos = tableBase = 2 + (bytesToShort(header) << 2);
		pos += 4;
		byte[] word = new byte[4];
		System.arraycopy(cachedData[index], pos, word, 0, word.length);
		int pos2 = pos + word.length;
		System.arraycopy(cachedData[index], pos2, word, 0, word.length);
		int pos3 = pos2 + word.length;
		int colCount = bytesToInt(word);
		System.arraycopy(cachedData[index], pos3 + (row * colCount + col << 2), word, 0, word.length);
		return bytesToInt(word);
	}

	/**
	 * Loads a .csc script by id, with no parent and no actors. Because updateScripts checks size()
	 * on every pass, a VM appended here runs in the same tick.
	 */
	private static void startScriptFile(int scriptId, int unused, ScriptVm parent) {
		ScriptVm vm = new ScriptVm(readResourceBytes(new StringBuffer().append("/").append(Integer.toHexString(scriptId))
				.append(".csc").toString()), null, null, null);
		scripts.addElement(vm);
	}

	/**
	 * global takes the blob from metaInfo, otherwise from the current stage. A parent is marked
	 * running, so its runScript loop stops until this child finishes and copies variables 0 to 2
	 * back to it.
	 */
	public static void startScript(int scriptId, Actor self, Actor other, boolean global, ScriptVm parent) {
		ScriptVm vm;
		if (global) {
			vm = new ScriptVm(metaInfo.blobs[scriptId], parent, self, other);
		} else {
			vm = new ScriptVm(stage.blobs[scriptId], parent, self, other);
		}
		if (parent != null) {
			parent.running = true;
		}
		vm.running = false;
		scripts.addElement(vm);
	}

	/**
	 * A VM that finishes is removed during this loop, which shifts the following VM into its
	 * index, so that one waits until the next tick. With no scripts left, stage triggers are
	 * enabled unless the choice menu is open, and the input and transition locks are released.
	 */
	private static void updateScripts() {
		for (int i = 0; i < scripts.size(); i++) {
			runScript((ScriptVm) scripts.elementAt(i), i);
		}
		if (scripts.isEmpty()) {
			if ((stage != null) && (screenState != 10)) {
				stage.triggersEnabled = true;
			}
			scriptBusy = false;
			transitioning = false;
		}
	}

	/**
	 * Runs one script until it blocks or finishes. The loop executes as many blocks per tick as
	 * the gate allows. Subtitles, a pending message or speech, a transition, an open yes/no panel, a
	 * loading menu held for "continue", or a vm marked running (waiting on a child or a fight)
	 * stops it until a later tick.
	 */
	private static synchronized void runScript(ScriptVm vm, int index) {
		// A VM that is already past its last block when stepped finishes here: its parent is
		// unblocked and receives variables 0 to 2, and the VM is removed.
		if (vm.currentBlock >= vm.argStrings.length) {
			if (vm.parent != null) {
				vm.parent.running = false;
				for (int i = 0; i < 3; i++) {
					vm.parent.variables[i] = vm.variables[i];
				}
			}
			int removeAt;
			if ((removeAt = scripts.indexOf(vm)) >= 0) {
				scripts.removeElementAt(removeAt);
			}
			return;
		}
		while ((vm.currentBlock < vm.argStrings.length) && ((subtitles == null) || (subtitles.isInactive()))
				&& (!continueAvailable || loadStep < 100 || !loadingShown)
				&& ((messageQueue == null) || (messageQueue.isDone()))
				&& ((speechBox == null) || (speechBox.isFinished())) && (!transitioning)
				&& (!yesNoPanel.isActive()) && (!vm.running)) {
			if (replayKeyFlag) {
				replayKeyFlag = false;
				return;
			}
			// A paused VM waits until every actor in pending reports ready; any actor that isn't
			// makes the VM return and retry on the next tick.
			if (vm.paused) {
				int ready = 1;
				for (int i = 0; i < vm.pending.size(); i++) {
					if (!((Actor) vm.pending.elementAt(i)).isReady()) {
						ready = 0;
						break;
					}
				}
				if (ready == 0) {
					return;
				}
				vm.pending.removeAllElements();
				vm.paused = false;
			}
			// pc counts wait ticks down. Command 10 sets it to N, so each of the next N ticks
			// decrements it and returns, and the following block runs on tick N+1.
			if (vm.pc > 0) {
				vm.pc -= 1;
				return;
			}
			System.out.println(new StringBuffer().append(index).append("  第").append(vm.currentBlock).append("行:")
					.append(ScriptCommands.commandNames[vm.blockIds[vm.currentBlock]]).toString());
			// Jump commands store target-1, because currentBlock is incremented after every
			// command; a jump to block 7 sets 6 and continues at 7.
			switch (vm.blockIds[vm.currentBlock]) {
			case 3:
				vm.currentBlock = (vm.getArgValue(0) - 1);
				break;
			case 4:
				// Argument 1 picks the test applied to the value read from the space chosen by
				// argument 0's type shifted right by 7; when the test holds, execution jumps to
				// block argument 3. Test 0 jumps on inequality, 1 on less, 2 on less or equal, 3
				// on greater and 4 on greater or equal, so a value of 5 against 5 jumps only under
				// tests 2 and 4.
				switch (vm.getArgValue(1)) {
				case 0:
					if (vm.getValue(vm.getArgType(0) >> 7, vm.getArgValue(0)) != vm.getArgValue(2)) {
						vm.currentBlock = (vm.getArgValue(3) - 1);
					}
					break;
				case 1:
					if (vm.getValue(vm.getArgType(0) >> 7, vm.getArgValue(0)) < vm.getArgValue(2)) {
						vm.currentBlock = (vm.getArgValue(3) - 1);
					}
					break;
				case 2:
					if (vm.getValue(vm.getArgType(0) >> 7, vm.getArgValue(0)) <= vm.getArgValue(2)) {
						vm.currentBlock = (vm.getArgValue(3) - 1);
					}
					break;
				case 3:
					if (vm.getValue(vm.getArgType(0) >> 7, vm.getArgValue(0)) > vm.getArgValue(2)) {
						vm.currentBlock = (vm.getArgValue(3) - 1);
					}
					break;
				case 4:
					if (vm.getValue(vm.getArgType(0) >> 7, vm.getArgValue(0)) >= vm.getArgValue(2)) {
						vm.currentBlock = (vm.getArgValue(3) - 1);
					}
					break;
				default:
					break;
				}
				break;
			case 6:
				// With argument 1 equal to 0, the jump happens when the flag is set; with 1, when
				// it is clear.
				if (flags[vm.getArgValue(0)]) {
					if (vm.getArgValue(1) == 0) {
						vm.currentBlock = (vm.getArgValue(2) - 1);
					}
				} else if (vm.getArgValue(1) == 1) {
					vm.currentBlock = (vm.getArgValue(2) - 1);
				}
				break;
			case 7:
				vm.operate(vm.getArgType(0) >> 7, vm.getArgValue(0), vm.getArgValue(1), vm.getArgValue(2));
				stage.refresh();
				break;
			case 8:
				flags[vm.getArgValue(0)] = (vm.getArgValue(1) != 0);
				stage.refresh();
				break;
			case 9:
				// Ends the script: the block index is set past the end, and the end check below
				// removes the VM.
				vm.currentBlock = vm.argStrings.length;
				break;
			case 10:
				vm.pc = vm.getArgValue(0);
				break;
			case 11:
				stage.setActorPosition(resolveOperand(vm.getArgValue(0), vm), vm.getArgValue(1));
				stage.setActorDirection(resolveOperand(vm.getArgValue(0), vm), vm.getArgValue(2));
				break;
			case 13:
				stage.setActorDirection(resolveOperand(vm.getArgValue(0), vm), vm.getArgValue(1));
				break;
			case 14:
				vm.pc = stage.timeline.scrollSteps;
				stage.setCameraTarget(resolveOperand(vm.getArgValue(0), vm));
				break;
			case 15:
				vm.pc = stage.timeline.scrollSteps;
				stage.centerOn(vm.getArgValue(0));
				break;
			case 16:
				stage.placeActor(resolveOperand(vm.getArgValue(0), vm), vm.getArgValue(1), vm.getArgValue(2));
				break;
			case 17:
				// When argument 2's type shifted right by 7 is 0, the result goes to a VM
				// variable; otherwise it goes to a global counter. Commands 24, 26 and 27 follow
				// the same rule.
				if (vm.getArgType(2) >> 7 == 0) {
					vm.variables[vm.getArgValue(2)] = stage.getObjectAttr(resolveOperand(vm.getArgValue(0), vm),
							vm.getArgValue(1));
				} else {
					counters[vm.getArgValue(2)] = stage.getObjectAttr(resolveOperand(vm.getArgValue(0), vm),
							vm.getArgValue(1));
				}
				break;
			case 18:
				stage.runObjectCode(resolveOperand(vm.getArgValue(0), vm), vm.getArgValue(1), vm);
				break;
			case 19:
				stage.setActorSpeed(resolveOperand(vm.getArgValue(0), vm), vm.getArgValue(1), vm.getArgValue(2));
				break;
			case 21:
				System.out.println("script:changeState");
				// The stage is swapped only once the script list is empty, in run(). Until then
				// the loading menu is shown and the weather is stopped.
				stateChangeRequested = true;
				stageId = vm.getArgValue(0);
				spawnPos = vm.getArgValue(1);
				spawnDirection = vm.getArgValue(2);
				showLoading();
				loadStep = 0;
				stopWeather();
				break;
			case 23:
				stage.setObjectAttr(resolveOperand(vm.getArgValue(0), vm), vm.getArgValue(1), vm.getArgValue(2));
				break;
			case 24:
				if (vm.getArgType(2) >> 7 == 0) {
					vm.variables[vm.getArgValue(2)] = stage.getBasicAttr(resolveOperand(vm.getArgValue(0), vm),
							vm.getArgValue(1));
				} else {
					counters[vm.getArgValue(2)] = stage.getBasicAttr(resolveOperand(vm.getArgValue(0), vm),
							vm.getArgValue(1));
				}
				break;
			case 25:
				stage.setBasicAttr(resolveOperand(vm.getArgValue(0), vm), vm.getArgValue(1), vm.getArgValue(2));
				break;
			case 26:
				if (vm.getArgType(4) >> 7 == 0) {
					vm.variables[vm.getArgValue(4)] = stage.checkEmpty(vm.getArgValue(0), vm.getArgValue(1),
							vm.getArgValue(2), vm.getArgValue(3), vm);
				} else {
					counters[vm.getArgValue(4)] = stage.checkEmpty(vm.getArgValue(0), vm.getArgValue(1), vm.getArgValue(2),
							vm.getArgValue(3), vm);
				}
				break;
			case 27:
				if (vm.getArgType(4) >> 7 == 0) {
					vm.variables[vm.getArgValue(4)] = stage.checkCollision(vm.getArgValue(0), vm.getArgValue(1),
							vm.getArgValue(2), vm.getArgValue(3), vm);
				} else {
					counters[vm.getArgValue(4)] = stage.checkCollision(vm.getArgValue(0), vm.getArgValue(1),
							vm.getArgValue(2), vm.getArgValue(3), vm);
				}
				break;
			case 30:
				vm.stack.push(new Integer(vm.getArgValue(0)));
				break;
			case 31:
				vm.operate(vm.getArgType(0) >> 7, vm.getArgValue(0), 0, ((Integer) vm.stack.pop()).intValue());
				break;
			case 32: {
				// Items of type 8 go to the special list, and their count is ignored. Other items
				// stack into the inventory and write 1 into argument 2's variable; when the bag is
				// full, a discard message is shown and 0 is written.
				if (new Item(vm.getArgValue(0)).getType() == 8) {
					int id = vm.getArgValue(0);
					vm.getArgValue(1);
					inventory.addSpecial(id);
					break;
				}
				if (inventory.addStack(vm.getArgValue(0), vm.getArgValue(1))) {
					vm.operate(vm.getArgType(2) >> 7, vm.getArgValue(2), 0, 1);
					break;
				}
				showMessage(new StringBuffer().append("背包已满").append(new Item(vm.getArgValue(0)).getName()).append("被丢弃")
						.toString());
				vm.operate(vm.getArgType(2) >> 7, vm.getArgValue(2), 0, 0);
				break;
			}
			case 33: {
				// The packed target holds the first coordinate in its low 16 bits and the second
				// in the bits above, so 0x00050003 gives 3 and 5. A third argument of 1 pauses the
				// VM until the player reports ready, and clears held input.
				stage.getPlayer().resetMode();
				int packed = vm.getArgValue(0);
				stage.moveActorTo(playerId, packed & 0xFFFF, packed >> 16, vm.getArgValue(1), 1, Actor.HORIZONTAL_FIRST);
				vm.pending.addElement(stage.getActorById(playerId));
				if (vm.getArgValue(2) == 1) {
					vm.paused = true;
					stage.clearInput();
				}
				break;
			}
			case 34:
				// Operand 0 resolves to playerId, so these two commands always address the player.
				stage.setActorPosition(resolveOperand(0, vm), vm.getArgValue(0));
				break;
			case 37:
				stage.setActorDirection(resolveOperand(0, vm), vm.getArgValue(0));
				break;
			case 38: {
				if (new Item(vm.getArgValue(0)).getType() == 8) {
					inventory.removeSpecial(vm.getArgValue(0));
					break;
				}
				if (inventory.removeCount(vm.getArgValue(0), vm.getArgValue(1))) {
					vm.operate(vm.getArgType(2) >> 7, vm.getArgValue(2), 0, 1);
					break;
				}
				vm.operate(vm.getArgType(2) >> 7, vm.getArgValue(2), 0, 0);
				break;
			}
			case 39:
				addCoins(vm.getArgValue(0));
				break;
			case 40:
				// Deducts only when coins cover the cost, writing 1 on success and 0 otherwise, so
				// this command never takes coins below zero.
				if (coins >= vm.getArgValue(0)) {
					coins -= vm.getArgValue(0);
					vm.operate(vm.getArgType(1) >> 7, vm.getArgValue(1), 0, 1);
					break;
				}
				vm.operate(vm.getArgType(1) >> 7, vm.getArgValue(1), 0, 0);
				break;
			case 41:
				heroes[vm.getArgValue(0)].levelUp(vm.getArgValue(1));
				break;
			case 42:
				setMask(vm.getArgValue(0), vm.getArgValue(1), vm.getArgValue(2), vm.getArgValue(3));
				break;
			case 43:
				clearMask();
				break;
			case 44:
				flashScreen(vm.getArgValue(0), vm.getArgValue(1), vm.getArgValue(2));
				break;
			case 45:
				StageManager.shake(vm.getArgValue(0), vm.getArgValue(1), vm.getArgValue(2), 2);
				break;
			case 46:
				// Centres the camera over the given step count and makes the VM wait the same
				// number of ticks.
				stage.timeline.setScrollSteps(vm.getArgValue(1));
				stage.centerOn(vm.getArgValue(0));
				vm.pc = vm.getArgValue(1);
				break;
			case 47: {
				// Marking scriptPaused makes the next command 101 clear it instead of reloading
				// the stage config.
				scriptPaused = true;
				int value = vm.getArgValue(0);
				vm.getArgValue(1);
				setBgmId(value);
				break;
			}
			case 48:
				stopBgm();
				break;
			case 49: {
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).resetMode();
				int packed = vm.getArgValue(1);
				stage.moveActorTo(resolveOperand(vm.getArgValue(0), vm), packed & 0xFFFF, packed >> 16,
						vm.getArgValue(2), 1, vm.getArgValue(3));
				vm.pending.addElement(stage.getActorById(resolveOperand(vm.getArgValue(0), vm)));
				if (vm.getArgValue(4) == 1) {
					vm.paused = true;
					stage.clearInput();
				}
				break;
			}
			case 50:
				mapName = vm.getArgString(0);
				break;
			case 51:
				playerId = vm.getArgValue(0);
				break;
			case 53: {
				stage.getPlayer().resetMode();
				int packed = vm.getArgValue(0);
				stage.moveActorTo(playerId, packed & 0xFFFF, packed >> 16, vm.getArgValue(1), 2, Actor.VERTICAL_FIRST);
				vm.pending.addElement(stage.getActorById(playerId));
				if (vm.getArgValue(2) == 1) {
					vm.paused = true;
					stage.clearInput();
				}
				break;
			}
			case 55: {
				// A nonzero argument grows the letterbox and zero shrinks it. The player stops,
				// and input stays locked until updateTransition finishes a shrink or every script
				// ends.
				transitionIn = (vm.getArgValue(0) != 0);
				Actor player;
				if ((player = stage.getPlayer()) != null) {
					player.setMode(0);
					lastKey = 9999;
				}
				scriptBusy = true;
				transitioning = true;
				break;
			}
			case 56:
				// A step count below 1 becomes 1.
				if (vm.getArgValue(0) > 0) {
					stage.timeline.scrollSteps = vm.getArgValue(0);
					break;
				}
				stage.timeline.scrollSteps = 1;
				break;
			case 57:
				// 0 releases the input lock; any other value sets it and stops the player.
				if (vm.getArgValue(0) == 0) {
					scriptBusy = false;
					break;
				}
				scriptBusy = true;
				if (stage.getPlayer() != null) {
					stage.getPlayer().setMode(0);
					lastKey = 9999;
				}
				break;
			case 59:
				vm.operate(vm.getArgType(1) >> 7, vm.getArgValue(1), 0, inventory.totalCount(vm.getArgValue(0)));
				break;
			case 60: {
				int packed = vm.getArgValue(1);
				stage.addEffect(vm.getArgValue(0), packed & 0xFFFF, packed >> 16, false, vm.getArgValue(2),
						vm.getArgValue(3), vm.getArgValue(4) != 0);
				break;
			}
			case 61: {
				int packed = vm.getArgValue(1);
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setRoamArea(packed & 0xFFFF, packed >> 16,
						vm.getArgValue(2), vm.getArgValue(3));
				break;
			}
			case 62:
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setRoaming(vm.getArgValue(1) != 0);
				break;
			case 65:
				stage.addEffect(vm.getArgValue(0), 0, 0, true, 40, vm.getArgValue(1), false);
				break;
			case 66: {
				// An argument 1 of 1 adds the id only when it is absent; any other value removes
				// its first match.
				if (vm.getArgValue(1) == 1) {
					int absent = 1;
					for (int i = 0; i < unlockedIds.size(); i++) {
						if (((Integer) unlockedIds.elementAt(i)).intValue() == vm.getArgValue(0)) {
							absent = 0;
							break;
						}
					}
					if (absent != 0) {
						unlockedIds.addElement(new Integer(vm.getArgValue(0)));
					}
					break;
				}
				for (int i = 0; i < unlockedIds.size(); i++) {
					if (((Integer) unlockedIds.elementAt(i)).intValue() == vm.getArgValue(0)) {
						unlockedIds.removeElementAt(i);
						break;
					}
				}
				break;
			}
			case 67:
				mainQuest = vm.getArgValue(0);
				break;
			case 68: {
				// The follower targets the leader and walks to the leader's stats 2 and 3, with 6
				// as the last move argument; the VM pauses until the follower reports ready.
				Actor leader = stage.getActorById(resolveOperand(vm.getArgValue(1), vm));
				Actor follower;
				(follower = stage.getActorById(resolveOperand(vm.getArgValue(0), vm)))
						.setTarget(resolveOperand(vm.getArgValue(1), vm));
				follower.setMode(0);
				lastKey = 9999;
				follower.resetMode();
				stage.moveActorTo(resolveOperand(vm.getArgValue(0), vm), leader.getStat(2), leader.getStat(3), -1, 1,
						6);
				vm.pending.addElement(stage.getActorById(resolveOperand(vm.getArgValue(0), vm)));
				vm.paused = true;
				follower.pause();
				break;
			}
			case 69:
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setTarget(-1);
				break;
			case 70:
				showLoading();
				loadStep = 0;
				break;
			case 71:
				hideLoading();
				break;
			case 72:
				loadStep = vm.getArgValue(0);
				break;
			case 73:
				stage.turnGrey();
				stage.getPlayer().setMode(0);
				lastKey = 9999;
				break;
			case 74: {
				Actor npc;
				(npc = stage.getActorById(resolveOperand(vm.getArgValue(0), vm))).resetMode();
				// An argument 3 of -1 starts an open-ended walk in direction argument 1 at speed
				// argument 2 with the actor marked busy, and the VM does not wait. Otherwise a
				// one-entry path is built from arguments 1, 3 and 2, and an argument 4 of 1 makes
				// the VM wait for it.
				if (vm.getArgValue(3) == -1) {
					stage.setBasicAttr(resolveOperand(vm.getArgValue(0), vm), 12, vm.getArgValue(2));
					npc.setMode(1);
					npc.setDirection(vm.getArgValue(1));
					npc.setBusy(true);
					npc.setSpeed(vm.getArgValue(2));
					break;
				}
				npc.setMode(0);
				if (npc.getId() == playerId) {
					lastKey = 9999;
				}
				npc.setPath(0, new int[] { vm.getArgValue(1), vm.getArgValue(3), 1, vm.getArgValue(2) });
				vm.pending.addElement(stage.getActorById(resolveOperand(vm.getArgValue(0), vm)));
				if (vm.getArgValue(4) == 1) {
					vm.paused = true;
					stage.clearInput();
				}
				break;
			}
			case 75:
				(subtitles = new SubtitlePlayer()).start(vm.getArgString(0), vm.getArgValue(1), vm.getArgValue(2),
						(byte) vm.getArgValue(3));
				break;
			case 76:
				// Switching into the fight screen: speaker images are released and reloaded on
				// return in updateLogic. The music restarts because musicStarted is false.
				lastKey = 9999;
				releaseSpeakerImages();
				fightScreen = new GameContext();
				forcedBgmId = -1;
				screenState = 6;
				musicStarted = false;
				break;
			case 77:
				fightScreen.addMonster(vm.getArgValue(0), vm.getArgValue(1), vm.getArgValue(2), vm.getArgString(3));
				break;
			case 78:
				fightWon = (vm.getArgValue(0) != 0);
				// The VM stays blocked through running until updateLogic unblocks the fight's
				// script at fight end. fightWon tells the exit path whether to heal the party or
				// return to the title.
				fightScreen.run(vm);
				fightScreen.reset();
				if (weather != null) {
					weather.stop();
				}
				vm.running = true;
				break;
			case 79:
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setMonster();
				break;
			case 80:
				fightScreen.addRandomMonsters(stageId);
				break;
			case 81:
				startScriptFile(vm.getArgValue(0), -1, null);
				break;
			case 82:
				// Kind 2 stops the weather; any other kind starts a new particle system.
				if (vm.getArgValue(0) == 2) {
					stopWeather();
					break;
				}
				(weather = new ParticleSystem(vm.getArgValue(1), vm.getArgValue(0))).start();
				break;
			case 83:
				sunlight = new OverlayEffect(vm.getArgValue(0), vm.getArgValue(1), vm.getArgValue(2),
						vm.getArgValue(3), vm.getArgValue(4), 240, 320, vm.getArgValue(5));
				break;
			case 84:
				sunlight = null;
				break;
			case 85:
				if (rewardCount != 0) {
					// Picks one pooled id and an amount from 1 to rewardRange, so rewardRange must
					// be positive. The item name comes from the table named by the id with its low
					// 24 bits cleared, at the row given by those low bits: 0x05000003 reads row 3
					// of table 5000000.
					int absIndex = Math.abs(random.nextInt() % rewardCount);
					int amount = Math.abs(random.nextInt() % rewardRange) + 1;
					if (inventory.addStack(rewardIds[absIndex], amount)) {
						int itemSet = loadDataIndex(Integer.toHexString(rewardIds[absIndex] >> 24 << 24));
						showMessage(new StringBuffer().append("获得%cffff00 ")
								.append(readString(itemSet, rewardIds[absIndex] & 0xFFFFFF, 1)).append(" %cffffff")
								.append(amount).append("个").toString());
					} else {
						showMessage("背包已满");
					}
				}
				break;
			case 86:
				stage.removeActor(resolveOperand(vm.getArgValue(0), vm));
				break;
			case 87: {
				int count;
				if ((count = vm.getArgValue(0)) > 0) {
					// A positive count scatters that many images over the whole map, measured in
					// pixels; a count of 0 or less removes the clouds.
					clouds = new ScatteredImages(count, stage.timeline.mapCols * stage.timeline.tileW,
							stage.timeline.mapRows * stage.timeline.tileH,
							createImageSafe(new StringBuffer().append("/").append(Integer.toHexString(33554449))
									.append(".png").toString()));
					break;
				}
				clouds = null;
				break;
			}
			case 88:
				addPartyMember(vm.getArgValue(0), false);
				break;
			case 89:
				removePartyMember(vm.getArgValue(0), false);
				break;
			case 90:
				// The speaker's name is shown before the line in a different colour; argument 2
				// flips the portrait and argument 3 picks its animation.
				showSpeech(vm.getArgString(0),
						new StringBuffer().append("%cffff00").append(vm.getArgString(0)).append("：%cffffff")
								.append(vm.getArgString(1)).toString(),
						vm.getArgValue(2) != 0, vm.getArgValue(3));
				break;
			case 91:
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setOre();
				break;
			case 92:
				showMessage(vm.getArgString(0));
				break;
			case 94:
				// A skill the hero already knows is ignored. A new one is announced with the
				// hero's name and the last skill in the list, which is the one just added.
				if (!heroes[vm.getArgValue(0)].hasSkill(vm.getArgValue(1))) {
					heroes[vm.getArgValue(0)].addSkill(vm.getArgValue(1));
					Skill learned = heroes[vm.getArgValue(0)].getSkillAt(heroes[vm.getArgValue(0)].skillCount() - 1);
					showMessage(new StringBuffer().append("%cfde800 ").append(heroes[vm.getArgValue(0)].getName())
							.append(" %cffffff学会了 %cfde800").append(learned.getName()).toString());
				}
				break;
			case 95:
				swordTravel = false;
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setAway(true);
				break;
			case 96: {
				swordTravel = false;
				int packed = vm.getArgValue(1);
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setAttr(2, packed & 0xFFFF);
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setAttr(3, packed >> 16);
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setAway(false);
				break;
			}
			case 97:
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setEmote(vm.getArgValue(1));
				break;
			case 98: {
				if (vm.getArgValue(0) != 0) {
					fightScreen.release();
				}
				break;
			}
			case 99:
				if (vm.getArgValue(0) == 0) {
					overlayImage = null;
					break;
				}
				// A full-screen black image at alpha 127, about half opacity; a stage change also
				// removes it.
				overlayImage = createColorImage(0, 240, 320, 127);
				break;
			case 100:
				shopMenu = new MainMenu(vm.getArgValue(0), vm.getArgValue(1));
				screenState = 15;
				break;
			case 101:
				if (scriptPaused) {
					scriptPaused = false;
					break;
				}
				loadStageConfig();
				break;
			case 102:
				forcedBgmId = vm.getArgValue(0);
				break;
			case 103:
				endingRequested = true;
				break;
			case 104:
				fightScreen.add(new ScriptVm(
						readResourceBytes(new StringBuffer().append("/").append(Integer.toHexString(vm.getArgValue(0)))
								.append(".csc").toString()),
						null, null, null));
				break;
			case 110:
				textPanel.setText(vm.getArgString(0), vm.getArgValue(1));
				break;
			case 111:
				textPanel.clear();
				break;
			case 114:
				inTutorial = (vm.getArgValue(0) != 0);
				break;
			case 115:
				// Without a pending key, the block rewinds and retries on the next tick; with one,
				// the key's index from keyCodeToIndex goes into the variable. The code is reset to
				// 999 either way, so each key is read at most once.
				if (pendingKeyCode != 999) {
					vm.variables[vm.getArgValue(0)] = keyCodeToIndex(pendingKeyCode);
				} else {
					vm.currentBlock -= 1;
					replayKeyFlag = true;
				}
				pendingKeyCode = 999;
				break;
			case 116:
				simulatedKey = indexToKeyCode(simulatedKeyIndex = vm.getArgValue(0));
				// Simulated key press: the first run presses the key and replays this block, the
				// second run releases it. simulatedKeyStep alternates between 0 and 1.
				if (simulatedKeyStep == 0) {
					instance.keyPressed(simulatedKey);
					pendingKeyCode = 999;
					simulatedKey = 999;
					vm.currentBlock -= 1;
					replayKeyFlag = true;
					simulatedKeyStep += 1;
					break;
				}
				if (simulatedKeyStep == 1) {
					instance.keyReleased(simulatedKey);
					pendingKeyCode = 999;
					simulatedKey = 999;
					simulatedKeyStep = 0;
				}
				break;
			case 117:
				// Writes 1 when argument 0 equals the forge stage (in state 5) or the choice
				// menu's selection (in state 10), else 0; other states leave the variable
				// unchanged.
				switch (screenState) {
				case 5:
					if (forgeScreen != null) {
						switch (ForgeScreen.stage) {
						case -2:
							vm.variables[vm.getArgValue(1)] = (vm.getArgValue(0) == -2 ? 1 : 0);
							break;
						case -1:
							vm.variables[vm.getArgValue(1)] = (vm.getArgValue(0) == -1 ? 1 : 0);
							break;
						case 0:
							vm.variables[vm.getArgValue(1)] = (vm.getArgValue(0) == 0 ? 1 : 0);
							break;
						case 1:
							vm.variables[vm.getArgValue(1)] = (vm.getArgValue(0) == 1 ? 1 : 0);
							break;
						default:
							break;
						}
					}
					break;
				case 10:
					if (choiceMenu != null) {
						vm.variables[vm.getArgValue(1)] = (vm.getArgValue(0) == choiceMenu.getSelected() ? 1 : 0);
					}
					break;
				default:
					break;
				}
				break;
			case 118:
				switch (screenState) {
				case 5:
					if (forgeScreen != null) {
						vm.variables[vm.getArgValue(1)] = (forgeScreen.getSlots()[vm.getArgValue(0)] != null ? 1
								: 0);
					}
					break;
				default:
					break;
				}
				break;
			case 119:
				switch (screenState) {
				case 5:
					if (forgeScreen != null) {
						if ((forgeScreen.getSlots()[vm.getArgValue(0)] != null)
								&& (forgeScreen.getSlots()[vm.getArgValue(1)] != null)) {
							vm.variables[vm.getArgValue(2)] = 1;
						} else {
							vm.variables[vm.getArgValue(2)] = 0;
						}
					}
					break;
				default:
					break;
				}
				break;
			case 120:
				switch (screenState) {
				case 5:
					if (forgeScreen != null) {
						vm.variables[vm.getArgValue(1)] = (vm.getArgValue(0) == ForgeScreen.subState ? 1 : 0);
					}
					break;
				default:
					break;
				}
				break;
			case 121: {
				swordTravel = true;
				int packed = vm.getArgValue(1);
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setAttr(2, packed & 0xFFFF);
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setAttr(3, packed >> 16);
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setAway(false);
				break;
			}
			case 122:
				swordTravel = true;
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setAway(true);
				break;
			case 123: {
				int graphicsId;
				// A value of -1 leaves the actor's graphics unchanged.
				if ((graphicsId = stage.getObjectAttr(resolveOperand(vm.getArgValue(0), vm), vm.getArgValue(1))) != -1) {
					stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setGraphicsId(graphicsId);
				}
				break;
			}
			case 125:
				menuLocked = (vm.getArgValue(0) == 1);
				break;
			case 126:
				refillParty();
				break;
			case 127:
				// Sets the prompt text and shows the loading screen unless everything is unlocked;
				// when everything is unlocked, it is shown only if counter 14 is 901.
				continueAvailable = true;
				loadingText = vm.getArgString(0);
				if (!allOpened) {
					showLoading();
					break;
				}
				if ((counters[14] == 901) && (allOpened)) {
					System.out.println("Value 901 Value 901");
					showLoading();
				}
				break;
			case 128: {
				Item newItem = new Item(vm.getArgValue(1));
				heroes[vm.getArgValue(0)].equip(newItem, false);
				break;
			}
			case 129:
				// The runScript gate waits while the panel is open; command 130 reads the answer
				// afterwards.
				yesNoPanel.show();
				break;
			case 130:
				vm.variables[vm.getArgValue(0)] = yesNoPanel.selected;
				break;
			case 131:
				vm.variables[vm.getArgValue(0)] = 0;
				break;
			case 132:
				switch (vm.getArgValue(1)) {
				case 21:
					heroes[vm.getArgValue(0)].addThunderResist(vm.getArgValue(2));
					break;
				case 22:
					heroes[vm.getArgValue(0)].addWindResist(vm.getArgValue(2));
					break;
				case 23:
					heroes[vm.getArgValue(0)].addWaterResist(vm.getArgValue(2));
					break;
				case 24:
					heroes[vm.getArgValue(0)].addFireResist(vm.getArgValue(2));
					break;
				case 25:
					heroes[vm.getArgValue(0)].addEarthResist(vm.getArgValue(2));
					break;
				default:
					break;
				}
				break;
			case 133:
				if (!allOpened) {
					vm.variables[vm.getArgValue(0)] = 0;
					break;
				}
				vm.variables[vm.getArgValue(0)] = 1;
				break;
			case 134:
				if (vm.getArgValue(0) == 1) {
					messageBox.setActive(true);
					PurchaseScreen messageRef = messageBox;
					messageRef.itemType = 4;
				}
				break;
			case 135:
				// Rewinds while the message box is open, so the script continues only after it
				// closes, and then writes 1.
				if (messageBox.isActive()) {
					vm.variables[vm.getArgValue(0)] = 0;
					replayKeyFlag = true;
					vm.currentBlock -= 1;
					break;
				}
				vm.variables[vm.getArgValue(0)] = 1;
				break;
			case 136:
				// Rewinds until the player dismisses the continue prompt, then writes 1.
				if (continueAvailable) {
					vm.variables[vm.getArgValue(0)] = 0;
					vm.currentBlock -= 1;
					replayKeyFlag = true;
					break;
				}
				vm.variables[vm.getArgValue(0)] = 1;
				break;
			default:
				break;
			}
			// Once the loading screen is up, the loop stops after each block, so the remaining
			// blocks run on later ticks while the loading screen is drawn.
			vm.currentBlock += 1;
			if (loadingShown) {
				break;
			}
			if (vm.currentBlock >= vm.argStrings.length) {
				if (vm.parent != null) {
					vm.parent.running = false;
					for (int i = 0; i < 3; i++) {
						vm.parent.variables[i] = vm.variables[i];
					}
				}
				int removeAt;
				if ((removeAt = scripts.indexOf(vm)) >= 0) {
					scripts.removeElementAt(removeAt);
				}
				return;
			}
		}
	}

	/**
	 * Stops and releases the particle system, so a later command 82 starts a fresh one.
	 */
	public static void stopWeather() {
		if (weather != null) {
			weather.stop();
			weather.releaseAll();
			weather = null;
		}
	}

	/**
	 * Restores each active member to full HP and MP; heroes outside the party are untouched.
	 */
	private static void refillParty() {
		for (int i = 0; i < partySize; i++) {
			heroes[partyIndices[i]].setHp(heroes[partyIndices[i]].getMaxHp());
			heroes[partyIndices[i]].setMp(heroes[partyIndices[i]].getMaxMp());
		}
	}

	/**
	 * Maps soft-key and number-key codes to indexes: -1 or 2 to 0, -2 or 8 to 1, -3 or 4 to 2, -4
	 * or 6 to 3, -5 or 5 to 4, -6 to 5 and -7 to 6. Any other code gives -1.
	 */
	private static int keyCodeToIndex(int keyCode) {
		int index = -1;
		switch (keyCode) {
		case -1:
		case Canvas.KEY_NUM2:
			index = 0;
			break;
		case -5:
		case Canvas.KEY_NUM5:
			index = 4;
			break;
		case -2:
		case Canvas.KEY_NUM8:
			index = 1;
			break;
		case -4:
		case Canvas.KEY_NUM6:
			index = 3;
			break;
		case -3:
		case Canvas.KEY_NUM4:
			index = 2;
			break;
		case -6:
			index = 5;
			break;
		case -7:
			index = 6;
		}
		return index;
	}

	/**
	 * Reverse of keyCodeToIndex for soft keys: index n from 0 to 6 gives -(n+1), and any other
	 * index also gives -1.
	 */
	private static int indexToKeyCode(int index) {
		if (index >= 0) {
			switch (index) {
			case 0:
				return -1;
			case 1:
				return -2;
			case 2:
				return -3;
			case 3:
				return -4;
			case 4:
				return -5;
			case 5:
				return -6;
			case 6:
				return -7;
			default:
				break;
			}
		}
		return -1;
	}

	/**
	 * Picks a random row among the first 11 of the tip table, or the continue text when a prompt
	 * is pending, and wraps it to 170 pixels.
	 */
	public static void showLoading() {
		int tipTable = loadDataIndex(Integer.toHexString(855638016));
		int row = Math.abs(random.nextInt() % 11);
		String text;
		if (continueAvailable) {
			text = loadingText;
		} else {
			text = readString(tipTable, row, 0);
		}
		tipLines = wrapText(text, 170);
		loadingShown = true;
	}

	private static void loadStageConfig() {
		int configTable = loadDataIndex(Integer.toHexString(385875968));
		// Scans only the first 97 config rows for the current stage. Music -1 leaves the track
		// unchanged, and an empty column 20 leaves mapMarker as it was.
		for (int i = 0; i < 97; i++) {
			if (stageId == readValue(configTable, i, 0)) {
				int bgmValue;
				if ((bgmValue = readValue(configTable, i, 18)) != -1) {
					setBgmId(bgmValue);
				}
				String text = readString(configTable, i, 19);
				// Column 20 must then split into at least three parts.
				if (!readString(configTable, i, 20).equals("")) {
					String[] parts = splitString(readString(configTable, i, 20), '|');
					for (int j = 0; j < mapMarker.length; j++) {
						mapMarker[j] = Integer.parseInt(parts[j]);
					}
				}
				if ((text != null) && (!text.equals(""))) {
					mapName = text;
				} else {
					mapName = null;
				}
				System.out.println(mapName);
				return;
			}
		}
	}

	/**
	 * Does nothing while a continue prompt is pending, so the loading screen stays up until the
	 * confirm key or a touch clears the prompt first.
	 */
	private static void hideLoading() {
		if (!continueAvailable) {
			tipLines = null;
			loadingShown = false;
		}
	}

	/**
	 * Growing reaches 24 after 4 ticks and ends on the next one, leaving input locked; shrinking
	 * reaches 0 and also releases scriptBusy.
	 */
	private static void updateTransition() {
		if (transitioning) {
			if (transitionIn) {
				if (transitionOffset < 24) {
					transitionOffset += 6;
					return;
				}
				transitioning = false;
				return;
			}
			if (transitionOffset > 0) {
				transitionOffset -= 6;
				return;
			}
			scriptBusy = false;
			transitioning = false;
		}
	}

	/**
	 * The top bar is always drawn; the bottom bar only while no speech box is open.
	 */
	private static void drawLetterbox(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, transitionOffset);
		if ((speechBox == null) || (speechBox.finished)) {
			graphics.fillRect(0, 320 - transitionOffset, 240, transitionOffset);
		}
	}

	/**
	 * Swaps the entry at slotA with the one in the last party slot.
	 */
	public static void swapPartySlot(int slotA, int slotB) {
		int tmp = partyIndices[slotA];
		partyIndices[slotA] = partyIndices[3];
		partyIndices[3] = tmp;
	}

	public static void flashScreen(int color, int ticks, int interval) {
		flashColor = color;
		flashTicks = ticks;
		flashInterval = interval;
	}

	public static void setMask(int x, int y, int width, int height) {
		maskX = x;
		maskY = y;
		maskWidth = width;
		maskHeight = height;
		masked = true;
	}

	public static void clearMask() {
		masked = false;
	}

	/**
	 * -2 is the VM's other actor, -1 its own actor and 0 the player; any other operand is already
	 * an actor id.
	 */
	private static int resolveOperand(int operand, ScriptVm vm) {
		if (operand == -2) {
			return vm.other.getId();
		}
		if (operand == -1) {
			return vm.self.getId();
		}
		if (operand == 0) {
			return playerId;
		}
		return operand;
	}

	/**
	 * Restarts music only when the id actually changes. With volume 0 the id is still remembered
	 * for a later restart.
	 */
	public static void setBgmId(int bgmId) {
		if (currentBgmId != bgmId) {
			currentBgmId = bgmId;
			restartBgm();
		}
	}

	/**
	 * Plays the track in an endless loop at volume*20, but only when sound is on.
	 */
	public static void playBgm(int bgmId, int unused) {
		if (volume > 0) {
			stopBgm();
			(bgm = new MidiSong(new StringBuffer().append("/").append(Integer.toHexString(bgmId)).append(".mid")
					.toString(), "audio/midi")).setLoopCount(-1);
			bgm.setVolume(volume * 20);
			bgm.play();
		}
	}

	/**
	 * Always replaces the current song with currentBgmId, so calling it with an unchanged id
	 * restarts the track from the beginning.
	 */
	public static void restartBgm() {
		if (volume > 0) {
			if (bgm != null) {
				bgm.stop();
				bgm = null;
			}
			(bgm = new MidiSong(
					new StringBuffer().append("/").append(Integer.toHexString(currentBgmId)).append(".mid")
							.toString(),
					"audio/midi")).setVolume(volume * 20);
			bgm.setLoopCount(-1);
			bgm.play();
		}
	}

	public static void stopBgm() {
		if (bgm != null) {
			bgm.stop();
			bgm = null;
		}
	}

	/**
	 * An open message box freezes everything, including popups and screens. Otherwise only the
	 * active state's screen advances, and the effects, transition and subtitles update last.
	 */
	private void updateLogic() {
		if ((messageBox != null) && (messageBox.isActive())) {
			return;
		}
		if (messageQueue != null) {
			messageQueue.update();
		}
		if (speechBox != null) {
			speechBox.update();
		}
		switch (screenState) {
		case 0:
			if (logoScreen != null) {
				logoScreen.step();
				// The opening chain runs the logo, then the splash, then the intro in state 22,
				// which ends at the title.
				if (logoScreen.isFinished()) {
					logoScreen.release();
					logoScreen = null;
					splashScreen = new TutorialScene();
					screenState = 2;
				}
			}
			break;
		case 2:
			if (splashScreen != null) {
				splashScreen.update();
				if (splashScreen.isFinished()) {
					splashScreen.unload();
					splashScreen = null;
					introScreen = new CreditsScreen(false);
					screenState = 22;
				}
			}
			break;
		case 3:
			if (titleScreen != null) {
				titleScreen.update();
			}
			break;
		case 10:
			if (choiceMenu != null) {
				choiceMenu.update();
			}
			// fall through: the world keeps running behind the menu
		case 4:
			// Starts the stage's music once after entering the field, after loadSlot, and after
			// each fight.
			if ((!musicStarted) && (volume > 0)) {
				restartBgm();
				musicStarted = true;
			}
			stage.update();
			break;
		case 5:
			if (forgeScreen != null) {
				forgeScreen.update();
			}
			break;
		case 6:
			if (fightScreen != null) {
				fightScreen.tick();
				// Normal fight end: the fight's script is unblocked, speaker images are reloaded,
				// the stage resumes and counter 20 is set to 0.
				if (fightScreen.isReady()) {
					for (int i = 0; i < scripts.size(); i++) {
						if (scripts.elementAt(i) == fightScreen.getScript()) {
							System.out.println("fight sript lock=false");
							((ScriptVm) scripts.elementAt(i)).running = false;
						}
					}
					fightScreen.dispose();
					fightScreen = null;
					reloadSpeakerImages();
					stage.getPlayer().setMode(0);
					stage.resume();
					forcedBgmId = -1;
					screenState = 4;
					if (weather != null) {
						weather.start();
					}
					counters[20] = 0;
				}
				// Exit request: a win heals the party, sets counter 20 to 1 and returns to the
				// field. A loss drops the scripts, caches, heroes and stage, and goes back to the
				// title with its music.
				if ((fightScreen != null) && (fightScreen.isExitRequested())) {
					if (fightWon) {
						for (int i = 0; i < partySize; i++) {
							heroes[partyIndices[i]].restoreFraction(100);
						}
						counters[20] = 1;
						for (int i = 0; i < scripts.size(); i++) {
							if (scripts.elementAt(i) == fightScreen.getScript()) {
								((ScriptVm) scripts.elementAt(i)).running = false;
							}
						}
						fightScreen.dispose();
						fightScreen = null;
						reloadSpeakerImages();
						forcedBgmId = -1;
						screenState = 4;
						if (weather != null) {
							weather.start();
						}
						stage.resume();
						break;
					}
					scripts.removeAllElements();
					clearCaches();
					heroes = null;
					stage = null;
					partySize = 0;
					fightScreen.dispose();
					fightScreen = null;
					reloadSpeakerImages();
					forcedBgmId = -1;
					if (this.mapNameFont != null) {
						this.mapNameFont.release();
						this.mapNameFont = null;
					}
					(titleScreen = new MenuScreen()).resetScene(0);
					screenState = 3;
					currentBgmId = 67108864;
					restartBgm();
				}
			}
			break;
		case 8:
			partyStatus.tickPopup();
			break;
		case 9:
			equipmentScreen.update();
			break;
		case 12:
		case 21:
			if (questLog != null) {
				questLog.update();
			}
			break;
		case 17:
			// New game, one step per tick: release the title, load metainfo and the start stage,
			// clear flags and counters, rebuild the party and portraits, read counter 1, load the
			// corner images, then enter the field at step 6.
			switch (loadStep) {
			case 0:
				transitionIn = false;
				titleScreen.release();
				titleScreen = null;
				if (this.mapNameFont == null) {
					this.mapNameFont = new DigitFont(
							GameContext.loadText(new StringBuffer().append("/").append(toHex(301989900))
									.append(".tbl").toString()).toCharArray(),
							13, 13,
							new StringBuffer().append("/").append(toHex(301989899)).append(".png").toString());
				}
				break;
			case 1:
				mainQuest = 0;
				unlockedIds.removeAllElements();
				mapName = null;
				coins = 0;
				points = 0;
				bonusFlag = false;
				walkMode = 2;
				stageId = 754974720;
				metaInfo = new RecordTable(readResourceBytes("/metainfo.dat"));
				(stage = new StageManager(readResourceBytes(new StringBuffer().append("/")
						.append(Integer.toHexString(stageId)).append(".stgx").toString()), metaInfo))
								.setCamera(cameraX, cameraY);
				stage.start();
				menuLocked = true;
				break;
			case 2:
				for (int i = 0; i < counters.length; i++) {
					counters[i] = 0;
				}
				for (int i = 0; i < flags.length; i++) {
					flags[i] = false;
				}
				break;
			case 3:
				resetParty();
				portraitSprite = new Sprite(
						loadSprite(new StringBuffer().append("/").append(toHex(16777260)).append(".sprite").toString()),
						loadImage(new StringBuffer().append("/").append(toHex(33554480)).append(".png").toString()));
				portraitSprite2 = new Sprite(
						loadSprite(new StringBuffer().append("/").append(toHex(16777265)).append(".sprite").toString()),
						loadImage(new StringBuffer().append("/").append(toHex(33554485)).append(".png").toString()));
				break;
			case 4:
				try {
					// A /stage.date that is not numeric leaves counter 1 unchanged.
					counters[1] = Integer.parseInt(new String(readResourceBytes("/stage.date"), "utf-8"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;
			case 5:
				cornerImageLeft = loadImage(new StringBuffer().append("/").append(toHex(33554458)).append(".png")
						.toString());
				cornerImageRight = loadImage(new StringBuffer().append("/").append(toHex(301989897)).append(".png")
						.toString());
				break;
			case 6:
				hideLoading();
				loadStep = 0;
				screenState = 4;
				break;
			default:
				break;
			}
			loadStep += 1;
			break;
		case 18:
			// Load from the title, in steps of 20: step 0 reads the slot, steps 20 to 60 restore
			// the font, portraits and corner images only when they are missing, and step 120
			// enters the field.
			switch (loadStep) {
			case 0: {
				int savedIdx = titleScreen.getSaveIndex();
				titleScreen.release();
				titleScreen = null;
				loadSlot(savedIdx);
				break;
			}
			case 20:
				if (this.mapNameFont == null) {
					this.mapNameFont = new DigitFont(
							GameContext.loadText(new StringBuffer().append("/").append(toHex(301989900))
									.append(".tbl").toString()).toCharArray(),
							13, 13,
							new StringBuffer().append("/").append(toHex(301989899)).append(".png").toString());
				}
				walkMode = 2;
				if (portraitSprite == null) {
					portraitSprite = new Sprite(loadSprite(
							new StringBuffer().append("/").append(toHex(16777260)).append(".sprite").toString()),
							loadImage(
									new StringBuffer().append("/").append(toHex(33554480)).append(".png").toString()));
				}
				break;
			case 40:
				if (portraitSprite2 == null) {
					portraitSprite2 = new Sprite(loadSprite(
							new StringBuffer().append("/").append(toHex(16777265)).append(".sprite").toString()),
							loadImage(
									new StringBuffer().append("/").append(toHex(33554485)).append(".png").toString()));
				}
				break;
			case 60:
				if (cornerImageLeft == null) {
					cornerImageLeft = loadImage(
							new StringBuffer().append("/").append(toHex(33554458)).append(".png").toString());
				}
				if (cornerImageRight == null) {
					cornerImageRight = loadImage(
							new StringBuffer().append("/").append(toHex(301989897)).append(".png").toString());
				}
				break;
			case 120:
				hideLoading();
				loadStep = 0;
				screenState = 4;
				break;
			default:
				break;
			}
			loadStep += 20;
			break;
		// Load chosen from the craft screen: step 20 reads the slot and step 120 returns to the
		// field.
		case 19:
			switch (loadStep) {
			case 20: {
				int savedIdx = craftScreen.getSlotIndex();
				craftScreen.release();
				craftScreen = null;
				loadSlot(savedIdx);
				break;
			}
			case 120:
				screenState = 4;
				hideLoading();
				loadStep = 0;
				break;
			default:
				break;
			}
			loadStep += 20;
			break;
		// Return to the title: steps 20 to 60 drop the scripts, caches, heroes, stage and font,
		// and step 120 builds the title and restarts its music.
		case 20:
			switch (loadStep) {
			case 20:
				if (craftScreen != null) {
					craftScreen.release();
					craftScreen = null;
				}
				scripts.removeAllElements();
				break;
			case 40:
				clearCaches();
				break;
			case 60:
				heroes = null;
				stage = null;
				partySize = 0;
				fightScreen = null;
				if (this.mapNameFont != null) {
					this.mapNameFont.release();
					this.mapNameFont = null;
				}
				break;
			case 120:
				(titleScreen = new MenuScreen()).resetScene(0);
				currentBgmId = 67108864;
				restartBgm();
				screenState = 3;
				hideLoading();
				loadStep = 0;
				break;
			default:
				break;
			}
			loadStep += 20;
			break;
		case 22:
			if (introScreen != null) {
				introScreen.update();
				if (introScreen.isFinished()) {
					// An intro built with the flag true, as state 24 does, also restarts the title
					// music before the title opens.
					if (introScreen.alternateLayout) {
						introScreen.release();
						introScreen = null;
						titleScreen = new MenuScreen();
						currentBgmId = 67108864;
						restartBgm();
						screenState = 3;
						break;
					}
					introScreen.release();
					introScreen = null;
					titleScreen = new MenuScreen();
					screenState = 3;
				}
			}
			break;
		// Same teardown as state 20, except that step 20 clears the ending request instead of
		// releasing the craft screen and scripts.
		case 23:
			switch (loadStep) {
			case 20:
				endingRequested = false;
				break;
			case 40:
				clearCaches();
				break;
			case 60:
				heroes = null;
				stage = null;
				partySize = 0;
				fightScreen = null;
				if (this.mapNameFont != null) {
					this.mapNameFont.release();
					this.mapNameFont = null;
				}
				break;
			case 120:
				(titleScreen = new MenuScreen()).resetScene(0);
				currentBgmId = 67108864;
				restartBgm();
				screenState = 3;
				hideLoading();
				loadStep = 0;
				break;
			default:
				break;
			}
			loadStep += 20;
			break;
		// Teardown like state 23; at step 80 the intro screen is rebuilt with the flag true, and
		// step 120 switches to it.
		case 24:
			switch (loadStep) {
			case 20:
				endingRequested = false;
				break;
			case 40:
				clearCaches();
				break;
			case 60:
				heroes = null;
				stage = null;
				partySize = 0;
				fightScreen = null;
				if (this.mapNameFont != null) {
					this.mapNameFont.release();
					this.mapNameFont = null;
				}
				break;
			case 80:
				introScreen = new CreditsScreen(true);
				break;
			case 120:
				screenState = 22;
				hideLoading();
				loadStep = 0;
				break;
			default:
				break;
			}
			loadStep += 20;
			break;
		default:
			break;
		}
		if (weather != null) {
			weather.updateState();
		}
		if (clouds != null) {
			clouds.scroll();
		}
		if (sunlight != null) {
			sunlight.pulseAlpha();
		}
		updateTransition();
		// Subtitles are dropped as soon as they finish, which also reopens runScript's gate.
		if (subtitles != null) {
			subtitles.update();
			if (subtitles.isInactive()) {
				subtitles.release();
				subtitles = null;
			}
		}
	}

	private static void resumeStage() {
		stage.getPlayer().setMode(0);
		stage.triggersEnabled = true;
	}

	/**
	 * Paints in layers: a black clear, the active screen, clouds on the field, sunlight, subtitles
	 * and the overlay, then the loading screen over all of those. After it come the speech box,
	 * yes/no panel, popups, text panel and message box, with the pause screen over everything.
	 */
	protected final void paint(Graphics graphics) {
		graphics.setFont(Fonts.FONT);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		switch (screenState) {
		case 0:
			if (logoScreen != null) {
				LogoAnimation logo = logoScreen;
				// Logo phase 0 is a centred image on white. In phase 1, frames 1 to 11 overlay a
				// pixel buffer when fading is on. Parts 2 and 3 enter from the edges at frames 12
				// and 13, jitter by 2 pixels on odd frames from 14 to 18, then rest at the centre
				// until phaseEnd.
				switch (logo.phase) {
				case 0:
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, 240, 320);
					graphics.drawImage(logo.logoImage, (240 - logo.logoImage.getWidth()) / 2,
							(320 - logo.logoImage.getHeight()) / 2, 0);
					break;
				case 1:
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
					if (logo.frameCounter > 0) {
						graphics.drawImage(logo.part1, (240 - logo.width1) / 2,
								(320 - logo.height1) / 2 - logo.height2 / 2, 0);
					}
					if ((logo.frameCounter > 0) && (logo.frameCounter < 12) && (logo.fadeEnabled)) {
						graphics.drawRGB(logo.pixels, 0, logo.width1, (240 - logo.width1) / 2,
								(320 - logo.height1) / 2 - logo.height2 / 2, logo.width1, logo.height1,
								true);
						break;
					}
					if ((logo.frameCounter >= 12) && (logo.frameCounter < 14)) {
						if (logo.frameCounter == 12) {
							graphics.drawImage(logo.part2, -logo.width2 + 10,
									(320 - logo.height1) / 2 - logo.height2 / 2 + logo.height1, 0);
							graphics.drawImage(logo.part3, 230,
									(320 - logo.height1) / 2 - logo.height2 / 2 + logo.height1, 0);
							break;
						}
						graphics.drawImage(logo.part2, -logo.width2 / 2,
								(320 - logo.height1) / 2 - logo.height2 / 2 + logo.height1, 0);
						graphics.drawImage(logo.part3, 240 - logo.width3 / 2,
								(320 - logo.height1) / 2 - logo.height2 / 2 + logo.height1, 0);
						break;
					}
					if ((logo.frameCounter >= 14) && (logo.frameCounter <= 18)) {
						if (logo.frameCounter % 2 == 0) {
							graphics.drawImage(logo.part2, 120 - logo.width2,
									(320 - logo.height1) / 2 - logo.height2 / 2 + logo.height1, 0);
							graphics.drawImage(logo.part3, 120,
									(320 - logo.height1) / 2 - logo.height2 / 2 + logo.height1, 0);
							break;
						}
						graphics.drawImage(logo.part2, 120 - logo.width2 - 2,
								(320 - logo.height1) / 2 - logo.height2 / 2 + logo.height1, 0);
						graphics.drawImage(logo.part3, 122,
								(320 - logo.height1) / 2 - logo.height2 / 2 + logo.height1, 0);
						break;
					}
					if ((logo.frameCounter > 18) && (logo.frameCounter < logo.phaseEnd)) {
						graphics.drawImage(logo.part2, 120 - logo.width2,
								(320 - logo.height1) / 2 - logo.height2 / 2 + logo.height1, 0);
						graphics.drawImage(logo.part3, 120,
								(320 - logo.height1) / 2 - logo.height2 / 2 + logo.height1, 0);
					}
					break;
				default:
					break;
				}
			}
			break;
		case 2:
			splashScreen.render(graphics);
			break;
		case 3:
			titleScreen.paint(graphics);
			break;
		case 4:
		case 10:
		case 13:
		case 15:
		// Field-like states draw the stage, weather, mask, flash, letterbox and map name, then
		// their own screen on top.
		case 25: {
			StageManager shownStage = stage;
			shownStage.prepareFrame();
			if (shownStage.timeline != null) {
				shownStage.timeline.paint(graphics);
			}
			shownStage.drawActors(graphics);
			shownStage.drawSprites(graphics);
			if (weather != null) {
				weather.renderAll(graphics);
			}
			if (masked) {
				graphics.setColor(0);
				graphics.fillRect(maskX, maskY, maskWidth, maskHeight);
			}
			// Flashes the screen with flashColor every flashInterval ticks while flashTicks counts
			// down. flashInterval must be nonzero whenever flashTicks is positive.
			if ((flashTicks > 0) && (--flashTicks % flashInterval == 0)) {
				graphics.setColor(flashColor);
				graphics.fillRect(0, 0, 240, 320);
			}
			drawLetterbox(graphics);
			if (mapName != null) {
				mapNameFont.drawString(graphics, mapName, 240, 0, Graphics.RIGHT, Graphics.TOP);
			}
			switch (screenState) {
			case 4:
				// The HUD shows only when no loading screen, speech, popup, subtitles, input lock
				// or menu lock is active.
				if (!loadingShown && ((speechBox == null) || (speechBox.isFinished()))
						&& ((messageQueue == null) || (messageQueue.isDone())) && (subtitles == null) && (!scriptBusy)
						&& (!menuLocked)) {
					drawSideSprites(graphics);
					graphics.drawImage(cornerImageLeft, 0, 320 - cornerImageLeft.getHeight(), 0);
					graphics.drawImage(cornerImageRight, 240 - cornerImageRight.getWidth(),
							320 - cornerImageRight.getHeight(), 0);
				}
				break;
			case 10:
				choiceMenu.paint(graphics);
				break;
			case 13:
				craftScreen.paint(graphics);
				break;
			case 15:
				shopMenu.paint(graphics);
				break;
			default:
				break;
			}
			break;
		}
		case 5:
			forgeScreen.paint(graphics);
			break;
		case 6:
			if (fightScreen != null) {
				fightScreen.paint(graphics);
			}
			break;
		case 7:
			skillsScreen.render(graphics);
			break;
		case 8:
			partyStatus.paint(graphics);
			break;
		case 9:
			equipmentScreen.paint(graphics);
			break;
		case 11:
			inventoryScreen.paint(graphics);
			break;
		case 12:
		case 21:
			questLog.render(graphics);
			break;
		case 14:
			mallScreen.paint(graphics);
			break;
		case 16:
			shopBuyScreen.paint(graphics);
			break;
		case 22:
			introScreen.paint(graphics);
			break;
		case 26:
			worldMap.paint(graphics);
			break;
		case 101:
			graphics.setColor(16777215);
			graphics.drawString(this.debugText, 0, 0, 0);
			break;
		default:
			break;
		}
		if ((clouds != null) && (screenState == 4)) {
			clouds.draw(graphics, stage.timeline.offsetX, stage.timeline.offsetY);
		}
		if (sunlight != null) {
			sunlight.glow.paint(graphics);
		}
		if (subtitles != null) {
			subtitles.paint(graphics);
		}
		if (overlayImage != null) {
			graphics.drawImage(overlayImage, 0, 0, 0);
		}
		if (loadingShown) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 240, 320);
			backgroundSprite.setAnimation(0, true);
			backgroundSprite.setPosition(120, 160);
			backgroundSprite.paint(graphics);
			graphics.setColor(0);
			// Each tip line is placed using the first line's width, and the block of lines is
			// centred vertically on y 130.
			for (int i = 0; i < tipLines.length; i++) {
				drawText(graphics, tipLines[i], (240 - Fonts.FONT.stringWidth(tipLines[0])) / 2,
						130 + (i - tipLines.length / 2) * lineHeight(), 0, 0);
			}
			int loadingX = (240 - loadingBar.getWidth()) / 2;
			// The sprite moves from x 16 at loadStep 0 to x 224 at 100; a loadStep of 50 puts it
			// at 120.
			loadingSprite.setPosition(16 + 208 * loadStep / 100, 240);
			loadingSprite.paint(graphics);
			loadingSprite.nextFrame();
			// At 100, with a prompt pending, a label replaces the bar; key -7 or a touch on that
			// corner confirms it.
			if ((continueAvailable) && (loadStep == 100)) {
				graphics.setColor(16777215);
				graphics.drawString("继续", 240 - 2 * Fonts.FONT.charWidth('跳') - 10,
						320 - Fonts.FONT.getHeight() - 10, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawImage(loadingBar, loadingX, 267, 0);
				graphics.drawImage(loadingDot, loadingX - 5 - loadingDot.getWidth(), 270, 0);
				graphics.drawImage(loadingDot, loadingX + 5 + loadingBar.getWidth(), 270, 0);
			}
		}
		if ((speechBox != null) && (!speechBox.isFinished()) && (screenState != 15)
				&& (screenState != 16)) {
			speechBox.render(graphics);
			if (speakerSprite != null) {
				speakerSprite.nextFrame();
				speakerSprite.paint(graphics);
			}
		}
		yesNoPanel.paint(graphics);
		if ((messageQueue != null) && (!loadingShown)) {
			messageQueue.paint(graphics);
		}
		if (textPanel != null) {
			textPanel.paint(graphics);
		}
		if ((messageBox != null) && (messageBox.isActive())) {
			messageBox.paint(graphics);
		}
		// The pause screen covers every other layer with two centred lines of text.
		if (screenState == 100) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(16776960);
			graphics.drawString("暂停", (240 - Fonts.FONT.stringWidth("暂停")) / 2, 160 - lineHeight() - 2, 0);
			graphics.drawString("确定键返回", (240 - Fonts.FONT.stringWidth("确定键返回")) / 2, 162, 0);
		}
	}

	/**
	 * Paints HUD animations 19 to 22 in turn with the same sprite.
	 */
	private void drawSideSprites(Graphics graphics) {
		if (screenState != 3) {
			hudSprite.setAnimation(19, false);
			hudSprite.paint(graphics);
			hudSprite.setAnimation(20, false);
			hudSprite.paint(graphics);
			hudSprite.setAnimation(21, false);
			hudSprite.paint(graphics);
			hudSprite.setAnimation(22, false);
			hudSprite.paint(graphics);
		}
	}

	/**
	 * Only records the key for run(), except in pause state, where the confirm key (-5) restores
	 * the volume and replays the forced or current track. The track plays once when paused on the
	 * logo, not at all when paused in the intro, and the game then returns to the saved screen.
	 */
	protected final void keyPressed(int keyCode) {
		lastKey = keyCode;
		keyInput = keyCode;
		releasedKey = 999;
		if ((screenState == 100) && (keyCode == -5)) {
			if ((volume = savedVolume) > 0 && savedScreen != 22) {
				int bgmId = currentBgmId;
				if (forcedBgmId != -1) {
					bgmId = forcedBgmId;
				}
				if (bgm != null) {
					bgm.stop();
					bgm = null;
				}
				(bgm = new MidiSong(new StringBuffer().append("/").append(Integer.toHexString(bgmId)).append(".mid")
						.toString(), "audio/midi")).setLoopCount(savedScreen == 0 ? 1 : -1);
				bgm.setVolume(volume * 20);
				bgm.play();
			}
			screenState = savedScreen;
			Actor player;
			if ((!scriptBusy) && (stage != null) && ((player = stage.getPlayer()) != null)) {
				player.setMode(0);
			}
			keyInput = 999;
			return;
		}
	}

	/**
	 * Maps number keys 2, 8, 4, 6 and 5 to the soft-key codes -1 to -5, so a release matches the
	 * code the player was walking with.
	 */
	protected final void keyReleased(int keyCode) {
		if (keyCode == Canvas.KEY_NUM2) {
			keyCode = -1;
		} else if (keyCode == Canvas.KEY_NUM8) {
			keyCode = -2;
		} else if (keyCode == Canvas.KEY_NUM4) {
			keyCode = -3;
		} else if (keyCode == Canvas.KEY_NUM6) {
			keyCode = -4;
		} else if (keyCode == Canvas.KEY_NUM5) {
			keyCode = -5;
		}
		releasedKey = keyCode;
	}

	/**
	 * Runs on the loop thread. A message box, subtitles, popup or speech box takes the key
	 * exclusively, in that order. The yes/no panel then sees the key, but does not stop the active
	 * screen from handling it as well.
	 */
	private void handleKeyInput(int keyCode) {
		if (keyCode == Canvas.KEY_NUM2) {
			keyCode = -1;
		} else if (keyCode == Canvas.KEY_NUM8) {
			keyCode = -2;
		} else if (keyCode == Canvas.KEY_NUM4) {
			keyCode = -3;
		} else if (keyCode == Canvas.KEY_NUM6) {
			keyCode = -4;
		} else if (keyCode == Canvas.KEY_NUM5) {
			keyCode = -5;
		}
		if (keyCode == 999) {
			return;
		}
		pendingKeyCode = keyCode;
		PurchaseScreen boxRef;
		if ((messageBox != null) && ((boxRef = messageBox).active)) {
			messageBox.onKeyPressed(keyCode);
			return;
		}
		if (subtitles != null) {
			subtitles.onKey(keyCode);
			return;
		}
		if ((messageQueue != null) && (!messageQueue.isDone())) {
			messageQueue.onKeyPressed(keyCode);
			return;
		}
		if ((speechBox != null) && (!speechBox.isFinished())) {
			speechBox.onKey(keyCode);
			// The portrait is released once the speech ends.
			if ((speechBox.isFinished()) && (speakerSprite != null)) {
				releaseSprite(speakerSprite, true);
				speakerSprite = null;
			}
			return;
		}
		if (yesNoPanel != null) {
			yesNoPanel.handleKey(keyCode);
		}
		// The label lets the direction and menu cases leave the whole state switch at once.
		screen: switch (screenState) {
		case 0:
			if (logoScreen != null) {
				return;
			}
			break;
		case 2:
			if (splashScreen != null) {
				splashScreen.onKeyPressed(keyCode);
				return;
			}
			break;
		case 3:
			if (titleScreen != null) {
				titleScreen.keyPressed(keyCode);
				return;
			}
			break;
		case 4: {
			// The loading screen takes every key; -7 at loadStep 100 dismisses a pending prompt.
			if (loadingShown) {
				if ((continueAvailable) && (loadStep == 100) && (keyCode == -7)) {
					continueAvailable = false;
					hideLoading();
				}
				return;
			}
			if (subtitles != null) {
				return;
			}
			if ((scriptBusy) && (simulatedKey == 999)) {
				return;
			}
			// The menu keys stop the stage and switch screens, but handling then continues to the
			// player checks below.
			if (!menuLocked) {
				if (keyCode == -6) {
					stage.stop();
					choiceMenu = new SelectionWheel();
					screenState = 10;
					stage.clearInput();
				} else if (keyCode == -7) {
					stage.stop();
					worldMap = new MenuScene();
					screenState = 26;
					stage.clearInput();
				}
			}
			Actor player;
			if ((player = stage.getPlayer()) == null) {
				return;
			}
			if (player.getWaitState() != -1) {
				return;
			}
			if (player.isBusy()) {
				return;
			}
			if (!player.isReady()) {
				return;
			}
			// Direction keys set facing: -1 or 2 to 0, -2 or 8 to 1, -3 or 4 to 2, -4 or 6 to 3.
			// The pound key opens the quest log, star the message box and 0 the save screen.
			switch (keyCode) {
			case -5:
			case Canvas.KEY_NUM5:
				stage.interact();
				break screen;
			case -4:
			case Canvas.KEY_NUM6:
				player.setMode(walkMode);
				player.setDirection(3);
				break;
			case -3:
			case Canvas.KEY_NUM4:
				player.setMode(walkMode);
				player.setDirection(2);
				break screen;
			case -2:
			case Canvas.KEY_NUM8:
				player.setMode(walkMode);
				player.setDirection(1);
				break screen;
			case -1:
			case Canvas.KEY_NUM2:
				player.setMode(walkMode);
				player.setDirection(0);
				break screen;
			case Canvas.KEY_POUND:
				if (!menuLocked) {
					questLog = new RankScreen();
					screenState = 21;
					fromMenu = true;
					stage.clearInput();
					break screen;
				}
				break;
			case Canvas.KEY_STAR:
				if (!menuLocked) {
					messageBox.setActive(true);
					PurchaseScreen messageRef = messageBox;
					messageRef.itemType = 0;
					break screen;
				}
				break;
			case Canvas.KEY_NUM0:
				if (!menuLocked) {
					(craftScreen = new CraftScreen()).openSaveScreen();
					screenState = 13;
					fromMenu = true;
					stage.clearInput();
					break screen;
				}
				break;
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM9:
				break screen;
			default:
				break;
			}
			return;
		}
		case 5:
			if ((scriptBusy) && (simulatedKey == 999)) {
				return;
			}
			forgeScreen.keyPressed(keyCode);
			// Leaving a sub-screen returns to the choice menu in state 10.
			if (forgeScreen.isFinished()) {
				forgeScreen.dispose();
				forgeScreen = null;
				screenState = 10;
				return;
			}
			break;
		case 6:
			if (fightScreen != null) {
				GameContext.handleKey(keyCode);
			}
			break;
		case 7:
			skillsScreen.handleKey(keyCode);
			if (skillsScreen.isFinished()) {
				skillsScreen.dispose();
				skillsScreen = null;
				screenState = 10;
				return;
			}
			break;
		case 8:
			partyStatus.onKeyPressed(keyCode);
			if (partyStatus.isFinished()) {
				partyStatus.unload();
				partyStatus = null;
				screenState = 10;
				return;
			}
			break;
		case 9:
			if ((scriptBusy) && (simulatedKey == 999)) {
				return;
			}
			equipmentScreen.onKey(keyCode);
			if (equipmentScreen.isExitRequested()) {
				equipmentScreen.releaseImages();
				equipmentScreen = null;
				screenState = 10;
				return;
			}
			break;
		case 10:
			if ((scriptBusy) && (simulatedKey == 999)) {
				return;
			}
			// Keys go to the wheel only while it is idle. Confirm opens the selected screen, and a
			// wheel that has closed returns to the field.
			if (choiceMenu.isIdle()) {
				choiceMenu.onKey(keyCode);
				switch (keyCode) {
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					switch (choiceMenu.getSelected()) {
					case 0:
						skillsScreen = new ShopScreen3();
						screenState = 7;
						break;
					case 1:
						inventoryScreen = new InventoryScreen(0);
						screenState = 11;
						break;
					case 2:
						craftScreen = new CraftScreen();
						screenState = 13;
						break;
					case 3:
						equipmentScreen = new EquipmentScreen();
						screenState = 9;
						break;
					case 4:
						forgeScreen = new ForgeScreen();
						screenState = 5;
						break;
					case 5:
						questLog = new RankScreen();
						screenState = 12;
						break;
					case 6:
						partyStatus = new CharacterMenu();
						screenState = 8;
						break;
					case 7:
						mallScreen = new ShopScreen();
						screenState = 14;
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				if (choiceMenu.isChosen()) {
					choiceMenu.dispose();
					choiceMenu = null;
					screenState = 4;
					stage.resume();
					return;
				}
			}
			break;
		case 11:
			if ((scriptBusy) && (simulatedKey == 999)) {
				return;
			}
			inventoryScreen.handleKey(keyCode);
			// Back from the inventory goes to the shop menu when the inventory asked to exit, to
			// the field when it was opened from the field, and otherwise to the choice menu.
			if (inventoryScreen.isBackRequested()) {
				if (inventoryScreen.isExitRequested()) {
					inventoryScreen.dispose();
					inventoryScreen = null;
					shopMenu = new MainMenu(worldId, shopType);
					screenState = 15;
					return;
				}
				inventoryScreen.dispose();
				inventoryScreen = null;
				if (fromMenu) {
					screenState = 4;
					resumeStage();
					fromMenu = false;
					return;
				}
				screenState = 10;
				return;
			}
			break;
		case 12:
			questLog.onKeyPressed(keyCode);
			if (questLog.isFinished()) {
				questLog.unload();
				questLog = null;
				screenState = 10;
				return;
			}
			break;
		case 13:
			craftScreen.handleKey(keyCode);
			if (craftScreen.isExitRequested()) {
				craftScreen.release();
				craftScreen = null;
				if (fromMenu) {
					screenState = 4;
					resumeStage();
					fromMenu = false;
					return;
				}
				screenState = 10;
				return;
			}
			break;
		case 14:
			mallScreen.handleKey(keyCode);
			if (mallScreen.isExitRequested()) {
				mallScreen.release();
				mallScreen = null;
				if (fromMenu) {
					screenState = 4;
					resumeStage();
					fromMenu = false;
					return;
				}
				screenState = 10;
				return;
			}
			break;
		case 15:
			// In the shop menu, exit returns to the field, the first choice opens the inventory in
			// mode 1 and the second opens the buy screen.
			shopMenu.onKey(keyCode);
			if (shopMenu.getExitRequested()) {
				shopMenu.release();
				shopMenu = null;
				screenState = 4;
				return;
			}
			if (shopMenu.getFirstChosen()) {
				shopMenu.release();
				shopMenu = null;
				inventoryScreen = new InventoryScreen(1);
				screenState = 11;
				return;
			}
			if (shopMenu.getSecondChosen()) {
				shopMenu.release();
				shopMenu = null;
				shopBuyScreen = new ShopScreen2(worldId, shopType);
				screenState = 16;
				return;
			}
			break;
		case 16:
			shopBuyScreen.handleKey(keyCode);
			if (shopBuyScreen.isExitRequested()) {
				shopBuyScreen.dispose();
				shopBuyScreen = null;
				shopMenu = new MainMenu(worldId, shopType);
				screenState = 15;
				return;
			}
			break;
		case 21:
			questLog.onKeyPressed(keyCode);
			if (questLog.isFinished()) {
				questLog.unload();
				questLog = null;
				if (fromMenu) {
					screenState = 4;
					resumeStage();
					fromMenu = false;
				} else {
					screenState = 4;
				}
				stage.clearInput();
				stage.resume();
				return;
			}
			break;
		case 22:
			if (introScreen != null) {
				introScreen.onKey(keyCode);
				return;
			}
			break;
		case 26:
			worldMap.onKey(keyCode);
			if (worldMap.isCloseRequested()) {
				worldMap.release();
				worldMap = null;
				screenState = 4;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Order per tick: input, release handling, ending and stage-change requests, scripts, logic,
	 * then repaint. The sleep pads each tick to about 100 ms, with a minimum of 1 ms, so 30 ms of
	 * work sleeps 70.
	 */
	public final void run() {
		while (true) {
			long startMillis = System.currentTimeMillis();
			handleKeyInput(keyInput);
			int keyValue = releasedKey;
			switch (screenState) {
			// A release stops the player only if it matches the facing direction, so releasing
			// another key after turning doesn't stop the walk.
			case 4: {
				Actor actor = stage.getPlayer();
				if ((!loadingShown) && (actor != null) && (actor.getWaitState() == -1) && (subtitles == null)
						&& (!actor.isBusy()) && (actor.isReady()) && (!scriptBusy)) {
					switch (keyValue) {
					case -4:
					case Canvas.KEY_NUM6:
						if (actor.getDirection() == 3) {
							actor.setMode(0);
							lastKey = 9999;
						}
						break;
					case -3:
					case Canvas.KEY_NUM4:
						if (actor.getDirection() == 2) {
							actor.setMode(0);
							lastKey = 9999;
						}
						break;
					case -2:
					case Canvas.KEY_NUM8:
						if (actor.getDirection() == 1) {
							actor.setMode(0);
							lastKey = 9999;
						}
						break;
					case -1:
					case Canvas.KEY_NUM2:
						if (actor.getDirection() == 0) {
							actor.setMode(0);
							lastKey = 9999;
						}
						break;
					default:
						break;
					}
				}
				break;
			}
			default:
				break;
			}
			keyInput = 999;
			releasedKey = 999;
			// An ending request shows the loading screen and starts the teardown in state 24.
			if (endingRequested) {
				showLoading();
				loadStep = 0;
				screenState = 24;
				endingRequested = false;
			}
			// Waiting for an empty script list lets the changeState script finish on the old
			// stage. Then the new stage is loaded, the player is placed and faced, stage-bound
			// effects are cleared and the map name is reset.
			if ((scripts.isEmpty()) && (stateChangeRequested)) {
				overlayImage = null;
				stage.load(readResourceBytes(
						new StringBuffer().append("/").append(Integer.toHexString(stageId)).append(".stgx").toString()),
						metaInfo);
				Actor actor;
				if ((actor = stage.getPlayer()) != null) {
					actor.setMode(0);
					lastKey = 9999;
					stage.setActorPosition(playerId, spawnPos);
					stage.setActorDirection(playerId, spawnDirection);
					actor.setAttr(14, 0);
				}
				stateChangeRequested = false;
				lastKey = 9999;
				sunlight = null;
				clouds = null;
				transitionOffset = 0;
				mapName = null;
				scriptPaused = false;
			}
			// Scripts run before logic, so a command's effects are drawn in the same frame.
			updateScripts();
			updateLogic();
			repaint();
			try {
				Thread.sleep(Math.max(1L, 100L - (System.currentTimeMillis() - startMillis)));
			} catch (InterruptedException e) {
			}
		}
	}

	public static String toHex(int value) {
		return Integer.toHexString(value);
	}

	/**
	 * Drops every cached image and sprite reference without counting down; this happens whenever
	 * the game falls back to the title or the ending.
	 */
	private static void clearCaches() {
		for (int i = 0; i < 120; i++) {
			cachedImageKeys[i] = null;
			cachedImages[i] = null;
			imageRefCounts[i] = 0;
			imageLoaded[i] = false;
		}
		for (int i = 0; i < 120; i++) {
			cachedSpriteKeys[i] = null;
			cachedSprites[i] = null;
			spriteRefCounts[i] = 0;
		}
	}

	/**
	 * Matches by identity. The count drops on each call, and with release true a count at or below
	 * zero frees the slot; an image not in the cache is ignored.
	 */
	public static void releaseImage(Image image, boolean release) {
		for (int i = 0; i < cachedImages.length; i++) {
			if (image == cachedImages[i]) {
				imageRefCounts[i] -= 1;
				if ((imageRefCounts[i] <= 0) && (release)) {
					cachedImageKeys[i] = null;
					cachedImages[i] = null;
					imageRefCounts[i] = 0;
					imageLoaded[i] = false;
					return;
				}
				return;
			}
		}
	}

	/**
	 * Builds a grey copy with alpha: pure white and pure black pixels become transparent white,
	 * and the others take a grey from weights 77, 151 and 28 out of 256, so pure red 255 gives 76.
	 * Reuse requires a slot marked loaded.
	 */
	public static Image loadGrayImage(String name) {
		String key = name.toLowerCase();
		for (int i = 0; i < cachedImageKeys.length; i++) {
			if ((cachedImageKeys[i] != null) && (key.compareTo(cachedImageKeys[i]) == 0) && (imageLoaded[i])) {
				imageRefCounts[i] += 1;
				return cachedImages[i];
			}
		}
		for (int i = 0; i < cachedImageKeys.length; i++) {
			if (cachedImageKeys[i] == null) {
				cachedImageKeys[i] = key;
				imageRefCounts[i] = 1;
				imageLoaded[i] = true;
				Image image;
				int[] pixels = new int[(image = createImageSafe(name)).getWidth() * image.getHeight()];
				image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
				for (int p = 0; p < pixels.length; p++) {
					if (((pixels[p] & 0xFFFFFF) != 16777215) && ((pixels[p] & 0xFFFFFF) != 0)) {
						// luminance from weighted RGB
						int gray = ((pixels[p] >> 16 & 0xFF) * 77 + (pixels[p] >> 8 & 0xFF) * 151
								+ (pixels[p] & 0xFF) * 28) >> 8;
						pixels[p] = (gray << 16 & 0xFFFFFF | gray << 8 & 0xFFFF | gray & 0xFF);
						pixels[p] |= 0xFF000000;
					} else {
						pixels[p] = 16777215;
					}
				}
				cachedImages[i] = Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
				return cachedImages[i];
			}
		}
		return null;
	}

	/**
	 * Lookup ignores case, and a hit raises the count and shares the image. A failed createImage
	 * stores null in the slot, and a full cache returns null.
	 */
	public static Image loadImage(String name) {
		String key = name.toLowerCase();
		for (int i = 0; i < cachedImageKeys.length; i++) {
			if ((cachedImageKeys[i] != null) && (key.compareTo(cachedImageKeys[i]) == 0)) {
				imageRefCounts[i] += 1;
				return cachedImages[i];
			}
		}
		for (int i = 0; i < cachedImageKeys.length; i++) {
			if (cachedImageKeys[i] == null) {
				cachedImageKeys[i] = key;
				imageRefCounts[i] = 1;
				cachedImages[i] = createImageSafe(name);
				return cachedImages[i];
			}
		}
		return null;
	}

	/**
	 * On a miss, the path is stored and parsed into a new template; a full cache returns null.
	 */
	public static Sprite loadSprite(String name) {
		String key = name.toLowerCase();
		for (int i = 0; i < cachedSpriteKeys.length; i++) {
			if ((cachedSpriteKeys[i] != null) && (key.compareTo(cachedSpriteKeys[i]) == 0)) {
				spriteRefCounts[i] += 1;
				return cachedSprites[i];
			}
		}
		for (int i = 0; i < cachedSpriteKeys.length; i++) {
			if (cachedSpriteKeys[i] == null) {
				cachedSpriteKeys[i] = name;
				spriteRefCounts[i] = 1;
				cachedSprites[i] = new Sprite(name);
				return cachedSprites[i];
			}
		}
		return null;
	}

	/**
	 * Besides counting the template down, each call also releases the sprite's image once, with
	 * release true.
	 */
	public static void releaseSprite(Sprite sprite, boolean release) {
		for (int i = 0; i < cachedSpriteKeys.length; i++) {
			if ((cachedSpriteKeys[i] != null) && (sprite.spriteKey.equals(cachedSpriteKeys[i]))) {
				spriteRefCounts[i] -= 1;
				releaseImage(sprite.image, true);
				if (spriteRefCounts[i] > 0) {
					return;
				}
				cachedSpriteKeys[i] = null;
				cachedSprites[i] = null;
				spriteRefCounts[i] = 0;
				return;
			}
		}
	}

	/**
	 * Returns null, and logs the path, when the resource can't be read.
	 */
	private static Image createImageSafe(String name) {
		Image image = null;
		try {
			image = Image.createImage(name);
		} catch (IOException e) {
			System.out.println(new StringBuffer().append(name).append(" = null").toString());
		}
		return image;
	}

	/**
	 * Reads a resource through GameState one byte at a time; any failure is logged and returns
	 * null.
	 */
	public static byte[] readResourceBytes(String name) {
		InputStream stream = null;
		ByteArrayOutputStream buffer = null;
		try {
			stream = GameState.openResource(name);
			buffer = new ByteArrayOutputStream();
			int read;
			while ((read = stream.read()) != -1) {
				buffer.write(read);
			}
			return buffer.toByteArray();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("==").append(e).toString());
			return null;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
			}
			try {
				if (buffer != null) {
					buffer.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Makes sure each of the three stores has a record 1 holding false, the empty-slot marker,
	 * because saveSlot only overwrites record 1.
	 */
	private static void initSaveSlots() {
		for (int i = 0; i < 3; i++) {
			try {
				RecordStore store;
				if ((store = RecordStore.openRecordStore(new StringBuffer().append("xjwq").append(i).toString(), true))
						.getNumRecords() > 0) {
					store.closeRecordStore();
				} else {
					store.closeRecordStore();
					RecordStore.deleteRecordStore(new StringBuffer().append("xjwq").append(i).toString());
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					DataOutputStream out;
					(out = new DataOutputStream(stream)).writeBoolean(false);
					byte[] bytes = stream.toByteArray();
					RecordStore created;
					(created = RecordStore.openRecordStore(new StringBuffer().append("xjwq").append(i).toString(), true))
							.addRecord(bytes, 0, bytes.length);
					created.closeRecordStore();
					stream.close();
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Skips the five date ints after the flag and reads the map name. Returns null for a nameless
	 * save, "" for an empty slot, and whatever was read so far on an error.
	 */
	public static String readSlotName(int slot) {
		if ((slot < 0) || (slot > 2)) {
			return null;
		}
		String name = "";
		try {
			RecordStore store;
			byte[] record = (store = RecordStore.openRecordStore(new StringBuffer().append("xjwq").append(slot).toString(), true))
					.getRecord(1);
			ByteArrayInputStream stream = new ByteArrayInputStream(record);
			DataInputStream in;
			if ((in = new DataInputStream(stream)).readBoolean()) {
				for (int i = 0; i < 5; i++) {
					in.readInt();
				}
				int length;
				if ((length = in.readInt()) == 0) {
					name = null;
				} else {
					for (int i = 0; i < length; i++) {
						name = new StringBuffer().append(name).append(in.readChar()).toString();
					}
				}
			}
			in.close();
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return name;
	}

	/**
	 * Returns the five date ints and the name length, six ints in all, or null for an empty slot
	 * or on any error.
	 */
	public static int[] readSlotStats(int slot) {
		if ((slot < 0) || (slot > 2)) {
			return null;
		}
		int[] stats = null;
		try {
			RecordStore store;
			byte[] record = (store = RecordStore
					.openRecordStore(new StringBuffer().append("xjwq").append(slot).toString(), true)).getRecord(1);
			ByteArrayInputStream stream = new ByteArrayInputStream(record);
			DataInputStream in;
			if ((in = new DataInputStream(stream)).readBoolean()) {
				stats = new int[6];
				for (int i = 0; i < stats.length; i++) {
					stats[i] = in.readInt();
				}
			}
			in.close();
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return stats;
	}

	/**
	 * Deletes and recreates "openall", so that record 1 again holds the current allOpened.
	 */
	public static void resetGlobalSave() {
		try {
			RecordStore store;
			(store = RecordStore.openRecordStore("openall", true)).closeRecordStore();
			RecordStore.deleteRecordStore("openall");
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream stream1;
			(stream1 = new DataOutputStream(stream)).writeBoolean(allOpened);
			byte[] bytes = stream.toByteArray();
			RecordStore store1;
			(store1 = RecordStore.openRecordStore("openall", true)).addRecord(bytes, 0, bytes.length);
			store1.closeRecordStore();
			stream.close();
			stream1.close();
			return;
		} catch (Exception e) {
			Exception e1 = e;
			e.printStackTrace();
		}
	}

	/**
	 * Record layout, in order: a flag (true), year, month, day, hour, minute, the map name as
	 * length plus chars, main quest, unlocked ids, coins, party, then per hero its stat block, skills
	 * and 6 equipment slots, then 520 inventory slots, the flags, counters, stage, player, actor
	 * and camera, points and the bonus flag. loadSlot and readSlotName/readSlotStats read it back
	 * in this same order.
	 */
	public static void saveSlot(int slot) {
		if ((slot < 0) || (slot > 2)) {
			return;
		}
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(stream)).writeBoolean(true);
			Calendar now = Calendar.getInstance();
			// Calendar fields 1, 2, 5, 11 and 12 are year, month, day, hour and minute; the month
			// is 0-based, hence the +1.
			out.writeInt(now.get(1));
			out.writeInt(now.get(2) + 1);
			out.writeInt(now.get(5));
			out.writeInt(now.get(11));
			out.writeInt(now.get(12));
			if (mapName != null) {
				out.writeInt(mapName.length());
				for (int i = 0; i < mapName.length(); i++) {
					out.writeChar(mapName.charAt(i));
				}
			} else {
				out.writeInt(0);
			}
			out.writeInt(mainQuest);
			out.writeInt(unlockedIds.size());
			for (int i = 0; i < unlockedIds.size(); i++) {
				out.writeInt(((Integer) unlockedIds.elementAt(i)).intValue());
			}
			out.writeInt(coins);
			out.writeInt(partySize);
			for (int i = 0; i < partySize; i++) {
				out.writeInt(partyIndices[i]);
			}
			for (int i = 0; i < heroes.length; i++) {
				int[] heroStats = heroes[i].toArray();
				for (int j = 0; j < heroStats.length; j++) {
					out.writeInt(heroStats[j]);
				}
				out.writeInt(heroes[i].skillCount());
				for (int j = 0; j < heroes[i].skillCount(); j++) {
					Skill skill = heroes[i].getSkillAt(j);
					out.writeInt(skill.getId());
					int[] skillData = skill.getLevelState();
					for (int k = 0; k < skillData.length; k++) {
						out.writeInt(skillData[k]);
					}
				}
				for (int j = 0; j < 6; j++) {
					Item slotItem;
					if ((slotItem = heroes[i].getEquipment(j)) == null) {
						// -2 marks an empty equipment slot, and an id of -1 is followed by that
						// item's stats.
						out.writeInt(-2);
					} else {
						out.writeInt(slotItem.getId());
						if (slotItem.getId() == -1) {
							int[] itemStats = slotItem.getStats();
							for (int k = 0; k < itemStats.length; k++) {
								out.writeInt(itemStats[k]);
							}
						}
					}
				}
			}
			// The 520 inventory slots use the same scheme, with each item's count written after
			// it.
			for (int i = 0; i < 520; i++) {
				Item invItem;
				if ((invItem = (Item) inventory.slots[i]) == null) {
					out.writeInt(-2);
				} else {
					out.writeInt(invItem.getId());
					if (invItem.getId() == -1) {
						int[] itemStats = invItem.getStats();
						for (int k = 0; k < itemStats.length; k++) {
							out.writeInt(itemStats[k]);
						}
					}
					out.writeInt(inventory.counts[i]);
				}
			}
			for (int i = 0; i < flags.length; i++) {
				out.writeBoolean(flags[i]);
			}
			for (int i = 0; i < counters.length; i++) {
				out.writeInt(counters[i]);
			}
			out.writeInt(stageId);
			out.writeInt(playerId);
			out.writeInt(stage.getPlayer().getGraphicsId());
			out.writeInt(stage.getPlayer().getType());
			int[] actorState = stage.getPlayer().getState();
			for (int i = 0; i < actorState.length; i++) {
				out.writeInt(actorState[i]);
			}
			int[] cameraPos = new int[3];
			if (stage.cameraTarget == null) {
				cameraPos[0] = -1;
			} else {
				cameraPos[0] = stage.cameraTarget.getId();
			}
			cameraPos[1] = stage.cameraX;
			cameraPos[2] = stage.cameraY;
			for (int i = 0; i < cameraPos.length; i++) {
				out.writeInt(cameraPos[i]);
			}
			out.writeInt(points);
			out.writeBoolean(bonusFlag);
			byte[] bytes = stream.toByteArray();
			RecordStore store;
			// Record 1 (initSaveSlots made it) is overwritten in place, so it is always the current
			// save, and a write that fails leaves the old save there.
			(store = RecordStore.openRecordStore(new StringBuffer().append("xjwq").append(slot).toString(), true))
					.setRecord(1, bytes, 0, bytes.length);
			store.closeRecordStore();
			stream.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void loadSlot(int slot) {
		if ((slot < 0) || (slot > 2)) {
			return;
		}
		// Stops the weather and the letterbox, and marks the music to restart, before reading
		// anything.
		musicStarted = false;
		stopWeather();
		transitionIn = false;
		transitionOffset = 0;
		transitioning = false;
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(new StringBuffer().append("xjwq").append(slot).toString(), true))
					.getNumRecords() <= 0) {
				store.closeRecordStore();
				return;
			}
			byte[] record = store.getRecord(1);
			ByteArrayInputStream stream = new ByteArrayInputStream(record);
			DataInputStream in;
			(in = new DataInputStream(stream)).readBoolean();
			in.readInt();
			in.readInt();
			in.readInt();
			in.readInt();
			in.readInt();
			int nameLength;
			if ((nameLength = in.readInt()) == 0) {
				mapName = null;
			} else {
				mapName = "";
			}
			for (int i = 0; i < nameLength; i++) {
				mapName = new StringBuffer().append(mapName).append(in.readChar()).toString();
			}
			// resetParty runs before the party fields are read, so the loaded values replace fresh
			// defaults.
			resetParty();
			inventory.clear();
			if (metaInfo == null) {
				metaInfo = new RecordTable(readResourceBytes("/metainfo.dat"));
			}
			if (stage != null) {
				stage.reset(true);
			}
			if (scripts == null) {
				scripts = new Vector(40, 2);
			}
			mainQuest = in.readInt();
			unlockedIds.removeAllElements();
			int unlockedCount = in.readInt();
			for (int i = 0; i < unlockedCount; i++) {
				unlockedIds.addElement(new Integer(in.readInt()));
			}
			coins = in.readInt();
			partySize = in.readInt();
			for (int i = 0; i < partySize; i++) {
				partyIndices[i] = in.readInt();
			}
			for (int i = 0; i < heroes.length; i++) {
				// Restore assumes a 40-int stat block and 2 ints per skill, matching what
				// toArray and getLevelState wrote. A mismatch shifts every field that follows.
				int[] stats = new int[40];
				for (int j = 0; j < stats.length; j++) {
					stats[j] = in.readInt();
				}
				heroes[i].restoreState(stats);
				heroes[i].clearMoves();
				int moveCount = in.readInt();
				for (int j = 0; j < moveCount; j++) {
					int skillId = in.readInt();
					heroes[i].addSkill(skillId);
					int[] skillData = new int[2];
					for (int k = 0; k < 2; k++) {
						skillData[k] = in.readInt();
					}
					heroes[i].getSkill(skillId).setLevelState(skillData);
				}
				for (int j = 0; j < 6; j++) {
					int slotId = in.readInt();
					Item slotItem = null;
					if (slotId != -2) {
						slotItem = new Item(slotId);
						if (slotId == -1) {
							// Custom items are read back with 35 stats each, so getStats must have
							// written 35 for the fields after them to line up.
							int[] itemStats = new int[35];
							for (int k = 0; k < 35; k++) {
								itemStats[k] = in.readInt();
							}
							slotItem.setStats(itemStats);
						}
					}
					heroes[i].setEquipment(j, slotItem);
				}
			}
			for (int i = 0; i < 520; i++) {
				int itemId = in.readInt();
				Item invItem = null;
				int count = 0;
				if (itemId != -2) {
					invItem = new Item(itemId);
					if (itemId == -1) {
						int[] itemStats = new int[35];
						for (int k = 0; k < itemStats.length; k++) {
							itemStats[k] = in.readInt();
						}
						invItem.setStats(itemStats);
					}
					count = in.readInt();
				}
				inventory.slots[i] = invItem;
				inventory.counts[i] = count;
			}
			for (int i = 0; i < flags.length; i++) {
				flags[i] = in.readBoolean();
			}
			for (int i = 0; i < counters.length; i++) {
				counters[i] = in.readInt();
			}
			stageId = in.readInt();
			if (metaInfo == null) {
				metaInfo = new RecordTable(readResourceBytes("/metainfo.dat"));
			}
			// When no stage exists yet, as after returning to the title, one is built; otherwise
			// the current stage is reloaded.
			if (stage == null) {
				stage = new StageManager(
						readResourceBytes(new StringBuffer().append("/").append(Integer.toHexString(stageId))
								.append(".stgx").toString()),
						metaInfo);
			} else {
				stage.load(readResourceBytes(new StringBuffer().append("/").append(Integer.toHexString(stageId))
						.append(".stgx").toString()), metaInfo);
			}
			playerId = in.readInt();
			int graphicsId = in.readInt();
			int actorType = in.readInt();
			Actor restored;
			(restored = new Actor(actorType, stage)).setGraphicsId(graphicsId);
			int[] actorState = new int[15];
			for (int i = 0; i < actorState.length; i++) {
				actorState[i] = in.readInt();
			}
			restored.setState(actorState);
			stage.actors.addElement(restored);
			int[] camPos = new int[3];
			for (int i = 0; i < camPos.length; i++) {
				camPos[i] = in.readInt();
			}
			points = in.readInt();
			bonusFlag = in.readBoolean();
			// -1 means no camera target.
			if (camPos[0] == -1) {
				stage.cameraTarget = null;
			} else {
				stage.setCameraTarget(camPos[0]);
			}
			stage.cameraX = camPos[1];
			stage.cameraY = camPos[2];
			stage.start();
			in.close();
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits on separator, but only while the separator is found after index 0: "1|2|3" gives
	 * three parts, while "|a" stays a single part.
	 */
	public static String[] splitString(String text, char separator) {
		Vector parts = new Vector();
		int sepIndex;
		while ((sepIndex = text.indexOf(separator)) > 0) {
			parts.addElement(text.substring(0, sepIndex));
			text = text.substring(sepIndex + 1);
		}
		parts.addElement(text);
		String[] result = new String[parts.size()];
		for (int i = 0; i < parts.size(); i++) {
			result[i] = ((String) parts.elementAt(i));
		}
		parts.removeAllElements();
		return result;
	}

	/**
	 * Fills an opaque image; for an alpha under 256, the image is rebuilt with that alpha in every
	 * pixel, so 127 over black gives 0x7F000000.
	 */
	public static Image createColorImage(int color, int width, int height, int alpha) {
		Image image;
		Graphics graphics;
		(graphics = (image = Image.createImage(width, height)).getGraphics()).setColor(color);
		graphics.fillRect(0, 0, width, height);
		if (alpha < 256) {
			int[] pixels = new int[width * height];
			image.getRGB(pixels, 0, width, 0, 0, width, height);
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = (alpha << 24 | pixels[i] & 0xFFFFFF);
			}
			image = Image.createRGBImage(pixels, width, height, true);
		}
		return image;
	}

	/**
	 * Draws the text four times at one-pixel offsets in black, then once on top in color.
	 */
	public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int color, int unused, int anchor) {
		graphics.setColor(0);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int extra) {
		graphics.drawString(text, x, y, anchor | extra);
	}

	public static int bytesToInt(byte[] bytes) {
		// Little-endian, lowest byte first; the top byte keeps its sign, so {1,0,0,0x80} gives
		// 0x80000001.
		return bytes[0] & 0xFF | bytes[1] << 8 & 0xFFFF | bytes[2] << 16 & 0xFFFFFF | bytes[3] << 24;
	}

	public static int bytesToShort(byte[] bytes) {
		// Unsigned 16-bit little-endian: {0x34,0x12} gives 0x1234.
		return bytes[0] & 0xFF | bytes[1] << 8 & 0xFFFF;
	}

	public static int lineHeight() {
		return Fonts.FONT.getHeight();
	}

	/**
	 * Breaks a line when a character would push it past maxWidth, or at '\n' or '|', which are
	 * dropped; a character that overflows starts the next line. "ab|cd" gives "ab" and "cd".
	 */
	public static String[] wrapText(String text, int maxWidth) {
		int lineStart = 0;
		int lastBreak = 0;
		int lineWidth = 0;
		Vector lines = new Vector(90);
		for (int i = 0; i < text.length(); i++) {
			if (((lineWidth += Fonts.FONT.charWidth(text.charAt(i))) > maxWidth)
					|| (text.charAt(i) == '\n') || (text.charAt(i) == '|')) {
				lastBreak = i;
				lines.addElement(new String(text.substring(lineStart, lastBreak)));
				lineStart = i;
				if ((text.charAt(i) == '\n') || (text.charAt(i) == '|')) {
					lineStart++;
				}
				if ((text.charAt(i) == '\n') || (text.charAt(i) == '|')) {
					lineWidth = 0;
				} else {
					lineWidth = Fonts.FONT.charWidth(text.charAt(i));
				}
			}
		}
		if (lastBreak < text.length()) {
			if ((text.charAt(lastBreak) == '\n') || (text.charAt(lastBreak) == '|')) {
				lastBreak++;
			}
			lines.addElement(new String(text.substring(lastBreak, text.length())));
		}
		String[] result = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			result[i] = ((String) lines.elementAt(i));
		}
		return result;
	}

	/**
	 * Fills the rectangle with one fixed ARGB value through drawRGB, with alpha processing on.
	 */
	public static void fillTranslucentRect(Graphics graphics, int x, int y, int width, int height, int unused) {
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = -2146750144;
		}
		graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
	}

	/**
	 * Touch counterpart of handleKeyInput, run on the UI thread. Any touch resumes from pause, the
	 * overlays consume touches in the same order as keys, and screen regions stand in for keys.
	 */
	protected final void pointerPressed(int x, int y) {
		touchX = x;
		touchY = y;
		touchReleased = false;
		touchDown = true;
		if ((screenState == 100) && (touchDown)) {
			if ((volume = savedVolume) > 0 && savedScreen != 22) {
				int bgmId = currentBgmId;
				if (forcedBgmId != -1) {
					bgmId = forcedBgmId;
				}
				if (bgm != null) {
					bgm.stop();
					bgm = null;
				}
				(bgm = new MidiSong(new StringBuffer().append("/").append(Integer.toHexString(bgmId)).append(".mid")
						.toString(), "audio/midi")).setLoopCount(savedScreen == 0 ? 1 : -1);
				bgm.setVolume(volume * 20);
				bgm.play();
			}
			screenState = savedScreen;
			return;
		}
		if ((messageBox != null) && (messageBox.isActive())) {
			messageBox.onPointerPressed();
			return;
		}
		if (subtitles != null) {
			subtitles.onPointer();
			return;
		}
		if ((messageQueue != null) && (!messageQueue.isDone())) {
			messageQueue.dismiss();
			return;
		}
		if ((speechBox != null) && (!speechBox.isFinished())) {
			// A touch pages the speech text only after the box has finished opening, at step 4.
			if (speechBox.openStep >= 4) {
				speechBox.text.nextPage();
				if (speechBox.text.isDone()) {
					speechBox.finished = true;
					speechBox.text = null;
				}
			}
			if ((speechBox.isFinished()) && (speakerSprite != null)) {
				releaseSprite(speakerSprite, true);
				speakerSprite = null;
			}
			return;
		}
		yesNoPanel.handlePointer();
		switch (screenState) {
		case 0:
			if (logoScreen != null) {
				return;
			}
			break;
		case 2:
			if (splashScreen != null) {
				TutorialScene splash;
				if ((splash = splashScreen).phase == 1) {
					// On the splash choice, the left region turns sound on at volume 2 and the
					// right one mutes; either one sets the title track.
					if ((touchDown) && (hitTest(0, 300, 35, 20))) {
						volume = 2;
						setBgmId(67108864);
						splash.choice = 1;
						break;
					}
					if ((touchDown) && (hitTest(205, 300, 35, 20))) {
						volume = 0;
						setBgmId(67108864);
						splash.choice = 2;
					}
				}
				return;
			}
			break;
		case 3:
			if (titleScreen != null) {
				titleScreen.pointerPressed();
				return;
			}
			break;
		case 4:
			if (loadingShown) {
				if ((continueAvailable) && (loadStep == 100) && (touchDown) && (hitTest(205, 290, 35, 30))) {
					continueAvailable = false;
					hideLoading();
				}
				return;
			}
			if (subtitles != null) {
				return;
			}
			if ((scriptBusy) && (simulatedKey == 999)) {
				return;
			}
			if ((!menuLocked) && (touchDown) && (hitTest(0, 300, 35, 20))) {
				stage.stop();
				choiceMenu = new SelectionWheel();
				screenState = 10;
			} else if ((!menuLocked) && (touchDown) && (hitTest(205, 300, 35, 20))) {
				stage.stop();
				worldMap = new MenuScene();
				screenState = 26;
				stage.clearInput();
			}
			Actor player;
			if ((player = stage.getPlayer()) == null) {
				return;
			}
			if (player.getWaitState() != -1) {
				return;
			}
			if (player.isBusy()) {
				return;
			}
			if (!player.isReady()) {
				return;
			}
			// The pad regions queue direction presses through keyPressed, which are handled on the
			// next tick; the fire region interacts at once.
			if ((touchDown) && (hitTest(44, 186, 26, 31))) {
				keyPressed(-1);
				keyLeft = 6;
			} else if ((touchDown) && (hitTest(43, 253, 27, 28))) {
				keyPressed(-2);
				keyRight = 8;
			} else if ((touchDown) && (hitTest(13, 219, 24, 32))) {
				keyPressed(-3);
				keyUp = 7;
			} else if ((touchDown) && (hitTest(76, 219, 28, 29))) {
				keyPressed(-4);
				keyDown = 9;
			} else if ((touchDown) && (hitTest(140, 213, 45, 45))) {
			} else if ((touchDown) && (hitTest(190, 213, 45, 45))) {
				stage.interact();
				keyFire = 10;
			}
			// The small region at x 111 opens the message box unless menus are locked.
			if ((!touchDown) || (!hitTest(111, 300, 17, 17)) || (menuLocked)) {
				break;
			}
			messageBox.setActive(true);
			PurchaseScreen messageRef = messageBox;
			messageRef.itemType = 0;
			return;
		case 5:
			if ((scriptBusy) && (simulatedKey == 999)) {
				return;
			}
			forgeScreen.pointerPressed(x, y);
			if (forgeScreen.isFinished()) {
				forgeScreen.dispose();
				forgeScreen = null;
				screenState = 10;
				return;
			}
			break;
		case 6:
			if (fightScreen != null) {
				fightScreen.onTouch();
			}
			break;
		case 7:
			skillsScreen.handleTouch(x, y);
			if (skillsScreen.isFinished()) {
				skillsScreen.dispose();
				skillsScreen = null;
				screenState = 10;
				return;
			}
			break;
		case 8:
			partyStatus.onPointerPressed();
			if (partyStatus.isFinished()) {
				partyStatus.unload();
				partyStatus = null;
				screenState = 10;
				return;
			}
			break;
		case 9:
			if ((scriptBusy) && (simulatedKey == 999)) {
				return;
			}
			equipmentScreen.handleClick();
			if (equipmentScreen.isExitRequested()) {
				equipmentScreen.releaseImages();
				equipmentScreen = null;
				screenState = 10;
				return;
			}
			break;
		case 10:
			if ((scriptBusy) && (simulatedKey == 999)) {
				return;
			}
			if (choiceMenu.isIdle()) {
				choiceMenu.onTouch();
				if ((touchDown) && ((hitTest(101, 242, 37, 41)) || (hitTest(0, 285, 35, 35)))) {
					switch (choiceMenu.getSelected()) {
					case 0:
						skillsScreen = new ShopScreen3();
						screenState = 7;
						break;
					case 1:
						inventoryScreen = new InventoryScreen(0);
						screenState = 11;
						break;
					case 2:
						craftScreen = new CraftScreen();
						screenState = 13;
						break;
					case 3:
						equipmentScreen = new EquipmentScreen();
						screenState = 9;
						break;
					case 4:
						forgeScreen = new ForgeScreen();
						screenState = 5;
						break;
					case 5:
						questLog = new RankScreen();
						screenState = 12;
						break;
					case 6:
						partyStatus = new CharacterMenu();
						screenState = 8;
						break;
					case 7:
						mallScreen = new ShopScreen();
						screenState = 14;
						break;
					default:
						break;
					}
				}
				if (choiceMenu.isChosen()) {
					choiceMenu.dispose();
					choiceMenu = null;
					screenState = 4;
					stage.resume();
					return;
				}
			}
			break;
		case 11:
			if ((scriptBusy) && (simulatedKey == 999)) {
				return;
			}
			inventoryScreen.handleTouch();
			if (inventoryScreen.isBackRequested()) {
				if (inventoryScreen.isExitRequested()) {
					inventoryScreen.dispose();
					inventoryScreen = null;
					shopMenu = new MainMenu(worldId, shopType);
					screenState = 15;
					return;
				}
				inventoryScreen.dispose();
				inventoryScreen = null;
				if (fromMenu) {
					screenState = 4;
					resumeStage();
					fromMenu = false;
					return;
				}
				screenState = 10;
				return;
			}
			break;
		case 12:
			questLog.handlePointer();
			if (questLog.isFinished()) {
				questLog.unload();
				questLog = null;
				screenState = 10;
				return;
			}
			break;
		case 13:
			craftScreen.handleTouch();
			if (craftScreen.isExitRequested()) {
				craftScreen.release();
				craftScreen = null;
				if (fromMenu) {
					screenState = 4;
					resumeStage();
					fromMenu = false;
					return;
				}
				screenState = 10;
				return;
			}
			break;
		case 14:
			mallScreen.handlePointer();
			if (mallScreen.isExitRequested()) {
				mallScreen.release();
				mallScreen = null;
				if (fromMenu) {
					screenState = 4;
					resumeStage();
					fromMenu = false;
					return;
				}
				screenState = 10;
				return;
			}
			break;
		case 15:
			shopMenu.handlePointer();
			if (shopMenu.getExitRequested()) {
				shopMenu.release();
				shopMenu = null;
				screenState = 4;
				return;
			}
			if (shopMenu.getFirstChosen()) {
				shopMenu.release();
				shopMenu = null;
				inventoryScreen = new InventoryScreen(1);
				screenState = 11;
				return;
			}
			if (shopMenu.getSecondChosen()) {
				shopMenu.release();
				shopMenu = null;
				shopBuyScreen = new ShopScreen2(worldId, shopType);
				screenState = 16;
				return;
			}
			break;
		case 16:
			shopBuyScreen.handlePointer();
			if (shopBuyScreen.isExitRequested()) {
				shopBuyScreen.dispose();
				shopBuyScreen = null;
				shopMenu = new MainMenu(worldId, shopType);
				screenState = 15;
				return;
			}
			break;
		case 21:
			questLog.handlePointer();
			if (questLog.isFinished()) {
				questLog.unload();
				questLog = null;
				screenState = 4;
				if (fromMenu) {
					resumeStage();
					fromMenu = false;
				}
				stage.clearInput();
				stage.resume();
				return;
			}
			break;
		case 22:
			if (introScreen != null) {
				introScreen.handlePointer();
				return;
			}
			break;
		case 26:
			worldMap.onPointer();
			if (worldMap.isCloseRequested()) {
				worldMap.release();
				worldMap = null;
				screenState = 4;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Replays lastKey as a release, so a walk started from the pad stops when the finger lifts.
	 */
	public final void pointerReleased(int x, int y) {
		releaseX = x;
		releaseY = y;
		touchReleased = true;
		touchDown = false;
		touchX = 0;
		touchY = 0;
		keyReleased(lastKey);
	}

	/**
	 * Tests the current touch, or the last release when no finger is down. A hit clears the stored
	 * point to 0, so one touch normally satisfies one test.
	 */
	public static boolean hitTest(int x, int y, int width, int height) {
		int px;
		int py;
		if (touchDown) {
			px = touchX;
			py = touchY;
		} else {
			if (!touchReleased) {
				return false;
			}
			px = releaseX;
			py = releaseY;
		}
		if ((px >= x) && (px <= x + width) && (py >= y) && (py <= y + height)) {
			if (touchDown) {
				touchX = 0;
				touchY = 0;
			}
			if (touchReleased) {
				releaseX = 0;
				releaseY = 0;
			}
			return true;
		}
		return false;
	}

	/**
	 * Tests count cells along x when stepX is positive, then along y when stepY is positive. With
	 * x 10, step 30 and width 25, cell 3 spans 100 to 125.
	 */
	public static int findTouchedColumn(int x, int y, int width, int height, int stepX, int stepY, int count) {
		if (stepX > 0) {
			for (int i = 0; i < count; i++) {
				if (hitTest(x + i * stepX, y, width, height)) {
					return i;
				}
			}
		}
		if (stepY > 0) {
			for (int i = 0; i < count; i++) {
				if (hitTest(x, y + i * stepY, width, height)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Scans column by column and returns i + cols*j, so with 4 columns, column 1 of row 2 is 9.
	 */
	public static int findTouchedGrid(int x, int y, int width, int height, int stepX, int stepY, int cols, int rows) {
		if ((stepX > 0) && (stepY > 0)) {
			for (int i = 0; i < cols; i++) {
				for (int j = 0; j < rows; j++) {
					if (hitTest(x + i * stepX, y + j * stepY, width, height)) {
						return i + cols * j;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Greedy split measured with the given font: a character that would overflow starts the next
	 * line, and the last line is always added, so "" gives one empty line.
	 */
	public static String[] wrapTextToWidth(Font font, String text, int maxWidth) {
		Vector lines = new Vector();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char current = text.charAt(i);
			if (font.stringWidth(new StringBuffer().append(buffer.toString()).append(text.charAt(i)).toString()) > maxWidth) {
				lines.addElement(buffer.toString());
				buffer.delete(0, buffer.toString().length());
				buffer.append(current);
			} else {
				buffer.append(current);
			}
		}
		lines.addElement(buffer.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
