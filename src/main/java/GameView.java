/*
 * Runs the play screen on top of GameBoard: each update call advances a small state machine, and
 * paint draws whichever phase it is in. Phase 1 drops the piece on a timer and applies KeyTracker
 * input. On landing it locks the piece and moves to phase 2 when rows are full, or to phase 3 when
 * row 20 is occupied. Phase 2 flashes the full rows for 500 ms, removes them and returns to phase
 * 1, while phase 3 waits for keys. Drawing state is shared through static fields: pixelX and
 * pixelY place the falling piece between row steps, pieceCol and pieceRow keep its position from
 * the previous frame so a partial paint can erase it, and dirty flags mark side panels to redraw.
 * startGame must run before update or paint, and release drops the images and records a finished
 * game's score.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameView {
    /**
     * Milliseconds left in timed mode; each phase 1 update subtracts 50.
     */
    public static int timeLeft;
    /**
     * Rows still to clear before the clock refills; starts at 4 and may go below zero.
     */
    public static int rowsToRefill;

    private static int phase; // 1=PLAYING, 2=LINE CLEAR ANIMATION, 3=GAMEOVER
    private static boolean timedMode;

    private static Image topImage;
    private static Image bottomImage;
    private static Image leftImage;
    private static Image rightImage;
    private static Image backImage;
    /**
     * Strip of 10-pixel frames, one per tile index.
     */
    private static Image squaresImage;
    /**
     * Strip of 10-pixel-high row frames, shown as frame 9 - flashFrame.
     */
    private static Image linesImage;
    /**
     * Strip of 37-pixel frames selected by clockOffset.
     */
    private static Image clockImage;
    private static Image gameOverImage;

    /**
     * Time of the next row step in phase 1, the end of the flash in phase 2, or the end of the
     * game-over delay in phase 3.
     */
    private static long stateDeadline;
    /**
     * Earliest time for the next auto-repeated sideways slide.
     */
    private static long nextMoveTime;
    private static int fallInterval;
    /**
     * Flash time left divided by 50: 9 at the start, falling to 0.
     */
    private static int flashFrame;
    /**
     * Pixel offset into clockImage, a multiple of 37. 0 is the first frame, 296 the frame for the
     * last tenths of the time, and 333 the frame set at game over.
     */
    private static int clockOffset;
    /**
     * Board position as of the previous frame, used by paint to erase where the piece was.
     */
    private static int pieceCol;
    private static int pieceRow;
    private static int prevCol;
    private static int prevRow;
    private static int pixelX;
    private static int pixelY;
    /**
     * Score before the current clear, passed together with score to drawBloodNumber.
     */
    private static int prevScore;
    /**
     * Set during the perfect-clear pass of phase 2, so the end of that pass does not award the
     * bonus again.
     */
    private static boolean bonusPending;
    /**
     * False while the game-over image is shown.
     */
    private static boolean overShown;
    private static boolean scoreDirty;
    private static boolean boardDirty;
    private static boolean clockDirty;

    /**
     * Loads the images and sets up a game from GameBoard's state. In timed mode with canContinue
     * set, timeLeft and rowsToRefill from the last game are kept and only the clock frame is
     * recomputed.
     */
    public static void startGame(long now, boolean timed) {
        timedMode = timed;

        squaresImage = GameUtil.loadImage("/squares.png");
        linesImage = GameUtil.loadImage("/lines.png");
        loadBackground(GameBoard.level);
        if (timed) {
            clockImage = GameUtil.loadImage("/clock.png");
        }
        rightImage = GameUtil.loadImage("/right.png");
        topImage = GameUtil.loadImage("/top.png");
        bottomImage = GameUtil.loadImage("/bottom.png");
        leftImage = GameUtil.loadImage("/left.png");

        clockDirty = false;
        boardDirty = false;
        scoreDirty = false;
        bonusPending = false;

        fallInterval = GameBoard.dropDelay;

        if (timed) {
            if (!GameCanvas.canContinue) {
                timeLeft = GameBoard.timeLimit;
                rowsToRefill = 4;
                clockOffset = 0;
            } else {
                // Recomputes the clock frame for the kept time. With timeLimit 80000 and timeLeft
                // 44000, bucket is 5 and the offset is (9 - 5) * 37 = 148; buckets 0 and 1 both
                // give 296.
                int bucket = timeLeft * 10 / GameBoard.timeLimit;
                if (bucket == 0) {
                    clockOffset = 296;
                } else {
                    clockOffset = (9 - bucket) * 37;
                }
            }
        }

        long timestamp;
        // The first deadline is measured from after the images have loaded.
        GameCanvas.lastFrameTime = timestamp = System.currentTimeMillis();
        stateDeadline = timestamp + fallInterval;
        nextMoveTime = timestamp + 200;

        pieceCol = GameBoard.pieceCol;
        prevCol = pieceCol;
        pieceRow = GameBoard.pieceRow;
        prevRow = pieceRow;
        pixelX = 5 + GameBoard.pieceCol * 10;
        // Right after a spawn the time left equals fallInterval, so the fraction term is 10 and
        // the piece is drawn one row above pieceRow: row 23 starts at y 4 - 40 - 10 = -46, above
        // the field.
        pixelY = 4 + (19 - GameBoard.pieceRow) * 10 - (int) (stateDeadline - timestamp) * 10 / fallInterval;

        GameCanvas.scoreInserted = false;
        phase = 1;
        // Cleared only on game over, so a game left before it ended resumes with its clock and
        // rowsToRefill.
        GameCanvas.canContinue = true;
    }

    public static void release() {
        // Only a game that reached phase 3 has its score inserted, into the timed or the normal
        // table.
        if (phase == 3) {
            MusicPlayer.stopGameOver();
            GameCanvas.insertScore(
                    timedMode ? GameCanvas.timedDropScores : GameCanvas.dropScores,
                    GameBoard.level, GameBoard.score
            );
        }
        // update and paint have no case for phase 0, so both do nothing until startGame runs
        // again.
        phase = 0;
        gameOverImage = null;
        clockImage = null;
        linesImage = null;
        squaresImage = null;
        backImage = null;
        rightImage = null;
        leftImage = null;
        bottomImage = null;
        topImage = null;
    }

    /**
     * Returns false only when specialHeld is set during input handling or on the second key press
     * after game over, and true otherwise. now sets deadlines, while the clock read here is used
     * for comparisons.
     */
    public static boolean update(long now) {
        long timestamp = System.currentTimeMillis();
        switch (phase) {
            case 1:
                if (timedMode) {
                    // Each call counts as 50 ms of play, whatever the real time between calls.
                    timeLeft -= 50;
                    if (timeLeft <= 0) {
                        GameCanvas.canContinue = false;
                        // Offset 333 selects the frame used only at game over; canContinue is
                        // cleared so the next game starts with a fresh clock.
                        clockOffset = 333;
                        clockDirty = true;
                        stateDeadline = now + 1000;
                        KeyTracker.muted = true;
                        overShown = false;
                        gameOverImage = GameUtil.loadImage("/game_over.png");
                        phase = 3;
                        GameCanvas.repaintGame();
                        MusicPlayer.playGameOver();
                        break;
                    }
                    int bucket = timeLeft * 10 / GameBoard.timeLimit;
                    int offset;
                    if (bucket == 0) {
                        offset = 296;
                    } else {
                        offset = (9 - bucket) * 37;
                    }
                    // The clock is marked dirty only when its frame changes.
                    if (offset != clockOffset) {
                        clockOffset = offset;
                        clockDirty = true;
                    }
                }

                // Holding down steps the piece on every call instead of waiting for stateDeadline,
                // and each such step adds level points.
                if (timestamp >= stateDeadline || KeyTracker.downHeld > 0) {
                    if (KeyTracker.downHeld > 0) {
                        GameBoard.score += GameBoard.level;
                        scoreDirty = true;
                    }

                    // A held-back sideways step is tried once more at the current row before the
                    // piece falls or lands.
                    int pending = GameBoard.pendingMove;
                    if (pending != 0) {
                        if (pending < 0) {
                            GameBoard.moveLeft();
                        } else if (pending > 0) {
                            GameBoard.moveRight();
                        }
                        GameBoard.pendingMove = 0;
                    }

                    if (GameBoard.dropPiece()) {
                        stateDeadline = now + fallInterval;
                        // When frames lag, only the board position moves and the view fields keep
                        // their old values.
                        if (!GameCanvas.frameLagged) {
                            // phase is 0 while the view fields change, so a paint in between draws
                            // nothing.
                            phase = 0;
                            pieceCol = prevCol;
                            pieceRow = prevRow;
                            pixelX = 5 + GameBoard.pieceCol * 10;
                            pixelY = 4 + (19 - GameBoard.pieceRow) * 10 - (int) (stateDeadline - timestamp) * 10 / fallInterval;
                            prevCol = GameBoard.pieceCol;
                            prevRow = GameBoard.pieceRow;
                            phase = 1;
                        }
                    } else {
                        // Held keys are cleared so they do not carry over to the next piece.
                        KeyTracker.rightHeld = KeyTracker.leftHeld = KeyTracker.downHeld = 0;
                        phase = 0;
                        pieceCol = prevCol;
                        pieceRow = prevRow;
                        pixelX = 5 + GameBoard.pieceCol * 10;
                        // There is no fraction term, so the landed piece is drawn exactly on its
                        // row; the repaint below shows it there before it is locked.
                        pixelY = 4 + (19 - GameBoard.pieceRow) * 10;
                        phase = 1;

                        GameCanvas.repaintGame();
                        phase = 0;
                        // Locks first, because findFullRows and isTopBlocked read the board with
                        // the piece already in it.
                        GameBoard.lockPiece();

                        // Returns lineScores points, 0 when no row is full; fullRowCount holds the
                        // row count.
                        int clearedRows = GameBoard.findFullRows();
                        if (clearedRows > 0) {
                            prevScore = GameBoard.score;
                            GameBoard.score += clearedRows;
                            // In timed mode, rowsToRefill counts rows still needed to refill the
                            // clock; at 0 or below, the clock rewinds during the animation and is
                            // refilled after it.
                            rowsToRefill -= GameBoard.fullRowCount;
                            // The flash lasts 500 ms; flashFrame starts at 9 and is then
                            // recomputed from the time left.
                            stateDeadline = now + 500;
                            flashFrame = 9;
                            phase = 2;
                            GameCanvas.repaintGame();
                        } else if (GameBoard.isTopBlocked()) {
                            GameCanvas.canContinue = false;
                            stateDeadline = now + 1000;
                            KeyTracker.muted = true;
                            overShown = false;
                            gameOverImage = GameUtil.loadImage("/game_over.png");
                            phase = 3;
                            GameCanvas.repaintGame();
                            MusicPlayer.playGameOver();
                        } else {
                            // With no full rows the next piece starts at once, and boardDirty
                            // makes paint redraw the preview panel.
                            GameBoard.spawnPiece();
                            boardDirty = true;
                            stateDeadline = now + fallInterval;
                            pieceCol = GameBoard.pieceCol;
                            prevCol = pieceCol;
                            pieceRow = GameBoard.pieceRow;
                            prevRow = pieceRow;
                            pixelX = 5 + GameBoard.pieceCol * 10;
                            pixelY = 4 + (19 - GameBoard.pieceRow) * 10 - (int) (stateDeadline - timestamp) * 10 / fallInterval;
                            phase = 1;
                        }
                        // the piece has landed; input is handled from the next frame on
                        break;
                    }
                } else if (!GameCanvas.frameLagged) {
                    // smooth fall between two row steps
                    phase = 0;
                    pieceCol = prevCol;
                    pieceRow = prevRow;
                    pixelX = 5 + GameBoard.pieceCol * 10;
                    // For example, with fallInterval 500 and 200 ms left, 200 * 10 / 500 = 4, so
                    // the piece sits 4 pixels above its row and reaches it at the deadline.
                    pixelY = 4 + (19 - GameBoard.pieceRow) * 10 - (int) (stateDeadline - timestamp) * 10 / fallInterval;
                    prevCol = GameBoard.pieceCol;
                    prevRow = GameBoard.pieceRow;
                    phase = 1;
                }

                // Taps are handled after the drop step, so they act on the piece's new row.
                if (KeyTracker.dirty) {
                    KeyTracker.muted = true;
                    // Taps: a positive rightCount - leftCount slides right, a negative one left,
                    // and either restarts the 200 ms auto-repeat delay.
                    int dirX = KeyTracker.rightCount - KeyTracker.leftCount;
                    if (dirX != 0) {
                        nextMoveTime = now + 200;
                        if (dirX < 0) {
                            GameBoard.slideLeft();
                        } else {
                            GameBoard.slideRight();
                        }
                    }

                    // Up taps rotate clockwise and fire taps counterclockwise; equal counts
                    // cancel.
                    int rotation = KeyTracker.upCount - KeyTracker.fireCount;
                    if (rotation < 0) {
                        GameBoard.rotateCounterClockwise();
                    } else if (rotation > 0) {
                        GameBoard.rotateClockwise();
                    }

                    // With specialHeld set, the method returns before KeyTracker.reset, so the tap
                    // counts are not cleared.
                    if (KeyTracker.specialHeld > 0) {
                        return false;
                    }
                    KeyTracker.reset();
                }

                // A held direction repeats the slide every 200 ms; a tap pushes the next repeat
                // back by resetting nextMoveTime.
                if (timestamp >= nextMoveTime) {
                    int heldDir = KeyTracker.rightHeld - KeyTracker.leftHeld;
                    if (heldDir < 0) {
                        GameBoard.slideLeft();
                    } else if (heldDir > 0) {
                        GameBoard.slideRight();
                    }
                    nextMoveTime = now + 200;
                }

                if (!GameCanvas.frameLagged) {
                    GameCanvas.repaintGame();
                }
                break;

            case 2:
                if (timestamp >= stateDeadline) {
                    phase = 0;
                    // Removes the rows flashed in this pass; after the bonus pass fullRowCount is
                    // 0 and clearRows leaves the board unchanged.
                    GameBoard.clearRows();

                    if (bonusPending) {
                        bonusPending = false;
                    } else {
                        // A first pass that leaves row 0 empty starts a second 500 ms pass that
                        // flashes no rows and only animates the 10000 bonus on the score.
                        int perfectPoints = GameBoard.perfectClearBonus();
                        if (perfectPoints > 0) {
                            bonusPending = true;
                            GameBoard.fullRowCount = 0;
                            prevScore = GameBoard.score;
                            GameBoard.score += perfectPoints;
                            stateDeadline = now + 500;
                            flashFrame = 9;
                            phase = 2;
                            GameCanvas.repaintAll();
                            break;
                        }
                    }

                    GameBoard.spawnPiece();
                    // linesPerLevel grows with the level while linesCleared keeps counting, so a
                    // game started at level 1 leaves level 2 once 20 lines in total are cleared.
                    if (GameBoard.linesCleared >= GameBoard.linesPerLevel) {
                        int nextLevel = ++GameBoard.level;
                        GameBoard.applyLevel(nextLevel);
                        fallInterval = GameBoard.dropDelay;
                        // Backgrounds change every third level, matching loadBackground's ranges;
                        // now is read again after loading, so the next fall is timed from the end
                        // of the load.
                        if (nextLevel % 3 == 0) {
                            loadBackground(nextLevel);
                            GameCanvas.lastFrameTime = now = System.currentTimeMillis();
                            timestamp = now;
                        }
                    }

                    stateDeadline = now + fallInterval;
                    // In timed mode, enough cleared rows refill the clock and reset rowsToRefill.
                    if (timedMode && rowsToRefill <= 0) {
                        timeLeft = GameBoard.timeLimit;
                        rowsToRefill = 4;
                    }

                    pieceCol = GameBoard.pieceCol;
                    prevCol = pieceCol;
                    pieceRow = GameBoard.pieceRow;
                    prevRow = pieceRow;
                    pixelX = 5 + GameBoard.pieceCol * 10;
                    pixelY = 4 + (19 - GameBoard.pieceRow) * 10 - (int) (stateDeadline - timestamp) * 10 / fallInterval;

                    phase = 1;
                    GameCanvas.repaintAll();
                    // Keys pressed during the flash are dropped.
                    KeyTracker.reset();
                    KeyTracker.rightHeld = KeyTracker.leftHeld = KeyTracker.downHeld = 0;
                } else {
                    // While the clock is due a refill, each update during the flash steps it back
                    // one 37-pixel frame, stopping at offset 0.
                    if (timedMode && rowsToRefill <= 0 && clockOffset > 0) {
                        clockOffset -= 37;
                        clockDirty = true;
                    }
                    // For example, 220 ms left gives flashFrame 4, so linesImage shows frame 5.
                    flashFrame = (int) (stateDeadline - timestamp) / 50;
                    if (!GameCanvas.frameLagged) {
                        GameCanvas.repaintGame();
                    }
                }
                break;

            case 3:
                // Once muted is false and a key arrives, the first press hides the game-over image
                // with a full repaint, and the second makes update return false.
                if (!KeyTracker.muted && KeyTracker.dirty) {
                    if (!overShown) {
                        overShown = true;
                        GameCanvas.repaintAll();
                        KeyTracker.reset();
                    } else {
                        return false;
                    }
                } else if (timestamp > stateDeadline) {
                    KeyTracker.reset();
                }
                break;
        }
        return true;
    }

    /**
     * fullRefresh redraws the whole screen; otherwise only the area the piece covered on the
     * previous frame and any dirty panels. Tiles come from a strip of 10-pixel frames: drawing the
     * strip at x - tile * 10 under a 10x10 clip shows frame tile.
     */
    public static void paint(Graphics g, boolean fullRefresh) {
        switch (phase) {
            case 1:
            case 3:
                if (!fullRefresh) {
                    // The piece's grid spans pieceRow down to pieceRow - 3; one row above covers
                    // the smooth-fall offset, and one row below is also redrawn. Only one bound
                    // needs clamping, since a top row above 19 keeps the bottom row at 15 or
                    // higher.
                    int topRow = pieceRow + 1;
                    int botRow = pieceRow - 4;
                    if (topRow > 19) {
                        topRow = 19;
                    } else if (botRow < 0) {
                        botRow = 0;
                    }

                    // The background is redrawn in a 40-pixel-wide strip at the old piece
                    // position, erasing it.
                    g.setClip(5 + pieceCol * 10, 4 + (19 - topRow) * 10, 40, (topRow - botRow + 1) * 10);
                    g.drawImage(backImage, 5, 4, Graphics.TOP | Graphics.LEFT);

                    int drawY = 4 + (19 - topRow) * 10;
                    int boardBase = topRow * 10 + (pieceCol > 0 ? pieceCol : 0);
                    int rows = topRow;

                    // Every cell from the old column to the right edge is redrawn under its own
                    // 10x10 clip; columns left of the board are skipped without moving drawX.
                    while (rows >= botRow) {
                        int drawX = 5 + (pieceCol > 0 ? pieceCol * 10 : 0);
                        int boardX = pieceCol;
                        int cellBase = boardBase;
                        while (boardX < 10) {
                            if (boardX >= 0) {
                                int tile = GameBoard.board[cellBase++];
                                if (tile >= 0) {
                                    g.setClip(drawX, drawY, 10, 10);
                                    g.drawImage(squaresImage, drawX - tile * 10, drawY, Graphics.TOP | Graphics.LEFT);
                                }
                                drawX += 10;
                            }
                            boardX++;
                        }
                        drawY += 10;
                        rows--;
                        boardBase -= 10;
                    }

                    if (scoreDirty) {
                        // The score area is first repainted from rightImage so the old digits
                        // disappear.
                        g.setClip(120, 9, 45, 16);
                        g.drawImage(rightImage, 105, 0, Graphics.TOP | Graphics.LEFT);
                        FontRenderer.drawRedNumber(g, 120, 9, 5, GameBoard.score);
                        scoreDirty = false;
                    }

                    if (boardDirty) {
                        g.setClip(120, 80, 40, 40);
                        g.drawImage(rightImage, 105, 0, Graphics.TOP | Graphics.LEFT);
                        drawNextPiece(g);
                        boardDirty = false;
                    }

                    // clockDirty is not cleared here, so the clock is redrawn on every partial
                    // paint until a full paint clears it.
                    if (clockDirty) {
                        g.setClip(122, 160, 37, 37);
                        g.drawImage(clockImage, 122 - clockOffset, 160, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    g.drawImage(topImage, 5, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(bottomImage, 5, 200, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(leftImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(rightImage, 105, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(backImage, 5, 4, Graphics.TOP | Graphics.LEFT);

                    // Only rows up to stackHeight can hold tiles, so drawing stops there, capped
                    // at row 19, the top drawn row.
                    int topRowLimit = GameBoard.stackHeight;
                    if (topRowLimit > 19) {
                        topRowLimit = 19;
                    }

                    // Row 0 is drawn at y 194, and each higher row 10 pixels above the one below
                    // it.
                    int drawY = 194;
                    int inverseRow = 0;
                    int boardIndex = 0;

                    while (inverseRow <= topRowLimit) {
                        int drawX = 5;
                        int col = 10;
                        while (col != 0) {
                            int tile = GameBoard.board[boardIndex++];
                            if (tile >= 0) {
                                g.setClip(drawX, drawY, 10, 10);
                                g.drawImage(squaresImage, drawX - tile * 10, drawY, Graphics.TOP | Graphics.LEFT);
                            }
                            drawX += 10;
                            col--;
                        }
                        drawY -= 10;
                        inverseRow++;
                    }

                    FontRenderer.drawRedNumber(g, 120, 9, 5, GameBoard.score);
                    FontRenderer.drawLightNumber(g, 132, 44, 2, GameBoard.level);
                    drawNextPiece(g);

                    if (timedMode) {
                        g.setClip(122, 160, 37, 37);
                        g.drawImage(clockImage, 122 - clockOffset, 160, Graphics.TOP | Graphics.LEFT);
                    }

                    clockDirty = false;
                    boardDirty = false;
                    scoreDirty = false;
                }

                // The falling piece is drawn last, over the board, at its smooth-fall position.
                int cellY = pixelY;
                int piecePtr = GameBoard.shapeOffset;
                int rows = 4;
                while (rows != 0) {
                    int cellX = pixelX;
                    int cols = 4;
                    while (cols != 0) {
                        int tile = GameBoard.shapes[piecePtr++];
                        if (tile >= 0) {
                            // Cells above the field top at y 4 are clipped to start there, so a
                            // piece entering from above shows only its lower part.
                            if (cellY < 4) {
                                g.setClip(cellX, 4, 10, 10);
                            } else {
                                g.setClip(cellX, cellY, 10, 10);
                            }
                            g.drawImage(squaresImage, cellX - tile * 10, cellY, Graphics.TOP | Graphics.LEFT);
                        }
                        cellX += 10;
                        cols--;
                    }
                    cellY += 10;
                    rows--;
                }

                // The game-over image stays until the first key press after game over sets
                // overShown.
                if (phase == 3 && !overShown) {
                    g.setClip(33, 38, 110, 128);
                    g.drawImage(gameOverImage, 33, 38, Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 2:
                if (!fullRefresh) {
                    // Redraws only the full rows, each as background plus the current linesImage
                    // frame, then the score with its animation.
                    int row = GameBoard.fullRowCount;
                    while (--row >= 0) {
                        int drawY = 4 + (19 - GameBoard.fullRowIndexes[row]) * 10;
                        g.setClip(5, drawY, 100, 10);
                        g.drawImage(backImage, 5, 4, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(linesImage, 5, drawY - (9 - flashFrame) * 10, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setClip(120, 9, 45, 16);
                    g.drawImage(rightImage, 105, 0, Graphics.TOP | Graphics.LEFT);
                    FontRenderer.drawRedNumber(g, 120, 9, 5, GameBoard.score);
                    FontRenderer.drawBloodNumber(g, 120, 9, 5, GameBoard.score, prevScore, flashFrame);
                    if (clockDirty) {
                        g.setClip(122, 160, 37, 37);
                        g.drawImage(clockImage, 122 - clockOffset, 160, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    g.drawImage(topImage, 5, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(bottomImage, 5, 200, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(leftImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(rightImage, 105, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(backImage, 5, 4, Graphics.TOP | Graphics.LEFT);

                    int topRowLimit = GameBoard.stackHeight;
                    if (topRowLimit > 19) {
                        topRowLimit = 19;
                    }

                    int drawY = 194;
                    int inverseRow = 0;
                    int boardIndex = 0;
                    int flashIdx = GameBoard.fullRowCount - 1;

                    while (inverseRow <= topRowLimit) {
                        int drawX = 5;
                        // fullRowIndexes is highest first, so walking it from the end meets the
                        // rows in the bottom-up order they are drawn; a full row shows its flash
                        // frame instead of tiles.
                        if (flashIdx >= 0 && inverseRow == GameBoard.fullRowIndexes[flashIdx]) {
                            flashIdx--;
                            g.setClip(drawX, drawY, 100, 10);
                            g.drawImage(linesImage, drawX, drawY - (9 - flashFrame) * 10, Graphics.TOP | Graphics.LEFT);
                            boardIndex += 10;
                        } else {
                            int col = 10;
                            while (col != 0) {
                                int tile = GameBoard.board[boardIndex++];
                                if (tile >= 0) {
                                    g.setClip(drawX, drawY, 10, 10);
                                    g.drawImage(squaresImage, drawX - tile * 10, drawY, Graphics.TOP | Graphics.LEFT);
                                }
                                drawX += 10;
                                col--;
                            }
                        }
                        drawY -= 10;
                        inverseRow++;
                    }

                    FontRenderer.drawRedNumber(g, 120, 9, 5, GameBoard.score);
                    FontRenderer.drawLightNumber(g, 132, 44, 2, GameBoard.level);
                    FontRenderer.drawBloodNumber(g, 120, 9, 5, GameBoard.score, prevScore, flashFrame);
                    drawNextPiece(g);

                    if (timedMode) {
                        g.setClip(122, 160, 37, 37);
                        g.drawImage(clockImage, 122 - clockOffset, 160, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
        }
    }

    /**
     * Draws only the occupied width and height of the next piece's grid, centred in the 40x40
     * preview box at (120, 80). For example, a preview three cells wide starts at x 120 + 10 / 2 =
     * 125.
     */
    private static void drawNextPiece(Graphics g) {
        int next = GameBoard.nextPiece;
        int group = next >> 2;
        // preview entry: column offset, row offset, width, height
        int ptr = next + GameBoard.previewShapes[group] + GameBoard.previewShapes[group + 1] * 4;
        int cols = GameBoard.previewShapes[group + 2];
        int rows = GameBoard.previewShapes[group + 3];

        int startX = 120 + ((4 - cols) * 10 >> 1);
        int startY = 80 + ((4 - rows) * 10 >> 1);

        int remRows = rows;
        while (remRows != 0) {
            int remCols = cols;
            int cellX = startX;
            while (remCols != 0) {
                int tile = GameBoard.shapes[ptr];
                if (tile >= 0) {
                    g.setClip(cellX, startY, 10, 10);
                    g.drawImage(squaresImage, cellX - tile * 10, startY, Graphics.TOP | Graphics.LEFT);
                }
                remCols--;
                ptr++;
                cellX += 10;
            }
            remRows--;
            // Skips the shape columns right of the preview width to reach the next grid row.
            ptr += 4 - cols;
            startY += 10;
        }
    }

    /**
     * Levels 1-2, 3-5, 6-8, 9-11 and 12 and up each have their own background.
     */
    private static void loadBackground(int lvl) {
        // The old image reference is dropped before the new one is loaded.
        backImage = null;
        if (lvl < 3) {
            backImage = GameUtil.loadImage("/back1.png");
        } else if (lvl < 6) {
            backImage = GameUtil.loadImage("/back2.png");
        } else if (lvl < 9) {
            backImage = GameUtil.loadImage("/back3.png");
        } else if (lvl < 12) {
            backImage = GameUtil.loadImage("/back4.png");
        } else {
            backImage = GameUtil.loadImage("/back5.png");
        }
    }
}
