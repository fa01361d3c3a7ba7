/*
 * Runs the map's scripted events and the per-tick behaviour of battle units. executeScript walks a
 * row of packed int instructions and runs each one whose top four bits match the sequence's
 * trigger type. After each instruction it continues, suspends by recording nextState and leaving
 * the loop, or ends the sequence and drops it from game.activeScripts. handleActorInput moves one
 * unit through four modes kept in state[29], calling decideAction, chooseStep, planPath and
 * processCommandQueue, which share their data through slots of the unit's state array.
 * stepTowardTarget, advanceTurn and tryEndTurn report when a suspended step may resume, and
 * refresh the scene through refreshScene while they wait.
 */
package com.galvilin;

import com.obvator.thor5.GameActivity;
import com.obvator.thor5.GameThread;

import java.util.Vector;

/**
 * Instances play two roles: one built from GameState2 is the interpreter and owns the game and
 * screen references, while one built from the script constructors is only a cursor (script row,
 * position, trigger type, result code) that an interpreter advances; a cursor keeps game and
 * config null.
 */
public final class ScriptRunner {
	/**
	 * Created only for the length of a save and set back to null right after, so it holds nothing
	 * between calls.
	 */
	protected SaveMenu loader;
	/**
	 * Index of the next instruction to examine; executeScript writes it back in the loop step, so
	 * a sequence that suspends keeps the index of the instruction that suspended it.
	 */
	int scriptPos;
	/**
	 * Set by executeScript just before it suspends a sequence, telling the caller which wait to
	 * run; this class never reads it.
	 */
	int nextState;
	/**
	 * Map number staged by opcode 1 with op 0 and used by the following op 1 warp; it lives on the
	 * interpreter, not on the cursor, so all sequences run by one interpreter share it.
	 */
	int pendingIndex;
	/**
	 * Guards begin() so the blocking lookup of resultCode happens at most once per cursor.
	 */
	boolean started;
	/**
	 * Unit the script belongs to, or null; opcodes 5 and 14 and the value store after the opcode
	 * switch act on it.
	 */
	BattleUnit actor;
	int scriptId;
	/**
	 * Only instructions whose bits 28-31 equal this value run; opcodes rewrite it to 9 or 10 to
	 * branch, so the instructions tagged 9 or 10 form the two arms of a test.
	 */
	int triggerType;
	/**
	 * Compared with each instruction's bits 24-27 when those are non-zero; 16 makes executeScript
	 * drop the sequence at once, and the choice opcodes set it to the picked option plus one.
	 */
	int resultCode;
	/**
	 * When true, begin() fills resultCode from the unit's script state before the first run.
	 */
	boolean blocking;
	protected GameState2 game;
	/**
	 * Screen object taken from game.screen once; it holds strings, the purchase slots in bufB,
	 * menu ids and option tables used by several opcodes.
	 */
	protected GameScreen config;

	public ScriptRunner(int script, int state, int index, BattleUnit entity) {
		this(script, state, index, entity, false);
	}

	/**
	 * Arguments fill scriptId, triggerType, resultCode and actor; game and config stay null, so
	 * this object is handed to an interpreter's executeScript rather than run itself.
	 */
	public ScriptRunner(int script, int state, int index, BattleUnit entity,
			boolean block) {
		this.actor = entity;
		this.scriptId = script;
		this.triggerType = state;
		this.resultCode = index;
		this.blocking = block;
	}

	public ScriptRunner(GameState2 game) {
		this.game = game;
		this.config = game.screen;
	}

	/**
	 * Counts consecutive calls in which the unit's tile (state[0], state[1]) equals the tile seen
	 * on the previous call (state[34], state[35]), keeping the count in state[33]; example: ten
	 * calls on the same tile take the count from 1 to 10 and trigger resetActor.
	 */
	static void trackStuckActor(BattleUnit unit) {
		if ((unit.state[34] == unit.state[0]) && (unit.state[35] == unit.state[1])) {
			unit.state[33]++;
		} else {
			unit.state[33] = 0;
		}
		// At ten the unit is treated as stuck: resetActor drops its queue and route, and state[40]
		// and the counter are cleared so counting starts over.
		if (unit.state[33] >= 10) {
			resetActor(unit);
			unit.state[40] = 0;
			unit.state[33] = 0;
		}
		// Recorded after the check so the next call compares against this call's tile.
		unit.state[34] = unit.state[0];
		unit.state[35] = unit.state[1];
	}

	/**
	 * Runs the path finder from the unit's tile to (destX, destY), stores the route in the unit's
	 * pendingMoves and starts the first step; without a path finder nothing happens, not even an
	 * idle action.
	 */
	private void planPath(BattleUnit unit, byte destX, byte destY) {
		if (this.game.pathFinder != null) {
			// Other units route only around the player; the player routes around every unit that
			// has frames. The same cells are unmarked after the search.
			if (unit != this.game.player) {
				this.game.pathFinder.markBlocked(this.game.player.state[0], this.game.player.state[1]);
			} else {
				for (int i = 0; i < this.game.units.size(); ++i) {
					BattleUnit u = (BattleUnit) this.game.units
							.elementAt(i);
					if (u.frames != null) {
						this.game.pathFinder.markBlocked(u.state[0], u.state[1]);
					}
				}
			}
			this.game.pathFinder.findPath(unit.state[0], unit.state[1], destX, destY,
					GameState2.DIR_OFFSETS);
			// A fresh Vector receives the result entries because pathResult is emptied below and
			// reused by the next search.
			unit.pendingMoves = new Vector<>();
			for (int i = 0; i < this.game.pathFinder.pathResult.size(); ++i) {
				unit.pendingMoves.addElement(this.game.pathFinder.pathResult.elementAt(i));
			}
			// All three search lists are emptied and trimmed so the next search starts from empty
			// lists and their storage is released.
			this.game.pathFinder.openList.removeAllElements();
			this.game.pathFinder.openList.trimToSize();
			this.game.pathFinder.closedList.removeAllElements();
			this.game.pathFinder.closedList.trimToSize();
			this.game.pathFinder.pathResult.removeAllElements();
			this.game.pathFinder.pathResult.trimToSize();
			// Unblocks exactly the cells blocked above, read from positions that have not changed
			// in between, so the grid returns to its prior state.
			if (unit != this.game.player) {
				this.game.pathFinder.markWalkable(this.game.player.state[0], this.game.player.state[1]);
			} else {
				for (int i = 0; i < this.game.units.size(); ++i) {
					BattleUnit u = (BattleUnit) this.game.units
							.elementAt(i);
					if (u.frames != null) {
						this.game.pathFinder.markWalkable(u.state[0], u.state[1]);
					}
				}
			}
			// An empty route means no path was found; the unit then idles facing its current
			// direction instead of walking.
			if (unit.pendingMoves.size() != 0) {
				this.moveToward(unit, ((short[]) unit.pendingMoves.firstElement())[0],
						((short[]) unit.pendingMoves.firstElement())[1]);
			} else {
				unit.setAction(unit.state[9], unit.state[11], 0, false);
			}

		}
	}

	/**
	 * Picks a tile near the player for the unit to head to, stores it in state[27], state[28] and
	 * sets state[10] to 1; direction is the smallest push used on the axis the unit's facing
	 * selects.
	 */
	private void chooseStep(BattleUnit unit, int direction) {
		// random(3) - 1 gives a base offset per axis, then one shared coin adds or subtracts
		// random(2) + 1 on both axes; example: base 1, coin 1, extra 2 gives 3.
		byte destX = (byte) (this.game.random(3) - 1);
		byte destY = (byte) (this.game.random(3) - 1);
		if (this.game.random(2) == 1) {
			destX = (byte) (destX + (this.game.random(2) + 1));
			destY = (byte) (this.game.random(2) + 1 + destY);
		} else {
			destX = (byte) (destX - (this.game.random(2) + 1));
			destY = (byte) (destY - (this.game.random(2) + 1));
		}
		byte[] dir = new byte[5];
		// dir[0] is the unit's facing toward the player's pixel position; each branch forces one
		// axis to the sign tied to that facing, with size random(2) + direction, when the random
		// offset had the other sign or was zero.
		unit.computeDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
		if (dir[0] == 0) {
			if (destY >= 0) {
				destY = (byte) (-(this.game.random(2) + direction));
			}
		} else if (dir[0] == 1) {
			if (destX >= 0) {
				destX = (byte) (-(this.game.random(2) + direction));
			}
		} else if (dir[0] == 2) {
			if (destY <= 0) {
				destY = (byte) (this.game.random(2) + direction);
			}
		} else if (destX <= 0) {
			destX = (byte) (this.game.random(2) + direction);
		}
		// The offset is applied around the player's tile, not the unit's own.
		byte targetX = (byte) (destX + this.game.player.state[0]);
		byte targetY = (byte) (destY + this.game.player.state[1]);
		// Clamped to the map: x is checked against tileMap[0].length and y against tileMap.length,
		// so tileMap is indexed [y][x].
		if (targetX < 0) {
			targetX = 0;
		} else if (targetX > this.game.tileMap[0].length - 1) {
			targetX = (byte) (this.game.tileMap[0].length - 1);
		}
		if (targetY < 0) {
			targetY = 0;
		} else if (targetY > this.game.tileMap.length - 1) {
			targetY = (byte) (this.game.tileMap.length - 1);
		}
		unit.state[27] = targetX;
		unit.state[28] = targetY;
		if (unit.state[10] != 1) {
			unit.state[10] = 1;
		}
	}

