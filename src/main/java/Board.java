/**
 * Keeps the whole game state in static fields and applies its rules: choosing pieces, steering and
 * locking the falling piece, finding scoring groups and collapsing columns. Non-negative cells are
 * pieces whose value >> 3 is a color, or 7 for special pieces, and whose bit 0 marks a bonus
 * piece; negative cells are empty or marked. lockPiece and resolveMatches write the cells they
 * affect into moveLog as (index, column, row) triples. clearMarks turns each logged cell into
 * CELL_MARKED, and when the log is non-empty dropCells deletes the marked cells of each column and
 * shifts what lies above down. A call that resets logLength discards the previous log, so marking
 * must happen first.
 */
class Board {
	static final int WIDTH = 6;
	static final int HEIGHT = 12;

	/**
	 * Every value below zero counts as free space for moveLeft, moveRight and moveDown, and every
	 * value below CELL_EMPTY is removed by dropCells.
	 */
	static final int CELL_EMPTY = -1;
	// cell that dropCells() removes
	static final int CELL_MARKED = -2;

	// marks left around an exploding bomb
	static final int MARK_BOMB_D = -3;
	static final int MARK_BOMB_LD = -4;
	static final int MARK_BOMB_L = -5;
	static final int MARK_BOMB_LU = -6;
	static final int MARK_BOMB_U = -7;
	static final int MARK_BOMB_RU = -8;
	static final int MARK_BOMB_R = -9;
	static final int MARK_BOMB_RD = -10;
	/**
	 * Left by lockPiece where a double or chain piece lands; like all values below CELL_EMPTY it
	 * is removed by dropCells.
	 */
	static final int MARK_DOUBLE = -11;
	static final int MARK_CHAIN = -12;

	// special pieces
	static final int CELL_DOUBLE = 56;
	/**
	 * Each special value is 7 << 3 plus a kind from 0 to 5, e.g. CELL_BOMB 61 = 56 + 5, which
	 * lockPiece reads back with piece & 7.
	 */
	static final int CELL_CHAIN = 57;
	static final int CELL_TRAP = 58;
	static final int CELL_TRAP_BLOCK = 59;
	static final int CELL_JOKER = 60;
	static final int CELL_BOMB = 61;

	// scores
	static final int SCORE_DOUBLE = 123;
	static final int SCORE_CHAIN = 234;
	static final int SCORE_TRAP = 69;
	/**
	 * Earned per piece cleared by checkNeighbor; a trap that clears two trap blocks scores 2 *
	 * 1024 + SCORE_TRAP = 2117.
	 */
	static final int SCORE_TRAP_NEIGHBOR = 1024;
	static final int SCORE_BOMB = 567;
	/**
	 * resolveMatches scores a group as bonus pieces * 54 + plain pieces * 23 + jokers * 256.
	 */
	static final int SCORE_BONUS_PIECE = 54;
	static final int SCORE_PLAIN_PIECE = 23;
	static final int SCORE_JOKER = 256;

	// kind of a special piece (piece & 7 when piece >> 3 == TOKEN_SPECIAL)
	private static final int TOKEN_DOUBLE  = 0;
	private static final int TOKEN_CHAIN   = 1;
	// piece >> 3 of every special piece
	private static final int TOKEN_SPECIAL = 7;

	/**
	 * Indexed by setLevel with level - 1, capped at index 11, the same way as timeLimits.
	 */
	private static final int[] dropDelays = {  //1 slowest - 12 fastest
			450, 400,400,300, 300,250,250,200, 200,150,150,100
	};

	private static final int[] timeLimits = {
			45000, 43000,40000,37000, 35000, 33000,30000,27000, 25000,23000,22000,45000,
	};

	/**
	 * Number of colors for levels 1 to 7 (index level - 1); setLevel uses 7 for every higher
	 * level, so colors stay in 0 to 6 and never reach the special value 7.
	 */
	private static final int[] pieceKindTable = { 5, 5, 5, 6, 6, 6, 7 };

