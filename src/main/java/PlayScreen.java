/*
 * Runs the play screen around the sprite in slot 0 of a 20-slot sprite bank. handleKey turns key
 * codes into animation variants, a movement mode and a facing flag. Each frame, playMove advances
 * timers, handles death and lives, spawns thrown pieces into slots 1 and up, pans the tile map,
 * keeps slot 0 inside the view and pushes it back out of wall tiles. positions[i] holds a sprite's
 * foot line (Y + bodyY + bodyHeight), which the wall probes read. drawHud paints the bars and
 * digit readouts. The constructor must run first, since it allocates the slots and positions.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.sprite.SpriteBank;
import app.sprite.SpriteResources;
import app.sprite.TileMap;

/** 游戏中画面 */
public class PlayScreen extends SpriteBank {
	/**
	 * Drawn in drawHud as the red bar's pixel width, so 63 is a full bar.
	 */
	public byte energyBar = 63; // 主角血量
	/**
	 * Drawn as two digits, tens then ones, so values 0 to 99 display correctly.
	 */
	public byte itemCount = 0; // 剩余次数（两位显示）
	public byte comboCount = 0;
	public byte bonus = 0;
	/**
	 * Becomes 1 when key 8 or 9 arrives, then playMove raises it each frame and clears it after 8.
	 * A key 3 or 4 press while it is 1 to 8 starts variant 9.
	 */
	public byte doubleTapTimer = 0; // 跟双击有关系
	/**
	 * Counts frames while stunned; once it passes 15 the stun clears, so a stun lasts 16 frames.
	 */
	public byte holdTimer = 0; // stunned 状态计时
	public byte phase = 0;
	/**
	 * Key 7 needs at least 318 and spends it all. Key 5 or 12 in variant 13 needs 159. The bar
	 * draws progress / 6 pixels wide.
	 */
	public short progress = 0; // 怒气
	/**
	 * One entry per sprite slot, sized to match allocate(20).
	 */
	public int positions[]; // 脚下判定的纵坐标
	public Random random;
	public Image topImage, bottomImage, avatarImage, playBottomImage,
			backImage, digitsImage, goImage;
	public boolean flagged = false;
	public boolean stunned = false;
	public boolean waiting = false;
	public byte offset = 0;
	/**
	 * With offset, this sets where waiting ends: offset 1 and screenWidth 240 give 320 - 64 = 256,
	 * so waiting clears once the map's pixel X passes 256.
	 */
	public short stride = 320; // 单元条长度（320像素）
	public byte ticks = 0;
	public byte lives = 3; // 主角生存条
	/**
	 * Set when a piece is spawned in variant 11 and cleared when another variant plays, so one
	 * throw animation spawns at most one piece.
	 */
	public boolean busy = false; // 防止同一动作重复生成方块
	public boolean facingRight = false;
	public byte mode = 0;

	/** 加载界面图片并初始化主角 */
	public PlayScreen(boolean cyclic) {
		super(cyclic);
		// Images are loaded from the archive opened here; resources are freed only after all seven
		// are read.
		SpriteResources.loadArchive("play.MID");
		topImage = SpriteResources.loadImage("Top.png");
		bottomImage = SpriteResources.loadImage("bottom.png");
		avatarImage = SpriteResources.loadImage("touxiang.png");
		backImage = SpriteResources.loadImage("back.png");
		playBottomImage = SpriteResources.loadImage("playbottom.png");
		digitsImage = SpriteResources.loadImage("number.png");
		goImage = SpriteResources.loadImage("go.png");
		SpriteResources.freeResources();
		allocate(20);
		positions = new int[20];
		// Slot 0 is the player. It is reset right away to variant 0 at (70,120), and both pan
		// speeds are stopped.
		spawnSprite(50, 100, (short) 0, (byte) 0, (byte) 0, false, (byte) 0,
				(byte) 0, (byte) 0, (byte) 0);
		initSprite(0, 0, 0);
		TileMap.setPanSpeedX(0);
		TileMap.setPanSpeedY(0);
		setFlipped(0, false);
		setPosition(0, 70, 120);
		random = new Random();
		positions[0] = getY(0) + getBodyY(0) + getBodyHeight(0);
	}