	/**
	 * Chooses where the unit moves next and writes it to state[27], state[28]; dist is the
	 * Manhattan distance to the player, and mode 0 allows a random sidestep through chooseStep
	 * while mode 1 does not. Units with state[23] equal to 4 are left untouched.
	 */
	private void decideAction(BattleUnit unit, int dist, int mode) {
		byte[] dir = new byte[5];
		if (unit.state[23] != 4) {
			// When state[25] and state[26] are both 2 and state[40] is clear: a unit within 2
			// tiles sets state[40] on a roll of at most 8, a mode-0 unit sidesteps on a roll below
			// 3, and otherwise a unit at least 2 tiles away heads for the player's tile on a roll
			// below 7.
			if (unit.state[25] == 2) {
				if (unit.state[26] == 2) {
					if (unit.state[40] == 0) {
						if (dist <= 2 && this.game.random(10) <= 8) {
							unit.state[40] = 1;
						} else if (mode == 0 && this.game.random(10) < 3) {
							unit.state[40] = 1;
							this.chooseStep(unit, 2);
						} else if (dist >= 2 && this.game.random(10) < 7) {
							unit.state[27] = this.game.player.state[0];
							unit.state[28] = this.game.player.state[1];
							if (unit.state[10] != 1) {
								unit.computeDirection(dir, this.game.player.stats[0],
										this.game.player.stats[1]);
								unit.setAction(dir[0], dir[4], 1, false);
							}
						}
					}
				} else if (unit.pendingMoves.size() == 0 && unit.state[40] == 0) {
					if (mode == 0 && this.game.random(10) < 2) {
						unit.state[40] = 1;
						this.chooseStep(unit, 1);
					} else if (this.game.random(10) < 7) {
						unit.state[27] = this.game.player.state[0];
						unit.state[28] = this.game.player.state[1];
						if (unit.state[10] != 1) {
							unit.computeDirection(dir, this.game.player.stats[0],
									this.game.player.stats[1]);
							unit.setAction(dir[0], dir[4], 1, false);
						}
					}
				}
			} else {
				// Any other state[25] heads straight for the player's tile on every call.
				unit.state[27] = this.game.player.state[0];
				unit.state[28] = this.game.player.state[1];
				// Facing and action 1 are issued only when state[10] is not already 1, so a
				// walking unit is not restarted each call.
				if (unit.state[10] != 1) {
					unit.computeDirection(dir, this.game.player.stats[0],
							this.game.player.stats[1]);
					unit.setAction(dir[0], dir[4], 1, false);
				}
			}
			// Keeps only the axis with the larger gap so units move in straight lines; example:
			// unit at (3,3), target (7,5) gives 4 > 2, so the target becomes (7,3). A tie keeps
			// the y axis.
			if (Math.abs(unit.state[27] - unit.state[0]) > Math.abs(unit.state[28]
					- unit.state[1])) {
				unit.state[28] = unit.state[1];
			} else {
				unit.state[27] = unit.state[0];
			}
			if (unit.state[10] != 1) {
				unit.state[10] = 1;
			}
		}
	}

	/**
	 * Faces the unit toward the pixel position of tile (x, y) from tileToPixel and starts action
	 * 1; state[23] equal to 4 suppresses it as in decideAction.
	 */
	private void moveToward(BattleUnit unit, short x, short y) {
		if (unit.state[23] != 4) {
			byte[] dir = new byte[5];
			short[] screenPos = new short[2];
			this.game.tileToPixel(x, y, screenPos);
			unit.computeDirection(dir, screenPos[0], screenPos[1]);
			unit.setAction(dir[0], dir[4], 1, false);
		}
	}

	/**
	 * Drops the route and sets the target to (-1, -1), the value used elsewhere for no target.
	 */
	private static void clearTarget(BattleUnit unit) {
		unit.pendingMoves.removeAllElements();
		unit.state[27] = -1;
		unit.state[28] = -1;
	}

	/**
	 * Executes the head of unit.effects, one entry per call: bytes 2 to 14 become state[61] to
	 * state[73], cmd[0] chooses the action, cmd[1] becomes the countdown in state[38], and the
	 * entry is removed. A cmd[0] outside 0..8 still copies the bytes and is removed.
	 */
	private void processCommandQueue(BattleUnit unit) {
		if (unit.effects != null && unit.effects.size() > 0) {
			byte[] dir = new byte[5];
			byte[] cmd = (byte[]) unit.effects
					.firstElement();
			unit.state[61] = cmd[2];
			unit.state[62] = cmd[3];
			unit.state[63] = cmd[4];
			unit.state[64] = cmd[5];
			unit.state[65] = cmd[6];
			unit.state[66] = cmd[7];
			unit.state[67] = cmd[8];
			unit.state[68] = cmd[9];
			unit.state[69] = cmd[10];
			unit.state[70] = cmd[11];
			unit.state[71] = cmd[12];
			unit.state[72] = cmd[13];
			unit.state[73] = cmd[14];
			// Type 0 idles in place; types 1 to 8 face the player and start actions 13, 75, 76,
			// 77, 79, 81, 82 and 35 in that order.
			switch (cmd[0]) {
			case 0:
				unit.setAction(unit.state[9], unit.state[11], 0, false);
				unit.state[38] = cmd[1];
				break;
			case 1:
				unit.computeDirection(dir, this.game.player.stats[0],
						this.game.player.stats[1]);
				unit.setAction(dir[4], dir[4], 13, false);
				unit.state[38] = cmd[1];
				break;
			case 2:
				unit.computeDirection(dir, this.game.player.stats[0],
						this.game.player.stats[1]);
				unit.setAction(dir[4], dir[4], 75, false);
				unit.state[38] = cmd[1];
				break;
			case 3:
				unit.computeDirection(dir, this.game.player.stats[0],
						this.game.player.stats[1]);
				unit.setAction(dir[4], dir[4], 76, false);
				unit.state[38] = cmd[1];
				break;
			case 4:
				unit.computeDirection(dir, this.game.player.stats[0],
						this.game.player.stats[1]);
				unit.setAction(dir[4], dir[4], 77, false);
				unit.state[38] = cmd[1];
				break;
			case 5:
				unit.computeDirection(dir, this.game.player.stats[0],
						this.game.player.stats[1]);
				unit.setAction(dir[4], dir[4], 79, false);
				unit.state[38] = cmd[1];
				break;
			case 6:
				unit.computeDirection(dir, this.game.player.stats[0],
						this.game.player.stats[1]);
				unit.setAction(dir[4], dir[4], 81, false);
				unit.state[38] = cmd[1];
				break;
			case 7:
				unit.computeDirection(dir, this.game.player.stats[0],
						this.game.player.stats[1]);
				unit.setAction(dir[4], dir[4], 82, false);
				unit.state[38] = cmd[1];
				break;
			case 8:
				unit.computeDirection(dir, this.game.player.stats[0],
						this.game.player.stats[1]);
				unit.setAction(dir[4], dir[4], 35, false);
				unit.state[38] = cmd[1];
			}

			unit.effects.removeElementAt(0);
		}
	}

	/**
	 * Returns a unit to its out-of-combat defaults: empties queued commands and route, clears the
	 * target and state[38], restores state[39] from state[24], and picks mode 1 when it has a
	 * patrol route, else mode 0; effects and pendingMoves must be non-null.
	 */
	private static void resetActor(BattleUnit unit) {
		unit.state[38] = 0;
		unit.effects.removeAllElements();
		unit.pendingMoves.removeAllElements();
		unit.state[27] = -1;
		unit.state[28] = -1;
		unit.state[39] = unit.state[24];
		unit.state[40] = 0;
		// A patrolling unit takes the values in state[31] and state[32] as they are; others,
		// unless state[23] is 3, take state[31] + 1 and state[32] - 1, the same adjustment the
		// random-wander branch of handleActorInput makes.
		if (unit.patrol != null) {
			unit.state[29] = 1;
			unit.state[75] = unit.state[31];
			unit.state[22] = unit.state[32];
		} else {
			unit.state[29] = 0;
			if (unit.state[23] != 3) {
				unit.state[75] = (byte) (unit.state[31] + 1);
				unit.state[22] = (byte) (unit.state[32] - 1);
			}
		}
		unit.setAction(unit.state[11], unit.state[11], 0, false);
	}

	/**
	 * A blocking cursor with an actor asks BattleUnit.game for the script state of the actor's
	 * script id in state[8] and uses it as resultCode, so conditional instructions compare against
	 * it.
	 */
	public final void begin() {
		if (this.blocking && !this.started) {
			if (this.actor != null) {
				this.resultCode = BattleUnit.game
						.scriptState(-1, this.actor.state[8], 0, false);
			}
		}
		// Set even for a non-blocking cursor, so a later change to blocking has no effect.
		this.started = true;
	}

	final void warpPlayer(int map, int x, int y, int dir) {
		this.game.warping = true;
		this.game.loadMap(map, x, y, dir, false);
		short[] screenPos = new short[2];
		// The camera goes to the pixel position of the tile one step ahead of the arrival tile in
		// the player's facing direction, taken from DIR_OFFSETS indexed by state[9].
		this.game.tileToPixel(
				GameState2.DIR_OFFSETS[this.game.player.state[9]][0]
						+ x,
				GameState2.DIR_OFFSETS[this.game.player.state[9]][1]
						+ y, screenPos);
		this.game.cameraX = screenPos[0];
		this.game.cameraY = screenPos[1];
		this.game.setCamera(this.game.cameraX, this.game.cameraY, false);
		// Only the player is placed in the new draw list before the fade value is set.
		this.game.drawList.removeAllElements();
		this.game.placeUnit(this.game.player);
		this.game.fade = 127;
	}

	/**
	 * Starts script row 0 as a fresh cursor whose trigger type is execMode and whose resultCode
	 * comes from stateValue(1, 0, false).
	 */
	public final void launchScript(int execMode, boolean resume) {
		int index = this.game.stateValue(1, 0, false);
		ScriptRunner runner;
		// Resuming reuses the loaded scripts and does nothing if none are loaded; a fresh start
		// replaces game.scripts with a single row taken from config.indexA.
		if (resume) {
			if (this.game.scripts != null) {
				runner = new ScriptRunner(0, execMode, index, null);
				// stateValue(0, 19, true) is called before each run, as the dialog opcodes also do
				// before they suspend.
				this.game.stateValue(0, 19, true);
				this.executeScript(runner);
			}
		} else {
			this.game.scripts = new int[1][];
			this.game.scripts[0] = this.config.indexA;
			runner = new ScriptRunner(0, execMode, index, null);
			this.game.stateValue(0, 19, true);
			this.executeScript(runner);
		}

	}

