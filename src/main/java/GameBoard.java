/**
 * Holds one falling-block game in static fields and carries out its rules: spawning, rotating and
 * moving the current piece, locking it into the board, and finding and removing full rows. The
 * board has 24 rows of 10 cells, with row 0 at the bottom, and each cell holds a tile index or -1
 * when empty. A piece is an offset into shapes, type << 6 | rotation << 4. It names 16 entries
 * forming a 4x4 grid whose first row lies on pieceRow and whose later rows lie below it; negative
 * entries are empty. Each move and rotation checks fits before changing pieceCol, pieceRow or
 * shapeOffset. After a landing the caller runs lockPiece, findFullRows and, when rows are full,
 * clearRows, in that order, because each one reads state the one before it set.
 */
class GameBoard {
    /**
     * Seven types times four rotations times 16 grid cells, indexed by shapeOffset or nextPiece.
     */
    public static final int[] shapes = new int[448];
    /**
     * Four ints per type and rotation, read at nextPiece >> 2 when the next piece is previewed.
     */
    public static final int[] previewShapes = new int[112];

    private static final int[] levelDropDelays = new int[]{500, 500, 450, 450, 400, 400, 350, 300, 250, 200, 150, 100};
    /**
     * Points indexed by how many full rows one landing produced, 0 to 4.
     */
    private static final int[] lineScores = new int[]{0, 123, 246, 456, 1024};
    private static final int[] levelTimeLimits = new int[]{80000, 70000, 60000, 60000, 55000, 55000, 50000, 50000, 45000, 45000, 40000, 60000};

    public static int level;
    public static int score;
    public static int linesCleared;
    public static int dropDelay;
    /**
     * Cumulative line total that ends the current level; compared with linesCleared, which only
     * startLevel resets.
     */
    public static int linesPerLevel;
    public static int timeLimit;
    public static int[] board = new int[240];
    public static int shapeOffset;
    public static int pieceCol;
    public static int pieceRow;
    /**
     * Highest top grid row of any locked piece; full-row scans start here and clearRows lowers it.
     */
    public static int stackHeight;
    public static int nextPiece;
    public static int repeatCount;
    /**
     * -1 or 1 for a sideways step that slideLeft or slideRight held back, 0 otherwise.
     */
    public static int pendingMove;
    /**
     * Rows found by findFullRows, highest first.
     */
    public static int[] fullRowIndexes = new int[4];
    public static int fullRowCount;
    public static int lastFullRow;

    public static void startLevel(int startLevel) {
        level = startLevel;
        applyLevel(startLevel);
        linesCleared = 0;
        score = 0;
        for (int i = 239; i >= 0; i--) {
            board[i] = -1;
        }
        pendingMove = 0;
        lastFullRow = 0;
        stackHeight = 0;
        repeatCount = 0;
        // The first call only fills nextPiece; the second makes it the current piece and queues
        // another.
        spawnPiece();
        spawnPiece();
    }

    public static void applyLevel(int lvl) {
        linesPerLevel = lvl * 10;
        // lvl must be at least 1, and levels from 12 up share the last entries. For example, level
        // 4 uses index 3: a 450 ms delay, a 60000 time limit and 40 lines to leave.
        int idx = lvl >= 12 ? 11 : lvl - 1;
        dropDelay = levelDropDelays[idx];
        timeLimit = levelTimeLimits[idx];
    }

    public static void spawnPiece() {
        // The queued piece becomes current with its top grid row on row 23 and its leftmost grid
        // column on column 3.
        shapeOffset = nextPiece;
        pieceCol = 3;
        pieceRow = 23;

        // the same piece type may come at most four times in a row
        int prevType = nextPiece >> 6;
        int type;
        // The outer loop always ends on its first pass; a draw equal to prevType bumps
        // repeatCount, and when that count reaches 4 the type is redrawn until it differs.
        while (true) {
            type = GameUtil.nextRandom(7);
            if (type == prevType) {
                repeatCount++;
                if (repeatCount != 4) {
                    break;
                }
                while (true) {
                    type = GameUtil.nextRandom(7);
                    if (type != prevType) {
                        break;
                    }
                }
                repeatCount = 0;
                break;
            } else {
                repeatCount = 0;
                break;
            }
        }

        int rot = GameUtil.nextRandom(4);
        // For example, type 2 with rotation 3 gives 128 | 48 = 176.
        nextPiece = (type << 6) | (rot << 4);
    }

