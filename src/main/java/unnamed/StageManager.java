package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map runtime: a stage's tile map, its actors and its scripts, made from a .stgx resource and
 * the global metainfo table, whose entry for an actor's type gives the actor's object attributes.
 *
 * The .stgx format, little-endian, every number an i32:
 *   mapLength, then mapLength bytes: the tile map in Timeline's layout (its layer data offsets
 *                     count from the first of these bytes)
 *   background        png id drawn behind the tiles instead of the tile buffer, -1 none
 *   backgroundSpeed   pixels the background slides each frame
 *   cameraX, cameraY  the map point the camera centres on while it follows no actor
 *   entryScript       the script run when the stage is entered, -1 none
 *   encounterScript   the script run each time the player has walked encounterDistance pixels
 *                     (a random battle: blocks 76, 80, 78), -1 none
 *   encounterDistance
 *   oreCount, then oreCount item ids (at most 6), then oreRange: the stage's ore table; block 85
 *                     gives 1..oreRange of one of these items (MainCanvas.rewardIds), 0 none
 *   actorCount, then per actor 9 numbers: id, type (a metainfo entry id), graphics (see
 *                     loadGraphics; -1 none), x, y, direction, kind, script, flag (see Actor)
 *   scriptCount, then per script its length and that many bytes of .csc (blobs)
 * The actor whose id is MainCanvas.playerId is placed by start() when the stage holds no player
 * yet (a new game); a stage change keeps the player it has.
 *
 * An actor's body is a box half a tile wide and half a tile high around its position. The map's
 * edges, the cells of its first 'a' layer that are not empty (-1), and the bodies of the present
 * actors that are not touch actors block a walk. A scripted walk passes through everything.
 */
public final class StageManager {
	Timeline timeline;
	Vector actors = new Vector();
	byte[][] blobs;
	Actor cameraTarget;
	int cameraX;
	int cameraY;
	boolean triggersEnabled;
	RecordTable meta;
	private int[] playerRecord;
	private int entryScript;
	private int encounterScript;
	private int encounterDistance;
	private boolean started;
	private Actor lastTouched;
	private Vector effects = new Vector();
	private Vector effectPlaces = new Vector();
	private Vector drawList = new Vector();
	private Hashtable colours = new Hashtable();
	private byte[] data;
	private int pos;
	private static int shakeX;
	private static int shakeY;
	private static int shakeTicks;
	private static int shakeStep;

	public StageManager(byte[] stgx, RecordTable meta) {
		load(stgx, meta);
	}

	/** Leaves the stage it holds (keeping the player) for the stage in stgx. */
	public final void load(byte[] stgx, RecordTable meta) {
		// reset(false) keeps the player actor, so its position and state carry over to the new
		// stage.
		reset(false);
		this.meta = meta;
		data = stgx;
		pos = 0;
		byte[] map = new byte[next()];
		System.arraycopy(stgx, pos, map, 0, map.length);
		pos += map.length;
		// The two values after the map are the background and its speed.
		timeline = new Timeline(map, next(), next());
		cameraX = next();
		cameraY = next();
		entryScript = next();
		encounterScript = next();
		encounterDistance = next();
		// The ore table replaces the previous stage's in MainCanvas; rewardIds must have room for
		// oreCount ids.
		MainCanvas.rewardCount = next();
		for (int i = 0; i < MainCanvas.rewardCount; i++) {
			MainCanvas.rewardIds[i] = next();
		}
		MainCanvas.rewardRange = next();
		playerRecord = null;
		for (int n = next(); n > 0; n--) {
			int[] record = new int[9];
			for (int i = 0; i < record.length; i++) {
				record[i] = next();
			}
			// The player record is only kept here; start() places it when no player exists.
			if (record[0] == MainCanvas.playerId) {
				playerRecord = record;
			} else {
				actors.addElement(place(record));
			}
		}
		blobs = new byte[next()][];
		for (int i = 0; i < blobs.length; i++) {
			blobs[i] = new byte[next()];
			System.arraycopy(stgx, pos, blobs[i], 0, blobs[i].length);
			pos += blobs[i].length;
		}
		// The resource is let go once parsed; next() cannot be used after this.
		data = null;
		// On a new game no player exists yet, so the target is null and the camera rests on
		// cameraX, cameraY; start() does not change that.
		cameraTarget = getPlayer();
		refresh();
		// Only loads after start() run the entry script; the first load waits for start().
		if (started) {
			enter();
		}
	}

