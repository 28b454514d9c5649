/*
 * Restarts the MIDlet with Phone.start(false), which keeps the file record store, to check that a
 * paused game and the options survive. Each restart gives a new Phone and canvas, so later asserts
 * read the new canvas; stop ends whichever Phone the field holds last.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** What the record store keeps over a restart: the paused game and the options. */
public class RecordTest {

    Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void exitFromThePausedGameSavesItAndLoadRestoresIt() throws Exception {
        phone = Phone.startAtMenu();
        PuzzleCanvas canvas = phone.canvas;
        phone.press(Phone.FIRE, () -> canvas.screenId == 8);
        phone.press(Phone.RIGHT, () -> canvas.difficulty == 2);
        phone.press(Phone.FIRE, () -> canvas.screenId == 1);
        // One row is cleared first, so the saved score and the count of symbols left differ from a
        // new game's.
        phone.setBoard(0, 4, 4, 1, 4, 4, 2, 5, 4);
        phone.swap(2, 5, 2, 4);
        phone.waitCalm();
        phone.waitFor(() -> canvas.calm);
        phone.press(Phone.BACK, () -> canvas.screenId == 2);
        int[][] board = phone.board();
        int score = canvas.score, time = canvas.timeLeft, left = canvas.bubblesLeft;
        // Four presses down from the pause selection reach the item whose fire ends the game loop.
        phone.pressDown(4);
        phone.press(Phone.FIRE, () -> !canvas.gameThread.isAlive());
        phone = Phone.start(false);
        phone.toMenu();
        // leaving the options writes the records while no game is on the board: the saved one stays
        phone.pressDown(2);
        phone.press(Phone.FIRE, () -> phone.canvas.screenId == 5);
        phone.press(Phone.BACK, () -> phone.canvas.screenId == 2);
        phone.stop();
        phone = Phone.start(false);
        PuzzleCanvas loaded = phone.canvas;
        phone.toMenu();
        phone.pressDown(1);
        // One down from the first item, then fire, loads the saved game straight onto the board.
        phone.press(Phone.FIRE, () -> loaded.screenId == 1);
        assertEquals(2, loaded.stageNumber);
        assertEquals(7, loaded.colorCount);
        assertEquals(1, loaded.stageLevel);
        assertEquals(score, loaded.score);
        assertEquals(left, loaded.bubblesLeft);
        // timeLeft runs down once the board is running, so the restored value is read from
        // savedTime.
        assertEquals(time, loaded.savedTime);
        phone.assertBoard(board);
    }

    @Test
    public void loadWithNoSavedGameShowsTheMessageAndStaysInTheMenu() {
        phone = Phone.startAtMenu();
        PuzzleCanvas canvas = phone.canvas;
        phone.pressDown(1);
        // With nothing saved, fire on load starts fadeTimer for the message while the screen stays
        // the main menu.
        phone.press(Phone.FIRE, () -> canvas.fadeTimer > 0);
        assertEquals(2, canvas.screenId);
        phone.draw();
    }

    @Test
    public void optionsAreStoredWhenLeavingAndReadBackAfterARestart() throws Exception {
        phone = Phone.startAtMenu();
        PuzzleCanvas canvas = phone.canvas;
        phone.pressDown(2);
        phone.press(Phone.FIRE, () -> canvas.screenId == 5);
        // Fire toggles the selected option: sound, then music, then back, then the language, which
        // also swaps in its strings.
        phone.press(Phone.FIRE, () -> !canvas.soundOn && !canvas.sound.effectsEnabled);
        phone.pressDown(1);
        phone.press(Phone.FIRE, () -> !canvas.musicOn && !canvas.sound.musicEnabled);
        phone.pressDown(1);
        phone.press(Phone.FIRE, () -> canvas.backOn);
        phone.pressDown(1);
        phone.press(Phone.FIRE, () -> canvas.language == -1 && "NEUES SPIEL".equals(canvas.langStrings[1]));
        phone.draw();
        phone.press(Phone.BACK, () -> canvas.screenId == 2);
        phone.stop();
        // With options now in the store, the restart skips the language question (13) and opens on
        // the sound question (30).
        phone = Phone.start(false);
        assertEquals(30, phone.canvas.screenId);
        assertFalse(phone.canvas.soundOn);
        assertFalse(phone.canvas.musicOn);
        assertTrue(phone.canvas.backOn);
        assertEquals(-1, phone.canvas.language);
        assertEquals("NEUES SPIEL", phone.canvas.langStrings[1]);
    }
}