	/** 刷新 */
	public void restartRound() {
		setPosition(0, 70, 120);
		initSprite(0, 0, 0);
		setFlipped(0, false);
		positions[0] = getY(0) + getBodyY(0) + getBodyHeight(0);
		waiting = false;
		offset = 0;

	}

	/**
	 * 游戏中按键处理
	 */
	public void handleKey(int keyCode) {
		// Key 10 switches the screen state and stops music but does not return, so the rest of the
		// key handling still runs.
		if (keyCode == 10) {
			MainCanvas.screenState = 5;
			GameUtil.stopMusic();
		}
		// Variant 16 is the death animation, and every other key is ignored while it plays.
		if (getVariant(0) == 16) {
			return;
		}
		if (keyCode == 2) {
			// When slot 0 is free, the animation starts at once unless it is already playing.
			// While chained, variant 6 restarts only when the mode changes; otherwise the move is
			// queued as the next chain loop.
			if (!isChained(0)) {
				mode = 2;
				if (getVariant(0) != 19) {
					initSprite(0, 19, 0);
				}
			} else {
				if (getVariant(0) == 6 && mode != 2) {
					mode = 2;
					initSprite(0, 19, 0);
				} else {
					setChainLoop(0, (byte) 19);
				}
			}
		} else if (keyCode == 1) {
			if (!isChained(0)) {
				mode = 1;
				if (getVariant(0) != 18) {
					initSprite(0, 18, 0);
				}
			} else {

				if (getVariant(0) == 6 && mode != 1) {
					mode = 1;
					initSprite(0, 18, 0);
				} else {
					setChainLoop(0, (byte) 18);
				}
			}
		} else if (keyCode == 3) {
			if (!isChained(0)) {
				mode = 3;
				// 双击判断
				if (isFlipped(0) && doubleTapTimer <= 8 && doubleTapTimer != 0
						&& getVariant(0) != 9) {
					initSprite(0, 9, 0);
					doubleTapTimer = 0;
				} else if (getVariant(0) != 1) {
					initSprite(0, 1, 0);
				}
				// 翻转偏移量
				setFlipped(0, true);
				facingRight = true;
			} else {
				facingRight = true;
				if (getVariant(0) == 6 && mode != 3) {
					mode = 3;
					setFlipped(0, true);
					initSprite(0, 1, 0);
				} else {
					setChainLoop(0, (byte) 1);
				}
			}
		} else if (keyCode == 4) {
			if (!isChained(0)) {
				mode = 4;
				// 双击判断
				if (!isFlipped(0) && doubleTapTimer <= 8 && doubleTapTimer != 0
						&& getVariant(0) != 9) {
					initSprite(0, 9, 0);
					doubleTapTimer = 0;
				} else if (getVariant(0) != 1) {
					initSprite(0, 1, 0);
				}
				// 取翻转偏移量
				setFlipped(0, false);
				facingRight = false;
			} else {
				facingRight = false;
				if (getVariant(0) == 6 && mode != 4) {
					mode = 4;
					setFlipped(0, false);
					initSprite(0, 1, 0);
				} else {
					setChainLoop(0, (byte) 1);
				}
			}
		} else if (keyCode == 6) {
			// A throw starts only when idle, with no piece still alive and an item left. The piece
			// itself appears later, in playMove.
			if (!isChained(0) && !hasActivePiece() && itemCount > 0) {
				initSprite(0, 11, 0);
			}
		} else if (keyCode != 5 && keyCode != 12) {
			if (keyCode == 8) {
				if (!isChained(0)) {
					mode = 0;
					if (getVariant(0) != 9 && doubleTapTimer == 0) {
						doubleTapTimer++;
					}
					initSprite(0, 0, 0);
				} else {
					mode = 3;
				}
			} else if (keyCode == 9) {
				if (!isChained(0)) {
					mode = 0;
					if (getVariant(0) != 9 && doubleTapTimer == 0) {
						doubleTapTimer++;
					}
					initSprite(0, 0, 0);
				} else {
					mode = 4;
				}
			} else if (keyCode != 11) {
				if (keyCode == 7) {
					// Progress must reach 318 before variant 8 can start.
					if (!isChained(0) && progress >= 318) {
						initSprite(0, 8, 0);
						progress = 0;
					}
				} else if (keyCode == 13) {
					if (!isChained(0)) {
						mode = 0;
						initSprite(0, 0, 0);
					} else {
						mode = 1;
					}
				} else if (keyCode == 14) {
					if (!isChained(0)) {
						mode = 0;
						initSprite(0, 0, 0);
					} else {
						mode = 2;
					}
				}
			}
		} else if (!isChained(0) || getVariant(0) == 2 || getVariant(0) == 12
				|| getVariant(0) == 13) {
			if (getVariant(0) == 2) {
				if (stunned) {
					setChainLoop(0, (byte) 12);
				} else {
					setChainLoop(0, (byte) 2);
				}
			} else if (getVariant(0) == 12) {
				setChainLoop(0, (byte) 13);
			} else if (getVariant(0) == 13) {
				if (progress >= 159) {
					if (random.nextInt() % 2 == 0) {
						setChainLoop(0, (byte) 14);
					} else {
						setChainLoop(0, (byte) 15);
					}
				}
			} else if (GameUtil.playWithObject(false)) {
				initSprite(0, 10, 0);
			} else {
				phase = 0;
				if (getVariant(0) == 9) {
					initSprite(0, 17, 0);
				} else {
					initSprite(0, 2, 0);
				}
			}
		} else if (getVariant(0) == 6) {
			initSprite(0, 7, 0);
		} else if (getVariant(0) == 14) {
		}
	}

