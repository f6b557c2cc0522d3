/*
 * Drives a MIDP game on one thread. A fixed-rate loop steps through numbered screen states: logo,
 * splash, language choice, main menu, game setup, score tables, help pages, options, a text page
 * and four game modes, while paint() draws whichever state is current. Key callbacks only feed
 * KeyTracker, and the loop reads its counters each frame, acts on them and resets it. Screen
 * changes call repaintAll() for a full redraw, while blink animation uses repaintGame(), whose
 * fixed clip tells paint() to redraw only the changed cells. Game states hand updating and drawing
 * to GameScreen or GameView, and return to the menu when their update returns false.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is both the screen and the Runnable of its own loop thread; all its state lives in
 * static fields shared by the loop, the paint callback and the key callbacks.
 */
class GameCanvas extends Canvas implements Runnable {

    /**
     * Set by the constructor; the loop polls its paused flag each frame and calls destroyApp when
     * the exit entry is chosen.
     */
    public static CreepIs midlet;

    /**
     * Set by run() when a frame starts late by up to 500 ms, and cleared when the loop slept or
     * resynchronized.
     */
    public static boolean frameLagged;
    public static boolean musicOn;
    public static boolean canContinue;
    public static boolean scoreInserted;

    /**
     * Index 0 to 2; the language row shows text 21 plus this value.
     */
    public static int language;
    /**
     * The mode last started by startMode, 0 to 3; the main menu's continue entry starts this mode
     * again.
     */
    public static int modeIndex;
    /**
     * Target start time of the current frame, advanced by 50 ms per frame and passed to the game
     * updates as now.
     */
    public static long lastFrameTime;

    /**
     * Ten slots each, holding five (level, score) pairs with the level in the even slot. The score
     * screen reads them as tables 0 to 3, and after a game it shows the table matching the mode
     * just played.
     */
    public static int[] matchScores = new int[10];
    public static int[] timedMatchScores = new int[10];
    public static int[] dropScores = new int[10];
    public static int[] timedDropScores = new int[10];

    private static GameCanvas instance;
    private static Thread gameThread;
    private static boolean running;
    private static boolean firstRun;
    /**
     * 1 logo, 2 splash, 3 first-run language choice, 4 main menu, 5 game setup, 6 score tables, 7
     * help, 8 options, 9 a static text page, 10 to 13 the four game modes.
     */
    private static int screenState;
    private static MusicPlayer soundEngine;
    private static Image logoImage;
    private static Image splashImage;
    /**
     * In states 1 and 2, the time after which the screen moves on without a key; 0 means state 1
     * has not yet done its setup.
     */
    private static long deadline;

    private static Image pointerImage;
    private static Image menuBackground;
    private static Image menuLogo;
    /**
     * Main-menu row under the cursor, 0 to itemCount - 1; prevSelected is the row the cursor was
     * last painted on, so a partial repaint knows which cell to clear.
     */
    private static int selectedItem;
    private static int itemCount;
    private static int prevSelected;
    /**
     * Setup-screen row: 0 game type, 1 level, 2 start, 3 back; prevSubSelect plays the same role
     * as prevSelected for this screen.
     */
    private static int subSelect;
    private static int prevSubSelect;
    /**
     * The setup screen's choices: gameType 0 to 3 and level 1 to 12.
     */
    private static int gameType;
    private static int level;
    /**
     * Which of the four score tables state 6 shows; helpPage runs from 0 to 3.
     */
    private static int tableIndex;
    private static int helpPage;
    /**
     * Options row: 0 language, 1 music, 2 back; prevRow is the row last painted.
     */
    private static int selectedRow;
    private static int prevRow;
    /**
     * frameCounter counts frames up to 2; blinkPhase, 0 to 3, is the pixel offset of the blinking
     * arrows and pointer.
     */
    private static int frameCounter;
    private static int blinkPhase;

    /**
     * Loads the logo and paints it synchronously with screenState already 1, before the thread
     * starts, so it stays on screen while the first frame does the slower loading.
     */
    public GameCanvas(CreepIs midlet) {
        setFullScreenMode(true);
        GameCanvas.midlet = midlet;
        instance = this;

        // The thread is created here but started only at the end, after every field its first
        // frame reads has been set.
        gameThread = new Thread(this);
        running = true;
        screenState = 1;

        GameCanvas.logoImage = GameUtil.loadImage("/logo.png");
        // Zero marks state 1 as not yet set up; see run().
        GameCanvas.deadline = 0;

        repaint();
        serviceRepaints();
        // Discards any key events recorded before the loop starts.
        KeyTracker.reset();

        canContinue = false;
        gameThread.start();
    }

    /**
     * Synchronized on the canvas like paint(), so it cannot interleave with a frame being drawn.
     * Clearing running makes the loop exit at its next check; then the save is written and the
     * player released.
     */
    public synchronized void stop() {
        running = false;
        SaveGame.save();
        MusicPlayer.release();
    }

    // Tables hold (level, score) pairs sorted by descending score.
    public static void insertScore(int[] scores, int level, int score) {
        // Entries are interleaved: even slots hold the level and odd slots its score, five
        // pairs in all. Only the odd slots 1, 3, 5, 7 and 9 are compared, best first.
        int index = 1;
        // Example: scores 37500, 30000, 22500, 15000, 7500 and a new score of 20000. Slots 1, 3
        // and 5 hold more, while slot 7 holds 15000 <= 20000, so index stops at 7.
        do {
            // Using <= places a new entry above an existing equal score. If the score beats none
            // of the five, both the table and scoreInserted are left unchanged.
            if (scores[index] <= score) {
                // Shifts each pair below the insertion point down by one pair, working bottom up
                // so nothing is overwritten before it is copied, and the pair in slots 8 and 9
                // drops off. With index 7 only dest 9 runs: slot 9 takes 15000 and slot 8 its
                // level, then the new pair goes into slots 6 and 7.
                for (int dest = 9; dest != index; dest -= 2) {
                    scores[dest] = scores[dest - 2];
                    scores[dest - 1] = scores[dest - 3];
                }
                scores[index] = score;
                scores[index - 1] = level;
                // Set only here; the loop reads it after a game ends to decide whether to show the
                // score table.
                scoreInserted = true;
                return;
            }
            index += 2;
        } while (index <= 10);
    }

