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

public final class MainCanvas extends Canvas implements Fonts, Runnable {
	static boolean menuLocked = false;
	public static MainCanvas instance;
	static mid midlet;
	private static StageManager stage;
	private static RecordTable metaInfo;
	private static MenuPanel gestureTracker;
	static Vector scripts = new Vector(40, 2);
	static int screenState;
	private static int savedScreen;
	private static int keyInput;
	private static int releasedKey;
	private static int slotCount = 30;
	private static byte[][] cachedData = new byte[30][];
	private static String[] cachedNames = new String[MainCanvas.slotCount];
	public static boolean[] flags = new boolean[90];
	public static int[] counters = new int[65];
	private static Image[] cachedImages = new Image[120];
	private static String[] cachedImageKeys = new String[120];
	private static int[] imageRefCounts = new int[120];
	private static boolean[] imageLoaded = new boolean[120];
	private static Sprite[] cachedSprites = new Sprite[120];
	private static String[] cachedSpriteKeys = new String[120];
	private static int[] spriteRefCounts = new int[120];
	private Thread loopThread;
	static Random random = new Random();
	static MidiSong bgm;
	public static int forcedBgmId = -1;
	static int currentBgmId;
	private static boolean musicStarted = false;
	public static boolean scriptPaused;
	public static int coins;
	public static int points;
	public static Pet[] heroes;
	public static int[] partyIndices = new int[4];
	public static int partySize;
	public static boolean transitioning;
	private static int transitionOffset;
	private static boolean transitionIn;
	static boolean scriptBusy;
	static int playerId = 104362;
	private static int textSpeed;
	static boolean started;
	private static Image overlayImage;
	public static Inventory inventory;
	private static int flashX;
	private static int flashY;
	private static int flashWidth;
	private static int flashHeight;
	private static boolean flashing;
	private static int fadeCounter;
	private static int fadeInterval;
	private static int fadeColor;
	private static boolean stateChangeRequested;
	static Vector unlockedIds = new Vector();
	static int curLevel;
	public static int stageId = 754974720;
	private static int cameraX = 251;
	private static int cameraY = 443;
	private static int spawnX;
	private static int spawnY;
	private static String messageText;
	static int[] statValues = new int[3];
	static boolean menuOpen;
	static int loadStep;
	private Sprite loadingSprite;
	private Image loadingBar;
	private Image loadingDot;
	static boolean continueAvailable = false;
	static String pendingStage;
	private static String[] menuLines;
	private static ForgeScreen itemSelectScreen = null;
	private static ShopScreen3 shopScreen = null;
	private static InventoryScreen dialogScreen = null;
	private static RankScreen confirmScreen = null;
	static CraftScreen craftScreen = null;
	private static ShopScreen fusionScreen = null;
	private static MenuScreen titleScreen = null;
	private static TutorialScene splashScreen = null;
	private static CreditsScreen introScreen = null;
	private static MainMenu battlePrepScreen = null;
	private static ShopScreen2 battleScreen = null;
	private static LogoAnimation logoScreen = null;
	private static MenuScene settingsScreen = null;
	public static PurchaseScreen messageBox = null;
	private static SubtitlePlayer fadeEffect;
	private static GameContext fightScreen;
	private static ParticleSystem effectPlayer;
	private static OverlayEffect overlayEffect;
	static int[] rewardIds = new int[6];
	static int rewardCount = 0;
	static int rewardRange;
	private static ScatteredImages sprinkleEffect;
	static String[] labelTable = { "0", "\u653b\u51fb\u529b", "\u4ed9\u653b", "\u9632\u5fa1", "\u7cbe\u4e0a\u9650",
			"\u795e\u4e0a\u9650", "\u95ea\u907f", "\u66b4\u51fb", "\u901f", "\u5e78\u8fd0", "\u56de\u7cbe",
			"\u56de\u795e", "\u653b\u51fb\u52a0\u6210", "\u7834\u95ea", "\u7a7f\u900f",
			"\u53d7\u5230\u7684\u4f24\u5bb3\u51cf\u5c11", "\u7cbe", "\u795e", "\u6210\u529f\u7387",
			"\u6210\u54c1\u4e2a\u6570", "\u96f6\u635f\u8017\u5408\u6210", "\u96f7\u6297", "\u98ce\u6297",
			"\u6c34\u6297", "\u706b\u6297", "\u571f\u6297", "\u5168\u6297", "\u590d\u6d3b\u5355\u4e2a\u89d2\u8272",
			"\u590d\u6d3b\u4e24\u4e2a\u89d2\u8272", "\u6c14" };
	private CharacterMenu sequenceScreen;
	private EquipmentScreen recordScreen;
	public static Sprite menuCursorSprite;
	public static Sprite menuSelectSprite;
	public static MessagePopup messageQueue;
	private static TextPanel2 textPanel = new TextPanel2("");
	private static Image cornerImageLeft;
	private static Image cornerImageRight;
	public static DialogBox bannerOverlay;
	private static Sprite bannerSprite;
	private static Image[] digitImages;
	private static SelectionWheel choiceMenu;
	static boolean spriteLocked;
	static Sprite portraitSprite;
	static Sprite portraitSprite2;
	private static Sprite backgroundSprite;
	public static boolean fightWon;
	public static int volume;
	private static int savedVolume;
	public static int mapId;
	public static int worldId;
	private DigitFont textBox;
	private static boolean endingRequested;
	private static boolean replayKeyFlag;
	private static int lastKeyCode;
	public static boolean flagBit;
	public static Image hudImage;
	public static boolean tutorialDone;
	public static Sprite keyRepeatSprite;
	public static int keyLeft;
	public static int keyUp;
	public static int keyRight;
	public static int keyDown;
	public static int keyFire;
	public static int keyMenu;
	public static boolean bonusFlag;
	public static int auxValue;
	public static boolean allOpened;
	private Sprite hudSprite;
	public static boolean fromMenu;
	static int lastKey;
	private static int pendingKeyCode;
	private static int currentKey;
	private static int keyRepeatState;
	private String debugText;
	private static int touchX;
	private static int touchY;
	private static int releaseX;
	private static int releaseY;
	public static boolean touchDown;
	private static boolean touchReleased;

	static {
		lastKeyCode = -1;
		flagBit = false;
		tutorialDone = false;
		keyRepeatSprite = null;
		keyLeft = 0;
		keyUp = 1;
		keyRight = 2;
		keyDown = 3;
		keyFire = 4;
		keyMenu = 5;
		fromMenu = false;
		currentKey = 999;
	}

	public MainCanvas(mid midlet) {
		Sprite hudTemplate = loadSprite(new StringBuffer().append("/").append(Integer.toHexString(16777239))
				.append(".sprite").toString());
		hudSprite = new Sprite(hudTemplate,
				loadImage(new StringBuffer().append("/").append(Integer.toHexString(33554459)).append(".png").toString()));
		this.debugText = "";
		gestureTracker = new MenuPanel();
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
		loadDigitImages();
		initSaveSlots();
		try {
			RecordStore store;
			// allOpened keeps its default false when the store holds no record.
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
		started = false;
		loopThread = new Thread(this);
		loopThread.start();
	}

	private static void loadDigitImages() {
		digitImages = new Image[10];
		int digitsIndex = loadDataIndex(Integer.toHexString(738197504));
		for (int i = 0; i < countRecords(digitsIndex); i++) {
			int imageIdx;
			if ((imageIdx = readValue(digitsIndex, i, 2)) != -1) {
				Image[] digits = digitImages;
				digits[i] = loadImage(new StringBuffer().append("/").append(Integer.toHexString(imageIdx)).append(".png")
						.toString());
			}
		}
	}

	private static void reloadDigitImages() {
		loadDigitImages();
		StageManager stageRef;
		if (stage != null && (stageRef = stage).timeline != null) {
			stageRef.timeline.createBuffer();
		}
	}

	private static void releaseDigitImages() {
		for (int i = 0; i < digitImages.length; i++) {
			if (digitImages[i] != null) {
				releaseImage(digitImages[i], true);
				digitImages[i] = null;
			}
		}
		digitImages = null;
		StageManager stageRef;
		if (stage != null && (stageRef = stage).timeline != null) {
			Timeline timelineRef;
			(timelineRef = stageRef.timeline).bufferImage = null;
			timelineRef.bufferGraphics = null;
		}
	}

	protected final void hideNotify() {
		savedVolume = volume;
		if (bgm != null) {
			volume = 0;
			bgm.setVolume(0);
			bgm.stop();
			bgm = null;
		}
		// Pausing remembers the screen to return to. State 100 draws the pause screen, and a fire
		// key or touch resumes from savedScreen.
		if (screenState != 100) {
			savedScreen = screenState;
			screenState = 100;
		}
	}

	protected final void showNotify() {
		volume = savedVolume;
	}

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

	public static void showEffectSprite(String name, String key, boolean flip, int index) {
		if (bannerOverlay == null) {
			bannerOverlay = new DialogBox(key, flip);
		} else {
			bannerOverlay.setText(key, flip);
		}
		int itemIndex = loadDataIndex(Integer.toHexString(738197504));
		int row = 0;
		while (row < countRecords(itemIndex)) {
			if (!name.equals(readString(itemIndex, row, 0))) {
				row++;
				continue;
			}
			int spriteKey = readValue(itemIndex, row, 1);
			int imageKey = readValue(itemIndex, row, 2);
			if ((spriteKey != 0) && (imageKey != 0)) {
				Sprite sprite = loadSprite(new StringBuffer().append("/").append(Integer.toHexString(spriteKey))
						.append(".sprite").toString());
				(bannerSprite = new Sprite(sprite, loadImage(new StringBuffer().append("/")
						.append(Integer.toHexString(imageKey)).append(".png").toString())))
						.setAnimation(flip ? (index << 1) + 1 : index << 1, true);
				DialogBox bannerRef;
				bannerSprite.setPosition(flip ? 240 : 0, 320 - (bannerRef = bannerOverlay).boxHeight);
				return;
			}
			break;
		}
	}

	public static void showMessage(String text) {
		if (messageQueue == null) {
			messageQueue = new MessagePopup(text);
			return;
		}
		if (messageQueue.isDone()) {
			messageQueue.setMessage(text);
			return;
		}
		MessagePopup popupRef = messageQueue;
		String msg = text;
		MessagePopup popup1 = popupRef;
		popupRef.queue.addElement(msg);
	}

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

	private static void addPartyMember(int memberId, boolean flag) {
		if (partySize >= partyIndices.length) {
			return;
		}
		partyIndices[partySize] = memberId;
		partySize += 1;
	}

	public static void addCoins(int amount) {
		// Coins and points are capped at 999999. A negative amount is not floored.
		if ((coins += amount) > 999999) {
			coins = 999999;
		}
	}

	public static void addPoints(int amount) {
		if ((points += amount) > 999999) {
			points = 999999;
		}
	}

	public static void clearCachedData(String name) {
		for (int i = 0; i < cachedNames.length; i++) {
			if ((cachedNames[i] != null) && (cachedNames[i].equals(name))) {
				cachedData[i] = null;
				cachedNames[i] = null;
				return;
			}
		}
	}

	public static int loadDataIndex(String name) {
		for (int i = 0; i < cachedNames.length; i++) {
			if ((cachedNames[i] != null) && (cachedNames[i].equals(name))) {
				return i;
			}
		}
		for (int i = 0; i < cachedNames.length; i++) {
			if (cachedNames[i] == null) {
				// Empty slots are filled on first request; the ".dbs" resource is read once and
				// kept until clearCachedData drops the name. Returns -1 when all 30 slots hold
				// other tables, and every reader below indexes cachedData with that value, so
				// callers must not exceed 30 live tables.
				cachedData[i] = readResourceBytes(new StringBuffer().append("/").append(name).append(".dbs").toString());
				cachedNames[i] = name;
				return i;
			}
		}
		return -1;
	}

	public static int countRecords(int index) {
		byte[] header = new byte[2];
		System.arraycopy(cachedData[index], 0, header, 0, header.length);
		int tableBase;
		// Table layout: a 2-byte little-endian count N, then N 4-byte entries. The table base sits
		// right after them at 2 + N*4, and string offsets are relative to it. With N = 3, base =
		// 14.
		int pos = tableBase = 2 + (bytesToShort(header) << 2);
		// Skip the first 4-byte word after the base; the row count is the word that follows it.
		pos += 4;
		byte[] word = new byte[4];
		System.arraycopy(cachedData[index], pos, word, 0, word.length);
		int count;
		return count = bytesToInt(word);
	}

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
		// Cells are 4-byte words in row-major order after the column-count word. With colCount =
		// 21, row 2 and col 19 sit at pos3 + (2*21+19)*4 = pos3 + 244. The shift binds looser than
		// the addition, so the whole index is scaled by 4.
		System.arraycopy(cachedData[index], pos3 + (row * colCount + col << 2), word, 0, word.length);
		int offset = bytesToInt(word);
		byte[] lenBytes = new byte[2];
		// Strings are stored at base + offset as a 2-byte length followed by bytes that include
		// one trailing terminator.
		System.arraycopy(cachedData[index], offset + tableBase, lenBytes, 0, lenBytes.length);
		int len = bytesToShort(lenBytes);
		String text = "";
		if (len > 0) {
			byte[] bytes = new byte[len];
			// Only len-1 bytes are copied into a len-sized buffer, so the last byte stays 0. The
			// substring below then drops the last decoded character.
			System.arraycopy(cachedData[index], offset + tableBase + 2, bytes, 0, len - 1);
			try {
				text = new String(bytes, "utf-8");
				text = text.substring(0, text.length() - 1);
			} catch (UnsupportedEncodingException localUnsupportedEncodingException) {
			}
		}
		return text;
	}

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