	/** 新建精灵单元 */
	public void spawnPiece() {
		// Spawns sprite type 41 at the player's position. Callers first check hasActivePiece, so
		// the first busy slot from 1 up is the new piece; it takes the player's foot line and
		// facing.
		spawnSprite(getX(0), getY(0), (short) 41, (byte) 0, (byte) 0, false,
				(byte) 0, (byte) 0, (byte) 0, (byte) 0);
		for (int i = 1; i < getCapacity(); i++) {
			if (!isFree(i)) {
				positions[i] = getY(0) + getBodyY(0) + getBodyHeight(0);
				setFlipped(i, isFlipped(0));
				break;
			}
		}
	}

	/** 游戏操作逻辑处理 */
	public void playMove() {
		try {
			// Death starts only at frame 26 of variant 3 with no energy left. ticks then counts
			// death frames, and at 20 either a life is spent with full reset or, with none left,
			// play ends and the menu takes over.
			if (energyBar <= 0 && getFrameIndex(0) == 26 && getVariant(0) == 3) {
				initSprite(0, 16, 0);
			}
			if (getVariant(0) == 16) {
				ticks++;
			}
			if (ticks >= 20) {
				if (lives > 0) {
					for (int i = 0; i < MainCanvas.heroes.getCapacity(); i++) {
						if (MainCanvas.heroes.getSpriteTypeId(i) < 20
								&& MainCanvas.heroes.getSpriteTypeId(i) != 7
								&& !MainCanvas.heroes.isFree(i)
								&& MainCanvas.heroes.getVariant(i) != 6) {
							MainCanvas.heroes.shiftX(i, (short) -5);
							MainCanvas.heroes.initSprite(i, 6, 0);
						}
					}
					lives--;
					energyBar = 63;
					itemCount = 0;
					comboCount = 0;
					bonus = 0;
					holdTimer = 0;
					phase = 0;
					progress = 0;
					flagged = false;
					stunned = false;
					initSprite(0, 0, 0);
					ticks = 0;
				} else {
					GameMenu.checkCompetition();
					MainCanvas.loading = true;
					MainCanvas.screenState = 2;
					GameMenu.screen = 6;
					GameUtil.unusedByte2 = 0;
				}
			}
			if (getVariant(0) == 8) {
				// Frame 55 of variant 8 pushes every live, non-free hero with a type id of 20 or
				// below back 20 pixels into variant 6. Other frames of variant 8 set those heroes,
				// except type 7, to variant 4.
				if (getFrameIndex(0) == 55) {
					for (int i = 0; i < MainCanvas.heroes.getCapacity(); i++) {
						if (MainCanvas.heroes.getSpriteTypeId(i) <= 20
								&& MainCanvas.heroes.getVariant(i) != 6
								&& MainCanvas.heroes.getVariant(i) != 10
								&& !MainCanvas.heroes.isFree(i)
								&& MainCanvas.heroes.getHp(i) > 0) {
							MainCanvas.heroes.shiftX(i, (short) -20);
							if (MainCanvas.heroes.getVariant(i) != 6) {
								MainCanvas.heroes.initSprite(i, 6, 0);
							}
						}
					}
				} else {
					for (int i = 0; i < MainCanvas.heroes.getCapacity(); i++) {
						if (MainCanvas.heroes.getSpriteTypeId(i) <= 20
								&& MainCanvas.heroes.getSpriteTypeId(i) != 7
								&& MainCanvas.heroes.getVariant(i) != 6
								&& MainCanvas.heroes.getVariant(i) != 8
								&& MainCanvas.heroes.getHp(i) > 0) {
							MainCanvas.heroes.initSprite(i, 4, 0);
						}
					}
				}
			}
			if (!isChained(0)) {
				setFlipped(0, facingRight);
			}
			if (doubleTapTimer != 0) {
				doubleTapTimer++;
			}
			if (doubleTapTimer > 8) {
				doubleTapTimer = 0;
			}
			if (stunned) {
				holdTimer++;
			} else {
				holdTimer = 0;
			}
			if (holdTimer > 15) {
				holdTimer = 0;
				stunned = false;
			}
			// Only when slot 0 is not flipped does the map follow it. Once its body is more than
			// 80 pixels into the view, the map pans at its X velocity, or at 4 when that is 0.
			if (!isFlipped(0)) {
				if (getX(0) + getBodyX(0) - MainCanvas.map.getPixelX() > 80) {
					TileMap.setPanSpeedX(getVelX(0));
					if (getVelX(0) == 0) {
						// 距离背景图移动速度
						TileMap.setPanSpeedX(4);
					}
				} else {
					TileMap.setPanSpeedX(0);
				}
			}

			if (getVariant(0) == 11 && getFrameIndex(0) == 31
					&& !hasActivePiece() && !busy) {
				spawnPiece();
				busy = true;
				itemCount--;
			}
			if (getVariant(0) != 11) {
				busy = false;
			}
			TileMap.setPanSpeedY(getVelY(0));
			// Clamps the body box inside the view on all four sides, in map coordinates.
			if (getY(0) + getBodyY(0) - TileMap.getPixelY() < 0) {
				setPosition(0, getX(0), TileMap.getPixelY() - getBodyY(0));
			}
			if (getY(0) + getBodyY(0) - TileMap.getPixelY() > TileMap
					.getViewHeight() - getBodyHeight(0)) {
				setPosition(0, getX(0), TileMap.getViewHeight() - getBodyHeight(0)
						+ TileMap.getPixelY() - getBodyY(0));
			}
			if (getX(0) + getBodyX(0) - TileMap.getPixelX() < 0) {
				setPosition(0, TileMap.getPixelX() - getBodyX(0), getY(0));
			}
			if (getX(0) + getBodyX(0) - TileMap.getPixelX() > TileMap
					.getViewWidth() - getBodyWidth(0)) {
				setPosition(0, TileMap.getViewWidth() - getBodyWidth(0)
						- getBodyX(0) + TileMap.getPixelX(), getY(0));
			}

			// During variant 3 the foot line stays frozen, so wall probes use the height from
			// before that animation.
			if (getVariant(0) != 3) {
				positions[0] = getY(0) + getBodyY(0) + getBodyHeight(0);
			}
			adjustToMap();
			if (TileMap.getPixelX() > offset * stride - (MainCanvas.screenWidth - 176)) {
				waiting = false;
			}

			// Panning set above survives only while waiting, unchained and not flipped; in every
			// other case the pan stops here.
			if (waiting && !isChained(0) && !isFlipped(0)) {

			} else {
				TileMap.setPanSpeedX(0);
			}
		} catch (Exception e) {
			MainCanvas.message += ",playMove";
			System.out.println("playMove:" + e.toString());
		}
	}

