import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Fire on each extra: bomb 10, clock 11, go 12, joker 13, treasure chest 14. */
public class ExtrasTest {

    Phone phone;

    PuzzleCanvas canvas;

    @Before
    public void start() {
        phone = Phone.startAtMenu();
        phone.newGame();
        canvas = phone.canvas;
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** Puts the extra under the hand, in the middle of the board, and fires on it. */
    void fireOn(int inType) {
        phone.moveHand(2, 2);
        phone.setBoard(2, 2, inType, 5, 4, 4, 5, 5, 4);
        // The slot index is taken before fire, so the wait can see that slot no longer holding the
        // extra.
        int extra = phone.at(2, 2);
        phone.press(Phone.FIRE, () -> canvas.bubbleType[extra] != inType);
    }

    @Test
    public void bombClearsItsEightNeighbours() {
        int left = canvas.bubblesLeft, score = canvas.score;
        fireOn(10);
        // Nine is the bomb itself plus its eight neighbours; 90 points is 10 for each.
        phone.waitFor(() -> canvas.bubblesLeft <= left - 9);
        assertTrue(canvas.score >= score + 90);
    }

    @Test
    public void clockFillsTheTimeBar() {
        fireOn(11);
        // The margin of 5 allows for frames that ran down the bar after the clock filled it.
        assertTrue(canvas.timeLeft > canvas.barMax - 5);
    }

    @Test
    public void goClearsTheBoardAndTheLevelIsDone() {
        fireOn(12);
        assertTrue(canvas.clearDelay > 0);
        phone.waitFor(() -> canvas.stageLevel == 2);
    }

    @Test
    public void jokerMakesFireClearTheSymbolUnderTheHand() {
        fireOn(13);
        assertTrue(canvas.freezeTimer > 0);
        // the symbol that fell in may make a line: set a board with none
        phone.setBoard();
        int left = canvas.bubblesLeft;
        // With the joker on, one fire removes just the one symbol under the hand.
        phone.press(Phone.FIRE, () -> canvas.bubblesLeft == left - 1);
        assertEquals(-1, canvas.selB);
    }

    @Test
    public void treasureChestGivesClockGoOrJoker() {
        fireOn(14);
        assertTrue(canvas.timeLeft > canvas.barMax - 5 || canvas.clearDelay > 0 || canvas.freezeTimer > 0);
    }
}