    public static void rotateClockwise() {
        int cur = shapeOffset;
        // Adding 16 steps the rotation bits, & 48 wraps rotation 3 back to 0, and & 448 keeps the
        // type. For example, 240 (type 3, rotation 3) becomes 192.
        int rot = (cur + 16) & 48;
        int maskedType = cur & 448;
        if (fits(pieceCol, pieceRow, maskedType | rot)) {
            shapeOffset = maskedType | rot;
        }
    }

    public static void rotateCounterClockwise() {
        int cur = shapeOffset;
        // Subtracting 16 wraps rotation 0 to 3: 192 - 16 = 176, and 176 & 48 = 48.
        int rot = (cur - 16) & 48;
        int maskedType = cur & 448;
        if (fits(pieceCol, pieceRow, maskedType | rot)) {
            shapeOffset = maskedType | rot;
        }
    }

    public static void slideLeft() {
        int newCol = pieceCol - 1;
        int row = pieceRow;
        int shape = shapeOffset;
        pendingMove = 0;
        if (fits(newCol, row, shape)) {
            // Moves only if the piece could still fall one more row there, which is always allowed
            // at the spawn row; otherwise the step goes into pendingMove, and GameView applies it
            // with moveLeft just before the next drop.
            if (row == 23 || fits(newCol, row + 1, shape)) {
                pieceCol = newCol;
            } else {
                pendingMove = -1;
            }
        }
    }

    public static void slideRight() {
        int newCol = pieceCol + 1;
        int row = pieceRow;
        int shape = shapeOffset;
        pendingMove = 0;
        if (fits(newCol, row, shape)) {
            if (row == 23 || fits(newCol, row + 1, shape)) {
                pieceCol = newCol;
            } else {
                pendingMove = 1;
            }
        }
    }

    public static void moveLeft() {
        int newCol = pieceCol - 1;
        // Unlike slideLeft, this only needs room at the current row.
        if (fits(newCol, pieceRow, shapeOffset)) {
            pieceCol = newCol;
        }
    }

    public static void moveRight() {
        int newCol = pieceCol + 1;
        if (fits(newCol, pieceRow, shapeOffset)) {
            pieceCol = newCol;
        }
    }

    public static boolean dropPiece() {
        int newRow = pieceRow - 1;
        // Fails, leaving the piece in place, when the row below is blocked or below the floor.
        if (fits(pieceCol, newRow, shapeOffset)) {
            pieceRow = newRow;
            return true;
        }
        return false;
    }

    private static boolean fits(int col, int row, int shape) {
        // Walks the grid downward. boardPtr advances 4 per grid row, so subtracting 14 lands on
        // the start column one board row down: row 5, col 3 goes from 53 to 57, then to 43.
        int boardPtr = row * 10 + col;
        int shapePtr = shape;
        for (int i = 4; i != 0; i--) {
            // row never rises again once below 0, so every remaining grid row comes here, and any
            // filled cell there fails.
            if (row < 0) {
                for (int j = 4; j != 0; j--) {
                    if (shapes[shapePtr] >= 0) {
                        return false;
                    }
                    shapePtr++;
                }
                continue;
            }
            for (int j = 4; j != 0;) {
                if (shapes[shapePtr] >= 0) {
                    // The column is checked before the board is read, so empty grid cells may hang
                    // outside columns 0-9 but filled ones may not.
                    if (col < 0 || col > 9) {
                        return false;
                    }
                    if (board[boardPtr] >= 0) {
                        return false;
                    }
                }
                j--;
                boardPtr++;
                shapePtr++;
                col++;
            }
            col -= 4;
            boardPtr -= 14;
            row--;
        }
        return true;
    }

