/*
 * Runs the game's drawing and touch input on an Android surface. The game draws into a fixed
 * 800x480 bitmap, which draw scales up to the real surface with matrix, while onTouchEvent scales
 * raw touch coordinates down into that same 800x480 space. On the play screen, up to two pointers
 * can each claim the virtual joystick, the fire button or a HUD button; joystickId, fireId and
 * otherId record which pointer index owns each, and they are mirrored into the game state.
 * Elsewhere plain down, move and up are forwarded with fling velocity. setScreenSize must run
 * before draw, and initialize or restoreState before run or any touch.
 */
package com.obvator.thor5;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.VelocityTracker;

import app.graphics.Graphics;

import com.galvilin.Dialog2;
import com.galvilin.Geometry;
import com.galvilin.GameScreen;
import com.galvilin.GameSession;

import java.util.Vector;

public final class GameThread extends Thread {
	/**
	 * Wraps bufferCanvas; it is created on the first draw and reused for every later frame.
	 */
	Graphics renderer;
	private SurfaceHolder surfaceHolder;
	private Handler handler;
	private Context context;

	private boolean drawing = false;
	/**
	 * Real surface size in pixels, which stays 1 until setScreenSize runs; restoreState copies it
	 * from the saved thread to rebuild the buffer.
	 */
	private int screenHeight = 1;
	private int screenWidth = 1;
	/**
	 * Written only by pause and unpause, under the surfaceHolder lock.
	 */
	private boolean paused = false;
	public GameScreen game = null;
	public GameSession engine = null;
	private Canvas lockedCanvas = null;
	Thread thread = null;
	/**
	 * Off-screen 800x480 ARGB bitmap the game renders into; each setScreenSize call replaces it.
	 */
	Bitmap buffer;
	Canvas bufferCanvas;
	/**
	 * Scales buffer onto the surface, for example by 1.6 and 1.5 for a 1280x720 surface.
	 */
	private Matrix matrix = new Matrix();
	/**
	 * The same surface-per-logical-pixel factors as matrix, published statically.
	 */
	public static float scaleX = 1.0F;

	public static float scaleY = 1.0F;

	/**
	 * Where pointer index 0 was when it claimed a control; (-1,-1) means no claim, and every
	 * release of that pointer resets it.
	 */
	public static Point firstTouch = new Point(-1, -1);

	/**
	 * As firstTouch, but for pointer index 1.
	 */
	public static Point secondTouch = new Point(-1, -1);

	/**
	 * When true, the joystick center is placed where a finger lands in the left half below
	 * topBound. When false, touchStart is a fixed center that must already be set, because every
	 * down handler measures from it.
	 */
	public boolean relativeMode = false;

	public Point anchor = null;

	/**
	 * Joystick center in 800x480 space; it is (-1,-1) while a floating joystick has no center.
	 */
	public Point touchStart = null;

	/**
	 * Center of the fire button; it must be set before a press reaches the play-screen handler.
	 */
	public Point centerPoint = null;

	/**
	 * Knob position the game draws; it is copied into m_gameState.touchEnd after handling.
	 */
	public Point touchCurrent = null;

	public static Vector cache = new Vector();

	/**
	 * In fixed mode this is subtracted from the touch distance before the comparison with radius,
	 * so the fixed joystick accepts presses up to 170 px from its center. For example, a press 150
	 * px away gives 150 - 100 = 50, which is within 70.
	 */
	public byte angleLimit = 100;

	/**
	 * Joystick radius; a finger beyond it pins the knob at radius - 15 = 55 px from the center.
	 */
	public short radius = 70;

	public short fireRadius = 50;

	/**
	 * Pointer index (0 or 1) that owns the joystick, or -1 when it is free; fireId and otherId
	 * follow the same rule for the fire button and HUD buttons.
	 */
	public byte joystickId = -1;

	public byte fireId = -1;

	public byte otherId = -1;

	final byte idZero = 0;

	final byte idOne = 1;

	boolean secondPointerDown = false;
	boolean thirdPointerDown = false;

