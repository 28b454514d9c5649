import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: starts the MIDlet in MicroEmulator's headless host, as the phone does, and presses its keys. */
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    static final File HOME = new File("target/phone-home").getAbsoluteFile();

    SantasPuzzleParty midlet;

    PuzzleCanvas canvas;

    /** A first start has no record store; a restart keeps the one that the last run wrote. */
    static Phone start(boolean firstStart) {
        // This is set before Headless.main so the emulator's file record store lands under HOME,
        // where a first start deletes it.
        System.setProperty("user.home", HOME.getPath());
        if (firstStart)
            delete(new File(HOME, ".microemulator"));
        // The MIDlet of an earlier start may still be registered, so the wait below only accepts a
        // new one.
        Object before = MIDletBridge.getMIDletContext() == null ? null : MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "SantasPuzzleParty"});
        Phone outPhone = new Phone();
        outPhone.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof SantasPuzzleParty
                && MIDletBridge.getCurrentMIDlet() != before);
        outPhone.midlet = (SantasPuzzleParty) MIDletBridge.getCurrentMIDlet();
        outPhone.canvas = outPhone.midlet.canvas;
        // This waits until the game loop has run frames, so the canvas state is set up before a
        // test reads it.
        outPhone.waitFor(() -> outPhone.canvas.frameCount > 1);
        return outPhone;
    }

    /** A first start that answers English and sound on, up to the main menu. */
    static Phone startAtMenu() {
        Phone outPhone = start(true);
        outPhone.press(DOWN, () -> outPhone.canvas.menuSelection == 2);
        outPhone.press(FIRE, () -> outPhone.canvas.screenId == 30);
        outPhone.toMenu();
        return outPhone;
    }

    /** Answers the sound question with yes and waits through the intro for the main menu. */
    void toMenu() {
        press(FIRE, () -> canvas.screenId == 10);
        waitFor(() -> canvas.screenId == 2);
    }

    /** From the main menu: new game, easy, up to a calm board. */
    void newGame() {
        press(FIRE, () -> canvas.screenId == 8);
        press(FIRE, () -> canvas.screenId == 1);
        waitCalm();
    }

    /** Presses a key once the game has taken the last one, then waits until the state shows it. */
    void press(int inKey, BooleanSupplier inUntil) {
        // The game takes keys through the single pendingKey field, so a key pressed before the
        // last one is taken could replace it.
        waitFor(() -> canvas.pendingKey == 0);
        canvas.keyPressed(inKey);
        waitFor(inUntil);
    }

    /** Moves a menu's selection down by the given number of items. */
    void pressDown(int inTimes) {
        for (int i = 0; i < inTimes; i++) {
            // The target is read before the press, so the wait compares against the value from
            // before it.
            int tmpSelection = canvas.menuSelection + 1;
            press(DOWN, () -> canvas.menuSelection == tmpSelection);
        }
    }

    /** Presses a key that changes nothing that can be seen, and waits until a frame after it has run. */
    void press(int inKey) {
        // A key that changes nothing gives no state to wait for, so a later frame stands for "it
        // has run".
        press(inKey, () -> canvas.pendingKey == 0);
        int tmpFrame = canvas.frameCount;
        waitFor(() -> canvas.frameCount != tmpFrame);
    }

    void waitFor(BooleanSupplier inCondition) {
        // After 20 seconds the wait fails the test rather than hanging; it polls every 5 ms.
        long tmpEnd = System.currentTimeMillis() + 20000;
        while (!inCondition.getAsBoolean()) {
            if (System.currentTimeMillis() > tmpEnd)
                throw new AssertionError("the game did not get there in time");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Paints the current screen into a 128x128 picture, as the phone does. */
    Image draw() {
        Image outImage = Image.createImage(128, 128);
        canvas.repaintNeeded = true;
        canvas.paint(outImage.getGraphics());
        return outImage;
    }

    /** Stops the game loop the way the game does (PuzzleCanvas.stopGame) and waits for it to end. */
    void stop() throws InterruptedException {
        canvas.stopGame();
        // This returns after 5 seconds even if the loop is still alive.
        canvas.gameThread.join(5000);
    }

    // where the game puts the centre of the symbol in column c, row r of the 6x6 board
    static int gridX(int c) {
        // Column 0 gives 19 and column 5 gives 109, 18 pixels apart.
        return 19 + 18 * c;
    }

    static int gridY(int r) {
        return 12 + 18 * r;
    }

    /** The index of the symbol that stands in column c, row r, or -1. */
    int at(int c, int r) {
        // A type of -1 marks a slot with no symbol.
        for (int i = 0; i < canvas.maxBubbles; i++)
            if (canvas.bubbleType[i] > -1 && canvas.bubbleX[i] == gridX(c) && canvas.bubbleY[i] == gridY(r))
                return i;
        return -1;
    }

    /** The types on the board, [row][column]. */
    int[][] board() {
        int[][] outTypes = new int[6][6];
        for (int r = 0; r < 6; r++)
            for (int c = 0; c < 6; c++)
                outTypes[r][c] = at(c, r) < 0 ? -1 : canvas.bubbleType[at(c, r)];
        return outTypes;
    }

    /** Asserts that the board still holds the given types; a symbol that the game turned into a treasure chest (14) by chance counts as kept. */
    void assertBoard(int[][] inBoard) {
        int[][] tmpNow = board();
        for (int r = 0; r < 6; r++)
            for (int c = 0; c < 6; c++)
                if (tmpNow[r][c] != 14)
                    assertEquals(inBoard[r][c], tmpNow[r][c]);
    }

    /** Waits until the game takes moves: every place filled, nothing falling or swapping. */
    void waitCalm() {
        waitFor(() -> {
            // swapState 0, any move or move-back, or a clear in progress means the board is not
            // ready for a move.
            if (canvas.screenId != 1 || canvas.readyTimer > 0 || canvas.pointerPlaced == 0 || canvas.swapState == 0
                    || canvas.moveCount != 0 || canvas.moveBackCount != 0 || canvas.clearDelay != 0)
                return false;
            for (int[] row : board())
                for (int type : row)
                    if (type < 0)
                        return false;
            return true;
        });
    }

    /** Sets the symbols of a calm board: a pattern with no line and no pair, types 0 to 3, and the given types. */
    void setBoard(int... inPlaced) {
        int[][] tmpTypes = new int[6][6];
        for (int r = 0; r < 6; r++)
            for (int c = 0; c < 6; c++)
                tmpTypes[r][c] = c % 2 + 2 * (r % 2);
        // The arguments come in triples of column, row and type; a later triple overwrites an
        // earlier one at the same place.
        for (int i = 0; i < inPlaced.length; i += 3)
            tmpTypes[inPlaced[i + 1]][inPlaced[i]] = inPlaced[i + 2];
        // the game runs on while the types are written: write again if it moved a symbol meanwhile
        while (!Arrays.deepEquals(tmpTypes, board())) {
            waitCalm();
            // This keeps the time bar from running out while the writes are retried.
            canvas.timeLeft = canvas.barMax / 2;
            for (int r = 0; r < 6; r++)
                for (int c = 0; c < 6; c++)
                    canvas.bubbleType[at(c, r)] = tmpTypes[r][c];
            waitCalm();
        }
    }

    void moveHand(int c, int r) {
        while (canvas.pointerX != gridX(c) || canvas.pointerY != gridY(r)) {
            waitCalm();
            int tmpX = canvas.pointerX, tmpY = canvas.pointerY;
            // The hand moves left or right first, then up or down, one press a step, until it
            // stands on the place.
            int tmpKey = tmpX < gridX(c) ? RIGHT : tmpX > gridX(c) ? LEFT : tmpY < gridY(r) ? DOWN : UP;
            press(tmpKey, () -> canvas.pointerX != tmpX || canvas.pointerY != tmpY);
        }
    }

    /** Fire on the symbol in column c1, row r1, then on the one in c2, r2. */
    void swap(int c1, int r1, int c2, int r2) {
        moveHand(c1, r1);
        int tmpFirst = at(c1, r1);
        press(FIRE, () -> canvas.selB == tmpFirst);
        moveHand(c2, r2);
        // A second fire on a neighbour starts a move; on any other place it drops the selection.
        press(FIRE, () -> canvas.selB == -1 || canvas.moveCount > 0);
    }

    /** Ends the running game: the time bar runs out with the given score; then fire ranks it. */
    void gameOver(int inScore) {
        waitCalm();
        // The score is written only once the board is calm, so no clear still running adds to it.
        canvas.score = inScore;
        canvas.timeLeft = 2;
        waitFor(() -> canvas.gameOver && canvas.timeLeft < -8);
        press(FIRE, () -> canvas.screenId != 1);
    }

    private static void delete(File inFile) {
        File[] tmpFiles = inFile.listFiles();
        // listFiles gives null for a missing folder or a plain file. Children are deleted first
        // because a folder only deletes once it is empty.
        if (tmpFiles != null)
            for (File f : tmpFiles)
                delete(f);
        inFile.delete();
    }
}