	/**
	 * 判断脚下是否踩方块
	 */
	private boolean blockedUpLeft() {
		// The four probes test the body's left and right edges at the foot line and 5 pixels above
		// it.
		return isWall(getX(0) + getBodyX(0), positions[0] - 5);
	}

	/**
	 * 判断脚下是否踩方块
	 */
	private boolean blockedDownLeft() {
		return isWall(getX(0) + getBodyX(0), positions[0]);
	}

	/**
	 * 判断脚下是否踩方块
	 */
	private boolean blockedUpRight() {
		return isWall(getX(0) + getBodyX(0) + getBodyWidth(0),
				positions[0] - 5);
	}

	/**
	 * 判断脚下是否踩方块
	 */
	private boolean blockedDownRight() {
		return isWall(getX(0) + getBodyX(0) + getBodyWidth(0),
				positions[0]);
	}

	/**
	 * 判断脚下是否踩方块
	 */
	private boolean isWall(int mapX, int mapY) {
		try {
			// Only tile value 1 counts as a wall. A lookup error counts as no wall and is logged.
			if (MainCanvas.map.tileAt(mapX, mapY) != 1) {
				return false;
			}
			return true;
		} catch (Exception e) {
			MainCanvas.message += ",playisWith:";
			System.out.println("playisWith:" + e.toString());
			return false;
		}
	}