    /**
     * Each pass times one 50 ms frame, then handles one step of the current screenState. Most
     * cases end with continue, and returning from this method ends the thread.
     */
    public void run() {
        long now;
        // Starting the clock at the current time makes the first frame due 50 ms from now.
        lastFrameTime = System.currentTimeMillis();
        frameLagged = false;

        while (running) {
            long idleMs;
            // Fixed 50 ms frame; resynchronize when more than half a second behind.
            now = lastFrameTime + 50L;

            // Example: lastFrameTime 1000, so the target is 1050. At 1030 the loop sleeps 20 ms.
            // At 1080 idleMs is -30, so the frame runs at once with frameLagged set and the next
            // target is 1100, letting later frames catch up. At 1600 idleMs is -550, so the clock
            // jumps to 1600 and the missed frames are dropped.
            if ((idleMs = now - System.currentTimeMillis()) < 0L) {
                if (idleMs < -500L) {
                    now = System.currentTimeMillis();
                    frameLagged = false;
                } else {
                    frameLagged = true;
                }
            } else {
                try {
                    // An interrupt or other exception only cuts the wait short; the frame then
                    // runs.
                    Thread.sleep(idleMs);
                } catch (Exception e) {
                }
                frameLagged = false;
            }

            lastFrameTime = now;

            // While the MIDlet is paused, each frame calls suspendGame and skips state handling,
            // so music stops and a running game ends; the frame timing keeps running.
            if (midlet.paused) {
                suspendGame();
                continue;
            }

            switch (screenState) {
                case 1:
                    // First frame of state 1. The tables get defaults before SaveGame.load runs,
                    // and the 2-second logo time starts counting from now.
                    if (GameCanvas.deadline == 0L) {
                        GameCanvas.deadline = now + 2000L;
                        initScoreTables();
                        // When load returns false the game is treated as a first run: language 0,
                        // music flag off, no continue entry, and the tables are filled again so
                        // they hold defaults whatever the failed load left in them.
                        if (!SaveGame.load()) {
                            GameCanvas.firstRun = true;
                            GameCanvas.language = 0;
                            GameCanvas.musicOn = false;
                            GameCanvas.canContinue = false;
                            initScoreTables();
                        } else {
                            GameCanvas.firstRun = false;
                        }
                        // loadResources loads strings for language, so it runs only once the saved
                        // or default language is known.
                        loadResources();
                        GameCanvas.pointerImage = GameUtil.loadImage("/pointer.png");
                        GameCanvas.menuBackground = GameUtil.loadImage("/menu.png");
                        GameCanvas.menuLogo = GameUtil.loadImage("/menu_logo.png");
                        GameCanvas.splashImage = GameUtil.loadImage("/splash.png");
                    } else {
                        // Later frames of state 1 wait until a key is pressed or the 2 seconds
                        // pass.
                        if (!KeyTracker.dirty && now <= GameCanvas.deadline) {
                            continue;
                        }
                        GameCanvas.deadline = now + 5000L;
                        // Keys are reset both before and after the repaint and splash music start,
                        // so presses made during that work do not skip the splash at once.
                        KeyTracker.reset();
                        GameCanvas.screenState = 2;
                        repaintAll();
                        MusicPlayer.playSplash();
                        KeyTracker.reset();
                        // The state has already moved on, so no later paint draws the logo and its
                        // memory can be reclaimed.
                        GameCanvas.logoImage = null;
                    }
                    continue;
                case 2:
                    // The splash stays for 5 seconds or until a key is pressed.
                    if (!KeyTracker.dirty && now <= GameCanvas.deadline) {
                        continue;
                    }
                    MusicPlayer.stopSplash();
                    // Resets every menu cursor and choice, so each screen opens on its first row
                    // with game type 0 and level 1.
                    GameCanvas.prevSelected = 0;
                    GameCanvas.selectedItem = 0;
                    if (canContinue) {
                        // With a saved game the main menu has seven rows, the first being
                        // continue; otherwise six.
                        GameCanvas.itemCount = 7;
                    } else {
                        GameCanvas.itemCount = 6;
                    }
                    GameCanvas.blinkPhase = GameCanvas.frameCounter = 0;
                    GameCanvas.prevRow = 0;
                    GameCanvas.subSelect = GameCanvas.gameType = 0;
                    GameCanvas.level = 1;
                    GameCanvas.helpPage = GameCanvas.tableIndex = 0;
                    GameCanvas.prevSubSelect = 0;
                    GameCanvas.selectedRow = 0;
                    // On a first run, the language screen (state 3) comes before the main menu.
                    if (GameCanvas.firstRun) {
                        GameCanvas.screenState = 3;
                    } else {
                        GameCanvas.screenState = 4;
                    }
                    repaintAll();
                    MusicPlayer.playTrack();
                    KeyTracker.reset();
                    // Released only after the state has changed and been repainted, so no paint of
                    // state 2 sees it null.
                    GameCanvas.splashImage = null;
                    continue;
                case 3:
                    // advanceBlink runs every frame so the arrows keep animating; a true result
                    // asks for a partial repaint.
                    boolean needPaint = advanceBlink();
                    if (KeyTracker.dirty) {
                        KeyTracker.muted = true;
                        int dir;
                        // rightCount minus leftCount gives a direction: negative steps back,
                        // positive forward. Both pressed in the same frame cancel out.
                        if ((dir = KeyTracker.rightCount - KeyTracker.leftCount) != 0) {
                            if (dir < 0) {
                                // The three languages wrap: back from 0 gives 2, forward from 2
                                // gives 0. Each change reloads the strings and repaints
                                // everything, so the partial blink repaint is dropped for this
                                // frame.
                                language = language - 1 < 0 ? 2 : language - 1;
                            } else {
                                language = language + 1 == 3 ? 0 : language + 1;
                            }
                            TextResources.loadLanguage(GameCanvas.language);
                            needPaint = false;
                            repaintAll();
                        } else if (KeyTracker.fireCount > 0) {
                            // Fire confirms the language and opens the main menu.
                            GameCanvas.screenState = 4;
                            needPaint = false;
                            repaintAll();
                        }
                        KeyTracker.reset();
                    }
                    if (needPaint) {
                        repaintGame();
                    }
                    continue;
                case 4:
                    needPaint = advanceBlink();
                    if (KeyTracker.dirty) {
                        KeyTracker.muted = true;
                        // Down count minus up count: a negative value moves the cursor up.
                        int dir = KeyTracker.downCount - KeyTracker.upCount;
                        if (dir != 0) {
                            // paint(), synchronized on the same canvas, reads and writes
                            // prevSelected; the lock keeps this write from landing in the middle
                            // of a paint.
                            synchronized (this) {
                                prevSelected = selectedItem;
                            }
                            if (dir < 0) {
                                // The cursor wraps: up from row 0 goes to the last row, itemCount
                                // - 1, and down from the last row goes to 0.
                                selectedItem = selectedItem - 1 < 0 ? GameCanvas.itemCount - 1 : GameCanvas.selectedItem - 1;
                            } else if (dir > 0) {
                                selectedItem = selectedItem + 1 == GameCanvas.itemCount ? 0 : GameCanvas.selectedItem + 1;
                            }
                        }
                        if (KeyTracker.fireCount > 0) {
                            // The action number is the row as it would be in the seven-row menu.
                            // Example: without a save, row 0 is action 1, the setup screen; with
                            // one, row 0 is action 0, which restarts modeIndex through startMode.
                            int action = GameCanvas.selectedItem;
                            // Without a saved game the "continue" entry is hidden.
                            if (!canContinue) {
                                action++;
                            }
                            // Actions 1 to 5 open screens 5 to 9; action 6 destroys the MIDlet and
                            // returns, ending this thread.
                            switch (action) {
                                case 0:
                                    startMode(GameCanvas.modeIndex, now);
                                    break;
                                case 1:
                                    GameCanvas.screenState = 5;
                                    repaintAll();
                                    break;
                                case 2:
                                    GameCanvas.screenState = 6;
                                    repaintAll();
                                    break;
                                case 3:
                                    GameCanvas.screenState = 7;
                                    repaintAll();
                                    break;
                                case 4:
                                    GameCanvas.screenState = 8;
                                    repaintAll();
                                    break;
                                case 5:
                                    GameCanvas.screenState = 9;
                                    repaintAll();
                                    break;
                                case 6:
                                    midlet.destroyApp(true);
                                    return;
                                default:
                                    break;
                            }
                        }
                        // After input the frame ends here and skips the blink repaint, so a cursor
                        // move on this screen is first drawn by the next blink repaint.
                        KeyTracker.reset();
                        KeyTracker.clearHeld();
                        continue;
                    }
                    if (needPaint) {
                        repaintGame();
                    }
                    continue;
                case 5:
                    needPaint = advanceBlink();
                    if (KeyTracker.dirty) {
                        KeyTracker.muted = true;
                        int dir = KeyTracker.downCount - KeyTracker.upCount;

                        if (dir != 0) {
                            synchronized (this) {
                                prevSubSelect = subSelect;
                            }

                            // The four rows wrap in both directions.
                            if (dir < 0) {
                                if (--subSelect < 0) {
                                    subSelect = 3;
                                }
                            } else if (++subSelect > 3) {
                                subSelect = 0;
                            }
                            // A row change is shown by the partial repaint, which clears the old
                            // row and draws the new one.
                            needPaint = true;
                        }

                        // Left and right act only on rows 0 and 1, using the row as it stands
                        // after any up or down move made in this frame.
                        if (subSelect < 2 && (dir = KeyTracker.rightCount - KeyTracker.leftCount) != 0) {
                            if (subSelect == 0) {
                                // gameType wraps within 0..3, the four game types.
                                if (dir < 0) {
                                    gameType = gameType - 1 < 0 ? 3 : gameType - 1;
                                } else {
                                    gameType = gameType + 1 > 3 ? 0 : gameType + 1;
                                }
                            } else {
                                if (dir < 0) {
                                    // Level wraps within 1 to 12: back from 1 gives 12, forward
                                    // from 12 gives 1.
                                    level = level - 1 <= 0 ? 12 : level - 1;
                                } else {
                                    level = level + 1 > 12 ? 1 : level + 1;
                                }
                            }
                            needPaint = true;
                        } else if (subSelect >= 2 && KeyTracker.fireCount > 0) {
                            // Row 2 starts a new game: the continue entry is cleared first, then
                            // game types 2 and 3 set up GameBoard and types 0 and 1 set up Board
                            // at the chosen level. Row 3 goes back to the main menu.
                            if (subSelect == 2) {
                                canContinue = false;
                                if (gameType >= 2) {
                                    GameBoard.startLevel(level);
                                } else {
                                    // startMode then picks state 10 or 11 from gameType.
                                    Board.startGame(level);
                                }
                                startMode(gameType, now);
                            } else {
                                GameCanvas.screenState = 4;
                                repaintAll();
                            }
                            // Both branches repaint fully, startMode through repaintAll, so no
                            // partial repaint is needed.
                            needPaint = false;
                        }

                        KeyTracker.reset();
                        KeyTracker.clearHeld();
                    }
                    if (needPaint) {
                        repaintGame();
                    }
                    continue;
                case 6:
                    needPaint = advanceBlink();
                    if (KeyTracker.dirty) {
                        KeyTracker.muted = true;
                        int dir;
                        // Any left or right press switches between tables 0 and 1; from table 2 or
                        // 3 it goes to 0.
                        if ((dir = KeyTracker.rightCount - KeyTracker.leftCount) != 0) {
                            if (tableIndex == 0) {
                                tableIndex = 1;
                            } else {
                                tableIndex = 0;
                            }
                            repaintAll();
                        } else if (KeyTracker.fireCount > 0) {
                            GameCanvas.screenState = 4;
                            repaintAll();
                        }
                        KeyTracker.reset();
                    } else if (needPaint) {
                        repaintGame();
                    }
                    continue;
                case 7:
                    needPaint = advanceBlink();
                    if (KeyTracker.dirty) {
                        KeyTracker.muted = true;
                        int dir;
                        if ((dir = KeyTracker.rightCount - KeyTracker.leftCount) != 0) {
                            if (dir < 0) {
                                // Pages stay within 0 to 3 without wrapping; a press at either end
                                // does nothing and repaints nothing.
                                if (helpPage != 0) {
                                    helpPage--;
                                    repaintAll();
                                }
                            } else if (helpPage != 3) {
                                helpPage++;
                                repaintAll();
                            }
                        } else if (KeyTracker.fireCount > 0) {
                            GameCanvas.screenState = 4;
                            repaintAll();
                        }
                        KeyTracker.reset();
                    } else if (needPaint) {
                        repaintGame();
                    }
                    continue;
                case 8:
                    needPaint = advanceBlink();
                    if (KeyTracker.dirty) {
                        KeyTracker.muted = true;
                        int dir;
                        // The three rows wrap; only the language and music rows react to left and
                        // right.
                        if ((dir = KeyTracker.downCount - KeyTracker.upCount) != 0) {
                            synchronized (this) {
                                prevRow = selectedRow;
                            }
                            if (dir < 0) {
                                selectedRow = selectedRow - 1 < 0 ? 2 : GameCanvas.selectedRow - 1;
                            } else {
                                selectedRow = selectedRow + 1 > 2 ? 0 : GameCanvas.selectedRow + 1;
                            }
                            needPaint = true;
                        }
                        int dir2;
                        if (GameCanvas.selectedRow < 2 && (dir2 = KeyTracker.rightCount - KeyTracker.leftCount) != 0) {
                            if (GameCanvas.selectedRow == 0) {
                                if (dir2 < 0) {
                                    // Same wrap and string reload as on the first-run language
                                    // screen.
                                    language = language - 1 < 0 ? 2 : language - 1;
                                } else {
                                    language = language + 1 == 3 ? 0 : language + 1;
                                }
                                TextResources.loadLanguage(GameCanvas.language);
                                needPaint = false;
                                repaintAll();
                            } else {
                                // The flag and the player change together: when musicOn is false
                                // the track is stopped and the flag set, and when it is true the
                                // flag is cleared and the track played. drawMusicRow shows text 20
                                // or 19 from the flag.
                                if (!musicOn) {
                                    MusicPlayer.stopTrack(false);
                                    musicOn = true;
                                } else {
                                    musicOn = false;
                                    MusicPlayer.playTrack();
                                }
                                needPaint = true;
                            }
                        } else if (GameCanvas.selectedRow == 2 && KeyTracker.fireCount > 0) {
                            GameCanvas.screenState = 4;
                            needPaint = false;
                            repaintAll();
                        }
                        KeyTracker.reset();
                    }
                    if (needPaint) {
                        repaintGame();
                    }
                    continue;
                case 9:
                    // Any key returns to the main menu.
                    if (KeyTracker.dirty) {
                        GameCanvas.screenState = 4;
                        repaintAll();
                        KeyTracker.reset();
                    }
                    continue;
                case 10:
                case 11:
                    // GameScreen.update returns false when the game is over; the lock keeps paint
                    // from drawing while the game is torn down and the menu images reloaded.
                    if (!GameScreen.update(now)) {
                        synchronized (this) {
                            GameScreen.stop();
                            // resetMenu makes the main menu the next state; a new high score
                            // replaces it with the score table.
                            resetMenu();
                            // scoreInserted is set by insertScore. The table shown afterwards has
                            // tableIndex equal to the modeIndex just played, 0 to 3.
                            if (scoreInserted) {
                                if (GameCanvas.modeIndex == 0) {
                                    tableIndex = 0;
                                } else {
                                    tableIndex = 1;
                                }
                                GameCanvas.screenState = 6;
                            }
                        }
                        repaintAll();
                        MusicPlayer.playTrack();
                        KeyTracker.reset();
                    }
                    continue;
                case 12:
                case 13:
                    // Same teardown for the GameView modes, which map to tables 2 and 3.
                    if (!GameView.update(now)) {
                        synchronized (this) {
                            GameView.release();
                            resetMenu();
                            if (scoreInserted) {
                                if (GameCanvas.modeIndex == 2) {
                                    GameCanvas.tableIndex = 2;
                                } else {
                                    GameCanvas.tableIndex = 3;
                                }
                                GameCanvas.screenState = 6;
                            }
                        }
                        repaintAll();
                        MusicPlayer.playTrack();
                        KeyTracker.reset();
                    }
                    continue;
                // Any other state value does nothing but keep the frame timing.
                default:
                    continue;
            }
        }
    }

