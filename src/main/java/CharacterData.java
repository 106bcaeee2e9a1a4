// The 36 career characters (row 0 = the player), read from entry 0 of /cm.
// Entry 0: 36 rows x 25 columns, each an s32 little-endian. Columns: 0 name text id, 4 model type
// (index into modelIndex), 15 portrait frame (extraSprite), 16 stamina, 17 power, 18 speed, 19 rank,
// 20 wins, 21 losses, 22 boss wins, 24 gold; the others are 0. Names come from the text table.
public final class CharacterData {

   static final int COUNT = 36;
   static final int COLUMNS = 25;

   static int[][] characters;
   static byte[][] names;
   static int[] modelIndex = { 0, 1, 2, 3, 4 };

   // Called by GameCanvas once at start, after the text table is loaded and before GameController.init().
   static void load() {
      GameCanvas.loadResource("/cm");
      byte[] data = GameCanvas.resourceData;
      int pos = GameCanvas.getEntryOffset(0);
      characters = new int[COUNT][COLUMNS];
      names = new byte[COUNT][];
      for (int i = 0; i < COUNT; i++) {
         for (int j = 0; j < COLUMNS; j++) {
            characters[i][j] = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | data[pos + 3] << 24;
            pos += 4;
         }
         names[i] = GameCanvas.getText(characters[i][0]);
      }
      GameCanvas.closeResource();
   }
}