	/**
	 * 地图移动后位置调整
	 */
	private void adjustToMap() {
		try {
			// Undoes this frame's vertical step when moving up with an upper probe in a wall, or
			// down with a lower probe in one. Example: velY -3 with only the upper-left probe hit
			// raises Y by 3 and the foot line by 3.
			if ((getVelY(0) < 0
					&& ((blockedUpLeft() && !blockedUpRight() && !blockedDownLeft() && !blockedDownRight())
							|| (!blockedUpLeft() && blockedUpRight() && !blockedDownLeft() && !blockedDownRight()) || (blockedUpLeft() && blockedUpRight())))
					|| (getVelY(0) > 0 && ((blockedDownLeft() && !blockedDownRight()
							&& !blockedUpLeft() && !blockedUpRight())
							|| (blockedDownRight() && !blockedDownLeft() && !blockedUpLeft() && !blockedUpRight()) || (blockedDownLeft() && blockedDownRight())))) {
				setPosition(0, getX(0), getY(0) - getVelY(0));
				positions[0] -= getVelY(0);
			}
			// The same undo for horizontal steps, using the right probes when moving right and the
			// left probes when moving left.
			if ((getVelX(0) > 0
					&& ((blockedDownRight() && blockedUpRight())
							|| (blockedDownRight() && !blockedUpRight() && !blockedDownLeft() && !blockedUpLeft()) || (blockedUpRight()
							&& !blockedDownRight() && !blockedDownLeft() && !blockedUpLeft())))
					|| (getVelX(0) < 0 && ((blockedUpLeft() && blockedDownLeft())
							|| (blockedUpLeft() && !blockedDownLeft() && !blockedUpRight() && !blockedDownRight()) || (blockedDownLeft()
							&& !blockedUpLeft() && !blockedUpRight() && !blockedDownRight())))) {
				setPosition(0, getX(0) - getVelX(0), getY(0));
			}
		} catch (Exception e) {
			System.out.println("isWall:" + e.toString());
		}
	}

