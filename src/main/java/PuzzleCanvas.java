/*
 * Runs a match-three bubble puzzle on a 128 by 128 full-screen canvas, together with its menus,
 * help, options, high-score and name-entry screens. A thread started by startThread repeats
 * updateFrame, repaint and serviceRepaints with a short sleep. updateFrame turns the last key into
 * one-frame flags, runs updateGame when screenId is 1 and updateMenus otherwise, then plays the
 * sounds that frame requested. Bubbles, sparkles, texts and effects live in fixed pools of
 * parallel arrays where -1 marks a free slot, and linkNeighbors has to rerun after bubbles move so
 * findMatches, gravity and the move check see current adjacency. Settings, high scores and one
 * saved board share a single 600-byte record handled by loadRecords. initGame allocates every pool
 * and loads all assets, so it has to run before the thread starts.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends the Nokia FullCanvas so paint owns the whole screen, and implements Runnable so the same
 * object also serves as its own frame loop.
 */
class PuzzleCanvas extends FullCanvas implements Runnable {

    /**
     * Frame-loop thread; each startThread call creates a new one, and it ends once stopFlag turns
     * true, after which run hands control to destroyApp.
     */
    Thread gameThread;

    private SantasPuzzleParty midlet;

    /**
     * Full value of the time bar: timeLeft is clamped to it, each cleared bubble adds barMax/60 =
     * 6, and the drawn bar is timeLeft*60/barMax pixels wide, so 400 fills 60 pixels.
     */
    int barMax = 400;

    long timeout;

    int levelNumber;

    /**
     * Set to 1 by the back key on a calm screen or by select on the name screen; menu screens
     * leave for their parent when they see it, and setScreen clears it again.
     */
    int returnFlag;

    /**
     * Rank 1 to 3 that rankScore gave the last score in its stage table, or 99 for none; the name
     * screen edits letterGrid row rowIndex - 1, so it must be 1 to 3 whenever screen 12 is shown.
     */
    int rowIndex;

    /**
     * Ordinary bubbles still to clear in the current level; startStage sets it to level*5+20 and
     * the level ends once it reaches 0.
     */
    int bubblesLeft;

    /**
     * Frames left before gravity and refill resume after a clear; findMatches sets it to 5 and
     * updateGame counts it down.
     */
    int shakeTimer;

    int savedBubblesLeft;

    /**
     * 0 until a language has been picked, then -1 for the files ending in DE and 1 for those
     * ending in EN; the options screen swaps the two by negation.
     */
    int language;

    int screenWidth;

    int screenHeight;

    int phase;

    /**
     * 1 while a select press is waiting: on the game screen it picks the bubble under the pointer,
     * on the difficulty screen it starts a game; update paths clear it once used.
     */
    int pendingAction;

    /**
     * savedStage, savedLevel, savedTime, savedScore and savedBubblesLeft hold the board snapshot
     * that loadRecords writes from byte 150 on; a savedLevel above 0 is what lets the main menu
     * load a game.
     */
    int savedStage;

    int savedLevel;

    int savedTime;

    int savedScore;

    int menuOffset;

    /**
     * 1-based highlighted menu item; up and down change it on every screen but the game, each
     * screen clamps it to its own range, and select copies it into actionCode.
     */
    int menuSelection;

    int cursorPos;

    /**
     * Number of ordinary bubble types in play, 6 to 10; new ordinary types are drawn from 0 to
     * colorCount - 1.
     */
    int colorCount;

    /**
     * Frames left in the level-clear pause; on the frame it reaches 0 updateGame starts the next
     * level with the score kept.
     */
    int clearDelay;

    /**
     * Milliseconds the frame loop sleeps after each frame.
     */
    int frameDelay;

    /**
     * Frames since the last screen change or stage start; the game refills columns on even frames
     * and checks for a stalled board every 50th frame.
     */
    int frameCount;

    int spareCounter;

    int lastDropped;

    int bonusDelay;

    /**
     * Hand pointer position in bubble-centre coordinates; a select press acts on the bubble whose
     * bubbleX and bubbleY equal it exactly, and negative values park it off the board.
     */
    int pointerX;

    int pointerY;

    int spareInt;

    /**
     * Frames the freeze extra stays on; while above 0 a picked bubble explodes at once instead of
     * being held for a swap.
     */
    int freezeTimer;

    int centerX;

    int readyWait;

    int spareCount;

    /**
     * Page shown by the current screen: help pages 1 to 12, high-score tables 0 to 2, and the
     * stage number on the name screen.
     */
    int page;

    /**
     * Difficulty 1 to 3 of the running game; row stageNumber - 1 of bestScores and letterGrid
     * holds its high scores.
     */
    int stageNumber;

    /**
     * Time bar value, lowered by one each game frame down to -10; reaching exactly 0 ends the
     * game, and the result is ranked only once it is below -8.
     */
    int timeLeft;

    int spareA;

    int spareB;

    int introTimer;

    int introStep;

    int introCount;

    /**
     * Points in the running game; every award is 10 to 60, so it stays a multiple of 10, which the
     * record's score/10 encoding depends on.
     */
    int score;

    /**
     * Scoring passes since the last select press; the pass with chainStep n pays 10*(n+1) points
     * per bubble up to 60, then 10 again.
     */
    int chainStep;

    /**
     * Turning it true ends run after the current frame, which then calls destroyApp on the midlet.
     */
    boolean stopFlag;

    /**
     * Set when time runs out; it stops board updates and makes the bubbles flash until a key press
     * ranks the score.
     */
    boolean gameOver;

    boolean stageDone;

    boolean soundOn;

    boolean backOn;

    boolean clearedFlag;

    /**
     * True while a game is suspended in memory by the back key; main menu item 1 resumes it
     * through startStage(99, ...), which leaves the record store alone.
     */
    boolean hasSavedGame;

    /**
     * Menu screens are redrawn only in a paint call that sees this set, and paint clears it
     * afterwards; the game screen is drawn every frame regardless.
     */
    boolean repaintNeeded;

    boolean musicOn;

    boolean textActive;

    /**
     * Sound requests raised during one frame; playSounds turns each into an effect number and
     * resetFlags clears them all at the start of the next frame.
     */
    boolean soundOnDestroy;

    boolean soundOnEnd;

    boolean soundOnEnter;

    boolean soundOnMove;

    boolean extraSoundFlag;

    boolean soundOnSwap;

    boolean soundOnSpare;

    boolean soundOnStart;

    boolean soundOnTimeout;

    /**
     * True when nothing on the board moves or animates, and always true in menus; the back key
     * only pauses a game or sets returnFlag while it holds.
     */
    boolean calm;

    Image imgBackground;

    Image imgBack;

    Image imgLogo;

    Image imgSpare;

    Image imgHand;

    Image imgGo;

    Image imgMenuArrow;

    Image imgCursor;

    Image imgClock;

    Image imgReady;

    Image imgGameOver;

    Image imgGreat;

    Image[] imgIcons;

    Image[] imgIconsActive;

    Image[] imgExplosions;

    Image[] imgExtras;

    Image[] imgBorders;

    /**
     * Frames the status message stays up; while above 0 the game screen shows it in place of the
     * time bar and score.
     */
    int messageTimer;

    int bonusWait;

    /**
     * Frames the main menu shows the note from langStrings[22], started when loading finds no
     * saved level.
     */
    int fadeTimer;

    /**
     * Raw key code from the last keyPressed, 0 once released; processInput consumes it once per
     * frame and then zeroes it, so a held key acts only once.
     */
    int pendingKey = 0;

    String message;

    short spareShort;

    /**
     * Current screen: 1 runs updateGame and every other value runs updateMenus; paint picks what
     * to draw by the same number.
     */
    int screenId;

    /**
     * Level inside the current stage, starting at 1; higher levels ask for more bubbles, allow
     * more types and give less time.
     */
    int stageLevel;

    int letterIndex;

    /**
     * Which arrow on paged screens is highlighted: 1 for left, 2 for right.
     */
    int arrowSide;

    /**
     * Menu item confirmed this frame, copied from menuSelection by handleEvent and reset to 0 at
     * the end of updateMenus so it acts only once.
     */
    int actionCode;

    int startLevel;

    int randomMax;

    int randomMin;

    int spareD;

    int difficulty;

    /**
     * 0 until the pointer has been put onto slot 1 in this stage; the swap animation block in
     * updateGame runs only once it is set.
     */
    int pointerPlaced;

    /**
     * Frames of the ready banner at stage start; all board logic, the clock included, waits until
     * it is 0.
     */
    int readyTimer;

    /**
     * Direction flags, set for one frame by processInput from the last key and cleared again by
     * whichever screen consumes them.
     */
    short upPressed = 0;

    short downPressed = 0;

    short rightPressed = 0;

    short leftPressed = 0;

    /**
     * Board geometry: a 16-pixel bubble plus a 2-pixel gap gives an 18-pixel cell pitch, and with
     * halfBubble and marginX column i is centred at x = 18*i + 19, so the six columns span 19 to
     * 109.
     */
    int bubbleSize = 16;

    int halfBubble = 8;

    int gridCols = 6;

    int gridRows = 6;

    int gapSize = 2;

    int marginX = 11;

    int marginY = 5;

    /**
     * Bubble pool: parallel arrays indexed by slot, sized maxBubbles; a bubbleType of -1 marks a
     * free slot, 0 to 9 are ordinary types and 10 to 14 are extras, and positions are bubble
     * centres.
     */
    int[] bubbleX;

    int[] bubbleY;

    int[] bubbleType;

    int[] bubbleSpare;

    /**
     * 1 means the bubble has nothing under it and drops one cell this frame, 0 means it rests;
     * only resting bubbles take part in matches and in the move check.
     */
    int[] bubbleSettled;

    /**
     * Set to 1 by findMatches for every bubble in a line of three found in the current pass.
     */
    int[] bubbleMatched;

    /**
     * Per-step move of a swapping bubble, each -1, 0 or 1, added once per stepSwap or stepSwapBack
     * call and negated to send a failed swap back.
     */
    int[] bubbleDx;

    int[] bubbleDy;

    /**
     * Column 0 to 5 whose bubbleCountByColumn entry counts this bubble; swaps exchange it between
     * the pair so each count keeps following the bubbles' x.
     */
    int[] bubbleColumn;

    /**
     * Animation countdown; any value above 0 draws the active icon, and the game lowers it by one
     * per frame.
     */
    int[] bubbleAnim;

    /**
     * Board snapshot for the record: the main menu's exit copies live bubbles here, loadRecords
     * stores entries 0 to 35, and rebuildBoard places them again.
     */
    int[] layoutX;

    int[] layoutY;

    int[] layoutType;

    int[] layoutColumn;

    /**
     * Slot index of the adjacent bubble in each of the eight directions named by the neighborUp to
     * neighborDownRight constants, or -1; current only right after linkNeighbors.
     */
    int[][] bubbleNeighbors;

    int[] menuX;

    int[] arrowSpare;

    /**
     * Per-icon state on the difficulty screen: -1 hidden, 0 plain, above 0 frames left showing the
     * active icon.
     */
    int[] iconState;

    /**
     * Step counter for sending a failed swap back, 0 when idle; it counts up to 19 like moveCount.
     */
    int moveBackCount;

    int maxBubbles = 100;

    /**
     * Slot after which the next free-slot search starts; updateGame and clearBoard reset it to 0,
     * and the search increments before testing, so slot 0 is never filled.
     */
    int bubbleCursor = 0;

    Random random;

    Random titleRandom;

    Random bonusRandom;

    /**
     * Values read from rand.dat and handed out in a cycle by randomRange, which reads slots 1 to
     * 998.
     */
    int[] randomTable;

    /**
     * Position in randomTable; initGame starts it at a random point between 0 and 800.
     */
    int randomIndex = 0;

    int sparkleTimer;

    int sparkleCount;

    int maxSparkles = 100;

    /**
     * Sparkle pool: sparkleType is the explosion frame 0 to 5 or -1 for a free slot; each game
     * frame advances it by one until it passes 5.
     */
    int[] sparkleX;

    int[] sparkleY;

    int[] sparkleType;

    int sparkleCursor;

    /**
     * Floating score texts: textLife counts frames left from 5, or is -1 for a free slot, and
     * textY rises one pixel per frame.
     */
    int[] textX;

    int[] textY;

    int[] textLife;

    String[] texts;

    int maxTexts = 100;

    int textCursor;

    int maxEffects = 10;

    /**
     * Effect pool, filled by addEffect from the slot after effectCursor and cleared with state -1.
     */
    int[] effectX;

    int[] effectY;

    int[] effectState;

    int[] effectTag;

    int[] effectStep;

    int[] effectFlag;

    int effectCursor;

    int progress = 0;

    int spareStep = 1;

    int spareInt3;

    /**
     * UI strings by index from the language file; 51 entries are loaded into 52 slots.
     */
    String[] langStrings;

    /**
     * Help lines, ten per help page; 120 are loaded for 12 pages.
     */
    String[] helpStrings;

    SoundManager sound;

    /**
     * High-score names as [stage][rank][letter], eight letters each, with ' ' for an unused
     * letter.
     */
    char[][][] letterGrid;

    /**
     * High scores as [stage][rank], rank 0 the best; each is stored in the record as score/10 in
     * three base-128 digits.
     */
    int[][] bestScores;

    /**
     * Names joined from letterGrid by setScreen(11) for the table screen.
     */
    String[][] bestNames;

    /**
     * selB is the first bubble picked and selA the second; -1 means none, and a swap moves the
     * pair toward each other.
     */
    int selA;

    int selB;

    /**
     * 0 while bubbles are falling and input is ignored, 1 while waiting for a first pick, 2 once
     * selB holds one; updateGame recomputes it from selB every frame.
     */
    int swapState;

    /**
     * Forward swap progress: 0 idle, 1 to 19 while moving, and 999 once the pair has swapped and
     * waits for findMatches to keep or undo it.
     */
    int moveCount;

    /**
     * Indexes into each bubbleNeighbors row; opposite directions pair up as 0 and 1, 2 and 3, 4
     * and 7, 5 and 6.
     */
    int neighborUp = 0;

    int neighborDown = 1;

    int neighborLeft = 2;

    int neighborRight = 3;

    int neighborUpLeft = 4;

    int neighborUpRight = 5;

    int neighborDownLeft = 6;

    int neighborDownRight = 7;

    /**
     * Letters in a high-score name.
     */
    int rowLength = 8;

    /**
     * Live bubbles counted per column; refill adds one to any column holding fewer than gridRows,
     * and only entries 0 to 5 are used by the six columns.
     */
    int[] bubbleCountByColumn;

    /**
     * Two font sheets share one glyph table; style 1 draws from the first and any other style from
     * the second.
     */
    static Image fontImage1;

    static Image fontImage2;

    static int glyphHeight = 9;

    /**
     * Per glyph: x offset into the font sheet and width in pixels, filled by loadFont.
     */
    static int[][] glyphTable;

    /**
     * Alignment modes for drawText; TEXT_CENTER is measured first and then drawn left-aligned.
     */
    static final int TEXT_LEFT = 0;

    static final int TEXT_RIGHT = 1;

    static final int TEXT_CENTER = 3;

    /**
     * Fixes the screen at 128 by 128 pixels and creates the sound manager; all game state is set
     * up later by initGame.
     */
    public PuzzleCanvas(SantasPuzzleParty inMidlet) {
        screenWidth = 128;
        screenHeight = 128;
        centerX = screenWidth / 2;
        sound = new SoundManager();
        midlet = inMidlet;
    }

    /**
     * Lets other code run the canvas's hideNotify handling directly.
     */
    public void callHideNotify() {
        hideNotify();
    }