    /**
     * Called on the first frame of state 1. It reads the piece and preview data into GameBoard's
     * arrays, loads the font images, creates the music player and loads the strings for the
     * current language.
     */
    private static void loadResources() {
        GameUtil.loadSignedBytes(GameBoard.shapes, "/pieces.data");
        GameUtil.loadSignedBytes(GameBoard.previewShapes, "/descriptions.data");
        FontRenderer.loadImages();
        soundEngine = new MusicPlayer();
        TextResources.loadLanguage(language);
    }

    private static void initScoreTables() {
        // Fills the score tables with five default pairs, best first. Slot 1 holds 37500, falling
        // by 7500 to 7500 in slot 9, with levels 10, 8, 6, 4, 2 in slots 0 to 8. The falling-blocks
        // tables use the same layout with 20000 down to 4000.
        int slot = 9;
        int score = 7500;
        int level = 2;
        while (slot > 0) {
            timedMatchScores[slot] = score;
            matchScores[slot] = score;
            timedMatchScores[slot - 1] = level;
            matchScores[slot - 1] = level;
            slot -= 2;
            score += 7500;
            level += 2;
        }

        slot = 9;
        score = 4000;
        level = 2;
        while (slot > 0) {
            timedDropScores[slot] = score;
            dropScores[slot] = score;
            timedDropScores[slot - 1] = level;
            dropScores[slot - 1] = level;
            slot -= 2;
            score += 4000;
            level += 2;
        }
    }