	private static void startScriptSpawn(int scriptId, int unused, ScriptVm parent) {
		ScriptVm vm = new ScriptVm(readResourceBytes(new StringBuffer().append("/").append(Integer.toHexString(scriptId))
				.append(".csc").toString()), null, null, null);
		scripts.addElement(vm);
	}

	public static void startScript(int scriptId, Actor actor1, Actor actor2, boolean global, ScriptVm parent) {
		ScriptVm vm;
		if (global) {
			RecordTable metaRef = metaInfo;
			int id = scriptId;
			RecordTable metaRef1 = metaRef;
			vm = new ScriptVm(metaRef.blobs[id], parent, actor1, actor2);
		} else {
			StageManager stageRef = stage;
			int id = scriptId;
			StageManager stageRef1 = stageRef;
			vm = new ScriptVm(stageRef.blobs[id], parent, actor1, actor2);
		}
		if (parent != null) {
			parent.running = true;
		}
		vm.running = false;
		scripts.addElement(vm);
	}

	private static void updateScripts() {
		for (int i = 0; i < scripts.size(); i++) {
			runScript((ScriptVm) scripts.elementAt(i), i);
		}
		if (scripts.isEmpty()) {
			if ((stage != null) && (screenState != 10)) {
				StageManager stageRef;
				(stageRef = stage).dirty = true;
			}
			scriptBusy = false;
			transitioning = false;
		}
	}