	/**
	 * Per-tick behaviour for one unit; mode selects the kind: 0 stands idle, 47 acts against other
	 * units near the player, anything else runs the state machine in state[29]. Bits 0 and 1 of
	 * keyEvent act as stop signals.
	 */
	public final void handleActorInput(BattleUnit unit, int input, int keyEvent,
			int mode) {
		// Units without frames, modes 48 to 50 and units with a negative state[7] are skipped;
		// opcode 8 of executeScript sets state[7] to -1 to switch units off.
		if (unit.frames != null && mode != 50 && mode != 49 && mode != 48
				&& unit.state[7] >= 0) {
			byte[] dir = new byte[5];
			switch (mode) {
			case 0:
				unit.setAction(unit.state[9], unit.state[11], 0, false);
				break;
			case 47: {
				// During a cutscene the unit only reacts to bit 0 of keyEvent by stopping; it
				// makes no choices of its own.
				if (this.game.cutscene) {
					if ((keyEvent >> 0 & 1) != 0) {
						unit.state[27] = -1;
						unit.state[28] = -1;
						unit.pendingMoves.removeAllElements();
						unit.setAction(unit.state[9], unit.state[11], 0, false);
					}
					break;
				}
				// Manhattan distance in tiles; example: unit at (2,3), player at (5,1) gives 3 + 2
				// = 5. The outer abs leaves the non-negative sum unchanged.
				int dist = Math.abs(Math.abs(unit.state[0] - this.game.player.state[0])
						+ Math.abs(unit.state[1] - this.game.player.state[1]));
				// Beyond six tiles the unit only steers toward the player through decideAction.
				if (dist <= 6) {
					// state[38] is a cooldown counted down once per call; while it runs the unit
					// mostly waits and sometimes repositions.
					if (unit.state[38] > 0) {
						--unit.state[38];
						if (this.game.random(10) >= 4) {
							unit.setAction(unit.state[11], unit.state[11], 0, false);
						} else {
							this.decideAction(unit, dist, 0);
						}
						break;
					}
					boolean found = false;

					// Checks every unit within 8 tiles that is not idle while the player is not in
					// state 11 or 12; each match rolls one of four skills and, when the player's
					// skills[skill + 10][1] is positive, casts action skill + 71 at it, sets
					// game.target and a 10-call cooldown. A later match overrides an earlier one.
					for (int i = 0; i < this.game.units.size(); ++i) {
						BattleUnit other = (BattleUnit) this.game.units
								.elementAt(i);
						int gap = Math.abs(Math.abs(unit.state[0]
								- other.state[0])
								+ Math.abs(unit.state[1] - other.state[1]));
						if (this.game.player.state[10] != 11
								&& this.game.player.state[10] != 12
								&& gap < 8 && other != unit
								&& !other.isIdle(true)) {
							found = true;
							int skill = this.game.random(4);
							if (this.game.player.skills[skill + 10][1] > 0) {
								unit.computeDirection(dir, other.stats[0],
										other.stats[1]);
								unit.setAction(dir[4], dir[4],
										skill + 71, false);
								this.game.target = other;
								unit.state[38] = 10;
							}
						}
					}

					// With no such unit the unit repositions on a roll below 3.
					if (!found && this.game.random(10) < 3) {
						this.decideAction(unit, dist, 0);
					}
					break;
				}
				this.decideAction(unit, dist, 0);
				break;
			}
			default:
				if (this.game.cutscene) {
					if ((keyEvent >> 0 & 1) != 0) {
						unit.state[27] = -1;
						unit.state[28] = -1;
						unit.pendingMoves.removeAllElements();
						unit.setAction(unit.state[9], unit.state[11], 0, false);
					}
					break;
				}
				// Only visible units whose statBonuses[9] and [11] are not positive act; others
				// keep their current action.
				if (unit.visible && unit.statBonuses[9] <= 0 && unit.statBonuses[11] <= 0) {
					int dist = Math.abs(Math.abs(unit.state[0] - this.game.player.state[0])
							+ Math.abs(unit.state[1] - this.game.player.state[1]));
					// A distance of 500 puts the player out of every range, so while the player is
					// in state 11 or 12 or rangeBuffTimer runs, units neither notice nor chase.
					if (this.game.player.state[10] != 11) {
						if (this.game.player.state[10] == 12
								|| this.game.player.rangeBuffTimer > 0) {
							dist = 500;
						}
					} else {
						dist = 500;
					}
					// During the cooldown a unit repositions only when the player is within
					// state[74] + 1.
					if (unit.state[38] > 0) {
						--unit.state[38];
						if (this.game.random(10) >= 6) {
							unit.setAction(unit.state[11], unit.state[11], 0, false);
						} else if (dist < unit.state[74] + 1) {
							this.decideAction(unit, dist, 0);
						}
						break;
					}
					// state[29] is the mode: 0 wanders around its home tile, 1 walks between
					// patrol points, 2 waits at the edge of range, 3 engages through hitBoxes
					// rules. state[74] is the detection range, and state[39] must be at least 2 to
					// leave modes 0 and 1.
					switch (unit.state[29]) {
					case 0:
						// Strictly inside range jumps straight to mode 3; at exactly range (dist
						// equal to state[74]) the unit enters mode 2 with state[4] loaded from
						// state[30], facing the player with action 4.
						if (dist < unit.state[74]
								&& unit.state[39] >= 2) {
							unit.state[29] = 3;
							clearTarget(unit);
						} else if (dist < unit.state[74] + 1
								&& unit.state[39] >= 2) {
							unit.state[29] = 2;
							unit.state[4] = unit.state[30];
							unit.computeDirection(dir,
									this.game.player.stats[0],
									this.game.player.stats[1]);
							unit.setAction(dir[4], dir[4], 4, false);
							clearTarget(unit);
						} else if (unit.state[4] <= 0 && (input == 0 || input == 7)) {
							if (unit.state[23] != 3) {
								unit.state[75] = (byte) (unit.state[31] + 1);
								unit.state[22] = (byte) (unit.state[32] - 1);
							}
							// Example: home x 10 and range 3 give random(6) + 7, so x from 7
							// upward.
							unit.state[27] = (byte) (this.game
									.random(unit.state[74] * 2)
									+ unit.state[2] - unit.state[74]);
							unit.state[28] = (byte) (this.game
									.random(unit.state[74] * 2)
									+ unit.state[3] - unit.state[74]);
							// Targets on the last row or column are rejected as well as those
							// outside, since both checks compare with length - 1 using <.
							if (unit.state[27] >= 0
									&& unit.state[27] < this.game.tileMap[0].length - 1
									&& unit.state[28] >= 0
									&& unit.state[28] < this.game.tileMap.length - 1) {
								if (Math.abs(unit.state[27]
										- unit.state[0]) > Math
										.abs(unit.state[28] - unit.state[1])) {
									unit.state[28] = unit.state[1];
								} else {
									unit.state[27] = unit.state[0];
								}

								this.moveToward(unit,
										(short) unit.state[27],
										(short) unit.state[28]);
							} else {
								// An off-map target makes the unit wait random(5) + 5 calls before
								// the next try.
								unit.state[4] = (byte) (this.game
										.random(5) + 5);
								unit.setAction(unit.state[9],
										unit.state[11], 0, false);
							}
						} else if (input == 0) {
							// Occasional turn on the spot: state[11] rises by one or, on a second
							// roll, falls by one overall; -1 wraps to 3 and the action uses
							// state[11] % 4. Example: 0 becomes 1, then -1, which wraps to 3.
							if (this.game.random(10) <= 2
									&& unit.state[23] != 3) {
								unit.state[11]++;
								if (this.game.random(10) >= 5) {
									unit.state[11] -= 2;
									if (unit.state[11] == -1) {
										unit.state[11] = 3;
									}
								}
								unit.setAction(unit.state[11] % 4,
										unit.state[11] % 4, 7, false);
							}
						} else if (input == 1
								&& (keyEvent >> 0 & 3) != 0) {
							unit.state[27] = -1;
							unit.state[28] = -1;
							unit.state[4] = (byte) (this.game
									.random(10) + 5);
							unit.setAction(unit.state[11], unit.state[11], 0,
									false);
						}
						break;
					case 1:
						if (dist < unit.state[74]
								&& unit.state[39] >= 2) {
							unit.state[29] = 3;
							clearTarget(unit);
						} else if (dist < unit.state[74] + 1
								&& unit.state[39] >= 2) {
							unit.state[29] = 2;
							unit.state[4] = unit.state[30];
							unit.computeDirection(dir,
									this.game.player.stats[0],
									this.game.player.stats[1]);
							unit.setAction(dir[4], dir[4], 4, false);
							clearTarget(unit);
						} else if (unit.state[4] <= 0 && (input == 0 || input == 7)) {
							// Picks one of patrol.length / 2 points, since patrol stores x, y
							// pairs; a non-zero group id in state[36] copies the same point index
							// to every unit of that group, this one included.
							if (unit.patrol != null) {
								unit.state[37] = (byte) this.game
										.random(unit.patrol.length / 2);
								if (unit.state[36] != 0) {
									for (int i = 0; i < this.game.units
											.size(); ++i) {
										BattleUnit member = (BattleUnit) this.game.units
												.elementAt(i);
										if (member.state[36] == unit.state[36]) {
											member.state[37] = unit.state[37];
										}
									}
								}

								this.moveToward(unit,
										unit.patrol[unit.state[37] * 2],
										unit.patrol[unit.state[37] * 2 + 1]);
							}
						} else if (input == 0) {
							if (this.game.random(10) <= 2
									&& unit.state[23] != 3) {
								unit.state[11]++;
								if (this.game.random(10) >= 5) {
									unit.state[11] -= 2;
									if (unit.state[11] == -1) {
										unit.state[11] = 3;
									}
								}
								unit.setAction(unit.state[11] % 4,
										unit.state[11] % 4, 7, false);
							}
						} else if (input == 1
								&& (keyEvent >> 0 & 3) != 0) {
							unit.pendingMoves.removeAllElements();
							unit.state[4] = (byte) (this.game
									.random(10) + 5);
							unit.setAction(unit.state[9], unit.state[11], 0,
									false);
						}
						break;
					case 2:
						// Mode 2: stepping inside range engages at once, staying at the edge
						// counts state[4] down and engages once it is below zero, and leaving
						// range returns to the defaults through resetActor.
						unit.state[75] = unit.state[31];
						unit.state[22] = unit.state[32];
						if (dist < unit.state[74]) {
							unit.state[29] = 3;
							clearTarget(unit);
						} else if (dist < unit.state[74] + 1) {
							--unit.state[4];
							if (unit.state[4] < 0) {
								unit.state[29] = 3;
								clearTarget(unit);
							}
						} else {
							resetActor(unit);
						}
						break;
					case 3:
						// Mode 3 runs one queued command per call before choosing anything new.
						this.processCommandQueue(unit);
						if (dist < unit.state[74] + 1) {
							// Either low keyEvent bit clears state[40], which lets the rule
							// selection below run.
							if ((keyEvent >> 0 & 3) != 0) {
								unit.state[40] = 0;
							}
							// A new choice is made only when the command queue is empty.
							if (unit.effects != null
									&& unit.effects.size() == 0) {
								int best = 0;
								int bestIndex = -1;
								// With state[40] at 1 the rules and commit roll are skipped and
								// the code falls through to decideAction mode 0; with state[38]
								// above zero the scan is skipped, so bestIndex stays -1 and the
								// same fallback runs.
								if (unit.state[40] != 1) {
									if (unit.state[38] <= 0) {
										// pick the usable rule with the highest priority
										for (int i = 0; i < unit.hitBoxes.length; ++i) {
											int roll;
											int priority;
											// hitBoxes row layout read here: [0] rule type, [1]
											// maximum distance, [2] alignment flag for type 1, [3]
											// threshold for a random(100) roll, [4] priority; the
											// rest is copied into the queued command. Only a
											// priority above the best so far, which starts at 0,
											// wins, so rules with priority 0 or less are never
											// picked.
											switch (unit.hitBoxes[i][0]) {
											case 1:
												roll = this.game
														.random(100);
												// Type 1 with [2] zero needs only distance; with [2]
												// positive the unit must also be within 20 pixels of
												// the player on either axis. Types 1 and 8 accept
												// roll < [3], the others roll <= [3].
												if (unit.hitBoxes[i][2] == 0
														&& dist <= unit.hitBoxes[i][1]
														|| unit.hitBoxes[i][2] > 0
														&& (Math.abs(unit.stats[0]
																- this.game.player.stats[0]) <= 20 || Math
																.abs(unit.stats[1]
																		- this.game.player.stats[1]) <= 20)
														&& dist <= unit.hitBoxes[i][1]) {
													if (roll < unit.hitBoxes[i][3]) {
														priority = 0
																+ unit.hitBoxes[i][4];
														if (priority > best) {
															best = priority;
															bestIndex = i;
														}
													}
												}
												break;
											case 2:
												roll = this.game
														.random(100);
												// Type 2 needs distance, the roll and slowTimer at
												// zero, with no health condition.
												if (dist <= unit.hitBoxes[i][1]
														&& roll <= unit.hitBoxes[i][3]
														&& unit.slowTimer == 0) {
													priority = 0
															+ unit.hitBoxes[i][4];
													if (priority > best) {
														best = priority;
														bestIndex = i;
													}
												}
												break;
											case 3:
												roll = this.game
														.random(100);
												// Types 3 to 5 also need slowTimer at zero and
												// health below 75 percent, computed with integer
												// division; example: 59 of 80 gives 5900 / 80 = 73.
												if (dist <= unit.hitBoxes[i][1]
														&& roll <= unit.hitBoxes[i][3]
														&& unit.slowTimer == 0
														&& unit.hitPoints[0]
																* 100
																/ unit.hitPoints[1] < 75) {
													priority = 0
															+ unit.hitBoxes[i][4];
													if (priority > best) {
														best = priority;
														bestIndex = i;
													}
												}
												break;
											case 4:
												roll = this.game
														.random(100);
												if (dist <= unit.hitBoxes[i][1]
														&& roll <= unit.hitBoxes[i][3]
														&& unit.slowTimer == 0
														&& unit.hitPoints[0]
																* 100
																/ unit.hitPoints[1] < 75) {
													priority = 0
															+ unit.hitBoxes[i][4];
													if (priority > best) {
														best = priority;
														bestIndex = i;
													}
												}
												break;
											case 5:
												roll = this.game
														.random(100);
												if (dist <= unit.hitBoxes[i][1]
														&& roll <= unit.hitBoxes[i][3]
														&& unit.slowTimer == 0
														&& unit.hitPoints[0]
																* 100
																/ unit.hitPoints[1] < 75) {
													priority = 0
															+ unit.hitBoxes[i][4];
													if (priority > best) {
														best = priority;
														bestIndex = i;
													}
												}
												break;
											case 6:
												roll = this.game
														.random(100);
												// Type 6 checks only distance and the roll.
												if (dist <= unit.hitBoxes[i][1]
														&& roll <= unit.hitBoxes[i][3]) {
													priority = 0
															+ unit.hitBoxes[i][4];
													if (priority > best) {
														best = priority;
														bestIndex = i;
													}
												}
												break;
											case 7:
												roll = this.game
														.random(100);
												// Types 7 and 8 use a 50 percent threshold instead;
												// example: 40 of 80 gives exactly 50, which does not
												// qualify.
												if (dist <= unit.hitBoxes[i][1]
														&& roll <= unit.hitBoxes[i][3]
														&& unit.slowTimer == 0
														&& unit.hitPoints[0]
																* 100
																/ unit.hitPoints[1] < 50) {
													priority = 0
															+ unit.hitBoxes[i][4];
													if (priority > best) {
														best = priority;
														bestIndex = i;
													}
												}
												break;
											case 8:
												roll = this.game
														.random(100);
												if (dist <= unit.hitBoxes[i][1]
														&& unit.slowTimer == 0
														&& unit.hitPoints[0]
																* 100
																/ unit.hitPoints[1] < 50
														&& roll < unit.hitBoxes[i][3]) {
													priority = 0
															+ unit.hitBoxes[i][4];
													if (priority > best) {
														best = priority;
														bestIndex = i;
													}
												}
												break;
											default:
												break;
											}
										}
									}

									int chance;
									// chance is the highest random(10) roll that still commits to
									// the chosen rule. input 8 also clears state[40] and, for a
									// unit with state[25] 2, gives 5 when state[26] is 1, the
									// distance itself within 2 tiles (dist 1 gives chance 1), or 7
									// otherwise.
									switch (input) {
									case 8:
										chance = 9;
										unit.state[40] = 0;
										if (unit.state[25] == 2) {
											if (unit.state[26] == 1) {
												chance = 5;
											} else if (dist <= 2) {
												chance = dist;
											} else {
												chance = 7;
											}
										}
										break;
									// Other inputs use 9, or for state[25] 2: 9 when state[26] is
									// 1, 3 when dist is at most 1, and 8 otherwise.
									default:
										chance = 9;
										if (unit.state[25] == 2) {
											if (unit.state[26] == 1) {
												chance = 9;
											} else if (dist <= 1) {
												chance = 3;
											} else {
												chance = 8;
											}
										}
										break;
									}

									if (bestIndex >= 0) {
										if (this.game.random(10) <= chance) {
											// Command layout: [0] rule type, [1] the state[38]
											// countdown from hitBoxes[5], [2..7] from
											// hitBoxes[6..11], [8] from hitBoxes[2], [9..14] from
											// hitBoxes[12..17]; processCommandQueue reads it back
											// in this order.
											byte[] queued = new byte[] {
													unit.hitBoxes[bestIndex][0],
													unit.hitBoxes[bestIndex][5],
													unit.hitBoxes[bestIndex][6],
													unit.hitBoxes[bestIndex][7],
													unit.hitBoxes[bestIndex][8],
													unit.hitBoxes[bestIndex][9],
													unit.hitBoxes[bestIndex][10],
													unit.hitBoxes[bestIndex][11],
													unit.hitBoxes[bestIndex][2],
													unit.hitBoxes[bestIndex][12],
													unit.hitBoxes[bestIndex][13],
													unit.hitBoxes[bestIndex][14],
													unit.hitBoxes[bestIndex][15],
													unit.hitBoxes[bestIndex][16],
													unit.hitBoxes[bestIndex][17] };
											unit.effects
													.addElement(queued);
											this.processCommandQueue(unit);
											// Leaves the mode switch, so the fallback decideAction
											// below is skipped once a command has been queued and
											// started.
											break;
										}
										// A failed commit roll moves with mode 1, which rules out
										// the sidestep.
										this.decideAction(unit, dist, 1);
										break;
									}
								}

								// Reached when no rule was chosen, when state[40] is 1 or while
								// state[38] still counts down.
								this.decideAction(unit, dist, 0);
							}
						} else {
							// Beyond range + 1 the engagement ends.
							resetActor(unit);
						}
						break;
					default:
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Redraws after a scripted change: clears the player's combo, pause and step state, optionally
	 * resets mode and view, then rebuilds the draw list with the player first and each unit after.
	 */
	final void refreshScene(boolean useView, boolean skipReset) {
		this.game.player.comboCount = 0;
		this.game.player.pauseTicks = 0;
		this.game.scrolling = false;
		this.game.player.moveFlag = false;
		this.game.player.stepTo(0, 0);
		// stepTowardTarget passes true here, so camera panning keeps the current mode and view.
		if (!skipReset) {
			if (this.game.player.mounted) {
				if (!this.game.player.stepDone) {
					this.game.pet.stepTo(0, 0);
				}
			}

			this.game.setMode(0);
			this.game.resetView();
		}

		// useView re-applies the current camera position; otherwise the controller is reattached
		// to the player unless opcode 9 has handed control to an NPC.
		if (useView) {
			this.game.setCamera(this.game.cameraX, this.game.cameraY, false);
		} else if (!this.game.npcControlled) {
			this.game.controller.attach(this.game.player);
		}

		this.game.drawList.removeAllElements();
		this.game.placeUnit(this.game.player);

		for (int i = 0; i < this.game.units.size(); ++i) {
			this.game.placeUnit((BattleUnit) this.game.units.elementAt(i));
		}

		// timers[0] counts these refreshes.
		++this.game.timers[0];
	}

	/**
	 * Runs one sequence until it suspends, ends or is dropped; returns true after a warp or when a
	 * trigger-4 instruction took over input. A missing row or resultCode 16 removes the cursor
	 * from activeScripts and returns false.
	 */
	final boolean executeScript(ScriptRunner seq) {
		if (this.game.scripts[seq.scriptId] != null
				&& seq.resultCode != 16) {
			int pos = seq.scriptPos;
			boolean switchRes = false;
			// The update step stores pos + 1 in scriptPos so progress survives between calls;
			// break out skips that update, while continue and the value store at the end of the
			// body both advance.
			out: for (; pos < this.game.scripts[seq.scriptId].length; pos = seq.scriptPos = pos + 1) {
				// Bits 28-31 select the trigger type; a word whose top four bits are 9 runs only
				// after an opcode has set triggerType to 9.
				if ((this.game.scripts[seq.scriptId][pos] >> 28 & 15) == seq.triggerType) {
					// Bits 24-27 are a condition: 0 runs unconditionally, anything else must equal
					// resultCode, such as the one-based option picked in a choice dialog.
					int condition = (this.game.scripts[seq.scriptId][pos] >> 24 & 15);
					if (condition == 0 || condition == seq.resultCode) {
						// Trigger 4 hands control to the script: the player is stopped unless
						// still following a route or in state 2, controller input is disabled and
						// cleared, and the result becomes true.
						if (seq.triggerType == 4) {
							if (this.game.player.pendingMoves.size() == 0) {
								if (this.game.player.state[10] != 2) {
									// With ItemHandler.toggled set the player takes action 12;
									// otherwise the values in state[75] and state[22] are restored
									// from state[31] and state[32] and the player idles.
									if (ItemHandler.toggled) {
										this.game.player.setAction(
												this.game.player.state[9],
												this.game.player.state[11], 12, false);
									} else {
										this.game.player.state[75] = this.game.player.state[31];
										this.game.player.state[22] = this.game.player.state[32];
										this.game.player.setAction(
												this.game.player.state[9],
												this.game.player.state[11], 0, false);
									}
								}
							}

							this.game.controller.enabled = false;
							this.config.resetInput();
							GameThread.instance.resetState();
							switchRes = true;
						}

						// Bits 20-23 are the opcode; the lower 20 bits carry its operands.
						switch (this.game.scripts[seq.scriptId][pos] >> 20 & 15) {
						case 0: {
							// Screen effect: a 6-bit direction, 4-bit animation, 6-bit duration
							// and 4-bit effect id go to the game, and the sequence suspends with
							// nextState 8.
							int direction = (this.game.scripts[seq.scriptId][pos] >> 14 & 63);
							int anim = (this.game.scripts[seq.scriptId][pos] >> 10 & 15);
							int duration = (this.game.scripts[seq.scriptId][pos] >> 4 & 63);
							int effect = (this.game.scripts[seq.scriptId][pos] & 15);
							this.game.fxDirection = direction;
							this.game.fxAnim = anim;
							this.game.fxTick = 0;
							this.game.fxDuration = duration;
							this.game.fxEffect = effect;
							seq.nextState = 8;
							break out;
						}
						case 1: {
							// A warp takes two instructions: op 0 stores the map in pendingIndex,
							// then op 1 warps to tile (value, y) facing dir on that map, clears
							// every active script and returns true, so op 0 must come first. Other
							// ops fall to the value store after the switch.
							int op = this.game.scripts[seq.scriptId][pos] >> 18 & 3;
							int value = this.game.scripts[seq.scriptId][pos] >> 10 & 255;
							int y = this.game.scripts[seq.scriptId][pos] >> 2 & 255;
							int dir = this.game.scripts[seq.scriptId][pos] & 3;
							if (op == 0) {
								this.pendingIndex = value;
								continue;
							}
							if (op == 1) {
								this.warpPlayer(this.pendingIndex, value, y, dir);
								this.game.activeScripts.removeAllElements();
								return true;
							}
							break;
						}
						case 2:
							break;
						case 3: {
							// A map field of 0 means the current map; example: field 3 names map
							// 2. The script state of that map and script is then set to state.
							int map = (this.game.scripts[seq.scriptId][pos] >> 12 & 255) - 1;
							int script = this.game.scripts[seq.scriptId][pos] >> 5 & 127;
							int state = this.game.scripts[seq.scriptId][pos] & 31;

							if (map == -1)
								map = this.game.currentMap;
							if (script == -1)
								script = seq.scriptId;

							this.game.scriptState(map, script, state, true);
							continue;
						}
						case 4: {
							// Operand layout: 3-bit op, 7-bit value, 5-bit index and a 5-bit
							// amount biased by 15, so raw 0..31 gives -15..16; example: raw 10
							// gives -5.
							int op = this.game.scripts[seq.scriptId][pos] >> 17 & 7;
							int value = this.game.scripts[seq.scriptId][pos] >> 10 & 127;
							int index = this.game.scripts[seq.scriptId][pos] >> 5 & 31;
							int amount = (this.game.scripts[seq.scriptId][pos] & 31) - 15; // signed value

							switch (op) {
							case 0:
								// op 0 controls the countdown: index 1 sets it to value * 600
								// (value 5 gives 3000), 2 pauses or resumes it, 3 branches to 9
								// while it is above 0 and to 10 otherwise, 4 clears it.
								if (index == 1) {
									this.game.countdown = value * 600;
								} else if (index == 2) {
									if (value == 0)
										this.game.countdownPaused = true;
									else if (value == 1)
										this.game.countdownPaused = false;
								} else if (index == 3) {
									if (this.game.countdown > 0)
										seq.triggerType = 9;
									else
										seq.triggerType = 10;
								} else if (index == 4) {
									this.game.countdown = 0;
								}
								continue;
							case 1:
								// op 1 opens menu 4 with the menu stack emptied; index 7 picks a
								// fixed page, other indexes first store the menu mode and use
								// value as the shop index.
								if (index == 7) {
									this.game.stateValue(0, 18, true);
									this.game.menus.removeAllElements();
									this.game.menus.trimToSize();
									this.game.menuOpen = true;
									this.config.openMenuId = 4;
								} else {
									this.game.stateValue(0, 17, true);
									this.game.menuMode = (byte) index;
									this.game.shopIndex = (byte) value;
									this.game.menus.removeAllElements();
									this.game.menus.trimToSize();
									this.game.menuOpen = true;
									this.config.openMenuId = 4;
								}
								continue;
							case 2:
								// op 2 handles purchasable content and one-off feature switches,
								// selected by value.
								if (value != 0) {
									if (value == 1) {
										// bufB[6] above 0 marks this content as owned
										// (unlockByKeyA sets it) and branches to 9; otherwise,
										// unless GameActivity.isPayForGame is set, the purchase
										// screen opens and triggerType is left as it was.
										if (this.config.bufB[6] > 0) {
											if (this.config.bufB[7] == 0)
												ItemHandler.toggled = false;
											seq.triggerType = 9;
										} else if (!GameActivity.isPayForGame) {
											this.game.openPurchase(0, 0);
										} else if (this.config.bufB[7] == 0) {
											ItemHandler.toggled = false;
											seq.triggerType = 9;
										} else {
											seq.triggerType = 9;
										}
									} else if (value == 2) {
										// values 2 and 3 follow the same pattern with
										// isPayForWeapon and isPayForBox: owned content branches
										// to 9, otherwise a purchase screen opens; value 3 also
										// shows a notice first while not owned.
										if (GameActivity.isPayForWeapon) {
											seq.triggerType = 9;
										} else if (!GameActivity.isPayForWeapon) {
											this.game.openPurchase(5, -1);
										}
									} else if (value == 3) {
										if (!GameActivity.isPayForBox) {
											Dialog2
													.getInstance(this.game)
													.showNotice("宝箱已锁",
															null, 2);
										}

										if (GameActivity.isPayForBox) {
											seq.triggerType = 9;
										} else {
											this.game.openPurchase(6, -1);
										}
									} else if (value == 4) {
										// values 4 to 9 each set one tutorial flag on the player,
										// open menu 4 on the page chosen through stateValue, and
										// reset MapScene statics.
										this.game.player.craftTutorial = true;
										this.game.stateValue(0, 10, true);
										this.game.menus.removeAllElements();
										this.game.menus.trimToSize();
										this.game.menuOpen = true;
										this.config.openMenuId = 4;
										MapScene.resetStatics();
									} else if (value == 5) {
										this.game.player.itemTutorial = true;
										this.game.stateValue(0, 7, true);
										this.game.menus.removeAllElements();
										this.game.menus.trimToSize();
										this.game.menuOpen = true;
										this.config.openMenuId = 4;
										MapScene.resetStatics();
									} else if (value == 6) {
										this.game.player.skillTutorial = true;
										this.game.stateValue(0, 8, true);
										this.game.menus.removeAllElements();
										this.game.menus.trimToSize();
										this.game.menuOpen = true;
										this.config.openMenuId = 4;
										MapScene.resetStatics();
									} else if (value == 7) {
										this.game.player.enchantTutorial = true;
										this.game.stateValue(0, 7, true);
										this.game.menus.removeAllElements();
										this.game.menus.trimToSize();
										this.game.menuOpen = true;
										this.config.openMenuId = 4;
										MapScene.resetStatics();
									} else if (value == 8) {
										this.game.player.refineTutorial = true;
										this.game.stateValue(0, 7, true);
										this.game.menus.removeAllElements();
										this.game.menus.trimToSize();
										this.game.menuOpen = true;
										this.config.openMenuId = 4;
										MapScene.resetStatics();
									} else if (value == 9) {
										this.game.player.attrTutorial = true;
										this.game.stateValue(0, 6, true);
										this.game.menus.removeAllElements();
										this.game.menus.trimToSize();
										this.game.menuOpen = true;
										this.config.openMenuId = 4;
										MapScene.resetStatics();
									} else if (value == 10) {
										this.game.player.eventStage = 0;
									} else if (value == 11) {
										this.game.player.challengeTutorial = true;
									} else if (value == 12) {
										this.game.player.arrived = true;
									} else if (value == 13) {
										// value 13 moves eventStage from 0 to 1 before starting
										// the event; a later stage is kept.
										if (this.game.eventStage == 0)
											this.game.eventStage = 1;
										this.game.startEvent();
									} else if (value == 14) {
										// value 14 grants two rewards and opens the page selected
										// through stateValue 22.
										this.game.player
												.giveReward(0, 7, 1, false);
										this.game.player
												.giveReward(1, 7, 1, false);
										this.game.stateValue(0, 22, true);
										this.game.menus.removeAllElements();
										this.game.menus.trimToSize();
										this.game.menuOpen = true;
										this.config.openMenuId = 4;
										MapScene.resetStatics();
										// The tutorial plays once; later the page is the player's.
										this.game.player.spiritTutorial = this.game.player.spiritTutorialStep == 0;
									} else if (value == 15) {
										this.config.featureFlagA = true;
									} else if (value == 16) {
										this.config.featureFlagB = true;
									} else if (value == 17) {
										this.config.joystickOff = true;
									}
								}
								continue;
							case 3:
								if (value == 0) {
									this.game.player.departed = true;
								} else if (value == 1) {
									ItemHandler.toggled = false;
								}
								continue;
							case 4:
								// op 4 adds amount to an event state, with value as the map index
								// and index as the script index.
								this.game.eventStates[value][index] += amount;
								continue;
							case 5:
								// op 5 sets (value 0) or adds to (value 1) the one-based variable
								// slot index, so index 1 names variables[0].
								if (value == 0) {
									this.game.variables[index - 1] = (byte) amount;
								} else if (value == 1) {
									this.game.variables[index - 1] += amount;
								}
								continue;
							case 6:
								// op 6 builds a condition: value 1..31 tests variables[value - 1]
								// with < amount (index 0) or >= amount (index 1) and only ever
								// sets conditionMet, so several tests combine as OR. value 0 then
								// branches to 10 if any test held, else 9, and clears the flag for
								// the next condition.
								if (value == 0) {
									if (this.game.conditionMet) {
										seq.triggerType = 10;
									} else {
										seq.triggerType = 9;
									}

									this.game.conditionMet = false;
								} else if (value > 0 && value <= 31) {
									if (index == 0) {
										if (this.game.variables[value - 1] < amount) {
											this.game.conditionMet = true;
										}
									} else if (index == 1
											&& this.game.variables[value - 1] >= amount) {
										this.game.conditionMet = true;
									}
								}
								continue;
							case 7:
								if (index == 0) {
									// op 7 index 0 refills health and stats[4] from stats[6], then
									// offers to save; a failed save shows a notice and skips the
									// header update.
									this.game.player.hitPoints[0] = this.game.player.hitPoints[1];
									this.game.player.stats[4] = this.game.player.stats[6];
									if (Dialog2.getInstance(this.game).showPrompt(
											this.config.getString(4, 9), 0)) {
										this.loader = new SaveMenu(this.game);
										if (!this.loader.saveToSlot(this.game.saveSlot + 1)) {
											Dialog2.getInstance(this.game)
													.showNotice(
															this.config
																	.getString(
																			4, 5),
															null, 2);
											continue;
										}

										// On success the slot name is taken from texts at saveSlot
										// + 82 and the save header is rewritten.
										SaveMenu.slotNames[this.game.saveSlot] =
										this.game.texts[this.game.saveSlot + 82];
										this.loader.saveHeader();
										this.loader = null;
										Dialog2
												.getInstance(this.game)
												.showNotice(
														GameScreen
																.skipLines(
																		this.config.strings[4],
																		4), null,
														2);
									}
								} else if (index == 1) {
									this.game.showPanel(value);
								} else if (index == 2) {
									// index 2 branches to 10 when the player has less than value
									// gold, else to 9; no gold is taken here.
									if (this.game.player.gold < value) {
										seq.triggerType = 10;
									} else {
										seq.triggerType = 9;
									}
								} else if (index == 3) {
									this.game.player.skills[value][5] = 1;
								} else if (index == 4) {
									// index 4 takes the last selected option as a one-based
									// resultCode and suspends with nextState 5.
									seq.resultCode = this.game.selectedOption + 1;
									this.game.stateValue(0, 19, true);
									seq.nextState = 5;
									break out;
								}
								continue;
							default:
								continue;
							}
						}
						case 5:
							// Opcode 5 changes the script's own unit: a 6-bit id into state[13],
							// an 11-bit frame with a 1-bit flag for updateStats, and a 2-bit
							// facing; without an actor it does nothing.
							if (seq.actor != null) {
								int id = this.game.scripts[seq.scriptId][pos] >> 14 & 63;
								int flag = this.game.scripts[seq.scriptId][pos] >> 13 & 1;
								int frame = this.game.scripts[seq.scriptId][pos] >> 2 & 2047;
								int facing = this.game.scripts[seq.scriptId][pos] & 3;
								seq.actor.state[13] = (byte) id;
								seq.actor.updateStats(flag, frame, false);
								seq.actor.setAction(facing, facing, 0, false);
							}
							continue;
						case 6: {
							// Opcode 6 gives an item: the 2-bit kind maps to reward type 4, 0, 6
							// or 5, with a 10-bit item id and an 8-bit count biased by 100, so raw
							// 105 gives 5.
							int kind = this.game.scripts[seq.scriptId][pos] >> 18 & 3;
							int item = this.game.scripts[seq.scriptId][pos] >> 8 & 1023;
							int count = (this.game.scripts[seq.scriptId][pos] & 255) - 100;
							int type = 0;
							switch (kind) {
							case 0:
								type = 4;
								break;
							case 1:
								type = 0;
								break;
							case 2:
								type = 6;
								break;
							case 3:
								type = 5;
								break;
							case 4:
								type = 7;
								break;
							default:
								break;
							}

							// Kind 0 ignores the item field and uses count * 100 as the item
							// value; example: count 5 gives 500.
							if (kind == 0) {
								item = count * 100;
							}

							// drop the item on the ground when it cannot be carried
							if (!this.game.player.giveReward(item, type, count, true)) {
								short[] drop = new short[5];
								short[] screenPos = new short[2];
								// The drop lands on the tile offset from the player by
								// effectTable[0]; the entry holds item, pixel x, pixel y, type and
								// count in that order.
								int gridX = this.game.player.state[0] + this.game.itemHandler.effectTable[0][0];
								int gridY = this.game.player.state[1] + this.game.itemHandler.effectTable[0][1];
								drop[0] = (short) item;
								drop[3] = (short) type;
								drop[4] = (short) count;
								this.game.tileToPixel(gridX, gridY, screenPos);
								drop[1] = screenPos[0];
								drop[2] = screenPos[1];
								this.game.itemHandler.effects.addElement(drop);
							}
							continue;
						}
						case 7: {
							// Opcode 7 adds a 17-bit amount: kind 0 to experience, 1 to gold, 2 to
							// the soul count; other kinds do nothing.
							int kind = this.game.scripts[seq.scriptId][pos] >> 17 & 7;
							int amount = this.game.scripts[seq.scriptId][pos] & 131071;
							if (kind == 0) {
								this.game.player.addExp(amount, true);
							} else if (kind == 1) {
								this.game.player.gold += (short) amount;
							} else if (kind == 2) {
								this.game.player.soulCount += (short) amount;
							}
							continue;
						}
						case 8: {
							// Opcode 8 sets a script state like opcode 3, but writes only when
							// state is above 0 and only for maps with loaded event states. On the
							// active map every unit bound to that script gets state[7] = -1, which
							// makes handleActorInput skip it.
							int activeMap = this.game.stateValue(2, 0, false);
							int map = (this.game.scripts[seq.scriptId][pos] >> 12 & 255) - 1;
							int script = this.game.scripts[seq.scriptId][pos] >> 5 & 127;
							int state = this.game.scripts[seq.scriptId][pos] & 31;

							if (map == -1)
								map = this.game.currentMap;
							if (script == -1)
								script = seq.scriptId;

							if (this.game.eventStates[map] != null) {
								if (state > 0) {
									this.game.eventStates[map][script] = (byte) state;
								}

								if (map == activeMap) {
									for (int i = 0; i < this.game.units.size(); ++i) {
										BattleUnit u = (BattleUnit) this.game.units
												.elementAt(i);
										if (u.state[8] == script) {
											u.state[7] = -1;
										}
									}
								}
							}
							continue;
						}
						case 9: {
							// Opcode 9 drives cutscenes: a unitId of 1 is the player, above 1 the
							// first unit with frames whose state[13] matches, and 0 none; op, arg
							// and param are 3, 6 and 6 bits.
							int op = this.game.scripts[seq.scriptId][pos] >> 17 & 7;
							int unitId = this.game.scripts[seq.scriptId][pos] >> 12 & 31;
							int arg = this.game.scripts[seq.scriptId][pos] >> 6 & 63;
							int param = this.game.scripts[seq.scriptId][pos] & 63;
							BattleUnit target = null;
							if (unitId > 1) {
								for (int i = 0; i < this.game.units.size(); ++i) {
									if (((BattleUnit) this.game.units.elementAt(i)).frames != null
											&& ((BattleUnit) this.game.units.elementAt(i)).state[13] == unitId) {
										target = (BattleUnit) this.game.units.elementAt(i);
										break;
									}
								}
							} else if (unitId == 1) {
								target = this.game.player;
							}

							switch (op) {
							case 0:
								if (target == null) {
									break;
								}
								// op 0 walks the target to tile (arg, param) through planPath; a
								// player in state 12 is also flagged as turning.
								if (target.state[13] == 1) {
									if (target.state[10] == 12) {
										this.game.player.turning = true;
									}
								}
								this.game.cutscene = true;
								this.game.scriptRunner.planPath(target, (byte) arg, (byte) param);
								break;
							case 1:
								// op 1 suspends with nextState 10; for a unitId above 1 it also
								// hands that unit to NPC control.
								this.game.cutscene = true;
								if (unitId > 1) {
									this.game.npcControlled = true;
									target.engaged = true;
								}
								seq.nextState = 10;
								break out;
							case 2:
								if (target != null) {
									// op 2 plays action param facing arg and suspends with
									// nextState 11; animStarted is cleared so the first tryEndTurn
									// call reports not done.
									this.game.cutscene = true;
									this.game.waitAnim = true;
									target.animFinished = false;
									target.setAction(arg, arg, param, true);
									this.game.animStarted = false;
									this.game.animUnit = target;
									this.game.animId = param;
									seq.nextState = 11;
									break out;
								}
								break;
							case 3: {
								short[] screenPos = new short[2];
								// op 3 queues an effect at the pixel position of tile (arg,
								// param), passing the unitId field along as an argument.
								this.game.tileToPixel(arg, param, screenPos);
								this.game.itemHandler.queueEffect(
										screenPos[0],
										screenPos[1],
										0,
										unitId, 80,
										null);
								break;
							}
							case 4:
								if (target != null) {
									// op 4 sets the action without waiting; action 11 sets
									// ItemHandler.toggled, and a target whose state[10] becomes 5
									// gets state[46] = 7 and raises BattleUnit.deathFlag.
									target.setAction(arg, arg, param, true);
									if (param == 11) {
										ItemHandler.toggled = true;
									}

									target.animFinished = false;
									if (target.state[10] == 5) {
										target.state[46] = 7;
										BattleUnit.deathFlag = true;
									}
								}
								break;
							case 5:
								// op 5 reads unitId as a sub-command: 0 timed auto-move, 1
								// reversed controls, 2 freeze or release the player and suspend
								// with nextState 6, 3 timed walk of arg * 10 with nextState 9, 4
								// free camera, 5 pan to a tile with nextState 7, 6 auto-move on or
								// off, 7 assign skill param to slot arg.
								if (unitId == 0) {
									this.game.controller.autoTime = (byte) arg;
									this.game.controller.autoDir = (byte) param;
								} else if (unitId == 1) {
									if (arg == 1)
										this.game.controller.reversed = true;
									else
										this.game.controller.reversed = false;
								} else if (unitId == 2) {
									if (arg == 1) {
										this.game.player.state[75] = this.game.player.state[31];
										this.game.player.frozen = true;
										this.game.controller.locked = true;
										this.game.controller.lockTimer = 0;
										this.game.controller.pressed = false;
										seq.nextState = 6;
										break out;
									} else {
										this.game.player.frozen = false;
										this.game.controller.locked = false;
										seq.nextState = 6;
										break out;
									}
								} else if (unitId == 3) {
									this.game.walkTick = 0;
									this.game.walkTime = arg * 10;
									if (param == 1)
										this.game.walkForward = true;
									else
										this.game.walkForward = false;
									seq.nextState = 9;
									break out;
								} else if (unitId == 4) {
									if (arg == 1)
										this.config.cameraFree = true;
									else
										this.config.cameraFree = false;
								} else if (unitId == 5) {
									short[] screenPos = new short[2];
									this.game.tileToPixel(arg, param, screenPos);
									this.game.panX = screenPos[0];
									this.game.panY = screenPos[1];
									this.game.cutscene = true;
									seq.nextState = 7;
									break out;
								} else if (unitId == 6) {
									if (arg == 1) {
										this.game.controller.autoTime = 30000;
										this.game.controller.autoDir = (byte) param;
									} else {
										this.game.controller.autoTime = 0;
										this.game.controller.autoDir = (byte) param;
									}
								} else if (unitId == 7) {
									// skillTable[arg][10] is looked up in dataSet0 at row param -
									// 1, column 14, and param is also stored in stats[arg + 15].
									this.game.player.skillTable[arg][0] = (short) param;
									this.game.player.skillTable[arg][10] = (short) GameScreen
											.getOptionValue(this.config.dataSet0,
													param - 1, 14, null);
									this.game.player.stats[arg + 15] = (short) param;
								}
								break;
							case 6:
								// op 6 with unitId 0 sets stepDone from arg and frozen from param;
								// unitId 1 requests exit, clears every active script and returns
								// false at once.
								if (unitId == 0) {
									if (arg == 1) {
										this.game.player.stepDone = true;
									} else {
										this.game.player.stepDone = false;
									}

									if (param == 1) {
										this.game.player.frozen = true;
									} else {
										this.game.player.frozen = false;
									}
								} else if (unitId == 1) {
									this.game.exitRequested = true;
									this.game.activeScripts.removeAllElements();
									return false;
								}
								break;
							case 7:
								if (unitId == 0) {
									// op 7 with unitId 0 plays music with both fields made
									// zero-based.
									this.config.playMusic(
											arg - 1,
											param - 1);
								} else if (unitId == 1) {
									// unitId 1 sets weather arg when a random(10) roll is below
									// param, then allocates 100 particles for weather 1 to 3, 5
									// for weather 4 or 1 for weather 5, and creates each one.
									int roll = this.game.random(10);
									if (arg > 0 && roll < param) {
										this.game.weather = (byte) arg;
										switch (this.game.weather) {
										case 1:
										case 2:
										case 3:
											this.game.particles = new Sprite[100];
											break;
										case 4:
											this.game.particles = new Sprite[5];
											break;
										case 5:
											this.game.particles = new Sprite[1];
											break;
										default:
											break;
										}

										for (int i = 0; i < this.game.particles.length; ++i) {
											this.game.particles[i] = new Sprite(this.game,
													this.game.weather);
										}
									}
								}
								break;
							default:
								break;
							}
							continue;
						}
						case 10: {
							// Opcode 10 handles quests: a 3-bit op, 7-bit quest index, 8-bit value
							// and 2-bit mode.
							int op = this.game.scripts[seq.scriptId][pos] >> 17 & 7;
							int index = this.game.scripts[seq.scriptId][pos] >> 10 & 127;
							int value = this.game.scripts[seq.scriptId][pos] >> 2 & 255;
							int mode = this.game.scripts[seq.scriptId][pos] & 3;

							questProgress: {
								switch (op) {
								case 1:
									// op 1 with value 1 opens shop page 19 for that index, pushes
									// a BattleScreen panel if no menu is open and suspends with
									// nextState 12; other values become the quest's status in
									// quests[index][0].
									if (value == 1) {
										this.game.shopId = (byte) index;
										this.game.shopCursor = -1;
										this.game.menuOpen = true;
										this.config.openMenuId = 19;
										if (this.game.menus.size() == 0) {
											BattleMenu.mode = 5;
											BattleMenu.state = 1;
											BattleScreen panel = new BattleScreen(
													this.game);
											this.game.menus.addElement(panel);
										}

										this.game.shopIndex = index;
										seq.nextState = 12;
										break out;
									}

									this.game.quests[index][0] = (byte) value;
									continue;
								case 2:
									// op 2 tests the quest status: value 1 branches to 9 when the
									// status is 1 or 2, otherwise 10; any other value branches to
									// 9 only on an exact match. Each path leaves the labelled
									// block for the progress step below.
									if (value == 1) {
										if (this.game.quests[index][0] != value
												&& this.game.quests[index][0] != 2) {
											seq.triggerType = 10;
											break questProgress;
										}

										seq.triggerType = 9;
										break questProgress;
									}

									if (this.game.quests[index][0] == value) {
										seq.triggerType = 9;
										break questProgress;
									}

									seq.triggerType = 10;
									break questProgress;
								case 3:
									break questProgress;
								case 4:
									// op 4 checks completion: unless quests[index][1] is 1 or 3,
									// progress [4] must reach the goal [3]; for 1 and 3
									// MapScene.loadFrameData(mode, value, goal) decides. Its plain
									// break leads to the state[22] step after the switch, not to
									// the progress step.
									if (this.game.quests[index][1] != 1
											&& this.game.quests[index][1] != 3) {
										if (this.game.quests[index][4] >= this.game.quests[index][3]) {
											seq.triggerType = 9;
										} else {
											seq.triggerType = 10;
										}
									} else {
										if (MapScene.loadFrameData(mode, value,
												this.game.quests[index][3])) {
											seq.triggerType = 9;
										} else {
											seq.triggerType = 10;
										}
									}
									break;
								case 5:
									break;
								default:
									// op 0, 6 and 7 are passed on to itemHandler.refreshTargets.
									this.game.itemHandler.refreshTargets(op, index, value);
									continue;
								}

								// Reached from op 4 and 5: index 1 means the player, any other
								// index the first unit with frames whose state[8] equals it; a
								// positive value is written to its state[22].
								if (index == 1) {
									if (value > 0) {
										this.game.player.state[22] = (byte) value;
									}
									continue;
								}

								for (int i = 0; i < this.game.units.size(); ++i) {
									BattleUnit u = (BattleUnit) this.game.units
											.elementAt(i);
									if (u.frames != null && u.state[8] == index) {
										if (value > 0) {
											u.state[22] = (byte) value;
										}
										break;
									}
								}
								continue;
							}

							// Progress step for op 2 and 3: only a quest with status 1 or 2 gains
							// value in quests[index][4], after which checkQuest evaluates it.
							if (this.game.quests[index][0] != 1
									&& this.game.quests[index][0] != 2) {
								continue;
							}
							byte[] quest = this.game.quests[index];
							quest[4] = (byte) (value + quest[4]);
							this.game.checkQuest(index);
							continue;
						}
						case 11: {
							// Opcode 11 is a yes/no prompt from scriptTexts with a 3-bit text
							// index, 2-bit kind, 8-bit item id and 7-bit count. A positive count
							// first checks MapScene.loadFrameData and suspends with nextState 3
							// when that fails; otherwise the answer suspends with nextState 1 for
							// yes and 2 for no.
							int textIndex = this.game.scripts[seq.scriptId][pos] >> 17 & 7;
							int kind = this.game.scripts[seq.scriptId][pos] >> 15 & 3;
							int itemId = this.game.scripts[seq.scriptId][pos] >> 7 & 255;
							int count = this.game.scripts[seq.scriptId][pos] & 127;
							if (count > 0) {
								if (!MapScene.loadFrameData(kind, itemId, count)) {
									this.game.stateValue(0, 19, true);
									seq.nextState = 3;
									break out;
								}
							}

							if (Dialog2.getInstance(this.game).showPrompt(
									this.game.scriptTexts[seq.scriptId][textIndex], 0)) {
								this.game.stateValue(0, 19, true);
								seq.nextState = 1;
								break out;
							}

							this.game.stateValue(0, 19, true);
							seq.nextState = 2;
							break out;
						}
						case 12: {
							// Opcode 12 is a choice: the first line of the text is the title and
							// each following line an option; a non-zero cancelable field lets the
							// dialog be cancelled.
							int textIndex = this.game.scripts[seq.scriptId][pos] >> 14 & 63;
							int cancelable = this.game.scripts[seq.scriptId][pos] >> 8 & 63;
							String[] lines = GameScreen.splitLines(
									this.game.scriptTexts[seq.scriptId][textIndex], '\n');
							// Example: "Go\nLeft\nRight" with Right picked returns 1, so
							// resultCode becomes 2 and matches instructions whose condition bits
							// are 2. A single-line text shows no dialog and leaves resultCode
							// unchanged.
							if (lines.length > 1) {
								String title = lines[0];
								String[] options = new String[lines.length - 1];

								for (int i = 0; i < options.length; ++i) {
									options[i] = lines[i + 1];
								}

								int picked;
								if (cancelable == 0) {
									picked = Dialog2.getInstance(this.game)
												.showOptions(title, options, false);
								} else {
									picked = Dialog2.getInstance(this.game)
												.showOptions(title, options, true);
								}

								picked++; // one-based
								seq.resultCode = picked;
							}

							this.game.stateValue(0, 19, true);
							seq.nextState = 5;
							break out;
						}
						case 13: {
							// Opcode 13 places or spawns units: a 4-bit unit id (1 the player,
							// above 1 the first matching unit), a 2-bit op and two 7-bit fields.
							int unitId = this.game.scripts[seq.scriptId][pos] >> 16 & 15;
							int op = this.game.scripts[seq.scriptId][pos] >> 14 & 3;
							int arg = this.game.scripts[seq.scriptId][pos] >> 7 & 127;
							int param = this.game.scripts[seq.scriptId][pos] & 127;
							BattleUnit target = null;
							if (unitId > 1) {
								for (int i = 0; i < this.game.units.size(); ++i) {
									if (((BattleUnit) this.game.units.elementAt(i)).frames != null
											&& ((BattleUnit) this.game.units.elementAt(i)).state[13] == unitId) {
										target = (BattleUnit) this.game.units
												.elementAt(i);
										break;
									}
								}
							} else if (unitId == 1) {
								target = this.game.player;
							}

							switch (op) {
							case 0:
								// op 0 moves the player whatever unitId says, updating tile and
								// pixel position together.
								this.game.player.state[0] = (byte) arg;
								this.game.player.state[1] = (byte) param;
								this.game.tileToPixel(arg, param, this.game.player.stats);
								break;
							case 1: {
								// op 1 spawns a unit of the type listed in effectIds[1][unitId],
								// with flags from config.mapIds and route data from mapTiles; arg
								// becomes its id in state[13] and param its script in state[8].
								BattleUnit u = new BattleUnit(this.game);
								short type = this.game.effectIds[1][unitId];
								int flags = this.config.mapIds[type];
								short[][] ai = this.config.mapTiles[type];
								if (ai != null && ((flags >> 4) & 63) != 50) {
									u.allocate(true);
								} else {
									u.allocate(false);
								}
								u.setRoute(0, 0, ai, flags, 0, type);
								this.game.units.addElement(u);
								u.state[8] = (byte) param;
								u.state[13] = (byte) arg;
								break;
							}
							case 2:
								// op 2 moves the target and resets its home tile state[2],
								// state[3], which mode 0 of handleActorInput wanders around.
								target.state[0] = target.state[2] = (byte) arg;
								target.state[1] = target.state[3] = (byte) param;
								this.game.tileToPixel(arg, param, target.stats);
								break;
							case 3:
								target.updateStats(1, param, false);
								target.setAction(arg, arg, 0, false);
								break;
							default:
								break;
							}
							continue;
						}
						case 14: {
							// Opcode 14 hurts the player from the script's actor: a 3-bit force (0
							// picks random(3) + 1), 12-bit damage and 5-bit time; the player faces
							// the actor and starts action 2 with the actor as linkedUnit.
							int force = this.game.scripts[seq.scriptId][pos] >> 17 & 7;
							int damage = this.game.scripts[seq.scriptId][pos] >> 5 & 4095;
							int time = this.game.scripts[seq.scriptId][pos] & 31;

							byte[] facing = new byte[5];
							this.game.player.computeDirection(facing,
									seq.actor.stats[0],
									seq.actor.stats[1]);
							if (force == 0) {
								this.game.player.hurtForce = (byte) (this.game.random(3) + 1);
							} else {
								this.game.player.hurtForce = (byte) force;
							}

							this.game.player.hurtDamage = (short) damage;
							this.game.player.hurtTime = (byte) time;
							this.game.player.linkedUnit = seq.actor;
							this.game.player.setAction(facing[0], facing[0],
									2, false);
							continue;
						}
						default:
							continue;
						}

						// Reached by opcode 2 and by opcode 1 with op 2 or 3: the low 20 bits go
						// to the actor's stats[2], or for a sequence without an actor to
						// stateValue with 5 when the row is the same array as row 0 and 4
						// otherwise.
						int value = this.game.scripts[seq.scriptId][pos] & 1048575;
						if (seq.actor != null) {
							seq.actor.stats[2] = (short) value;
						} else if (this.game.scripts[seq.scriptId] == this.game.scripts[0]) {
							this.game.stateValue(5, value, true);
						} else {
							this.game.stateValue(4, value, true);
						}
					}
				}
			}

			// Only a loop that ran to the end leaves scriptPos at the row length, so only finished
			// sequences are removed and suspended ones stay active.
			if (seq.scriptPos == this.game.scripts[seq.scriptId].length) {
				this.game.activeScripts.removeElement(seq);
				this.game.activeScripts.size();
			}

			return switchRes;
		} else {
			this.game.activeScripts.removeElement(seq);
			return false;
		}
	}

	// moves the view up to 8 pixels per axis toward the target; true once it is reached
	final boolean stepTowardTarget(short x, short y, short targetX, short targetY) {
		// stepX and stepY are +8, -8 or 0 by the sign of the remaining gap.
		int destY = targetY;
		int destX = targetX;
		boolean arrived = false;
		int stepX;
		if (Math.abs(destX - x) > 0) {
			stepX = (destX - x) / Math.abs(destX - x) * 8;
		} else {
			stepX = 0;
		}

		int stepY;
		if (Math.abs(destY - y) > 0) {
			stepY = (destY - y) / Math.abs(destY - y) * 8;
		} else {
			stepY = 0;
		}

		// An axis with a gap of 8 or more moves 8; a smaller gap snaps to the target, but only
		// while the other axis still moves. Example: from x 100 toward 117 with y done, the view
		// goes to 108, then 116, then reports arrival with 1 pixel left.
		if (Math.abs(x - destX) >= Math.abs(stepX) && stepX != 0
				|| Math.abs(y - destY) >= Math.abs(stepY) && stepY != 0) {
			int nextX = Math.abs(x - destX) >= Math.abs(stepX) ? x + stepX : destX;
			int nextY = Math.abs(y - destY) >= Math.abs(stepY) ? y + stepY : destY;
			this.game.cameraX = (short) nextX;
			this.game.cameraY = (short) nextY;
			// The scene is redrawn without resetting mode or view, so each pan step shows.
			this.refreshScene(true, true);
		} else {
			arrived = true;
		}

		return arrived;
	}

	/**
	 * Returns true once nothing moves: no unit with frames has queued moves or state[10] equal to
	 * 1, and neither has the player. While something moves the scene is refreshed and false is
	 * returned.
	 */
	final boolean advanceTurn() {
		boolean idle = false;
		boolean moving = false;

		for (int i = 0; i < this.game.units.size(); ++i) {
			BattleUnit u = (BattleUnit) this.game.units
					.elementAt(i);
			if (u.frames != null
					&& (u.pendingMoves.size() != 0 || u.state[10] == 1)) {
				moving = true;
				break;
			}
		}

		if (this.game.player.pendingMoves.size() == 0) {
			if (this.game.player.state[10] == 1) {
				moving = true;
			}
		} else {
			moving = true;
		}

		if (moving) {
			this.refreshScene(false, false);
		} else {
			idle = true;
		}

		return idle;
	}

	final boolean tryEndTurn() {
		boolean done = true;
		// Returns false and refreshes while game.animUnit is still in action animId without
		// animFinished, and on the first call after animStarted was cleared; that call sets
		// animStarted, so later calls depend only on the animation.
		if (this.game.animUnit.state[10] == this.game.animId
				&& !this.game.animUnit.animFinished || !this.game.animStarted) {
			this.game.animStarted = true;
			this.game.scriptRunner.refreshScene(true, false);
			done = false;
		}

		return done;
	}

	public final void unlockByKeyA() {
		// Records ownership for the first purchase slot: sets the flag, stores and reloads the
		// flags, marks bufB[6], which opcode 4 checks, rewrites the save header and advances the
		// chapter.
		GameActivity.isPayForGame = true;
		GameActivity.savePayFlags();
		GameActivity.loadPayFlags();
		this.config.bufB[6] = 1;
		this.loader = new SaveMenu(this.game);
		this.loader.saveHeader();
		this.loader = null;
		this.config.advanceChapter();
	}

	public final void unlockByKeyB() {
		// Same sequence for isPayForWeapon, marking bufB[3].
		GameActivity.isPayForWeapon = true;
		GameActivity.savePayFlags();
		GameActivity.loadPayFlags();
		this.config.bufB[3] = 1;
		this.loader = new SaveMenu(this.game);
		this.loader.saveHeader();
		this.loader = null;
		this.config.advanceChapter();
	}

	public final void unlockByKeyC() {
		// Same sequence for isPayForBox, marking bufB[4].
		GameActivity.isPayForBox = true;
		GameActivity.savePayFlags();
		GameActivity.loadPayFlags();
		this.config.bufB[4] = 1;
		this.loader = new SaveMenu(this.game);
		this.loader.saveHeader();
		this.loader = null;
		this.config.advanceChapter();
	}
}