	private int next() {
		byte[] word = new byte[4];
		System.arraycopy(data, pos, word, 0, word.length);
		pos += word.length;
		return MainCanvas.bytesToInt(word);
	}

	private Actor place(int[] record) {
		// Record order: id, type, graphics, x, y, direction, kind, script, flag.
		Actor actor = new Actor(record[1], this);
		actor.state[Actor.ID] = record[0];
		actor.setGraphicsId(record[2]);
		actor.state[Actor.X] = record[3];
		actor.state[Actor.Y] = record[4];
		actor.state[Actor.DIRECTION] = record[5];
		actor.state[Actor.KIND] = record[6];
		actor.state[Actor.SCRIPT] = record[7];
		actor.state[Actor.FLAG] = record[8];
		return actor;
	}

	/** Places the player of a new game and runs the entry script; later loads run it themselves. */
	public final void start() {
		// The player is placed only when none exists, so a second call adds no second player.
		if (getPlayer() == null && playerRecord != null) {
			actors.addElement(place(playerRecord));
		}
		refresh();
		started = true;
		enter();
	}

	private void enter() {
		if (entryScript != -1) {
			run(entryScript, getPlayer(), getPlayer());
		}
	}

	private void run(int script, Actor self, Actor other) {
		// Starting any script clears triggersEnabled; no touch, encounter or fire-key script
		// starts until something sets it again, such as resume().
		triggersEnabled = false;
		MainCanvas.startScript(script, self, other, false, null);
	}

	/** Drops the actors (all of them, or all but the player), the effects and the map. */
	public final void reset(boolean all) {
		// The coloured images go back before the actors and effects are released.
		for (Enumeration e = colours.keys(); e.hasMoreElements();) {
			Sprite sprite = (Sprite) e.nextElement();
			sprite.image = (Image) colours.get(sprite);
		}
		colours.clear();
		// Walking backwards keeps removeElementAt from skipping the next actor.
		for (int i = actors.size() - 1; i >= 0; i--) {
			Actor actor = (Actor) actors.elementAt(i);
			if (all || actor.getId() != MainCanvas.playerId) {
				actor.release();
				actors.removeElementAt(i);
			}
		}
		for (int i = 0; i < effects.size(); i++) {
			releaseSprite(((Animator) effects.elementAt(i)).frameSet);
		}
		effects.removeAllElements();
		effectPlaces.removeAllElements();
		if (timeline != null) {
			timeline.release();
			timeline = null;
		}
		cameraTarget = null;
		lastTouched = null;
		shakeTicks = 0;
		// The shake offset is static and is cleared here so it does not carry into the next stage.
		Timeline.setGlobalOffset(0, 0);
		// Only a full reset forgets started, so the next load waits for start() again.
		if (all) {
			started = false;
		}
	}

	/**
	 * A graphics id names a row of a .dbs table (the top byte names the table, the low 24 bits the
	 * row): column 1 is the .sprite id, column 0 the .png id.
	 */
	static Sprite loadGraphics(int id) {
		int table = MainCanvas.loadDataIndex(Integer.toHexString(id >> 24 << 24));
		return new Sprite(
				MainCanvas.loadSprite("/" + MainCanvas.toHex(MainCanvas.readValue(table, id & 0xFFFFFF, 1))
						+ ".sprite"),
				MainCanvas.loadImage("/" + MainCanvas.toHex(MainCanvas.readValue(table, id & 0xFFFFFF, 0)) + ".png"));
	}

	final void releaseSprite(Sprite sprite) {
		// A greyed sprite is handed back with its coloured image.
		Image colour = (Image) colours.remove(sprite);
		if (colour != null) {
			sprite.image = colour;
		}
		MainCanvas.releaseSprite(sprite, true);
	}

	public final Actor getPlayer() {
		return getActorById(MainCanvas.playerId);
	}

	public final Actor getActorById(int id) {
		for (int i = 0; i < actors.size(); i++) {
			Actor actor = (Actor) actors.elementAt(i);
			if (actor.getId() == id) {
				return actor;
			}
		}
		return null;
	}

