/*
 * Keeps the game's saved data in one MIDP record store, and builds each stage's enemy list either
 * from hard-coded spawn tables or from saved bytes. The static initializer sets default record ids
 * and settings, then calls openStore. On first run openStore creates the store and seeds ten
 * records, and it then loads the sound, vibration and score values into the public fields.
 * loadStage picks the enemy set for GameCanvas.level and the day, east or night flags in
 * GameCanvas; when that part was saved, it reads the matching record and hands it to decodeActors.
 * Every public reader and writer catches and prints its own exceptions, so callers get defaults or
 * nothing rather than errors.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveData
{
  private static RecordStore recordStore;
  /**
   * Number of saved enemies per stage part, with three entries per level in the order day, east,
   * night. loadStage reads index 3*(level-1)+part, so these 15 entries cover levels 1 to 5.
   * Example: level 4 east is index 10, value 4, which matches the four enemies built for that
   * part.
   */
  public static byte[] spawnCounts;
  /**
   * Record ids, one per saved item. openStore overwrites them with the ids returned by addRecord
   * when it seeds an empty store.
   */
  private static int eastEnemiesRecordId;
  private static int dayEnemiesRecordId;
  private static int nightEnemiesRecordId;
  private static int dayTilesRecordId;
  private static int nightTilesRecordId;
  private static int eastTilesRecordId;
  private static int unlockedLevelsRecordId;
  private static int soundRecordId;
  private static int vibrationRecordId;
  private static int scoreRecordId;
  public static boolean soundOn;
  public static boolean vibrationOn;
  public static int[] highScores;
  
  static
  {
    spawnCounts = new byte[] { 4, 1, 1, 4, 3, 2, 3, 4, 3, 7, 4, 3, 8, 7, 5 };
    
    // These defaults equal the ids a fresh store hands out, because MIDP numbers records from 1 in
    // insertion order and openStore adds them in exactly this sequence. An existing store is read
    // through these values, so the two orders must stay in step.
    soundRecordId = 1;
    vibrationRecordId = 2;
    dayTilesRecordId = 3;
    nightTilesRecordId = 4;
    unlockedLevelsRecordId = 5;
    eastTilesRecordId = 6;
    scoreRecordId = 7;
    dayEnemiesRecordId = 8;
    nightEnemiesRecordId = 9;
    eastEnemiesRecordId = 10;
    
    // Fallback settings, used if the store cannot be opened or read; openStore replaces them with
    // the stored values.
    soundOn = true;
    vibrationOn = false;
    highScores = new int[] { 0, 0, 0, 0, 0 };
    
    // Runs on first use of the class, so the static readers below run after openStore has been
    // tried. If opening fails, recordStore stays null and the defaults above remain.
    try
    {
      openStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.out.println("error in initrecordSore e = " + e.toString());
    }
  }
  
  /**
   * Replaces GameCanvas.enemies with the set for the current level and part. Fresh spawns are
   * built when that part has no save; otherwise fromSave is set and the saved record is decoded
   * below. A level or part with no matching branch leaves enemies null.
   */
  public static void loadStage()
  {
    boolean fromSave = false;
    // Clearing each slot before dropping the array lets the old Enemy objects be collected before
    // the new ones are allocated and gc is requested at the end.
    if (GameCanvas.enemies != null) {
      for (int i = 0; i < GameCanvas.enemies.length; i++) {
        GameCanvas.enemies[i] = null;
      }
    }
    GameCanvas.enemies = null;
    switch (GameCanvas.level)
    {
    // Each Enemy takes x, y, difficulty, image set, range, hits, layer, changesLayer and type, in
    // the same order decodeActors uses, with image set A, B or C paired with type 0, 1 or 2. Day
    // and east enemies pass true for changesLayer and night ones pass false. Each array size here
    // equals the matching spawnCounts entry, so a saved part decodes to as many enemies as it
    // spawned with.
    case 1: 
      if (!GameCanvas.darkMode && !GameCanvas.daySaved && !GameCanvas.eastPart)
      {
        GameCanvas.enemies = new Enemy[4];
        GameCanvas.enemies[0] = new Enemy(248, 367, (byte) 1, GameCanvas.enemyImagesB, 40, (byte) 3, (byte) 1, true, (byte) 1);
        
        GameCanvas.enemies[1] = new Enemy(280, 399, (byte) 1, GameCanvas.enemyImagesA, 32, (byte) 3, (byte) 2, true, (byte) 0);
        
        GameCanvas.enemies[2] = new Enemy(584, 127, (byte) 1, GameCanvas.enemyImagesA, 16, (byte) 3, (byte) 1, true, (byte) 0);
        
        GameCanvas.enemies[3] = new Enemy(728, 111, (byte) 1, GameCanvas.enemyImagesA, 16, (byte) 3, (byte) 1, true, (byte) 0);
      }
      else if (!GameCanvas.darkMode && !GameCanvas.eastSaved && GameCanvas.eastPart)
      {
        GameCanvas.enemies = new Enemy[1];
        GameCanvas.enemies[0] = new Enemy(280, 367, (byte) 2, GameCanvas.enemyImagesB, 40, (byte) 4, (byte) 1, true, (byte) 1);
      }
      else if (GameCanvas.darkMode && !GameCanvas.nightSaved)
      {
        GameCanvas.enemies = new Enemy[1];
        GameCanvas.enemies[0] = new Enemy(232, 351, (byte) 0, GameCanvas.enemyImagesA, 48, (byte) 3, (byte) 1, false, (byte) 0);
      }
      else {
        fromSave = true;
      }
      break;
    case 2: 
      if (!GameCanvas.darkMode && !GameCanvas.daySaved && !GameCanvas.eastPart)
      {
        GameCanvas.enemies = new Enemy[4];
        GameCanvas.enemies[0] = new Enemy(264, 79, (byte) 1, GameCanvas.enemyImagesA, 32, (byte) 3, (byte) 1, true, (byte) 0);
        
        GameCanvas.enemies[1] = new Enemy(368, 127, (byte) 2, GameCanvas.enemyImagesB, 16, (byte) 4, (byte) 1, true, (byte) 1);
        
        GameCanvas.enemies[2] = new Enemy(624, 239, (byte) 2, GameCanvas.enemyImagesC, 0, (byte) 4, (byte) 1, true, (byte) 2);
        
        GameCanvas.enemies[3] = new Enemy(670, 79, (byte) 2, GameCanvas.enemyImagesB, 32, (byte) 4, (byte) 1, true, (byte) 1);
      }
      else if (!GameCanvas.darkMode && !GameCanvas.eastSaved && GameCanvas.eastPart)
      {
        GameCanvas.enemies = new Enemy[3];
        GameCanvas.enemies[0] = new Enemy(536, 367, (byte) 2, GameCanvas.enemyImagesA, 48, (byte) 4, (byte) 1, true, (byte) 0);
        
        GameCanvas.enemies[1] = new Enemy(408, 111, (byte) 2, GameCanvas.enemyImagesA, 24, (byte) 4, (byte) 1, true, (byte) 0);
        
        GameCanvas.enemies[2] = new Enemy(216, 175, (byte) 2, GameCanvas.enemyImagesA, 24, (byte) 4, (byte) 1, true, (byte) 0);
      }
      else if (GameCanvas.darkMode && !GameCanvas.nightSaved)
      {
        GameCanvas.enemies = new Enemy[2];
        GameCanvas.enemies[0] = new Enemy(312, 351, (byte) 0, GameCanvas.enemyImagesA, 16, (byte) 3, (byte) 1, false, (byte) 0);
        GameCanvas.enemies[1] = new Enemy(744, 351, (byte) 1, GameCanvas.enemyImagesA, 32, (byte) 4, (byte) 1, false, (byte) 0);
      }
      else {
        fromSave = true;
      }
      break;
    case 3: 
      if (!GameCanvas.darkMode && !GameCanvas.daySaved && !GameCanvas.eastPart)
      {
        GameCanvas.enemies = new Enemy[3];
        GameCanvas.enemies[0] = new Enemy(380, 79, (byte) 2, GameCanvas.enemyImagesB, 24, (byte) 4, (byte) 1, true, (byte) 1);
        
        GameCanvas.enemies[1] = new Enemy(516, 159, (byte) 1, GameCanvas.enemyImagesA, 16, (byte) 3, (byte) 1, true, (byte) 0);
        
        GameCanvas.enemies[2] = new Enemy(660, 191, (byte) 2, GameCanvas.enemyImagesB, 8, (byte) 3, (byte) 1, true, (byte) 1);
      }
      else if (!GameCanvas.darkMode && !GameCanvas.eastSaved && GameCanvas.eastPart)
      {
        GameCanvas.enemies = new Enemy[4];
        GameCanvas.enemies[0] = new Enemy(384, 239, (byte) 1, GameCanvas.enemyImagesC, 8, (byte) 4, (byte) 1, true, (byte) 2);
        
        GameCanvas.enemies[1] = new Enemy(304, 175, (byte) 2, GameCanvas.enemyImagesB, 16, (byte) 4, (byte) 1, true, (byte) 1);
        
        GameCanvas.enemies[2] = new Enemy(256, 271, (byte) 1, GameCanvas.enemyImagesC, 8, (byte) 3, (byte) 1, true, (byte) 2);
        
        GameCanvas.enemies[3] = new Enemy(576, 175, (byte) 2, GameCanvas.enemyImagesB, 16, (byte) 4, (byte) 1, true, (byte) 1);
      }
      else if (GameCanvas.darkMode && !GameCanvas.nightSaved)
      {
        GameCanvas.enemies = new Enemy[3];
        GameCanvas.enemies[0] = new Enemy(336, 351, (byte) 0, GameCanvas.enemyImagesA, 16, (byte) 3, (byte) 1, false, (byte) 0);
        GameCanvas.enemies[1] = new Enemy(712, 351, (byte) 1, GameCanvas.enemyImagesA, 16, (byte) 5, (byte) 1, false, (byte) 0);
        GameCanvas.enemies[2] = new Enemy(824, 351, (byte) 2, GameCanvas.enemyImagesA, 24, (byte) 4, (byte) 1, false, (byte) 0);
      }
      else {
        fromSave = true;
      }
      break;
    case 4: 
      if (!GameCanvas.darkMode && !GameCanvas.daySaved && !GameCanvas.eastPart)
      {
        GameCanvas.enemies = new Enemy[7];
        GameCanvas.enemies[0] = new Enemy(264, 191, (byte) 3, GameCanvas.enemyImagesB, 24, (byte) 3, (byte) 1, true, (byte) 1);
        
        GameCanvas.enemies[1] = new Enemy(336, 143, (byte) 1, GameCanvas.enemyImagesC, 8, (byte) 4, (byte) 1, true, (byte) 2);
        
        GameCanvas.enemies[2] = new Enemy(536, 95, (byte) 3, GameCanvas.enemyImagesB, 32, (byte) 7, (byte) 1, true, (byte) 1);
        
        GameCanvas.enemies[3] = new Enemy(568, 143, (byte) 2, GameCanvas.enemyImagesA, 16, (byte) 4, (byte) 1, true, (byte) 0);
        
        GameCanvas.enemies[4] = new Enemy(536, 239, (byte) 3, GameCanvas.enemyImagesA, 16, (byte) 4, (byte) 1, true, (byte) 0);
        
        GameCanvas.enemies[5] = new Enemy(688, 143, (byte) 2, GameCanvas.enemyImagesA, 48, (byte) 4, (byte) 1, true, (byte) 0);
        
        GameCanvas.enemies[6] = new Enemy(640, 399, (byte) 2, GameCanvas.enemyImagesB, 40, (byte) 4, (byte) 2, true, (byte) 1);
      }
      else if (!GameCanvas.darkMode && !GameCanvas.eastSaved && GameCanvas.eastPart)
      {
        GameCanvas.enemies = new Enemy[4];
        GameCanvas.enemies[0] = new Enemy(336, 79, (byte) 3, GameCanvas.enemyImagesA, 32, (byte) 3, (byte) 1, true, (byte) 0);
        
        GameCanvas.enemies[1] = new Enemy(376, 239, (byte) 2, GameCanvas.enemyImagesC, 24, (byte) 4, (byte) 1, true, (byte) 2);
        
        GameCanvas.enemies[2] = new Enemy(616, 367, (byte) 2, GameCanvas.enemyImagesA, 16, (byte) 3, (byte) 1, true, (byte) 0);
        
        GameCanvas.enemies[3] = new Enemy(288, 399, (byte) 1, GameCanvas.enemyImagesB, 32, (byte) 3, (byte) 2, true, (byte) 1);
      }
      else if (GameCanvas.darkMode && !GameCanvas.nightSaved)
      {
        GameCanvas.enemies = new Enemy[3];
        GameCanvas.enemies[0] = new Enemy(256, 351, (byte) 0, GameCanvas.enemyImagesA, 16, (byte) 3, (byte) 1, false, (byte) 0);
        GameCanvas.enemies[1] = new Enemy(456, 351, (byte) 0, GameCanvas.enemyImagesA, 32, (byte) 3, (byte) 1, false, (byte) 0);
        GameCanvas.enemies[2] = new Enemy(808, 351, (byte) 0, GameCanvas.enemyImagesA, 32, (byte) 3, (byte) 1, false, (byte) 0);
      }
      else {
        fromSave = true;
      }
      break;
    case 5: 
      if (!GameCanvas.darkMode && !GameCanvas.daySaved && !GameCanvas.eastPart)
      {
        GameCanvas.enemies = new Enemy[8];
        GameCanvas.enemies[0] = new Enemy(184, 191, (byte) 0, GameCanvas.enemyImagesC, 2, (byte) 3, (byte) 1, true, (byte) 2);
        
        GameCanvas.enemies[1] = new Enemy(248, 127, (byte) 2, GameCanvas.enemyImagesB, 16, (byte) 3, (byte) 1, true, (byte) 1);
        
        GameCanvas.enemies[2] = new Enemy(264, 239, (byte) 2, GameCanvas.enemyImagesA, 16, (byte) 4, (byte) 1, true, (byte) 0);
        
        GameCanvas.enemies[3] = new Enemy(384, 287, (byte) 1, GameCanvas.enemyImagesC, 0, (byte) 4, (byte) 1, true, (byte) 2);
        
        GameCanvas.enemies[4] = new Enemy(456, 239, (byte) 2, GameCanvas.enemyImagesA, 16, (byte) 3, (byte) 1, true, (byte) 0);
        
        GameCanvas.enemies[5] = new Enemy(552, 271, (byte) 2, GameCanvas.enemyImagesB, 32, (byte) 4, (byte) 1, true, (byte) 1);
        
        GameCanvas.enemies[6] = new Enemy(760, 111, (byte) 3, GameCanvas.enemyImagesB, 0, (byte) 4, (byte) 1, true, (byte) 1);
        
        GameCanvas.enemies[7] = new Enemy(728, 367, (byte) 2, GameCanvas.enemyImagesA, 32, (byte) 3, (byte) 1, true, (byte) 0);
      }
      else if (!GameCanvas.darkMode && !GameCanvas.eastSaved && GameCanvas.eastPart)
      {
        GameCanvas.enemies = new Enemy[7];
        GameCanvas.enemies[0] = new Enemy(240, 367, (byte) 2, GameCanvas.enemyImagesB, 32, (byte) 4, (byte) 1, true, (byte) 1);
        
        GameCanvas.enemies[1] = new Enemy(224, 239, (byte) 2, GameCanvas.enemyImagesC, 16, (byte) 3, (byte) 1, true, (byte) 2);
        
        GameCanvas.enemies[2] = new Enemy(288, 191, (byte) 1, GameCanvas.enemyImagesC, 16, (byte) 4, (byte) 1, true, (byte) 2);
        
        GameCanvas.enemies[3] = new Enemy(504, 127, (byte) 2, GameCanvas.enemyImagesC, 16, (byte) 3, (byte) 1, true, (byte) 2);
        
        GameCanvas.enemies[4] = new Enemy(616, 127, (byte) 2, GameCanvas.enemyImagesA, 8, (byte) 3, (byte) 1, true, (byte) 0);
        
        GameCanvas.enemies[5] = new Enemy(552, 191, (byte) 3, GameCanvas.enemyImagesA, 8, (byte) 4, (byte) 1, true, (byte) 0);
        
        GameCanvas.enemies[6] = new Enemy(680, 239, (byte) 2, GameCanvas.enemyImagesB, 32, (byte) 3, (byte) 1, true, (byte) 1);
      }
      else if (GameCanvas.darkMode && !GameCanvas.nightSaved)
      {
        GameCanvas.enemies = new Enemy[5];
        GameCanvas.enemies[0] = new Enemy(234, 351, (byte) 0, GameCanvas.enemyImagesA, 16, (byte) 3, (byte) 1, false, (byte) 0);
        GameCanvas.enemies[1] = new Enemy(274, 351, (byte) 0, GameCanvas.enemyImagesA, 16, (byte) 3, (byte) 1, false, (byte) 0);
        GameCanvas.enemies[2] = new Enemy(658, 351, (byte) 0, GameCanvas.enemyImagesA, 32, (byte) 3, (byte) 1, false, (byte) 0);
        GameCanvas.enemies[3] = new Enemy(728, 351, (byte) 0, GameCanvas.enemyImagesA, 16, (byte) 3, (byte) 1, false, (byte) 0);
        GameCanvas.enemies[4] = new Enemy(840, 351, (byte) 0, GameCanvas.enemyImagesA, 16, (byte) 3, (byte) 1, false, (byte) 0);
      }
      else {
        fromSave = true;
      }
      break;
    // Level 6 has only a day spawn list and no spawnCounts entries, so it never sets fromSave, and
    // any other part leaves enemies null.
    case 6: 
      if (!GameCanvas.darkMode && !GameCanvas.daySaved && !GameCanvas.eastPart)
      {
        GameCanvas.enemies = new Enemy[4];
        GameCanvas.enemies[0] = new Enemy(400, 191, (byte) 0, GameCanvas.enemyImagesC, 8, (byte) 3, (byte) 1, true, (byte) 2);
        
        GameCanvas.enemies[1] = new Enemy(496, 111, (byte) 1, GameCanvas.enemyImagesA, 8, (byte) 3, (byte) 1, true, (byte) 0);
        
        GameCanvas.enemies[2] = new Enemy(624, 271, (byte) 1, GameCanvas.enemyImagesB, 8, (byte) 3, (byte) 1, true, (byte) 1);
        
        GameCanvas.enemies[3] = new Enemy(624, 367, (byte) 2, GameCanvas.enemyImagesA, 32, (byte) 4, (byte) 1, true, (byte) 0);
      }
      break;
    default: 
      break;
    }
    // The part index (0 day, 1 east, 2 night) is added to 3*(level-1). Example: level 2 at night
    // gives 3 + 2 = 5, and spawnCounts[5] = 2, so two enemies are read from the night record.
    if (fromSave)
    {
      byte[] data = null;
      byte stageIdx = (byte)(3 * (GameCanvas.level - 1));
      if (!GameCanvas.darkMode && GameCanvas.eastSaved && GameCanvas.eastPart)
      {
        stageIdx = (byte)(stageIdx + 1);
        data = readEastEnemies();
      }
      else if (GameCanvas.darkMode && GameCanvas.nightSaved)
      {
        stageIdx = (byte)(stageIdx + 2);
        data = readNightEnemies();
      }
      else
      {
        data = readDayEnemies();
      }
      // The array is sized from spawnCounts, not from the record length, so the record must hold
      // that many 11-byte entries for decodeActors.
      GameCanvas.enemies = new Enemy[SaveData.spawnCounts[stageIdx]];
      
      // A failed read returns null, and the array then stays filled with nulls.
      if (data != null) {
        decodeActors(data, SaveData.spawnCounts[stageIdx], false);
      }
    }
    // Requests a collection so the discarded enemies and the record bytes can be freed.
    Runtime.getRuntime().gc();
  }
  
  /**
   * Fills GameCanvas.enemies[0..count-1] from count entries of 11 bytes each, so the array needs
   * at least count slots and data at least count*11 bytes. The type byte picks image set A, B or
   * C. A second pass marks enemies with no hits left as inactive and, outside dark mode, forces
   * changesLayer to true whatever the argument.
   */
  public static void decodeActors(byte[] data, byte count, boolean changesLayer)
  {
    byte type = 0;
    
    // each actor takes 11 bytes: x(2), range(2), hits, y(2), layer, difficulty, max hits, type
    for ( int i = 0; i < count * 11; i += 11)
    {
      
      // The shift binds tighter than the mask, so the sign-extended byte is shifted and then cut
      // to 16 bits; the low byte is masked to 0..255 and added. Example: bytes 0x01, 0x28 give 256
      // + 40 = 296.
      int xPos = 0xFFFF & data[(i + 0)] << 8;
      xPos += (0xFF & data[(i + 1)]);
      
      int range = 0xFFFF & data[(i + 2)] << 8;
      range += (0xFF & data[(i + 3)]);
      
      int yPos = 0xFFFF & data[(i + 5)] << 8;
      yPos += (0xFF & data[(i + 6)]);
      

      // Single-byte fields are read as signed, so stored values above 127 come back negative.
      byte hits = data[(i + 4)];
      byte layer = data[(i + 7)];
      byte difficulty = data[(i + 8)];
      byte maxHits = data[(i + 9)];
      type = data[(i + 10)];
      if (type == 0) {
        GameCanvas.enemies[(i / 11)] = new Enemy(xPos, yPos, difficulty, GameCanvas.enemyImagesA, range, hits, layer, changesLayer, type);
      }
      if (type == 1) {
        GameCanvas.enemies[(i / 11)] = new Enemy(xPos, yPos, difficulty, GameCanvas.enemyImagesB, range, hits, layer, changesLayer, type);
      }
      if (type == 2) {
        GameCanvas.enemies[(i / 11)] = new Enemy(xPos, yPos, difficulty, GameCanvas.enemyImagesC, range, hits, layer, changesLayer, type);
      }
      // maxHits is not a constructor argument, so it is assigned after the enemy is built.
      GameCanvas.enemies[(i / 11)].maxHits = maxHits;
    }
    
    for (int i = 0; i < count; i++)
    {
      // An enemy saved with zero or fewer hits stays in its slot but is marked inactive.
      if (GameCanvas.enemies[i].hits <= 0) {
        GameCanvas.enemies[i].active = false;
      }
      if (!GameCanvas.darkMode) {
        GameCanvas.enemies[i].changesLayer = true;
      }
    }
  }
  
  /**
   * Decodes big-endian 16-bit scores from the score record, one per entry of highScores. If the
   * record is missing or too short, the exception is printed and any entries not yet decoded stay
   * 0. Example: bytes 0x01, 0x2C give 300.
   */
  public static final int[] readHighScores()
  {
    int[] scores = new int[highScores.length];
    try
    {
      byte[] data = readRecord(scoreRecordId);
      for (byte i = 0; i < scores.length; i = (byte)(i + 1)) {
        scores[i] = (((data[(2 * i)] & 0xFF) << 8) | (data[(2 * i + 1)] & 0xFF));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return scores;
  }
  
  /**
   * Returns true only when the record's first byte is 1; any failure returns false.
   */
  public static final boolean readSoundFlag()
  {
    boolean flag = false;
    try
    {
      flag = readRecord(soundRecordId)[0] == 1;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return flag;
  }
  
  /**
   * Same rule as readSoundFlag: byte 1 means on, anything else or a failure means off.
   */
  public static final boolean readVibrationFlag()
  {
    boolean flag = false;
    try
    {
      flag = readRecord(vibrationRecordId)[0] == 1;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return flag;
  }
  
  /**
   * Returns the stored byte unchanged, which is 0 after first-run seeding and also 0 on failure.
   */
  public static final byte readUnlockedLevels()
  {
    byte levels = 0;
    try
    {
      levels = readRecord(unlockedLevelsRecordId)[0];
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return levels;
  }
  
  /**
   * Shared by all readers; each public caller catches the declared exception itself.
   */
  private static final byte[] readRecord(int recordId)
    throws RecordStoreException
  {
    return recordStore.getRecord(recordId);
  }
  
  /**
   * Returns the raw saved day-enemy bytes, 11 per actor, or null if the read fails. The other part
   * and tile readers below follow the same pattern.
   */
  public static final byte[] readDayEnemies()
  {
    byte[] data = null;
    try
    {
      data = readRecord(dayEnemiesRecordId);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return data;
  }
  
  public static final byte[] readEastEnemies()
  {
    byte[] data = null;
    try
    {
      data = readRecord(eastEnemiesRecordId);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return data;
  }
  
  /**
   * Tile records are seeded with one byte from byteRecord and returned unparsed; this class never
   * interprets them.
   */
  public static final byte[] readEastTiles()
  {
    byte[] data = null;
    try
    {
      data = readRecord(eastTilesRecordId);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return data;
  }
  
  public static final byte[] readDayTiles()
  {
    byte[] data = null;
    try
    {
      data = readRecord(dayTilesRecordId);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return data;
  }
  
  public static final byte[] readNightEnemies()
  {
    byte[] data = null;
    try
    {
      data = readRecord(nightEnemiesRecordId);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return data;
  }
  
  public static final byte[] readNightTiles()
  {
    byte[] data = null;
    try
    {
      data = readRecord(nightTilesRecordId);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return data;
  }
  
  /**
   * Opens or creates the store once, seeds it when empty, then loads settings and scores into the
   * static fields. A second call skips the open but re-reads those fields.
   */
  public static void openStore()
  {
    try
    {
      if (recordStore == null)
      {
        recordStore = RecordStore.openRecordStore("SuperooNY2", true);
        System.out.println("record size avalible = " + recordStore.getSizeAvailable());
      }
      // An empty store means first run. Records are added in the same order as the default ids in
      // the static block.
      if (recordStore.getNumRecords() == 0)
      {
        highScores = new int[5];
        

        // Source bytes for the one-byte records, taken by offset. Offset 1 gives 1 for sound and
        // vibration, offset 3 gives -1 for the tile records, and offset 0 gives 0 unlocked levels.
        byte[] byteRecord = { 0, 1, 1, -1 };
        



        // Ten zero bytes hold five 16-bit scores, and dataRecord is one zeroed 11-byte actor
        // entry.
        byte[] scoreBlank = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        byte[] dataRecord = new byte[11];
        
        // single-byte records taken from byteRecord at the given offset
        soundRecordId = recordStore.addRecord(byteRecord, 1, 1);
        vibrationRecordId = recordStore.addRecord(byteRecord, 1, 1);


        dayTilesRecordId = recordStore.addRecord(byteRecord, 3, 1);
        nightTilesRecordId = recordStore.addRecord(byteRecord, 3, 1);
        unlockedLevelsRecordId = recordStore.addRecord(byteRecord, 0, 1);
        eastTilesRecordId = recordStore.addRecord(byteRecord, 3, 1);
        scoreRecordId = recordStore.addRecord(scoreBlank, 0, scoreBlank.length);
        dayEnemiesRecordId = recordStore.addRecord(dataRecord, 0, dataRecord.length);
        
        nightEnemiesRecordId = recordStore.addRecord(dataRecord, 0, dataRecord.length);
        
        eastEnemiesRecordId = recordStore.addRecord(dataRecord, 0, dataRecord.length);
      }
      // Reads go by id, so this works both after seeding and for an existing store. On a fresh
      // store both flags come out true from the seeded 1 bytes.
      soundOn = readRecord(soundRecordId)[0] == 1;
      vibrationOn = readRecord(vibrationRecordId)[0] == 1;
      

      highScores = readHighScores();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Writes ten zero bytes, clearing all five stored scores; the highScores field keeps its old
   * values.
   */
  public static final void resetScores()
  {
    try
    {
      byte[] higscoresData = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
      writeRecord(scoreRecordId, higscoresData);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Inserts score into the descending list by carrying a value down: wherever the carried value
   * beats an entry, the two swap, and the last carried value drops off. Example: {500,300,100,0,0}
   * with 400 becomes {500,400,300,100,0}. A tie does not swap, so the new score lands below an
   * equal one. The highScores field is not updated.
   */
  public static final void insertScore(int score)
  {
    int tmpScore = score;
    int[] scores = readHighScores();
    for (int i = 0; i < scores.length; i++) {
      if (tmpScore > scores[i])
      {
        int swapScore = scores[i];
        scores[i] = tmpScore;
        tmpScore = swapScore;
      }
    }
    // Each score is written as two big-endian bytes, the layout readHighScores decodes, so only
    // the low 16 bits of each score are kept.
    byte[] data = new byte[scores.length * 2];
    for (int i = 0; i < scores.length; i++)
    {
      data[(2 * i)] = ((byte)(0xFF & scores[i] >> 8));
      data[(1 + 2 * i)] = ((byte)(0xFF & scores[i]));
    }
    try
    {
      writeRecord(scoreRecordId, data);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Stores 1 for on and 0 for off, matching readSoundFlag. The parameter shadows the static
   * soundOn field, which this method leaves unchanged.
   */
  public static final void saveSound(boolean soundOn)
  {
    try
    {
      byte[] data = { 0 };
      data[0] = (soundOn ? (byte)1 : 0);
      writeRecord(soundRecordId, data);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public static final void saveVibration(boolean on)
  {
    try
    {
      byte[] data = { 0 };
      data[0] = (on ? (byte)1 : 0);
      writeRecord(vibrationRecordId, data);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Writes the level byte as given, and readUnlockedLevels returns it unchanged.
   */
  public static final void saveUnlockedLevels(byte levels)
  {
    try
    {
      byte[] data = { 0 };
      data[0] = levels;
      writeRecord(unlockedLevelsRecordId, data);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * setRecord replaces the whole record, so the record's length becomes dataIn.length. Any
   * failure, including a null store or null data, is rethrown as a RecordStoreException naming the
   * record id.
   */
  private static final void writeRecord(int recordId, byte[] dataIn)
    throws RecordStoreException
  {
    try
    {
      recordStore.setRecord(recordId, dataIn, 0, dataIn.length);
    }
    catch (Exception e)
    {
      throw new RecordStoreException("error in seting recordId: " + recordId + "  dataIn = " + dataIn + " e = " + e.toString());
    }
  }
  
  /**
   * Bytes are stored as given. loadStage later decodes them with decodeActors, so they must follow
   * its 11-byte layout with as many entries as the part's spawnCounts value.
   */
  public static final void saveDayEnemies(byte[] data)
  {
    try
    {
      writeRecord(dayEnemiesRecordId, data);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public static final void saveEastEnemies(byte[] data)
  {
    try
    {
      writeRecord(eastEnemiesRecordId, data);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Tile bytes are stored unparsed, for readEastTiles to return.
   */
  public static final void saveEastTiles(byte[] data)
  {
    try
    {
      writeRecord(eastTilesRecordId, data);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public static final void saveDayTiles(byte[] data)
  {
    try
    {
      writeRecord(dayTilesRecordId, data);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public static final void saveNightEnemies(byte[] data)
  {
    try
    {
      writeRecord(nightEnemiesRecordId, data);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public static final void saveNightTiles(byte[] data)
  {
    try
    {
      writeRecord(nightTilesRecordId, data);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
