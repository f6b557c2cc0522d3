/**
 * Loads one language's offset table and string bytes; glyphAt and measureText then read strings at
 * those offsets, so loadLanguage must run first.
 */
class TextResources {
   private static final String[] PATHS = new String[]{"/index_en.data", "/text_en.data", "/index_fr.data", "/text_fr.data", "/index_de.data", "/text_de.data"};
   public static int[] glyphOffsets = new int[91];
   public static byte[] textData;

   public static void loadLanguage(int lang) { //Loads the index and text data for the selected language
      GameUtil.loadShorts(glyphOffsets, PATHS[lang <<= 1]);
      textData = null;
      // Entry 0 of the index is the size of the text data.
      textData = new byte[glyphOffsets[0]];
      GameUtil.loadBytes(textData, PATHS[lang + 1]);
   }

   public static int glyphAt(int offset) {
      return textData[glyphOffsets[offset]];
   }

   public static int measureText(int offset) { //We get the width for the selected string
      int count = glyphOffsets[offset];
      int width = 0;

      int i;
      // A string's first byte is its length. Spaces add 7 and other bytes add 10, so "A B" is 27
      // wide.
      for (i = textData[count++]; i != 0; --i) {
         if (textData[count++] == 32) {
            width += 7;
         } else {
            width += 10;
         }
      }

      return width;
   }
}
