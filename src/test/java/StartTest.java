/*
 * Follows a first start through its questions: screen 13 asks for the language, fire on its first
 * answer gives language -1 and the sound question (30), and the second answer there turns sound
 * off before the intro (10) leads to the main menu (2). Restarts read back what was stored, and
 * the last test exits from the menu.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, the first questions, and exit. */
public class StartTest {

    Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void firstStartRunsTheGameLoopAndAsksForTheLanguage() {
        phone = Phone.start(true);
        assertTrue(phone.canvas.gameThread.isAlive());
        assertEquals(13, phone.canvas.screenId);
        phone.draw();
    }

    @Test
    public void languageIsLoadedAndStoredAndSoundCanBeSwitchedOff() throws Exception {
        phone = Phone.start(true);
        PuzzleCanvas canvas = phone.canvas;
        phone.press(Phone.FIRE, () -> canvas.screenId == 30);
        // The first answer loads the strings of language -1 at once.
        assertEquals(-1, canvas.language);
        assertEquals("NEUES SPIEL", canvas.langStrings[1]);
        phone.draw();
        phone.press(Phone.DOWN, () -> canvas.menuSelection == 2);
        phone.press(Phone.FIRE, () -> canvas.screenId == 10);
        assertFalse(canvas.soundOn || canvas.musicOn || canvas.sound.effectsEnabled || canvas.sound.musicEnabled);
        phone.draw();
        phone.waitFor(() -> canvas.screenId == 2);
        phone.stop();
        // With the language now stored, the restart skips screen 13.
        phone = Phone.start(false);
        assertEquals(30, phone.canvas.screenId);
        assertEquals(-1, phone.canvas.language);
    }

    @Test
    public void exitWritesTheSettingsAndDestroysTheMidlet() throws Exception {
        phone = Phone.start(true);
        PuzzleCanvas canvas = phone.canvas;
        phone.press(Phone.FIRE, () -> canvas.screenId == 30);
        phone.press(Phone.DOWN, () -> canvas.menuSelection == 2);
        phone.press(Phone.FIRE, () -> canvas.screenId == 10);
        phone.waitFor(() -> canvas.screenId == 2);
        // Three down from the first item reach exit: its fire ends the game loop, the MIDlet goes,
        // and the restart finds sound still off.
        phone.pressDown(3);
        phone.press(Phone.FIRE, () -> !canvas.gameThread.isAlive());
        phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        phone = Phone.start(false);
        assertFalse(phone.canvas.soundOn);
        assertFalse(phone.canvas.musicOn);
    }
}