	/**
	 * Evaluated once at construction from radius, so it stays 70 even if radius changes later. It
	 * keeps a floating center at least that far from the left edge.
	 */
	public short minX = this.radius;

	/**
	 * A floating joystick starts only for presses below this y.
	 */
	public short topBound = 150;

	/**
	 * A floating center's y is clamped to at most 480 - 70 = 410.
	 */
	public short bottomMargin = this.radius;
	/**
	 * Logical-per-surface factors that scale raw touch coordinates, for example 800 / 1280 = 0.625
	 * across; they are -1 until setScreenSize runs.
	 */
	public float scaleFactorX = -1.0F;
	public float scaleFactorY = -1.0F;

	/**
	 * Created on the first touch outside the play screen, then recycled and set to null on up or
	 * cancel.
	 */
	private VelocityTracker velocityTracker = null;
	int maxVelocity = 0;

	/**
	 * Set by the most recent constructor call.
	 */
	public static GameThread instance = null;

	/** The thread whose state onSaveInstanceState saved, for the next activity's restoreState. */
	static GameThread savedThread = null;

	/**
	 * Only stores its collaborators; game and engine stay null until initialize or restoreState
	 * runs.
	 */
	public GameThread(SurfaceHolder surfaceHolder, Context context,
			Handler handler) {
		this.surfaceHolder = surfaceHolder;
		this.context = context;
		this.handler = handler;

		instance = this;
	}

	public static GameThread getInstance() {
		return instance;
	}

	public final void setScreenSize(int width, int height) {
		// Holds the surfaceHolder lock, so draw never uses a half-built buffer or matrix.
		synchronized (surfaceHolder) {
			this.screenWidth = width;
			this.screenHeight = height;
			GameScreen.origWidth = this.screenWidth;
			GameScreen.origHeight = this.screenHeight;
			Log.i("GameThread screenWidth", GameScreen.origWidth + "");
			Log.i("GameThread screenHeight", GameScreen.origHeight + "");
			// The logical resolution is always 800x480, whatever the device.
			GameScreen.screenWidth = 800;
			GameScreen.screenHeight = 480;
			// For a 1280x720 surface, scaleFactorX = 800/1280 = 0.625 and scaleFactorY = 480/720 ≈
			// 0.667, while sx = 1.6 and sy = 1.5 go the other way.
			scaleFactorX = (float) GameScreen.screenWidth / GameScreen.origWidth;
			scaleFactorY = (float) GameScreen.screenHeight / GameScreen.origHeight;
			float sx = (float) width / GameScreen.screenWidth;
			float sy = (float) height / GameScreen.screenHeight;
			this.buffer = Bitmap.createBitmap(GameScreen.screenWidth,
					GameScreen.screenHeight, Bitmap.Config.ARGB_8888);
			this.bufferCanvas = new Canvas(this.buffer);

			scaleX = sx;
			scaleY = sy;
			this.matrix.setScale(sx, sy);
			Log.e("scale", (float) width / GameScreen.screenWidth + ","
					+ (float) height / GameScreen.screenHeight);
		}
	}

	public final void setDrawing(boolean b) {
		this.drawing = b;
	}

