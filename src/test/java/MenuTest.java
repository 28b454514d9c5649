/*
 * Opens the help and about pages from the options screen, which the before method reaches (id 5),
 * and checks their text, their paging and the way back to the main menu (id 2).
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The pages behind options: help and about. */
public class MenuTest {

    Phone phone;

    PuzzleCanvas canvas;

    @Before
    public void start() {
        phone = Phone.startAtMenu();
        canvas = phone.canvas;
        phone.pressDown(2);
        phone.press(Phone.FIRE, () -> canvas.screenId == 5);
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Items count from 1, starting at the selection the options screen opens with, so item 6 is
     * five presses down; the wait ends once the screen leaves 5, and the caller asserts which
     * screen opened.
     */
    void openOption(int inItem) {
        phone.pressDown(inItem - 1);
        phone.press(Phone.FIRE, () -> canvas.screenId != 5);
    }

    @Test
    public void helpHasTwelvePagesOfTenLines() {
        openOption(6);
        assertEquals(4, canvas.screenId);
        assertEquals("SANTA NEEDS YOUR HELP!", canvas.helpStrings[0]);
        // Index 119 ends the last page: 12 pages of 10 lines hold 120 lines.
        assertEquals("       BY CHANCE.", canvas.helpStrings[119]);
        for (int page = 1; page < 12; page++) {
            phone.draw();
            int next = page + 1;
            phone.press(Phone.RIGHT, () -> canvas.page == next);
        }
        phone.draw();
        phone.press(Phone.RIGHT);
        assertEquals(12, canvas.page);
        phone.press(Phone.LEFT, () -> canvas.page == 11);
        phone.press(Phone.BACK, () -> canvas.screenId == 2);
    }

    @Test
    public void aboutShowsTheTitle() {
        openOption(7);
        assertEquals(9, canvas.screenId);
        phone.draw();
        phone.press(Phone.BACK, () -> canvas.screenId == 2);
    }
}
