/*
 * Runs a 128×128 MIDP game on a GameCanvas. run() initialises resources once, then loops with
 * frames of at least 50 ms: it turns key events into per-frame bits, calls the update routine for
 * the current gameState and repaints, and paint() picks the matching draw routine. Nearly all
 * state is static and is shared by the update routines, the draw routines and the script
 * interpreter runScript, which reads 16-bit words and changes registers, game state, levels,
 * messages and character placement. Level changes go through loading state 7: callers set
 * nextState and nextLevel, and the loop swaps the level before entering nextState. Characters and
 * a wandering figure walk a node graph one edge at a time using findNextNode, registers are saved
 * to a record store and restored from it, and three minigames share the minigame fields.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores the single instance in instance, so the static helpers can reach its
 * members such as readString, itemSheet and the tile grid; all other shared state is static.
 */
public final class Game
  extends GameCanvas
  implements Runnable
{
  /**
   * Stack heights of the three columns in the column minigame; updateColumns keeps each between 1
   * and 8, and drawColumns draws one block per unit.
   */
  public static short[] columnHeights;
  /**
   * Size of the three parallel message arrays; addMessage drops any message queued once
   * messageCount reaches it.
   */
  public static int messageCapacity;
  /**
   * Read position of runScript inside script, pointing at the current opcode or at the argument
   * just read.
   */
  public static short scriptPos;
  /**
   * Whole script program as 16-bit words read by loadScript; each entry begins at a word equal to
   * 10000.
   */
  public static short[] script;
  /**
   * Word position of each 10000 marker, in order, rebuilt by resetRegisters; runScript and opcode
   * 4 use an entry number as the index.
   */
  public static short[] scriptEntries;
  /**
   * Set by hideNotify and cleared by showNotify; while it is set, run() skips all updating and
   * repainting.
   */
  public static boolean hidden;
  public static boolean started;
  /**
   * Handed to level.draw; it is set by showNotify and on each level swap, and paint clears it once
   * frameCount passes 1.
   */
  public static boolean redrawAll;
  /**
   * 128×128 image copied to the screen at the start of every paint; drawLoading fills it.
   */
  public static Image backBuffer;
  public static boolean characterMenuOpen;
  /**
   * Index 0–3 into the per-character arrays: the character that walks, that is saved as the
   * current one and whose icon the HUD shows.
   */
  public static int activeCharacter;
  /**
   * 1 while the active character walks an edge, 0 while it stands on a node.
   */
  public static int moveState;
  /**
   * Index of the message on screen, or -1 when there is none; while it is not -1, paint draws the
   * dialog, run() routes keys to processMessages and most states skip their own input.
   */
  static int messageIndex;
  public static int currentLevel;
  /**
   * The speaker, text and title arrays are parallel queues of string ids, filled by addMessage and
   * read in order by processMessages.
   */
  static int[] messageSpeakers;
  static int[] messageTextIds;
  static int messageCount;
  static int[] messageTitleIds;
  public static int menuSelection;
  public static Graphics graphics;
  public static Graphics bufferGraphics;
  /**
   * Frames counted by run(); it wraps to 0 at 20000 and drives the blink of the intro prompt.
   */
  public static long frameCount;
  /**
   * Values handled in run() and paint(): 0 stops the loop; 1, 2, 3 and 8 go to the intro, story,
   * map and menu routines; 7 waits to swap the level; 9, 10 and 11 run the minigames; 12, 13 and
   * 14 pass keys to the level, and 13 also times out after 5 s.
   */
  public static int gameState;
  /**
   * Hint drawn above the bottom HUD bar, set by handleInputs and by the character menu.
   */
  public static String hintText;
  /**
   * While this is positive, updateKeys clears new presses and counts it down once per frame.
   */
  public static int inputDelay;
  AnimationPlayer itemIcon;
  public static boolean painting;
  public static int currentItem;
  /**
   * keysDown changes on key events at any time; updateKeys copies it into keysHeld once per frame,
   * and keysPressed holds the bits that were not held in the frame before.
   */
  public static int keysHeld;
  public static int keysDown;
  public static int keysPressed;
  /**
   * Bit 0 makes drawHudText draw string 1 at the bottom left.
   */
  public static int hudFlags;
  /**
   * Character to switch to once the active one reaches its target node, or -1; while it is set,
   * handleInputs takes no new target or hotspot action.
   */
  public static int pendingCharacter;
  /**
   * State to enter when loading state 7 finishes, or -1 to stay in loading.
   */
  public static int nextState;
  /**
   * Level loaded during that transition; -1 or the current level keeps the level already loaded.
   */
  public static int nextLevel;
  /**
   * Script entry to run once the active character stands on targetNode, or -1; opcode 400 sets it,
   * and updateMovement or updateMap runs it.
   */
  public static int pendingScript;
  /**
   * Node the new character walks to after a deferred switch, if Level.nodeBytes marks that node 0.
   */
  public static int pendingNode;
  /**
   * Current opcode of runScript and up to three of its arguments, kept in static fields.
   */
  public static short arg1;
  public static short arg2;
  public static short arg3;
  public static short opcode;
  /**
   * State and level the menu returns to; -1 means no return is recorded.
   */
  public static int returnState;
  public static int returnLevel;
  public static Level level;
  /**
   * Loop counter used by resetRegisters.
   */
  public static int resetIndex;
  public static int entryCount;
  public static long currentTime;
  public static long splashStartTime;
  /**
   * Loading state 7 only moves on while this is negative; it starts at -1.
   */
  public static int loadCounter;
  /**
   * Script-visible byte registers, saved as the first 400 bytes of the record. In the code here,
   * registers 1 and 2 turn the alert sound and vibration on, 3 is 1 when a save exists, 8 is set
   * when the menu opens, and 12 holds the current item or -1.
   */
  public static byte[] register;
  public static AnimationPlayer[] characterSprites;
  public static int[] characterLevels;
  static SpriteSheet charSheet;
  /**
   * Per-frame step of the active character in 1/256 pixel, set at the start of each edge.
   */
  public int stepX;
  public int stepY;
  /**
   * Character positions in 1/256 pixel; shifting right by 8 gives screen pixels.
   */
  public static int[] characterX;
  public static int[] characterY;
  /**
   * Extra cursor distance, which grows by 4 for each held direction every frame; releasing a
   * direction key sets it back to 0.
   */
  public static int cursorSpeed;
  public static MapCursor cursor;
  /**
   * Cursor position in 1/16 pixel, clamped to 0–2048, which is 0–128 pixels.
   */
  public static int cursorX;
  public static int cursorY;
  /**
   * Node the active character walks towards; it equals currentNode while the character stands
   * still.
   */
  public static int targetNode;
  static String messageText;
  static String messageTitle;
  public static BitmapFont font;
  static Random random = new Random(System.currentTimeMillis());
  /**
   * A figure that walks level 14 to random nodes. Its position is in 1/256 pixel, and its
   * animation field is 4 or 5, an index into level.objects.
   */
  public static int wandererX;
  public static int wandererY;
  public static int wandererAnimation;
  public static int wandererDestination;
  public int wandererStepX;
  public int wandererStepY;
  public static int wandererNextNode;
  public static int wandererNode;
  public static int wandererStepCount;
  public static AnimationPlayer hudRight;
  public static AnimationPlayer[] hudIcons;
  public static AnimationPlayer hudBottom;
  public static AnimationPlayer hudLeft;
  public static int nextNode;
  /**
   * Animation id in itemSheet for each item value that updateItemIcon reads from register 12.
   */
  public static int[] itemIconIds;
  /**
   * Grid of the sliding puzzle as tiles[column][row], holding 1–8 for tiles and 0 for the gap;
   * blankX and blankY track the gap's cell.
   */
  public short blankX;
  public short blankY;
  public short[][] tiles;
  /**
   * State of the dice board: positions count squares from 0, and a side finishes when its position
   * passes 48. Each side has lives, and boardLevel runs from 1 to 3.
   */
  public static short boardOpponentLives;
  public static short boardOpponentPosition;
  public static short boardLevel;
  public static short boardPlayerLives;
  public static short boardPlayerPosition;
  public static boolean boardPlayerTurn;
  /**
   * The minigames give these different meanings. The dice board uses them for its phase, die value
   * and opponent delay; the tile puzzle for the shuffle moves left and the last direction; the
   * columns for a countdown, with drawColumns reusing minigameValue as a scratch object index.
   */
  public static short minigameTimer;
  public static short minigamePhase;
  public static short minigameValue;
  /**
   * Set by the constructor; getString, loadStringTable and the static draw routines rely on it.
   */
  static Game instance;
  /**
   * Raw string table: 770 bytes of offsets, then zero-terminated text.
   */
  private byte[] stringData;
  SpriteSheet itemSheet = new SpriteSheet(20, "");
  public static Player music;
  public static int currentNode;
  /**
   * Frames left on the active character's current edge.
   */
  public static int stepCount;
  public static Player alertSound;
  /**
   * Frames since run() last forced a garbage collection.
   */
  public static int gcCounter;
  /**
   * Level hotspot under the cursor as returned by level.hitTest, or -1.
   */
  static int hotspot;
  
  static
  {
    frameCount = 0L;
    gameState = 1;
    returnState = -1;
    nextState = -1;
    hintText = "";
    started = false;
    redrawAll = true;
    hidden = false;
    gcCounter = 0;
    hudFlags = 0;
    font = new BitmapFont();
    loadCounter = -1;
    level = new Level();
    currentLevel = -1;
    nextLevel = -1;
    returnLevel = -1;
    splashStartTime = 0L;
    currentTime = 0L;
    painting = false;
    graphics = null;
    bufferGraphics = null;
    itemIconIds = new int[] { 6, 19, 11, 12, 5, 20, 2, 4, 16, 14, 15, 13, 18, 17, 8, 0, 15, 1, 3, 21, 7, 10, 142, 143 };
    currentItem = -1;
    inputDelay = 0;
    keysPressed = 0;
    keysDown = 0;
    keysHeld = 0;
    // The 400 registers match the 400 bytes that storeGame writes.
    register = new byte[400];
    pendingScript = -1;
    scriptEntries = new short[200];
    opcode = 0;
    arg1 = 0;
    arg2 = 0;
    arg3 = 0;
    scriptPos = 0;
    cursorX = 0;
    cursorY = 0;
    cursorSpeed = 0;
    cursor = new MapCursor();
    hotspot = 0;
    wandererAnimation = 4;
    activeCharacter = 0;
    moveState = 0;
    charSheet = new SpriteSheet(10, "chars/");
    characterSprites = new AnimationPlayer[4];
    characterX = new int[4];
    characterY = new int[4];
    characterLevels = new int[4];
    hudBottom = null;
    hudLeft = null;
    hudRight = null;
    hudIcons = new AnimationPlayer[11];
    characterMenuOpen = false;
    menuSelection = 0;
    pendingCharacter = -1;
    pendingNode = -1;
    // Set before the three message arrays below, which take their size from it.
    messageCapacity = 10;
    messageTitle = "";
    messageText = "";
    messageSpeakers = new int[messageCapacity];
    messageTitleIds = new int[messageCapacity];
    messageTextIds = new int[messageCapacity];
    messageIndex = -1;
    messageCount = 0;
    columnHeights = new short[3];
  }
  
  public Game()
  {
    // Passing false keeps key events flowing to keyPressed and keyReleased, where keyToMask builds
    // the key bits.
    super(false);
    itemIcon = new AnimationPlayer();
    stringData = null;
    wandererStepX = 0;
    wandererStepY = 0;
    tiles = new short[3][3];
    setFullScreenMode(true);
    instance = this;
  }
  
  // Writes the registers and character state to the record store, or reads them back.
  private static boolean storeGame(boolean save)
  {
    // The store is opened with create set to true, so the first save creates it; the finally block
    // closes it on every path.
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore("MoominAdventures_S60", true);
      // Only the first record the enumeration returns is read or overwritten.
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      if (save)
      {
        // Record layout, 410 bytes: 0–399 hold the registers, 400 is unused, 401 holds the active
        // character and 402–405 hold each character's level.
        byte[] data = new byte[410];
        for (int i = 0; i < 400; i++) {
          data[i] = register[i];
        }
        data[401] = ((byte)activeCharacter);
        data[402] = ((byte)characterLevels[0]);
        data[403] = ((byte)characterLevels[1]);
        data[404] = ((byte)characterLevels[2]);
        data[405] = ((byte)characterLevels[3]);
        try
        {
          if (enumeration.hasNextElement()) {
            store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
          } else {
            store.addRecord(data, 0, data.length);
          }
          // Marks that a save exists, as init does after saveExists.
          register[3] = 1;
        }
        catch (Exception ex)
        {
          return false;
        }
      }
      else
      {
        try
        {
          byte[] record = store.getRecord(enumeration.nextRecordId());
          // Records under 100 bytes are rejected before any state changes.
          if (record.length < 100) {
            return false;
          }
          for (int i = 0; i < 400; i++) {
            register[i] = record[i];
          }
          activeCharacter = record[401];
          // Clearing currentLevel makes nextLevel differ from it, so loading state 7 reloads the
          // level even when its number is the same.
          currentLevel = -1;
          characterLevels[0] = record[402];
          characterLevels[1] = record[403];
          characterLevels[2] = record[404];
          characterLevels[3] = record[405];
          // Only nextLevel is set here; the level loads when state 7 runs with a nextState.
          nextLevel = characterLevels[activeCharacter];
        }
        catch (InvalidRecordIDException ex)
        {
          // An empty store has no next record, so loading fails here.
          enumeration.reset();
          return false;
        }
      }
    }
    catch (Exception ex)
    {
      return false;
    }
    finally
    {
      try
      {
        if (store != null) {
          store.closeRecordStore();
        }
      }
      catch (Exception ex) {}
    }
    return true;
  }
  
  /**
   * Queues one message by string ids. When the queue was empty, the message is shown at once: its
   * title and text are read, the text is wrapped by font.wrapText at 105, and messageIndex becomes
   * 0. Later messages wait for processMessages, and a call on a full queue is dropped silently.
   */
  public static void addMessage(int speaker, int titleId, int textId)
  {
    if (messageCount == messageCapacity) {
      return;
    }
    messageSpeakers[messageCount] = speaker;
    messageTitleIds[messageCount] = titleId;
    messageTextIds[messageCount] = textId;
    messageCount += 1;
    if (messageCount == 1)
    {
      messageTitle = getString(messageTitleIds[0]);
      messageText = font.wrapText(getString(messageTextIds[0]), 105);
      messageIndex = 0;
    }
  }
  
  private static void clearKeys()
  {
    // Only keysPressed is cleared; keysHeld keeps the held bits, so a key that is still down is
    // not seen as a new press in the next frame.
    keysPressed = 0;
  }
  
  /**
   * Returns null when the resource cannot be made into a player, and playSound skips null players.
   * Prefetching acquires the media resources now, so a later start() is quicker.
   */
  private Player createPlayer(String path, String contentType)
  {
    Player player = null;
    try
    {
      InputStream stream = getClass().getResourceAsStream(path);
      player = Manager.createPlayer(stream, contentType);
      player.prefetch();
    }
    catch (IOException ex) {}catch (MediaException ex) {}
    return player;
  }
  
  private void drawTilePuzzle()
  {
    // Tile value v is drawn with level object 10+v on an 18-pixel grid starting at (36,36); for
    // example tiles[2][1] = 5 draws object 15 at (72,54). The gap (0) is skipped.
    level.draw(true);
    graphics.setClip(0, 0, 128, 128);
    for (int col = 0; col < 3; col++) {
      for (int row = 0; row < 3; row++) {
        if (tiles[col][row] > 0)
        {
          level.objects[10 + tiles[col][row]].setPosition(36 + col * 18, 36 + row * 18);
          level.objects[10 + tiles[col][row]].draw(graphics, instance.itemSheet);
        }
      }
    }
    font.drawString(graphics, 66, 101, "press 0 to exit", 1);
  }
  
  // The string table starts with 16-bit little-endian offsets; the text follows at byte 770.
  private String readString(int id)
  {
    String str = "";
    try
    {
      // 385 ids × 2 bytes = 770, the size of the offset table.
      if ((id < 0) || (id >= 385)) {
        return "Invalid String ID";
      }
      // The low byte at 2·id is masked to unsigned and the high byte at 2·id+1 is shifted up; id 3
      // reads bytes 6 and 7.
      int offset = (stringData[((id << 1) + 1)] << 8) + (stringData[(id << 1)] & 0xFF);
      int pos = offset + 770;
      char current = '\000';
      // A backslash is dropped and a backslash followed by n becomes a line break; a zero byte
      // ends the string.
      do
      {
        char previous = current;
        current = (char)stringData[pos];
        if ((current == 'n') && (previous == '\\')) {
          str = str + '\n';
        } else if ((current != 0) && (current != '\\')) {
          str = str + current;
        }
        pos++;
      } while (current != 0);
      return str;
    }
    catch (Exception ex)
    {
      // Any failure, such as a table that was never loaded, returns whatever was collected so far.
      return str;
    }
  }
  
  // Shortest path search outward from the destination; returns the node to step to next from the given start.
  private static int findNextNode(int from, int to)
  {
    // Grows a tree from to, each round adding the unvisited node with the lowest total cost
    // through a visited node; edgeCosts above 0 mark edges. When from joins the tree, its parent
    // is its neighbour on a cheapest path. Example: with edges 0–1 cost 5, 1–2 cost 3 and 0–2 cost
    // 10, going from 0 to 2, round one adds node 1 at cost 3, and round two adds node 0 at cost 8
    // through node 1 rather than 10, so 1 is returned.
    int visitedCount = 1;
    byte[] visited = new byte[Level.nodeCount];
    int[] distance = new int[Level.nodeCount];
    for (int i = 0; i < Level.nodeCount; i++)
    {
      visited[i] = 0;
      distance[i] = -1;
    }
    distance[to] = 0;
    visited[to] = 1;
    while (visitedCount < Level.nodeCount)
    {
      int best = 100000;
      int bestNode = -1;
      int bestParent = -1;
      for (int node = 0; node < Level.nodeCount; node++) {
        if (visited[node] == 1) {
          for (int other = 0; other < Level.nodeCount; other++)
          {
            int cost;
            if ((Level.edgeCosts[node][other] > 0) && (visited[other] == 0) && ((cost = distance[node] + Level.edgeCosts[node][other]) < best))
            {
              // A beaten candidate's tentative distance is cleared, so only nodes in the tree keep
              // a distance.
              if (bestNode != -1) {
                distance[bestNode] = -1;
              }
              best = cost;
              bestNode = other;
              distance[other] = cost;
              bestParent = node;
            }
          }
        }
      }
      visited[bestNode] = 1;
      if (bestNode == from) {
        return bestParent;
      }
      visitedCount = 0;
      for (int node = 0; node < Level.nodeCount; node++) {
        visitedCount += visited[node];
      }
    }
    // Reached when from is in the tree from the start, that is, when from equals to; both callers
    // check that they differ.
    return 0;
  }
  
  // Maps a key code to the game's key bit.
  private static long keyToMask(int keyCode)
  {
    // Keypad 2, 4, 5, 6 and 8 share bits with the negative codes (2 up, 4 left, 256 select, 32
    // right, 64 down), so both act alike.
    switch (keyCode)
    {
    case -5: 
      return 256L;
    case -4: 
      return 32L;
    case -3: 
      return 4L;
    case -2: 
      return 64L;
    case -1: 
      return 2L;
    case KEY_POUND: 
      return 32768L;
    case KEY_STAR: 
      return 16384L;
    case KEY_NUM0: 
      return 8192L;
    case KEY_NUM1: 
      return 512L;
    case KEY_NUM2: 
      return 2L;
    case KEY_NUM3: 
      return 1024L;
    case KEY_NUM4: 
      return 4L;
    case KEY_NUM5: 
      return 256L;
    case KEY_NUM6: 
      return 32L;
    case KEY_NUM7: 
      return 2048L;
    case KEY_NUM8: 
      return 64L;
    case KEY_NUM9: 
      return 4096L;
    }
    // Unmapped codes give 0, so pressing or releasing them changes no bit.
    return 0L;
  }
  
  /**
   * Only checks whether the store opens without being created; the store may still hold no usable
   * record.
   */
  private static boolean saveExists()
  {
    RecordStore store;
    try
    {
      store = RecordStore.openRecordStore("MoominAdventures_S60", false);
    }
    catch (Exception ex)
    {
      return false;
    }
    try
    {
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception ex) {}
    return true;
  }
  
  protected final void hideNotify()
  {
    // run() skips every frame while this is set.
    hidden = true;
    clearKeys();
  }
  
  private static void resetRegisters()
  {
    // Registers 1, 2 and 200–203 survive the wipe; init sets them after its own call here.
    for (resetIndex = 0; resetIndex < 400; resetIndex += 1) {
      if ((resetIndex != 2) && (resetIndex != 1) && (resetIndex != 201) && (resetIndex != 200) && (resetIndex != 203) && (resetIndex != 202)) {
        register[resetIndex] = 0;
      }
    }
    // -1 means no current item, both for updateItemIcon and for the item box in drawHud.
    register[12] = -1;
    
    // Every value 10000 in the script marks the start of a script entry.
    entryCount = 0;
    // script must be loaded first. Entries keep the order of their markers: markers at words 0 and
    // 57 make entry 0 start at 0 and entry 1 at 57.
    for (resetIndex = 0; resetIndex < script.length; resetIndex += 1) {
      if (script[resetIndex] == 10000) {
        scriptEntries[(entryCount++)] = ((short)resetIndex);
      }
    }
    register[27] = 0;
    
    // Starting values the script reads; register 26 is written twice and ends at 3.
    register[20] = 3;
    register[21] = 0;
    register[22] = 0;
    register[25] = 2;
    register[23] = 1;
    register[26] = 2;
    
    register[30] = 2;
    register[32] = 3;
    register[26] = 3;
    register[29] = 0;
    register[28] = 1;
    register[31] = 2;
    register[33] = 3;
    
    register[35] = 2;
    register[36] = 0;
    register[37] = 2;
    register[38] = 1;
    register[39] = 2;
    register[40] = 1;
    register[41] = 2;
    register[42] = 2;
    register[43] = 3;
    register[44] = 3;
    register[45] = 2;
    register[46] = 0;
    register[47] = 2;
    register[48] = 0;
    register[49] = 1;
    register[50] = 2;
    register[51] = 1;
    register[52] = 0;
    register[53] = 0;
    register[54] = 0;
    register[55] = 0;
    register[56] = 0;
    register[57] = 0;
    register[350] = 0;
    register[58] = 2;
    register[59] = 1;
    register[60] = 2;
    register[62] = 1;
    register[61] = 2;
    register[67] = 0;
    register[66] = 0;
    register[69] = 1;
    register[68] = 2;
    register[65] = 0;
    register[70] = 1;
    register[71] = 2;
    register[74] = 2;
    register[75] = 1;
    register[76] = 2;
    register[77] = 1;
    register[332] = 0;
    register[331] = 0;
    register[87] = 2;
    register[86] = 1;
    register[88] = 0;
    register[92] = 1;
    register[93] = 2;
    register[95] = 3;
    register[100] = 1;
    register[101] = 2;
    register[102] = 1;
    register[103] = 2;
    register[343] = 1;
    register[344] = 2;
    
    register[334] = 0;
    register[104] = 1;
    register[105] = 2;
    register[106] = 0;
    register[107] = 0;
    register[108] = 0;
    register[109] = 0;
    register[111] = 0;
    register[110] = 0;
    register[346] = 0;
    register[345] = 0;
    register[113] = 1;
    register[114] = 2;
    register[115] = 1;
    register[116] = 2;
    register[340] = 0;
    register[328] = 0;
    register[330] = 0;
    register[338] = 0;
    register[329] = 0;
    register[120] = 1;
    register[150] = 0;
  }
  
  /**
   * Puts a character on a node at rest, with current and target node equal so that updateMovement
   * starts no walk. Callers pass the character index as the node, so character n stands on node n;
   * handleInputs offers only nodes from 4 up as targets.
   */
  private static void placeCharacter(int node, int character)
  {
    activeCharacter = character;
    characterX[activeCharacter] = (Level.nodeX[node] << 8);
    characterY[activeCharacter] = (Level.nodeY[node] << 8);
    targetNode = node;
    currentNode = node;
    moveState = 0;
  }
  
  /**
   * Order matters: the script loads before resetRegisters scans it for entries, and the string
   * table loads before anything calls getString. Registers 1, 2 and 200–203 are set after the
   * reset that preserves them. The game starts in state 13 on level 25, timed from
   * splashStartTime, and register 3 records whether a save store exists.
   */
  private void init()
  {
    music = createPlayer("/soundtrack.mid", "audio/midi");
    alertSound = createPlayer("/sound1.mid", "audio/midi");
    loadScript();
    backBuffer = Image.createImage(128, 128);
    bufferGraphics = backBuffer.getGraphics();
    font.loadFont(2, null);
    itemSheet.loadRegions("x.ref");
    itemSheet.loadParts("x.chk");
    itemSheet.loadAnimations("x.anm");
    itemSheet.releaseAll();
    itemSheet.resolveSlots(0);
    itemSheet.resolveSlots(1);
    itemSheet.resolveSlots(2);
    charSheet.loadRegions("chars/Anim.ref");
    charSheet.loadParts("chars/Anim.chk");
    charSheet.loadAnimations("chars/Anim.anm");
    charSheet.releaseAll();
    // Slots 0–18 of the character sheet are resolved before any sprite plays.
    for (int i = 0; i < 19; i++) {
      charSheet.resolveSlots(i);
    }
    // Character n starts on animation 3n; updateMovement uses 3n+1 and 3n+2 while walking.
    characterSprites[0] = new AnimationPlayer(0, 0, 0);
    characterSprites[1] = new AnimationPlayer(3, 0, 0);
    characterSprites[2] = new AnimationPlayer(6, 0, 0);
    characterSprites[3] = new AnimationPlayer(9, 0, 0);
    createHud();
    System.gc();
    loadStringTable();
    resetRegisters();
    register[200] = 1;
    register[202] = 1;
    register[201] = 0;
    register[203] = 0;
    register[1] = 1;
    register[2] = 1;
    cursor.load("cursor.png");
    currentItem = -1;
    currentLevel = 25;
    gameState = 13;
    level.loadLevel(currentLevel);
    splashStartTime = System.currentTimeMillis();
    if (!saveExists())
    {
      register[3] = 0;
      return;
    }
    register[3] = 1;
  }
  
  /**
   * Icons 0–3 belong to the characters by index and are used in the HUD corner, the character menu
   * and the dice board; icon 9 marks the dice opponent, and slot 10 stays null.
   */
  private static void createHud()
  {
    hudBottom = new AnimationPlayer(15, 64, 128);
    hudLeft = new AnimationPlayer(14, 0, 0);
    hudRight = new AnimationPlayer(13, 128, 0);
    hudIcons[0] = new AnimationPlayer(17, 8, 8);
    hudIcons[1] = new AnimationPlayer(16, 8, 8);
    hudIcons[2] = new AnimationPlayer(12, 8, 8);
    hudIcons[3] = new AnimationPlayer(18, 8, 8);
    hudIcons[4] = new AnimationPlayer(123, 8, 8);
    hudIcons[5] = new AnimationPlayer(124, 8, 8);
    hudIcons[6] = new AnimationPlayer(125, 8, 8);
    hudIcons[7] = new AnimationPlayer(126, 8, 8);
    hudIcons[8] = new AnimationPlayer(128, 8, 8);
    hudIcons[9] = new AnimationPlayer(129, 8, 8);
  }
  
  protected final void keyPressed(int keyCode)
  {
    // Code -11 is ignored; any other key ORs its bit into keysDown, which updateKeys samples once
    // per frame.
    if (keyCode == -11) {
      return;
    }
    keysDown = (int)(keysDown | keyToMask(keyCode));
  }
  
  protected final void keyReleased(int keyCode)
  {
    long mask = keyToMask(keyCode);
    // Only the released key's bit is cleared.
    keysDown = (int)(keysDown & ~mask);
    // Releasing any direction stops the cursor's acceleration, even if another direction is still
    // held.
    if ((mask == 2L) || (mask == 64L) || (mask == 4L) || (mask == 32L)) {
      cursorSpeed = 0;
    }
  }
  
  private void loadStrings(String path)
  {
    // Reads up to 14039 bytes into a fresh buffer: a longer resource is cut off, a shorter one
    // leaves the rest zero, and a missing one leaves the whole buffer zero.
    this.stringData = new byte[14039];
    try
    {
      InputStream stream = getClass().getResourceAsStream(path);
      if (stream == null) {
        throw new Exception("File Does Not Exist(" + path + ")");
      }
      // One read may return fewer bytes than asked, so reading goes on until the end.
      int total = 0;
      int count;
      while ((total < 14039) && ((count = stream.read(this.stringData, total, 14039 - total)) > 0)) {
        total += count;
      }
      stream.close();
    }
    catch (Exception ex)
    {
      return;
    }
    System.gc();
  }
  
  private void loadScript()
  {
    InputStream stream = getClass().getResourceAsStream("/script.out");
    script = new short[3010];
    // Reads 3010 little-endian words, low byte first; bytes 0x10 and 0x27 give 10000, the entry
    // marker. Past the end of the stream both reads return -1, which gives the word -257.
    for (int i = 0; i < 3010; i++) {
      try
      {
        script[i] = ((short)(stream.read() + (stream.read() << 8)));
      }
      catch (IOException ex) {}
    }
    try
    {
      stream.close();
    }
    catch (IOException ex) {}
  }
  
  private void updateMovement()
  {
    if ((currentNode != targetNode) && (moveState != 1))
    {
      // Starting an edge: the step is the pixel difference in 1/256 pixel divided by the edge
      // cost, so the cost is the walk time in frames. From x 10 to x 40 at cost 15, (30 << 8) / 15
      // = 512, which is two pixels a frame for 15 frames.
      nextNode = findNextNode(currentNode, targetNode);
      stepX = (Level.nodeX[nextNode] - Level.nodeX[currentNode] << 8) / Level.edgeCosts[nextNode][currentNode];
      stepY = (Level.nodeY[nextNode] - Level.nodeY[currentNode] << 8) / Level.edgeCosts[nextNode][currentNode];
      stepCount = Level.edgeCosts[nextNode][currentNode];
      moveState = 1;
      // Animation 3n+2 plays when moving right and 3n+1 otherwise, including a straight walk up or
      // down.
      if (stepX > 0) {
        characterSprites[activeCharacter].play(activeCharacter * 3 + 2, characterSprites[activeCharacter].x, characterSprites[activeCharacter].y);
      } else {
        characterSprites[activeCharacter].play(activeCharacter * 3 + 1, characterSprites[activeCharacter].x, characterSprites[activeCharacter].y);
      }
    }
    if (moveState == 1)
    {
      characterX[activeCharacter] += stepX;
      characterY[activeCharacter] += stepY;
      stepCount -= 1;
      if (stepCount <= 0)
      {
        currentNode = nextNode;
        moveState = 0;
        if (currentNode == targetNode)
        {
          // On reaching the target, a deferred script entry runs and the idle animation 3n plays.
          runScript(pendingScript);
          pendingScript = -1;
          characterSprites[activeCharacter].play(activeCharacter * 3, characterSprites[activeCharacter].x, characterSprites[activeCharacter].y);
          // A deferred switch takes effect now: the new character is placed on its own node, and
          // it walks on to pendingNode when that node's byte is 0.
          if ((pendingCharacter != activeCharacter) && (pendingCharacter >= 0))
          {
            activeCharacter = pendingCharacter;
            placeCharacter(activeCharacter, activeCharacter);
            pendingCharacter = -1;
            if (Level.nodeBytes[pendingNode] == 0) {
              setTarget(pendingNode);
            }
          }
        }
      }
    }
  }
  
  private static void setTarget(int node)
  {
    targetNode = node;
  }
  
  private void updateWanderer()
  {
    // Within 20 pixels of the active character, script 120 runs instead of a step, and it runs
    // again each frame while the two stay that close.
    if (Geometry.distance(characterX[activeCharacter] - wandererX >> 8, characterY[activeCharacter] - wandererY >> 8) < 20)
    {
      runScript(120);
      return;
    }
    // Edges are walked as in updateMovement, with animation 5 for moving right and 4 otherwise.
    if ((wandererNode != wandererDestination) && (wandererStepCount <= 0))
    {
      wandererNextNode = findNextNode(wandererNode, wandererDestination);
      wandererStepX = (Level.nodeX[wandererNextNode] - Level.nodeX[wandererNode] << 8) / Level.edgeCosts[wandererNextNode][wandererNode];
      wandererStepY = (Level.nodeY[wandererNextNode] - Level.nodeY[wandererNode] << 8) / Level.edgeCosts[wandererNextNode][wandererNode];
      wandererStepCount = Level.edgeCosts[wandererNextNode][wandererNode];
      if (wandererStepX > 0) {
        wandererAnimation = 5;
      } else {
        wandererAnimation = 4;
      }
    }
    if (wandererStepCount > 0)
    {
      wandererX += wandererStepX;
      wandererY += wandererStepY;
      wandererStepCount -= 1;
      if (wandererStepCount <= 0)
      {
        // Arrival snaps the figure to the node's exact position, then a new random destination
        // from 0 to 47, other than this node, is drawn.
        wandererNode = wandererNextNode;
        wandererX = (Level.nodeX[wandererNode] << 8);
        wandererY = (Level.nodeY[wandererNode] << 8);
        while (wandererNode == wandererDestination) {
          wandererDestination = Math.abs(random.nextInt() % 48);
        }
        return;
      }
    }
  }
  
  // Slides a neighbouring tile into the empty slot: 0 left, 1 up, 2 right, other down.
  private void moveTile(byte direction)
  {
    switch (direction)
    {
    // Each case moves the gap one cell that way by pulling the neighbour into it, and nothing
    // happens at the grid edge. With the gap at (2,2), direction 0 moves the tile from (1,2) to
    // (2,2) and the gap to (1,2).
    case 0: 
      if (blankX == 0) {
        return;
      }
      tiles[blankX][blankY] = tiles[(blankX - 1)][blankY];
      blankX -= 1;
      tiles[blankX][blankY] = 0;
      return;
    case 1: 
      if (blankY == 0) {
        return;
      }
      tiles[blankX][blankY] = tiles[blankX][(blankY - 1)];
      blankY -= 1;
      tiles[blankX][blankY] = 0;
      return;
    case 2: 
      if (blankX == 2) {
        return;
      }
      tiles[blankX][blankY] = tiles[(blankX + 1)][blankY];
      blankX += 1;
      tiles[blankX][blankY] = 0;
      return;
    }
    if (blankY == 2) {
      return;
    }
    tiles[blankX][blankY] = tiles[blankX][(blankY + 1)];
    blankY += 1;
    tiles[blankX][blankY] = 0;
  }
  
  public final void paint(Graphics g)
  {
    // The painting flag blocks re-entry, and run() makes no update while it is set. The back
    // buffer is drawn first, then the state's routine, and an open message dialog is drawn on top
    // in every state.
    if (painting) {
      return;
    }
    painting = true;
    graphics = g;
    if (backBuffer != null) {
      graphics.drawImage(backBuffer, 0, 0, 0);
    }
    switch (gameState)
    {
    case 1: 
      drawIntro();
      break;
    case 2: 
      drawStory();
      break;
    case 3: 
      drawMap();
      break;
    case 7: 
      drawLoading();
      break;
    case 8: 
      drawMenu();
      break;
    case 9: 
      drawBoardGame();
      drawHud();
      break;
    case 10: 
      drawTilePuzzle();
      drawHud();
      break;
    case 11: 
      drawColumns();
      drawHud();
      break;
    case 12: 
      drawBlack();
      break;
    case 13: 
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 128, 128);
      level.draw(redrawAll);
      break;
    case 14: 
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 128);
      level.draw(redrawAll);
      break;
    }
    if (messageIndex != -1) {
      drawMessage();
    }
    painting = false;
    // redrawAll stays on for the first frames, so the early paints draw everything.
    if ((redrawAll) && (frameCount > 1L)) {
      redrawAll = false;
    }
  }
  
  private static void drawBlack()
  {
    graphics.setClip(0, 0, 128, 128);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 128);
    level.draw(redrawAll);
  }
  
  private static void drawBoardGame()
  {
    level.draw(true);
    graphics.setClip(0, 0, 128, 128);
    // Board squares map to node positions modulo 16; the player icon sits 2 pixels up and left of
    // its node, and the opponent 2 pixels to the right of its node.
    hudIcons[activeCharacter].setPosition(Level.nodeX[(boardPlayerPosition % 16)] - 5 + 3, Level.nodeY[(boardPlayerPosition % 16)] - 5 + 3);
    hudIcons[activeCharacter].draw(graphics, charSheet);
    hudIcons[9].setPosition(Level.nodeX[(boardOpponentPosition % 16)] + 5 - 3, Level.nodeY[(boardOpponentPosition % 16)] + 5 - 5);
    hudIcons[9].draw(graphics, instance.itemSheet);
    
    hudIcons[activeCharacter].setPosition(34, 32);
    hudIcons[activeCharacter].draw(graphics, charSheet);
    
    font.drawString(graphics, 48, 48, "Lives " + boardOpponentLives, 0);
    font.drawString(graphics, 48, 30, "Lives " + boardPlayerLives, 0);
    font.drawString(graphics, 66, 80, "Level " + boardLevel, 1);
    font.drawString(graphics, 64, 87, "Press 5 to play", 1);
    font.drawString(graphics, 64, 96, "Press 0 to exit", 1);
    // A frame marks whose turn it is: the lower box by the opponent's lives or the upper box by
    // the player's.
    if (!boardPlayerTurn)
    {
      graphics.setColor(65535);
      graphics.drawRect(27, 42, 13, 15);
    }
    else
    {
      graphics.setColor(65535);
      graphics.drawRect(27, 25, 13, 13);
    }
    // Die face
    graphics.setColor(16711680);
    graphics.fillRoundRect(56, 58, 20, 20, 15, 15);
    graphics.setColor(16777215);
    // The die value 0–17 gives faces 1–6 in steps of three; a value of 14 gives 14 / 3 + 1 = 5
    // pips.
    switch (minigameValue / 3 + 1)
    {
    case 1: 
      graphics.fillRect(64, 66, 4, 4);
      return;
    case 2: 
      graphics.fillRect(58, 60, 4, 4);
      graphics.fillRect(70, 72, 4, 4);
      return;
    case 3: 
      graphics.fillRect(58, 60, 4, 4);
      graphics.fillRect(64, 66, 4, 4);
      graphics.fillRect(70, 72, 4, 4);
      return;
    case 4: 
      graphics.fillRect(58, 60, 4, 4);
      graphics.fillRect(70, 72, 4, 4);
      graphics.fillRect(58, 72, 4, 4);
      graphics.fillRect(70, 60, 4, 4);
      return;
    case 5: 
      graphics.fillRect(58, 60, 4, 4);
      graphics.fillRect(70, 72, 4, 4);
      graphics.fillRect(58, 72, 4, 4);
      graphics.fillRect(70, 60, 4, 4);
      graphics.fillRect(64, 66, 4, 4);
      return;
    case 6: 
      graphics.fillRect(58, 60, 4, 4);
      graphics.fillRect(70, 72, 4, 4);
      graphics.fillRect(58, 72, 4, 4);
      graphics.fillRect(70, 60, 4, 4);
      graphics.fillRect(58, 66, 4, 4);
      graphics.fillRect(70, 66, 4, 4);
    }
  }
  
  // Draws the characters on the current level ordered by their y position.
  private static void drawCharacters()
  {
    int[] order = new int[4];
    int[] depth = new int[4];
    for (int i = 0; i < 4; i++)
    {
      order[i] = i;
      depth[i] = characterY[i];
    }
    // Odd-even transposition sort: the rounds (0,1)(2,3), then (1,2), then both again sort four
    // values. Y values 50, 10, 40 and 20 for characters 0–3 end as the order 1, 3, 2, 0, so lower
    // characters are drawn later, over higher ones.
    if (depth[0] > depth[1])
    {
      int tmp = depth[0];
      depth[0] = depth[1];
      depth[1] = tmp;
      int tmpIndex = order[0];
      order[0] = order[1];
      order[1] = tmpIndex;
    }
    if (depth[2] > depth[3])
    {
      int tmp = depth[2];
      depth[2] = depth[3];
      depth[3] = tmp;
      int tmpIndex = order[2];
      order[2] = order[3];
      order[3] = tmpIndex;
    }
    if (depth[1] > depth[2])
    {
      int tmp = depth[1];
      depth[1] = depth[2];
      depth[2] = tmp;
      int tmpIndex = order[1];
      order[1] = order[2];
      order[2] = tmpIndex;
    }
    if (depth[0] > depth[1])
    {
      int tmp = depth[0];
      depth[0] = depth[1];
      depth[1] = tmp;
      int tmpIndex = order[0];
      order[0] = order[1];
      order[1] = tmpIndex;
    }
    if (depth[2] > depth[3])
    {
      int tmp = depth[2];
      depth[2] = depth[3];
      depth[3] = tmp;
      int tmpIndex = order[2];
      order[2] = order[3];
      order[3] = tmpIndex;
    }
    if (depth[1] > depth[2])
    {
      int tmp = depth[1];
      depth[1] = depth[2];
      depth[2] = tmp;
      int tmpIndex = order[1];
      order[1] = order[2];
      order[2] = tmpIndex;
    }
    // Only characters whose saved level is the current level are drawn.
    for (int i = 0; i < 4; i++) {
      if (characterLevels[order[i]] == currentLevel) {
        characterSprites[order[i]].draw(graphics, charSheet);
      }
    }
  }
  
  private static void drawCursor()
  {
    // Cursor coordinates are kept in 1/16 pixel.
    cursor.setPosition(cursorX >> 4, cursorY >> 4);
    cursor.draw(graphics);
  }
  
  private static void drawMessage()
  {
    font.drawDialog(graphics, 2, 21, 124, 9, messageTitle, messageText);
  }
  
  private void drawMap()
  {
    graphics.setClip(0, 0, 128, 128);
    level.draw(redrawAll);
    // The wanderer exists only on level 14; the cursor is hidden while a message is open.
    if (currentLevel == 14) {
      drawWanderer();
    }
    drawCharacters();
    drawHud();
    if (messageIndex == -1) {
      drawCursor();
    }
  }
  
  private static void drawWanderer()
  {
    graphics.setClip(0, 0, 128, 128);
    level.objects[wandererAnimation].setPosition(wandererX >> 8, wandererY >> 8);
    level.objects[wandererAnimation].draw(graphics, instance.itemSheet);
  }
  
  private void drawHud()
  {
    graphics.setClip(0, 0, 128, 128);
    hudBottom.draw(graphics, charSheet);
    drawHudText(hudFlags);
    // hintText is compared by reference with the interned literal "", so only that literal counts
    // as no hint; an empty string built another way would still be drawn.
    if (hintText != "")
    {
      int lines = BitmapFont.countLines(hintText);
      int y = 119;
      // The text starts 8 pixels higher for each extra line, up to four lines; any other line
      // count keeps y at 119.
      switch (lines)
      {
      case 2: 
        y = 111;
        break;
      case 3: 
        y = 103;
        break;
      case 4: 
        y = 95;
      }
      font.drawLines(hintText, 52, y, graphics, lines, 1);
    }
    // The side panels and the character menu appear only on the map (state 3); the item box
    // appears on the map and in the menu (state 8).
    if ((gameState != 3) && (gameState != 8)) {
      return;
    }
    if (gameState == 3)
    {
      hudLeft.draw(graphics, charSheet);
      hudIcons[activeCharacter].setPosition(8, 8);
      hudIcons[activeCharacter].draw(graphics, charSheet);
      if (characterMenuOpen) {
        for (int i = 0; i < 4; i++)
        {
          graphics.setColor(16711680);
          if (i == menuSelection) {
            // Row i of the open menu covers y 18+14i, and the selected row is filled red.
            graphics.fillRect(2, 18 + i * 14, 12, 14);
          }
          hudIcons[i].setPosition(8, 25 + i * 14);
          hudIcons[i].draw(graphics, charSheet);
        }
      }
      hudRight.draw(graphics, charSheet);
    }
    if (currentItem != -1)
    {
      graphics.setColor(0);
      graphics.fillRect(107, 107, 22, 22);
      itemIcon.setPosition(108, 108);
      itemIcon.draw(graphics, itemSheet);
    }
  }
  
  private static void drawIntro()
  {
    graphics.setClip(0, 0, 128, 128);
    level.draw(redrawAll);
    // On level 20 the prompt shows for 8 of every 10 frames, so it blinks.
    if ((frameCount % 10L < 8L) && (currentLevel == 20)) {
      font.drawString(graphics, 64, 118, "Press 5 to continue", 1);
    }
  }
  
  private void drawMenu()
  {
    level.draw(redrawAll);
    drawHud();
    drawCursor();
  }
  
  private static void drawColumns()
  {
    level.draw(true);
    graphics.setClip(0, 0, 128, 128);
    for (int col = 0; col < 3; col++) {
      for (int row = 0; row < columnHeights[col]; row++)
      {
        // The lowest five blocks of a column use object 56 and higher ones use 55; columns stand
        // 46 pixels apart and blocks stack 15 pixels apart upward from y 116.
        if (row < 5) {
          minigameValue = 56;
        } else {
          minigameValue = 55;
        }
        level.objects[minigameValue].setPosition(col * 46 + 12, 116 - row * 15);
        level.objects[minigameValue].draw(graphics, instance.itemSheet);
      }
    }
    // Time bar: 110 pixels at the full 1000 frames, 55 pixels at 500.
    int fill = 110 * minigameTimer / 1000;
    graphics.setColor(3355443);
    graphics.fillRect(2, 6, 5, 110);
    graphics.setColor(65280);
    graphics.fillRect(2, 116 - fill, 5, fill);
  }
  
  private void drawStory()
  {
    level.draw(redrawAll);
    drawHud();
  }
  
  private static void drawLoading()
  {
    graphics.setColor(0);
    // Also fills the back buffer, which every paint draws first.
    bufferGraphics.fillRect(0, 0, 128, 128);
    graphics.fillRect(0, 0, 128, 128);
    font.drawString(graphics, 64, 64, "Please wait...", 1);
  }
  
  private static void drawHudText(int flags)
  {
    if ((flags & 0x1) != 0) {
      drawString(graphics, getString(1), 0, 122, 0);
    }
  }
  
  public static boolean contains(int px, int py, int x, int y, int width, int height)
  {
    // Edges are inclusive, so a width w covers w+1 pixels: x 10 with width 4 accepts px from 10 to
    // 14.
    if ((px >= x) && (px <= x + width) && (py >= y) && (py <= y + height)) {
      return true;
    }
    return false;
  }
  
  public static void resetBoardGame(boolean newGame)
  {
    // newGame restarts at level 1; otherwise the boardLevel already advanced by updateBoardGame is
    // kept.
    if (newGame) {
      boardLevel = 1;
    }
    boardOpponentPosition = 0;
    boardPlayerPosition = 0;
    boardOpponentLives = 3;
    boardPlayerLives = 3;
    boardPlayerTurn = true;
    minigamePhase = 0;
    minigameValue = 0;
    // nextInt() % 18 may be negative, so the opponent's delay falls between 19 and 53 frames.
    minigameTimer = ((short)(random.nextInt() % 18 + 36));
    if (boardLevel == 2) {
      addMessage(0, 278, 284);
    }
    if (boardLevel == 3) {
      addMessage(0, 278, 285);
    }
    clearKeys();
  }
  
  public static void resetColumns()
  {
    columnHeights[0] = 1;
    columnHeights[1] = 1;
    columnHeights[2] = 1;
    // 1000 frames is at least 50 seconds, given run()'s 50 ms frame floor.
    minigameTimer = 1000;
  }
  
  public static void resetDice()
  {
    minigamePhase = 0;
    minigameValue = 0;
  }
  
  public final void run()
  {
    System.gc();
    // Only the first call initialises and loops; the loop ends when gameState becomes 0, and the
    // MIDlet is then destroyed.
    if (started) {
      return;
    }
    started = true;
    init();
    while (gameState != 0)
    {
      Thread.yield();
      if ((!hidden) && (!painting))
      {
        frameCount += 1L;
        updateKeys();
        if (frameCount >= 20000L) {
          frameCount = 0L;
        }
        long frameStart = System.currentTimeMillis();
        updateItemIcon();
        switch (gameState)
        {
        case 1: 
          updateIntro();
          break;
        case 2: 
          // As on the map, the screen's keys wait while a message is open, so 5 only pages it.
          if (messageIndex == -1) {
            updateStory();
          }
          break;
        case 3: 
          if (messageIndex == -1) {
            updateMap();
          }
          break;
        case 7: 
          // Loading waits until loadCounter is negative and nextState is set. It then enters
          // nextState and, when nextLevel names another level, frees the old level and loads the
          // new one.
          if ((loadCounter < 0) && (nextState != -1))
          {
            gameState = nextState;
            nextState = -1;
            redrawAll = true;
            if ((nextLevel != -1) && (nextLevel != currentLevel))
            {
              level.release();
              currentLevel = nextLevel;
              nextLevel = -1;
              level.loadLevel(currentLevel);
            }
          }
          break;
        case 8: 
          if (messageIndex == -1) {
            updateMenu();
          }
          break;
        case 9: 
          handleBoardGameInput();
          break;
        case 10: 
          updateTilePuzzle();
          break;
        case 11: 
          if (messageIndex == -1) {
            updateColumns();
          }
          break;
        case 12: 
          updateBlack();
          break;
        case 13: 
          level.applyKeys();
          currentTime = System.currentTimeMillis();
          // State 13 lasts 5 s from splashStartTime, then shows level 24 in state 12.
          if (currentTime - splashStartTime > 5000L)
          {
            level.loadLevel(24);
            gameState = 12;
          }
          break;
        case 14: 
          level.applyKeys();
        }
        if (messageIndex != -1) {
          processMessages();
        }
        gcCounter++;
        // A full garbage collection runs every 20 frames.
        if (gcCounter == 20)
        {
          System.gc();
          gcCounter = 0;
        }
        repaint();
        serviceRepaints();
        Thread.yield();
        int elapsed = (int)(System.currentTimeMillis() - frameStart);
        // Frames last at least 50 ms: the cursor's acceleration, the wanderer's pace and the
        // minigames' frame timers are made for about 20 frames a second.
        if (elapsed < 50) {
          try
          {
            Thread.sleep(50 - elapsed);
          }
          catch (Exception ex) {}
        }
      }
    }
    CMIDlet.instance.destroyApp(true);
  }
  
  // Interprets the game script starting at the given entry until opcode 1.
  public static void runScript(int scriptNum)
  {
    // Entry 21 is run as entry 4; negative ids and 65535 do nothing.
    if (scriptNum == 21) {
      scriptNum = 4;
    }
    if ((scriptNum < 0) || (scriptNum == 65535)) {
      return;
    }
    // The first word read is the entry's 10000 marker, which matches no case, so execution starts
    // at the word after it.
    scriptPos = scriptEntries[scriptNum];
    opcode = script[scriptPos];
    while (opcode != 1)
    {
      // Relative jumps add to scriptPos while it points at the last argument, and the loop then
      // adds 1: opcode 3 at word 100 with offset 5 resumes at word 107.
      switch (opcode)
      {
      // Jumps by arg3 when register arg1 equals arg2; opcode 10 jumps when they differ.
      case 2: 
        arg1 = script[(++scriptPos)];
        arg2 = script[(++scriptPos)];
        arg3 = script[(++scriptPos)];
        if (register[arg1] == arg2) {
          scriptPos += arg3;
        }
        break;
      case 3: 
        arg1 = script[(++scriptPos)];
        scriptPos += arg1;
        break;
      // Goes to entry arg1: scriptPos lands on the entry's marker, and the step after the switch
      // moves past it.
      case 4: 
        arg1 = script[(++scriptPos)];
        scriptPos = scriptEntries[arg1];
        break;
      case 5: 
        arg1 = script[(++scriptPos)];
        // The next word is cut to a byte.
        register[arg1] = ((byte)script[(++scriptPos)]);
        break;
      case 6: 
        // Only records the level; loading state 7 loads it.
        nextLevel = script[(++scriptPos)];
        break;
      case 10: 
        arg1 = script[(++scriptPos)];
        arg2 = script[(++scriptPos)];
        arg3 = script[(++scriptPos)];
        if (register[arg1] != arg2) {
          scriptPos += arg3;
        }
        break;
      // 11 jumps when the register equals arg2 and otherwise queues one of texts 275–277, chosen
      // at random, under title 274; 12 does the reverse and also clears new presses.
      case 11: 
        arg1 = script[(++scriptPos)];
        arg2 = script[(++scriptPos)];
        arg3 = script[(++scriptPos)];
        if (register[arg1] == arg2)
        {
          scriptPos += arg3;
        }
        else
        {
          int choice = Math.abs(random.nextInt() % 3);
          int textId;
          if (choice == 0) {
            textId = 275;
          } else if (choice == 1) {
            textId = 276;
          } else {
            textId = 277;
          }
          addMessage(0, 274, textId);
        }
        break;
      case 12: 
        arg1 = script[(++scriptPos)];
        arg2 = script[(++scriptPos)];
        arg3 = script[(++scriptPos)];
        if (register[arg1] != arg2)
        {
          scriptPos += arg3;
          int choice = Math.abs(random.nextInt() % 3);
          int textId;
          if (choice == 0) {
            textId = 275;
          } else if (choice == 1) {
            textId = 276;
          } else {
            textId = 277;
          }
          addMessage(0, 274, textId);
          clearKeys();
        }
        break;
      case 13: 
        arg1 = script[(++scriptPos)];
        register[arg1]++;
        break;
      case 14: 
        storeGame(true);
        break;
      case 15: 
        storeGame(false);
        break;
      case 16: 
        resetRegisters();
        break;
      case 17: 
        arg1 = script[(++scriptPos)];
        arg2 = script[(++scriptPos)];
        // The sum is cut back to a byte, so it wraps.
        register[arg1] += arg2;
        break;
      case 200: 
        arg1 = script[(++scriptPos)];
        level.mode = arg1;
        break;
      case 201: 
        arg1 = script[(++scriptPos)];
        // Reads and skips one argument.
        break;
      case 202: 
        arg1 = script[(++scriptPos)];
        gameState = arg1;
        break;
      case 203: 
        arg1 = script[(++scriptPos)];
        nextState = arg1;
        break;
      // Plays the alert once if register 1 is 1 and vibrates for 1000 ms if register 2 is 1;
      // register 300+arg1 is set to 3, and register 12, the current item, is set to arg1.
      case 300: 
        if (register[1] == 1) {
          playSound(alertSound, 1);
        }
        if (register[2] == 1) {
          try
          {
            Display.getDisplay(CMIDlet.instance).vibrate(1000);
          }
          catch (Exception ex) {}
        }
        arg1 = script[(++scriptPos)];
        register[(300 + arg1)] = 3;
        register[12] = ((byte)arg1);
        break;
      case 302: 
        arg1 = script[(++scriptPos)];
        arg2 = script[(++scriptPos)];
        arg3 = script[(++scriptPos)];
        // Jumps only when both the active character and the current node match; -1 matches any
        // value.
        if (((activeCharacter != arg1) && (arg1 != -1)) || ((currentNode != arg2) && (arg2 != -1))) {
          break;
        }
        scriptPos += arg3;
        break;
      case 303: 
        arg1 = script[(++scriptPos)];
        arg2 = script[(++scriptPos)];
        // Jumps when the active character is arg1 or arg1 is -1; otherwise a message that depends
        // on arg1 is queued and execution goes on. Opcode 304 does the same with other texts.
        if ((activeCharacter != arg1) && (arg1 != -1))
        {
          clearKeys();
          switch (arg1)
          {
          case 0: 
            addMessage(0, 273, 360);
            break;
          case 1: 
            addMessage(0, 273, 358);
            break;
          case 2: 
            addMessage(0, 273, 364);
            break;
          case 3: 
            addMessage(0, 273, 362);
          }
          break;
        }
        scriptPos += arg2;
        break;
      case 304: 
        arg1 = script[(++scriptPos)];
        arg2 = script[(++scriptPos)];
        if ((activeCharacter != arg1) && (arg1 != -1))
        {
          clearKeys();
          switch (arg1)
          {
          case 0: 
            addMessage(0, 273, 359);
            break;
          case 1: 
            addMessage(0, 273, 357);
            break;
          case 2: 
            addMessage(0, 273, 363);
            break;
          case 3: 
            addMessage(0, 273, 361);
          }
          break;
        }
        scriptPos += arg2;
        break;
      case 310: 
        arg1 = script[(++scriptPos)];
        arg2 = script[(++scriptPos)];
        arg3 = script[(++scriptPos)];
        // A speaker of -1 means the active character.
        if (arg1 == -1) {
          arg1 = (short)activeCharacter;
        }
        addMessage(arg1, arg2, arg3);
        clearKeys();
        break;
      case 311: 
        arg1 = script[(++scriptPos)];
        arg2 = script[(++scriptPos)];
        // Places the active character at node arg1 on level arg2, standing.
        currentNode = (targetNode = arg1);
        moveState = 0;
        characterLevels[activeCharacter] = arg2;
        break;
      case 312: 
        arg1 = script[(++scriptPos)];
        arg2 = script[(++scriptPos)];
        arg3 = script[(++scriptPos)];
        // Makes arg1 the active character, standing at node arg2 on level arg3.
        activeCharacter = arg1;
        currentNode = (targetNode = arg2);
        moveState = 0;
        characterLevels[arg1] = arg3;
        break;
      case 313: 
        arg1 = script[(++scriptPos)];
        // Only sets the target; the walk happens over later frames.
        setTarget(arg1);
        break;
      case 314: 
        // A loop count of 3 plays the music three times.
        playSound(music, 3);
        break;
      case 400: 
        // Defers this whole entry: it runs again from its start once the character stands on
        // targetNode, while the rest of this pass still executes. Opcode 401 cancels the deferral.
        pendingScript = scriptNum;
        break;
      case 401: 
        pendingScript = -1;
      }
      scriptPos += 1;
      opcode = script[scriptPos];
    }
  }
  
  protected final void showNotify()
  {
    hidden = false;
    // Forces a full redraw once the canvas is shown again.
    redrawAll = true;
  }
  
  private static void playSound(Player player, int loopCount)
  {
    if (player != null) {
      try
      {
        // The player is stopped first because Player.setLoopCount is not allowed on a started
        // player; media errors are ignored.
        player.stop();
        player.setLoopCount(loopCount);
        player.start();
      }
      catch (MediaException ex) {}
    }
  }
  
  private static void drawString(Graphics g, String text, int x, int y, int anchor)
  {
    // Uses the platform font, unlike font.drawString.
    g.drawString(text, x, y, anchor);
  }
  
  public static String getString(int id)
  {
    // Needs the constructor to have set instance and init to have loaded the table.
    return instance.readString(id);
  }
  
  private static void loadStringTable()
  {
    instance.loadStrings("strings.res");
  }
  
  private static void updateBlack()
  {
    level.applyKeys();
  }
  
  private static void updateBoardGame()
  {
    // Phase 0 spins the die: its value advances by boardLevel each frame, modulo 18, so it spins
    // faster at higher levels. On the opponent's turn the delay counts down and then sets phase 2.
    // Phase 1 holds the die after the player's first press of 5, and the second press sets phase
    // 2.
    if (minigamePhase == 0)
    {
      minigameValue = (short)(minigameValue + boardLevel);
      minigameValue = (short)(minigameValue % 18);
      if (!boardPlayerTurn)
      {
        minigameTimer = (short)(minigameTimer - 1);
        if (minigameTimer <= 0)
        {
          minigamePhase = 2;
          minigameTimer = ((short)(random.nextInt() % 18 + 36));
        }
      }
      return;
    }
    if (minigamePhase == 1) {
      return;
    }
    // Phase 2 moves the current side by the face 1–6, then sets phase 3 and passes the turn.
    // Passing square 48 ends the level, as in 45 + 5 = 50; after level 3, the player's finish runs
    // script 116 and the opponent's runs 117.
    if (minigamePhase == 2)
    {
      if (boardPlayerTurn)
      {
        boardPlayerPosition = (short)(boardPlayerPosition + (minigameValue / 3 + 1));
        if (boardPlayerPosition > 48)
        {
          boardLevel = (short)(boardLevel + 1);
          if (boardLevel > 3)
          {
            runScript(116);
            return;
          }
          resetBoardGame(false);
          return;
        }
        // The square's byte minus one is added to lives: byte 0 costs a life, 1 keeps them and 2
        // adds one. The player at 0 lives runs script 117, while the opponent at 0 lives ends the
        // level as a player finish does.
        boardPlayerLives = (short)(boardPlayerLives + (Level.nodeBytes[(boardPlayerPosition % 16)] - 1));
        if (boardPlayerLives <= 0)
        {
          runScript(117);
          return;
        }
        minigamePhase = 3;
      }
      else
      {
        boardOpponentPosition = (short)(boardOpponentPosition + (minigameValue / 3 + 1));
        if (boardOpponentPosition > 48)
        {
          boardLevel = (short)(boardLevel + 1);
          if (boardLevel > 3)
          {
            runScript(117);
            return;
          }
          resetBoardGame(false);
          return;
        }
        boardOpponentLives = (short)(boardOpponentLives + (Level.nodeBytes[(boardOpponentPosition % 16)] - 1));
        if (boardOpponentLives <= 0)
        {
          boardLevel = (short)(boardLevel + 1);
          if (boardLevel > 3)
          {
            runScript(116);
            return;
          }
          resetBoardGame(false);
          return;
        }
        minigamePhase = 3;
      }
      boardPlayerTurn = !boardPlayerTurn;
    }
  }
  
  private void updateCharacters()
  {
    // Advances the walk first; then each character on this level steps its animation and takes its
    // fixed-point position in pixels.
    updateMovement();
    for (int i = 0; i < 4; i++) {
      if ((characterLevels[i] == currentLevel) && (characterSprites[i] != null))
      {
        characterSprites[i].advance(charSheet, false);
        characterSprites[i].setPosition(characterX[i] >> 8, characterY[i] >> 8);
      }
    }
  }
  
  private void handleInputs()
  {
    // Each frame a direction is held, the cursor moves 6 + cursorSpeed sixteenths and cursorSpeed
    // grows by 4. Holding right moves 6, then 10, then 14, which is 30/16 pixels after three
    // frames.
    if (((keysHeld & 0x20) != 0) && (cursorY <= 2048))
    {
      cursorX += 6 + cursorSpeed;
      cursorSpeed += 4;
    }
    if (((keysHeld & 0x2) != 0) && (cursorY > 4))
    {
      cursorY -= 6 + cursorSpeed;
      cursorSpeed += 4;
    }
    if (((keysHeld & 0x4) != 0) && (cursorY >= 0))
    {
      cursorX -= 6 + cursorSpeed;
      cursorSpeed += 4;
    }
    if (((keysHeld & 0x40) != 0) && (cursorY < 2048))
    {
      cursorY += 6 + cursorSpeed;
      cursorSpeed += 4;
    }
    if (cursorX < 0) {
      cursorX = 0;
    }
    if (cursorX > 2048) {
      cursorX = 2048;
    }
    if (cursorY < 0) {
      cursorY = 0;
    }
    if (cursorY > 2048) {
      cursorY = 2048;
    }
    // On the map, outside level 14, a press of 5 in the top strip (y under 18 pixels) works as a
    // button. In the left corner it toggles the character menu while the character stands still.
    // In the right corner (x over 112 pixels) it opens the menu screen by loading level 0,
    // remembering state 3 and this level.
    if ((currentLevel != 14) && (gameState == 3) && (cursorY < 288) && ((keysPressed & 0x100) != 0))
    {
      if ((cursorX < 288) && (targetNode == currentNode))
      {
        characterMenuOpen = !characterMenuOpen;
        menuSelection = activeCharacter;
        return;
      }
      if ((cursorX > 1792) && (currentLevel != 14))
      {
        returnState = 3;
        gameState = 8;
        register[8] = 1;
        returnLevel = currentLevel;
        nextLevel = 0;
        gameState = 7;
        nextState = 8;
        return;
      }
    }
    hintText = "";
    int hoveredNode = -1;
    // Nodes 0–3 are skipped; the first node hit sets the hint and becomes the target when 5 is
    // pressed.
    for (int node = 4; node < Level.nodeCount; node++) {
      // The hit box is a nodeHitSize square centred on the node.
      if (contains(cursorX >> 4, cursorY >> 4, Level.nodeX[node] - (Level.nodeHitSize >> 1), Level.nodeY[node] - (Level.nodeHitSize >> 1), Level.nodeHitSize, Level.nodeHitSize))
      {
        hintText = "5 to Move here.";
        hoveredNode = node;
        break;
      }
    }
    // While a character switch is pending, no new target or hotspot action is taken.
    if (pendingCharacter != -1) {
      return;
    }
    if (((keysPressed & 0x100) != 0) && (hoveredNode >= 0)) {
      setTarget(hoveredNode);
    }
    // On a hotspot, 5 runs its params entry when that is not negative, and the same press may
    // already have set a node target above. Key 9 (bit 0x1000) runs its extras entry, but only
    // while an item is selected.
    hotspot = level.hitTest(cursorX >> 4, cursorY >> 4);
    if (hotspot != -1)
    {
      if (((keysPressed & 0x100) != 0) && (level.params[hotspot] >= 0)) {
        runScript(level.params[hotspot]);
      }
      if ((keysPressed & 0x1000) != 0)
      {
        if (currentItem == -1) {
          return;
        }
        runScript(level.extras[hotspot]);
      }
    }
  }
  
  private static void processMessages()
  {
    // Up and down scroll the text while held, and 5 shows the next message; past the last one the
    // queue empties, so the next addMessage is shown at once.
    if ((keysHeld & 0x2) != 0) {
      font.scrollUp();
    }
    if ((keysHeld & 0x40) != 0) {
      font.scrollDown();
    }
    if ((keysPressed & 0x100) != 0)
    {
      font.needsInit = true;
      clearKeys();
      messageIndex += 1;
      if (messageIndex >= messageCount)
      {
        messageIndex = -1;
        messageCount = 0;
        return;
      }
      messageTitle = getString(messageTitleIds[messageIndex]);
      messageText = font.wrapText(getString(messageTextIds[messageIndex]), 105);
    }
  }
  
  private void updateMap()
  {
    // A deferred entry also runs when the character already stands on its target.
    if ((pendingScript != -1) && (currentNode == targetNode))
    {
      runScript(pendingScript);
      pendingScript = -1;
    }
    if (characterMenuOpen)
    {
      if ((keysPressed & 0x2) != 0) {
        menuSelection -= 1;
      }
      if ((keysPressed & 0x40) != 0) {
        menuSelection += 1;
      }
      // Wraps the selection, so -1 becomes 3 and 4 becomes 0; the hint shows string 375 plus the
      // selection.
      menuSelection = (menuSelection + 4) % 4;
      hintText = getString(375 + menuSelection);
      if ((keysPressed & 0x100) != 0)
      {
        hintText = "";
        // For a character on another level, both characters are put on their own nodes, the active
        // one changes, and that level loads through state 7 and returns to the map; register 299
        // at 1 also clears registers 61 and 62.
        if (characterLevels[menuSelection] != characterLevels[activeCharacter])
        {
          placeCharacter(activeCharacter, activeCharacter);
          activeCharacter = menuSelection;
          placeCharacter(activeCharacter, activeCharacter);
          nextLevel = characterLevels[menuSelection];
          gameState = 7;
          nextState = 3;
          if (register[299] == 1)
          {
            register[62] = 0;
            register[61] = 0;
          }
        }
        else
        {
          if (activeCharacter == menuSelection)
          {
            characterMenuOpen = false;
            return;
          }
          // On the same level, the active character first walks to its own node unless it is
          // already there, and the switch happens on arrival in updateMovement.
          if (currentNode != activeCharacter)
          {
            pendingCharacter = menuSelection;
            pendingNode = currentNode;
            setTarget(activeCharacter);
          }
          else
          {
            activeCharacter = menuSelection;
            placeCharacter(activeCharacter, activeCharacter);
            pendingCharacter = -1;
          }
        }
        characterMenuOpen = false;
      }
    }
    else if (messageIndex == -1)
    {
      handleInputs();
    }
    updateCharacters();
    if (currentLevel == 14) {
      updateWanderer();
    }
    // Key 3 (bit 0x400) opens the menu screen, as the top-right corner does.
    if (((keysPressed & 0x400) != 0) && (gameState == 3) && (currentLevel != 14) && (pendingCharacter == -1))
    {
      returnState = 3;
      gameState = 8;
      register[8] = 1;
      returnLevel = currentLevel;
      nextLevel = 0;
      gameState = 7;
      nextState = 8;
    }
    // Key 1 (bit 0x200) toggles the character menu while the character stands still.
    if (((keysPressed & 0x200) != 0) && (currentLevel != 14) && (targetNode == currentNode))
    {
      characterMenuOpen = !characterMenuOpen;
      menuSelection = activeCharacter;
    }
    // Key 0 saves on levels 4–17 and blocks the game thread for about two seconds; it then goes to
    // level 1 in state 2, with every character's level set to the level being left.
    if ((keysPressed & 0x2000) != 0)
    {
      try
      {
        System.gc();
        Thread.sleep(500L);
        if ((currentLevel >= 4) && (currentLevel <= 17)) {
          storeGame(true);
        }
        Thread.sleep(1500L);
      }
      catch (Exception ex) {}
      nextState = 2;
      gameState = 7;
      nextLevel = 1;
      for (int i = 0; i < 4; i++) {
        characterLevels[i] = currentLevel;
      }
      return;
    }
  }
  
  private static void updateIntro()
  {
    // 5 leaves for level 1 in story state 2 through loading, stops and frees the music, and gives
    // every character the current level.
    if ((keysPressed & 0x100) != 0)
    {
      nextState = 2;
      gameState = 7;
      nextLevel = 1;
      try
      {
        music.stop();
        music.deallocate();
      }
      catch (Exception ex) {}
      for (int i = 0; i < 4; i++) {
        characterLevels[i] = currentLevel;
      }
      return;
    }
  }
  
  private void updateMenu()
  {
    // Key 3 (bit 0x400) goes back to the recorded state and level through loading; the cursor
    // works only while no message is open.
    if ((((keysPressed & 0x8) == 0) && ((keysPressed & 0x400) == 0)) || (returnState == -1) || (returnLevel == -1) || (gameState != 8))
    {
      if (((keysPressed & 0x8) != 0) && (returnState != -1) && (returnLevel != -1))
      {
        nextState = returnState;
        gameState = 7;
        nextLevel = returnLevel;
      }
    }
    else
    {
      nextState = returnState;
      gameState = 7;
      nextLevel = returnLevel;
    }
    if (messageIndex == -1) {
      handleInputs();
    }
  }
  
  // keysPressed holds only the keys that went down since the last frame.
  private static void updateKeys()
  {
    if (inputDelay > 0)
    {
      clearKeys();
      inputDelay -= 1;
      return;
    }
    // With 0x100 held last frame and 0x100|0x20 down now, the pressed bits are 0x20.
    keysPressed = ~keysHeld & keysDown;
    keysHeld = keysDown;
  }
  
  private static void updateColumns()
  {
    // Left, 5 and right lower columns 0, 1 and 2 by one each, never below 1.
    if (((keysPressed & 0x4) != 0) && (columnHeights[0] > 1)) {
      columnHeights[0] = (short)(columnHeights[0] - 1);
    }
    if (((keysPressed & 0x100) != 0) && (columnHeights[1] > 1)) {
      columnHeights[1] = (short)(columnHeights[1] - 1);
    }
    if (((keysPressed & 0x20) != 0) && (columnHeights[2] > 1)) {
      columnHeights[2] = (short)(columnHeights[2] - 1);
    }
    minigameTimer = ((short)(minigameTimer - 1));
    // Every fifth frame a random column grows by nextInt() % 2 + 1, which is 0, 1 or 2 because the
    // remainder can be -1; growing past 8 caps the column and runs script 119.
    if (minigameTimer % 5 == 0)
    {
      int column = Math.abs(random.nextInt()) % 3;
      columnHeights[column] = (short)(columnHeights[column] + (random.nextInt() % 2 + 1));
      if (columnHeights[column] > 8)
      {
        columnHeights[column] = 8;
        runScript(119);
        return;
      }
    }
    // When time runs out, script 137 or 138 runs if the current item is 22 or 23, and script 118
    // runs otherwise.
    if (minigameTimer <= 0)
    {
      if (register[12] == 22)
      {
        runScript(137);
        return;
      }
      if (register[12] == 23)
      {
        runScript(138);
        return;
      }
      runScript(118);
      return;
    }
  }
  
  private static void updateStory()
  {
    // Held up and down scroll the text on levels 3 and 23, level 1 keeps the scroll at the top,
    // and the level gets the keys as well.
    if ((currentLevel == 3) || (currentLevel == 23))
    {
      if ((keysHeld & 0x2) != 0) {
        font.scrollUp();
      }
      if ((keysHeld & 0x40) != 0) {
        font.scrollDown();
      }
    }
    if (currentLevel == 1) {
      font.scrollPos = 0;
    }
    level.applyKeys();
  }
  
  private static void handleBoardGameInput()
  {
    // Nothing happens while a message is open. Key 0 runs script 117. On the player's turn, 5
    // steps the phase 0→1→2→3→0; on the opponent's turn it only clears phase 3, so the opponent's
    // die starts spinning.
    if (messageIndex != -1) {
      return;
    }
    if ((keysPressed & 0x2000) != 0) {
      runScript(117);
    }
    if ((keysPressed & 0x100) != 0) {
      if (boardPlayerTurn)
      {
        minigamePhase = ((short)(minigamePhase + 1));
        if (minigamePhase > 3)
        {
          minigamePhase = 0;
          minigameValue = 0;
        }
      }
      else if (minigamePhase == 3)
      {
        minigamePhase = 0;
        minigameValue = 0;
      }
    }
    updateBoardGame();
  }
  
  private void updateTilePuzzle()
  {
    if (minigamePhase == 0)
    {
      // Phase 0 lays tiles 1–8 in row order with the gap at the bottom right and sets 90 shuffle
      // moves.
      minigameTimer = 90;
      minigamePhase = 1;
      for (int i = 0; i < 8; i++) {
        tiles[(i % 3)][(i / 3)] = ((short)(i + 1));
      }
      tiles[2][2] = 0;
      blankY = 2;
      blankX = 2;
      return;
    }
    if (minigamePhase == 1)
    {
      // Shuffle with random moves, never repeating the previous direction.
      if (minigameTimer > 0)
      {
        byte direction = (byte)minigameValue;
        while (direction == minigameValue)
        {
          direction = (byte)(Math.abs(random.nextInt()) % 4);
          // A move off the grid is turned back into the previous direction, so the loop draws
          // again.
          if (((blankX == 0) && (direction == 0)) || ((blankX == 2) && (direction == 2)) || ((blankY == 0) && (direction == 1)) || ((blankY == 2) && (direction == 3))) {
            direction = (byte)minigameValue;
          }
        }
        // Shuffling only with legal moves from the solved layout keeps the puzzle solvable.
        moveTile(direction);
        minigameValue = direction;
        minigameTimer = ((short)(minigameTimer - 1));
        return;
      }
      minigamePhase = 2;
      return;
    }
    if (minigamePhase == 2)
    {
      // Arrow keys name the way a tile slides: left pulls the tile right of the gap into it
      // (moveTile 2), and likewise for the other keys.
      if ((keysPressed & 0x4) != 0) {
        moveTile((byte)2);
      }
      if ((keysPressed & 0x20) != 0) {
        moveTile((byte)0);
      }
      if ((keysPressed & 0x2) != 0) {
        moveTile((byte)3);
      }
      if ((keysPressed & 0x40) != 0) {
        moveTile((byte)1);
      }
      // Key 0 runs script 122, and a layout with 1–8 in row order runs script 121.
      if ((keysPressed & 0x2000) != 0) {
        runScript(122);
      }
      boolean solved = true;
      for (int i = 0; i < 8; i++) {
        if (tiles[(i % 3)][(i / 3)] != i + 1) {
          solved = false;
        }
      }
      if (solved)
      {
        runScript(121);
        return;
      }
      return;
    }
  }
  
  private void updateItemIcon()
  {
    // Register 12 is the current item, read each frame; values 0–25 play its icon, and -1 shows no
    // item box in drawHud.
    currentItem = register[12];
    if ((currentItem >= 0) && (currentItem <= 25)) {
      itemIcon.play(itemIconIds[currentItem], 108, 108);
    }
  }
}