	public final void removeActor(int id) {
		Actor actor = getActorById(id);
		// The id must belong to an actor here, or this throws NullPointerException.
		actor.release();
		actors.removeElement(actor);
		if (cameraTarget == actor) {
			cameraTarget = null;
		}
	}

	/** An actor is present while its flag is set; blocks 7 and 8 change the flags. */
	public final void refresh() {
		for (int i = 0; i < actors.size(); i++) {
			Actor actor = (Actor) actors.elementAt(i);
			// Flag -1 means always present.
			actor.present = actor.state[Actor.FLAG] == -1 || MainCanvas.flags[actor.state[Actor.FLAG]];
		}
	}

	/** Block 73: the stage turns grey, its tiles and its actors, until it is left. */
	public final void turnGrey() {
		for (int i = 0; i < timeline.animSprites.length; i++) {
			grey(timeline.animSprites[i]);
		}
		for (int i = 0; i < timeline.sprites.length; i++) {
			grey(timeline.sprites[i]);
		}
		for (int i = 0; i < actors.size(); i++) {
			Actor actor = (Actor) actors.elementAt(i);
			if (actor.anim != null) {
				grey(actor.anim.frameSet);
			}
		}
		timeline.needsRedraw = true;
	}

	private void grey(Sprite sprite) {
		// A sprite is greyed only once, so a second call keeps the coloured image rather than a
		// grey copy.
		if (colours.get(sprite) == null) {
			colours.put(sprite, sprite.image);
			sprite.image = GrayscaleUtil.toGrayscale(sprite.image);
		}
	}

	/** Before another screen opens over the map: the player halts, and no script starts meanwhile. */
	public final void stop() {
		clearInput();
		triggersEnabled = false;
	}

	/** Back on the map from another screen: the stage may start scripts again. */
	public final void resume() {
		triggersEnabled = true;
	}

	/** The player stops walking: the arrow key it walked on counts no more. */
	public final void clearInput() {
		Actor player = getPlayer();
		if (player != null) {
			player.setMode(0);
		}
	}

	/** The packed position p (x in the low 16 bits, y in the high 16). */
	public final void setActorPosition(int id, int p) {
		Actor actor = getActorById(id);
		// For p 0x00300020, x is 32 and y 48; the shift is signed, so a set top bit gives a
		// negative y.
		actor.state[Actor.X] = p & 0xFFFF;
		actor.state[Actor.Y] = p >> 16;
	}

	/** The action (direction) shown. */
	public final void setActorDirection(int id, int action) {
		getActorById(id).setDirection(action);
	}

	public final void placeActor(int id, int x, int y) {
		Actor actor = getActorById(id);
		actor.state[Actor.X] = x;
		actor.state[Actor.Y] = y;
	}

	/**
	 * A scripted walk to (x, y) at speed (-1 keeps its own) in mode (1 walk, 2 run):
	 * Actor.VERTICAL_FIRST walks the vertical leg first, any other how the horizontal leg.
	 */
	public final void moveActorTo(int id, int x, int y, int speed, int mode, int how) {
		Actor actor = getActorById(id);
		if (speed != -1) {
			actor.setSpeed(speed);
		}
		int dx = x - actor.state[Actor.X];
		int dy = y - actor.state[Actor.Y];
		// Each leg is {direction, distance, mode, -1}, direction 0 up, 1 down, 2 left, 3 right.
		// From (10, 50) to (40, 20) the legs are {3, 30} and {0, 30}; a leg of 0 is still set.
		actor.setPath(how == Actor.VERTICAL_FIRST ? 1 : 0, new int[] { dx < 0 ? 2 : 3, Math.abs(dx), mode, -1 });
		actor.setPath(how == Actor.VERTICAL_FIRST ? 0 : 1, new int[] { dy < 0 ? 0 : 1, Math.abs(dy), mode, -1 });
	}

	/**
	 * Shows action of graphics id at (x, y) of the map, or of the screen, for ticks ticks (0: until
	 * it has played once), looping or played once.
	 */
	public final void addEffect(int id, int x, int y, boolean screen, int ticks, int action, boolean loop) {
		Animator effect = new Animator(loadGraphics(id));
		effect.start(action);
		// -1 repeats without end.
		effect.setRepeats(loop ? -1 : 1);
		effects.addElement(effect);
		// effects and effectPlaces are parallel: the place at index i is {x, y, screen flag, ticks
		// left} for effect i.
		effectPlaces.addElement(new int[] { x, y, screen ? 1 : 0, ticks });
	}