	/**
	 * Always returns true except on one single-pointer move path. The play-screen branch handles
	 * control claims and returns before the generic velocity branch can run.
	 */
	public final boolean onTouchEvent(MotionEvent e) {
		int x = (int) e.getX();
		int y = (int) e.getY();

		if ((this.scaleFactorX != 1.0F) || (this.scaleFactorY != 1.0F)) {
			x = (int) (x * this.scaleFactorX);
			y = (int) (y * this.scaleFactorY);
		}

		// Control handling applies only while m_gameState exists, screenId is 101, stateValue(0,
		// 0, false) returns 4 and no wrapped dialog text is shown. game itself must be non-null
		// here.
		if ((this.game.m_gameState != null)
				&& (GameScreen.screenId == 101)
				&& (this.game.m_gameState.stateValue(0, 0, false) == 4)
				&& (Dialog2.wrappedText == null)) {
			// Three or more pointers match neither block and only reach the mirroring step below.
			int pointers = e.getPointerCount();
			int actionId = e.getAction();

			if (pointers == 1) {
				int x1 = (int) e.getX(0);
				int y1 = (int) e.getY(0);
				if ((this.scaleFactorX != 1.0F) || (this.scaleFactorY != 1.0F)) {
					x1 = (int) (x1 * this.scaleFactorX);
					y1 = (int) (y1 * this.scaleFactorY);
				}
				switch (actionId) {
				// First finger down: the joystick, then the fire button, then a HUD button are
				// tried in that order, each only if the earlier ones stayed unclaimed.
				case 0:
					short rad;
					// In relative mode rad is the distance from the clamped center to the finger,
					// so it is 0 unless clamping moved the center. A press at (40, 300) gives
					// center (70, 300) and rad 30, still inside 70. Presses elsewhere get radius +
					// 100, so the joystick is refused.
					if (this.relativeMode) {
						if ((x1 < (GameScreen.screenWidth >> 1))
								&& (y1 > this.topBound)) {
							this.touchStart = new Point(x1 < this.minX ? this.minX
									: x1, y1 > GameScreen.screenHeight
									- this.bottomMargin ? GameScreen.screenHeight
									- this.bottomMargin
									: y1);
							this.touchCurrent = new Point(x1, y1);
							this.game.m_gameState.touchStart = new Point(
									this.touchStart.x, this.touchStart.y);
							rad = (short) Geometry.distance(this.touchStart.x,
									this.touchStart.y, x1, y1);
						} else {
							this.touchStart = new Point(-1, -1);
							this.touchCurrent = new Point(-1, -1);
							rad = (short) (this.radius + 100);
						}
					} else {
						rad = (short) (Geometry.distance(this.touchStart.x,
								this.touchStart.y, x1, y1) - this.angleLimit);
					}

					if (rad <= this.radius) {
						if (firstTouch.x == -1) {
							firstTouch = new Point(x1, y1);
						}
						if (this.joystickId == -1) {
							this.joystickId = idZero;

							this.touchCurrent = new Point(x1, y1);
							this.game.m_gameState.touchEnd = new Point(this.touchCurrent);
						}
					}

					// firstTouch is recorded even when fireLocked stops the fire claim.
					if ((this.joystickId == -1)
							&& ((short) Geometry.distance(this.centerPoint.x,
									this.centerPoint.y, x1, y1) < this.fireRadius)) {
						if (firstTouch.x == -1) {
							firstTouch = new Point(x1, y1);
						}
						if ((this.fireId == -1)
								&& !this.game.m_gameState.fireLocked) {
							this.fireId = idZero;
						}
					}

					if ((this.joystickId == -1) && (this.fireId == -1)) {
						// A nonzero id from getMenuAction marks a HUD button hit, and that id is
						// queued on the player.
						byte id = this.game.m_gameState.player.getMenuAction(
								x1, y1);
						if (id != 0) {
							if (firstTouch.x == -1) {
								firstTouch = new Point(x1, y1);
							}
							if (this.otherId == -1) {
								this.otherId = idZero;

								this.game.m_gameState.player.queuedAction = id;
							}
						}
					}

					// Called whatever was claimed, including nothing.
					this.game.onTouchDown(x1, y1);

					break;
				// Up or cancel of the last pointer releases every claim and clears the player's
				// item and action fields. The knob then rests at (-1,-1) in relative mode and at
				// the fixed center otherwise.
				case 1:
				case 3:
					this.game.touchEnabled = false;
					firstTouch = new Point(-1, -1);
					secondTouch = new Point(-1, -1);

					this.joystickId = -1;
					this.fireId = -1;
					this.otherId = -1;
					this.secondPointerDown = false;
					thirdPointerDown = false;
					this.game.m_gameState.player.pendingItem = -1;
					this.game.m_gameState.player.selectedItem = -1;

					this.game.m_gameState.player.queuedAction = -1;
					this.game.onTouchUp();
					if (this.relativeMode) {
						this.touchStart = new Point(-1, -1);
					}
					this.touchCurrent = new Point(this.touchStart);
					this.game.m_gameState.touchEnd = new Point(this.touchCurrent);

					break;
				case 2:
					this.game.touchEnabled = true;
					if (this.joystickId != -1) {
						// If both joystick and fire are still claimed, the finger's position
						// decides which one stays. Inside the joystick zone the fire claim is
						// dropped; otherwise the joystick is dropped, its knob is reset, and false
						// is returned without the mirroring step.
						if (this.fireId != -1) {
							if ((x1 < (GameScreen.screenWidth >> 1))
									&& (y1 > this.topBound)) {
								this.fireId = -1;

								this.game.m_gameState.player.pendingItem = -1;
								System.out
										.println("出事了 yaogan_id"
												+ this.joystickId
												+ "  fire_id=="
												+ this.fireId);
								this.game.setTouchPoint((short) x1,
										(short) y1);
							} else {
								this.joystickId = -1;

								this.game.m_gameState.player.selectedItem = -1;
								if (this.relativeMode) {
									this.touchCurrent = new Point(-1, -1);
								} else {
									this.touchCurrent = new Point(
											this.touchStart);
								}
								this.game.m_gameState.touchEnd = new Point(
										this.touchCurrent.x,
										this.touchCurrent.y);
								this.game.m_gameState.touchStart = new Point(
										this.touchStart.x, this.touchStart.y);
								System.out
										.println("出事了 yaogan_id"
												+ this.joystickId
												+ "  fire_id=="
												+ this.fireId);
								this.game.setTouchMoveFlag(x1, y1);
								return false;
							}

						}

						// The distance from the center decides whether the knob follows the finger
						// or is pinned to the rim.
						short d = (short) Geometry.distance(this.touchStart.x,
								this.touchStart.y, x1, y1);
						byte joyId = this.joystickId;
						updateJoystickTarget(d, x1, y1);
						this.game.setTouchMoveFlag(x1, y1);
					} else if (this.fireId != -1) {
						this.game.setTouchMoveFlag(x1, y1);
					} else {
						// A drag with no joystick or fire claim drops any HUD claim.
						this.otherId = -1;
					}
					break;
				default:
					break;
				}
			}

			// Two pointers: index 0 gives x1, y1 and index 1 gives x2, y2, both scaled as in the
			// single-pointer case.
			if (pointers == 2) {
				int x1 = (int) e.getX(0);
				int y1 = (int) e.getY(0);
				if ((this.scaleFactorX != 1.0F) || (this.scaleFactorY != 1.0F)) {
					x1 = (int) (x1 * this.scaleFactorX);
					y1 = (int) (y1 * this.scaleFactorY);
				}
				int x2 = (int) e.getX(1);
				int y2 = (int) e.getY(1);
				if ((this.scaleFactorX != 1.0F) || (this.scaleFactorY != 1.0F)) {
					x2 = (int) (x2 * this.scaleFactorX);
					y2 = (int) (y2 * this.scaleFactorY);
				}

				switch (actionId) {
				// On a move, each claimed control follows the pointer index that owns it. A HUD
				// claim fires setTouchPoint once and is then released.
				case 2:
					if (this.joystickId != -1) {
						int coordinates1 = this.joystickId == 0 ? x1 : x2;

						int coordinates2 = this.joystickId == 0 ? y1 : y2;

						short d = (short) Geometry.distance(this.touchStart.x,
								this.touchStart.y, coordinates1, coordinates2);
						byte joyId = this.joystickId;
						updateJoystickTarget(d, coordinates1, coordinates2);
						this.game.setTouchMoveFlag(coordinates1, coordinates2);
					}

					if (this.fireId != -1) {
						this.game.setTouchMoveFlag(this.fireId == 0 ? x1 : x2,
								this.fireId == 0 ? y1 : y2);
					}

					if (this.otherId != -1) {
						System.out.println("出事了 other_id" + this.otherId);
						int id = this.otherId == 0 ? x1 : x2;

						int value = this.otherId == 0 ? y1 : y2;
						this.otherId = -1;
						this.game.setTouchPoint((short) id, (short) value);
					}
					break;
				// ACTION_POINTER_DOWN for index 0 while index 1 is already down. The claim order
				// matches a first press, but each successful claim calls onTouchDown and returns
				// at once, so one press claims at most one control and the mirroring step is
				// skipped.
				case 5:
					if (this.joystickId == -1) {
						short rad;
						if (this.relativeMode) {
							if ((x1 < (GameScreen.screenWidth >> 1))
									&& (y1 > this.topBound)) {
								this.touchStart = new Point(x1 < this.minX ? this.minX
										: x1, y1 > GameScreen.screenHeight
										- this.bottomMargin ? GameScreen.screenHeight
										- this.bottomMargin
										: y1);
								this.touchCurrent = new Point(x1, y1);
								this.game.m_gameState.touchStart = new Point(
										this.touchStart.x, this.touchStart.y);

								rad = (short) Geometry.distance(
										this.touchStart.x, this.touchStart.y, x1,
										y1);
							} else {
								this.touchStart = new Point(-1, -1);
								this.touchCurrent = new Point(-1, -1);
								rad = (short) (this.radius + 100);
							}
						} else {
							rad = (short) (Geometry.distance(this.touchStart.x,
									this.touchStart.y, x1, y1) - this.angleLimit);
						}

						if (rad <= this.radius) {
							if (GameThread.firstTouch.x == -1) {
								GameThread.firstTouch = new Point(x1, y1);
							}
							this.joystickId = idZero;

							this.game.m_gameState.player.selectedItem = this.joystickId;
							this.touchCurrent = new Point(x1, y1);
							this.game.m_gameState.touchEnd = new Point(
									this.touchCurrent.x, this.touchCurrent.y);
							this.game.onTouchDown(x1, y1);
							return true;
						}

					}

					if ((this.fireId == -1)
							&& !this.game.m_gameState.fireLocked
							&& (Geometry.distance(this.centerPoint.x,
									this.centerPoint.y, x1, y1) <= this.fireRadius)) {
						if (GameThread.firstTouch.x == -1) {
							GameThread.firstTouch = new Point(x1, y1);
						}
						this.fireId = idZero;

						this.game.m_gameState.player.pendingItem = this.fireId;
						this.game.onTouchDown(x1, y1);
						return true;
					}

					if (this.otherId == -1) {
						byte id = this.game.m_gameState.player
								.getMenuAction(x1, y1);
						if (id != 0) {
							if (GameThread.firstTouch.x == -1) {
								GameThread.firstTouch = new Point(x1, y1);
							}
							this.otherId = idZero;

							this.game.m_gameState.player.queuedAction = id;
							this.game.onTouchDown(x1, y1);
							return true;
						}
					}
					System.out.println("ID为0的第一个键作为一个瞎点按下去鸟");
					break;
				// ACTION_POINTER_UP for index 0 releases whatever index 0 owned; for fire and HUD
				// claims, the other pointer's position goes to setTouchPoint.
				case 6:
					this.secondPointerDown = false;
					GameThread.firstTouch = new Point(-1, -1);

					if (this.joystickId == 0) {
						this.joystickId = -1;
						this.secondPointerDown = false;

						this.game.m_gameState.player.selectedItem = -1;
						if (this.relativeMode) {
							this.touchStart = new Point(-1, -1);
						}

						this.touchCurrent = new Point(this.touchStart);
						this.game.m_gameState.touchEnd = new Point(this.touchCurrent);
						return true;
					}

					if (this.fireId == 0) {
						this.fireId = -1;

						this.game.m_gameState.player.pendingItem = -1;
						this.game.setTouchPoint((short) x2, (short) y2);
						return true;
					}
					if (this.otherId == 0) {
						this.otherId = -1;

						this.game.m_gameState.player.queuedAction = -1;
						this.game.setTouchPoint((short) x2, (short) y2);
						return true;

					}

					System.out.println("是一个瞎点作为第一个点抬起来了"
							+ pointers + "yaogan_id =" + this.joystickId
							+ " fire_id==" + this.fireId);
					break;
				// 261 is ACTION_POINTER_DOWN with pointer index 1 in bits 8 and up (0x105). The
				// second finger tries to claim a control with id 1, in the same order as a first
				// press.
				case 261:
					this.secondPointerDown = true;

					if (this.joystickId == -1) {
						short rad = 0;

						if (this.relativeMode) {
							if ((x2 < (GameScreen.screenWidth >> 1))
									&& (y2 > this.topBound)) {
								this.touchStart = new Point(x2 < this.minX ? this.minX
										: x2, y2 > GameScreen.screenHeight
										- this.bottomMargin ? GameScreen.screenHeight
										- this.bottomMargin
										: y2);
								this.touchCurrent = new Point(x2, y2);
								this.game.m_gameState.touchStart = new Point(
										this.touchStart.x, this.touchStart.y);
								rad = (short) Geometry.distance(this.touchStart.x,
										this.touchStart.y, x2, y2);
							} else {
								this.touchStart = new Point(-1, -1);
								this.touchCurrent = new Point(-1, -1);
								rad = (short) (this.radius + 100);
							}
						} else {
							rad = (short) (Geometry.distance(this.touchStart.x,
									this.touchStart.y, x2, y2) - this.angleLimit);
						}

						if (rad <= this.radius) {
							if (GameThread.secondTouch.x == -1) {
								GameThread.secondTouch = new Point(x2, y2);
							}
							this.joystickId = idOne;

							this.game.m_gameState.player.selectedItem = this.joystickId;
							this.touchCurrent = new Point(x1, y1);
							this.game.m_gameState.touchEnd = new Point(
									this.touchCurrent.x, this.touchCurrent.y);
							this.game.onTouchDown(x2, y2);
							return true;
						}
					}
					if ((this.fireId == -1)
							&& !this.game.m_gameState.fireLocked
							&& (Geometry.distance(this.centerPoint.x,
									this.centerPoint.y, x2, y2) < this.fireRadius)) {
						if (GameThread.secondTouch.x == -1) {
							GameThread.secondTouch = new Point(x2, y2);
						}
						this.fireId = idOne;

						this.game.m_gameState.player.pendingItem = this.fireId;
						this.game.onTouchDown(x2, y2);
						return true;
					}

					if (this.otherId == -1) {
						byte id = this.game.m_gameState.player.getMenuAction(x2, y2);
						if (id != 0) {
							if (GameThread.secondTouch.x == -1) {
								GameThread.secondTouch = new Point(x2, y2);
							}
							this.otherId = idOne;

							this.game.m_gameState.player.queuedAction = id;
							this.game.onTouchDown(x2, y2);
							return true;
						}
					}

					break;
				// 262 is ACTION_POINTER_UP for index 1 (0x106); when fire or a HUD button is
				// released, index 0's position goes to setTouchPoint.
				case 262:
					this.secondPointerDown = false;
					GameThread.secondTouch = new Point(-1, -1);

					if (this.joystickId == 1) {
						this.joystickId = -1;
						this.thirdPointerDown = false;

						this.game.m_gameState.player.selectedItem = -1;
						if (this.relativeMode) {
							this.touchStart = new Point(-1, -1);
						}
						this.touchCurrent = new Point(this.touchStart);

						this.game.m_gameState.touchEnd = new Point(this.touchCurrent);
						return true;
					}

					if (this.fireId == 1) {
						this.fireId = -1;

						this.game.m_gameState.player.pendingItem = -1;

						this.game.setTouchPoint((short) x1, (short) y1);
						return true;
					}

					if (this.otherId == 1) {
						this.otherId = -1;

						this.game.m_gameState.player.queuedAction = -1;
						this.game.setTouchPoint((short) x1, (short) y1);
						return true;
					}
					break;
				default:
					break;
				}
			}

			// Copies the knob and the claims into the game state, so game logic and drawing see
			// this event's result; a free joystick writes -1 to selectedItem.
			if ((this.game != null)
					&& (this.game.m_gameState != null)
					&& (this.touchCurrent != null)) {
				this.game.m_gameState.touchEnd = new Point(
						this.touchCurrent.x, this.touchCurrent.y);
				this.game.m_gameState.player.selectedItem = this.joystickId;
				this.game.m_gameState.player.pendingItem = this.fireId;
			}

			return true;
		}

		// Outside the play screen, touches go straight to the game, with velocity tracked for
		// flings.
		int act = e.getAction();
		// computeCurrentVelocity on moves caps speed at 60 px per 40 ms, so the velocities read on
		// up fit in a byte without wrapping.
		this.maxVelocity = 60;
		if (this.velocityTracker == null) {
			this.velocityTracker = VelocityTracker.obtain();
		}

		this.velocityTracker.addMovement(e);

		VelocityTracker vTracker = this.velocityTracker;

		if (e.getAction() == 0) {
			this.game.onTouchDown(x, y);
		} else if ((e.getAction() == 1) || (e.getAction() == 3)) {
			this.game.touchEnabled = false;
			// A HUD button whose page opened before it was let go is free again for the next press.
			this.otherId = -1;

			if ((this.game.m_gameState != null)
					&& (this.game.m_gameState.player != null)) {
				// Speed goes into inputState and its direction, as 1, -1 or 0, into inputHold; the
				// y velocity fills inputRepeat and inputLock the same way.
				this.game.m_gameState.player.inputState = ((byte) Math
						.abs((byte) (int) this.velocityTracker.getXVelocity()));

				if ((byte) (int) this.velocityTracker.getXVelocity() > 0) {
					this.game.m_gameState.player.inputHold = 1;
				} else if ((byte) (int) this.velocityTracker.getXVelocity() < 0) {
					this.game.m_gameState.player.inputHold = -1;
				} else {
					this.game.m_gameState.player.inputHold = 0;
				}

				this.game.m_gameState.player.inputRepeat = ((byte) Math
						.abs((byte) (int) this.velocityTracker.getYVelocity()));
				if ((byte) (int) this.velocityTracker.getYVelocity() > 0) {
					this.game.m_gameState.player.inputLock = 1;
				} else if ((byte) (int) this.velocityTracker.getYVelocity() < 0) {
					this.game.m_gameState.player.inputLock = -1;
				} else {
					this.game.m_gameState.player.inputLock = 0;
				}

			}

			// Recycled after each gesture; the next touch obtains a fresh tracker.
			if (this.velocityTracker != null) {
				this.velocityTracker.clear();
				this.velocityTracker.recycle();
				this.velocityTracker = null;
			}
			this.game.onTouchUp();
		} else if (e.getAction() == 2) {
			this.game.touchEnabled = true;
			this.velocityTracker.computeCurrentVelocity(40, this.maxVelocity);

			this.game.setTouchMoveFlag(x, y);
		}

		return true;
	}

