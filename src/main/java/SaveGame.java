/*
 * Keeps the settings, four score tables and a game that can be resumed in the "CreepIs" record
 * store, as little-endian byte records. load() opens the store and reads every record into a
 * shared 273-byte buffer. It tells records apart by their length, copies the fields into static
 * game state and deletes each record it reads. save() depends on the store that load() left open:
 * it writes a new set of records from the same buffer and then closes the store. Three-byte values
 * go through readUnsigned24 and writeUnsigned24, and score tables go through readIntArray and
 * writeIntArray.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class SaveGame {
   /**
    * Opened by load() and kept open until save(); a failed load sets it to null, and then save()
    * does nothing.
    */
   private static RecordStore recordStore;
   /**
    * Scratch space shared by every read and write helper; 273 bytes holds the largest record, the
    * save with the 240-cell board.
    */
   private static byte[] buffer;

   public static boolean load() { //Loads game data
      try {
         recordStore = RecordStore.openRecordStore("CreepIs", true);
         RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
         // An empty store returns false but leaves recordStore open, so save() can still write the
         // first records.
         if (enumeration.numRecords() == 0) {
            return false;
         }
         buffer = new byte[273];
         while (enumeration.hasNextElement()) {
            int recordId = enumeration.nextRecordId();
            int length;
            // The record kind is chosen by length alone: 3 bytes is settings, 80 is scores, and
            // anything else is a game save (111 bytes for the Board modes, 273 for the other).
            // Records can therefore come back in any order.
            if ((length = recordStore.getRecord(recordId, buffer, 0)) == 3) {
               GameCanvas.language = buffer[0];
               GameCanvas.musicOn = buffer[1] != 0;
               GameCanvas.canContinue = buffer[2] != 0;
            } else if (length == 80) {
               readIntArray(GameCanvas.matchScores, 0);
               readIntArray(GameCanvas.timedMatchScores, 20);
               readIntArray(GameCanvas.dropScores, 40);
               readIntArray(GameCanvas.timedDropScores, 60);
            } else {
               int i = 1;
               // Byte 0 picks the layout: modes below 2 use Board with a 78-cell grid, and the
               // rest use GameBoard with 240 cells.
               if ((GameCanvas.modeIndex = buffer[0]) < 2) {
                  GameScreen.timeLeft = readUnsigned24(i);
                  i += 3;
                  Board.level = buffer[i++];
                  Board.totalScore = readUnsigned24(i);
                  i += 3;
                  Board.matchCount = readUnsigned24(i);
                  i += 3;
                  Board.dropDelay = readUnsigned24(i);
                  i += 3;
                  Board.pieceKinds = buffer[i++];
                  Board.matchesPerLevel = readUnsigned24(i);
                  i += 3;
                  Board.timeLimit = readUnsigned24(i);
                  i += 3;
                  Board.currentPiece = buffer[i++];
                  Board.column = buffer[i++];
                  Board.row = buffer[i++];
                  Board.highestRow = buffer[i++];
                  Board.nextPiece = buffer[i++];
                  Board.trapBlockCount = buffer[i++];
                  Board.turn = readUnsigned24(i);
                  i += 3;
                  Board.pendingPiece = buffer[i++];
                  Board.bonusPending = buffer[i++] != 0;
                  Board.specialPending = buffer[i++] != 0;
                  for (int cell = 0; cell < 78; cell++) {
                     Board.cells[cell] = buffer[i++];
                  }
               } else {
                  GameView.timeLeft = readUnsigned24(i);
                  i += 3;
                  GameView.rowsToRefill = buffer[i++];
                  GameBoard.level = buffer[i++];
                  GameBoard.score = readUnsigned24(i);
                  i += 3;
                  GameBoard.linesCleared = readUnsigned24(i);
                  i += 3;
                  GameBoard.dropDelay = readUnsigned24(i);
                  i += 3;
                  GameBoard.linesPerLevel = readUnsigned24(i);
                  i += 3;
                  GameBoard.timeLimit = readUnsigned24(i);
                  i += 3;
                  GameBoard.shapeOffset = readUnsigned24(i);
                  i += 3;
                  GameBoard.pieceCol = buffer[i++];
                  GameBoard.pieceRow = buffer[i++];
                  GameBoard.stackHeight = buffer[i++];
                  GameBoard.nextPiece = readUnsigned24(i);
                  i += 3;
                  GameBoard.repeatCount = buffer[i++];
                  GameBoard.pendingMove = buffer[i++];
                  GameBoard.lastFullRow = buffer[i++];
                  for (int cell = 0; cell < 240; cell++) {
                     GameBoard.board[cell] = buffer[i++];
                  }
               }
            }
            // Each record is removed once it has been read, so the next save() adds a complete new
            // set instead of piling copies beside the old records.
            recordStore.deleteRecord(recordId);
         }
         buffer = null;
         return true;
      } catch (Exception e) {
         // Any exception from opening, reading or deleting leaves recordStore null, so a later
         // save() skips writing.
         recordStore = null;
         return false;
      }
   }

   public static void save() { //Saves game data
      if (recordStore != null) {
         try {
            buffer = new byte[273];
            buffer[0] = (byte) GameCanvas.language;
            buffer[1] = (byte) (GameCanvas.musicOn ? 1 : 0);
            buffer[2] = (byte) (GameCanvas.canContinue ? 1 : 0);
            // The buffer is reused: the score tables below overwrite bytes 0-2 after this record
            // has been added.
            recordStore.addRecord(buffer, 0, 3);
            writeIntArray(GameCanvas.matchScores, 0);
            writeIntArray(GameCanvas.timedMatchScores, 20);
            writeIntArray(GameCanvas.dropScores, 40);
            writeIntArray(GameCanvas.timedDropScores, 60);
            recordStore.addRecord(buffer, 0, 80);
            // The game record is written only when a game can be resumed; otherwise the next
            // load() finds just the two other records.
            if (GameCanvas.canContinue) {
               int offset;
               // offset holds the mode byte only for this comparison and is reset to 4 after the
               // 3-byte time field.
               if ((offset = buffer[0] = (byte) GameCanvas.modeIndex) < 2) {
                  writeUnsigned24(GameScreen.timeLeft, 1);
                  offset = 4;
                  buffer[offset] = (byte) Board.level;
                  writeUnsigned24(Board.totalScore, ++offset);
                  offset += 3;
                  writeUnsigned24(Board.matchCount, offset);
                  offset += 3;
                  writeUnsigned24(Board.dropDelay, offset);
                  offset += 3;
                  buffer[offset] = (byte) Board.pieceKinds;
                  writeUnsigned24(Board.matchesPerLevel, ++offset);
                  offset += 3;
                  writeUnsigned24(Board.timeLimit, offset);
                  offset += 3;
                  buffer[offset] = (byte) Board.currentPiece;
                  ++offset;
                  buffer[offset] = (byte) Board.column;
                  ++offset;
                  buffer[offset] = (byte) Board.row;
                  ++offset;
                  buffer[offset] = (byte) Board.highestRow;
                  ++offset;
                  buffer[offset] = (byte) Board.nextPiece;
                  ++offset;
                  buffer[offset] = (byte) Board.trapBlockCount;
                  writeUnsigned24(Board.turn, ++offset);
                  offset += 3;
                  buffer[offset] = (byte) Board.pendingPiece;
                  ++offset;
                  buffer[offset] = (byte) (Board.bonusPending ? 1 : 0);
                  ++offset;
                  buffer[offset] = (byte) (Board.specialPending ? 1 : 0);

                  // offset points at the last field written, so it is incremented before each
                  // cell. After 78 cells it is 110, which gives a 111-byte record.
                  for (int cell = 0; cell < 78; cell++) {
                     ++offset;
                     buffer[offset] = (byte) Board.cells[cell];
                  }
               } else {
                  writeUnsigned24(GameView.timeLeft, 1);
                  offset = 4;
                  buffer[offset] = (byte) GameView.rowsToRefill;
                  ++offset;
                  buffer[offset] = (byte) GameBoard.level;
                  writeUnsigned24(GameBoard.score, ++offset);
                  offset += 3;
                  writeUnsigned24(GameBoard.linesCleared, offset);
                  offset += 3;
                  writeUnsigned24(GameBoard.dropDelay, offset);
                  offset += 3;
                  writeUnsigned24(GameBoard.linesPerLevel, offset);
                  offset += 3;
                  writeUnsigned24(GameBoard.timeLimit, offset);
                  offset += 3;
                  writeUnsigned24(GameBoard.shapeOffset, offset);
                  offset += 3;
                  buffer[offset] = (byte) GameBoard.pieceCol;
                  ++offset;
                  buffer[offset] = (byte) GameBoard.pieceRow;
                  ++offset;
                  buffer[offset] = (byte) GameBoard.stackHeight;
                  writeUnsigned24(GameBoard.nextPiece, ++offset);
                  offset += 3;
                  buffer[offset] = (byte) GameBoard.repeatCount;
                  ++offset;
                  buffer[offset] = (byte) GameBoard.pendingMove;
                  ++offset;
                  buffer[offset] = (byte) GameBoard.lastFullRow;

                  // Cells fill bytes 33 to 272, so offset ends at 272 and the record is 273 bytes,
                  // the whole buffer.
                  for (int cell = 0; cell < 240; cell++) {
                     ++offset;
                     buffer[offset] = (byte) GameBoard.board[cell];
                  }
               }
               recordStore.addRecord(buffer, 0, offset + 1);
            }

            // The store opened by load() is closed here, or in the catch when a write fails.
            recordStore.closeRecordStore();
            buffer = null;
         } catch (Exception e) {
            // A close is still attempted after a failed write, and any error from that close is
            // ignored.
            try { recordStore.closeRecordStore(); } catch (Exception x) {}
         }
      }
   }

   /**
    * Each pass of the loop fills two entries from 4 bytes. The even index gets one sign-extended
    * byte and the next index gets an unsigned 24-bit little-endian value. So 10 entries take 20
    * bytes, and the four tables fill the 80-byte record.
    */
   private static void readIntArray(int[] dest, int offset) { //We read an int array from the buffer
      int index = 0;
      while (index < 10) {
         dest[index++] = buffer[offset];
         dest[index] = buffer[offset + 1] & 255;
         dest[index] |= (buffer[offset + 2] & 0xFF) << 8;
         dest[index] |= (buffer[offset + 3] & 0xFF) << 16;
         index++;
         offset += 4;
      }
   }

   /**
    * Mirrors readIntArray: even entries keep only their low byte and odd entries their low 24
    * bits, so 70000 is stored as 0x70, 0x11, 0x01.
    */
   private static void writeIntArray(int[] source, int offset) { //We write an int array to the buffer
      int index = 0;
      while (index < 10) {
         buffer[offset] = (byte) source[index++];
         buffer[offset + 1] = (byte) source[index];
         buffer[offset + 2] = (byte) (source[index] >> 8);
         buffer[offset + 3] = (byte) (source[index] >> 16);
         index++;
         offset += 4;
      }
   }

   /**
    * Little-endian and always between 0 and 16777215: the bytes 0x70, 0x11, 0x01 give 112 + 4352 +
    * 65536 = 70000.
    */
   private static int readUnsigned24(int i) {
      return buffer[i] & 0xFF | (buffer[i + 1] & 0xFF) << 8 | (buffer[i + 2] & 0xFF) << 16;
   }

   /**
    * Stores the low 24 bits of r at i..i+2, so a negative value such as -1 reads back as 16777215.
    */
   private static void writeUnsigned24(int r, int i) {
      buffer[i] = (byte) r;
      buffer[i + 1] = (byte) (r >> 8);
      buffer[i + 2] = (byte) (r >> 16);
   }
}