    /**
     * Fills randomTable[0..998] with the file's bytes as signed values; an I/O failure prints the
     * trace and returns, leaving the rest of the table at 0.
     */
    private void readRandomTable(String inFile) {
        DataInputStream inStream =
                new DataInputStream((this.getClass().getResourceAsStream(inFile)));
        try {
            for (int i = 0; i < 999; i++) {
                randomTable[i] = (byte) inStream.read();
            }
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        System.gc();
    }

    /**
     * Loads one PNG resource by name plus ".png"; a missing or unreadable file gives null instead
     * of an exception.
     */
    private Image loadImage(String inName) {
        Image outImage = null;
        try {
            outImage = Image.createImage(inName + ".png");
        } catch (IOException e1) {
        }
        return outImage;
    }

    /**
     * Icons and their active versions are indexed by bubble type 0 to 9 and extras by type minus
     * 10; borders 0 to 3 are the corner pieces and 4 to 7 the edge strips, and explosions are
     * indexed by sparkle frame 0 to 5.
     */
    private void loadImages(int inMode) {
        System.gc();
        // mode 0 loads every picture, mode 1 lets the intro picture go
        if (inMode == 0) {
            imgGreat = loadImage("/great");
            imgGameOver = loadImage("/gameover");
            imgReady = loadImage("/ready");
            imgBackground = loadImage("/line");
            imgCursor = loadImage("/cursor");
            imgClock = loadImage("/zeit");
            imgMenuArrow = loadImage("/menu_arrow");
            imgGo = loadImage("/gamgo");
            imgLogo = loadImage("/logo");
            imgHand = loadImage("/hand");
            imgBack = loadImage("/background");

            imgBorders = new Image[8];
            // File numbers start at 1 while array slots start at 0, hence the i - 1.
            for (int i = 1; i < 9; i++) {
                imgBorders[i - 1] = loadImage("/border" + i);
            }
            imgIcons = new Image[10];
            imgIconsActive = new Image[10];
            for (int i = 1; i < 11; i++) {
                imgIcons[i - 1] = loadImage("/icon" + i);
                imgIconsActive[i - 1] = loadImage("/icon" + i + "a");
            }
            imgExtras = new Image[5];
            imgExtras[0] = loadImage("/extra_bomb");
            imgExtras[1] = loadImage("/extra_clock");
            imgExtras[2] = loadImage("/extra_go");
            imgExtras[3] = loadImage("/extra_joker");
            imgExtras[4] = loadImage("/extra_treasurechest");
            imgExplosions = new Image[6];
            for (int i = 1; i < 7; i++) {
                imgExplosions[i - 1] = loadImage("/explo" + i);
            }
        }
        if (inMode == 1) {
            imgGo = null;
        }
        System.gc();
    }

    /**
     * Loads both font sheets and parses font.dat into glyphTable; every failure is swallowed, so a
     * broken file leaves the table partly filled.
     */
    public void loadFont() {
        try {
            fontImage1 = Image.createImage("/font1.png");
            fontImage2 = Image.createImage("/font2.png");
        } catch (Exception e) {
        }
        try {
            InputStream inputStream =
                    (this.getClass().getResourceAsStream("/font.dat"));
            // the first token is skipped
            readToken(inputStream);
            // The second token gives the number of glyph lines and so the table size.
            int tmpTokens = Integer.parseInt(readToken(inputStream));
            int tmpCount = 0;
            int tmpStart = 0;
            int tmpEnd = 0;
            String tmpString = "";
            glyphTable = new int[tmpTokens][2];
            for (int i = 0; i < tmpTokens; i++) {
                tmpString = readToken(inputStream);
                int lineLength = tmpString.length();
                tmpCount = 0;
                tmpStart = 0;
                tmpEnd = 0;
                int tmpCol = 0;
                // every line holds a label followed by the glyph offset and width
                while (tmpStart < lineLength) {
                    // Every field, the last one included, has to end with a comma: without one
                    // indexOf returns -1, substring throws, and the catch below ends loading.
                    tmpEnd = tmpString.indexOf(",", tmpStart);
                    String tmpWord = tmpString.substring(tmpStart, tmpEnd);
                    // Field 0 is a label and is skipped; fields 1 and 2 land in columns 0 (sheet
                    // offset) and 1 (width).
                    if (tmpCount > 0) {
                        glyphTable[i][tmpCol++] = Integer.parseInt(tmpWord);
                    }
                    tmpCount++;
                    tmpStart = tmpEnd + 1;
                }
            }
            inputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Draws a string with the bitmap font, saving the clip first and restoring it at the end
     * because drawGlyphs leaves it set to the last glyph's box. For centring it sums each glyph's
     * width minus one, since neighbouring glyphs overlap by a pixel, counting 5 for characters
     * without a glyph, and starts half that total left of inX: two glyphs 6 wide measure 10 and
     * start 5 pixels left.
     */
    public void drawText(Graphics inG, String inText, int inX, int inY,
                         int inMode, int inStyle) {
        int backupClipX = inG.getClipX();
        int backupClipY = inG.getClipY();
        int backupClipH = inG.getClipHeight();
        int backupClipW = inG.getClipWidth();
        int tmpValue = 0;
        if (inMode == TEXT_CENTER) {
            int tmpWidth = 0;
            for (int i = 0; i < inText.length(); i++) {
                tmpValue = charIndex(inText.charAt(i));
                if (tmpValue != -1) {
                    tmpValue = glyphTable[tmpValue][1];
                } else
                    tmpValue = 5;
                tmpWidth = tmpWidth + tmpValue - 1;
            }
            inX = inX - tmpWidth / 2;
            inMode = TEXT_LEFT;
            drawGlyphs(inG, inText, inMode, inX, inY, inStyle);
        }
        if (inMode == TEXT_LEFT) {
            drawGlyphs(inG, inText, inMode, inX, inY, inStyle);
        }

        if (inMode == TEXT_RIGHT) {
            drawGlyphs(inG, inText, inMode, inX, inY, inStyle);
        }
        inG.setClip(backupClipX, backupClipY, backupClipW, backupClipH);
    }

    /**
     * Draws glyph by glyph by clipping to the glyph's box and drawing the whole font sheet shifted
     * left by the glyph's offset, so only that glyph shows. Left mode walks forward with inX as
     * the left edge; right mode walks backward with inX as the right edge; characters without a
     * glyph just skip 3 or 4 pixels.
     */
    void drawGlyphs(Graphics inG, String inText, int inMode, int inX,
                    int inY, int inStyle) {
        int tmpValue;
        switch (inMode) {
            case TEXT_RIGHT:
                int tmpX;
                int tmpWidth;
                for (int i = inText.length() - 1; i > -1; i--) {
                    tmpValue = charIndex(inText.charAt(i));
                    if (tmpValue == -1) {
                        inX -= 4;
                    } else {
                        tmpX = glyphTable[tmpValue][0];
                        tmpWidth = glyphTable[tmpValue][1];
                        // Each glyph's left edge sits width - 1 before the current edge: with the
                        // edge at 109, a glyph 6 wide is drawn from 104.
                        inX = inX - tmpWidth + 1;
                        inG.setClip(inX, inY, tmpWidth, glyphHeight);
                        if (inStyle == 1)
                            inG.drawImage(fontImage1, inX - tmpX, inY,
                                          Graphics.TOP | Graphics.LEFT);
                        else {
                            inG.drawImage(fontImage2, inX - tmpX, inY,
                                          Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                break;
            case TEXT_LEFT:
                for (int i = 0; i < inText.length(); i++) {
                    tmpValue = charIndex(inText.charAt(i));
                    if (tmpValue == -1) {
                        inX += 3;
                    } else {
                        tmpX = glyphTable[tmpValue][0];
                        tmpWidth = glyphTable[tmpValue][1];
                        inG.setClip(inX, inY, tmpWidth, glyphHeight);
                        if (inStyle == 1)
                            inG.drawImage(fontImage1, inX - tmpX, inY,
                                          Graphics.TOP | Graphics.LEFT);
                        else {
                            inG.drawImage(fontImage2, inX - tmpX, inY,
                                          Graphics.TOP | Graphics.LEFT);
                        }
                        // Advancing by width - 1 makes neighbouring glyphs share one column of
                        // pixels.
                        inX = inX + tmpWidth - 1;
                    }
                }
                break;
        }
    }

    /**
     * Maps a character to its glyphTable row: digits to 0 to 9, capitals to 10 to 35, some
     * punctuation and lower-case c to fixed rows 36 to 45, anything else to -1, which callers draw
     * as a gap. '(' and ')' use their own codes, 40 and 41, as row numbers.
     */
    public int charIndex(int inChar) {
        int outIndex = -1;
        switch (inChar) {
            case '(':
                outIndex = inChar;
                break;
            case ',':
                outIndex = 36;
                break;
            case ')':
                outIndex = inChar;
                break;
            case '.':
                outIndex = 37;
                break;
            case '!':
                outIndex = 38;
                break;
            case ':':
                outIndex = 39;
                break;
            case '<':
                outIndex = 42;
                break;
            case '>':
                outIndex = 43;
                break;
            case 'c':
                outIndex = 44;
                break;
            case '@':
                outIndex = 45;
                break;
        }
        // Example: '7' (code 55) gives row 7 and 'B' (code 66) gives row 11.
        if (inChar > 47 && inChar < 58)
            outIndex = inChar - 48;
        else if (inChar > 64 && inChar < 91)
            outIndex = inChar - 55;
        return outIndex;
    }

    /**
     * Frees a slot by setting type and column to -1 and wiping its links; a negative index is
     * ignored. It leaves bubbleCountByColumn alone, so callers removing a live bubble lower that
     * count themselves.
     */
    private void clearBubble(int inIndex) {
        if (inIndex > -1) {
            bubbleAnim[inIndex] = 0;
            bubbleType[inIndex] = -1;
            bubbleSpare[inIndex] = 0;
            bubbleX[inIndex] = 0;
            bubbleY[inIndex] = 0;
            bubbleSettled[inIndex] = 0;
            bubbleDx[inIndex] = 0;
            bubbleDy[inIndex] = 0;
            bubbleMatched[inIndex] = 0;
            bubbleColumn[inIndex] = -1;
            bubbleNeighbors[inIndex][neighborUp] = -1;
            bubbleNeighbors[inIndex][neighborDown] = -1;
            bubbleNeighbors[inIndex][neighborLeft] = -1;
            bubbleNeighbors[inIndex][neighborRight] = -1;
            bubbleNeighbors[inIndex][neighborUpLeft] = -1;
            bubbleNeighbors[inIndex][neighborUpRight] = -1;
            bubbleNeighbors[inIndex][neighborDownLeft] = -1;
            bubbleNeighbors[inIndex][neighborDownRight] = -1;
        }
    }

    /**
     * Shows a status message for 16 game frames; callers that need longer raise messageTimer
     * afterwards.
     */
    private void setMessage(String inText) {
        messageTimer = 16;
        message = inText;
    }

    /**
     * A life of -1 marks the text slot free, which updateGame and showText test for.
     */
    private void clearText(int inIndex) {
        textX[inIndex] = 0;
        textY[inIndex] = 0;
        textLife[inIndex] = -1;
        texts[inIndex] = "";
    }

    /**
     * A type of -1 marks the sparkle slot free, so paint skips it.
     */
    private void clearSparkle(int inIndex) {
        sparkleType[inIndex] = -1;
        sparkleX[inIndex] = 0;
        sparkleY[inIndex] = 0;
    }

    /**
     * State -1 marks the effect slot free; a negative index is ignored.
     */
    private void clearEffect(int inIndex) {
        if (inIndex > -1) {
            effectState[inIndex] = -1;
            effectTag[inIndex] = -1;
            effectX[inIndex] = 0;
            effectY[inIndex] = 0;
            effectStep[inIndex] = 0;
            effectFlag[inIndex] = 0;
        }
    }

    // reads up to the next ';' and skips the line break after it
    private String readToken(InputStream inStream) {
        // Returns an empty string if reading fails, since the catch swallows the error.
        String outStr = "";
        char c = 0;
        String tmpString = "";
        try {
            c = 0;
            do {
                c = (char) inStream.read();
                if (c != ';')
                    tmpString = tmpString + c;
            } while (c != ';');
            outStr = tmpString;
            // The two bytes after ';' are skipped as the line break.
            inStream.read();
            inStream.read();
        } catch (Exception e) {
        }
        return outStr;
    }

    /**
     * Reads 51 ';'-terminated strings into langStrings, skipping the two bytes after each ';'; -1
     * picks the DE file and any other value the EN one. Errors are swallowed, so slots not reached
     * keep their previous values.
     */
    private void loadLanguage(int inLang) {
        String inFile;
        if (inLang == -1)
            inFile = "/langDE.txt";
        else
            inFile = "/langEN.txt";
        char c = 0;
        String tmpString;
        try {
            InputStream inputStream =
                    (midlet.getClass().getResourceAsStream(inFile));
            for (int i = 0; i < 51; i++) {
                c = 0;
                tmpString = "";
                do {
                    c = (char) inputStream.read();
                    if (c != ';')
                        tmpString = tmpString + c;
                } while (c != ';');
                langStrings[i] = tmpString;
                inputStream.read();
                inputStream.read();
            }
            inputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads 120 ';'-terminated help lines the same way as loadLanguage; -1 picks the DE file and
     * any other value the EN one.
     */
    private void loadHelp(int inLang) {
        String inFile;
        if (inLang == -1)
            inFile = "/hilfeDE.txt";
        else
            inFile = "/hilfeEN.txt";
        char c = 0;
        String tmpString;
        try {
            InputStream inputStream =
                    (midlet.getClass().getResourceAsStream(inFile));
            for (int i = 0; i < 120; i++) {
                c = 0;
                tmpString = "";
                do {
                    c = (char) inputStream.read();
                    if (c != ';')
                        tmpString = tmpString + c;
                } while (c != ';');
                helpStrings[i] = tmpString;
                inputStream.read();
                inputStream.read();
            }
            inputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Pools are allocated and cleared before loadRecords(1) fills scores, names and the saved
     * layout into them, and the language file is read only after that because the stored language
     * decides which file. Sound starts enabled and is switched off again if the record says so,
     * and the images, font and random table load last.
     */
    public void initGame() {
        fadeTimer = 0;
        messageTimer = 0;
        returnFlag = 0;
        langStrings = new String[52];
        helpStrings = new String[130];
        letterGrid = new char[3][3][rowLength];
        int i, j;
        for (i = 0; i < 3; i++)
            for (j = 0; j < 3; j++)
                for (int l = 0; l < rowLength; l++)
                    letterGrid[i][j][l] = ' ';
        bestScores = new int[3][3];
        bestNames = new String[3][3];
        hasSavedGame = false;

        random = new Random();
        randomMax = Integer.MAX_VALUE;
        randomMin = Integer.MIN_VALUE;

        // nextInt()/(Integer.MAX_VALUE/400) lies between -400 and 400, so the start index falls
        // between 0 and 800; the clamps keep it inside the table either way.
        randomIndex =
                (400 + random.nextInt() / (randomMax / 400));
        if (randomIndex < 0)
            randomIndex = 0;
        if (randomIndex > 999)
            randomIndex = 999;

        startLevel = 1;

        repaintNeeded = false;
        timeout = 9223372036854L;
        randomTable = new int[1000];
        bubbleCountByColumn = new int[17];
        menuX = new int[10];
        arrowSpare = new int[10];
        iconState = new int[10];

        bubbleX = new int[maxBubbles];
        bubbleY = new int[maxBubbles];
        bubbleType = new int[maxBubbles];
        bubbleSpare = new int[maxBubbles];
        bubbleSettled = new int[maxBubbles];
        bubbleMatched = new int[maxBubbles];
        bubbleDx = new int[maxBubbles];
        bubbleDy = new int[maxBubbles];
        bubbleColumn = new int[maxBubbles];
        bubbleAnim = new int[maxBubbles];
        bubbleNeighbors = new int[maxBubbles][8];
        // Every slot starts free, so placeBubble's free-slot search finds room.
        for (i = 0; i < maxBubbles; i++)
            clearBubble(i);
        layoutX = new int[maxBubbles];
        layoutY = new int[maxBubbles];
        layoutType = new int[maxBubbles];
        layoutColumn = new int[maxBubbles];

        textX = new int[maxTexts];
        textY = new int[maxTexts];
        textLife = new int[maxTexts];
        texts = new String[maxTexts];
        for (i = 0; i < maxTexts; i++)
            clearText(i);

        sparkleX = new int[maxSparkles];
        sparkleY = new int[maxSparkles];
        sparkleType = new int[maxSparkles];
        for (i = 0; i < maxSparkles; i++)
            clearSparkle(i);

        effectX = new int[maxEffects];
        effectY = new int[maxEffects];
        effectStep = new int[maxEffects];
        effectState = new int[maxEffects];
        effectTag = new int[maxEffects];
        effectFlag = new int[maxEffects];
        for (i = 0; i < maxEffects; i++)
            clearEffect(i);

        frameDelay = 30;
        frameCount = 0;
        spareCounter = 0;
        stopFlag = false;
        pendingAction = 0;
        soundOn = true;
        sound.enableEffects();
        musicOn = true;
        sound.enableMusic();
        savedStage = 0;
        backOn = false;
        // The stored settings overwrite the defaults just set, so the disable calls below undo the
        // enables when the record says so.
        loadRecords(1);
        loadLanguage(language);
        if (soundOn == false)
            sound.disableEffects();
        if (musicOn == false)
            sound.disableMusic();
        bonusDelay = 24;
        readyWait = 17;
        titleRandom = new Random();
        for (i = 0; i < 11; i++)
            titleRandom.nextLong();

        loadFont();
        loadImages(0);
        readRandomTable("/rand.dat");
        bonusRandom = new Random();
        for (i = 0; i < 13; i++)
            bonusRandom.nextLong();
        phase = 1;
        introCount = 30;
        // A stored language of 0 means none was ever chosen, so the first run starts on the
        // language screen and later runs on the sound prompt.
        if (language == 0) {
            setScreen(13);
        } else {
            setScreen(30);
        }
    }

    // mode 1 reads the settings, high scores and saved game, any other mode writes them
    private void loadRecords(int inMode) {
        int i,
                j;
        RecordStore store = null;
        try {
            try {
                // Opening without create fails when the store does not exist yet; the catch then
                // creates it and adds one 600-byte default record, which becomes record 1 and is
                // read or overwritten below.
                store = RecordStore.openRecordStore("meins", false);
            } catch (Exception ex) {
                System.out.println("Fehler beim RecordStore-Öffnen.");
                System.out.println("neues RecordStore angelegt");
                store = RecordStore.openRecordStore("meins", true);
                // Defaults: sound and music on, background off, language 0, all scores 0, names
                // filled with spaces (32), and zeros from byte 150 on for an empty saved game.
                byte myByteArray[] = new byte[600];
                myByteArray[0] = 1;
                myByteArray[1] = 1;
                myByteArray[2] = 0;
                myByteArray[3] = 0;
                for (i = 4; i < 31; i++)
                    myByteArray[i] = 0;
                int l = 31;
                for (j = 0; j < 3; j++) {
                    for (i = 0; i < 3; i++)
                        for (int k = 0; k < rowLength; k++) {
                            myByteArray[l] = 32;
                            l++;
                        }
                }
                l = 150;
                for (i = 0; i < 9; i++)
                    myByteArray[l++] = 0;
                for (i = 0; i < gridCols * gridRows; i++) {
                    myByteArray[l++] = 0;
                    myByteArray[l++] = 0;
                    myByteArray[l++] = 0;
                    myByteArray[l++] = 0;
                    myByteArray[l++] = 0;
                    myByteArray[l++] = 0;
                }

                store.addRecord(myByteArray, 0, myByteArray.length);
            }
            // Layout: bytes 0 to 3 hold the flags and language, 4 to 30 the nine scores at three
            // bytes each, 31 to 102 the 72 name letters, 150 to 158 the saved stage, level, time,
            // score and bubble count, then six bytes per cell for 36 cells.
            if (inMode == 1) {
                byte myByteArray[] = store.getRecord(1);
                if (myByteArray[0] == 0)
                    soundOn = false;
                else
                    soundOn = true;
                if (myByteArray[1] == 0)
                    musicOn = false;
                else
                    musicOn = true;
                if (myByteArray[2] == 0)
                    backOn = false;
                else
                    backOn = true;
                // A byte of 0 sets language to 0 (no choice yet); 10 and 11 map to -1 and 1.
                if (myByteArray[3] == 0)
                    language = 0;
                if (myByteArray[3] == 10)
                    language = -1;
                if (myByteArray[3] == 11)
                    language = 1;

                // Scores are kept as score/10 in three base-128 digits: the stored 0, 9 and 82
                // give (0*16384 + 9*128 + 82)*10 = 12340. Each digit stays below 128, so the
                // signed bytes read back non-negative.
                bestScores[0][0] = 10*(myByteArray[4] * 128 * 128 + myByteArray[5] * 128 + myByteArray[6]);
                bestScores[0][1] = 10*(myByteArray[7] * 128 * 128 + myByteArray[8] * 128 + myByteArray[9]);
                bestScores[0][2] = 10*(myByteArray[10] * 128 * 128 + myByteArray[11] * 128 + myByteArray[12]);
                bestScores[1][0] = 10*(myByteArray[13] * 128 * 128 + myByteArray[14] * 128 + myByteArray[15]);
                bestScores[1][1] = 10*(myByteArray[16] * 128 * 128 + myByteArray[17] * 128 + myByteArray[18]);
                bestScores[1][2] = 10*(myByteArray[19] * 128 * 128 + myByteArray[20] * 128 + myByteArray[21]);
                bestScores[2][0] = 10*(myByteArray[22] * 128 * 128 + myByteArray[23] * 128 + myByteArray[24]);
                bestScores[2][1] = 10*(myByteArray[25] * 128 * 128 + myByteArray[26] * 128 + myByteArray[27]);
                bestScores[2][2] = 10*(myByteArray[28] * 128 * 128 + myByteArray[29] * 128 + myByteArray[30]);
                int l = 31;
                for (j = 0; j < 3; j++) {
                    for (i = 0; i < 3; i++)
                        for (int k = 0; k < rowLength; k++) {
                            // Names are read stage by stage, rank by rank, eight letters each, the
                            // same order the write side uses.
                            letterGrid[j][i][k] = (char) myByteArray[l];
                            l++;
                        }
                }

                i = 150;
                savedStage = myByteArray[i++];
                savedLevel = myByteArray[i++];

                // Two-digit base-128 values: a timeLeft of 400 is stored as 3 and 16, since 3*128
                // + 16 = 400.
                savedTime = myByteArray[i++] * 128 +
                            myByteArray[i++];
                savedScore = 10*(myByteArray[i++] * 128 * 128 +
                              myByteArray[i++] * 128 +
                              myByteArray[i++]);
                savedBubblesLeft = myByteArray[i++] * 128 +
                             myByteArray[i++];
                // Each board cell takes x and y in two base-128 digits, then its type and column.
                for (j = 0; j < gridCols * gridRows; j++) {
                    layoutX[j] = myByteArray[i++] * 128 +
                                 myByteArray[i++];
                    layoutY[j] = myByteArray[i++] * 128 +
                                 myByteArray[i++];
                    layoutType[j] = myByteArray[i++];
                    layoutColumn[j] = myByteArray[i++];
                }
            } else {
                // The write path builds a fresh 600-byte image and replaces record 1 whole; a
                // language of 0 leaves byte 3 at 0.
                byte myByteArray[] = new byte[600];
                if (soundOn == true)
                    myByteArray[0] = 1;
                else
                    myByteArray[0] = 0;
                if (musicOn == true)
                    myByteArray[1] = 1;
                else
                    myByteArray[1] = 0;
                if (backOn == true)
                    myByteArray[2] = 1;
                else
                    myByteArray[2] = 0;
                if (language == -1)
                    myByteArray[3] = 10;
                if (language == 1)
                    myByteArray[3] = 11;

                // Same encoding as the read side: a score of 25000 becomes 2500, split into
                // 2500/16384 = 0, (2500/128)%128 = 19 and 2500%128 = 68.
                myByteArray[4] = (byte) (bestScores[0][0]/10 / 128 / 128);
                myByteArray[5] = (byte) ((bestScores[0][0]/10 / 128) % 128);
                myByteArray[6] = (byte) (bestScores[0][0]/10 % 128);

                myByteArray[7] = (byte) (bestScores[0][1]/10 / 128 / 128);
                myByteArray[8] = (byte) ((bestScores[0][1]/10 / 128) % 128);
                myByteArray[9] = (byte) (bestScores[0][1]/10 % 128);

                myByteArray[10] = (byte) (bestScores[0][2]/10 / 128 / 128);
                myByteArray[11] = (byte) ((bestScores[0][2]/10 / 128) % 128);
                myByteArray[12] = (byte) (bestScores[0][2]/10 % 128);

                myByteArray[13] = (byte) (bestScores[1][0]/10 / 128 / 128);
                myByteArray[14] = (byte) ((bestScores[1][0]/10 / 128) % 128);
                myByteArray[15] = (byte) (bestScores[1][0]/10 % 128);

                myByteArray[16] = (byte) (bestScores[1][1]/10 / 128 / 128);
                myByteArray[17] = (byte) ((bestScores[1][1]/10 / 128) % 128);
                myByteArray[18] = (byte) (bestScores[1][1]/10 % 128);

                myByteArray[19] = (byte) (bestScores[1][2]/10 / 128 / 128);
                myByteArray[20] = (byte) ((bestScores[1][2]/10 / 128) % 128);
                myByteArray[21] = (byte) (bestScores[1][2]/10 % 128);

                myByteArray[22] = (byte) (bestScores[2][0]/10 / 128 / 128);
                myByteArray[23] = (byte) ((bestScores[2][0]/10 / 128) % 128);
                myByteArray[24] = (byte) (bestScores[2][0]/10 % 128);

                myByteArray[25] = (byte) (bestScores[2][1]/10 / 128 / 128);
                myByteArray[26] = (byte) ((bestScores[2][1]/10 / 128) % 128);
                myByteArray[27] = (byte) (bestScores[2][1]/10 % 128);

                myByteArray[28] = (byte) (bestScores[2][2]/10 / 128 / 128);
                myByteArray[29] = (byte) ((bestScores[2][2]/10 / 128) % 128);
                myByteArray[30] = (byte) (bestScores[2][2]/10 % 128);

                int tmpTemp = 31;
                for (j = 0; j < 3; j++) {
                    for (i = 0; i < 3; i++)
                        for (int k = 0; k < rowLength; k++) {
                            myByteArray[tmpTemp] = (byte) letterGrid[j][i][k];
                            tmpTemp++;
                        }
                }

                i = 150;

                myByteArray[i++] = (byte) savedStage;
                myByteArray[i++] = (byte) savedLevel;
                myByteArray[i++] = (byte) (savedTime / 128);
                myByteArray[i++] = (byte) (savedTime % 128);
                myByteArray[i++] = (byte) (savedScore/10 / 128 / 128);
                myByteArray[i++] = (byte) ((savedScore/10 / 128) % 128);
                myByteArray[i++] = (byte) (savedScore/10 % 128);
                myByteArray[i++] = (byte) (savedBubblesLeft / 128);
                myByteArray[i++] = (byte) (savedBubblesLeft % 128);

                for (j = 0; j < gridCols * gridRows; j++) {
                    myByteArray[i++] = (byte) (layoutX[j] / 128);
                    myByteArray[i++] = (byte) (layoutX[j] % 128);
                    myByteArray[i++] = (byte) (layoutY[j] / 128);
                    myByteArray[i++] = (byte) (layoutY[j] % 128);
                    myByteArray[i++] = (byte) layoutType[j];
                    myByteArray[i++] = (byte) layoutColumn[j];
                }
                // Record id 1 is the first id the store hands out, which the record created above
                // received.
                store.setRecord(1, myByteArray, 0, myByteArray.length);
            }
        } catch (Exception ex) {
            System.out.println("Fehler beim RecordStore-Bearbeiten.");
        } finally {
            try {
                store.closeRecordStore();
                store = null;
                System.gc();
            } catch (Exception ex1) {
                System.out.println("Fehler beim RecordStore-Schließen.");
            }
        }
    }

    /**
     * Starts a new frame-loop thread on this canvas; initGame has to have run first.
     */
    public void startThread() {
        gameThread = new Thread(this);
        gameThread.start();

    }

    /**
     * Each pass updates state, requests a repaint and waits for it with serviceRepaints before
     * sleeping, so paint never runs while the state is half updated.
     */
    public void run() {
        while (!stopFlag) {
            updateFrame();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(frameDelay);
            } catch (Exception e) {
            }
        }
        if (stopFlag)
            midlet.destroyApp(false);
    }

    /**
     * Asks the loop to end after its current frame.
     */
    public void stopGame() {
        stopFlag = true;
    }

    /**
     * Places the score in the current stage's three-entry table, best first, shifting lower scores
     * and their names down a row; only a strictly higher score ranks. Example: with 500, 300 and
     * 100, a score of 350 beats 100 and 300 but not 500, so rowIndex is 2, 300 and its name move
     * to row 3, and 350 takes row 2. A ranked score opens the name screen, otherwise the main
     * menu.
     */
    private void rankScore() {
        int tmpRank = 0;
        int tmpTemp;
        rowIndex = 99;
        if (score > bestScores[stageNumber - 1][2]) {
            tmpRank = 1;
            rowIndex = 3;
            if (score > bestScores[stageNumber - 1][1])
                rowIndex = 2;
            if (score > bestScores[stageNumber - 1][0]) {
                rowIndex = 1;
            }
            if (rowIndex == 3) {
                bestScores[stageNumber - 1][2] = score;
            }
            if (rowIndex == 2) {
                bestScores[stageNumber - 1][2] = bestScores[stageNumber - 1][1];
                for (tmpTemp = 0; tmpTemp < rowLength; tmpTemp++)
                    letterGrid[stageNumber - 1][2][tmpTemp] = letterGrid[
                        stageNumber - 1][1][tmpTemp];
                bestScores[stageNumber - 1][1] = score;
            }
            if (rowIndex == 1) {
                bestScores[stageNumber - 1][2] = bestScores[
                        stageNumber - 1][1];
                for (tmpTemp = 0; tmpTemp < rowLength; tmpTemp++)
                    letterGrid[stageNumber - 1][2][tmpTemp] = letterGrid[
                        stageNumber - 1][1][tmpTemp];
                bestScores[stageNumber - 1][1] = bestScores[
                        stageNumber - 1][0];
                for (tmpTemp = 0; tmpTemp < rowLength; tmpTemp++)
                    letterGrid[stageNumber - 1][1][tmpTemp] = letterGrid[
                        stageNumber - 1][0][tmpTemp];
                bestScores[stageNumber - 1][0] = score;
            }
        }
        gameOver = false;
        if (tmpRank == 1)
            setScreen(12);
        else {
            setScreen(2);
            repaintNeeded = true;
        }
    }

    /**
     * Reacts to a select press: on menus it confirms menuSelection as actionCode, on the name
     * screen it confirms the name, and on the difficulty and game screens it raises pendingAction.
     * After game over a press ranks the score once the clock has run below -8.
     */
    private void handleEvent() {
        if (screenId > 1) {
            actionCode = menuSelection;
        }
        if (screenId == 12)
            returnFlag = 1;

        if (screenId == 8)
            pendingAction = 1;
        if (screenId == 1) {
            pendingAction = 1;
            if (gameOver == true && timeLeft < -8) {
                rankScore();
                repaintNeeded = true;
            }
        }
    }

    /**
     * Turns pendingKey into one-frame flags. A new key first clears the old flags; each direction
     * accepts a small code, a number key and a negative code, and up and down also step
     * menuSelection outside the game.
     */
    public void processInput() {
        if (pendingKey != 0) {
            repaintNeeded = true;
            leftPressed = 0;
            rightPressed = 0;
            upPressed = 0;
            downPressed = 0;
            pendingAction = 0;
        }
        if (pendingKey == 2 || pendingKey == KEY_NUM4 || pendingKey == -3) {
            leftPressed = 1;
        }
        if (pendingKey == 5 || pendingKey == KEY_NUM6 || pendingKey == -4) {
            rightPressed = 1;
        }
        if (pendingKey == 6 || pendingKey == KEY_NUM8 || pendingKey == -2) {
            downPressed = 1;
            if (screenId > 1)
                menuSelection++;
        }
        if (pendingKey == 1 || pendingKey == KEY_NUM2 || pendingKey == -1) {
            upPressed = 1;
            if (screenId > 1)
                menuSelection--;
        }
        if (pendingKey == KEY_NUM5 || pendingKey == -5 || pendingKey == -6) {
            handleEvent();
        }
        // The -7 key goes back: it resumes from the main menu if a game is suspended, suspends a
        // calm running game to the main menu, sets returnFlag on calm screens, or ranks the score
        // after game over.
        if (pendingKey == -7) {
            if (hasSavedGame && screenId == 2)
                actionCode = 1;
            if (gameOver == false && stageDone == false &&
                screenId == 1 && calm == true) {
                hasSavedGame = true;
                setScreen(2);
                repaintNeeded = true;
            }
            if (calm == true)
                returnFlag = 1;
            if (screenId == 1 && gameOver == true && timeLeft < -8) {
                rankScore();
                repaintNeeded = true;
            }
        }
        // With no key this frame all flags drop, so a direction acts for exactly one frame.
        if (pendingKey == 0) {
            leftPressed = 0;
            rightPressed = 0;
            upPressed = 0;
            downPressed = 0;
            pendingAction = 0;
        }
        // Zeroing here makes each keyPressed act once, even while the key is still held.
        pendingKey = 0;
    }

    /**
     * Only records the code; the frame loop handles it on its next pass.
     */
    public void keyPressed(int inKey) {
        pendingKey = inKey;
    }

    public void keyReleased(int inKey) {
        pendingKey = 0;
    }

    /**
     * Switches screens and resets shared menu state, namely selection 1, arrow right, page 1,
     * difficulty 1 and the frame counter, before any screen-specific setup. The main menu starts
     * on item 1 only when a suspended game exists and on item 2 otherwise, since item 1 is resume.
     */
    private void setScreen(int inNewId) {
        if (musicOn == false) {
            sound.disableMusic();
        }
        messageTimer = 0;
        returnFlag = 0;
        pendingAction = 0;
        repaintNeeded = true;
        menuSelection = 1;
        cursorPos = 0;
        arrowSide = 2;
        frameCount = 0;
        actionCode = 0;
        sparkleTimer = 0;
        sparkleCount = 0;
        page = 1;
        difficulty = 1;
        if (inNewId == 2) {
            introCount = 0;
            menuSelection = 2;
            if (hasSavedGame)
                menuSelection = 1;
            phase = 2;
        }
        if (inNewId == 10) {
            introTimer = 0;
            introStep = 0;
        }
        // The name screen starts with the new row filled with 'A' and the first letter selected;
        // rowIndex has to come from rankScore beforehand.
        if (inNewId == 12) {
            letterIndex = 0;
            page = stageNumber;
            for (int i = 0; i < rowLength; i++) {
                letterGrid[stageNumber - 1][rowIndex - 1][i] = 'A';
            }
        }
        // Help text is loaded only when the help screen opens, in the current language.
        if (inNewId == 4) {
            menuSelection = 3;
            loadHelp(language);
        }
        if (inNewId == 13) {
            menuSelection = 1;
        }
        if (inNewId == 30) {
            menuSelection = 1;
        }
        // The difficulty screen starts with six icons 16 pixels apart around the centre: x = 64 -
        // 32 + 16*i - 8 gives 24 to 104.
        if (inNewId == 8) {
            menuSelection = 3;
            difficulty = 1;
            for (int i = 0; i < 10; i++)
                iconState[i] = -1;
            for (int i = 0; i < 6; i++) {
                iconState[i] = 1;
                menuX[i] = centerX - 2 * bubbleSize + i * bubbleSize -
                           halfBubble;
            }
        }
        // stageNumber is 0 before any game, which would give page -1, hence the clamp; names of
        // eight spaces show the placeholder string langStrings[43] instead.
        if (inNewId == 11) {
            page = stageNumber - 1;
            if (page < 0)
                page = 0;
            for (int i = 0; i < 3; i++)
                for (int j = 0; j < 3; j++) {
                    bestNames[i][j] = "";
                    for (int k = 0; k < rowLength; k++)
                        bestNames[i][j] += letterGrid[i][j][k];
                    if (bestNames[i][j].equals("        "))
                        bestNames[i][j] = langStrings[43];
                }
        }
        screenId = inNewId;
    }

    // places a new bubble above the board so that it drops into place
    private void placeBubble(int inX, int inY, int inType, int inColumn) {
        // Searches forward from bubbleCursor for a free slot; callers keep bubbleCursor reset so
        // the search starts low.
        do {
            bubbleCursor++;
        } while (bubbleType[bubbleCursor] > -1 &&
                 bubbleCursor < maxBubbles
                );
        bubbleType[bubbleCursor] = inType;
        bubbleX[bubbleCursor] = inX;
        // Starts the bubble seven cells of 17 pixels (119) above its target: a refill aimed at y
        // 95 starts at -24 and falls in.
        bubbleY[bubbleCursor] = inY - (bubbleSize + 1) * (gridRows + 1);
        // A value of 1 makes the bubble fall from the first game frame on.
        bubbleSettled[bubbleCursor] = 1;
        bubbleMatched[bubbleCursor] = 0;
        bubbleDx[bubbleCursor] = 0;
        bubbleDy[bubbleCursor] = 0;
        bubbleAnim[bubbleCursor] = 0;
        bubbleColumn[bubbleCursor] = inColumn;
        // Counting the bubble now keeps refill from adding a second one to the same column before
        // this one lands.
        bubbleCountByColumn[inColumn]++;
    }

    /**
     * Like placeBubble, but the bubble appears exactly at the given point and already resting;
     * used to restore a saved board.
     */
    private void placeBubbleAt(int inX, int inY, int inType, int inColumn) {
        do {
            bubbleCursor++;
        } while (bubbleType[bubbleCursor] > -1 &&
                 bubbleCursor < maxBubbles
                );
        bubbleType[bubbleCursor] = inType;
        bubbleX[bubbleCursor] = inX;
        bubbleY[bubbleCursor] = inY;
        bubbleSettled[bubbleCursor] = 0;
        bubbleMatched[bubbleCursor] = 0;
        bubbleDx[bubbleCursor] = 0;
        bubbleDy[bubbleCursor] = 0;
        bubbleColumn[bubbleCursor] = inColumn;
        bubbleCountByColumn[inColumn]++;
        bubbleAnim[bubbleCursor] = 0;
    }

    /**
     * Starts a floating text at the given point for 5 frames in the next free slot after
     * textCursor.
     */
    private void showText(int inX, int inY, String inText) {
        do {
            textCursor++;
        } while (textLife[textCursor] > -1 &&
                 textCursor < maxTexts
                );
        textLife[textCursor] = 5;
        textX[textCursor] = inX;
        textY[textCursor] = inY;
        texts[textCursor] = inText;
        textActive = true;
    }

    /**
     * Starts an explosion animation at a random first frame 0 to 2; Java's % can give a negative
     * result, so the sign is dropped.
     */
    private void addSparkle(int inX, int inY) {
        do {
            sparkleCursor++;
        } while ( (sparkleType[sparkleCursor] > -1) &&
                 (sparkleCursor < maxSparkles)
                );
        int tmpFrame = random.nextInt() % 3;
        if (tmpFrame < 0)
            tmpFrame = -tmpFrame;
        sparkleType[sparkleCursor] = tmpFrame;
        sparkleX[sparkleCursor] = inX;
        sparkleY[sparkleCursor] = inY;
    }

    /**
     * Starts an effect in the next slot after effectCursor whose state is not above 0, with its
     * step at -4.
     */
    private void addEffect(int inX, int inY, int newType) {
        do {
            effectCursor++;
        } while (effectState[effectCursor] > 0 &&
                 effectCursor < maxEffects
                );
        effectState[effectCursor] = 0;
        effectX[effectCursor] = inX;
        effectY[effectCursor] = inY;
        effectStep[effectCursor] = -4;
        effectTag[effectCursor] = newType;
    }

    // takes the next value from the pre-generated table that is not above inValue
    private int randomRange(int inValue) {
        int outValue;
        // The index cycles through 1 to 998, wrapping from 998 back to 1, and entries above
        // inValue are skipped; the result is one less than the accepted entry, so it is at most
        // inValue - 1.
        do {
            if (randomIndex < 998)
                randomIndex++;
            else
                randomIndex = 1;
            outValue = randomTable[randomIndex];
        } while (outValue > inValue);
        outValue = outValue - 1;
        return outValue;
    }

    /**
     * Rebuilds every live bubble's eight neighbor links by comparing centres, which must differ by
     * exactly one cell (18 pixels) along each axis involved. First any two live bubbles on the
     * same point are reduced to one, the higher slot being freed and its column count lowered.
     * Both passes compare every slot with every other, maxBubbles squared checks each.
     */
    private void linkNeighbors() {
        int i, j;
        for (i = 0; i < maxBubbles; i++)
            if (bubbleType[i] > -1) {
                for (j = 0; j < maxBubbles; j++)
                    if ( (bubbleType[j] > -1) && (j != i)) {
                        if ( (bubbleX[i] == bubbleX[j])
                            && (bubbleY[i] == bubbleY[j])) {
                            if (i > j) {
                                bubbleCountByColumn[bubbleColumn[i]]--;
                                clearBubble(i);
                            } else {
                                bubbleCountByColumn[bubbleColumn[j]]--;
                                clearBubble(j);
                            }
                        }
                    }
            }
        for (i = 0; i < maxBubbles; i++)
            if (bubbleType[i] > -1) {
                bubbleNeighbors[i][neighborDown] = -1;
                bubbleNeighbors[i][neighborUp] = -1;
                bubbleNeighbors[i][neighborLeft] = -1;
                bubbleNeighbors[i][neighborRight] = -1;
                bubbleNeighbors[i][neighborUpLeft] = -1;
                bubbleNeighbors[i][neighborUpRight] = -1;
                bubbleNeighbors[i][neighborDownLeft] = -1;
                bubbleNeighbors[i][neighborDownRight] = -1;
                for (j = 0; j < maxBubbles; j++)
                    if (bubbleType[j] > -1) {
                        // Screen y grows downward, so the down neighbor is the bubble 18 pixels
                        // lower: for a centre at y 41 it is the one at 59.
                        if ( (bubbleX[i] == bubbleX[j]) &&
                            (bubbleY[i] == bubbleY[j] - bubbleSize - gapSize))
                            bubbleNeighbors[i][neighborDown] = j;
                        if ( (bubbleX[i] == bubbleX[j]) &&
                            (bubbleY[i] == bubbleY[j] + bubbleSize + gapSize))
                            bubbleNeighbors[i][neighborUp] = j;
                        if ( (bubbleX[i] == bubbleX[j] - bubbleSize - gapSize) &&
                            (bubbleY[i] == bubbleY[j]))
                            bubbleNeighbors[i][neighborRight] = j;
                        if ( (bubbleX[i] == bubbleX[j] + bubbleSize + gapSize) &&
                            (bubbleY[i] == bubbleY[j]))
                            bubbleNeighbors[i][neighborLeft] = j;
                        if ( (bubbleX[i] == bubbleX[j] - bubbleSize - gapSize) &&
                            (bubbleY[i] == bubbleY[j] - bubbleSize - gapSize))
                            bubbleNeighbors[i][neighborDownRight] = j;
                        if ( (bubbleX[i] == bubbleX[j] + bubbleSize + gapSize) &&
                            (bubbleY[i] == bubbleY[j] - bubbleSize - gapSize))
                            bubbleNeighbors[i][neighborDownLeft] = j;
                        if ( (bubbleX[i] == bubbleX[j] - bubbleSize - gapSize) &&
                            (bubbleY[i] == bubbleY[j] + bubbleSize + gapSize))
                            bubbleNeighbors[i][neighborUpRight] = j;
                        if ( (bubbleX[i] == bubbleX[j] + bubbleSize + gapSize) &&
                            (bubbleY[i] == bubbleY[j] + bubbleSize + gapSize))
                            bubbleNeighbors[i][neighborUpLeft] = j;
                    }
            }
    }

    /**
     * Fills a cleared board with a random type in each of the 36 cells, every bubble starting
     * above the board so it drops in, then links neighbors and rerolls types with dropMatched
     * until no line of three is left. The pointer is parked off-screen until updateGame places it.
     */
    private void fillBoard(int inLevel, int inTypes) {
        int i, j, k;
        colorCount = inTypes;
        for (i = 0; i < maxBubbles; i++)
            clearBubble(i);
        for (i = 0; i < gridCols; i++)
            for (j = 0; j < gridRows; j++) {
                // random.nextInt() % inTypes runs from -(inTypes - 1) to inTypes - 1, so dropping
                // the sign gives 0 to inTypes - 1.
                k = random.nextInt() % inTypes;
                if (k < 0)
                    k = -k;
                placeBubble(i * (bubbleSize + gapSize) + halfBubble + marginX,
                            j * (bubbleSize + gapSize) + marginY, k, i);
            }
        linkNeighbors();
        while (dropMatched()) {
        }
        pointerX = -10;
        pointerY = -10;
        selA = 1;
    }

    /**
     * Restores a saved board: the types available come from difficulty alone (6, 7 or 8),
     * replacing the level-based count set by startStage, the 36 stored cells are placed at their
     * saved points as resting, and lines of three are rerolled as in fillBoard.
     */
    private void rebuildBoard() {
        int inTypes;
        inTypes = colorCount;
        if (difficulty == 1)
            inTypes = 6;
        if (difficulty == 2)
            inTypes = 7;
        if (difficulty == 3)
            inTypes = 8;
        int i;
        colorCount = inTypes;
        for (i = 0; i < maxBubbles; i++)
            clearBubble(i);
        for (i = 0; i < gridCols * gridRows; i++) {
            randomRange(inTypes);
            placeBubbleAt(layoutX[i], layoutY[i], layoutType[i],
                          layoutColumn[i]);
        }
        linkNeighbors();
        while (dropMatched()) {
        }
        pointerX = -30;
        pointerY = -30;
        selA = 1;
    }

    /**
     * Empties every bubble and effect slot and the sparkle and text slots from 1 up, and resets
     * the bubble and text search cursors.
     */
    private void clearBoard() {
        int i;
        bubbleCursor = 0;
        textCursor = 0;
        for (i = 0; i < maxBubbles; i++)
            clearBubble(i);
        for (i = 0; i < maxEffects; i++)
            clearEffect(i);
        for (i = 1; i < maxSparkles; i++)
            clearSparkle(i);
        for (i = 1; i < maxTexts; i++)
            clearText(i);
    }

    // stage 99 resumes the running game, stage 98 restores the saved game
    private void startStage(int inStageNumber, int inLevelNumber,
                            int inMode) {
        // Every path ends on the game screen. Any stage number other than 98 or 99 starts a fresh
        // level of that difficulty; inMode 1 also zeroes the score for a new game, while 0 carries
        // it into the next level.
        sound.stopMusic();
        shakeTimer = 0;
        stageLevel = inLevelNumber;
        hasSavedGame = false;
        // Level 1 and both resume paths raise the start sound.
        if (inLevelNumber == 1 || inStageNumber == 99 || inStageNumber == 98)
            soundOnStart = true;
        // 99 marks that no high-score rank is pending.
        rowIndex = 99;
        int tmpFlag = 1;
        if (inStageNumber == 99)
            tmpFlag = 0;
        // Restores the stored snapshot and rebuilds the board from the layout arrays, so
        // loadRecords(1) has to have filled them.
        if (inStageNumber == 98) {
            tmpFlag = 0;
            clearBoard();

            stageLevel = savedLevel;
            stageNumber = savedStage;
            difficulty = savedStage;
            bubblesLeft = savedBubblesLeft;
            timeLeft = savedTime;
            score = savedScore;
            frameCount = 0;

            clearedFlag = false;
            gameOver = false;
            stageDone = false;

            lastDropped = -1;

            selA = -1;
            selB = -1;
            swapState = 0;
            moveCount = 0;
            moveBackCount = 0;
            pointerPlaced = 0;
            for (int i = 0; i < 17; i++) {
                bubbleCountByColumn[i] = 0;
            }
            if (stageNumber == 1) {
                colorCount = 6 + stageLevel / 3;
            }
            if (stageNumber == 2) {
                colorCount = 7 + stageLevel / 3;
            }
            if (stageNumber == 3) {
                colorCount = 8 + stageLevel / 3;
            }
            if (colorCount > 10) {
                colorCount = 10;
            }
            rebuildBoard();
            freezeTimer = 0;
            clearDelay = 0;
            textActive = false;

            setMessage(langStrings[11] + " " + bubblesLeft + " " +
                       langStrings[12]);

        }
        if (tmpFlag == 1) {
            clearBoard();
            stageNumber = inStageNumber;
            // Level 1 asks for 25 bubbles, each further level 5 more.
            bubblesLeft = inLevelNumber * 5 + 20;
            frameCount = 0;
            // Time starts at 200 minus 20 per level but never below barMax/3 = 133: level 1 gets
            // 180, level 3 gets 140, level 4 and beyond 133.
            timeLeft = barMax / 2 - inLevelNumber * 20;
            if (timeLeft < barMax / 3)
                timeLeft = barMax / 3;
            stageLevel = inLevelNumber;

            clearedFlag = false;
            gameOver = false;
            stageDone = false;

            lastDropped = -1;

            selA = -1;
            selB = -1;
            swapState = 0;
            moveCount = 0;
            moveBackCount = 0;
            bonusWait = 0;
            pointerPlaced = 0;
            for (int i = 0; i < 17; i++) {
                bubbleCountByColumn[i] = 0;
            }
            // Types grow by one every three levels from 6, 7 or 8 by difficulty, capped at 10:
            // difficulty 2 at level 7 gets 7 + 2 = 9.
            if (inStageNumber == 1) {
                colorCount = 6 + stageLevel / 3;
            }
            if (inStageNumber == 2) {
                colorCount = 7 + stageLevel / 3;
            }
            if (inStageNumber == 3) {
                colorCount = 8 + stageLevel / 3;
            }
            if (colorCount > 10) {
                colorCount = 10;
            }
            fillBoard(inStageNumber, colorCount);
            freezeTimer = 0;
            if (inMode == 1)
                score = 0;

            textActive = false;
            clearDelay = 0;
            // The ready banner shows for 20 frames before the clock runs.
            readyTimer = 20;
        }
        screenId = 1;
    }

    /**
     * Runs one frame of the menu screen showing, acting on actionCode, the direction flags and
     * returnFlag; actionCode is cleared at the end so a confirmation acts only once.
     */
    private void updateMenus() {
        calm = true;
        if (fadeTimer > 0) {
            fadeTimer--;
            repaintNeeded = true;
        }
        if (menuSelection < 1) {
            menuSelection = 1;
        }
        // Main menu: item 1 resumes a suspended game, 2 opens difficulty choice, 3 loads the
        // stored game, 4 opens options and 5 saves and quits.
        if (screenId == 2) {
            if (introCount < 30) {
                introCount++;
            }
            // Music starts on the fifth frame after entering the main menu, since setScreen(2)
            // resets introCount to 0.
            if (introCount == 5) {
                sound.playMusic();
            }
            if (menuSelection > 5) {
                menuSelection = 5;
            }
            // Without a suspended game item 1 (resume) cannot be highlighted.
            if (hasSavedGame == false && menuSelection < 2)
                menuSelection = 2;
            if (actionCode == 1) {
                soundOnEnter = true;
                if (hasSavedGame) {
                    startStage(99, stageLevel, 0);
                }
            }
            if (actionCode == 2) {
                soundOnEnter = true;
                setScreen(8);
            }
            if (actionCode == 3) {
                soundOnEnter = true;
                // savedLevel is 0 in a fresh record, in which case the no-save note shows for 10
                // frames instead.
                if (savedLevel > 0)
                    startStage(98, savedLevel, 0);
                else {
                    fadeTimer = 10;
                    repaintNeeded = true;
                }
            }
            if (actionCode == 4) {
                soundOnEnter = true;
                setScreen(5);
            }
            // Exit: a suspended game is first copied into the snapshot fields and layout arrays so
            // loadRecords(2) writes it, then the loop is told to stop.
            if (actionCode == 5) {
                if (hasSavedGame == true) {
                    savedStage = stageNumber;
                    savedLevel = stageLevel;
                    savedScore = score;
                    savedTime = timeLeft;
                    savedBubblesLeft = bubblesLeft;
                    int j = 0;
                    for (int i = 0; i < maxBubbles; i++)
                        if (bubbleType[i] > -1) {
                            layoutX[j] = bubbleX[i];
                            layoutY[j] = bubbleY[i];
                            layoutType[j] = bubbleType[i];
                            layoutColumn[j++] = bubbleColumn[i];
                        }
                }
                loadRecords(2);
                stopFlag = true;
            }
        }
        // Help pages 1 to 12, turned with left and right.
        if (screenId == 4) {
            actionCode = 0;
            if (leftPressed == 1) {
                arrowSide = 1;
                actionCode = 1;
                leftPressed = 0;
            }
            if (rightPressed == 1) {
                arrowSide = 2;
                actionCode = 2;
                rightPressed = 0;
            }
            if (actionCode == 1) {
                if (page > 1)
                    page--;
            }
            if (returnFlag == 1) {
                soundOnEnter = true;
                setScreen(2);
            }
            if (actionCode == 2) {
                if (page < 12)
                    page++;
            }
        }
        // Options: items 1 to 4 toggle sound, music, background and language in place; items 5 to
        // 7 open high scores, help and about; leaving saves the settings.
        if (screenId == 5) {
            if (menuSelection > 7) {
                menuSelection = 7;
            }
            if (actionCode == 1) {
                soundOn = !soundOn;
                actionCode = 0;
                if (soundOn == false) {
                    sound.disableEffects();
                } else {
                    sound.enableEffects();
                }
            }
            if (actionCode == 2) {
                musicOn = !musicOn;
                actionCode = 0;
                if (musicOn == false) {
                    sound.disableMusic();
                    sound.stopMusic();
                } else {
                    sound.enableMusic();
                }
            }
            if (actionCode == 3) {
                backOn = !backOn;
                actionCode = 0;
            }
            if (actionCode == 4) {
                // Negation swaps -1 and 1, and the strings are reloaded in the new language at
                // once.
                language = -language;
                loadLanguage(language);
                actionCode = 0;
            }
            if (actionCode == 5) {
                soundOnEnter = true;
                setScreen(11);
            }
            if (actionCode == 6) {
                soundOnEnter = true;
                setScreen(4);
            }
            if (actionCode == 7) {
                soundOnEnter = true;
                setScreen(9);
            }
            if (returnFlag == 1) {
                if (musicOn == false)
                    soundOnEnter = true;
                loadRecords(2);
                setScreen(2);
            }
        }
        // Difficulty screen: left and right choose 1 to 3, and select starts a new game at level 1
        // with the score zeroed.
        if (screenId == 8) {
            repaintNeeded = true;
            actionCode = 0;
            int modeChange = 0;
            if (leftPressed == 1) {
                arrowSide = 1;
                actionCode = 1;
                leftPressed = 0;
                modeChange = 1;
            }
            if (rightPressed == 1) {
                arrowSide = 2;
                actionCode = 2;
                rightPressed = 0;
                modeChange = 1;
            }
            if (actionCode == 1) {
                if (difficulty > 1) {
                    difficulty--;
                }
            }
            if (actionCode == 2) {
                if (difficulty < 3) {
                    difficulty++;

                }
            }
            if (pendingAction == 1) {
                startStage(difficulty, 1, 1);
            }
            if (returnFlag == 1) {
                soundOnEnter = true;
                setScreen(2);
            }
            // The icon row is laid out again when difficulty changes: 7 icons start at x 16 and 8
            // icons at x 8, each 16 apart.
            if (modeChange == 1) {
                for (int i = 0; i < 10; i++)
                    iconState[i] = -1;
                if (difficulty == 1) {
                    for (int i = 0; i < 6; i++) {
                        iconState[i] = 1;
                        menuX[i] = centerX - 2 * bubbleSize + i * bubbleSize -
                                   halfBubble;
                    }
                }
                if (difficulty == 2) {
                    for (int i = 0; i < 7; i++) {
                        iconState[i] = 1;
                        menuX[i] = centerX - 3 * bubbleSize + i * bubbleSize;
                    }
                }
                if (difficulty == 3) {
                    for (int i = 0; i < 8; i++) {
                        iconState[i] = 1;
                        menuX[i] = centerX - 3 * bubbleSize + i * bubbleSize -
                                   halfBubble;
                    }
                }
            }
            // Each frame an icon may start a flash when randomRange(10) returns 1; it is counted
            // down at once from 4, so the active icon shows for three frames.
            for (int i = 0; i < 10; i++) {
                if (iconState[i] > -1) {
                    if (randomRange(10) == 1)
                        iconState[i] = 4;
                    if (iconState[i] > 0)
                        iconState[i]--;
                }
            }
        }
        // About screen: only the back key acts here.
        if (screenId == 9) {
            menuSelection = 1;
            if (returnFlag == 1) {
                soundOnEnter = true;
                setScreen(2);
            }
        }
        if (screenId == 10) {
            menuSelection = 0;
        }
        // High-score screen: left and right page through the three difficulty tables 0 to 2.
        if (screenId == 11) {
            if (returnFlag == 1) {
                soundOnEnter = true;
                setScreen(2);
            }
            actionCode = 0;
            if (leftPressed == 1) {
                arrowSide = 1;
                actionCode = 1;
                leftPressed = 0;
            }
            if (rightPressed == 1) {
                arrowSide = 2;
                actionCode = 2;
                rightPressed = 0;
            }
            if (actionCode == 1) {
                if (page > 0)
                    page--;
            }
            if (actionCode == 2) {
                if (page < 2)
                    page++;
            }
        }
        // Name entry: left and right move between the eight letters; up goes from space to 'A' and
        // on to 'Z', down goes back to 'A' and then to space.
        if (screenId == 12) {
            if (leftPressed == 1) {
                if (letterIndex > 0) {
                    letterIndex--;
                    leftPressed = 0;
                }
            }
            if (rightPressed == 1) {
                if (letterIndex < rowLength - 1) {
                    letterIndex++;
                    rightPressed = 0;
                }
            }
            if (upPressed == 1) {
                upPressed = 0;
                if (letterGrid[stageNumber - 1][rowIndex - 1][letterIndex] ==
                    ' ') {
                    letterGrid[stageNumber - 1][rowIndex - 1][letterIndex] = 'A';
                }
                else if (letterGrid[stageNumber - 1][rowIndex - 1][letterIndex] <
                         'Z') {
                    letterGrid[stageNumber -
                    1][rowIndex - 1][letterIndex]++;
                }
            }
            if (downPressed == 1) {
                downPressed = 0;
                if (letterGrid[stageNumber - 1][rowIndex - 1][letterIndex] == ' ') {
                    letterGrid[stageNumber - 1][rowIndex - 1][letterIndex] = ' ';
                }
                else if (letterGrid[stageNumber - 1][rowIndex - 1][letterIndex] == 'A') {
                    letterGrid[stageNumber - 1][rowIndex - 1][letterIndex] = ' ';
                } else
                    letterGrid[stageNumber -
                    1][rowIndex - 1][letterIndex]--;
            }
            // Confirming stores the new name and score and shows the table.
            if (returnFlag == 1) {
                soundOnEnter = true;
                loadRecords(2);
                setScreen(11);
                repaintNeeded = true;
            }
        }
        // Language screen: item 1 picks -1 and item 2 picks 1; the choice is saved at once and the
        // sound prompt follows.
        if (screenId == 13) {
            if (menuSelection > 2)
                menuSelection = 2;
            if (actionCode == 1) {
                language = -1;
                loadLanguage(language);
                loadRecords(2);
                repaintNeeded = true;
                setScreen(30);
            }
            if (actionCode == 2) {
                language = 1;
                loadLanguage(language);
                loadRecords(2);
                repaintNeeded = true;
                setScreen(30);
            }
        }
        // Sound prompt: item 1 switches music and effects on, item 2 off, then the intro image
        // screen runs.
        if (screenId == 30) {
            if (menuSelection > 2)
                menuSelection = 2;
            if (actionCode == 1) {
                musicOn = true;
                soundOn = true;
                sound.enableMusic();
                sound.enableEffects();
                repaintNeeded = true;
                setScreen(10);
            }
            if (actionCode == 2) {
                musicOn = false;
                soundOn = false;
                sound.disableMusic();
                sound.disableEffects();
                repaintNeeded = true;
                setScreen(10);
            }
        }
        actionCode = 0;
    }

    /**
     * Clears the last pass's marks so only lines found now get removed.
     */
    private void clearMatchFlags() {
        for (int i = 0; i < maxBubbles; i++)
            if (bubbleType[i] > -1) {
                bubbleMatched[i] = 0;
            }
    }

    /**
     * Marks every resting bubble that sits between two resting neighbors of its type along a row,
     * column or diagonal, then removes all marked bubbles, scoring each, adding time and showing
     * its points; returns whether anything matched. After a finished swap (moveCount 999) a match
     * keeps the swap and a miss starts sending the pair back.
     */
    private boolean findMatches() {
        int i, j;
        boolean foundMatch = false;
        clearMatchFlags();
        for (i = 0; i < maxBubbles; i++) {
            if (bubbleType[i] > -1) {
                if (bubbleSettled[i] == 0) {
                    if ( (bubbleNeighbors[i][neighborLeft] > -1) &&
                        (bubbleNeighbors[i][neighborRight] > -1)) {
                        if ( (bubbleSettled[bubbleNeighbors[i][neighborLeft]] ==
                             0) &&
                            (bubbleSettled[bubbleNeighbors[i][neighborRight]] ==
                             0)) {
                            if ( (bubbleType[i] ==
                                  bubbleType[bubbleNeighbors[i][neighborLeft]]) &&
                                (bubbleType[i] ==
                                 bubbleType[bubbleNeighbors[i][neighborRight]])) {
                                bubbleMatched[i] = 1;
                                bubbleMatched[bubbleNeighbors[i][neighborLeft]] =
                                        1;
                                bubbleMatched[bubbleNeighbors[i][neighborRight]] =
                                        1;
                                foundMatch = true;
                            }
                        }
                    }
                    if ( (bubbleNeighbors[i][neighborUp] > -1) &&
                        (bubbleNeighbors[i][neighborDown] > -1)) {
                        if ( (bubbleSettled[bubbleNeighbors[i][neighborUp]] ==
                             0) &&
                            (bubbleSettled[bubbleNeighbors[i][neighborDown]] ==
                             0)) {
                            if ( (bubbleType[i] ==
                                  bubbleType[bubbleNeighbors[i][neighborUp]]) &&
                                (bubbleType[i] ==
                                 bubbleType[bubbleNeighbors[i][neighborDown]])) {
                                bubbleMatched[i] = 1;
                                bubbleMatched[bubbleNeighbors[i][neighborUp]] =
                                        1;
                                bubbleMatched[bubbleNeighbors[i][neighborDown]] =
                                        1;
                                foundMatch = true;
                            }
                        }
                    }
                    if ( (bubbleNeighbors[i][neighborUpLeft] > -1) &&
                        (bubbleNeighbors[i][neighborDownRight] > -1)) {
                        if ( (bubbleSettled[bubbleNeighbors[i][neighborUpLeft]] ==
                             0) &&
                            (bubbleSettled[bubbleNeighbors[i][neighborDownRight]] ==
                             0)) {
                            if ( (bubbleType[i] ==
                                  bubbleType[bubbleNeighbors[i][neighborUpLeft]]) &&
                                (bubbleType[i] ==
                                 bubbleType[bubbleNeighbors[i][neighborDownRight]])) {
                                bubbleMatched[i] = 1;
                                bubbleMatched[bubbleNeighbors[i][neighborUpLeft]] =
                                        1;
                                bubbleMatched[bubbleNeighbors[i][neighborDownRight]] =
                                        1;
                                foundMatch = true;
                            }
                        }
                    }
                    if ( (bubbleNeighbors[i][neighborUpRight] > -1) &&
                        (bubbleNeighbors[i][neighborDownLeft] > -1)) {
                        if ( (bubbleSettled[bubbleNeighbors[i][neighborUpRight]] ==
                             0) &&
                            (bubbleSettled[bubbleNeighbors[i][neighborDownLeft]] ==
                             0)) {
                            if ( (bubbleType[i] ==
                                  bubbleType[bubbleNeighbors[i][neighborUpRight]]) &&
                                (bubbleType[i] ==
                                 bubbleType[bubbleNeighbors[i][neighborDownLeft]])) {
                                bubbleMatched[i] = 1;
                                bubbleMatched[bubbleNeighbors[i][neighborUpRight]] =
                                        1;
                                bubbleMatched[bubbleNeighbors[i][
                                              neighborDownLeft]] = 1;
                                foundMatch = true;
                            }
                        }
                    }
                }
            }
        }
        if (foundMatch) {
            for (j = 0; j < maxBubbles; j++) {
                if (bubbleType[j] > -1) {
                    if (bubbleMatched[j] > 0) {
                        // Points grow with the chain: the third scoring pass since the last pick
                        // (chainStep 2) pays 30 per bubble, so a line of three gives 90; from the
                        // seventh pass on it is 10 again.
                        int points = 10;
                        if (chainStep == 1)
                            points = 20;
                        if (chainStep == 2)
                            points = 30;
                        if (chainStep == 3)
                            points = 40;
                        if (chainStep == 4)
                            points = 50;
                        if (chainStep == 5)
                            points = 60;
                        showText(bubbleX[j], bubbleY[j], "" + points);
                        score += points;
                        bubbleCountByColumn[bubbleColumn[j]]--;
                        bubblesLeft--;
                        addSparkle(bubbleX[j], bubbleY[j]);
                        clearBubble(j);
                        // Each cleared bubble adds barMax/60 = 6 to the clock, capped at barMax.
                        if (gameOver == false)
                            timeLeft += barMax / 60;
                        if (timeLeft > barMax)
                            timeLeft = barMax;
                    }
                    if (bubblesLeft > 0)
                        setMessage(langStrings[11] + " " + bubblesLeft +
                                   " " + langStrings[12]);
                    // This runs for every live bubble, matched or not; the 5-frame shake holds
                    // gravity and refill back meanwhile.
                    shakeTimer = 5;
                }
            }
        }
        if (foundMatch)
            for (j = 0; j < maxBubbles; j++) {
                if (bubbleType[j] > -1) {
                    bubbleDx[j] = 0;
                    bubbleDy[j] = 0;
                }
            }
        // Raised once per scoring pass, so cascades without a new pick pay more.
        if (foundMatch)
            chainStep++;
        // moveCount is above 0 only while a swap is moving or finished, so this keeps a swap that
        // caused a match and frees both picks.
        if (moveCount > 0 && foundMatch) {
            bubbleDx[selA] = 0;
            bubbleDy[selA] = 0;
            bubbleDx[selB] = 0;
            bubbleDy[selB] = 0;
            moveCount = 0;
            swapState = 1;
            selB = -1;
            selA = -1;
            soundOnSwap = true;
        }
        // a swap without a match is moved back
        if (foundMatch == false && moveCount == 999) {
            moveBackCount = 1;
            moveCount = 0;
            bubbleDx[selA] = -bubbleDx[selA];
            bubbleDy[selA] = -bubbleDy[selA];
            bubbleDx[selB] = -bubbleDx[selB];
            bubbleDy[selB] = -bubbleDy[selB];
        }
        return foundMatch;
    }

    /**
     * Used while building a board: any bubble at the centre of a line of three gets a new type
     * from randomRange, and true is returned so the caller repeats. The flag is not reset between
     * bubbles, so after the first line is seen every later live bubble in the pass is rerolled as
     * well.
     */
    private boolean dropMatched() {
        boolean foundMatch = false;
        for (int i = 0; i < maxBubbles; i++) {
            if (bubbleType[i] > -1) {
                if ( (bubbleNeighbors[i][neighborLeft] > -1) &&
                    (bubbleNeighbors[i][neighborRight] > -1)) {
                    if ( (bubbleType[i] ==
                          bubbleType[bubbleNeighbors[i][neighborLeft]]) &&
                        (bubbleType[i] ==
                         bubbleType[bubbleNeighbors[i][neighborRight]])) {
                        foundMatch = true;
                    }
                }
                if ( (bubbleNeighbors[i][neighborUp] > -1) &&
                    (bubbleNeighbors[i][neighborDown] > -1)) {
                    if ( (bubbleType[i] ==
                          bubbleType[bubbleNeighbors[i][neighborUp]]) &&
                        (bubbleType[i] ==
                         bubbleType[bubbleNeighbors[i][neighborDown]])) {
                        foundMatch = true;
                    }
                }
                if ( (bubbleNeighbors[i][neighborUpLeft] > -1) &&
                    (bubbleNeighbors[i][neighborDownRight] > -1)) {
                    if ( (bubbleType[i] ==
                          bubbleType[bubbleNeighbors[i][neighborUpLeft]]) &&
                        (bubbleType[i] ==
                         bubbleType[bubbleNeighbors[i][neighborDownRight]])) {
                        foundMatch = true;
                    }
                }
                if ( (bubbleNeighbors[i][neighborUpRight] > -1) &&
                    (bubbleNeighbors[i][neighborDownLeft] > -1)) {
                    if ( (bubbleType[i] ==
                          bubbleType[bubbleNeighbors[i][neighborUpRight]]) &&
                        (bubbleType[i] ==
                         bubbleType[bubbleNeighbors[i][neighborDownLeft]])) {
                        foundMatch = true;
                    }
                }
                if (foundMatch) {
                    int newType = randomRange(colorCount);
                    bubbleType[i] = newType;
                }
            }
        }
        return foundMatch;
    }

    /**
     * Moves the pair one pixel per call, and updateGame calls it three times a frame. Starting at
     * 1 the counter allows 18 moves, exactly one cell, then the next call swaps the column ids,
     * marks the swap done with 999 and relinks neighbors so findMatches sees the new layout.
     */
    private void stepSwap() {
        if ( (moveCount > 0) && (moveCount != 999)) {
            if (moveCount < bubbleSize + gapSize + 1) {
                calm = false;
                moveCount++;
                bubbleX[selA] += bubbleDx[selA];
                bubbleY[selA] += bubbleDy[selA];
                bubbleX[selB] += bubbleDx[selB];
                bubbleY[selB] += bubbleDy[selB];
            } else {
                int tmpColumn = bubbleColumn[selA];
                bubbleColumn[selA] = bubbleColumn[selB];
                bubbleColumn[selB] = tmpColumn;
                moveCount = 999;
                linkNeighbors();
            }
        }
    }

    /**
     * Same stepping with the negated directions; at the end it clears the deltas, returns to
     * waiting with selA still set and selB cleared, and relinks neighbors.
     */
    private void stepSwapBack() {
        if (moveBackCount > 0) {
            if (moveBackCount < bubbleSize + gapSize + 1) {
                calm = false;
                moveBackCount++;
                bubbleX[selA] += bubbleDx[selA];
                bubbleY[selA] += bubbleDy[selA];
                bubbleX[selB] += bubbleDx[selB];
                bubbleY[selB] += bubbleDy[selB];
            } else {
                int tmpColumn = bubbleColumn[selA];
                bubbleColumn[selA] = bubbleColumn[selB];
                bubbleColumn[selB] = tmpColumn;
                bubbleDx[selA] = 0;
                bubbleDy[selA] = 0;
                bubbleDx[selB] = 0;
                bubbleDy[selB] = 0;
                moveCount = 0;
                moveBackCount = 0;
                swapState = 1;
                selB = -1;
                linkNeighbors();
            }
        }
    }

    /**
     * Removes one live bubble for 10 points with a sparkle and floating text; types up to 10 also
     * count toward bubblesLeft. An index of -1 or a free slot is ignored.
     */
    private void explodeBubble(int inIndex) {
        if ( (inIndex > -1) && (bubbleType[inIndex] > -1)) {
            showText(bubbleX[inIndex], bubbleY[inIndex], "10");
            score += 10;
            if (bubbleType[inIndex] <= 10) {
                bubblesLeft--;
                setMessage(langStrings[11] + " " + bubblesLeft + " " +
                           langStrings[12]);
            }
            addSparkle(bubbleX[inIndex], bubbleY[inIndex]);
            bubbleCountByColumn[bubbleColumn[inIndex]]--;
            clearBubble(inIndex);
        }
    }

    /**
     * For an extra (types 10 to 14) applies its effect, removes it and returns its type; for
     * anything else returns 0 and changes nothing. 10 explodes all eight neighbors, 11 fills the
     * clock, 12 explodes every bubble and starts the clear pause, 13 freezes for 100 frames, and
     * 14 picks one of the effects of 11, 12 and 13 at random.
     */
    private int triggerBomb(int inIndex) {
        int outValue = 0;
        int neighbor;
        if (bubbleType[inIndex] == 10) {
            System.out.println("Bombe");
            outValue = 10;
            // Links are refreshed first so the eight neighbors are current.
            linkNeighbors();
            neighbor = bubbleNeighbors[inIndex][neighborUp];
            if (neighbor > -1)
                explodeBubble(neighbor);
            neighbor = bubbleNeighbors[inIndex][neighborDown];
            if (neighbor > -1)
                explodeBubble(neighbor);
            neighbor = bubbleNeighbors[inIndex][neighborLeft];
            if (neighbor > -1)
                explodeBubble(neighbor);
            neighbor = bubbleNeighbors[inIndex][neighborRight];
            if (neighbor > -1)
                explodeBubble(neighbor);
            neighbor = bubbleNeighbors[inIndex][neighborUpLeft];
            if (neighbor > -1)
                explodeBubble(neighbor);
            neighbor = bubbleNeighbors[inIndex][neighborUpRight];
            if (neighbor > -1)
                explodeBubble(neighbor);
            neighbor = bubbleNeighbors[inIndex][neighborDownLeft];
            if (neighbor > -1)
                explodeBubble(neighbor);
            neighbor = bubbleNeighbors[inIndex][neighborDownRight];
            if (neighbor > -1)
                explodeBubble(neighbor);
        }
        if (bubbleType[inIndex] == 11) {
            outValue = 11;
            timeLeft = barMax;
            setMessage(langStrings[16]);
        }
        if (bubbleType[inIndex] == 12) {
            outValue = 12;
            // clearDelay 17 makes updateGame start the next level when it counts down, even if
            // bubblesLeft is still above 0.
            clearDelay = 17;
            soundOnDestroy = true;
            for (int i = 0; i < maxBubbles; i++) {
                if (bubbleType[i] > -1) {
                    explodeBubble(i);
                }
            }
            setMessage(langStrings[17]);
        }
        if (bubbleType[inIndex] == 13) {
            outValue = 13;
            setMessage(langStrings[18]);
            // A freeze keeps its message up for 100 frames, matching its length.
            messageTimer = 100;
            freezeTimer = 100;
        }
        if (bubbleType[inIndex] == 14) {
            outValue = 14;
            int tmpChoice = random.nextInt() % 3;
            if (tmpChoice < 0)
                tmpChoice = -tmpChoice;
            if (tmpChoice == 0) {
                timeLeft = barMax;
                setMessage(langStrings[16]);
            }
            if (tmpChoice == 1) {
                clearDelay = 17;
                soundOnDestroy = true;
                for (int i = 0; i < maxBubbles; i++) {
                    if (bubbleType[i] > -1) {
                        explodeBubble(i);
                    }
                }
                setMessage(langStrings[17]);
            }
            if (tmpChoice == 2) {
                setMessage(langStrings[18]);
                messageTimer = 100;
                freezeTimer = 100;
            }
        }
        if (outValue > 0) {
            explodeBubble(inIndex);
        }
        return outValue;
    }

    /**
     * True if the bubble has a neighbor of its own type in any direction other than inParent.
     */
    private boolean hasSameNeighbor(int inIndex, int inParent) {
        boolean hasMatch = false;
        for (int i = 0; i < 8; i++)
            if (i != inParent) {
                if (bubbleNeighbors[inIndex][i] > -1)
                    if (bubbleType[inIndex] ==
                        bubbleType[bubbleNeighbors[inIndex][i]]) {
                        hasMatch = true;
                    }
            }
        return hasMatch;
    }

    /**
     * Looks at the bubble on the far side of inIndex from direction inParent. Returns true when
     * there is no such bubble, or when none of its neighbors other than the one in direction
     * inParent has inIndex's type, and false when one does.
     */
    private boolean hasFreeLine(int inIndex, int inParent) {
        boolean outValue = true;
        int tmpIndex = -1;
        // neighbor ends up as the direction opposite inParent.
        int neighbor = 1;
        if (inParent == neighborLeft)
            neighbor = neighborRight;
        if (inParent == neighborRight)
            neighbor = neighborLeft;
        if (inParent == neighborUp)
            neighbor = neighborDown;
        if (inParent == neighborDown)
            neighbor = neighborUp;
        if (inParent == neighborUpLeft)
            neighbor = neighborDownRight;
        if (inParent == neighborUpRight)
            neighbor = neighborDownLeft;
        if (inParent == neighborDownRight)
            neighbor = neighborUpLeft;
        if (inParent == neighborDownLeft)
            neighbor = neighborUpRight;
        if (bubbleNeighbors[inIndex][neighbor] > -1)
            tmpIndex = bubbleNeighbors[inIndex][neighbor];
        if (tmpIndex > -1) {
            boolean hasMatch = false;
            for (int i = 0; i < 8; i++)
                if (i != inParent)
                    if (bubbleNeighbors[tmpIndex][i] > -1)
                        if (bubbleType[inIndex] == bubbleType[bubbleNeighbors[tmpIndex][i]]) {
                            hasMatch = true;
                        }
            if (hasMatch == true)
                outValue = false;
            return outValue;
        } else
            return outValue;
    }

    /**
     * Reports true unless some live bubble has a resting neighbor of its type for which
     * hasSameNeighbor or hasFreeLine holds; updateGame calls it on an idle board every 50 frames.
     */
    private boolean noMovesLeft() {
        boolean outValue = true;
        int i, j;

        for (i = 0; i < maxBubbles; i++) {
            if (bubbleType[i] > -1) {
                for (j = 0; j < 8; j++) {
                    if (bubbleNeighbors[i][j] > -1) {
                        if (bubbleSettled[bubbleNeighbors[i][j]] == 0)
                            if (bubbleType[i] ==
                                bubbleType[bubbleNeighbors[i][j]]) {
                                if (hasSameNeighbor(i, j) || hasFreeLine(i, j))
                                    outValue = false;
                            }
                    }
                }
            }
        }
        return outValue;
    }

    /**
     * One game frame, in order: cursors reset, ready countdown, quota check, freeze and clear
     * countdowns, pointer moves and picks, swap animation with the match check, gravity and
     * refill, then texts, sparkles and the clock. A pick takes two presses: the first bubble
     * becomes selB, the second selA, and the pair swaps only if adjacent in one of the eight
     * directions.
     */
    private void updateGame() {
        int i, k;
        bubbleCursor = 0;
        textCursor = 0;
        sparkleCursor = 0;
        effectCursor = 0;
        spareCount = 0;
        calm = false;
        if (readyTimer > 0)
            readyTimer--;
        if (readyTimer == 0) {
            if (gameOver == false &&
                stageDone == false) {
                if (shakeTimer > 0)
                    shakeTimer--;
                // Reaching the bubble quota explodes the whole board once and starts the 17-frame
                // pause before the next level.
                if (bubblesLeft <= 0)
                    if (clearDelay == 0) {
                        clearDelay = 17;
                        soundOnDestroy = true;
                        for (i = 0; i < maxBubbles; i++) {
                            if (bubbleType[i] > -1) {
                                explodeBubble(i);
                            }
                        }
                        setMessage(langStrings[19]);
                    }
                // The freeze message is renewed every frame with a 2-frame timer, so it vanishes
                // soon after the freeze ends.
                if (freezeTimer > 0) {
                    freezeTimer--;
                    setMessage(langStrings[18]);
                    messageTimer = 2;
                }

                // During the clear pause the pointer is parked and both picks are dropped.
                if (clearDelay > 0) {
                    pointerX = -20;
                    pointerY = -20;
                    selA = -1;
                    selB = -1;
                    clearDelay--;
                    if (clearDelay == 0)
                        startStage(stageNumber, stageLevel + 1, 0);
                }
                // calm marks an idle board, and only then can the back key pause the game.
                if (swapState > 0 && clearDelay == 0) {
                    calm = true;
                    // without possible moves some bubbles turn into treasure chests
                    if (frameCount % 50 == 0 && noMovesLeft()) {
                        // Negative remainders never equal 1, so about one bubble in forty is
                        // changed per check.
                        for (i = 0; i < maxBubbles; i++) {
                            if (bubbleType[i] > -1 && random.nextInt() % 20 == 1) {
                                addSparkle(bubbleX[i], bubbleY[i]);
                                bubbleType[i] = 12;
                            }
                        }
                    }
                } else
                    calm = false;
                // Horizontal moves stay within the six columns: left only while pointerX > 24 and
                // right only while pointerX < 104, so the pointer runs from 19 to 109 in 18-pixel
                // steps.
                if (swapState > 0) {
                    if (leftPressed == 1)
                        if (pointerX > marginX + halfBubble + 5)
                            pointerX -= bubbleSize + gapSize;
                    if (rightPressed == 1)
                        if (pointerX < screenWidth - halfBubble - marginX -
                            5) {
                            pointerX += bubbleSize + gapSize;
                        }
                    if (upPressed == 1) {
                        if (pointerY > bubbleSize + 2)
                            pointerY -= bubbleSize + gapSize;
                    }
                    if (downPressed == 1) {
                        if (pointerY < ( (gridRows - 1) * bubbleSize) +
                            gridRows)
                            pointerY += bubbleSize + gapSize;
                    }
                    // Without a press the bubble under the pointer is highlighted.
                    if (pendingAction == 0)
                        for (i = 0; i < maxBubbles; i++)
                            if (bubbleType[i] > -1) {
                                if (pointerX == bubbleX[i] &&
                                    pointerY == bubbleY[i])
                                    bubbleAnim[i] = 2;
                            }
                    int hitType = 0;
                    // First part of a pick: the bubble under the pointer becomes selA, explodes
                    // outright during a freeze, and fires its effect if it is an extra.
                    if (moveCount == 0 && moveBackCount == 0 && pendingAction == 1) {
                        chainStep = 0;
                        soundOnMove = true;
                        for (i = 0; i < maxBubbles; i++)
                            if (bubbleType[i] > -1) {
                                if (pointerX == bubbleX[i] &&
                                    pointerY == bubbleY[i]) {
                                    selA = i;
                                    if (freezeTimer > 0)
                                        explodeBubble(i);
                                    hitType = triggerBomb(i);
                                }
                            }
                        // If no first pick was held, this bubble becomes selB; clearing
                        // pendingAction keeps the block below from treating the same press as the
                        // second pick.
                        if (freezeTimer == 0 && hitType == 0 && swapState == 1) {
                            selB = selA;
                            swapState = 2;
                            pendingAction = 0;
                        }
                    }

                    // Second pick: with an extra just fired both picks are dropped; otherwise a
                    // bubble that is no neighbor of selB cancels the first pick, and a neighbor
                    // starts the swap.
                    if (moveCount == 0 && moveBackCount == 0 && clearDelay == 0 &&
                        pendingAction == 1) {
                        soundOnMove = true;
                        if (swapState == 2) {
                            System.out.println(hitType);
                            if (hitType > 0) {
                                selB = -1;
                                selA = -1;
                                pendingAction = 0;
                            }
                            if (hitType == 0) {

                                if ( (bubbleNeighbors[selB][neighborLeft]
                                    != selA) &&
                                    (bubbleNeighbors[selB][neighborRight]
                                     != selA) &&
                                    (bubbleNeighbors[selB][neighborUp]
                                     != selA) &&
                                    (bubbleNeighbors[selB][neighborDown]
                                     != selA) &&
                                    (bubbleNeighbors[selB][neighborUpLeft]
                                     != selA) &&
                                    (bubbleNeighbors[selB][neighborUpRight] !=
                                     selA) &&
                                    (bubbleNeighbors[selB][neighborDownLeft] !=
                                     selA) &&
                                    (bubbleNeighbors[selB][neighborDownRight] !=
                                     selA)) {
                                    selB = -1;
                                    swapState = 0;
                                } else {
                                    // The deltas send each bubble toward the other: if selA lies
                                    // left of selB, selB moves -1 and selA +1 on x, and diagonal
                                    // neighbors set both axes.
                                    moveCount = 1;
                                    if (bubbleNeighbors[selB][neighborLeft] ==
                                        selA) {
                                        bubbleDx[selB] = -1;
                                        bubbleDx[selA] = 1;
                                    }
                                    if (bubbleNeighbors[selB][neighborRight] ==
                                        selA) {
                                        bubbleDx[selB] = 1;
                                        bubbleDx[selA] = -1;
                                    }
                                    if (bubbleNeighbors[selB][neighborDown] ==
                                        selA) {
                                        bubbleDy[selB] = 1;
                                        bubbleDy[selA] = -1;
                                    }
                                    if (bubbleNeighbors[selB][neighborUp] ==
                                        selA) {
                                        bubbleDy[selB] = -1;
                                        bubbleDy[selA] = 1;
                                    }
                                    if (bubbleNeighbors[selB][neighborUpLeft] ==
                                        selA) {
                                        bubbleDx[selB] = -1;
                                        bubbleDx[selA] = 1;
                                        bubbleDy[selB] = -1;
                                        bubbleDy[selA] = 1;
                                    }
                                    if (bubbleNeighbors[selB][neighborUpRight] ==
                                        selA) {
                                        bubbleDx[selB] = 1;
                                        bubbleDx[selA] = -1;
                                        bubbleDy[selB] = -1;
                                        bubbleDy[selA] = 1;
                                    }
                                    if (bubbleNeighbors[selB][neighborDownLeft] ==
                                        selA) {
                                        bubbleDx[selB] = -1;
                                        bubbleDx[selA] = 1;
                                        bubbleDy[selB] = 1;
                                        bubbleDy[selA] = -1;
                                    }
                                    if (bubbleNeighbors[selB][neighborDownRight] ==
                                        selA) {
                                        bubbleDx[selB] = 1;
                                        bubbleDx[selA] = -1;
                                        bubbleDy[selB] = 1;
                                        bubbleDy[selA] = -1;
                                    }
                                }
                            }
                        }
                    }
                    // Direction and select flags are spent for this frame.
                    leftPressed = 0;
                    rightPressed = 0;
                    downPressed = 0;
                    upPressed = 0;
                    pendingAction = 0;
                }
                // Three stepSwap calls, a match check, then three stepSwapBack calls; a swap that
                // finishes this frame is judged by findMatches before any step back.
                if (pointerPlaced > 0 && clearDelay == 0) {
                    stepSwap();
                    stepSwap();
                    stepSwap();
                    findMatches();
                    stepSwapBack();
                    stepSwapBack();
                    stepSwapBack();
                }
                // Recomputed from selB here; gravity below may still set it to 0 for the rest of
                // this frame.
                if (selB > -1)
                    swapState = 2;
                else
                    swapState = 1;

                // Gravity and refill wait while the shake runs and while a swap is moving either
                // way.
                if (shakeTimer == 0 && moveCount == 0 && moveBackCount == 0 &&
                    swapState != 3) {
                    linkNeighbors();
                    // bubbles without support below fall by one row
                    for (i = 0; i < maxBubbles; i++) {
                        if (bubbleType[i] > -1) {
                            // A bubble counts as supported when its y exceeds (6 - 1)*(16 + 2) + 5
                            // = 95 or another bubble sits right under it; the rest keep 1 and drop
                            // 18 pixels below.
                            bubbleSettled[i] = 1;
                            if (bubbleY[i] >
                                (gridRows - 1) * (bubbleSize + gapSize) +
                                marginY) {
                                bubbleSettled[i] = 0;
                            }
                        }
                    }
                    for (i = 0; i < maxBubbles; i++) {
                        if (bubbleType[i] > -1 &&
                            bubbleNeighbors[i][neighborDown] > -1) {
                            bubbleSettled[i] = 0;
                        }
                    }
                    for (i = 0; i < maxBubbles; i++)
                        if (bubbleType[i] > -1) {
                            if (bubbleSettled[i] == 1) {
                                bubbleY[i] += bubbleSize + gapSize;
                                // Anything falling sets swapState to 0, which blocks picks on the
                                // next frame until the board has settled.
                                swapState = 0;
                                calm = false;
                                bubbleAnim[i] = 2;
                            }
                            if (random.nextInt() % 500 == 0)
                                bubbleAnim[i] = 4;
                            // During a freeze the bubbles flicker at random between plain and
                            // active icons.
                            if (freezeTimer > 0) {
                                if (randomRange(10) > 5)
                                    bubbleAnim[i] = 2;
                                else
                                    bubbleAnim[i] = 0;
                            }
                            if (bubbleAnim[i] > 0) {
                                bubbleAnim[i]--;
                            }
                            // Rarely, a resting bubble that is not picked turns into extra 14.
                            if ( (i != selA) && (i != selB) &&
                                (bubbleSettled[i] == 0) &&
                                (random.nextInt() % 22000 == 0)) {
                                addSparkle(bubbleX[i], bubbleY[i]);
                                bubbleType[i] = 14;
                            }
                        }
                    // Picked bubbles get 1 after the countdown so they draw with the active icon.
                    if (selB > -1)
                        bubbleAnim[selB] = 1;
                    if (selA > -1)
                        bubbleAnim[selA] = 1;
                    // refill columns that are not full
                    if (clearDelay == 0 && frameCount % 2 == 0)
                        for (i = 0; i < gridCols; i++) {
                            if (bubbleCountByColumn[i] < gridRows) {
                                k = random.nextInt() % colorCount;
                                if (k < 0)
                                    k = -k;
                                if (random.nextInt() % 60 == 0) {
                                    int tmpExtra = random.nextInt() % 4;
                                    if (tmpExtra < 0)
                                        tmpExtra = -tmpExtra;
                                    k = tmpExtra + 10;
                                }
                                placeBubble(i * (bubbleSize + gapSize) + halfBubble + marginX,
                                            ( (gridRows - 1) * (bubbleSize + gapSize)) +
                                            marginY, k, i);
                            }
                        }
                }

                // Once per stage, on the first frame that waits for a pick, the pointer starts on
                // slot 1, the first bubble fillBoard placed.
                if (swapState == 1 && pointerPlaced == 0) {
                    pointerPlaced = 1;

                    pointerX = bubbleX[1];
                    pointerY = bubbleY[1];
                }
            }
            // Floating texts rise one pixel a frame and are freed once their life runs out.
            textActive = false;
            for (i = 0; i < maxTexts; i++)
                if (textLife[i] > -1) {
                    textActive = true;
                    textLife[i]--;
                    textY[i]--;
                    calm = false;
                } else
                    clearText(i);
            if (messageTimer > 0)
                messageTimer--;

            // Sparkles step through frames 0 to 5, then free their slot.
            for (i = 0; i < maxSparkles; i++) {
                if (sparkleType[i] > -1) {
                    calm = false;
                    if (sparkleType[i] < 5)
                        sparkleType[i]++;
                    else
                        sparkleType[i] = -1;
                }
            }
            // The clock keeps running after game over, down to -10; ranking waits until it is
            // below -8, nine frames after reaching 0.
            if (timeLeft > -10)
                timeLeft--;
            // Only the frame that reaches exactly 0 ends the game, and not during a level-clear
            // pause.
            if (timeLeft == 0 && stageDone == false && clearDelay == 0) {
                gameOver = true;
                setMessage(langStrings[10]);
                if (timeLeft == 0)
                    soundOnTimeout = true;
            }
            // After game over the pointer is hidden, picks are dropped and bubbles flash at
            // random.
            if (gameOver == true) {
                pointerX = -20;
                pointerY = -20;
                selA = -1;
                selB = -1;
                messageTimer = 0;
                for (i = 0; i < maxBubbles; i++) {
                    if (bubbleType[i] > -1) {
                        if (random.nextInt() > 5)
                            bubbleAnim[i] = 4;
                        if (bubbleAnim[i] > 0) {
                            bubbleAnim[i]--;
                        }
                    }
                }
            }

        }

        if (soundOnEnd)
            pendingAction = 0;
    }

    /**
     * Steps an effect's state up to inLimit, then restarts it at inDelay.
     */
    private void updateEffect(int inIndex, int inDelay, int inLimit) {
        if (effectState[inIndex] < inLimit)
            effectState[inIndex]++;
        else
            effectState[inIndex] = inDelay;
    }

    /**
     * Clears every sound request; updateFrame calls it before the update so only requests raised
     * in this frame are played.
     */
    private void resetFlags() {
        soundOnMove = false;
        soundOnSpare = false;
        soundOnDestroy = false;
        soundOnSwap = false;
        extraSoundFlag = false;
        soundOnEnd = false;
        soundOnEnter = false;
        soundOnStart = false;
        soundOnTimeout = false;
    }

    /**
     * Plays one effect for each raised flag, several in the same frame if more than one is set.
     */
    private void playSounds() {
        if (soundOnEnter)
            sound.playEffect(2);
        if (soundOnSwap)
            sound.playEffect(3);
        if (soundOnMove)
            sound.playEffect(1);
        if (soundOnSpare)
            sound.playEffect(8);
        if (soundOnDestroy)
            sound.playEffect(4);
        if (soundOnEnd)
            sound.playEffect(6);
        if (soundOnStart)
            sound.playEffect(9);
        if (soundOnTimeout)
            sound.playEffect(7);
    }

    /**
     * Order matters: input becomes flags first, sound requests are cleared, the game or menus
     * update and raise new requests, and only then are sounds played.
     */
    private void updateFrame() {
        processInput();
        resetFlags();
        frameCount++;
        if (screenId == 1) {
            updateGame();
        } else {
            updateMenus();
        }
        playSounds();
    }

    /**
     * Draws the current screen. The game screen is drawn in full every frame: background, bubbles
     * by type, selection cursor, sparkles, border, time bar with score or message, pointer,
     * floating texts and banners. Menu screens draw only when repaintNeeded is set, and the intro
     * image screen counts its own timer here and moves to the main menu after 40 paints.
     */
    public void paint(Graphics g) {
        int i, j;
        g.setColor(0, 0, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (screenId == 10) {
            if (introStep == 0) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(imgGo,
                            centerX -
                            imgGo.getWidth() / 2,
                            (screenHeight -
                             imgGo.getHeight()) /
                            2,
                            Graphics.TOP | Graphics.LEFT);
                if (introTimer < 40)
                    introTimer++;
                else {
                    if (musicOn == true)
                        introCount = 0;
                    setScreen(2);
                }
            }

        }
        if (screenId == 1) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (backOn)
                g.drawImage(imgBack, 0, 0,
                            Graphics.TOP | Graphics.LEFT);
        }
        if (screenId == 1) {
            for (i = 0; i < maxBubbles; i++)
                if (bubbleType[i] > -1) {
                    // Types below 10 use the icon sheets, extras use imgExtras[type - 10].
                    if (bubbleType[i] < 10) {
                        if (bubbleAnim[i] == 0)
                            g.drawImage(imgIcons[bubbleType[i]],
                                        bubbleX[i] - halfBubble,
                                        bubbleY[i] - halfBubble,
                                        Graphics.TOP | Graphics.LEFT);
                        else {
                            g.drawImage(imgIconsActive[bubbleType[i]],
                                        bubbleX[i] - halfBubble,
                                        bubbleY[i] - halfBubble,
                                        Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        g.drawImage(imgExtras[bubbleType[i] - 10],
                                    bubbleX[i] - halfBubble,
                                    bubbleY[i] - halfBubble,
                                    Graphics.TOP | Graphics.LEFT);
                    }
                }
            if (swapState > 0 && selB > -1) {
                g.drawImage(imgCursor,
                            bubbleX[selB] - halfBubble - 1,
                            bubbleY[selB] - halfBubble - 1,
                            Graphics.TOP | Graphics.LEFT);
            }
            for (i = 0; i < maxSparkles; i++) {
                if (sparkleType[i] > -1) {
                    g.drawImage(imgExplosions[sparkleType[i]], sparkleX[i] - halfBubble,
                                sparkleY[i] - halfBubble,
                                Graphics.TOP | Graphics.LEFT);
                }
            }
            // The border is built from edge strips every 22 pixels with the four corner pieces
            // drawn on top.
            for (i = 1; i < 5; i++) {
                g.drawImage(imgBorders[4], 0, 22 * i,
                            Graphics.TOP | Graphics.LEFT);
                g.drawImage(imgBorders[5], screenWidth - 2, 22 * i,
                            Graphics.TOP | Graphics.LEFT);
            }
            for (i = 1; i < 5; i++) {
                g.drawImage(imgBorders[6], 22 * i, 0,
                            Graphics.TOP | Graphics.LEFT);
                g.drawImage(imgBorders[7], 22 * i, screenHeight - 2,
                            Graphics.TOP | Graphics.LEFT);
            }
            g.drawImage(imgBorders[0], 0, 0,
                        Graphics.TOP | Graphics.LEFT);
            g.drawImage(imgBorders[1], 0, screenHeight - 22,
                        Graphics.TOP | Graphics.LEFT);
            g.drawImage(imgBorders[2], screenWidth - 22, 0,
                        Graphics.TOP | Graphics.LEFT);
            g.drawImage(imgBorders[3], screenWidth - 22, screenHeight - 22,
                        Graphics.TOP | Graphics.LEFT);
            g.drawImage(imgMenuArrow, 116, 120,
                        Graphics.TOP | Graphics.LEFT);
            g.drawImage(imgBackground, 9, 111,
                        Graphics.TOP | Graphics.LEFT);
        }
        if (screenId == 1) {
            if (stageDone == false && gameOver == false)
                progress = (timeLeft * 58) / barMax;
            if (readyTimer > 0) {
                drawText(g, langStrings[13] + " " + stageLevel, centerX, 65, TEXT_CENTER, 1);
                drawText(g, langStrings[20] + " " + bubblesLeft + " " +
                         langStrings[21], centerX, 85, TEXT_CENTER, 1);
            }
            i = 19;
            j = 117;
            // Bar width is timeLeft*60/barMax, so 200 of 400 gives 30 pixels; the clock image is
            // clipped to that width rather than scaled.
            int barW = (timeLeft * 60) / barMax;
            int barH = 0;
            if (messageTimer == 0) {
                if (barW > 0) {
                    g.setClip(i, j, barW,
                              7);
                    g.drawImage(imgClock, i, j,
                                Graphics.TOP | Graphics.LEFT);
                }
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                drawText(g, "" + score, 109, 116, TEXT_RIGHT, 1);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // The message shows on a running board, or during a clear pause when it is the
            // clear-all string, compared by reference since setMessage keeps the langStrings entry
            // itself.
            if ( ( (gameOver == false &&
                    clearDelay == 0 && readyTimer == 0) ||
                  message == langStrings[17]) && messageTimer > 0)
                drawText(g, message, centerX, 116, TEXT_CENTER, 1);

            if (swapState > 0)
                g.drawImage(imgHand, pointerX, pointerY,
                            Graphics.TOP | Graphics.LEFT);
            for (i = 0; i < maxTexts; i++)
                if (textLife[i] > -1) {
                    drawText(g, texts[i], textX[i], textY[i] - 4, TEXT_CENTER, 1);
                }
            if (gameOver)
                g.drawImage(imgGameOver,
                            centerX -
                            imgGameOver.getWidth() / 2, 45,
                            Graphics.TOP | Graphics.LEFT);
            if (clearDelay > 0)
                g.drawImage(imgGreat,
                            centerX -
                            imgGreat.getWidth() / 2, 45,
                            Graphics.TOP | Graphics.LEFT);
            if (readyTimer > 0)
                g.drawImage(imgReady,
                            centerX -
                            imgReady.getWidth() / 2, 25,
                            Graphics.TOP | Graphics.LEFT);
        }
        if (repaintNeeded) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (screenId != 1 &&
                screenId != 10) {
                g.drawImage(imgBack, 0, 0,
                            Graphics.TOP | Graphics.LEFT);
                for (i = 1; i < 5; i++) {
                    g.drawImage(imgBorders[4], 0, 22 * i,
                                Graphics.TOP | Graphics.LEFT);
                    g.drawImage(imgBorders[5], screenWidth - 2, 22 * i,
                                Graphics.TOP | Graphics.LEFT);
                }
                for (i = 1; i < 5; i++) {
                    g.drawImage(imgBorders[6], 22 * i, 0,
                                Graphics.TOP | Graphics.LEFT);
                    g.drawImage(imgBorders[7], 22 * i, screenHeight - 2,
                                Graphics.TOP | Graphics.LEFT);
                }
                g.drawImage(imgBorders[0], 0, 0,
                            Graphics.TOP | Graphics.LEFT);
                g.drawImage(imgBorders[1], 0, screenHeight - 22,
                            Graphics.TOP | Graphics.LEFT);
                g.drawImage(imgBorders[2], screenWidth - 22, 0,
                            Graphics.TOP | Graphics.LEFT);
                g.drawImage(imgBorders[3], screenWidth - 22, screenHeight - 22,
                            Graphics.TOP | Graphics.LEFT);
                // The back arrow is left off the main menu when there is nothing to resume.
                if (screenId != 2 || hasSavedGame) {
                    g.drawImage(imgMenuArrow, 116, 120,
                                Graphics.TOP | Graphics.LEFT);
                }
                if (screenId == 2) {
                    g.drawImage(imgLogo, 7, 7, Graphics.TOP | Graphics.LEFT);
                    if (hasSavedGame)
                        drawText(g, langStrings[9], centerX, 2, TEXT_CENTER, 2);
                }
            }
            // Menu lines follow menuSelection: without a suspended game items 2 to 5 are drawn
            // from y 73, with one items 1 to 5 from y 68, and style 2 marks the selected item.
            if (screenId == 2) {
                if (hasSavedGame == false) {
                    menuOffset = 23;
                    if (menuSelection == 2)
                        drawText(g, langStrings[1], centerX, 50 + menuOffset, TEXT_CENTER, 2);
                    else
                        drawText(g, langStrings[1], centerX, 50 + menuOffset, TEXT_CENTER, 1);
                    if (menuSelection == 3)
                        drawText(g, langStrings[2], centerX, 59 + menuOffset, TEXT_CENTER, 2);
                    else
                        drawText(g, langStrings[2], centerX, 59 + menuOffset, TEXT_CENTER, 1);
                    if (menuSelection == 4)
                        drawText(g, langStrings[3], centerX, 68 + menuOffset, TEXT_CENTER, 2);
                    else
                        drawText(g, langStrings[3], centerX, 68 + menuOffset, TEXT_CENTER, 1);
                    if (menuSelection == 5)
                        drawText(g, langStrings[5], centerX, 77 + menuOffset, TEXT_CENTER, 2);
                    else
                        drawText(g, langStrings[5], centerX, 77 + menuOffset, TEXT_CENTER, 1);
                    if (fadeTimer > 0)
                        drawText(g, langStrings[22], centerX, 41 + menuOffset, TEXT_CENTER, 2);
                } else {
                    menuOffset = 18;
                    if (menuSelection == 1)
                        drawText(g, langStrings[0], centerX, 50 + menuOffset, TEXT_CENTER, 2);
                    else
                        drawText(g, langStrings[0], centerX, 50 + menuOffset, TEXT_CENTER, 1);
                    if (menuSelection == 2)
                        drawText(g, langStrings[1], centerX, 59 + menuOffset, TEXT_CENTER, 2);
                    else
                        drawText(g, langStrings[1], centerX, 59 + menuOffset, TEXT_CENTER, 1);
                    if (menuSelection == 3)
                        drawText(g, langStrings[2], centerX, 68 + menuOffset, TEXT_CENTER, 2);
                    else
                        drawText(g, langStrings[2], centerX, 68 + menuOffset, TEXT_CENTER, 1);
                    if (menuSelection == 4)
                        drawText(g, langStrings[3], centerX, 77 + menuOffset, TEXT_CENTER, 2);
                    else
                        drawText(g, langStrings[3], centerX, 77 + menuOffset, TEXT_CENTER, 1);
                    if (menuSelection == 5)
                        drawText(g, langStrings[6], centerX, 86 + menuOffset, TEXT_CENTER, 2);
                    else
                        drawText(g, langStrings[6], centerX, 86 + menuOffset, TEXT_CENTER, 1);
                    if (fadeTimer > 0)
                        drawText(g, langStrings[22], centerX, 41 + menuOffset, TEXT_CENTER, 2);
                }
                drawText(g, langStrings[7], centerX, 117, TEXT_CENTER, 2);
            } else if (screenId == 3) {
            } else if (screenId == 6) {
            } else if (screenId == 4) {
                drawText(g, langStrings[4], centerX, 10, TEXT_CENTER, 2);
                menuOffset = 5;
                for (i = 0; i < 10; i++)
                    drawText(g, helpStrings[i + (page - 1) * 10], 3, 20 + i * 8 + menuOffset, TEXT_LEFT, 1);

                String tmpString = "";
                if (language == -1)
                    tmpString = "DIE EXTRAS";
                if (language == 1)
                    tmpString = "THE EXTRAS";

                // Pages 11 and 12 add pictures of the five extras beside their text.
                if (page == 11) {
                    drawText(g, tmpString, centerX, 20 + menuOffset, TEXT_CENTER, 1);
                    g.drawImage(imgExtras[0], 5, 40 + menuOffset, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(imgExtras[1], 5, 64 + menuOffset, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(imgExtras[2], 5, 84 + menuOffset, Graphics.TOP | Graphics.LEFT);

                }

                if (page == 12) {
                    drawText(g, tmpString, centerX, 20+menuOffset, TEXT_CENTER, 1);
                    g.drawImage(imgExtras[3], 5, 45 + menuOffset, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(imgExtras[4], 5, 76 + menuOffset, Graphics.TOP | Graphics.LEFT);
                }

                if (page > 1) {
                    if (arrowSide == 1)
                        drawText(g, "<<", 20, 114, TEXT_LEFT, 2);
                    else
                        drawText(g, "<<", 20, 114, TEXT_LEFT, 1);
                }
                drawText(g, langStrings[15] + " " + page, centerX, 114, TEXT_CENTER, 1);
                if (page < 12) {
                    if (arrowSide == 2)
                        drawText(g, ">>", 108, 114, TEXT_RIGHT, 2);
                    else
                        drawText(g, ">>", 108, 114, TEXT_RIGHT, 1);
                }

            } else if (screenId == 5) {
                menuOffset = -40;
                int tmpColor = 1;
                drawText(g, langStrings[3], centerX, 15, TEXT_CENTER, 1);
                if (menuSelection == 1)
                    tmpColor = 2;
                else
                    tmpColor = 1;
                drawText(g, langStrings[29], 9, 80 + menuOffset, TEXT_LEFT,
                         tmpColor);
                if (menuSelection == 2)
                    tmpColor = 2;
                else
                    tmpColor = 1;
                drawText(g, langStrings[30], 9, 90 + menuOffset, TEXT_LEFT,
                         tmpColor);
                if (menuSelection == 3)
                    tmpColor = 2;
                else
                    tmpColor = 1;
                drawText(g, langStrings[31], 9, 100 + menuOffset, TEXT_LEFT,
                         tmpColor);

                if (menuSelection == 4)
                    tmpColor = 2;
                else
                    tmpColor = 1;
                drawText(g, langStrings[28], 9, 110 + menuOffset, TEXT_LEFT,
                         tmpColor);

                if (menuSelection == 1)
                    tmpColor = 2;
                else
                    tmpColor = 1;
                if (soundOn == true)
                    drawText(g, langStrings[32], 119, 80 + menuOffset, TEXT_RIGHT,
                             tmpColor);
                else
                    drawText(g, langStrings[33], 119, 80 + menuOffset, TEXT_RIGHT,
                             tmpColor);
                if (menuSelection == 2)
                    tmpColor = 2;
                else
                    tmpColor = 1;
                if (musicOn == true)
                    drawText(g, langStrings[32], 119, 90 + menuOffset, TEXT_RIGHT,
                             tmpColor);
                else
                    drawText(g, langStrings[33], 119, 90 + menuOffset, TEXT_RIGHT,
                             tmpColor);
                if (menuSelection == 3)
                    tmpColor = 2;
                else
                    tmpColor = 1;
                if (backOn == true)
                    drawText(g, langStrings[32], 119, 100 + menuOffset, TEXT_RIGHT,
                             tmpColor);
                else
                    drawText(g, langStrings[33], 119, 100 + menuOffset, TEXT_RIGHT,
                             tmpColor);

                if (menuSelection == 4)
                    tmpColor = 2;
                else
                    tmpColor = 1;
                if (language == -1) {
                    drawText(g, langStrings[24], 119, 110 + menuOffset, TEXT_RIGHT,
                             tmpColor);
                } else {
                    drawText(g, langStrings[25], 119, 110 + menuOffset, TEXT_RIGHT,
                             tmpColor);
                }
                if (menuSelection == 5)
                    tmpColor = 2;
                else
                    tmpColor = 1;
                drawText(g, langStrings[8], 9, 120 + menuOffset, TEXT_LEFT, tmpColor);
                if (menuSelection == 6)
                    tmpColor = 2;
                else
                    tmpColor = 1;
                drawText(g, langStrings[4], 9, 130 + menuOffset, TEXT_LEFT, tmpColor);
                if (menuSelection == 7)
                    tmpColor = 2;
                else
                    tmpColor = 1;
                drawText(g, langStrings[14], 9, 140 + menuOffset, TEXT_LEFT, tmpColor);

            } else if (screenId == 8) {
                drawText(g, langStrings[1], centerX, 10, TEXT_CENTER, 2);
                drawText(g, langStrings[36], centerX, 30, TEXT_CENTER, 1);
                // Icons flash using the iconState values updateMenus sets.
                for (i = 0; i < 10; i++) {
                    if (iconState[i] > -1) {
                        if (iconState[i] == 0)
                            g.drawImage(imgIcons[i],
                                        menuX[i] - halfBubble,
                                        92 - halfBubble,
                                        Graphics.TOP | Graphics.LEFT);
                        else
                            g.drawImage(imgIconsActive[i],
                                        menuX[i] - halfBubble,
                                        92 - halfBubble,
                                        Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (difficulty == 1) {
                    drawText(g, langStrings[37], centerX, 42, TEXT_CENTER, 2);
                    drawText(g, langStrings[34], centerX, 60, TEXT_CENTER, 1);
                    drawText(g, "6 " + langStrings[35], centerX, 70, TEXT_CENTER, 1);
                }
                if (difficulty == 2) {
                    drawText(g, langStrings[38], centerX, 42, TEXT_CENTER, 2);
                    drawText(g, langStrings[34], centerX, 60, TEXT_CENTER, 1);
                    drawText(g, "7 " + langStrings[35], centerX, 70, TEXT_CENTER, 1);
                }
                if (difficulty == 3) {
                    drawText(g, langStrings[39], centerX, 42, TEXT_CENTER, 3);
                    drawText(g, langStrings[34], centerX, 60, TEXT_CENTER, 1);
                    drawText(g, "8 " + langStrings[35], centerX, 70, TEXT_CENTER, 1);
                }
                if (arrowSide == 1) {
                    drawText(g, "<<", 20, 114, TEXT_LEFT, 2);
                    drawText(g, ">>", 108, 114, TEXT_RIGHT, 1);
                } else {
                    drawText(g, "<<", 20, 114, TEXT_LEFT, 1);
                    drawText(g, ">>", 108, 114, TEXT_RIGHT, 2);
                }
                // frameCount % 4 / 2 + 1 switches between styles 1 and 2 every two frames, making
                // the hint blink; this screen sets repaintNeeded every frame so it keeps
                // redrawing.
                drawText(g, langStrings[45], centerX, 114, TEXT_CENTER, frameCount % 4 / 2 + 1);
            } else if (screenId == 9) {
                drawText(g, langStrings[14], centerX, 20, TEXT_CENTER, 2);
                menuOffset = -10;
                drawText(g, "SANTASPUZZLEPARTY", centerX, 48 + menuOffset, TEXT_CENTER, 1);
                drawText(g, "(V1.0)", centerX, 60 + menuOffset, TEXT_CENTER, 1);
                drawText(g, "(C) 2005 SAMPLESOFT", centerX, 72 + menuOffset, TEXT_CENTER, 1);
                drawText(g, langStrings[41], centerX, 86 + menuOffset, TEXT_CENTER, 2);
                drawText(g, "SUPPORT@SAMPLESOFT.EXAMPLE", centerX, 98 + menuOffset, TEXT_CENTER, 1);
                drawText(g, "WWW.SAMPLESOFT.EXAMPLE", centerX, 110 + menuOffset, TEXT_CENTER, 1);
            } else if (screenId == 11) {
                drawText(g, langStrings[8], centerX, 22, TEXT_CENTER, 2);
                drawText(g, langStrings[40], centerX, 37, TEXT_CENTER, 1);
                drawText(g, langStrings[37 + page], centerX, 49, TEXT_CENTER, 1);
                menuOffset = 15;
                drawText(g, "1. " + bestNames[page][0], 7, 60 + menuOffset, TEXT_LEFT, 1);
                drawText(g, "" + bestScores[page][0], 121, 60 + menuOffset, TEXT_RIGHT, 1);
                drawText(g, "2. " + bestNames[page][1], 7, 72 + menuOffset, TEXT_LEFT, 1);
                drawText(g, "" + bestScores[page][1], 121, 72 + menuOffset, TEXT_RIGHT, 1);
                drawText(g, "3. " + bestNames[page][2], 7, 84 + menuOffset, TEXT_LEFT, 1);
                drawText(g, "" + bestScores[page][2], 121, 84 + menuOffset, TEXT_RIGHT, 1);
                if (arrowSide == 1)
                    drawText(g, "<<", 20, 114, TEXT_LEFT, 2);
                else
                    drawText(g, "<<", 20, 114, TEXT_LEFT, 1);
                if (arrowSide == 2)
                    drawText(g, ">>", 108, 114, TEXT_RIGHT, 2);
                else
                    drawText(g, ">>", 108, 114, TEXT_RIGHT, 1);
            } else if (screenId == 12) {
                drawText(g, langStrings[44], centerX, 25, TEXT_CENTER, 1);
                drawText(g, langStrings[40], centerX, 38, TEXT_CENTER, 1);
                // langStrings[36 + page] with page = stageNumber names the difficulty, the same
                // entry the table screen reaches as 37 + page for page 0 to 2.
                drawText(g, langStrings[36 + page], centerX, 48, TEXT_CENTER, 2);
                drawText(g, langStrings[23] + " " + rowIndex, centerX, 65, TEXT_CENTER, 1);

                menuOffset = 20;
                char tmpChar = 0;
                int tmpColor = 0;
                for (i = 0; i < rowLength; i++) {
                    // Letters are 12 pixels apart from x = 64 - 36 - 7 = 21; empty letters are
                    // drawn as '_', which has no glyph and so leaves a gap.
                    int tmpX = centerX - 3 * 12 + i * 12 - 7;
                    if (letterGrid[stageNumber - 1][rowIndex - 1][i] == ' ')
                        tmpChar = '_';
                    else
                        tmpChar = letterGrid[stageNumber -
                                1][rowIndex - 1][i];
                    if (letterIndex == i)
                        drawText(g, "" + tmpChar, tmpX, 100, TEXT_CENTER, 2);
                    else
                        drawText(g, "" + tmpChar, tmpX, 100, TEXT_CENTER, 1);
                }
            } else if (screenId == 13) {
                // These two prompts are painted on white, covering the border drawn above.
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
                int tmpC = 1;
                drawText(g, langStrings[26], centerX, 46, TEXT_CENTER, 1);
                drawText(g, langStrings[27], centerX, 56, TEXT_CENTER, 1);
                if (menuSelection == 1)
                    tmpC = 2;
                else
                    tmpC = 1;
                drawText(g, langStrings[24], centerX, 71, TEXT_CENTER, tmpC);
                if (menuSelection == 2)
                    tmpC = 2;
                else
                    tmpC = 1;
                drawText(g, langStrings[25], centerX, 81, TEXT_CENTER, tmpC);
            } else if (screenId == 30) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
                int tmpC = 1;
                drawText(g, langStrings[46], centerX, 46, TEXT_CENTER, 1);
                drawText(g, langStrings[47], centerX, 56, TEXT_CENTER, 1);
                if (menuSelection == 1)
                    tmpC = 2;
                else
                    tmpC = 1;
                drawText(g, langStrings[48], centerX, 71, TEXT_CENTER, tmpC);
                if (menuSelection == 2)
                    tmpC = 2;
                else
                    tmpC = 1;
                drawText(g, langStrings[49], centerX, 81, TEXT_CENTER, tmpC);
            }
            // Cleared so menus are not redrawn until something changes.
            repaintNeeded = false;
        }
    }


}
