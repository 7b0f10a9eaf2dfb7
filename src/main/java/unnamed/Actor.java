package unnamed;

/**
 * A map entity of a StageManager: the player, a person, a door, a monster or any other object of
 * the stage.
 *
 * Its basic attributes (script blocks 24 and 25, getStat/setAttr, and the save through
 * getState/setState) are 15 ints:
 *   0 id; 1 direction, the sprite action shown (0 up, 1 down, 2 left, 3 right, others are still
 *   poses); 2 x, 3 y, the map pixel at the centre of its body; 4 mode (0 stands, 1 walks, 2 runs in
 *   its direction); 5 kind (0 talks and turns to the player, 1 is touched: it does not block and its
 *   script runs when the player touches it, 2 an object such as an ore: talks without turning);
 *   6 script, the stage script run on interact or touch (-1 none); 7 flag, it is present only
 *   while that flag is set
 *   (-1 always); 8 hidden (1 = sent away); 9 roaming (1 = walks about by itself); 10 target, the id
 *   of the actor it follows (-1 none); 11 busy (keys do not move it); 12 speed, pixels a tick for
 *   each step of mode; 13 wait (-1, or 0 while it is held to its target); 14 pixels the player has
 *   walked since the last encounter.
 * Its object attributes (blocks 17 and 23) start as the values of the metainfo entry of its type.
 */
public final class Actor {
	static final int HORIZONTAL_FIRST = 0;
	static final int VERTICAL_FIRST = 1;
	static final int ID = 0;
	static final int DIRECTION = 1;
	static final int X = 2;
	static final int Y = 3;
	static final int MODE = 4;
	static final int KIND = 5;
	static final int SCRIPT = 6;
	static final int FLAG = 7;
	static final int HIDDEN = 8;
	static final int ROAMING = 9;
	static final int TARGET = 10;
	static final int BUSY = 11;
	static final int SPEED = 12;
	static final int WAIT = 13;
	static final int WALKED = 14;
	int type;
	int[] state = new int[15];
	int[] vars = new int[0];
	int graphicsId = -1;
	Animator anim;
	Animator emote;
	boolean present = true;
	private StageManager stage;
	private int[][] path = new int[2][];
	private int[] range = new int[4];
	private int roam;
	private int rest;

	public Actor(int type, StageManager stage) {
		this.type = type;
		this.stage = stage;
		// Defaults: facing down (1), speed 3, and -1 (none, or always present) for script, flag,
		// target and wait.
		state[DIRECTION] = 1;
		state[SCRIPT] = -1;
		state[FLAG] = -1;
		state[TARGET] = -1;
		state[WAIT] = -1;
		state[SPEED] = 3;
		RecordTable meta = stage.meta;
		// Only the first metainfo entry with this type is copied; with no such entry vars stays
		// empty.
		for (int e = 0; e < meta.ids.length; e++) {
			if (meta.ids[e] == type) {
				vars = new int[meta.childCounts[e]];
				for (int i = 0; i < vars.length; i++) {
					vars[i] = meta.getValue(e, i);
				}
				break;
			}
		}
	}

	public final int getId() {
		return state[ID];
	}

	public final int getType() {
		return type;
	}

	public final int getStat(int i) {
		return state[i];
	}

	public final void setAttr(int i, int value) {
		state[i] = value;
	}

	public final int[] getState() {
		return state;
	}

	public final void setState(int[] values) {
		state = values;
	}

	public final int getGraphicsId() {
		return graphicsId;
	}

	/** Takes graphics id g (see StageManager.loadGraphics); -1 for none. */
	public final void setGraphicsId(int g) {
		// The old frame set is released before the new one loads, so only one is held; -1 only
		// releases.
		if (anim != null) {
			stage.releaseSprite(anim.frameSet);
			anim = null;
		}
		graphicsId = g;
		if (g != -1) {
			(anim = new Animator(StageManager.loadGraphics(g))).setRepeats(-1);
		}
	}

	public final void setMode(int mode) {
		state[MODE] = mode;
	}

	/** Ends its scripted walk, its own walk and its busy state. */
	public final void resetMode() {
		path[0] = null;
		path[1] = null;
		state[MODE] = 0;
		state[BUSY] = 0;
	}

	public final void setDirection(int direction) {
		state[DIRECTION] = direction;
	}

	public final int getDirection() {
		return state[DIRECTION];
	}

	public final void setBusy(boolean busy) {
		state[BUSY] = busy ? 1 : 0;
	}

	public final boolean isBusy() {
		return state[BUSY] != 0;
	}

	public final void setSpeed(int speed) {
		state[SPEED] = speed;
	}

	/**
	 * Leg i of a scripted walk: {direction, pixels, mode, speed (-1 = its own)}; leg 0 is walked
	 * first. A scripted walk passes through everything.
	 */
	public final void setPath(int i, int[] leg) {
		// i is 0 or 1; leg is kept, not copied, and its pixel count is used up in place as it
		// walks.
		path[i] = leg;
	}

	/** True once its scripted walk is over. */
	public final boolean isReady() {
		return path[0] == null && path[1] == null;
	}

	public final int getWaitState() {
		return state[WAIT];
	}

	/** Holds it to the actor it follows: it takes no keys and does not roam until setTarget(-1). */
	public final void pause() {
		state[WAIT] = 0;
	}

	public final void setTarget(int id) {
		state[TARGET] = id;
		if (id == -1) {
			// Roaming needs wait to be -1, so only clearing the target ends a pause().
			state[WAIT] = -1;
		}
	}