    private static void resetMenu() {
        // Collects garbage before loading the menu images, so memory the finished game freed is
        // reclaimed first.
        System.gc();
        pointerImage = GameUtil.loadImage("/pointer.png");
        menuBackground = GameUtil.loadImage("/menu.png");
        menuLogo = GameUtil.loadImage("/menu_logo.png");
        GameCanvas.prevSelected = 0;
        GameCanvas.selectedItem = 0;
        // The continue entry depends on canContinue, which starting a new game from the setup
        // screen clears.
        if (canContinue) {
            itemCount = 7;
        } else {
            itemCount = 6;
        }
        GameCanvas.blinkPhase = GameCanvas.frameCounter = 0;
        // Callers may override this state afterwards, as the end-of-game code does to show the
        // score table.
        GameCanvas.screenState = 4;
    }

    /**
     * Drops the three menu images and runs the collector, freeing their memory for the game about
     * to start.
     */
    private static void releaseImages() {
        GameCanvas.menuLogo = GameCanvas.menuBackground = GameCanvas.pointerImage = null;
        System.gc();
    }

    /**
     * Starts one of four game modes and records it in modeIndex. The image release and state
     * change happen under the canvas lock, so paint never sees a menu state with null images, or a
     * game state before the game's start call. A full repaint of the new state follows.
     */
    private static void startMode(int mode, long now) {
        MusicPlayer.stopTrack(true);
        synchronized (instance) {
            releaseImages();
            switch (mode) {
                case 0:
                    GameCanvas.modeIndex = 0;
                    GameCanvas.screenState = 10;
                    GameScreen.start(now, false);
                    break;
                case 1:
                    GameCanvas.modeIndex = 1;
                    GameCanvas.screenState = 11;
                    GameScreen.start(now, true);
                    break;
                case 2:
                    GameCanvas.modeIndex = 2;
                    GameCanvas.screenState = 12;
                    GameView.startGame(now, false);
                    break;
                case 3:
                    GameCanvas.modeIndex = 3;
                    GameCanvas.screenState = 13;
                    GameView.startGame(now, true);
                    break;
                default:
                    break;
            }
        }
        repaintAll();
    }

