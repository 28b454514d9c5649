/*
 * Ends games through Phone.gameOver with a chosen score and checks the ranking, the name entry and
 * the best-score table, whose row 0 the easy games of newGame fill. A score that ranks opens name
 * entry (12), and fire there shows the table (11); a score that does not rank goes back to the
 * main menu.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Game over, ranking, name entry and the high score table. */
public class ScoreTest {

    Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Reads a place of row 0 from letterGrid, the names as they are edited, not from bestNames.
     */
    static String name(PuzzleCanvas inCanvas, int inPlace) {
        return new String(inCanvas.letterGrid[0][inPlace]);
    }

    @Test
    public void gameOverWithATopScoreAsksForTheNameAndShowsTheTable() {
        phone = Phone.startAtMenu();
        PuzzleCanvas canvas = phone.canvas;
        phone.newGame();
        phone.gameOver(120);
        assertEquals(12, canvas.screenId);
        assertEquals(1, canvas.rowIndex);
        phone.draw();
        // UP turns the first letter from A to B, RIGHT moves to the second letter, and DOWN turns
        // that letter into a space; the other six letters stay A.
        phone.press(Phone.UP, () -> canvas.letterGrid[0][0][0] == 'B');
        phone.press(Phone.RIGHT, () -> canvas.letterIndex == 1);
        phone.press(Phone.DOWN, () -> canvas.letterGrid[0][0][1] == ' ');
        phone.press(Phone.FIRE, () -> canvas.screenId == 11);
        assertEquals("B AAAAAA", canvas.bestNames[0][0]);
        assertEquals(120, canvas.bestScores[0][0]);
        phone.press(Phone.BACK, () -> canvas.screenId == 2);
    }

    @Test
    public void newScoreTakesItsPlaceAndMovesTheLowerOnesDown() {
        phone = Phone.startAtMenu();
        PuzzleCanvas canvas = phone.canvas;
        canvas.bestScores[0] = new int[] {300, 200, 100};
        for (int i = 0; i < 3; i++)
            canvas.letterGrid[0][i] = ("PLACE " + (i + 1) + " ").toCharArray();
        // Each case holds the score, the expected place and the table after it. 150 beats only 100
        // and takes place 3; 250 then takes place 2, moving 200 to place 3 and dropping 150; 400
        // takes place 1 and drops 200.
        int[][] cases = {{150, 3, 300, 200, 150}, {250, 2, 300, 250, 200}, {400, 1, 400, 300, 250}};
        // Names move with their scores, and a newly won place gets the unedited AAAAAAAA.
        String[][] names = {{"PLACE 1 ", "PLACE 2 ", "AAAAAAAA"}, {"PLACE 1 ", "AAAAAAAA", "PLACE 2 "},
                {"AAAAAAAA", "PLACE 1 ", "AAAAAAAA"}};
        for (int i = 0; i < cases.length; i++) {
            phone.newGame();
            phone.gameOver(cases[i][0]);
            assertEquals(cases[i][1], canvas.rowIndex);
            phone.press(Phone.FIRE, () -> canvas.screenId == 11);
            assertArrayEquals(new int[] {cases[i][2], cases[i][3], cases[i][4]}, canvas.bestScores[0]);
            for (int place = 0; place < 3; place++)
                assertEquals(names[i][place], name(canvas, place));
            phone.press(Phone.BACK, () -> canvas.screenId == 2);
        }
        // not in the top three: back to the main menu, the table stays
        phone.newGame();
        phone.gameOver(240);
        assertEquals(2, canvas.screenId);
        assertArrayEquals(new int[] {400, 300, 250}, canvas.bestScores[0]);
    }

    @Test
    public void tableShowsTheStoredScoresPerDifficulty() throws Exception {
        phone = Phone.startAtMenu();
        phone.newGame();
        phone.gameOver(120);
        phone.press(Phone.FIRE, () -> phone.canvas.screenId == 11);
        phone.stop();
        phone = Phone.start(false);
        PuzzleCanvas canvas = phone.canvas;
        phone.toMenu();
        phone.pressDown(2);
        phone.press(Phone.FIRE, () -> canvas.screenId == 5);
        // Four down from the first option opens the table on page 0; pages 0 to 2 hold one
        // difficulty each, and places without a score show NO NAME.
        phone.pressDown(4);
        phone.press(Phone.FIRE, () -> canvas.screenId == 11);
        assertEquals(0, canvas.page);
        assertEquals("AAAAAAAA", canvas.bestNames[0][0]);
        assertEquals(120, canvas.bestScores[0][0]);
        assertEquals("NO NAME", canvas.bestNames[0][1]);
        phone.draw();
        phone.press(Phone.RIGHT, () -> canvas.page == 1);
        phone.press(Phone.RIGHT, () -> canvas.page == 2);
        phone.press(Phone.RIGHT);
        assertEquals(2, canvas.page);
        assertEquals("NO NAME", canvas.bestNames[2][0]);
        phone.draw();
        phone.press(Phone.LEFT, () -> canvas.page == 1);
    }
}