	/**
	 * Inside radius the knob follows the finger. Beyond it, the knob is placed 55 px from
	 * touchStart along Geometry.angle, so a finger at 60 px shows the knob at 60 px but a finger
	 * at 71 px shows it at 55.
	 */
	private void updateJoystickTarget(int distance, int x, int y) {
		if (distance <= this.radius) {
			this.touchCurrent.set(x, y);
		} else {
			// clamp the knob to the joystick rim along the touch direction
			Point p = this.touchStart;
			Point q = new Point(x, y);
			int r = this.radius - 15;
			double a = Geometry.angle(p, q);

			this.touchCurrent = new Point(p.x + (int) (r * Math.cos(a)), p.y
					+ (int) (r * Math.sin(a)));
		}
	}

	public final void pause() {
		// Takes the same lock as setScreenSize and draw, so the flag and game.pause change
		// together.
		synchronized (this.surfaceHolder) {
			this.paused = true;
			this.game.pause();
		}
	}

	public final void unpause() {
		synchronized (this.surfaceHolder) {
			this.paused = false;
			this.game.resume();
		}
	}

	/**
	 * The game in play stays in this process: pausing holds it on the pause screen until a tap goes
	 * back to it, and this thread is kept for the activity that is created next.
	 */
	public final void saveState() {
		pause();
		// Static, so it outlives the activity that owns this thread.
		savedThread = this;
	}