    /**
     * Runs on hideNotify and on each frame while paused. Splash and menu states only stop music;
     * game states end the game and return to the main menu, reloading its images. Other states are
     * left as they are.
     */
    private static void suspendGame() {
        synchronized (instance) {
            switch (screenState) {
                case 2:
                    MusicPlayer.stopSplash();
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    MusicPlayer.stopTrack(false);
                    break;
                case 10:
                case 11:
                    GameScreen.stop();
                    resetMenu();
                    break;
                case 12:
                case 13:
                    GameView.release();
                    resetMenu();
                    break;
            }
        }
    }

    // Advances the blink animation every second frame; returns true when it changed.
    private static boolean advanceBlink() {
        // Example: blinkPhase 3 becomes 4 & 3 = 0, so it cycles 0, 1, 2, 3; with 50 ms frames it
        // changes every 100 ms.
        if (++frameCounter >= 2) {
            frameCounter = 0;
            blinkPhase = blinkPhase + 1 & 3;
            return true;
        }
        return false;
    }

    public static void repaintGame() {
        // This clip is the marker paint() uses to pick a partial redraw; serviceRepaints returns
        // only after the pending paint has run, keeping the loop and drawing in step.
        instance.repaint(1, 1, 174, 202);
        instance.serviceRepaints();
    }

    public static void repaintAll() {
        // A full-screen request, so paint() sees a different clip and redraws everything.
        instance.repaint();
        instance.serviceRepaints();
    }

    public void hideNotify() {
        // Hiding the canvas stops music or ends a game, just as a pause does.
        suspendGame();
    }

    public void showNotify() {
        // Redraws everything when the canvas becomes visible again.
        repaintAll();
    }

