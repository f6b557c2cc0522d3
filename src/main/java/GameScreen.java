/*
 * Runs one round of a falling-item board game as a state machine that GameCanvas drives. start
 * loads the images and puts the falling piece at Board's current column and row. After that,
 * update runs once per frame: it steps the clock, drops and moves the piece, and takes it through
 * the flash/wait animations for matches and chains, changing Board and reading KeyTracker as it
 * goes. paint reads the same static fields, drawing either the whole screen or only the regions
 * that the flags scoreChanged, redrawFlag and dirty (or the move log) mark, and it clears those
 * flags afterwards. stop records the score when the game has ended and releases every image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScreen {

	// 状态码
	private static final int STATE_NONE       = 0; // 初始值
	private static final int STATE_PLAYING    = 1; // 游戏中
	private static final int STATE_ANIM_FLASH = 2; // 动画状态：消除与计分
	private static final int STATE_ANIM_WAIT  = 3; // 动画状态：等待
	private static final int STATE_GAME_OVER  = 4; // 游戏结束

	// 剩余时间
	public static int timeLeft;
	// 游戏当前的状态，影响重绘和帧处理方式
	private static int state;
	// 游戏模式标记，true：计时模式
	private static boolean timed;

	// 与背景图片对应的上下左右边框图片
	private static Image topImage;
	private static Image bottomImage;
	private static Image leftImage;
	private static Image rightImage;
	// 背景图片
	private static Image backImage;
	// 游戏元素图片
	private static Image itemsImage;
	// 时钟图片，只在计时模式下使用
	private static Image clockImage;
	// Game over 图片
	private static Image gameOverImage;

	// 下一次下降元素的时间点
	private static long deadline;
	// 按住左右键时下一次移动的时间点
	private static long nextTickTime;
	// 元素降下一格所需的时间
	private static int tickInterval;
	// 每 10 帧切换一次动画帧
	private static int frameCounter;
	// 消除动画的倒计时，范围：0 - 9
	private static int countdown;
	// 时钟图片的偏移
	private static int clockOffset;
	// 动画帧，取值范围：0 - 3
	private static int animFrame;
	// 上一次绘制时的下降元素位置，用于擦除
	private static int curLeft, curTop;
	// 当前下降元素位置
	private static int newLeft, newTop;
	// 下降元素的像素坐标
	private static int pieceX, pieceY;
	// 连锁对消乘数
	private static int multiplier;
	// 连锁对消得到的分数
	private static int chainScore;
	// 加分之前的分数，用于分数变化动画
	private static int oldScore;
	// 是否已处理过奖励分
	private static boolean sweepFlag;
	// 是否需要处理下一次对消
	private static boolean waitFlag;
	// 游戏结束后是否已隐藏 Game over 图片
	private static boolean overFlag;
	// 是否需要刷新分数
	private static boolean scoreChanged;
	// 是否需要刷新下一元素图片
	private static boolean redrawFlag;
	// 是否需要刷新时钟
	private static boolean dirty;

	public static void start(long time, boolean newTimed) {
		timed = newTimed;
		itemsImage = GameUtil.loadImage("/items.png");
		loadBackground(Board.level);
		if (newTimed) {
			// 只在计时模式下加载时钟图片
			clockImage = GameUtil.loadImage("/clock.png");
		}
		rightImage = GameUtil.loadImage("/right.png");
		topImage = GameUtil.loadImage("/top.png");
		bottomImage = GameUtil.loadImage("/bottom.png");
		leftImage = GameUtil.loadImage("/left.png");
		// Every repaint and flow flag starts cleared, so that the first paint draws no stale
		// score, clock or chain state.
		dirty = redrawFlag = scoreChanged = overFlag = waitFlag = false;
		sweepFlag = false;
		animFrame = frameCounter = 0;
		tickInterval = Board.dropDelay;

		if (newTimed) {
			if (!GameCanvas.canContinue) {
				// 如果是新游戏，重置剩余时间
				timeLeft = Board.timeLimit;
				clockOffset = 0;
			} else {
				// 如果不是新游戏，则根据剩余时间计算时钟应该显示的图片
				if (timeLeft >= Board.timeLimit) {
					clockOffset = 0;
				} else {
					// The same tenths-to-offset rule appears in update, so a resumed game shows
					// the clock frame that it would have reached while playing.
					int tenths = timeLeft * 10 / Board.timeLimit;
					// Clock frames are 37 px apart. With timeLimit 1000 and timeLeft 450,
					// tenths is 4 and the offset is (9-4)*37 = 185. Anything under a tenth
					// shows the frame at 296 = 8*37.
					clockOffset = tenths == 0 ? 296 : (9 - tenths) * 37; // 37 为每一格图片宽度
				}
			}
		}

		long now;
		// The frame clock restarts here, so the time spent loading images does not count as game
		// time.
		GameCanvas.lastFrameTime = now = System.currentTimeMillis();
		deadline = now + tickInterval;
		nextTickTime = now + 250;
		curLeft = newLeft = Board.column;
		curTop = newTop = Board.row;
		pieceX = 9 + Board.column * 16;
		// Rows count up from the bottom, with row 11 at y = 8. The term subtracted raises the
		// piece by the part of the interval still left, so it slides down smoothly. With row 5 and
		// the whole interval left, this gives 8+6*16-16 = 88, and halfway through it gives 96.
		pieceY = 8 + (11 - Board.row) * 16 - (int) (deadline - now) * 16 / tickInterval;
		GameCanvas.scoreInserted = false;
		state = STATE_PLAYING;

		// Marked as resumable, so that a later start with canContinue set keeps the current
		// timeLeft.
		GameCanvas.canContinue = true;
	}

	public static void stop() {
		if (state == STATE_GAME_OVER) {
			MusicPlayer.stopGameOver();
			// The score table is picked by mode, and a score is only recorded when the round
			// actually reached game over.
			GameCanvas.insertScore(timed ? GameCanvas.timedMatchScores : GameCanvas.matchScores, Board.level, Board.totalScore);
		}
		state = STATE_NONE;
		gameOverImage = null;
		clockImage = null;
		itemsImage = null;
		backImage = null;
		rightImage = null;
		leftImage = null;
		bottomImage = null;
		topImage = null;
	}

	/**
	 * Returns false to leave the screen: either a special key was pressed during play or a second
	 * key was pressed after game over. Otherwise it returns true. Deadlines are set from the
	 * passed frame time, while now is read fresh to compare against them.
	 */
	public static boolean update(long time) {
		long now = System.currentTimeMillis();
		switch (state) {
		case STATE_PLAYING: {
			// Every 10 frames animFrame moves on through 0–3, and the next-piece preview is
			// flagged for a redraw.
			if (++frameCounter == 10) {
				frameCounter = 0;
				animFrame = (animFrame + 1) & 3;
				redrawFlag = true;
			}

			// Each update takes 50 from timeLeft. When it reaches zero the game ends, and
			// clockOffset 333 (9*37) shows the last clock frame.
			if (timed) {
				// 如果时间已到，游戏结束
				if ((timeLeft -= 50) <= 0) {
					GameCanvas.canContinue = false;
					clockOffset = 333;
					dirty = true;
					// 一秒后才允许按键
					deadline = time + 1000;
					KeyTracker.muted = true;
					overFlag = false;
					gameOverImage = GameUtil.loadImage("/game_over.png");
					state = STATE_GAME_OVER;
					GameCanvas.repaintGame();
					MusicPlayer.playGameOver();
					break;
				}
				if (timeLeft >= Board.timeLimit) {
					if (clockOffset != 0) {
						clockOffset = 0;
						dirty = true;
					}
				} else {
					// 计算当前时钟所显示的偏移
					int tenths = timeLeft * 10 / Board.timeLimit;
					int offset = tenths == 0 ? 296 : (9 - tenths) * 37;
					if (offset != clockOffset) {
						clockOffset = offset;
						dirty = true;
					}
				}
			}

			if (now < deadline && KeyTracker.downHeld <= 0) {
				if (!GameCanvas.frameLagged) {
					// While these fields change, state is NONE, so a paint that runs in between
					// falls into its default branch and draws nothing.
					state = STATE_NONE;
					curLeft = newLeft;
					curTop = newTop;
					pieceX = 9 + Board.column * 16;
					pieceY = 8 + (11 - Board.row) * 16 - (int) (deadline - now) * 16 / tickInterval;
					newLeft = Board.column;
					newTop = Board.row;
					state = STATE_PLAYING;
				}
			} else {
				// 按住下键时增加得分
				if (KeyTracker.downHeld > 0) {
					// Each step taken while the down key is held adds the current level to the
					// score.
					Board.totalScore += Board.level;
					scoreChanged = true;
				}
				// 下移一格，如果到底了这里返回false
				if (!Board.moveDown()) {
					// The piece has landed, so the held-key counters are cleared and auto-repeat
					// cannot move the next piece.
					KeyTracker.rightHeld = 0;
					KeyTracker.leftHeld = 0;
					KeyTracker.downHeld = 0;

					state = STATE_NONE;
					curLeft = newLeft;
					curTop = newTop;
					pieceX = 9 + Board.column * 16;
					// Without the sliding term, the landed piece is drawn exactly on its row
					// before the board takes it over.
					pieceY = 8 + (11 - Board.row) * 16;
					state = STATE_PLAYING;
					GameCanvas.repaintGame();
					state = STATE_NONE;

					// If lockScore is positive, the short-circuit skips resolveMatches and
					// matchScore stays 0.
					int matchScore = 0;
					int lockScore;
					// 把当前下落元素添加到游戏盘面上
					if ((lockScore = Board.lockPiece()) <= 0 && (matchScore = Board.resolveMatches()) <= 0) {
						// A negative lockScore or an occupied top row ends the game. Otherwise the
						// next piece appears at once, with no animation.
						if (lockScore >= 0 && !Board.topRowOccupied()) {
							// 游戏未结束，出现下一个元素
							Board.advance();
							redrawFlag = true;
							deadline = time + tickInterval;
							curLeft = newLeft = Board.column;
							curTop = newTop = Board.row;
							pieceX = 9 + Board.column * 16;
							pieceY = 8 + (11 - Board.row) * 16 - (int) (deadline - now) * 16 / tickInterval;
							state = STATE_PLAYING;
							break;
						}
						GameCanvas.canContinue = false;
						deadline = time + 1000;
						KeyTracker.muted = true;
						overFlag = false;
						gameOverImage = GameUtil.loadImage("/game_over.png");
						state = STATE_GAME_OVER;
						GameCanvas.repaintGame();
						MusicPlayer.playGameOver();
						break;
					}
					// 有消除时重置时钟
					if (matchScore > 0) {
						Board.clearMarks();
						timeLeft = Board.timeLimit;
					}
					// A first clear uses multiplier 1. oldScore keeps the score from before the
					// clear, so drawBloodNumber can animate only the digits that change.
					multiplier = 1;
					oldScore = Board.totalScore;
					Board.totalScore += lockScore + matchScore;

					// The flash lasts 500 ms. countdown runs down from 9 as update recomputes it
					// from the time left.
					deadline = time + 500;
					countdown = 9;
					state = STATE_ANIM_FLASH;
					GameCanvas.repaintGame();
					break;
				}
				// A normal one-row drop: the next drop is due one interval from now.
				deadline = time + tickInterval;
				if (!GameCanvas.frameLagged) {
					state = STATE_NONE;
					curLeft = newLeft;
					curTop = newTop;
					pieceX = 9 + Board.column * 16;
					pieceY = 8 + (11 - Board.row) * 16 - (int) (deadline - now) * 16 / tickInterval;
					newLeft = Board.column;
					newTop = Board.row;
					state = STATE_PLAYING;
				}
			}
			if (KeyTracker.dirty) {
				KeyTracker.muted = true;

				int dir;
				// Only the net number of taps counts: three right and one left gives a single move
				// right in this frame.
				if ((dir = KeyTracker.rightCount - KeyTracker.leftCount) != 0) {
					// After a tap, held-key repeat waits a further 250 ms before its first step.
					nextTickTime = time + 250;
					if (dir < 0) {
						Board.moveLeft();
					} else {
						Board.moveRight();
					}
				}
				// A special key leaves the screen and returns before the key state is reset.
				if (KeyTracker.specialCount > 0) {
					return false;
				}
				KeyTracker.reset();
			}

			// 按住左右键时连续移动
			if (now >= nextTickTime) {
				// Held keys repeat one step every 250 ms. When left and right are both held
				// equally, nothing moves.
				int heldDir;
				if ((heldDir = KeyTracker.rightHeld - KeyTracker.leftHeld) < 0) {
					Board.moveLeft();
				} else if (heldDir > 0) {
					Board.moveRight();
				}
				nextTickTime = time + 250;
			}

			if (!GameCanvas.frameLagged) {
				GameCanvas.repaintGame();
			}

			break;
		}
		case STATE_ANIM_FLASH: {
			if (++frameCounter == 10) {
				frameCounter = 0;
				animFrame = (animFrame + 1) & 3;
				redrawFlag = true;
			}
			if (now >= deadline) {
				state = STATE_NONE;

				// A pending piece is written into the cell recorded first in moveLog before any
				// drop or match check.
				if (Board.pendingPiece >= 0) {
					Board.cells[Board.moveLog[0]] = Board.pendingPiece;
					Board.pendingPiece = -1;
				} else if (!waitFlag) {
					Board.dropCells();
					// sweepFlag makes sure bonusScore is checked only once between drops, so the
					// same bonus cannot be scored twice.
					if (sweepFlag) {
						sweepFlag = false;
					} else {
						int extraScore;
						if ((extraScore = Board.bonusScore()) > 0) {
							sweepFlag = true;
							// With logLength 0 the partial flash repaint redraws no cells for the
							// bonus.
							Board.logLength = 0;
							oldScore = Board.totalScore;
							Board.totalScore += extraScore;

							deadline = time + 500;
							countdown = 9;
							state = STATE_ANIM_FLASH;
							GameCanvas.repaintAll();
							break;
						}
					}
				}
				// With waitFlag clear, the board is checked for new matches. If there are none,
				// the chain is over and the next piece comes in.
				if (!waitFlag && (chainScore = Board.resolveMatches()) <= 0) {
					// 没有新的消除，出现下一个元素
					Board.advance();
					// The level rises once matchCount reaches matchesPerLevel, and the drop delay
					// is reloaded from Board.dropDelay.
					if (Board.matchCount >= Board.matchesPerLevel) {
						int level = ++Board.level;
						Board.setLevel(level);
						tickInterval = Board.dropDelay;
						if (!timed && (level == 4 || level == 7 || level == 10)) {
							loadBackground(level);
							// Loading a new background takes time, so both the frame clock and now
							// are reset before any deadline is set.
							GameCanvas.lastFrameTime = time = System.currentTimeMillis();
							now = time;
						}
					}
					deadline = time + tickInterval;
					curLeft = newLeft = Board.column;
					curTop = newTop = Board.row;
					pieceX = 9 + Board.column * 16;
					pieceY = 8 + (11 - Board.row) * 16 - (int) (deadline - now) * 16 / tickInterval;
					deadline = time + tickInterval;
					state = STATE_PLAYING;
					// A full repaint follows the new piece, and all key input from the animation
					// is thrown away.
					GameCanvas.repaintAll();
					KeyTracker.reset();
					KeyTracker.rightHeld = 0;
					KeyTracker.leftHeld = 0;
					KeyTracker.downHeld = 0;
					break;
				}
				if (!waitFlag) {
					// New matches were found. They are shown for 300 ms in the wait state, which
					// then sets waitFlag and comes back here to score the chainScore already
					// stored.
					deadline = time + 300;
					state = STATE_ANIM_WAIT;
					GameCanvas.repaintAll();
					break;
				}
				// 连锁对消，乘数加倍
				waitFlag = false;
				Board.clearMarks();
				long tempTime;
				// The clock is read fresh, so the next 500 ms flash starts from the current time.
				GameCanvas.lastFrameTime = tempTime = System.currentTimeMillis();

				// Each further chain doubles the multiplier (2, 4, ...), so a chain worth 30 adds
				// 60, then 120. It also adds a full timeLimit to timeLeft.
				multiplier *= 2;
				oldScore = Board.totalScore;
				Board.totalScore += chainScore * multiplier;
				timeLeft += Board.timeLimit;

				deadline = tempTime + 500;
				countdown = 9;
				state = STATE_ANIM_FLASH;
				GameCanvas.repaintGame();
				break;
			}
			// While time is at or above timeLimit, the clock steps back 37 px per frame toward the
			// first frame.
			if (timed && timeLeft >= Board.timeLimit && clockOffset > 0) {
				clockOffset -= 37;
				dirty = true;
			}
			// If 480 ms are left, countdown is 9; if 120 ms are left, it is 2. The cell and digit
			// animations use it to pick their frames.
			countdown = (int) (deadline - now) / 50;
			if (!GameCanvas.frameLagged) {
				GameCanvas.repaintGame();
			}
			break;
		}
		case STATE_ANIM_WAIT: {
			if (++frameCounter == 10) {
				frameCounter = 0;
				animFrame = (animFrame + 1) & 3;
				// Only the double and the chain animate, so no other piece needs a redraw here.
				if (Board.nextPiece == Board.CELL_DOUBLE || Board.nextPiece == Board.CELL_CHAIN) {
					// 只有动画元素需要重绘
					redrawFlag = true;
					GameCanvas.repaintGame();
				}
			}
			// When the wait ends the state goes back to flash with waitFlag set. Its deadline has
			// already passed, so the chain is handled on the next update.
			if (now >= deadline) {
				waitFlag = true;
				state = STATE_ANIM_FLASH;
			}
			break;
		}
		case STATE_GAME_OVER:
			// The first key after the mute is lifted hides the Game over image, and the next key
			// leaves the screen.
			if (!KeyTracker.muted && KeyTracker.dirty) {
				if (!overFlag) {
					// 第一次按键，隐藏 Game over 图片
					overFlag = true;
					GameCanvas.repaintAll();
					KeyTracker.reset();
					break;
				}
				// 第二次按键，退出
				return false;
			}
			if (now > deadline) {
				KeyTracker.reset();
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * In the playing, wait and game-over states, fullRepaint redraws everything. Otherwise only
	 * the falling piece, the score and the preview are redrawn, as their flags say. STATE_NONE
	 * draws nothing.
	 */
	public static void paint(Graphics g, boolean fullRepaint) {
		switch (state) {
		case STATE_PLAYING:
		case STATE_ANIM_WAIT:
		case STATE_GAME_OVER:
			if (fullRepaint) {
				g.drawImage(backImage, 5, 4, Graphics.TOP | Graphics.LEFT);
				g.drawImage(topImage, 5, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(bottomImage, 5, 200, Graphics.TOP | Graphics.LEFT);
				g.drawImage(leftImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(rightImage, 105, 0, Graphics.TOP | Graphics.LEFT);
				if (state != STATE_ANIM_WAIT) {
					drawPiece(g, pieceX, pieceY, Board.currentPiece);
				}
				int tempHighestRow = Board.highestRow;
				int tempY = 184;
				int index = 0;
				// Cells are stored by row with 6 per row. Row 0 is drawn at y = 184 and each
				// higher row 16 px above, up to highestRow.
				for (int y = 0; y <= tempHighestRow; ++y) {
					int tempX = 9;
					for (int x = 0; x < 6; ++x) {
						// 非负值为普通元素
						int thisFrame = Board.cells[index++];
						if (thisFrame >= 0) {
							g.setClip(tempX, tempY, 16, 16);
							// Values 56–63 use the second sprite row at column (v&7)-2. Other
							// values use column (v>>2)|(v&1), so 9, for example, gives column 3.
							if ((thisFrame >> 3) != 7) {
								g.drawImage(itemsImage, tempX - (thisFrame >> 2 | thisFrame & 1) * 16, tempY,
										Graphics.TOP | Graphics.LEFT);
							} else {
								g.drawImage(itemsImage, tempX - ((thisFrame & 7) - 2) * 16, tempY - 16,
										Graphics.TOP | Graphics.LEFT);
							}
						}
						tempX += 16;
					}
					tempY -= 16;
				}
				FontRenderer.drawRedNumber(g, 115, 9, 6, Board.totalScore);
				FontRenderer.drawLightNumber(g, 132, 44, 2, Board.level);
				drawPiece(g, 132, 92, Board.nextPiece);
			} else {
				if (state != STATE_ANIM_WAIT) {
					// 擦除上一次绘制的下降元素
					int pX = 9 + curLeft * 16;
					// The clip that is erased is 16x32, covering the piece's old row and the row
					// above it. pY is one row above curTop, less 1 px.
					int pY = 8 + (11 - curTop - 1) * 16 - 1;
					if (pY < 8) {
						int h;
						// Near the top, the erase is clipped to start at the board edge (y = 8),
						// and its height shrinks by how far pY lies above that edge.
						if ((h = 32 + pY - 8) > 0) {
							g.setClip(pX, 8, 16, h);
							g.drawImage(backImage, 5, 4, Graphics.TOP | Graphics.LEFT);
						}
						drawPiece(g, pieceX, pieceY, Board.currentPiece);
					} else {
						g.setClip(pX, pY, 16, 32);
						g.drawImage(backImage, 5, 4, Graphics.TOP | Graphics.LEFT);
						drawPiece(g, pieceX, pieceY, Board.currentPiece);
					}
				}
				if (scoreChanged) {
					g.setClip(115, 9, 54, 16);
					g.drawImage(rightImage, 105, 0, Graphics.TOP | Graphics.LEFT);
					FontRenderer.drawRedNumber(g, 115, 9, 6, Board.totalScore);
				}
				if (redrawFlag) {
					g.setClip(132, 92, 16, 16);
					g.drawImage(rightImage, 105, 0, Graphics.TOP | Graphics.LEFT);
					drawPiece(g, 132, 92, Board.nextPiece);
				}
			}
			if (timed) {
				// The clock is one 37x37 frame, and clockOffset picks which frame of the strip
				// shows through.
				g.setClip(122, 160, 37, 37);
				g.drawImage(clockImage, 122 - clockOffset, 160,
						Graphics.TOP | Graphics.LEFT);
			}
			if (state == STATE_GAME_OVER && !overFlag) {
				g.setClip(33, 38, 110, 128);
				g.drawImage(gameOverImage, 33, 38, Graphics.TOP | Graphics.LEFT);
			}
			// The flags are cleared after drawing, so update has to set them again for the next
			// partial paint.
			dirty = redrawFlag = scoreChanged = false;
			break;
		case STATE_ANIM_FLASH:
			if (!fullRepaint) {
				// 只重绘发生变化的格子
				for (int i = Board.logLength - 3; i >= 0; i -= 3) {
					int cellIndex = Board.moveLog[i];
					int pX  = 9 + Board.moveLog[i + 1] * 16;
					int pY  = 8 + (11 - Board.moveLog[i + 2]) * 16;
					g.setClip(pX, pY, 16, 16);
					g.drawImage(backImage, 5, 4, Graphics.TOP | Graphics.LEFT);
					drawItem(g, pX, pY, Board.cells[cellIndex]);
				}
				// The score area is cleared in this branch. Both branches then redraw the score,
				// with blood frames over the digits that differ from oldScore.
				g.setClip(115, 9, 54, 16);
				g.drawImage(rightImage, 105, 0, Graphics.TOP | Graphics.LEFT);
				if (redrawFlag) {
					g.setClip(132, 92, 16, 16);
					g.drawImage(rightImage, 105, 0, Graphics.TOP | Graphics.LEFT);
					drawPiece(g, 132, 92, Board.nextPiece);
				}
			} else {
				g.drawImage(backImage, 5, 4, Graphics.TOP | Graphics.LEFT);
				g.drawImage(topImage, 5, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(bottomImage, 5, 200, Graphics.TOP | Graphics.LEFT);
				g.drawImage(leftImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(rightImage, 105, 0, Graphics.TOP | Graphics.LEFT);
				int tempHighestRow = Board.highestRow;
				int tempY = 184;
				int index = 0;
				for (int y = 0; y <= tempHighestRow; ++y) {
					int tempX = 9;
					for (int x = 0; x < 6; ++x) {
						// 非负值为普通元素，小于等于-2为消除动画
						int thisFrame = Board.cells[index++];
						if (thisFrame >= 0) {
							g.setClip(tempX, tempY, 16, 16);
							if ((thisFrame >> 3) != 7) {
								g.drawImage(itemsImage, tempX - (thisFrame >> 2 | thisFrame & 1) * 16, tempY,
										Graphics.TOP | Graphics.LEFT);
							} else {
								g.drawImage(itemsImage, tempX - ((thisFrame & 7) - 2) * 16, tempY - 16,
										Graphics.TOP | Graphics.LEFT);
							}
						} else if (thisFrame <= Board.CELL_MARKED) {
							drawItem(g, tempX, tempY, thisFrame);
						}
						tempX += 16;
					}
					tempY -= 16;
				}
				FontRenderer.drawLightNumber(g, 132, 44, 2, Board.level);
				drawPiece(g, 132, 92, Board.nextPiece);
			}

			FontRenderer.drawRedNumber(g, 115, 9, 6, Board.totalScore);
			FontRenderer.drawBloodNumber(g, 115, 9, 6,
					Board.totalScore, oldScore, countdown);
			if (timed) {
				g.setClip(122, 160, 37, 37);
				g.drawImage(clockImage, 122 - clockOffset, 160,
						Graphics.TOP | Graphics.LEFT);
			}
			dirty = redrawFlag = scoreChanged = false;
			break;
		default:
			break;
		}
	}

	private static void drawPiece(Graphics g, int x, int y, int piece) {
		if (y < 8) {
			// 从上方出现的游戏块，只绘制可见部分
			final int tempValue = y + 16 - 8;
			if (tempValue <= 0) {
				return;
			}
			g.setClip(x, 8, 16, tempValue);
		} else {
			g.setClip(x, y, 16, 16);
		}
		if ((piece >> 3) != 7) {
			g.drawImage(itemsImage, x - (piece >> 2 | piece & 1) * 16, y, Graphics.TOP | Graphics.LEFT);
		} else if (piece == Board.CELL_DOUBLE) {
			// 带动画的元素
			g.drawImage(itemsImage, x - animFrame * 16, y - 32, Graphics.TOP | Graphics.LEFT);
		} else if (piece == Board.CELL_CHAIN) {
			g.drawImage(itemsImage, x - (7 + animFrame) * 16, y - 32,
					Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(itemsImage, x - ((piece & 7) - 2) * 16, y - 16,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void drawItem(Graphics g, int x, int y, int itemFrame) {
		g.setClip(x, y, 16, 16);
		int tempValue;
		if (itemFrame == Board.CELL_MARKED) {
			// The marked cell runs through columns 4 to 13 as countdown falls from 9 to 0.
			tempValue = 9 - countdown + 4;
			g.drawImage(itemsImage, x - tempValue * 16,
					y - 16, Graphics.TOP | Graphics.LEFT);
		} else if (itemFrame <= Board.MARK_BOMB_D && itemFrame >= Board.MARK_BOMB_RD) {
			// 按格子延迟开始的动画
			tempValue = countdown + itemFrame + 3;
			if (tempValue >= 0) {
				g.drawImage(itemsImage, x - (9 - tempValue + 4) * 16,
						y - 16, Graphics.TOP | Graphics.LEFT);
			}
		} else if (itemFrame == Board.MARK_DOUBLE) {
			// In the last three frames the cell shows the item held in pendingPiece; before that
			// it animates from the third sprite row.
			if (countdown < 3) {
				// In the last three frames the cell shows pendingPiece from the first sprite row.
				// The |1 selects the odd column next to the one used in the branch below.
				tempValue = Board.pendingPiece >> 2 | 1;
				g.drawImage(itemsImage, x - tempValue * 16, y, Graphics.TOP | Graphics.LEFT);
			} else {
				tempValue = 9 - countdown;
				g.drawImage(itemsImage, x - tempValue * 16,
						y - 32,
						Graphics.TOP | Graphics.LEFT);
			}
		} else if (countdown < 3) {
			tempValue = Board.pendingPiece >> 2;
			g.drawImage(itemsImage, x - tempValue * 16, y, Graphics.TOP | Graphics.LEFT);
		} else {
			tempValue = 9 - countdown + 7;
			g.drawImage(itemsImage, x - tempValue * 16, y - 32, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void loadBackground(int level) {
		// The old image reference is dropped before loading, so the field does not keep it alive
		// while the next one loads. Timed mode always uses the same image. Otherwise the level
		// bands below 4, 4–6, 7–9 and 10 and up each get their own image.
		backImage = null;
		backImage = GameUtil.loadImage(timed ? "/back5.png" : level < 4 ? "/back1.png" : level < 7 ? "/back2.png" : level < 10 ? "/back3.png" : "/back4.png");
	}
}