	/**
	 * The new activity's thread takes over the running game, its loop and its screen, paused as it
	 * was saved. In a new process (nothing kept) the game is set up again as in initialize and
	 * reads its saves and settings itself.
	 */
	public final void restoreState() {
		if (savedThread == null) {
			initialize();
		} else {
			this.engine = savedThread.engine;
			this.game = savedThread.game;
			this.thread = savedThread.thread;
			// Rebuilds buffer, matrix and the scale factors for the saved surface size.
			setScreenSize(savedThread.screenWidth, savedThread.screenHeight);
			// Cleared so that a later restore without a new save builds a fresh game.
			savedThread = null;
		}
		// Paused in both branches, so play resumes only through unpause.
		pause();
	}

	/**
	 * Renders one frame: the game draws into buffer through renderer, then buffer is scaled onto
	 * the locked surface with matrix.
	 */
	public final void draw() {
		try {
			this.lockedCanvas = this.surfaceHolder.lockCanvas();
			synchronized (this.surfaceHolder) {
				Canvas c = this.lockedCanvas;

				if (this.renderer == null) {
					this.renderer = new Graphics(this.bufferCanvas);
				}
				this.game.render(this.renderer);

				// Without a surface (lockCanvas gives null) the frame stays in buffer only.
				if (c != null) {
					// Flags 3 turn on anti-aliasing and bitmap filtering (ANTI_ALIAS_FLAG |
					// FILTER_BITMAP_FLAG), smoothing the upscaled frame.
					c.setDrawFilter(new PaintFlagsDrawFilter(0, 3));

					c.drawBitmap(this.buffer, this.matrix, null);
				}
			}

		} catch (Exception e) {
			// A rendering exception is printed and the frame is dropped, but the finally block
			// still posts the canvas.
			e.printStackTrace();
		} finally {
			// Posted whenever the lock succeeded, so the surface is not left locked.
			if (this.lockedCanvas != null) {
				this.surfaceHolder.unlockCanvasAndPost(this.lockedCanvas);
			}
		}
	}

