/*
 * Puts counting sounds into the SoundManager's slots for the menu music and one effect, then walks
 * the menu to check that they play only while sound is on.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import com.nokia.mid.sound.Sound;

/** Effects and music go through SoundManager, only while they are switched on. */
public class SoundTest {

    /** Counts what the game plays. */
    static class CountingSound extends Sound {

        int plays;

        CountingSound() {
            super(new byte[0], Sound.FORMAT_TONE);
        }

        /**
         * Only counts the play; nothing of the base class runs.
         */
        public void play(int inLoops) {
            plays++;
        }
    }

    Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void menuMusicAndEffectsPlayOnlyWhileSwitchedOn() {
        phone = Phone.start(true);
        PuzzleCanvas canvas = phone.canvas;
        CountingSound music = new CountingSound(), enter = new CountingSound();
        // Set before the first question is answered, so the menu music that starts on reaching the
        // main menu is counted.
        canvas.sound.music[0] = music;
        canvas.sound.effectSounds[2] = enter;
        phone.press(Phone.FIRE, () -> canvas.screenId == 30);
        phone.toMenu();
        phone.waitFor(() -> music.plays == 1);
        phone.pressDown(2);
        phone.press(Phone.FIRE, () -> canvas.screenId == 5);
        phone.waitFor(() -> enter.plays == 1);
        // Fire on the first option turns sound off; after that, entering the new game screen adds
        // no play.
        phone.press(Phone.FIRE, () -> !canvas.soundOn);
        phone.press(Phone.BACK, () -> canvas.screenId == 2);
        phone.press(Phone.FIRE, () -> canvas.screenId == 8);
        phone.press(Phone.BACK, () -> canvas.screenId == 2);
        assertEquals(1, enter.plays);
    }
}