    public static void lockPiece() {
        int offset = 0;
        int width = 4;
        int col = pieceCol;
        // Clips the grid to board columns. At col -1 the first shape column is skipped (width 3);
        // at col 8 only 10 - 8 = 2 columns remain.
        if (col < 0) {
            offset = -col;
            width -= offset;
            col = 0;
        } else if (col >= 7) {
            width -= col - 6;
        }

        int boardPtr = col + pieceRow * 10;
        int shapePtr = shapeOffset + offset;
        // After writing width cells, subtracting 10 + width returns to the start column one row
        // down; padding skips the shape columns that were not written.
        int stride = 10 + width;
        int padding = 4 - width;

        for (int i = 4; i != 0; i--) {
            for (int j = width; j != 0; j--) {
                int tile;
                // Only filled cells are written, and fits has already placed them inside the
                // board.
                if ((tile = shapes[shapePtr++]) >= 0) {
                    board[boardPtr] = tile;
                }
                boardPtr++;
            }
            boardPtr -= stride;
            shapePtr += padding;
        }

        if (pieceRow > stackHeight) {
            stackHeight = pieceRow;
        }
    }

    public static int findFullRows() {
        int count = 0;
        int row = stackHeight;
        int base = row * 10;

        outer:
        while (row >= 0) {
            // Compares the row from both ends, five pairs covering all ten cells; any empty cell
            // moves the scan to the next lower row.
            int check = 5;
            int left = base;
            int right = base + 10 - 1;
            while (check != 0) {
                if (board[left] < 0 || board[right] < 0) {
                    row--;
                    base -= 10;
                    continue outer;
                }
                check--;
                left++;
                right--;
            }
            fullRowIndexes[count++] = row;
            lastFullRow = row;
            // fullRowIndexes holds four entries, so the scan stops at four.
            if (count == 4) {
                break;
            }
            row--;
            base -= 10;
        }

        linesCleared += count;
        fullRowCount = count;
        // Returns points, not a row count: for example, two rows give 246.
        return lineScores[count];
    }

    public static void clearRows() {
        int count = fullRowCount;
        int i = 0;
        int writePtr = stackHeight;

        // Runs are handled highest first, so shifting a run never moves a lower full row that is
        // still waiting to be removed.
        while (i < count) {
            writePtr--;
            int row = fullRowIndexes[i++];
            int size = 10;
            // Extends the run while the next index is the row just below; row ends on the run's
            // lowest row and size covers all of its cells.
            while (i < count && fullRowIndexes[i] == row - 1) {
                writePtr--;
                i++;
                row--;
                size += 10;
            }

            // Rows above the run, up to writePtr + 1, move down by the run's height, and then the
            // vacated top rows are blanked. For example, with stackHeight 5 and row 2 full, rows
            // 3-5 shift to 2-4, row 5 is cleared and stackHeight becomes 4.
            int cursor = (writePtr + 1) * 10;
            int from = row * 10;
            int to = from + size;
            while (from != cursor) {
                board[from] = board[to];
                from++;
                to++;
            }
            do {
                board[cursor++] = -1;
                size--;
            } while (size != 0);
        }

        // With no full rows, stackHeight stays as it was.
        stackHeight = writePtr;
    }

    public static boolean isTopBlocked() {
        // Row 20 is the first row above the 20 rows GameView draws.
        for (int i = 209; i >= 200; i--) {
            if (board[i] >= 0) {
                return true;
            }
        }
        return false;
    }

    public static int perfectClearBonus() {
        // Only row 0 is checked; the 10000 bonus is given when it is empty.
        for (int i = 9; i >= 0; i--) {
            if (board[i] >= 0) {
                return 0;
            }
        }
        return 10000;
    }
}