	public static void placeholderD() {
	}

	public static void placeholderE() {
	}

	/**
	 * Creates the session and the screen; GameSession.state is pointed at the screen so static
	 * session code can reach it.
	 */
	public final void initialize() {
		this.engine = new GameSession();
		this.game = new GameScreen();

		GameSession.state = this.game;
	}

	/**
	 * Drops the joystick and fire claims and puts the knob back: hidden in relative mode, at the
	 * fixed center otherwise. game.m_gameState and its player must exist.
	 */
	public final void resetState() {
		this.joystickId = -1;
		this.fireId = -1;

		this.secondPointerDown = false;
		this.thirdPointerDown = false;

		firstTouch = new Point(-1, -1);
		secondTouch = new Point(-1, -1);

		if (this.touchStart == null) {
			this.touchCurrent = new Point(-1, -1);
		} else {
			this.touchCurrent = new Point(this.touchStart);
		}

		if (this.relativeMode) {
			this.game.m_gameState.touchEnd = new Point(-1, -1);
			this.game.m_gameState.touchStart = new Point(-1, -1);
		} else {
			this.game.m_gameState.touchEnd = new Point(
					this.touchCurrent.x, this.touchCurrent.y);
			this.game.m_gameState.touchStart = new Point(
					this.touchCurrent.x, this.touchCurrent.y);
		}
		this.game.m_gameState.player.selectedItem = -1;

		this.game.m_gameState.player.pendingItem = -1;

		this.game.m_gameState.player.queuedAction = -1;
		System.out.println("清理一哈!!!!!!!");
	}

	/**
	 * game is a Runnable started on its own thread; this thread draws a single frame and then
	 * ends, and game must be set before it starts.
	 */
	@Override
	public final void run() {
		this.thread = new Thread(this.game);
		this.thread.start();
		draw();
	}
}