	public static int level;
	public static int totalScore;
	public static int matchCount;
	public static int dropDelay;
	public static int pieceKinds;
	public static int matchesPerLevel;
	public static int timeLimit;
	/**
	 * Row-major grid with index = column + row * WIDTH and row 0 at the bottom; the extra row
	 * HEIGHT is where advance() spawns pieces and lies outside the area resolveMatches searches.
	 */
	public static int[] cells = new int[WIDTH * (HEIGHT + 1)];
	/**
	 * 72 triples cover every board cell, which bounds the largest group resolveMatches can log.
	 */
	public static int[] moveLog = new int[72 * 3];
	public static int currentPiece;
	public static int column;
	public static int row;
	/**
	 * resolveMatches searches only rows 0 to highestRow; lockPiece raises it and startGame resets
	 * it to 0.
	 */
	public static int highestRow;
	/**
	 * advance() moves this into currentPiece before choosing a new one.
	 */
	public static int nextPiece;
	/**
	 * Trap blocks handed out by pickSpecial since the last trap.
	 */
	public static int trapBlockCount;
	public static int turn;
	public static int logLength;
	/**
	 * Colored piece chosen when a double (bonus piece) or chain (plain piece) lands; -1 after
	 * startGame.
	 */
	public static int pendingPiece;
	/**
	 * Set when a random roll already gave a bonus or special piece, so the next scheduled one in
	 * advance() is skipped once.
	 */
	public static boolean bonusPending;
	public static boolean specialPending;
	
	/**
	 * True for cells a search must not enter: empty or marked cells, rows above highestRow, and
	 * cells already grouped.
	 */
	private static boolean[] visited = new boolean[WIDTH * HEIGHT];
	
	/**
	 * Four ints per depth-first frame: column, row, next direction to try and cell index; each
	 * cell is pushed at most once, so 72 frames suffice.
	 */
	private static int[] searchStack = new int[4 * WIDTH * HEIGHT];
	/**
	 * Jokers taken into the group being searched, kept so a rejected group can release them.
	 */
	private static int[] pendingCells = new int[WIDTH * HEIGHT];
	private static int stackTop;
	private static int pendingCount;
	
	public static void startGame(int level) {
		Board.level = level;
		setLevel(level);

		matchCount = 0;
		totalScore = 0;
		
		for (int i = WIDTH * (HEIGHT + 1) - 1; i >= 0; i--) cells[i] = CELL_EMPTY;
		
		logLength = 0;
		turn = 0;
		trapBlockCount = 0;
		highestRow = 0;
		pendingPiece = -1;
		specialPending = false;
		bonusPending = false;
		// The first advance() only fills nextPiece while currentPiece gets a leftover value; the
		// second moves it into currentPiece and picks a fresh next piece, leaving turn at 2.
		advance();
		advance();
	}
	
	//Level
	public static void setLevel(int level) {
		matchesPerLevel = level * 10;
		int levelIndex = (level >= 12)? 11 : level - 1;
		dropDelay = dropDelays[levelIndex];
		timeLimit = timeLimits[levelIndex];
		if (levelIndex > 6) pieceKinds = 7;
		else pieceKinds = pieceKindTable[levelIndex];
	}
	
	/*new turn*/
	public static void advance() {
		turn++;
		currentPiece = nextPiece;
		
		// The new current piece starts in the spawn row HEIGHT at a random column.
		column = GameUtil.nextRandom(WIDTH);
		row = HEIGHT;
		
		//Bonus Block
		if (turn % 3 == 0) {
			if (bonusPending) {
				bonusPending = false;
			} else {
				// One in five scheduled bonuses is a double piece; otherwise a random color with
				// bit 0 set.
				if (GameUtil.nextRandom(5) == 3) {
					nextPiece = CELL_DOUBLE;
				} else {
					nextPiece = (GameUtil.nextRandom(pieceKinds) << 3) | 1;
				}
				return;
			}			
		}
		
		if (turn % 13 == 0) {
			
			if (specialPending) {
				specialPending = false;
			} else {
				pickSpecial();
				return;
			}			
		}
		
		// Rolls 17 and 18 out of 0 to 18 give a bonus; bonusPending then cancels the next
		// scheduled bonus instead of adding a second one.
		if (GameUtil.nextRandom(19) >= 17) {
			bonusPending = true;
			if (GameUtil.nextRandom(7) == 5) {
				nextPiece = CELL_DOUBLE;
			} else {
				nextPiece = (GameUtil.nextRandom(pieceKinds) << 3) | 1;
			}
		}  else if (GameUtil.nextRandom(26) == 25) {
			specialPending = true;
			pickSpecial();
		} else {
			// Bit 0 clear marks a plain piece.
			nextPiece = GameUtil.nextRandom(pieceKinds) << 3;
		}
	}
	