	/** The rectangle it roams in; a width of 0 lets it roam anywhere. */
	public final void setRoamArea(int x, int y, int width, int height) {
		range = new int[] { x, y, width, height };
	}

	/** Roaming on or off. */
	public final void setRoaming(boolean roaming) {
		state[ROAMING] = roaming ? 1 : 0;
	}

	/** Makes it a monster: it does not block, and its script runs when the player touches it. */
	public final void setMonster() {
		state[KIND] = 1;
	}

	/** Makes it an ore: its script runs on interact, and it does not turn to the player. */
	public final void setOre() {
		state[KIND] = 2;
	}

	/** Sends it away (true) or brings it back (false), as a teleport does. */
	public final void setAway(boolean away) {
		state[HIDDEN] = away ? 1 : 0;
	}

	/** Plays action 0 of graphics id g once over its head, as an emote; -1 takes it off. */
	public final void setEmote(int g) {
		if (emote != null) {
			stage.releaseSprite(emote.frameSet);
			emote = null;
		}
		if (g != -1) {
			(emote = new Animator(StageManager.loadGraphics(g))).setRepeats(1);
		}
	}

	final boolean isShown() {
		return present && state[HIDDEN] == 0;
	}

	final void face() {
		// Restarts the action only when the direction changed, so a running walk cycle is not
		// reset every tick.
		if (anim != null && anim.animation != state[DIRECTION]) {
			anim.start(state[DIRECTION]);
		}
	}

	/**
	 * One tick: a scripted walk comes first, then its own walk in its direction (stopped by what
	 * blocks), then following its target, then roaming.
	 */
	final void update(boolean player) {
		if (emote != null) {
			emote.advance();
			// The emote was started with one repeat, so it is taken off as soon as that repeat
			// ends.
			if (emote.repeatsLeft == 0) {
				setEmote(-1);
			}
		}
		int moved = 0;
		// Leg 0 runs before leg 1; with neither set the own walk, following and roaming get a
		// turn.
		int k = path[0] != null ? 0 : 1;
		if (path[k] != null) {
			int[] leg = path[k];
			if (leg[1] > 0) {
				state[DIRECTION] = leg[0];
				// Pixels this tick are speed times the leg's mode, capped at what is left: speed
				// 3, mode 2, 5 left gives min(5, 6) = 5.
				moved = step(leg[0], Math.min(leg[1], (leg[3] < 0 ? state[SPEED] : leg[3]) * leg[2]), false);
				leg[1] -= moved;
			}
			// A leg of 0 or fewer pixels ends at once, without moving.
			if (leg[1] <= 0) {
				path[k] = null;
			}
		} else if (state[MODE] > 0) {
			// Its own walk is blocked by what isFree refuses; speed 3 in mode 2 walks up to 6
			// pixels a tick. Only the player counts them into WALKED.
			moved = step(state[DIRECTION], state[SPEED] * state[MODE], true);
			if (player) {
				state[WALKED] += moved;
			}
		} else if (state[TARGET] != -1) {
			Actor target = stage.getActorById(state[TARGET]);
			if (target != null) {
				int dx = target.state[X] - state[X];
				int dy = target.state[Y] - state[Y];
				// Follows only while more than a tile away on either axis; the larger gap picks
				// the direction, and a tie goes vertical. Following passes through everything.
				if (Math.abs(dx) > stage.timeline.tileW || Math.abs(dy) > stage.timeline.tileH) {
					state[DIRECTION] = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1);
					moved = step(state[DIRECTION], state[SPEED], false);
				}
			}
		} else if (state[ROAMING] != 0 && state[WAIT] == -1) {
			if (roam > 0) {
				moved = step(state[DIRECTION], Math.min(roam, state[SPEED]), true);
				// A blocked step (0 moved) drops the rest of the tile.
				roam = moved > 0 ? roam - moved : 0;
			} else if (rest > 0) {
				rest--;
			} else {
				int d = GameContext.random(4);
				int tx = state[X] + (d == 2 ? -stage.timeline.tileW : d == 3 ? stage.timeline.tileW : 0);
				int ty = state[Y] + (d == 0 ? -stage.timeline.tileH : d == 1 ? stage.timeline.tileH : 0);
				// The tile centre it would reach must lie in the roam rectangle, unless the width
				// is 0 or less.
				if (range[2] <= 0 || (tx >= range[0] && tx < range[0] + range[2] && ty >= range[1]
						&& ty < range[1] + range[3])) {
					state[DIRECTION] = d;
					roam = d < 2 ? stage.timeline.tileH : stage.timeline.tileW;
				}
				// The rest of 10 to 29 ticks is set even when the move was refused.
				rest = 10 + GameContext.random(20);
			}
		}
		face();
		if (anim != null) {
			// Directions above 3 are still poses that animate without moving; a stopped walker
			// shows frame 0.
			if (moved > 0 || state[DIRECTION] > 3) {
				anim.advance();
			} else {
				anim.setFrame(0);
			}
		}
	}

	/** Moves up to n pixels in direction d, a pixel at a time; solid stops at what blocks. */
	private int step(int d, int n, boolean solid) {
		int dx = d == 2 ? -1 : d == 3 ? 1 : 0;
		int dy = d == 0 ? -1 : d == 1 ? 1 : 0;
		int i = 0;
		// Each pixel is checked before it is taken, so a solid step stops just short of what
		// blocks; returns the pixels moved, 0 if blocked at once.
		while (i < n && (!solid || stage.isFree(this, state[X] + dx, state[Y] + dy))) {
			state[X] += dx;
			state[Y] += dy;
			i++;
		}
		return i;
	}

	final void release() {
		setGraphicsId(-1);
		setEmote(-1);
	}
}