	/** Block 18: runs object code (a metainfo script) for the actor, as a child of vm. */
	public final void runObjectCode(int id, int code, ScriptVm vm) {
		MainCanvas.startScript(code, getActorById(id), vm.self, true, vm);
	}

	/** Block 19: the actor's speed and mode. */
	public final void setActorSpeed(int id, int speed, int mode) {
		Actor actor = getActorById(id);
		actor.setSpeed(speed);
		actor.setMode(mode);
	}

	/** Object attribute i. */
	public final int getObjectAttr(int id, int i) {
		return getActorById(id).vars[i];
	}

	public final void setObjectAttr(int id, int i, int value) {
		getActorById(id).vars[i] = value;
	}

	/** Basic attribute i. */
	public final int getBasicAttr(int id, int i) {
		return getActorById(id).getStat(i);
	}

	public final void setBasicAttr(int id, int i, int value) {
		getActorById(id).setAttr(i, value);
	}

	/** Block 26: 1 when nothing blocks the map rectangle (x, y, width, height), else 0. */
	public final int checkEmpty(int x, int y, int width, int height, ScriptVm vm) {
		// With no self, every shown actor that is not a touch actor blocks, the player included.
		return isEmpty(x, y, width, height, null) ? 1 : 0;
	}

	/**
	 * Block 27: 1 when the actor (0 the player, -1 the script's own, -2 its other), moved by (dx, dy),
	 * touches a present actor of the type (-1 any), else 0.
	 */
	public final int checkCollision(int operand, int type, int dx, int dy, ScriptVm vm) {
		Actor self = operand == -1 ? vm.self
				: operand == -2 ? vm.other : getActorById(operand == 0 ? MainCanvas.playerId : operand);
		for (int i = 0; i < actors.size(); i++) {
			Actor actor = (Actor) actors.elementAt(i);
			// Unlike a walk test, touch actors count here.
			if (actor != self && actor.isShown() && (type == -1 || actor.type == type)
					&& overlaps(actor, self, dx, dy)) {
				return 1;
			}
		}
		return 0;
	}

	final boolean isFree(Actor self, int x, int y) {
		// The body is half a tile, centred on the position: with 16x16 tiles it spans x - 4 to x +
		// 4.
		int w = timeline.tileW / 2;
		int h = timeline.tileH / 2;
		return isEmpty(x - w / 2, y - h / 2, w, h, self);
	}

	/** An actor that self already touches does not block it, so the two can part. */
	private boolean isEmpty(int x, int y, int w, int h, Actor self) {
		Timeline map = timeline;
		// The rectangle must lie wholly inside the map's pixels.
		if (x < 0 || y < 0 || x + w > map.mapCols * map.tileW || y + h > map.mapRows * map.tileH) {
			return false;
		}
		// anchorLayer -1 means the map has no blocking layer.
		if (map.anchorLayer != -1) {
			// All tiles the rectangle covers are checked: with tileH 16, y 12 and h 8 test rows 0
			// and 1.
			for (int row = y / map.tileH; row <= (y + h - 1) / map.tileH; row++) {
				for (int col = x / map.tileW; col <= (x + w - 1) / map.tileW; col++) {
					if (map.tileAt(col, row, map.anchorLayer) != -1) {
						return false;
					}
				}
			}
		}
		for (int i = 0; i < actors.size(); i++) {
			Actor actor = (Actor) actors.elementAt(i);
			// Touch actors (kind 1) never block.
			if (actor != self && actor.isShown() && actor.state[Actor.KIND] != 1 && overlaps(actor, x, y, w, h)
					&& (self == null || !overlaps(actor, self, 0, 0))) {
				return false;
			}
		}
		return true;
	}

	private boolean overlaps(Actor actor, int x, int y, int w, int h) {
		int bw = timeline.tileW / 2;
		int bh = timeline.tileH / 2;
		int ax = actor.state[Actor.X] - bw / 2;
		int ay = actor.state[Actor.Y] - bh / 2;
		// The comparisons are strict, so boxes that only share an edge do not overlap.
		return ax < x + w && x < ax + bw && ay < y + h && y < ay + bh;
	}