	/**
	 * Runs one script until it blocks or finishes. The loop executes as many blocks per tick as
	 * the gate allows. A fade, a pending message or banner, a transition, an active gesture, a
	 * loading menu held for "continue", or a vm marked running (waiting on a child or a fight)
	 * stops it until a later tick.
	 */
	private static synchronized void runScript(ScriptVm vm, int index) {
		// A script that is already past its last block hands its three variables back to the
		// calling script, releases that caller, and removes itself.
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
		while ((vm.currentBlock < vm.argStrings.length) && ((fadeEffect == null) || (fadeEffect.isInactive()))
				&& (!continueAvailable || loadStep < 100 || !menuOpen)
				&& ((messageQueue == null) || (messageQueue.isDone()))
				&& ((bannerOverlay == null) || (bannerOverlay.isFinished())) && (!transitioning)
				&& (!gestureTracker.isActive()) && (!vm.running)) {
			// Set by the blocks that wait for input (115, 116, 135, 136). They step currentBlock
			// back by one so the same block runs again next tick, instead of spinning inside this
			// loop.
			if (replayKeyFlag) {
				replayKeyFlag = false;
				return;
			}
			// Paused after a move command. The script resumes only once every actor queued in
			// pending reports ready; until then it yields for this tick.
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
			// pc works as a wait counter in ticks. Each nonzero value costs one tick and ends this
			// tick's run.
			if (vm.pc > 0) {
				vm.pc -= 1;
				return;
			}
			System.out.println(new StringBuffer().append(index).append("  第").append(vm.currentBlock).append("行:")
					.append(ScriptCommands.commandNames[vm.blockIds[vm.currentBlock]]).toString());
			switch (vm.blockIds[vm.currentBlock]) {
			case 3:
				// Jump targets are stored 1-based relative to the += 1 at the end of the loop.
				// Subtracting one here lands execution exactly on the target block.
				vm.currentBlock = (vm.getArgValue(0) - 1);
				break;
			case 4:
				// Conditional jump: the operand is compared with arg 2 by the operator in arg 1,
				// and the jump to arg 3 happens when the comparison holds (case 0 jumps on
				// inequality). Bit 7 of the arg type chooses the storage that getValue reads.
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
				// Flag jump: with arg 1 == 0 it jumps when the flag is set, with arg 1 == 1 when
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
				// Ends the script. The check after the increment below removes it this same tick.
				vm.currentBlock = vm.argStrings.length;
				break;
			case 10:
				vm.pc = vm.getArgValue(0);
				break;
			case 11:
				stage.setActorX(resolveOperand(vm.getArgValue(0), vm), vm.getArgValue(1));
				stage.setActorY(resolveOperand(vm.getArgValue(0), vm), vm.getArgValue(2));
				break;
			case 13:
				stage.setActorY(resolveOperand(vm.getArgValue(0), vm), vm.getArgValue(1));
				break;
			case 14:
				vm.pc = stage.timeline.scrollSteps;
				stage.setSharedContext(resolveOperand(vm.getArgValue(0), vm));
				break;
			case 15:
				vm.pc = stage.timeline.scrollSteps;
				stage.centerOn(vm.getArgValue(0));
				break;
			case 16:
				stage.placeActor(resolveOperand(vm.getArgValue(0), vm), vm.getArgValue(1), vm.getArgValue(2));
				break;
			case 17:
				// Bit 7 of the destination's arg type picks the target: clear means the
				// script-local variables, set means the global counters. Blocks 24, 26 and 27
				// follow the same rule.
				if (vm.getArgType(2) >> 7 == 0) {
					vm.variables[vm.getArgValue(2)] = stage.getStat(resolveOperand(vm.getArgValue(0), vm),
							vm.getArgValue(1));
				} else {
					counters[vm.getArgValue(2)] = stage.getStat(resolveOperand(vm.getArgValue(0), vm),
							vm.getArgValue(1));
				}
				break;
			case 18:
				stage.equip(resolveOperand(vm.getArgValue(0), vm), vm.getArgValue(1), vm);
				break;
			case 19:
				stage.unequip(resolveOperand(vm.getArgValue(0), vm), vm.getArgValue(1), vm.getArgValue(2));
				break;
			case 21:
				System.out.println("script:changeState");
				// The stage is swapped only once the script list is empty, in run(). Until then
				// the loading menu is shown and the effect is stopped.
				stateChangeRequested = true;
				stageId = vm.getArgValue(0);
				spawnX = vm.getArgValue(1);
				spawnY = vm.getArgValue(2);
				prepareMenu();
				loadStep = 0;
				stopEffect();
				break;
			case 23:
				stage.setStat(resolveOperand(vm.getArgValue(0), vm), vm.getArgValue(1), vm.getArgValue(2));
				break;
			case 24:
				if (vm.getArgType(2) >> 7 == 0) {
					vm.variables[vm.getArgValue(2)] = stage.getStatAlt(resolveOperand(vm.getArgValue(0), vm),
							vm.getArgValue(1));
				} else {
					counters[vm.getArgValue(2)] = stage.getStatAlt(resolveOperand(vm.getArgValue(0), vm),
							vm.getArgValue(1));
				}
				break;
			case 25:
				stage.setStatRange(resolveOperand(vm.getArgValue(0), vm), vm.getArgValue(1), vm.getArgValue(2));
				break;
			case 26:
				if (vm.getArgType(4) >> 7 == 0) {
					vm.variables[vm.getArgValue(4)] = stage.operate(vm.getArgValue(0), vm.getArgValue(1),
							vm.getArgValue(2), vm.getArgValue(3), vm);
				} else {
					counters[vm.getArgValue(4)] = stage.operate(vm.getArgValue(0), vm.getArgValue(1), vm.getArgValue(2),
							vm.getArgValue(3), vm);
				}
				break;
			case 27:
				if (vm.getArgType(4) >> 7 == 0) {
					vm.variables[vm.getArgValue(4)] = stage.getValue(vm.getArgValue(0), vm.getArgValue(1),
							vm.getArgValue(2), vm.getArgValue(3), vm);
				} else {
					counters[vm.getArgValue(4)] = stage.getValue(vm.getArgValue(0), vm.getArgValue(1),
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
				Item item1;
				// Type-8 items go to the special list and set no result. Other items report
				// success as 1 or 0 into arg 2; when the bag is full the item is discarded and a
				// message is shown.
				if ((item1 = new Item(vm.getArgValue(0))).getType() == 8) {
					Inventory invRef = inventory;
					int id = vm.getArgValue(0);
					vm.getArgValue(1);
					invRef.addSpecial(id);
					break;
				}
				if (inventory.addStack(vm.getArgValue(0), vm.getArgValue(1))) {
					vm.operate(vm.getArgType(2) >> 7, vm.getArgValue(2), 0, 1);
					break;
				}
				Item item2 = new Item(vm.getArgValue(0));
				showMessage(new StringBuffer().append("背包已满").append(item2.getName()).append("被丢弃").toString());
				vm.operate(vm.getArgType(2) >> 7, vm.getArgValue(2), 0, 0);
				break;
			}
			case 33: {
				stage.getActor().resetMode();
				int packed = vm.getArgValue(0);
				// Positions are packed as x in the low 16 bits and y in the high 16 bits.
				// 0x00C80064 gives x = 100, y = 200.
				stage.moveActorTo(playerId, packed & 0xFFFF, packed >> 16, vm.getArgValue(1), 1, Actor.MODE_A);
				vm.pending.addElement(stage.getActorById(playerId));
				// With arg 2 == 1 the script waits until the moved actor is ready, through the
				// pending check at the top of the loop.
				if (vm.getArgValue(2) == 1) {
					vm.paused = true;
					stage.clearInput();
				}
				break;
			}
			case 34:
				stage.setActorX(resolveOperand(0, vm), vm.getArgValue(0));
				break;
			case 37:
				stage.setActorY(resolveOperand(0, vm), vm.getArgValue(0));
				break;
			case 38: {
				Item item1;
				if ((item1 = new Item(vm.getArgValue(0))).getType() == 8) {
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
				// Coins are only spent when the full amount is available. The outcome (1 or 0) is
				// written to arg 1 so the script can branch on it.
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
				setFlash(vm.getArgValue(0), vm.getArgValue(1), vm.getArgValue(2), vm.getArgValue(3));
				break;
			case 43:
				clearFlash();
				break;
			case 44:
				setCursor(vm.getArgValue(0), vm.getArgValue(1), vm.getArgValue(2));
				break;
			case 45:
				StageManager.drawCursor(vm.getArgValue(0), vm.getArgValue(1), vm.getArgValue(2), 2);
				break;
			case 46:
				stage.timeline.setScrollSteps(vm.getArgValue(1));
				stage.centerOn(vm.getArgValue(0));
				vm.pc = vm.getArgValue(1);
				break;
			case 47: {
				// scriptPaused makes the next block 101 skip loading the stage config once, so
				// this explicit track is not overridden by the stage's default music.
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
				messageText = vm.getArgString(0);
				break;
			case 51:
				playerId = vm.getArgValue(0);
				break;
			case 53: {
				stage.getActor().resetMode();
				int packed = vm.getArgValue(0);
				stage.moveActorTo(playerId, packed & 0xFFFF, packed >> 16, vm.getArgValue(1), 2, Actor.MODE_B);
				vm.pending.addElement(stage.getActorById(playerId));
				if (vm.getArgValue(2) == 1) {
					vm.paused = true;
					stage.clearInput();
				}
				break;
			}
			case 55: {
				transitionIn = (vm.getArgValue(0) != 0);
				Actor actorRef;
				if ((actorRef = stage.getActor()) != null) {
					actorRef.setMode(0);
					lastKey = 9999;
				}
				scriptBusy = true;
				transitioning = true;
				break;
			}
			case 56:
				if (vm.getArgValue(0) > 0) {
					// Values of zero or below are clamped to 1.
					stage.timeline.scrollSteps = vm.getArgValue(0);
					break;
				}
				stage.timeline.scrollSteps = 1;
				break;
			case 57:
				if (vm.getArgValue(0) == 0) {
					scriptBusy = false;
					break;
				}
				scriptBusy = true;
				if (stage.getActor() != null) {
					stage.getActor().setMode(0);
					lastKey = 9999;
				}
				break;
			case 59:
				vm.operate(vm.getArgType(1) >> 7, vm.getArgValue(1), 0, inventory.totalCount(vm.getArgValue(0)));
				break;
			case 60: {
				int packed = vm.getArgValue(1);
				stage.setSprite(vm.getArgValue(0), packed & 0xFFFF, packed >> 16, false, vm.getArgValue(2),
						vm.getArgValue(3), vm.getArgValue(4) != 0);
				break;
			}
			case 61: {
				int packed = vm.getArgValue(1);
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setPosition(packed & 0xFFFF, packed >> 16,
						vm.getArgValue(2), vm.getArgValue(3));
				break;
			}
			case 62:
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setVisible(vm.getArgValue(1) != 0);
				break;
			case 65:
				stage.setSprite(vm.getArgValue(0), 0, 0, true, 40, vm.getArgValue(1), false);
				break;
			case 66: {
				if (vm.getArgValue(1) == 1) {
					int absent = 1;
					for (int i = 0; i < unlockedIds.size(); i++) {
						// Adds the id only if it is not already present, so unlockedIds holds no
						// duplicates. Removing an id that is absent does nothing.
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
					int intValue;
					if ((intValue = ((Integer) unlockedIds.elementAt(i)).intValue()) == vm.getArgValue(0)) {
						unlockedIds.removeElementAt(i);
						break;
					}
				}
				break;
			}
			case 67:
				curLevel = vm.getArgValue(0);
				break;
			case 68: {
				Actor actorA = stage.getActorById(resolveOperand(vm.getArgValue(1), vm));
				Actor actorB;
				(actorB = stage.getActorById(resolveOperand(vm.getArgValue(0), vm)))
						.setTarget(resolveOperand(vm.getArgValue(1), vm));
				actorB.setMode(0);
				lastKey = 9999;
				actorB.resetMode();
				stage.moveActorTo(resolveOperand(vm.getArgValue(0), vm), actorA.getStat(2), actorA.getStat(3), -1, 1,
						6);
				vm.pending.addElement(stage.getActorById(resolveOperand(vm.getArgValue(0), vm)));
				vm.paused = true;
				actorB.pause();
				break;
			}
			case 69:
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setTarget(-1);
				break;
			case 70:
				prepareMenu();
				loadStep = 0;
				break;
			case 71:
				clearMenu();
				break;
			case 72:
				loadStep = vm.getArgValue(0);
				break;
			case 73:
				stage.resetActors();
				stage.getActor().setMode(0);
				lastKey = 9999;
				break;
			case 74: {
				Actor actorC;
				(actorC = stage.getActorById(resolveOperand(vm.getArgValue(0), vm))).resetMode();
				if (vm.getArgValue(3) == -1) {
					stage.setStatRange(resolveOperand(vm.getArgValue(0), vm), 12, vm.getArgValue(2));
					actorC.setMode(1);
					actorC.setDirection(vm.getArgValue(1));
					actorC.setBusy(true);
					actorC.setSpeed(vm.getArgValue(2));
					break;
				}
				actorC.setMode(0);
				if (actorC.getId() == playerId) {
					lastKey = 9999;
				}
				actorC.setPath(0, new int[] { vm.getArgValue(1), vm.getArgValue(3), 1, vm.getArgValue(2) });
				vm.pending.addElement(stage.getActorById(resolveOperand(vm.getArgValue(0), vm)));
				if (vm.getArgValue(4) == 1) {
					vm.paused = true;
					stage.clearInput();
				}
				break;
			}
			case 75:
				(fadeEffect = new SubtitlePlayer()).start(vm.getArgString(0), vm.getArgValue(1), vm.getArgValue(2),
						(byte) vm.getArgValue(3));
				break;
			case 76:
				// Switching into the fight screen: digit images are released and reloaded on
				// return in updateLogic. The music restarts because musicStarted is false.
				lastKey = 9999;
				releaseDigitImages();
				fightScreen = new GameContext();
				forcedBgmId = -1;
				screenState = 6;
				musicStarted = false;
				break;
			case 77:
				fightScreen.setValues(vm.getArgValue(0), vm.getArgValue(1), vm.getArgValue(2), vm.getArgString(3));
				break;
			case 78:
				fightWon = (vm.getArgValue(0) != 0);
				fightScreen.run(vm);
				fightScreen.reset();
				if (effectPlayer != null) {
					effectPlayer.stop();
				}
				// Holds this script until the fight screen finishes. updateLogic clears running on
				// the script the fight returns.
				vm.running = true;
				break;
			case 79:
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).clear();
				break;
			case 80:
				fightScreen.setTime(stageId);
				break;
			case 81:
				startScriptSpawn(vm.getArgValue(0), -1, null);
				break;
			case 82:
				if (vm.getArgValue(0) == 2) {
					stopEffect();
					break;
				}
				(effectPlayer = new ParticleSystem(vm.getArgValue(1), vm.getArgValue(0))).start();
				break;
			case 83:
				overlayEffect = new OverlayEffect(vm.getArgValue(0), vm.getArgValue(1), vm.getArgValue(2),
						vm.getArgValue(3), vm.getArgValue(4), 240, 320, vm.getArgValue(5));
				break;
			case 84:
				overlayEffect = null;
				break;
			case 85:
				if (rewardCount != 0) {
					// The remainder of a negative nextInt is negative, so abs brings it into
					// 0..rewardCount-1. The amount falls in 1..rewardRange; rewardRange must be
					// nonzero.
					int absIndex = Math.abs(random.nextInt() % rewardCount);
					int amount = Math.abs(random.nextInt() % rewardRange) + 1;
					if (inventory.addStack(rewardIds[absIndex], amount)) {
						// The top byte of an item id selects its data table (id >> 24 << 24 keeps
						// only that byte). The low 24 bits are the row within that table.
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
					sprinkleEffect = new ScatteredImages(count, stage.timeline.mapCols * stage.timeline.tileW,
							stage.timeline.mapRows * stage.timeline.tileH,
							createImageSafe(new StringBuffer().append("/").append(Integer.toHexString(33554449))
									.append(".png").toString()));
					break;
				}
				sprinkleEffect = null;
				break;
			}
			case 88:
				addPartyMember(vm.getArgValue(0), false);
				break;
			case 89:
				removePartyMember(vm.getArgValue(0), false);
				break;
			case 90:
				showEffectSprite(vm.getArgString(0),
						new StringBuffer().append("%cffff00").append(vm.getArgString(0)).append("：%cffffff")
								.append(vm.getArgString(1)).toString(),
						vm.getArgValue(2) != 0, vm.getArgValue(3));
				break;
			case 91:
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).resetBehavior();
				break;
			case 92:
				showMessage(vm.getArgString(0));
				break;
			case 94:
				if (!heroes[vm.getArgValue(0)].hasSkill(vm.getArgValue(1))) {
					heroes[vm.getArgValue(0)].addSkill(vm.getArgValue(1));
					Skill learned = heroes[vm.getArgValue(0)].getSkillAt(heroes[vm.getArgValue(0)].skillCount() - 1);
					showMessage(new StringBuffer().append("%cfde800 ").append(heroes[vm.getArgValue(0)].getName())
							.append(" %cffffff学会了 %cfde800").append(learned.getName()).toString());
				}
				break;
			case 95:
				spriteLocked = false;
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setActive(true);
				break;
			case 96: {
				spriteLocked = false;
				int packed = vm.getArgValue(1);
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setAttr(2, packed & 0xFFFF);
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setAttr(3, packed >> 16);
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setActive(false);
				break;
			}
			case 97:
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setHidden(vm.getArgValue(1));
				break;
			case 98: {
				int shouldRelease;
				if ((shouldRelease = vm.getArgValue(0) == 0 ? 0 : 1) != 0) {
					fightScreen.release();
				}
				break;
			}
			case 99:
				if (vm.getArgValue(0) == 0) {
					overlayImage = null;
					break;
				}
				overlayImage = createColorImage(0, 240, 320, 127);
				break;
			case 100:
				battlePrepScreen = new MainMenu(vm.getArgValue(0), vm.getArgValue(1));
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
				flagBit = (vm.getArgValue(0) != 0);
				break;
			case 115:
				// Waits for a key. 999 means no key is pending, so the block is replayed next tick
				// until a key arrives; then the key's direction index is stored.
				if (pendingKeyCode != 999) {
					vm.variables[vm.getArgValue(0)] = keyCodeToIndex(pendingKeyCode);
				} else {
					vm.currentBlock -= 1;
					replayKeyFlag = true;
				}
				pendingKeyCode = 999;
				break;
			case 116:
				currentKey = indexToKeyCode(lastKeyCode = vm.getArgValue(0));
				// Simulated key press: the first run presses the key and replays this block, the
				// second run releases it. keyRepeatState alternates between 0 and 1.
				if (keyRepeatState == 0) {
					instance.keyPressed(currentKey);
					pendingKeyCode = 999;
					currentKey = 999;
					vm.currentBlock -= 1;
					replayKeyFlag = true;
					keyRepeatState += 1;
					break;
				}
				if (keyRepeatState == 1) {
					instance.keyReleased(currentKey);
					pendingKeyCode = 999;
					currentKey = 999;
					keyRepeatState = 0;
				}
				break;
			case 117:
				switch (screenState) {
				case 5:
					if (itemSelectScreen != null) {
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
					if (itemSelectScreen != null) {
						vm.variables[vm.getArgValue(1)] = (itemSelectScreen.getSlots()[vm.getArgValue(0)] != null ? 1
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
					if (itemSelectScreen != null) {
						if ((itemSelectScreen.getSlots()[vm.getArgValue(0)] != null)
								&& (itemSelectScreen.getSlots()[vm.getArgValue(1)] != null)) {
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
					if (itemSelectScreen != null) {
						vm.variables[vm.getArgValue(1)] = (vm.getArgValue(0) == ForgeScreen.subState ? 1 : 0);
					}
					break;
				default:
					break;
				}
				break;
			case 121: {
				spriteLocked = true;
				int packed = vm.getArgValue(1);
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setAttr(2, packed & 0xFFFF);
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setAttr(3, packed >> 16);
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setActive(false);
				break;
			}
			case 122:
				spriteLocked = true;
				stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setActive(true);
				break;
			case 123: {
				int slotIdx;
				if ((slotIdx = stage.getStat(resolveOperand(vm.getArgValue(0), vm), vm.getArgValue(1))) != -1) {
					stage.getActorById(resolveOperand(vm.getArgValue(0), vm)).setIndex(slotIdx);
				}
				break;
			}
			case 125:
				menuLocked = (vm.getArgValue(0) == 1);
				break;
			case 126:
				updatePartySprites();
				break;
			case 127:
				continueAvailable = true;
				pendingStage = vm.getArgString(0);
				if (!allOpened) {
					prepareMenu();
					break;
				}
				// When allOpened is set, the loading menu appears only if counter 14 equals 901.
				if ((counters[14] == 901) && (allOpened)) {
					System.out.println("Value 901 Value 901");
					prepareMenu();
				}
				break;
			case 128: {
				Item newItem = new Item(vm.getArgValue(1));
				heroes[vm.getArgValue(0)].equip(newItem, false);
				break;
			}
			case 129:
				gestureTracker.show();
				break;
			case 130:
				vm.variables[vm.getArgValue(0)] = gestureTracker.selected;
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
				if (messageBox.isActive()) {
					vm.variables[vm.getArgValue(0)] = 0;
					replayKeyFlag = true;
					vm.currentBlock -= 1;
					break;
				}
				vm.variables[vm.getArgValue(0)] = 1;
				break;
			case 136:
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
			// Advances past the executed block. Jumps above already subtracted one to make up for
			// this increment.
			vm.currentBlock += 1;
			// Opening the loading menu ends this tick's run even if more blocks could execute.
			if (menuOpen) {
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

	public static void stopEffect() {
		if (effectPlayer != null) {
			effectPlayer.stop();
			effectPlayer.updateAll();
			effectPlayer = null;
		}
	}

	private static void updatePartySprites() {
		for (int i = 0; i < partySize; i++) {
			heroes[partyIndices[i]].setHp(heroes[partyIndices[i]].getMaxHp());
			heroes[partyIndices[i]].setMp(heroes[partyIndices[i]].getMaxMp());
		}
	}

	private static int keyCodeToIndex(int keyCode) {
		int index = -1;
		switch (keyCode) {
		case -1:
		case 50:
			index = 0;
			break;
		case -5:
		case 53:
			index = 4;
			break;
		case -2:
		case 56:
			index = 1;
			break;
		case -4:
		case 54:
			index = 3;
			break;
		case -3:
		case 52:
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

	public static void prepareMenu() {
		int menuId = loadDataIndex(Integer.toHexString(855638016));
		// Picks one of rows 0..10 of the tip table at random. When a continue prompt is pending,
		// the stored text is used instead.
		int abs = Math.abs(random.nextInt() % 11);
		String menuKey;
		if (continueAvailable) {
			menuKey = pendingStage;
		} else {
			menuKey = readString(menuId, abs, 0);
		}
		menuLines = wrapText(menuKey, 170);
		menuOpen = true;
	}

	private static void loadStageConfig() {
		int configId = loadDataIndex(Integer.toHexString(385875968));
		// Scans only the first 97 config rows for the current stage. Music -1 leaves the track
		// unchanged, and an empty column 20 leaves statValues as they were.
		for (int i = 0; i < 97; i++) {
			if (stageId == readValue(configId, i, 0)) {
				int bgmValue;
				if ((bgmValue = readValue(configId, i, 18)) != -1) {
					setBgmId(bgmValue);
				}
				String text = readString(configId, i, 19);
				if (!readString(configId, i, 20).equals("")) {
					String[] parts = splitString(readString(configId, i, 20), '|');
					for (int j = 0; j < statValues.length; j++) {
						statValues[j] = Integer.parseInt(parts[j]);
					}
				}
				if ((text != null) && (!text.equals(""))) {
					messageText = text;
				} else {
					messageText = null;
				}
				System.out.println(messageText);
				return;
			}
		}
	}

	private static void clearMenu() {
		if (!continueAvailable) {
			menuLines = null;
			menuOpen = false;
		}
	}

	private static void updateTransition() {
		if (transitioning) {
			if (transitionIn) {
				// Letterbox bars grow by 6 px per tick up to 24 px, which takes 4 ticks. On the
				// way out they shrink back to 0, then release scriptBusy.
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

	private static void drawLetterbox(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, transitionOffset);
		DialogBox bannerRef;
		if ((bannerOverlay == null) || ((bannerRef = bannerOverlay).finished)) {
			graphics.fillRect(0, 320 - transitionOffset, 240, transitionOffset);
		}
	}

	public static void swapPartySlot(int slotA, int slotB) {
		int tmp = partyIndices[slotA];
		// Always swaps slotA with slot 3; slotB is not used.
		partyIndices[slotA] = partyIndices[3];
		partyIndices[3] = tmp;
	}

	public static void setCursor(int x, int y, int z) {
		fadeColor = x;
		fadeCounter = y;
		fadeInterval = z;
	}

	public static void setFlash(int x, int y, int width, int height) {
		flashX = x;
		flashY = y;
		flashWidth = width;
		flashHeight = height;
		flashing = true;
	}

	public static void clearFlash() {
		flashing = false;
	}

	private static int resolveOperand(int operand, ScriptVm vm) {
		if (operand == -2) {
			return vm.sharedContext.getId();
		}
		if (operand == -1) {
			return vm.context.getId();
		}
		if (operand == 0) {
			return playerId;
		}
		return operand;
	}

	public static void setBgmId(int bgmId) {
		if (currentBgmId != bgmId) {
			currentBgmId = bgmId;
			restartBgm();
		}
	}

	public static void playBgm(int bgmId, int unused) {
		if (volume > 0) {
			stopBgm();
			StringBuffer sb = new StringBuffer().append("/");
			int id = bgmId;
			(bgm = new MidiSong(sb.append(Integer.toHexString(bgmId)).append(".mid").toString(), "audio/midi"))
					.setLoopCount(-1);
			bgm.setVolume(volume * 20);
			bgm.play();
		}
	}

	public static void restartBgm() {
		if (volume > 0) {
			if (bgm != null) {
				bgm.stop();
				bgm = null;
			}
			int bgmId;
			(bgm = new MidiSong(
					new StringBuffer().append("/").append(Integer.toHexString(bgmId = currentBgmId)).append(".mid")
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

	private void updateLogic() {
		if ((messageBox != null) && (messageBox.isActive())) {
			return;
		}
		if (messageQueue != null) {
			messageQueue.update();
		}
		if (bannerOverlay != null) {
			bannerOverlay.update();
		}
		switch (screenState) {
		case 0:
			if (logoScreen != null) {
				logoScreen.step();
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
			if ((!musicStarted) && (volume > 0)) {
				restartBgm();
				musicStarted = true;
			}
			stage.update();
			break;
		case 5:
			if (itemSelectScreen != null) {
				itemSelectScreen.update();
			}
			break;
		case 6:
			if (fightScreen != null) {
				fightScreen.tick();
				if (fightScreen.isReady()) {
					for (int i = 0; i < scripts.size(); i++) {
						if ((ScriptVm) scripts.elementAt(i) == fightScreen.getScript()) {
							System.out.println("fight sript lock=false");
							((ScriptVm) scripts.elementAt(i)).running = false;
						}
					}
					fightScreen.dispose();
					fightScreen = null;
					reloadDigitImages();
					Actor actorRef;
					(actorRef = stage.getActor()).setMode(0);
					stage.resumeActors();
					forcedBgmId = -1;
					screenState = 4;
					if (effectPlayer != null) {
						effectPlayer.start();
					}
					counters[20] = 0;
				}
				if ((fightScreen != null) && (fightScreen.isExitRequested())) {
					if (fightWon) {
						for (int i = 0; i < partySize; i++) {
							heroes[partyIndices[i]].restoreFraction(100);
						}
						counters[20] = 1;
						for (int i = 0; i < scripts.size(); i++) {
							if ((ScriptVm) scripts.elementAt(i) == fightScreen.getScript()) {
								((ScriptVm) scripts.elementAt(i)).running = false;
							}
						}
						fightScreen.dispose();
						fightScreen = null;
						reloadDigitImages();
						forcedBgmId = -1;
						screenState = 4;
						if (effectPlayer != null) {
							effectPlayer.start();
						}
						stage.resumeActors();
						break;
					}
					scripts.removeAllElements();
					releaseAllStages();
					heroes = null;
					stage = null;
					partySize = 0;
					fightScreen.dispose();
					fightScreen = null;
					reloadDigitImages();
					forcedBgmId = -1;
					if (this.textBox != null) {
						this.textBox.release();
						this.textBox = null;
					}
					(titleScreen = new MenuScreen()).resetScene(0);
					screenState = 3;
					currentBgmId = 67108864;
					restartBgm();
				}
			}
			break;
		case 7:
			if (shopScreen != null) {
			}
			break;
		case 8:
			sequenceScreen.tickPopup();
			break;
		case 9:
			recordScreen.update();
			break;
		case 11:
			if (dialogScreen != null) {
			}
			break;
		case 12:
		case 21:
			if (confirmScreen != null) {
				confirmScreen.update();
			}
			break;
		case 13:
			if (craftScreen != null) {
			}
			break;
		case 14:
			if (fusionScreen != null) {
			}
			break;
		case 15:
			if (battlePrepScreen != null) {
			}
			break;
		case 16:
			if (battleScreen != null) {
			}
			break;
		case 17:
			switch (loadStep) {
			case 0:
				transitionIn = false;
				titleScreen.release();
				titleScreen = null;
				if (this.textBox == null) {
					this.textBox = new DigitFont(
							GameContext.loadText(new StringBuffer().append("/").append(toHex(301989900))
									.append(".tbl").toString()).toCharArray(),
							13, 13,
							new StringBuffer().append("/").append(toHex(301989899)).append(".png").toString());
				}
				break;
			case 1:
				curLevel = 0;
				unlockedIds.removeAllElements();
				messageText = null;
				coins = 0;
				points = 0;
				bonusFlag = false;
				textSpeed = 2;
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
					counters[1] = Integer.parseInt(new String(readResourceBytes("/stage.date"), "utf-8"));
				} catch (NumberFormatException e) {
					NumberFormatException e1 = e;
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					UnsupportedEncodingException e1 = e;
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
				clearMenu();
				loadStep = 0;
				screenState = 4;
				break;
			default:
				break;
			}
			// The new-game load runs one step per tick through steps 0..6. The last step resets
			// loadStep, and the increment then leaves it at 1.
			loadStep += 1;
			break;
		case 18:
			switch (loadStep) {
			case 0: {
				int savedIdx = titleScreen.getSaveIndex();
				titleScreen.release();
				titleScreen = null;
				loadSlot(savedIdx);
				break;
			}
			case 20:
				if (this.textBox == null) {
					this.textBox = new DigitFont(
							GameContext.loadText(new StringBuffer().append("/").append(toHex(301989900))
									.append(".tbl").toString()).toCharArray(),
							13, 13,
							new StringBuffer().append("/").append(toHex(301989899)).append(".png").toString());
				}
				textSpeed = 2;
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
				clearMenu();
				loadStep = 0;
				screenState = 4;
				break;
			default:
				break;
			}
			// Loading steps advance by 20 per tick, so only the multiples of 20 listed here run,
			// and state 4 is reached at step 120.
			loadStep += 20;
			break;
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
				clearMenu();
				loadStep = 0;
				break;
			default:
				break;
			}
			loadStep += 20;
			break;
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
				releaseAllStages();
				break;
			case 60:
				heroes = null;
				stage = null;
				partySize = 0;
				fightScreen = null;
				if (this.textBox != null) {
					this.textBox.release();
					this.textBox = null;
				}
				break;
			case 120:
				(titleScreen = new MenuScreen()).resetScene(0);
				currentBgmId = 67108864;
				restartBgm();
				screenState = 3;
				clearMenu();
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
		case 23:
			switch (loadStep) {
			case 20:
				endingRequested = false;
				break;
			case 40:
				releaseAllStages();
				break;
			case 60:
				heroes = null;
				stage = null;
				partySize = 0;
				fightScreen = null;
				if (this.textBox != null) {
					this.textBox.release();
					this.textBox = null;
				}
				break;
			case 120:
				(titleScreen = new MenuScreen()).resetScene(0);
				currentBgmId = 67108864;
				restartBgm();
				screenState = 3;
				clearMenu();
				loadStep = 0;
				break;
			default:
				break;
			}
			loadStep += 20;
			break;
		case 24:
			switch (loadStep) {
			case 20:
				endingRequested = false;
				break;
			case 40:
				releaseAllStages();
				break;
			case 60:
				heroes = null;
				stage = null;
				partySize = 0;
				fightScreen = null;
				if (this.textBox != null) {
					this.textBox.release();
					this.textBox = null;
				}
				break;
			case 80:
				introScreen = new CreditsScreen(true);
				break;
			case 120:
				screenState = 22;
				clearMenu();
				loadStep = 0;
				break;
			default:
				break;
			}
			loadStep += 20;
			break;
		case 26:
			if (settingsScreen != null) {
			}
			break;
		default:
			break;
		}
		if (effectPlayer != null) {
			effectPlayer.updateState();
		}
		if (sprinkleEffect != null) {
			sprinkleEffect.scroll();
		}
		if (overlayEffect != null) {
			overlayEffect.pulseAlpha();
		}
		updateTransition();
		if (fadeEffect != null) {
			fadeEffect.update();
			if (fadeEffect.isInactive()) {
				fadeEffect.release();
				fadeEffect = null;
			}
		}
	}

	private static void restoreStageHelper() {
		Actor actorRef;
		(actorRef = stage.getActor()).setMode(0);
		StageManager stageRef;
		(stageRef = stage).dirty = true;
	}

	protected final void paint(Graphics graphics) {
		graphics.setFont(Fonts.FONT);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		switch (screenState) {
		case 0:
			if (logoScreen != null) {
				LogoAnimation logoRef = logoScreen;
				Graphics graphics1 = graphics;
				LogoAnimation logoRef1 = logoRef;
				switch (logoRef.phase) {
				case 0:
					graphics1.setColor(16777215);
					graphics1.fillRect(0, 0, 240, 320);
					graphics1.drawImage(logoRef1.logoImage, (240 - logoRef1.logoImage.getWidth()) / 2,
							(320 - logoRef1.logoImage.getHeight()) / 2, 0);
					break;
				case 1:
					graphics1.setColor(0);
					graphics1.fillRect(0, 0, 240, 320);
					if (logoRef1.frameCounter > 0) {
						graphics1.drawImage(logoRef1.part1, (240 - logoRef1.width1) / 2,
								(320 - logoRef1.height1) / 2 - logoRef1.height2 / 2, 0);
					}
					if ((logoRef1.frameCounter > 0) && (logoRef1.frameCounter < 12) && (logoRef1.fadeEnabled)) {
						graphics1.drawRGB(logoRef1.pixels, 0, logoRef1.width1, (240 - logoRef1.width1) / 2,
								(320 - logoRef1.height1) / 2 - logoRef1.height2 / 2, logoRef1.width1, logoRef1.height1,
								true);
						break;
					}
					if ((logoRef1.frameCounter >= 12) && (logoRef1.frameCounter < 14)) {
						if (logoRef1.frameCounter == 12) {
							graphics1.drawImage(logoRef1.part2, -logoRef1.width2 + 10,
									(320 - logoRef1.height1) / 2 - logoRef1.height2 / 2 + logoRef1.height1, 0);
							graphics1.drawImage(logoRef1.part3, 230,
									(320 - logoRef1.height1) / 2 - logoRef1.height2 / 2 + logoRef1.height1, 0);
							break;
						}
						graphics1.drawImage(logoRef1.part2, -logoRef1.width2 / 2,
								(320 - logoRef1.height1) / 2 - logoRef1.height2 / 2 + logoRef1.height1, 0);
						graphics1.drawImage(logoRef1.part3, 240 - logoRef1.width3 / 2,
								(320 - logoRef1.height1) / 2 - logoRef1.height2 / 2 + logoRef1.height1, 0);
						break;
					}
					if ((logoRef1.frameCounter >= 14) && (logoRef1.frameCounter <= 18)) {
						if (logoRef1.frameCounter % 2 == 0) {
							graphics1.drawImage(logoRef1.part2, 120 - logoRef1.width2,
									(320 - logoRef1.height1) / 2 - logoRef1.height2 / 2 + logoRef1.height1, 0);
							graphics1.drawImage(logoRef1.part3, 120,
									(320 - logoRef1.height1) / 2 - logoRef1.height2 / 2 + logoRef1.height1, 0);
							break;
						}
						graphics1.drawImage(logoRef1.part2, 120 - logoRef1.width2 - 2,
								(320 - logoRef1.height1) / 2 - logoRef1.height2 / 2 + logoRef1.height1, 0);
						graphics1.drawImage(logoRef1.part3, 122,
								(320 - logoRef1.height1) / 2 - logoRef1.height2 / 2 + logoRef1.height1, 0);
						break;
					}
					if ((logoRef1.frameCounter > 18) && (logoRef1.frameCounter < logoRef1.phaseEnd)) {
						graphics1.drawImage(logoRef1.part2, 120 - logoRef1.width2,
								(320 - logoRef1.height1) / 2 - logoRef1.height2 / 2 + logoRef1.height1, 0);
						graphics1.drawImage(logoRef1.part3, 120,
								(320 - logoRef1.height1) / 2 - logoRef1.height2 / 2 + logoRef1.height1, 0);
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
		case 25: {
			StageManager stageRef = stage;
			Graphics graphics1 = graphics;
			StageManager stageRef1 = stageRef;
			stageRef.prepareFrame();
			if (stageRef1.timeline != null) {
				stageRef1.timeline.paint(graphics1);
			}
			stageRef1.drawBackground(graphics1);
			stageRef1.drawSprites(graphics1);
			if (effectPlayer != null) {
				effectPlayer.renderAll(graphics);
			}
			Graphics graphics2 = graphics;
			if (flashing) {
				graphics2.setColor(0);
				graphics2.fillRect(flashX, flashY, flashWidth, flashHeight);
			}
			Graphics graphics3 = graphics;
			// Flashes the screen with fadeColor every fadeInterval ticks while fadeCounter counts
			// down. fadeInterval must be nonzero whenever fadeCounter is positive.
			if ((fadeCounter > 0) && (--fadeCounter % fadeInterval == 0)) {
				graphics3.setColor(fadeColor);
				graphics3.fillRect(0, 0, 240, 320);
			}
			drawLetterbox(graphics);
			if (messageText != null) {
				textBox.drawString(graphics, messageText, 240, 0, 8, 16);
			}
			switch (screenState) {
			case 4:
				if (!menuOpen && ((bannerOverlay == null) || (bannerOverlay.isFinished()))
						&& ((messageQueue == null) || (messageQueue.isDone())) && (fadeEffect == null) && (!scriptBusy)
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
				battlePrepScreen.paint(graphics);
				break;
			default:
				break;
			}
			break;
		}
		case 5:
			itemSelectScreen.paint(graphics);
			break;
		case 6:
			if (fightScreen != null) {
				fightScreen.paint(graphics);
			}
			break;
		case 7:
			shopScreen.render(graphics);
			break;
		case 8:
			sequenceScreen.paint(graphics);
			break;
		case 9:
			recordScreen.paint(graphics);
			break;
		case 11:
			dialogScreen.paint(graphics);
			break;
		case 12:
		case 21:
			confirmScreen.render(graphics);
			break;
		case 14:
			fusionScreen.paint(graphics);
			break;
		case 16:
			battleScreen.paint(graphics);
			break;
		case 22:
			introScreen.paint(graphics);
			break;
		case 26:
			settingsScreen.paint(graphics);
			break;
		case 101:
			graphics.setColor(16777215);
			graphics.drawString(this.debugText, 0, 0, 0);
			break;
		default:
			break;
		}
		if ((sprinkleEffect != null) && (screenState == 4)) {
			sprinkleEffect.draw(graphics, stage.timeline.offsetX, stage.timeline.offsetY);
		}
		if (overlayEffect != null) {
			OverlayEffect overlayRef = overlayEffect;
			Graphics graphics1 = graphics;
			OverlayEffect overlayRef1 = overlayRef;
			overlayRef.glow.paint(graphics1);
		}
		if (fadeEffect != null) {
			fadeEffect.paint(graphics);
		}
		if (overlayImage != null) {
			graphics.drawImage(overlayImage, 0, 0, 0);
		}
		if (menuOpen) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 240, 320);
			backgroundSprite.setAnimation(0, true);
			backgroundSprite.setPosition(120, 160);
			backgroundSprite.paint(graphics);
			graphics.setColor(0);
			for (int i = 0; i < menuLines.length; i++) {
				drawText(graphics, menuLines[i], (240 - Fonts.FONT.stringWidth(menuLines[0])) / 2,
						130 + (i - menuLines.length / 2) * lineHeight(), 0, 0);
			}
			int loadingX = (240 - loadingBar.getWidth()) / 2;
			// The loading sprite moves from x = 16 at step 0 to x = 224 at step 100.
			loadingSprite.setPosition(16 + 208 * loadStep / 100, 240);
			loadingSprite.paint(graphics);
			loadingSprite.nextFrame();
			if ((continueAvailable) && (loadStep == 100)) {
				graphics.setColor(16777215);
				graphics.drawString("继续", 240 - 2 * Fonts.FONT.charWidth('跳') - 10,
						320 - Fonts.FONT.getHeight() - 10, 20);
			} else {
				graphics.drawImage(loadingBar, loadingX, 267, 0);
				graphics.drawImage(loadingDot, loadingX - 5 - loadingDot.getWidth(), 270, 0);
				graphics.drawImage(loadingDot, loadingX + 5 + loadingBar.getWidth(), 270, 0);
			}
		}
		if ((bannerOverlay != null) && (!bannerOverlay.isFinished()) && (screenState != 15)
				&& (screenState != 16)) {
			bannerOverlay.render(graphics);
			if (bannerSprite != null) {
				bannerSprite.nextFrame();
				bannerSprite.paint(graphics);
			}
		}
		gestureTracker.paint(graphics);
		if ((messageQueue != null) && (!menuOpen)) {
			messageQueue.paint(graphics);
		}
		if (textPanel != null) {
			textPanel.paint(graphics);
		}
		if ((messageBox != null) && (messageBox.isActive())) {
			messageBox.paint(graphics);
		}
		if (screenState == 100) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(16776960);
			graphics.drawString("暂停", (240 - Fonts.FONT.stringWidth("暂停")) / 2, 160 - lineHeight() - 2, 0);
			graphics.drawString("确定键返回", (240 - Fonts.FONT.stringWidth("确定键返回")) / 2, 162, 0);
		}
	}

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
				StringBuffer sb = new StringBuffer().append("/");
				int id = bgmId;
				(bgm = new MidiSong(sb.append(Integer.toHexString(bgmId)).append(".mid").toString(), "audio/midi"))
						.setLoopCount(savedScreen == 0 ? 1 : -1);
				bgm.setVolume(volume * 20);
				bgm.play();
			}
			screenState = savedScreen;
			Actor actorRef;
			if ((!scriptBusy) && (stage != null) && ((actorRef = stage.getActor()) != null)) {
				actorRef.setMode(0);
			}
			keyInput = 999;
			return;
		}
	}

	protected final void keyReleased(int keyCode) {
		if (keyCode == 50) {
			keyCode = -1;
		} else if (keyCode == 56) {
			keyCode = -2;
		} else if (keyCode == 52) {
			keyCode = -3;
		} else if (keyCode == 54) {
			keyCode = -4;
		} else if (keyCode == 53) {
			keyCode = -5;
		}
		releasedKey = keyCode;
	}

	private void handleKeyInput(int keyCode) {
		if (keyCode == 50) {
			keyCode = -1;
		} else if (keyCode == 56) {
			keyCode = -2;
		} else if (keyCode == 52) {
			keyCode = -3;
		} else if (keyCode == 54) {
			keyCode = -4;
		} else if (keyCode == 53) {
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
		if (fadeEffect != null) {
			fadeEffect.onKey(keyCode);
			return;
		}
		if ((messageQueue != null) && (!messageQueue.isDone())) {
			messageQueue.onKeyPressed(keyCode);
			return;
		}
		if ((bannerOverlay != null) && (!bannerOverlay.isFinished())) {
			bannerOverlay.onKey(keyCode);
			if ((bannerOverlay.isFinished()) && (bannerSprite != null)) {
				releaseSprite(bannerSprite, true);
				bannerSprite = null;
			}
			return;
		}
		if (gestureTracker != null) {
			gestureTracker.handleKey(keyCode);
		}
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
			if (menuOpen) {
				if ((continueAvailable) && (loadStep == 100) && (keyCode == -7)) {
					continueAvailable = false;
					clearMenu();
				}
				return;
			}
			if (fadeEffect != null) {
				return;
			}
			if ((scriptBusy) && (currentKey == 999)) {
				return;
			}
			if (!menuLocked) {
				if (keyCode == -6) {
					stage.stop();
					choiceMenu = new SelectionWheel();
					screenState = 10;
					stage.clearInput();
				} else if (keyCode == -7) {
					stage.stop();
					settingsScreen = new MenuScene();
					screenState = 26;
					stage.clearInput();
				}
			}
			Actor actorRef;
			if ((actorRef = stage.getActor()) == null) {
				return;
			}
			if (actorRef.getWaitState() != -1) {
				return;
			}
			if (actorRef.isBusy()) {
				return;
			}
			if (!actorRef.isReady()) {
				return;
			}
			switch (keyCode) {
			case -5:
			case 53:
				stage.interact();
				break screen;
			case -4:
			case 54:
				actorRef.setMode(textSpeed);
				actorRef.setDirection(3);
				break;
			case -3:
			case 52:
				actorRef.setMode(textSpeed);
				actorRef.setDirection(2);
				break screen;
			case -2:
			case 56:
				actorRef.setMode(textSpeed);
				actorRef.setDirection(1);
				break screen;
			case -1:
			case 50:
				actorRef.setMode(textSpeed);
				actorRef.setDirection(0);
				break screen;
			case 35:
				if (!menuLocked) {
					confirmScreen = new RankScreen();
					screenState = 21;
					fromMenu = true;
					stage.clearInput();
					break screen;
				}
				break;
			case 42:
				if (!menuLocked) {
					messageBox.setActive(true);
					PurchaseScreen messageRef = messageBox;
					messageRef.itemType = 0;
					break screen;
				}
				break;
			case 48:
				if (!menuLocked) {
					(craftScreen = new CraftScreen()).openSaveScreen();
					screenState = 13;
					fromMenu = true;
					stage.clearInput();
					break screen;
				}
				break;
			case 49:
			case 51:
			case 55:
			case 57:
				break screen;
			default:
				break;
			}
			return;
		}
		case 5:
			if ((scriptBusy) && (currentKey == 999)) {
				return;
			}
			itemSelectScreen.keyPressed(keyCode);
			if (itemSelectScreen.isFinished()) {
				itemSelectScreen.dispose();
				itemSelectScreen = null;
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
			shopScreen.handleKey(keyCode);
			if (shopScreen.isFinished()) {
				shopScreen.dispose();
				shopScreen = null;
				screenState = 10;
				return;
			}
			break;
		case 8:
			sequenceScreen.onKeyPressed(keyCode);
			if (sequenceScreen.isFinished()) {
				sequenceScreen.unload();
				sequenceScreen = null;
				screenState = 10;
				return;
			}
			break;
		case 9:
			if ((scriptBusy) && (currentKey == 999)) {
				return;
			}
			recordScreen.onKey(keyCode);
			if (recordScreen.isExitRequested()) {
				recordScreen.releaseImages();
				recordScreen = null;
				screenState = 10;
				return;
			}
			break;
		case 10:
			if ((scriptBusy) && (currentKey == 999)) {
				return;
			}
			if (choiceMenu.isIdle()) {
				choiceMenu.onKey(keyCode);
				switch (keyCode) {
				case -6:
				case -5:
				case 53:
					switch (choiceMenu.getSelected()) {
					case 0:
						shopScreen = new ShopScreen3();
						screenState = 7;
						break;
					case 1:
						dialogScreen = new InventoryScreen(0);
						screenState = 11;
						break;
					case 2:
						craftScreen = new CraftScreen();
						screenState = 13;
						break;
					case 3:
						recordScreen = new EquipmentScreen();
						screenState = 9;
						break;
					case 4:
						itemSelectScreen = new ForgeScreen();
						screenState = 5;
						break;
					case 5:
						confirmScreen = new RankScreen();
						screenState = 12;
						break;
					case 6:
						sequenceScreen = new CharacterMenu();
						screenState = 8;
						break;
					case 7:
						fusionScreen = new ShopScreen();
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
					stage.resumeActors();
					return;
				}
			}
			break;
		case 11:
			if ((scriptBusy) && (currentKey == 999)) {
				return;
			}
			dialogScreen.handleKey(keyCode);
			if (dialogScreen.isBackRequested()) {
				if (dialogScreen.isExitRequested()) {
					dialogScreen.dispose();
					dialogScreen = null;
					battlePrepScreen = new MainMenu(worldId, mapId);
					screenState = 15;
					return;
				}
				dialogScreen.dispose();
				dialogScreen = null;
				if (fromMenu) {
					screenState = 4;
					restoreStageHelper();
					fromMenu = false;
					return;
				}
				screenState = 10;
				return;
			}
			break;
		case 12:
			confirmScreen.onKeyPressed(keyCode);
			if (confirmScreen.isFinished()) {
				confirmScreen.unload();
				confirmScreen = null;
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
					restoreStageHelper();
					fromMenu = false;
					return;
				}
				screenState = 10;
				return;
			}
			break;
		case 14:
			fusionScreen.handleKey(keyCode);
			if (fusionScreen.isExitRequested()) {
				fusionScreen.release();
				fusionScreen = null;
				if (fromMenu) {
					screenState = 4;
					restoreStageHelper();
					fromMenu = false;
					return;
				}
				screenState = 10;
				return;
			}
			break;
		case 15:
			battlePrepScreen.onKey(keyCode);
			if (battlePrepScreen.getExitRequested()) {
				battlePrepScreen.release();
				battlePrepScreen = null;
				screenState = 4;
				return;
			}
			if (battlePrepScreen.getFirstChosen()) {
				battlePrepScreen.release();
				battlePrepScreen = null;
				dialogScreen = new InventoryScreen(1);
				screenState = 11;
				return;
			}
			if (battlePrepScreen.getSecondChosen()) {
				battlePrepScreen.release();
				battlePrepScreen = null;
				battleScreen = new ShopScreen2(worldId, mapId);
				screenState = 16;
				return;
			}
			break;
		case 16:
			battleScreen.handleKey(keyCode);
			if (battleScreen.isExitRequested()) {
				battleScreen.dispose();
				battleScreen = null;
				battlePrepScreen = new MainMenu(worldId, mapId);
				screenState = 15;
				return;
			}
			break;
		case 21:
			confirmScreen.onKeyPressed(keyCode);
			if (confirmScreen.isFinished()) {
				confirmScreen.unload();
				confirmScreen = null;
				if (fromMenu) {
					screenState = 4;
					restoreStageHelper();
					fromMenu = false;
				} else {
					screenState = 4;
				}
				stage.clearInput();
				stage.resumeActors();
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
			settingsScreen.onKey(keyCode);
			if (settingsScreen.isStartRequested()) {
				settingsScreen.release();
				settingsScreen = null;
				screenState = 4;
				return;
			}
			break;
		default:
			break;
		}
	}

	public final void run() {
		while (true) {
			long startMillis = System.currentTimeMillis();
			// Keys are stored by keyPressed and consumed once per tick. Both are reset to 999
			// below so a press is never handled twice.
			handleKeyInput(keyInput);
			int keyValue = releasedKey;
			MainCanvas mainRef = this;
			switch (screenState) {
			case 4: {
				Actor actor = stage.getActor();
				if ((!menuOpen) && (actor != null) && (actor.getWaitState() == -1) && (fadeEffect == null)
						&& (!actor.isBusy()) && (actor.isReady()) && (!scriptBusy)) {
					// Releasing the direction the hero currently faces stops the walk. Releasing
					// any other direction is ignored.
					switch (keyValue) {
					case -4:
					case 54:
						if (actor.getDirection() == 3) {
							actor.setMode(0);
							lastKey = 9999;
						}
						break;
					case -3:
					case 52:
						if (actor.getDirection() == 2) {
							actor.setMode(0);
							lastKey = 9999;
						}
						break;
					case -2:
					case 56:
						if (actor.getDirection() == 1) {
							actor.setMode(0);
							lastKey = 9999;
						}
						break;
					case -1:
					case 50:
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
			if (endingRequested) {
				prepareMenu();
				loadStep = 0;
				screenState = 24;
				endingRequested = false;
			}
			MainCanvas subRef = this;
			// The stage is reloaded only after every script has finished, so none keeps references
			// into the stage being replaced.
			if ((scripts.isEmpty()) && (stateChangeRequested)) {
				overlayImage = null;
				stage.load(readResourceBytes(
						new StringBuffer().append("/").append(Integer.toHexString(stageId)).append(".stgx").toString()),
						metaInfo);
				Actor actor;
				if ((actor = stage.getActor()) != null) {
					actor.setMode(0);
					lastKey = 9999;
					stage.setActorX(playerId, spawnX);
					stage.setActorY(playerId, spawnY);
					actor.setAttr(14, 0);
				}
				stateChangeRequested = false;
				lastKey = 9999;
				overlayEffect = null;
				sprinkleEffect = null;
				transitionOffset = 0;
				messageText = null;
				scriptPaused = false;
			}
			updateScripts();
			updateLogic();
			repaint();
			try {
				// Targets a 100 ms tick, about ten updates per second. It always sleeps at least 1
				// ms so the input and paint threads get a turn.
				Thread.sleep(Math.max(1L, 100L - (System.currentTimeMillis() - startMillis)));
			} catch (InterruptedException localInterruptedException) {
			}
		}
	}

	public static String toHex(int value) {
		return Integer.toHexString(value);
	}

	private static void releaseAllStages() {
		// Clears every image and sprite cache slot without releasing anything. References still
		// held elsewhere stay valid, but a later load will not find them.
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

	public static void releaseImage(Image image, boolean release) {
		for (int i = 0; i < cachedImages.length; i++) {
			if (image == cachedImages[i]) {
				// A release with release == false only decrements the count. The slot is freed
				// only when the count reaches zero and release is true.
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
				Image[] images = cachedImages;
				int slot = i;
				String src = name;
				Image image;
				int[] pixels = new int[(image = createImageSafe(name)).getWidth() * image.getHeight()];
				image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
				for (int p = 0; p < pixels.length; p++) {
					// Pure white and pure black pixels become opaque-less white; every other pixel
					// becomes opaque gray. The weights 77+151+28 sum to 256, so >> 8 normalises:
					// pure red (255,0,0) gives (255*77)>>8 = 76.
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
				Image grayImage;
				images[slot] = grayImage = Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
				return cachedImages[i];
			}
		}
		return null;
	}

	public static Image loadImage(String name) {
		String key = name.toLowerCase();
		for (int i = 0; i < cachedImageKeys.length; i++) {
			// The cache keys on the lowercased path, so a repeat request only increments the
			// reference count. Returns null when all 120 slots are taken.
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
				// Sprite keys are stored in their original case, while lookups compare against the
				// lowercased name. A path containing capitals therefore never hits the cache and
				// takes another slot each time.
				cachedSpriteKeys[i] = name;
				spriteRefCounts[i] = 1;
				cachedSprites[i] = new Sprite(name);
				return cachedSprites[i];
			}
		}
		return null;
	}

	public static void releaseSprite(Sprite sprite, boolean release) {
		for (int i = 0; i < cachedSpriteKeys.length; i++) {
			// Each release also drops one reference from the sprite's image, whether or not the
			// sprite slot frees up.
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

	private static Image createImageSafe(String name) {
		Image image = null;
		try {
			image = Image.createImage(name);
		} catch (IOException e) {
			System.out.println(new StringBuffer().append(name).append(" = null").toString());
		}
		return image;
	}

	public static byte[] readResourceBytes(String name) {
		InputStream stream = null;
		ByteArrayOutputStream stream1 = null;
		try {
			stream = GameState.openResource(name);
			stream1 = new ByteArrayOutputStream();
			int read;
			while ((read = stream.read()) != -1) {
				stream1.write(read);
			}
			byte[] bytes = stream1.toByteArray();
			return bytes;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("==").append(e).toString());
			return null;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception localException5) {
			}
			try {
				if (stream1 != null) {
					stream1.close();
				}
			} catch (Exception localException6) {
			}
		}
	}

	private static void initSaveSlots() {
		for (int i = 0; i < 3; i++) {
			try {
				RecordStore store;
				// Makes sure each of the three save stores exists and holds one record whose
				// leading flag is false, meaning empty.
				if ((store = RecordStore.openRecordStore(new StringBuffer().append("xjwq").append(i).toString(), true))
						.getNumRecords() > 0) {
					store.closeRecordStore();
				} else {
					store.closeRecordStore();
					RecordStore.deleteRecordStore(new StringBuffer().append("xjwq").append(i).toString());
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					DataOutputStream stream1;
					(stream1 = new DataOutputStream(stream)).writeBoolean(false);
					byte[] bytes = stream.toByteArray();
					RecordStore store1;
					(store1 = RecordStore.openRecordStore(new StringBuffer().append("xjwq").append(i).toString(), true))
							.addRecord(bytes, 0, bytes.length);
					store1.closeRecordStore();
					stream.close();
					stream1.close();
				}
			} catch (Exception e) {
				Exception e1 = e;
				e.printStackTrace();
			}
		}
	}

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
			DataInputStream stream1;
			boolean hasData;
			if (hasData = (stream1 = new DataInputStream(stream)).readBoolean()) {
				// Skips the five date fields to reach the name. A zero length gives null; an empty
				// slot (flag false) gives "".
				for (int i = 0; i < 5; i++) {
					stream1.readInt();
				}
				int length;
				if ((length = stream1.readInt()) == 0) {
					name = null;
				} else {
					for (int i = 0; i < length; i++) {
						name = new StringBuffer().append(name).append(stream1.readChar()).toString();
					}
				}
			}
			stream1.close();
			store.closeRecordStore();
		} catch (Exception localException) {
		}
		return name;
	}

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
			DataInputStream stream1;
			boolean hasData;
			if (hasData = (stream1 = new DataInputStream(stream)).readBoolean()) {
				stats = new int[6];
				for (int i = 0; i < stats.length; i++) {
					stats[i] = stream1.readInt();
				}
			}
			stream1.close();
			store.closeRecordStore();
		} catch (Exception localException) {
		}
		return stats;
	}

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
	 * Record layout, in order: a flag (true), year, month, day, hour, minute, the message as
	 * length plus chars, level, unlocked ids, coins, party, then per hero its stat block, skills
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
			DataOutputStream stream1;
			(stream1 = new DataOutputStream(stream)).writeBoolean(true);
			Calendar instance = Calendar.getInstance();
			stream1.writeInt(instance.get(1));
			// Calendar.MONTH counts from 0, so one is added. January is stored as 1.
			stream1.writeInt(instance.get(2) + 1);
			stream1.writeInt(instance.get(5));
			stream1.writeInt(instance.get(11));
			stream1.writeInt(instance.get(12));
			if (messageText != null) {
				stream1.writeInt(messageText.length());
				for (int i = 0; i < messageText.length(); i++) {
					stream1.writeChar(messageText.charAt(i));
				}
			} else {
				stream1.writeInt(0);
			}
			stream1.writeInt(curLevel);
			stream1.writeInt(unlockedIds.size());
			for (int i = 0; i < unlockedIds.size(); i++) {
				stream1.writeInt(((Integer) unlockedIds.elementAt(i)).intValue());
			}
			stream1.writeInt(coins);
			stream1.writeInt(partySize);
			for (int i = 0; i < partySize; i++) {
				stream1.writeInt(partyIndices[i]);
			}
			for (int i = 0; i < heroes.length; i++) {
				int[] heroStats = heroes[i].toArray();
				for (int j = 0; j < heroStats.length; j++) {
					stream1.writeInt(heroStats[j]);
				}
				stream1.writeInt(heroes[i].skillCount());
				for (int j = 0; j < heroes[i].skillCount(); j++) {
					Skill skill = heroes[i].getSkillAt(j);
					stream1.writeInt(skill.getId());
					int[] skillData = skill.getLevelState();
					for (int k = 0; k < skillData.length; k++) {
						stream1.writeInt(skillData[k]);
					}
				}
				for (int j = 0; j < 6; j++) {
					Item slotItem;
					if ((slotItem = heroes[i].getEquipment(j)) == null) {
						// -2 marks an empty slot. Id -1 marks a custom item whose stats follow
						// inline; loadSlot reads 35 of them.
						stream1.writeInt(-2);
					} else {
						stream1.writeInt(slotItem.getId());
						if (slotItem.getId() == -1) {
							int[] itemStats = slotItem.getStats();
							for (int k = 0; k < itemStats.length; k++) {
								stream1.writeInt(itemStats[k]);
							}
						}
					}
				}
			}
			for (int i = 0; i < 520; i++) {
				Inventory invRef = inventory;
				int idx = i;
				Inventory invRef1 = invRef;
				Item invItem;
				if ((invItem = (Item) invRef.slots[idx]) == null) {
					stream1.writeInt(-2);
				} else {
					stream1.writeInt(invItem.getId());
					if (invItem.getId() == -1) {
						int[] itemStats = invItem.getStats();
						for (int k = 0; k < itemStats.length; k++) {
							stream1.writeInt(itemStats[k]);
						}
					}
					Inventory invRef2 = inventory;
					int idx2 = i;
					Inventory invRef3 = invRef2;
					stream1.writeInt(invRef2.counts[idx2]);
				}
			}
			for (int i = 0; i < flags.length; i++) {
				stream1.writeBoolean(flags[i]);
			}
			for (int i = 0; i < counters.length; i++) {
				stream1.writeInt(counters[i]);
			}
			stream1.writeInt(stageId);
			stream1.writeInt(playerId);
			stream1.writeInt(stage.getActor().getIndex());
			stream1.writeInt(stage.getActor().getType());
			int[] actorState = stage.getActor().getState();
			for (int i = 0; i < actorState.length; i++) {
				stream1.writeInt(actorState[i]);
			}
			StageManager stageRef = stage;
			int[] cameraPos = new int[3];
			if (stageRef.sharedContext == null) {
				cameraPos[0] = -1;
			} else {
				cameraPos[0] = stageRef.sharedContext.getId();
			}
			cameraPos[1] = stageRef.spawnXValue;
			cameraPos[2] = stageRef.spawnYValue;
			int[] cameraData = cameraPos;
			for (int i = 0; i < cameraData.length; i++) {
				stream1.writeInt(cameraData[i]);
			}
			stream1.writeInt(points);
			stream1.writeBoolean(bonusFlag);
			byte[] bytes = stream.toByteArray();
			RecordStore store1;
			// Record 1 (initSaveSlots made it) is overwritten in place, so it is always the current
			// save, and a write that fails leaves the old save there.
			(store1 = RecordStore.openRecordStore(new StringBuffer().append("xjwq").append(slot).toString(), true))
					.setRecord(1, bytes, 0, bytes.length);
			store1.closeRecordStore();
			stream.close();
			stream1.close();
		} catch (Exception e) {
			Exception e1 = e;
			e.printStackTrace();
		}
	}

	private static void loadSlot(int slot) {
		if ((slot < 0) || (slot > 2)) {
			return;
		}
		musicStarted = false;
		stopEffect();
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
			DataInputStream stream1;
			(stream1 = new DataInputStream(stream)).readBoolean();
			stream1.readInt();
			stream1.readInt();
			stream1.readInt();
			stream1.readInt();
			stream1.readInt();
			int nameLength;
			if ((nameLength = stream1.readInt()) == 0) {
				messageText = null;
			} else {
				messageText = "";
			}
			for (int i = 0; i < nameLength; i++) {
				messageText = new StringBuffer().append(messageText).append(stream1.readChar()).toString();
			}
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
			curLevel = stream1.readInt();
			unlockedIds.removeAllElements();
			int unlockedCount = stream1.readInt();
			for (int i = 0; i < unlockedCount; i++) {
				unlockedIds.addElement(new Integer(stream1.readInt()));
			}
			coins = stream1.readInt();
			partySize = stream1.readInt();
			for (int i = 0; i < partySize; i++) {
				partyIndices[i] = stream1.readInt();
			}
			for (int i = 0; i < heroes.length; i++) {
				// Restore assumes a 40-int stat block and 2 ints per skill, matching what
				// toArray and getLevelState wrote. A mismatch shifts every field that follows.
				int[] stats = new int[40];
				for (int j = 0; j < stats.length; j++) {
					stats[j] = stream1.readInt();
				}
				heroes[i].restoreState(stats);
				heroes[i].clearMoves();
				int moveCount = stream1.readInt();
				for (int j = 0; j < moveCount; j++) {
					int skillId = stream1.readInt();
					heroes[i].addSkill(skillId);
					int[] skillData = new int[2];
					for (int k = 0; k < 2; k++) {
						skillData[k] = stream1.readInt();
					}
					Skill skill;
					(skill = heroes[i].getSkill(skillId)).setLevelState(skillData);
				}
				for (int j = 0; j < 6; j++) {
					int slotId = stream1.readInt();
					Item slotItem = null;
					if (slotId != -2) {
						slotItem = new Item(slotId);
						if (slotId == -1) {
							int[] itemStats = new int[35];
							for (int k = 0; k < 35; k++) {
								itemStats[k] = stream1.readInt();
							}
							slotItem.setStats(itemStats);
						}
					}
					heroes[i].setEquipment(j, slotItem);
				}
			}
			for (int i = 0; i < 520; i++) {
				int itemId = stream1.readInt();
				Item invItem = null;
				int count = 0;
				if (itemId != -2) {
					invItem = new Item(itemId);
					if (itemId == -1) {
						int[] itemStats = new int[35];
						for (int k = 0; k < itemStats.length; k++) {
							itemStats[k] = stream1.readInt();
						}
						invItem.setStats(itemStats);
					}
					count = stream1.readInt();
				}
				Inventory invRef = inventory;
				invRef.slots[i] = invItem;
				invRef.counts[i] = count;
			}
			for (int i = 0; i < flags.length; i++) {
				flags[i] = stream1.readBoolean();
			}
			for (int i = 0; i < counters.length; i++) {
				counters[i] = stream1.readInt();
			}
			stageId = stream1.readInt();
			if (metaInfo == null) {
				metaInfo = new RecordTable(readResourceBytes("/metainfo.dat"));
			}
			if (stage == null) {
				stage = new StageManager(
						readResourceBytes(new StringBuffer().append("/").append(Integer.toHexString(stageId))
								.append(".stgx").toString()),
						metaInfo);
			} else {
				stage.load(readResourceBytes(new StringBuffer().append("/").append(Integer.toHexString(stageId))
						.append(".stgx").toString()), metaInfo);
			}
			playerId = stream1.readInt();
			int actorIndex = stream1.readInt();
			int actorType = stream1.readInt();
			Actor restored;
			(restored = new Actor(actorType, stage)).setIndex(actorIndex);
			int[] actorState = new int[15];
			for (int i = 0; i < actorState.length; i++) {
				actorState[i] = stream1.readInt();
			}
			restored.setState(actorState);
			stage.actors.addElement(restored);
			int[] camPos = new int[3];
			for (int i = 0; i < camPos.length; i++) {
				camPos[i] = stream1.readInt();
			}
			points = stream1.readInt();
			bonusFlag = stream1.readBoolean();
			StageManager stageRef = stage;
			int[] cameraData = camPos;
			StageManager stageRef1 = stageRef;
			if (cameraData[0] == -1) {
				stageRef1.sharedContext = null;
			} else {
				stageRef1.setSharedContext(cameraData[0]);
			}
			stageRef1.spawnXValue = cameraData[1];
			stageRef1.spawnYValue = cameraData[2];
			stage.start();
			stream1.close();
			store.closeRecordStore();
		} catch (Exception e) {
			Exception e1 = e;
			e.printStackTrace();
		}
	}

	public static String[] splitString(String text, char separator) {
		Vector parts = new Vector();
		int sepIndex;
		// Splits only on separators past position 0. A leading separator stays inside the first
		// part, and a trailing one yields an empty last part.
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
		// Little-endian. The top byte is not masked, so its sign carries through and negative
		// values such as -1 survive a round trip.
		return bytes[0] & 0xFF | bytes[1] << 8 & 0xFFFF | bytes[2] << 16 & 0xFFFFFF | bytes[3] << 24;
	}

	public static int bytesToShort(byte[] bytes) {
		// Little-endian 16-bit value, unsigned, so the range is 0..65535.
		return bytes[0] & 0xFF | bytes[1] << 8 & 0xFFFF;
	}

	public static int lineHeight() {
		return Fonts.FONT.getHeight();
	}

	public static String[] wrapText(String text, int maxWidth) {
		int lineStart = 0;
		int lastBreak = 0;
		int lineWidth = 0;
		Vector lines = new Vector(90);
		for (int i = 0; i < text.length(); i++) {
			// Breaks a line when the width would exceed maxWidth or at '\n' or '|'. The marker
			// characters are dropped, but a width break carries the current character onto the
			// next line.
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

	public static void fillTranslucentRect(Graphics graphics, int x, int y, int width, int height, int unused) {
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = -2146750144;
		}
		graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
	}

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
				StringBuffer sb = new StringBuffer().append("/");
				int id = bgmId;
				(bgm = new MidiSong(sb.append(Integer.toHexString(bgmId)).append(".mid").toString(), "audio/midi"))
						.setLoopCount(savedScreen == 0 ? 1 : -1);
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
		if (fadeEffect != null) {
			fadeEffect.onPointer();
			return;
		}
		if ((messageQueue != null) && (!messageQueue.isDone())) {
			messageQueue.dismiss();
			return;
		}
		if ((bannerOverlay != null) && (!bannerOverlay.isFinished())) {
			DialogBox bannerRef;
			if ((bannerRef = bannerOverlay).openStep >= 4) {
				bannerRef.text.nextPage();
				if (bannerRef.text.isDone()) {
					bannerRef.finished = true;
					bannerRef.text = null;
				}
			}
			if ((bannerOverlay.isFinished()) && (bannerSprite != null)) {
				releaseSprite(bannerSprite, true);
				bannerSprite = null;
			}
			return;
		}
		gestureTracker.handlePointer();
		switch (screenState) {
		case 0:
			if (logoScreen != null) {
				return;
			}
			break;
		case 2:
			if (splashScreen != null) {
				TutorialScene splashRef;
				if ((splashRef = splashScreen).phase == 1) {
					if ((touchDown) && (hitTest(0, 300, 35, 20))) {
						volume = 2;
						setBgmId(67108864);
						splashRef.choice = 1;
						break;
					}
					if ((touchDown) && (hitTest(205, 300, 35, 20))) {
						volume = 0;
						setBgmId(67108864);
						splashRef.choice = 2;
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
			if (menuOpen) {
				if ((continueAvailable) && (loadStep == 100) && (touchDown) && (hitTest(205, 290, 35, 30))) {
					continueAvailable = false;
					clearMenu();
				}
				return;
			}
			if (fadeEffect != null) {
				return;
			}
			if ((scriptBusy) && (currentKey == 999)) {
				return;
			}
			if ((!menuLocked) && (touchDown) && (hitTest(0, 300, 35, 20))) {
				stage.stop();
				choiceMenu = new SelectionWheel();
				screenState = 10;
			} else if ((!menuLocked) && (touchDown) && (hitTest(205, 300, 35, 20))) {
				stage.stop();
				settingsScreen = new MenuScene();
				screenState = 26;
				stage.clearInput();
			}
			Actor actorRef;
			if ((actorRef = stage.getActor()) == null) {
				return;
			}
			if (actorRef.getWaitState() != -1) {
				return;
			}
			if (actorRef.isBusy()) {
				return;
			}
			if (!actorRef.isReady()) {
				return;
			}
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
			if ((!touchDown) || (!hitTest(111, 300, 17, 17)) || (menuLocked)) {
				break;
			}
			messageBox.setActive(true);
			PurchaseScreen messageRef = messageBox;
			messageRef.itemType = 0;
			return;
		case 5:
			if ((scriptBusy) && (currentKey == 999)) {
				return;
			}
			itemSelectScreen.pointerPressed(x, y);
			if (itemSelectScreen.isFinished()) {
				itemSelectScreen.dispose();
				itemSelectScreen = null;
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
			shopScreen.handleTouch(x, y);
			if (shopScreen.isFinished()) {
				shopScreen.dispose();
				shopScreen = null;
				screenState = 10;
				return;
			}
			break;
		case 8:
			sequenceScreen.onPointerPressed();
			if (sequenceScreen.isFinished()) {
				sequenceScreen.unload();
				sequenceScreen = null;
				screenState = 10;
				return;
			}
			break;
		case 9:
			if ((scriptBusy) && (currentKey == 999)) {
				return;
			}
			recordScreen.handleClick();
			if (recordScreen.isExitRequested()) {
				recordScreen.releaseImages();
				recordScreen = null;
				screenState = 10;
				return;
			}
			break;
		case 10:
			if ((scriptBusy) && (currentKey == 999)) {
				return;
			}
			if (choiceMenu.isIdle()) {
				choiceMenu.onTouch();
				if ((touchDown) && ((hitTest(101, 242, 37, 41)) || (hitTest(0, 285, 35, 35)))) {
					switch (choiceMenu.getSelected()) {
					case 0:
						shopScreen = new ShopScreen3();
						screenState = 7;
						break;
					case 1:
						dialogScreen = new InventoryScreen(0);
						screenState = 11;
						break;
					case 2:
						craftScreen = new CraftScreen();
						screenState = 13;
						break;
					case 3:
						recordScreen = new EquipmentScreen();
						screenState = 9;
						break;
					case 4:
						itemSelectScreen = new ForgeScreen();
						screenState = 5;
						break;
					case 5:
						confirmScreen = new RankScreen();
						screenState = 12;
						break;
					case 6:
						sequenceScreen = new CharacterMenu();
						screenState = 8;
						break;
					case 7:
						fusionScreen = new ShopScreen();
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
					stage.resumeActors();
					return;
				}
			}
			break;
		case 11:
			if ((scriptBusy) && (currentKey == 999)) {
				return;
			}
			dialogScreen.handleTouch();
			if (dialogScreen.isBackRequested()) {
				if (dialogScreen.isExitRequested()) {
					dialogScreen.dispose();
					dialogScreen = null;
					battlePrepScreen = new MainMenu(worldId, mapId);
					screenState = 15;
					return;
				}
				dialogScreen.dispose();
				dialogScreen = null;
				if (fromMenu) {
					screenState = 4;
					restoreStageHelper();
					fromMenu = false;
					return;
				}
				screenState = 10;
				return;
			}
			break;
		case 12:
			confirmScreen.handlePointer();
			if (confirmScreen.isFinished()) {
				confirmScreen.unload();
				confirmScreen = null;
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
					restoreStageHelper();
					fromMenu = false;
					return;
				}
				screenState = 10;
				return;
			}
			break;
		case 14:
			fusionScreen.handlePointer();
			if (fusionScreen.isExitRequested()) {
				fusionScreen.release();
				fusionScreen = null;
				if (fromMenu) {
					screenState = 4;
					restoreStageHelper();
					fromMenu = false;
					return;
				}
				screenState = 10;
				return;
			}
			break;
		case 15:
			battlePrepScreen.handlePointer();
			if (battlePrepScreen.getExitRequested()) {
				battlePrepScreen.release();
				battlePrepScreen = null;
				screenState = 4;
				return;
			}
			if (battlePrepScreen.getFirstChosen()) {
				battlePrepScreen.release();
				battlePrepScreen = null;
				dialogScreen = new InventoryScreen(1);
				screenState = 11;
				return;
			}
			if (battlePrepScreen.getSecondChosen()) {
				battlePrepScreen.release();
				battlePrepScreen = null;
				battleScreen = new ShopScreen2(worldId, mapId);
				screenState = 16;
				return;
			}
			break;
		case 16:
			battleScreen.handlePointer();
			if (battleScreen.isExitRequested()) {
				battleScreen.dispose();
				battleScreen = null;
				battlePrepScreen = new MainMenu(worldId, mapId);
				screenState = 15;
				return;
			}
			break;
		case 21:
			confirmScreen.handlePointer();
			if (confirmScreen.isFinished()) {
				confirmScreen.unload();
				confirmScreen = null;
				screenState = 4;
				if (fromMenu) {
					restoreStageHelper();
					fromMenu = false;
				}
				stage.clearInput();
				stage.resumeActors();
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
			settingsScreen.onPointer();
			if (settingsScreen.isStartRequested()) {
				settingsScreen.release();
				settingsScreen = null;
				screenState = 4;
				return;
			}
			break;
		default:
			break;
		}
	}

	public final void pointerReleased(int x, int y) {
		releaseX = x;
		releaseY = y;
		touchReleased = true;
		touchDown = false;
		touchX = 0;
		touchY = 0;
		keyReleased(lastKey);
	}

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
		// Edges are inclusive. A hit also clears the stored coordinates, so one touch triggers at
		// most one matching region.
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

	public static int findTouchedGrid(int x, int y, int width, int height, int stepX, int stepY, int cols, int rows) {
		if ((stepX > 0) && (stepY > 0)) {
			for (int i = 0; i < cols; i++) {
				for (int j = 0; j < rows; j++) {
					if (hitTest(x + i * stepX, y + j * stepY, width, height)) {
						// Indices are row-major: column i plus cols times row j.
						return i + cols * j;
					}
				}
			}
		}
		return -1;
	}

	public static String[] wrapTextToWidth(Font font, String text, int maxWidth) {
		Vector lines = new Vector();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char current = text.charAt(i);
			// Measures the whole candidate line per character, which breaks at character
			// granularity and suits text without spaces.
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