	/**
	 * 跟放技能和地图有关系
	 */
	public void onUpdate(int index) {
		// Pieces in slots 1 and up are freed once wholly off either side of the view. Slot 0 is
		// never freed here.
		if (index > 0) {
			if (MainCanvas.map.relativeX(getX(index) + getBodyX(index)) <= MainCanvas.map
					.getViewWidth()) {
				if (MainCanvas.map.relativeX(getX(index) + getBodyX(index)
						+ getBodyWidth(index)) < 0) {
					setFree(index, true);
				}
			} else {
				setFree(index, true);
			}
		}
		move(index);
	}

	/**
	 * 判断方块动画是否还在执行
	 */
	public boolean hasActivePiece() {
		for (int i = 1; i < getCapacity(); i++) {
			if (!isFree(i)) {
				return true;
			}
		}
		return false;
	}

	/** 释放资源 */
	public void releaseImages() {
		topImage = bottomImage = avatarImage = playBottomImage = backImage = digitsImage = goImage = null;
	}

	/**
	 * 绘制游戏界面
	 */
	public void drawHud(Graphics g) {
		g.setClip(0, 0, MainCanvas.map.getViewWidth(),
				MainCanvas.map.getViewHeight());
		// The counter is padded with leading zeros to six digits, so 42 becomes 000042.
		String day = GameUtil.unusedCounter + "";
		int dayLen = day.length();
		for (int i = 0; i < 6 - dayLen; i++) {
			day = "0" + day;
		}
		g.drawImage(topImage, 0, 0, 0);
		g.drawImage(bottomImage, 0, MainCanvas.map.getViewHeight()
				- bottomImage.getHeight(), 0);
		g.setClip(0, 0, MainCanvas.map.getViewWidth(),
				MainCanvas.map.getViewHeight());
		g.setColor(0xffffff);
		for (int i = 0; i < 6; i++) {
			// digitsImage is a strip of 7-pixel cells. A 7x7 clip shows one cell, and shifting the
			// strip left by digit * 7 picks it. Digit 3 draws the strip 21 pixels left.
			g.setClip(MainCanvas.screenWidth - 52 + i * 8,
					MainCanvas.map.getViewHeight() - 10, 7, 7);
			g.drawImage(digitsImage, MainCanvas.screenWidth - 52 + i * 8
					- Integer.parseInt(day.substring(i, i + 1)) * 7, MainCanvas.map.getViewHeight() - 10, 0);
		}
		g.setClip(0, 0, MainCanvas.map.getViewWidth(),
				MainCanvas.map.getViewHeight());
		g.setColor(0x000000);
		g.fillRect(29, 18, 64, 2);
		g.fillRect(40, 23, 47, 2);
		g.setColor(0xff0000);
		g.fillRect(31, 13, energyBar, 3);
		g.setColor(0x47effe);
		g.fillRect(40, 20, progress / 6, 2);
		g.setColor(0xffffff);
		g.setClip(20, 25, 7, 7);
		// Lives appear as a single digit cell, so only 0 to 9 show correctly.
		g.drawImage(digitsImage, 20 - lives * 7, 25, 0);

		g.setClip(MainCanvas.screenWidth - 21, 4, 7, 7);
		g.drawImage(digitsImage, MainCanvas.screenWidth - 21 - itemCount / 10
				* 7, 4, 0);

		g.setClip(MainCanvas.screenWidth - 13, 4, 7, 7);
		g.drawImage(digitsImage, MainCanvas.screenWidth - 13 - itemCount % 10
				* 7, 4, 0);

	}
}