	private boolean overlaps(Actor actor, Actor other, int dx, int dy) {
		int bw = timeline.tileW / 2;
		int bh = timeline.tileH / 2;
		return overlaps(actor, other.state[Actor.X] - bw / 2 + dx, other.state[Actor.Y] - bh / 2 + dy, bw, bh);
	}

	/**
	 * The fire key: runs the script of the first present actor within a tile in front of the
	 * player, which turns to the player unless it is an object.
	 */
	public final void interact() {
		Actor player = getPlayer();
		if (!triggersEnabled || player == null) {
			return;
		}
		int w = timeline.tileW / 2;
		int h = timeline.tileH / 2;
		int x = player.state[Actor.X] - w / 2;
		int y = player.state[Actor.Y] - h / 2;
		int d = player.getDirection();
		// The probe reaches one tile beyond the body's edge on the facing side (0 up, 1 down, 2
		// left, 3 right) and keeps the body's width across.
		if (d == 0) {
			y -= timeline.tileH;
			h = timeline.tileH;
		} else if (d == 1) {
			y += h;
			h = timeline.tileH;
		} else if (d == 2) {
			x -= timeline.tileW;
			w = timeline.tileW;
		} else if (d == 3) {
			x += w;
			w = timeline.tileW;
		}
		for (int i = 0; i < actors.size(); i++) {
			Actor actor = (Actor) actors.elementAt(i);
			if (actor != player && actor.isShown() && actor.state[Actor.SCRIPT] != -1 && overlaps(actor, x, y, w, h)) {
				if (actor.state[Actor.KIND] == 0) {
					// d ^ 1 swaps up with down and left with right, so the actor faces the player.
					actor.setDirection(d ^ 1);
				}
				// The player halts before the script starts.
				player.setMode(0);
				run(actor.state[Actor.SCRIPT], actor, player);
				return;
			}
		}
	}

	/** The actor the camera follows. */
	public final void setCameraTarget(int id) {
		cameraTarget = getActorById(id);
	}

	/** The camera moves to the packed position p and stays there. */
	public final void centerOn(int p) {
		setCamera(p & 0xFFFF, p >> 16);
	}

	public final void setCamera(int x, int y) {
		// A fixed camera stops following any actor.
		cameraTarget = null;
		cameraX = x;
		cameraY = y;
	}

	/**
	 * Block 45, the screen shake: dx and dy pixels to either side for ticks ticks, swinging every
	 * step ticks.
	 */
	public static void shake(int dx, int dy, int ticks, int step) {
		shakeX = dx;
		shakeY = dy;
		shakeTicks = ticks;
		shakeStep = step;
	}