    /**
     * Draws the current state. A full redraw paints the screen from scratch; a partial one clips
     * to the cells that blinking or a cursor move changed, redraws the background there and draws
     * over it. It is synchronized so that state and image changes the loop makes under the same
     * lock never land mid-draw.
     */
    public synchronized void paint(Graphics g) {
        // A clip of exactly (1, 1, 174, 202) comes from repaintGame() and means a partial update.
        boolean fullRedraw;
        // If the platform merges this request with others, the clip differs and a full redraw
        // follows, which repaints the changed cells too.
        if (g.getClipX() == 1 && g.getClipY() == 1 && g.getClipWidth() == 174 && g.getClipHeight() == 202) {
            fullRedraw = false;
        } else {
            fullRedraw = true;
        }

        // Everything is drawn 2 pixels above its stated y.
        g.translate(0, -2);

        switch (screenState) {
            case 1:
                g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                if (fullRedraw) {
                    g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(menuLogo, 10, 4, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Partial: only the 12-pixel language row at y 100 is cleared.
                    g.setClip(0, 100, 176, 12);
                    g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                drawLanguageRow(g, 100);
                break;
            case 4:
                if (fullRedraw) {
                    g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(menuLogo, 10, 4, Graphics.TOP | Graphics.LEFT);
                    // Rows are 12 pixels apart from y 100, and the continue row, text 1, is drawn
                    // only with a save, so row i of the menu sits at 100 + 12 * i either way,
                    // matching the cursor.
                    int rowY = 100;
                    if (canContinue) {
                        FontRenderer.drawText(g, 30, rowY, TextResources.glyphOffsets[1]);
                        rowY += 12;
                    }
                    FontRenderer.drawText(g, 30, rowY, TextResources.glyphOffsets[2]);
                    rowY += 12;
                    FontRenderer.drawText(g, 30, rowY, TextResources.glyphOffsets[3]);
                    rowY += 12;
                    FontRenderer.drawText(g, 30, rowY, TextResources.glyphOffsets[4]);
                    rowY += 12;
                    FontRenderer.drawText(g, 30, rowY, TextResources.glyphOffsets[5]);
                    rowY += 12;
                    FontRenderer.drawText(g, 30, rowY, TextResources.glyphOffsets[6]);
                    rowY += 12;
                    FontRenderer.drawText(g, 30, rowY, TextResources.glyphOffsets[7]);
                } else {
                    // Clears the pointer cell on the row painted last; drawCursor then draws the
                    // pointer on the current row.
                    g.setClip(6, 100 + prevSelected * 12, 24, 20);
                    g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                drawCursor(g, 100 + selectedItem * 12);
                // Records the painted row for the next partial repaint.
                prevSelected = selectedItem;
                break;
            case 5: {
                int rowY = 100;
                if (fullRedraw) {
                    g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(menuLogo, 10, 4, Graphics.TOP | Graphics.LEFT);
                    drawTypeRow(g, rowY);
                    rowY += 12;
                    drawLevelRow(g, rowY);
                    rowY += 12;
                    FontRenderer.drawText(g, 30, rowY, TextResources.glyphOffsets[13]);
                    rowY += 12;
                    FontRenderer.drawText(g, 30, rowY, TextResources.glyphOffsets[14]);
                } else {
                    // Rows 0 and 1 are cleared full width, since their arrows may have been drawn
                    // with a blink offset; rows 2 and 3 clear only the pointer cell. The old row
                    // is redrawn, offset only if it is still selected.
                    if (prevSubSelect < 2) {
                        g.setClip(0, 100 + prevSubSelect * 12, 176, 12);
                    } else {
                        g.setClip(6, 100 + prevSubSelect * 12, 24, 20);
                    }
                    g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (prevSubSelect == 0) {
                        drawTypeRow(g, 100);
                    } else if (prevSubSelect == 1) {
                        drawLevelRow(g, 112);
                    }
                    // A newly entered value row is cleared too, before it is drawn with its
                    // blinking arrows.
                    if (subSelect != prevSubSelect && subSelect < 2) {
                        g.setClip(0, 100 + subSelect * 12, 176, 12);
                        g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (subSelect == 0) {
                    drawTypeRow(g, 100);
                } else if (subSelect == 1) {
                    drawLevelRow(g, 112);
                }
                drawCursor(g, 100 + subSelect * 12);
                prevSubSelect = subSelect;
                break;
            }
            case 6: {
                if (fullRedraw) {
                    g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawGrid(g);
                    // Since - binds tighter than >>, this is (176 - width) / 2, centring text 15
                    // across the 176-pixel width; a width of 60 gives x 58.
                    int titleX = 176 - TextResources.measureText(15) >> 1;
                    int rowY = 20;
                    int width = 120;
                    int labelIndex = 8 + tableIndex;
                    FontRenderer.drawText(g, titleX, rowY, TextResources.glyphOffsets[15]);
                    rowY += 24;
                    int xPos = 18;
                    // The left arrow sits at 18 + blinkPhase and the right one at 148 -
                    // blinkPhase, so they move towards each other as the phase rises.
                    FontRenderer.drawChar(g, xPos + blinkPhase, rowY, 0);
                    xPos += 10;
                    FontRenderer.drawChar(g, xPos + width - blinkPhase, rowY, 1);
                    // The table title is text 8 + tableIndex, the same strings the setup screen
                    // uses for game types, centred in the 120 pixels after x 28.
                    FontRenderer.drawText(g, xPos + (width - TextResources.measureText(labelIndex) >> 1), rowY, TextResources.glyphOffsets[labelIndex]);
                    rowY += 24;
                    // Three column headings, each centred in its column: x 5 to 45, 52 to 112 and
                    // 119 to 169.
                    FontRenderer.drawText(g, 5 + (40 - TextResources.measureText(16) >> 1), rowY, TextResources.glyphOffsets[16]);
                    FontRenderer.drawText(g, 52 + (60 - TextResources.measureText(17) >> 1), rowY, TextResources.glyphOffsets[17]);
                    FontRenderer.drawText(g, 119 + (50 - TextResources.measureText(18) >> 1), rowY, TextResources.glyphOffsets[18]);
                    rowY += 24;
                    int[] scores;
                    // Indexes 0 and 1 are the two colour-match tables, 2 and 3 the two
                    // falling-blocks tables.
                    switch (tableIndex) {
                        case 0:
                            scores = matchScores;
                            break;
                        case 1:
                            scores = timedMatchScores;
                            break;
                        case 2:
                            scores = dropScores;
                            break;
                        default:
                            scores = timedDropScores;
                            break;
                    }

                    // Five rows. The level is drawn with 2 digits; the score gets 6 digits in the
                    // colour-match tables or 5 in the falling-blocks tables.
                    int row = 1;
                    int scoreIndex = 0;
                    while (row <= 5) {
                        // Each row draws its rank, the level in 2 digits and then the score; rows
                        // start at y 92 and are 18 pixels apart.
                        FontRenderer.drawNumber(g, 20, rowY, 1, row);
                        FontRenderer.drawNumber(g, 72, rowY, 2, scores[scoreIndex]);
                        if (tableIndex < 2) {
                            FontRenderer.drawNumber(g, 109, rowY, 6, scores[scoreIndex + 1]);
                        } else {
                            FontRenderer.drawNumber(g, 119, rowY, 5, scores[scoreIndex + 1]);
                        }
                        rowY += 18;
                        row++;
                        scoreIndex += 2;
                    }
                } else {
                    // Partial: only the two arrow cells are redrawn. Each is cleared to the
                    // background, covered with 2-pixel lines like those drawGrid lays over the
                    // whole screen, and the arrow drawn at its new phase.
                    int leftX = 18;
                    int topY = 44;
                    g.setColor(0);
                    g.setClip(leftX, topY, 14, 10);
                    g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    int rightEdge = leftX + 10 + 4;
                    int bottomEdge = topY + 10;
                    for (int x = leftX; x < rightEdge; x += 2) {
                        g.drawLine(x, topY, x, bottomEdge);
                    }
                    for (int y = topY; y < bottomEdge; y += 2) {
                        g.drawLine(leftX, y, rightEdge, y);
                    }
                    FontRenderer.drawChar(g, leftX + blinkPhase, topY, 0);
                    // rightX is 148, the same x the full redraw uses for the right arrow.
                    int rightX = leftX + 130;
                    g.setClip(rightX - 4, topY, 14, 10);
                    g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    int startX = rightX - 4;
                    int endX = startX + 10 + 4;
                    int endY = topY + 10;
                    for (int x = startX; x < endX; x += 2) {
                        g.drawLine(x, topY, x, endX);
                    }
                    for (int y = topY; y < endY; y += 2) {
                        g.drawLine(startX, y, endX, y);
                    }
                    FontRenderer.drawChar(g, rightX - blinkPhase, topY, 1);
                }
                break;
            }
            case 7: {
                if (fullRedraw) {
                    g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawGrid(g);
                    int y = 20;
                    int count = 14;
                    // Each page shows 14 lines starting at text 34 + 14 * page: page 0 uses 34 to
                    // 47, page 3 uses 76 to 89.
                    int index = 34 + helpPage * 14;
                    while (count != 0) {
                        FontRenderer.drawText(g, 5, y, TextResources.glyphOffsets[index]);
                        y += 12;
                        count--;
                        index++;
                    }
                    // A left arrow appears only when there is a previous page, a right one only
                    // when there is a next.
                    if (helpPage != 0) {
                        FontRenderer.drawChar(g, 5 + blinkPhase, 8, 0);
                    }
                    if (helpPage != 3) {
                        FontRenderer.drawChar(g, 162 - blinkPhase, 8, 1);
                    }
                } else {
                    g.setColor(0);
                    int gridEndY = 18;
                    // Partial: only the visible arrow cells at y 8 are cleared, lined and redrawn.
                    if (helpPage != 0) {
                        g.setClip(5, 8, 14, 10);
                        g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        int gridEndX = 19;
                        for (int step = 6; step < gridEndX; step += 2) {
                            g.drawLine(step, 8, step, gridEndX);
                        }
                        for (int step = 8; step < gridEndY; step += 2) {
                            g.drawLine(5, step, gridEndX, step);
                        }
                        FontRenderer.drawChar(g, 5 + blinkPhase, 8, 0);
                    }
                    if (helpPage != 3) {
                        g.setClip(158, 8, 14, 10);
                        g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        int gridEndX = 172;
                        for (int step = 6; step < gridEndX; step += 2) {
                            g.drawLine(step, 8, step, gridEndX);
                        }
                        for (int step = 8; step < gridEndY; step += 2) {
                            g.drawLine(5, step, gridEndX, step);
                        }
                        FontRenderer.drawChar(g, 162 - blinkPhase, 8, 1);
                    }
                }
                break;
            }
            case 8: {
                int rowY = 100;
                if (fullRedraw) {
                    g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(menuLogo, 10, 4, Graphics.TOP | Graphics.LEFT);
                    drawLanguageRow(g, rowY);
                    rowY += 12;
                    drawMusicRow(g, rowY);
                    rowY += 12;
                    FontRenderer.drawText(g, 30, rowY, TextResources.glyphOffsets[14]);
                } else {
                    // Same scheme as the setup screen: value rows are cleared full width, the back
                    // row only in its pointer cell.
                    if (prevRow < 2) {
                        g.setClip(0, 100 + prevRow * 12, 176, 12);
                    } else {
                        g.setClip(6, 100 + prevRow * 12, 24, 20);
                    }
                    g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (prevRow == 0) {
                        drawLanguageRow(g, 100);
                    } else if (prevRow == 1) {
                        drawMusicRow(g, 112);
                    }
                    if (selectedRow != prevRow && selectedRow < 2) {
                        g.setClip(0, 100 + selectedRow * 12, 176, 12);
                        g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (GameCanvas.selectedRow == 0) {
                    drawLanguageRow(g, 100);
                } else if (selectedRow == 1) {
                    drawMusicRow(g, 112);
                }
                drawCursor(g, 100 + GameCanvas.selectedRow * 12);
                GameCanvas.prevRow = GameCanvas.selectedRow;
                break;
            }
            case 9: {
                g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawGrid(g);
                // Static texts 24 to 33 in three groups separated by blank lines.
                int y = 30;
                FontRenderer.drawText(g, 20, y, TextResources.glyphOffsets[24]);
                y += 12;
                FontRenderer.drawText(g, 20, y, TextResources.glyphOffsets[25]);
                y += 12;
                FontRenderer.drawText(g, 20, y, TextResources.glyphOffsets[26]);
                y += 24;
                FontRenderer.drawText(g, 20, y, TextResources.glyphOffsets[27]);
                y += 12;
                FontRenderer.drawText(g, 20, y, TextResources.glyphOffsets[28]);
                y += 12;
                FontRenderer.drawText(g, 20, y, TextResources.glyphOffsets[29]);
                y += 12;
                FontRenderer.drawText(g, 20, y, TextResources.glyphOffsets[30]);
                y += 24;
                FontRenderer.drawText(g, 20, y, TextResources.glyphOffsets[31]);
                y += 12;
                FontRenderer.drawText(g, 20, y, TextResources.glyphOffsets[32]);
                y += 12;
                FontRenderer.drawText(g, 20, y, TextResources.glyphOffsets[33]);
                break;
            }
            case 10:
            case 11:
                // The game states draw themselves and are told whether this is a full or partial
                // redraw.
                GameScreen.paint(g, fullRedraw);
                break;
            case 12:
            case 13:
                GameView.paint(g, fullRedraw);
                break;
        }
    }

    /**
     * Draws the game-type row: arrows at x 30 and 160, moved inward by blinkPhase only while row 0
     * is selected, with text 8 + gameType centred between x 40 and 160.
     */
    private static void drawTypeRow(Graphics g, int rowY) {
        int offset = subSelect == 0 ? blinkPhase : 0;
        int width = 120;
        int index = 8 + gameType;
        int leftX = 40;
        FontRenderer.drawChar(g, 30 + offset, rowY, 0);
        FontRenderer.drawChar(g, leftX + width - offset, rowY, 1);
        FontRenderer.drawText(g, leftX + (width - TextResources.measureText(index) >> 1), rowY, TextResources.glyphOffsets[index]);
    }

    /**
     * Draws text 12 and then the level, centred between the arrows. The centring adds the level's
     * digit count to glyphAt(12) and assumes 10 pixels per character plus a 6-pixel gap. Example:
     * level 5 adds 1 digit and is drawn with 1, level 12 adds 2 and is drawn with 2.
     */
    private static void drawLevelRow(Graphics g, int rowY) {
        int offset = subSelect == 1 ? blinkPhase : 0;
        int width = TextResources.measureText(12) + 30 + 7;
        int leftX = 40;
        FontRenderer.drawChar(g, 30 + offset, rowY, 0);
        FontRenderer.drawChar(g, leftX + width - offset, rowY, 1);
        int digitCount = TextResources.glyphAt(12);
        if (level < 10) {
            digitCount++;
        } else {
            digitCount += 2;
        }
        int textX = leftX + (width - (digitCount * 10 + 7 - 1) >> 1);
        FontRenderer.drawText(g, textX, rowY, TextResources.glyphOffsets[12]);
        int digitX = textX + (TextResources.measureText(12) + 7 - 1);
        if (level < 10) {
            FontRenderer.drawNumber(g, digitX, rowY, 1, level);
        } else {
            FontRenderer.drawNumber(g, digitX, rowY, 2, level);
        }
    }

    /**
     * Language row: text 21 + language centred in the 90 pixels after x 40, with arrows at 30 and
     * 130 that blink while row 0 is selected.
     */
    private static void drawLanguageRow(Graphics g, int rowY) {
        int offset = selectedRow == 0 ? blinkPhase : 0;
        int width = 90;
        int index = 21 + language;
        int leftX = 40;
        FontRenderer.drawChar(g, 30 + offset, rowY, 0);
        FontRenderer.drawChar(g, leftX + width - offset, rowY, 1);
        FontRenderer.drawText(g, leftX + (width - TextResources.measureText(index) >> 1), rowY, TextResources.glyphOffsets[index]);
    }

    private static void drawMusicRow(Graphics g, int rowY) {
        int offset = selectedRow == 1 ? blinkPhase : 0;
        // The width comes from text 20 whichever label shows, so the right arrow stays put when
        // the music label changes.
        int width = TextResources.measureText(20) + 10;
        int index = musicOn ? 20 : 19;
        int leftX = 40;
        FontRenderer.drawChar(g, 30 + offset, rowY, 0);
        FontRenderer.drawChar(g, leftX + width - offset, rowY, 1);
        FontRenderer.drawText(g, leftX + (width - TextResources.measureText(index) >> 1), rowY, TextResources.glyphOffsets[index]);
    }

    /**
     * The pointer blinks except on rows 0 and 1 of the setup and options screens, where that row's
     * arrows blink instead. The clip is set to the pointer's 20-pixel cell and left in place, so
     * this is drawn last.
     */
    private static void drawCursor(Graphics g, int rowY) {
        int offset;
        if ((screenState != 5 || subSelect >= 2) && (screenState != 8 || selectedRow >= 2)) {
            offset = blinkPhase;
        } else {
            offset = 0;
        }
        g.setClip(6 + offset, rowY, 20, 20);
        g.drawImage(pointerImage, 6 + offset, rowY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Lays black lines every 2 pixels across the full 176 by 204 area, turning the background into
     * a mesh behind the text screens.
     */
    private static void drawGrid(Graphics g) {
        g.setColor(0);
        for (int x = 0; x < 176; x += 2) {
            g.drawLine(x, 0, x, 204);
        }
        for (int y = 0; y < 204; y += 2) {
            g.drawLine(0, y, 176, y);
        }
    }

    public void keyPressed(int keyCode) {
        // Key events are only recorded with their game action; the loop acts on them in its next
        // frame.
        KeyTracker.recordPress(keyCode, getGameAction(keyCode));
    }

    public void keyReleased(int keyCode) {
        KeyTracker.recordRelease(keyCode, getGameAction(keyCode));
    }
}