	/**
	 * Choice 3 normally gives a trap block and choice 4 a trap. Choice 4 also resets
	 * trapBlockCount.
	 */
	private static void pickSpecial() {
		switch (GameUtil.nextRandom(5)) {
			case 0: 
				nextPiece = CELL_CHAIN;
				break;
			case 1: 
				nextPiece = CELL_BOMB;
				break;
			case 2: 
				nextPiece = CELL_JOKER;
				break;
			case 3:	nextPiece = CELL_TRAP_BLOCK;
				trapBlockCount++;
				// From the fourth trap block since the last trap the count exceeds 3 and the case
				// falls through, so a trap is given instead and the count restarts at 0.
				if (trapBlockCount <= 3) break;
			case 4: nextPiece = CELL_TRAP;
				trapBlockCount = 0;
		}
	}

	//Column Left
	public static void moveLeft() {
		int left = column - 1;
		// Only a free cell (any negative value) on the piece's row can be entered, so pieces and
		// the side walls block the move.
		if (left >= 0 && cells[left + row * WIDTH] < 0) {
			column = left;
		}
	}
	
	//Column Right
	public static void moveRight() {
		int right = column + 1;
		if (right < WIDTH && cells[right + row * WIDTH] < 0) {
			column = right;
		}
	}
	