	/**
	 * One tick: the shake, the actors, then (while no script runs) the touch actor under the player
	 * and the encounter, then the camera and the effects. An encounter is skipped, and counted off
	 * MainCanvas.noEncounterLeft, while the bag's no-encounter item is on (MainCanvas.noEncounter).
	 */
	public final void update() {
		if (shakeTicks > 0) {
			shakeTicks--;
			// shakeStep must be above 0. With step 2 and 6 ticks the remaining counts 5, 4, 3, 2,
			// 1, 0 give sides +, +, -, -, +, +.
			int side = shakeTicks / shakeStep % 2 == 0 ? 1 : -1;
			Timeline.setGlobalOffset(side * shakeX, side * shakeY);
		} else {
			Timeline.setGlobalOffset(0, 0);
		}
		Actor player = getPlayer();
		for (int i = 0; i < actors.size(); i++) {
			Actor actor = (Actor) actors.elementAt(i);
			// Actors move first, so the touch and encounter tests use this tick's positions.
			actor.update(actor == player);
		}
		if (triggersEnabled && player != null) {
			Actor touched = null;
			for (int i = 0; i < actors.size() && touched == null; i++) {
				Actor actor = (Actor) actors.elementAt(i);
				if (actor != player && actor.isShown() && actor.state[Actor.KIND] == 1
						&& overlaps(actor, player, 0, 0)) {
					touched = actor;
				}
			}
			// A touch script runs only when the touched actor changes: standing still on it runs
			// nothing more, stepping off and back runs it again.
			if (touched != lastTouched) {
				lastTouched = touched;
				if (touched != null && touched.state[Actor.SCRIPT] != -1) {
					run(touched.state[Actor.SCRIPT], touched, player);
				}
			}
			// triggersEnabled is tested again because a touch script started above clears it.
			if (triggersEnabled && encounterScript != -1 && player.state[Actor.WALKED] >= encounterDistance) {
				// The distance is reset even for a skipped encounter, so each skip uses up one
				// count.
				player.state[Actor.WALKED] = 0;
				if (MainCanvas.noEncounter) {
					if (--MainCanvas.noEncounterLeft <= 0) {
						MainCanvas.noEncounter = false;
					}
				} else {
					run(encounterScript, player, player);
				}
			}
		}
		if (cameraTarget != null) {
			cameraX = cameraTarget.state[Actor.X];
			cameraY = cameraTarget.state[Actor.Y];
		}
		timeline.scrollTo(cameraX, cameraY);
		timeline.stepScroll();
		// Walking backwards keeps the two parallel vectors aligned as entries are removed.
		for (int i = effects.size() - 1; i >= 0; i--) {
			Animator effect = (Animator) effects.elementAt(i);
			int[] place = (int[]) effectPlaces.elementAt(i);
			effect.advance();
			// A positive tick count ends the effect when it reaches 0; with 0 ticks the effect
			// ends once repeatsLeft is 0.
			if (place[3] > 0 ? --place[3] == 0 : effect.repeatsLeft == 0) {
				releaseSprite(effect.frameSet);
				effects.removeElementAt(i);
				effectPlaces.removeElementAt(i);
			}
		}
	}

	/** Places the actors and the map effects on the screen, in depth order (Drawable.layer). */
	public final void prepareFrame() {
		drawList.removeAllElements();
		if (timeline == null) {
			return;
		}
		// The screen offset includes the shake.
		int ox = timeline.offsetX + Timeline.globalOffsetX;
		int oy = timeline.offsetY + Timeline.globalOffsetY;
		for (int i = 0; i < actors.size(); i++) {
			Actor actor = (Actor) actors.elementAt(i);
			if (actor.anim != null && actor.isShown()) {
				actor.face();
				actor.anim.setPosition(actor.state[Actor.X] + ox, actor.state[Actor.Y] + oy);
				sort(actor.anim);
			}
		}
		for (int i = 0; i < effects.size(); i++) {
			Animator effect = (Animator) effects.elementAt(i);
			int[] place = (int[]) effectPlaces.elementAt(i);
			if (place[2] == 0) {
				effect.setPosition(place[0] + ox, place[1] + oy);
				sort(effect);
			} else {
				// Screen effects are left out of drawList; drawSprites draws them.
				effect.setPosition(place[0], place[1]);
			}
		}
	}

	private void sort(Drawable drawable) {
		int i = 0;
		// The new item goes before the first one with a lower layer, so higher layers come first
		// and equal layers keep their order: layers [5, 3] plus a 3 give [5, 3, 3].
		while (i < drawList.size() && ((Drawable) drawList.elementAt(i)).layer >= drawable.layer) {
			i++;
		}
		drawList.insertElementAt(drawable, i);
	}

	/** The actors and the map effects, farthest first. */
	public final void drawActors(Graphics g) {
		for (int i = 0; i < drawList.size(); i++) {
			((Drawable) drawList.elementAt(i)).paint(g);
		}
	}

	/** The emotes over the actors, then the effects placed on the screen. */
	public final void drawSprites(Graphics g) {
		if (timeline == null) {
			return;
		}
		int ox = timeline.offsetX + Timeline.globalOffsetX;
		int oy = timeline.offsetY + Timeline.globalOffsetY;
		for (int i = 0; i < actors.size(); i++) {
			Actor actor = (Actor) actors.elementAt(i);
			if (actor.emote != null && actor.isShown()) {
				actor.emote.paintAt(g, actor.state[Actor.X] + ox,
						actor.state[Actor.Y] + oy + (actor.anim != null ? actor.anim.frameSet.getY() : 0));
			}
		}
		for (int i = 0; i < effects.size(); i++) {
			if (((int[]) effectPlaces.elementAt(i))[2] != 0) {
				((Animator) effects.elementAt(i)).paint(g);
			}
		}
	}
}