	//Drop Down
	public static boolean moveDown() {
		int down = row - 1;
		// False when the piece cannot fall further, either at row 0 or above a piece.
		if (down >= 0 && cells[column + down * WIDTH] < 0) {
			row = down;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Places or fires currentPiece at (column, row) and returns the points earned, or -1 while the
	 * piece is still in the spawn row; moveLog is restarted so only the cells changed here are
	 * logged.
	 */
	public static int lockPiece() {
		int r = row;
		if (r >= HEIGHT) return -1;
		int c = column;
		int idx = c + r * WIDTH;
		int piece = currentPiece;
		int result = 0;
		logLength = 0;
		
		// Special pieces carry 7 in the bits above 3, and the low three bits choose the effect.
		if ((piece >> 3) == TOKEN_SPECIAL) {
			switch (piece & 0x07) {
				case TOKEN_DOUBLE: /*Double*/
					moveLog[0] = idx;
					moveLog[1] = c;
					moveLog[2] = r;
					logLength = 3;
					cells[idx] = MARK_DOUBLE;
					result = SCORE_DOUBLE;
					// A bonus piece of a random color is held in pendingPiece; the chain case
					// below holds a plain one.
					pendingPiece = ((GameUtil.nextRandom(pieceKinds) << 3) | 1);
					
					if (r > highestRow) {
						highestRow = r;
					}
					break;
				case TOKEN_CHAIN: /*Expand */
					moveLog[0] = idx;
					moveLog[1] = c;
					moveLog[2] = r;
					logLength = 3;
					cells[idx] = MARK_CHAIN;
					result = SCORE_CHAIN;
					pendingPiece = (GameUtil.nextRandom(pieceKinds) << 3);
					
					if (r > highestRow) {
						highestRow = r;
					}
					break;
				case 2: /*Trap 3x3 */
				case 3: { //Trap3x3
					// A trap clears neighboring trap blocks, and a trap block clears neighboring
					// traps.
					int trapVal = piece == CELL_TRAP ? CELL_TRAP_BLOCK : CELL_TRAP;
					
					// Seven neighbors are checked: the three in each side column and the one
					// below; the cell above is not among them.
					result += checkNeighbor(c - 1, r + 1, idx - 1 + WIDTH, trapVal);
					result += checkNeighbor(c - 1, r,  idx - 1, trapVal);
					result += checkNeighbor(c - 1, r - 1, idx - 1 - WIDTH, trapVal);
					result += checkNeighbor(c,    r - 1,  idx - WIDTH, trapVal);
					
					result += checkNeighbor(c + 1, r + 1, idx + 1 + WIDTH, trapVal);
					result += checkNeighbor(c + 1, r,  idx + 1, trapVal);
					result += checkNeighbor(c + 1, r - 1, idx + 1 - WIDTH, trapVal);
					
					// A trap block that cleared nothing stays as an obstacle; a trap, or a trap
					// block that cleared something, removes itself and adds SCORE_TRAP, e.g. a
					// trap block beside one trap gives 1024 + 69 = 1093.
					if (result == 0 && piece == CELL_TRAP_BLOCK) {
						cells[idx] = piece;
						if (r > highestRow) {
							highestRow = r;
						}						
					} else {
						result += SCORE_TRAP;
						markCell(c, r, idx, CELL_MARKED);
					}
					break;
				}
				case 5: /*Bomb 3x3*/
					// Each of the eight surrounding cells gets its direction mark whatever it
					// holds, empty cells included, and the bomb's own cell is marked too; cells
					// off the board are skipped.
					markCell(c, r - 1, idx - WIDTH, MARK_BOMB_D);
					markCell(c - 1, r - 1, idx - 1 - WIDTH, MARK_BOMB_LD);
					markCell(c - 1, r, idx - 1, MARK_BOMB_L);
					markCell(c - 1, r + 1, idx - 1 + WIDTH, MARK_BOMB_LU);
					markCell(c, r + 1, idx + WIDTH, MARK_BOMB_U);
					markCell(c + 1, r + 1, idx + 1 + WIDTH, MARK_BOMB_RU);
					markCell(c + 1, r, idx + 1, MARK_BOMB_R);
					markCell(c + 1, r - 1, idx + 1 - WIDTH, MARK_BOMB_RD);
					markCell(c, r, idx, CELL_MARKED);
					result = SCORE_BOMB;
					break;
				case 4: /*Joker*/
					// A joker stays on the board like a colored piece so resolveMatches can add it
					// to a group.
					cells[idx] = currentPiece;
					
					if (r > highestRow) {
						highestRow = r;
					}
					break;
				default:
			}
		} else {
			cells[idx] = piece;
			if (r > highestRow) {
				highestRow = r;
			}			
		}
		
		return result;
	}
	
	/**
	 * Bounds are tested before cells is read, so callers may pass indexes computed for positions
	 * off the board; a matching cell is logged and set to CELL_MARKED.
	 */
	public static int checkNeighbor(int col, int row, int cellIndex, int target) {
		if (col >= 0 && col < WIDTH && row >= 0 && row < HEIGHT && cells[cellIndex] == target) {
			moveLog[logLength] = cellIndex;
			moveLog[logLength + 1] = col;
			moveLog[logLength + 2] = row;
			logLength += 3;
			cells[cellIndex] = CELL_MARKED;
			return SCORE_TRAP_NEIGHBOR; /*Trap Score +1024 */
		}
		return 0;
	}
	
	/**
	 * Same bounds rule as checkNeighbor, but writes value whatever the cell holds.
	 */
	private static void markCell(int col, int row, int cellIndex, int value) {
		if (col >= 0 && col < WIDTH && row >= 0 && row < HEIGHT) {
			moveLog[logLength] = cellIndex;
			moveLog[logLength + 1] = col;
			moveLog[logLength + 2] = row;
			logLength += 3;
			cells[cellIndex] = value;
		}
	}
	
	/**
	 * Scans from highestRow down and right to left for groups of same-colored pieces connected in
	 * any of eight directions, jokers joining any color; the first group with at least two bonus
	 * pieces is scored and left listed in moveLog. Returns 0 with an empty log when none
	 * qualifies. Example: two bonus pieces, one plain and one joker score 108 + 23 + 256 = 387.
	 */
	public static int resolveMatches() {
		int top = highestRow, i = WIDTH * (top + 1);
		// Cells above highestRow start as visited so the search never enters them.
		for (int j = WIDTH * HEIGHT - 1; j >= i; j--) visited[j] = true;
		// Empty and marked cells are negative and start visited; jokers and other specials are
		// non-negative and start unvisited.
		for (int j = i - 1; j >= 0; j--) visited[j] = (cells[j] < 0);
		
		for (int row = top; row >= 0; row--) {
			for (int c = WIDTH - 1; c >= 0; c--) {
				// i counts down from the end of row top in step with row and c, so j is the index
				// of (c, row).
				int j = --i;
				if (!visited[j]) {					
					int piece = cells[j];
					int color;
					// Special pieces never start a group and stay unvisited, so a joker can still
					// join one started later from a colored piece.
					if ((color = (piece >> 3)) == TOKEN_SPECIAL) continue;
					visited[j] = true;
					// Bit 0 of the starting piece decides which count it opens.
					int bonusCount = (piece & 1) != 0 ? 1 : 0;
					int plainCount = (piece & 1) == 0 ? 1 : 0;
					
					pendingCount = 0;
					stackTop = 0;
					int col = c, r = row;
					searchStack[stackTop + 0] = c;
					searchStack[stackTop + 1] = row;
					searchStack[stackTop + 2] = 8;
					searchStack[stackTop + 3] = j;
					// dir counts down from 8; switch(dir--) tries the direction named by the case
					// and leaves dir at the next one to try.
					int dir = 8, ci = j;
					
					moveLog[0] = j;
					moveLog[1] = c;
					moveLog[2] = row;
					logLength = 3;
					
					// depth-first search; a direction that is off the board falls through to the next one
					while (true) {
						// At dir 0 every direction of this frame is done and the frame is popped
						// below.
						if (dir != 0) {
							switch (dir--) {
								case 1: // Up
									if (r < top) {
										int nextIdx = ci + WIDTH;
										int nextPiece;
										if (!visited[nextIdx] && ((nextPiece = cells[nextIdx]) == CELL_JOKER || (nextPiece >> 3) == color)) {
											visited[nextIdx] = true;
											if (nextPiece == CELL_JOKER) {
												pendingCells[pendingCount++] = nextIdx;
											} else if ((nextPiece & 1) != 0) {
												bonusCount++;
											} else {
												plainCount++;
											}
											// push
											searchStack[stackTop + 2] = dir;
											stackTop += 4;
											searchStack[stackTop] = col;
											searchStack[stackTop + 1] = ++r;
											searchStack[stackTop + 2] = dir = 8;
											searchStack[stackTop + 3] = ci = nextIdx;
											
											//match cell
											moveLog[logLength] = ci;
											moveLog[logLength + 1] = col;
											moveLog[logLength + 2] = r;
											logLength += 3;
										}
										continue;
									}
								case 2: // Down
									if (r > 0) {
										int nextIdx = ci - WIDTH;
										int nextPiece;
										if (!visited[nextIdx] && ((nextPiece = cells[nextIdx]) == CELL_JOKER || (nextPiece >> 3) == color)) {
											visited[nextIdx] = true;
											if (nextPiece == CELL_JOKER) {
												pendingCells[pendingCount++] = nextIdx;
											} else if ((nextPiece & 1) != 0) {
												bonusCount++;
											} else {
												plainCount++;
											}
											searchStack[stackTop + 2] = dir;
											stackTop += 4;
											searchStack[stackTop] = col;
											searchStack[stackTop + 1] = --r;
											searchStack[stackTop + 2] = dir = 8;
											searchStack[stackTop + 3] = ci = nextIdx;
											moveLog[logLength] = ci;
											moveLog[logLength + 1] = col;
											moveLog[logLength + 2] = r;
											logLength += 3;
										}
										continue;
									}
								case 3: // Right
									if (col < WIDTH - 1) {
										int nextIdx = ci + 1;
										int nextPiece;
										if (!visited[nextIdx] && ((nextPiece = cells[nextIdx]) == CELL_JOKER || (nextPiece >> 3) == color)) {
											visited[nextIdx] = true;
											if (nextPiece == CELL_JOKER) {
												pendingCells[pendingCount++] = nextIdx;
											} else if ((nextPiece & 1) != 0) {
												bonusCount++;
											} else {
												plainCount++;
											}
											searchStack[stackTop + 2] = dir;
											stackTop += 4;
											searchStack[stackTop] = ++col;
											searchStack[stackTop + 1] = r;
											searchStack[stackTop + 2] = dir = 8;
											searchStack[stackTop + 3] = ci = nextIdx;
											moveLog[logLength] = ci;
											moveLog[logLength + 1] = col;
											moveLog[logLength + 2] = r;
											logLength += 3;
										}
										continue;
									}
								case 4: // Left
									if (col > 0) {
										int nextIdx = ci - 1;
										int nextPiece;
										if (!visited[nextIdx] && ((nextPiece = cells[nextIdx]) == CELL_JOKER || (nextPiece >> 3) == color)) {
											visited[nextIdx] = true;
											if (nextPiece == CELL_JOKER) {
												pendingCells[pendingCount++] = nextIdx;
											} else if ((nextPiece & 1) != 0) {
												bonusCount++;
											} else {
												plainCount++;
											}
											searchStack[stackTop + 2] = dir;
											stackTop += 4;
											searchStack[stackTop] = --col;
											searchStack[stackTop + 1] = r;
											searchStack[stackTop + 2] = dir = 8;
											searchStack[stackTop + 3] = ci = nextIdx;
											moveLog[logLength] = ci;
											moveLog[logLength + 1] = col;
											moveLog[logLength + 2] = r;
											logLength += 3;
										}
										continue;
									}
								case 5: // Right Up
									if (col < WIDTH - 1 && r < top) {
										int nextIdx = ci + 1 + WIDTH;
										int nextPiece;
										if (!visited[nextIdx] && ((nextPiece = cells[nextIdx]) == CELL_JOKER || (nextPiece >> 3) == color)) {
											visited[nextIdx] = true;
											if (nextPiece == CELL_JOKER) {
												pendingCells[pendingCount++] = nextIdx;
											} else if ((nextPiece & 1) != 0) {
												bonusCount++;
											} else {
												plainCount++;
											}
											searchStack[stackTop + 2] = dir;
											stackTop += 4;
											searchStack[stackTop] = ++col;
											searchStack[stackTop + 1] = ++r;
											searchStack[stackTop + 2] = dir = 8;
											searchStack[stackTop + 3] = ci = nextIdx;
											moveLog[logLength] = ci;
											moveLog[logLength + 1] = col;
											moveLog[logLength + 2] = r;
											logLength += 3;
										}
										continue;
									}
								case 6: // Left Down
									if (col > 0 && r > 0) {
										int nextIdx = ci - 1 - WIDTH;
										int nextPiece;
										if (!visited[nextIdx] && ((nextPiece = cells[nextIdx]) == CELL_JOKER || (nextPiece >> 3) == color)) {
											visited[nextIdx] = true;
											if (nextPiece == CELL_JOKER) {
												pendingCells[pendingCount++] = nextIdx;
											} else if ((nextPiece & 1) != 0) {
												bonusCount++;
											} else {
												plainCount++;
											}
											searchStack[stackTop + 2] = dir;
											stackTop += 4;
											searchStack[stackTop] = --col;
											searchStack[stackTop + 1] = --r;
											searchStack[stackTop + 2] = dir = 8;
											searchStack[stackTop + 3] = ci = nextIdx;
											moveLog[logLength] = ci;
											moveLog[logLength + 1] = col;
											moveLog[logLength + 2] = r;
											logLength += 3;
										}
										continue;
									}
								case 7: // Right Down
									if (col < WIDTH - 1 && r > 0) {
										int nextIdx = ci + 1 - WIDTH;
										int nextPiece;
										if (!visited[nextIdx] && ((nextPiece = cells[nextIdx]) == CELL_JOKER || (nextPiece >> 3) == color)) {
											visited[nextIdx] = true;
											if (nextPiece == CELL_JOKER) {
												pendingCells[pendingCount++] = nextIdx;
											} else if ((nextPiece & 1) != 0) {
												bonusCount++;
											} else {
												plainCount++;
											}
											searchStack[stackTop + 2] = dir;
											stackTop += 4;
											searchStack[stackTop] = ++col;
											searchStack[stackTop + 1] = --r;
											searchStack[stackTop + 2] = dir = 8;
											searchStack[stackTop + 3] = ci = nextIdx;
											moveLog[logLength] = ci;
											moveLog[logLength + 1] = col;
											moveLog[logLength + 2] = r;
											logLength += 3;
										}
										continue;
									}
									break;
								case 8: // Left Up
									break;
								default:
									continue;
							}
							if (col > 0 && r < top) {
								int nextIdx = ci - 1 + WIDTH;
								int nextPiece;
								if (!visited[nextIdx] && ((nextPiece = cells[nextIdx]) == CELL_JOKER || (nextPiece >> 3) == color)) {
									visited[nextIdx] = true;
									if (nextPiece == CELL_JOKER) {
										pendingCells[pendingCount++] = nextIdx;
									} else if ((nextPiece & 1) != 0) {
										bonusCount++;
									} else {
										plainCount++;
									}
									searchStack[stackTop + 2] = dir;
									stackTop += 4;
									searchStack[stackTop] = --col;
									searchStack[stackTop + 1] = ++r;
									searchStack[stackTop + 2] = dir = 8;
									searchStack[stackTop + 3] = ci = nextIdx;
									moveLog[logLength] = ci;
									moveLog[logLength + 1] = col;
									moveLog[logLength + 2] = r;
									logLength += 3;
								}
							}
							continue;
						}
						
						// Popping past the root frame means the whole group has been found.
						if ((stackTop -= 4) < 0) {
							// bonusCount includes the starting piece when it is a bonus piece.
							if (bonusCount >= 2) {
								matchCount++;
								return bonusCount * SCORE_BONUS_PIECE + plainCount * SCORE_PLAIN_PIECE + pendingCount * SCORE_JOKER;
							}
							// release the jokers for other groups
							while (--pendingCount >= 0) 
								visited[pendingCells[pendingCount]] = false;
							// Colored cells of a rejected group stay visited, so the outer scan
							// does not start from them again.
							break;
						}
						col = searchStack[stackTop + 0];
						r = searchStack[stackTop + 1];
						dir = searchStack[stackTop + 2];
						ci = searchStack[stackTop + 3];
					}
				}
			}
		}
		// Reached only when no group qualified; the empty log makes dropCells do nothing.
		logLength = 0;
		return 0;
	}
	
	/**
	 * Turns every cell logged by the last lockPiece or resolveMatches into CELL_MARKED, so a
	 * matched group, which still holds its pieces, becomes removable by dropCells.
	 */
	public static void clearMarks() {
		for (int k = logLength - 3; k >= 0; k -= 3) {
			cells[moveLog[k]] = CELL_MARKED;
		}
	}
	
	//Drop Turn
	public static void dropCells() {
		if (logLength == 0) return;
		
		for (int col = WIDTH - 1; col >= 0; col--) {
			// Each column is scanned from the top board row down; dropRow is the cell being
			// examined.
			int dropRow = col + WIDTH * (HEIGHT - 1);
			
			D:
			while (true) {
				// The first mark met going down is the top of a run of marks; the loop below looks
				// for the first non-mark cell under it.
				if (cells[dropRow] < CELL_EMPTY) {
					// shift the cells above down over the marked run
					int i = dropRow, k = dropRow + WIDTH;
					boolean merged = false;
					
					if (i != col) {
						do {
							i -= WIDTH;
							if (cells[i] >= CELL_EMPTY) {
								// Scanning resumes one row under that non-mark cell, and i steps
								// back up to the lowest mark of the run.
								dropRow = i - WIDTH;
								merged = true;
								i += WIDTH;
								break;
							}
						} while (i != col);
						
						// A run that reaches row 0 ends the scan of this column after the shift.
						if (!merged) dropRow = -1;
					} else {
						dropRow = -1;
					}
					
					// Copies the cells above the run down, starting at the run's lowest cell,
					// until an empty cell has been copied. Example: piece A at row 0, marks at
					// rows 1 and 2, piece B at row 3: B moves to row 1, row 2 gets the empty cell
					// from row 4, and A stays.
					for (; k < WIDTH * HEIGHT; i += WIDTH, k += WIDTH) {
						if ((cells[i] = cells[k]) == CELL_EMPTY) break;
					}
					
					if (k >= WIDTH * HEIGHT) {
						cells[i] = CELL_EMPTY;
					}
					
					// Empties every board cell above the shifted stack.
					do {
						i += WIDTH;
						if (i < WIDTH * HEIGHT || cells[i] != CELL_EMPTY) {
							cells[i] = CELL_EMPTY;
							continue;
						}
						break;
					} while (true);
					
					// Keep scanning below the run for further marks in the same column.
					if (dropRow >= col) continue D;
				} else if (dropRow != col) {
					dropRow -= WIDTH;
					continue;
				}				
				break D;
			}
		}
	}
	
	// check overflow
	public static boolean topRowOccupied() {
		// Checks only the spawn row above the board for a piece (a non-negative value).
		for (int i = WIDTH * (HEIGHT + 1) - 1; i >= WIDTH * HEIGHT; i--) 
			if (cells[i] >= 0) return true;
		return false;
	}
	
	// bonus when the bottom row is empty
	public static int bonusScore() {
		// Marks and empty cells are negative, so only pieces in row 0 withhold the 10000 bonus.
		for (int i = WIDTH - 1; i >= 0; i--) if (cells[i] >= 0) return 0;
		return 10000;
	}

}
