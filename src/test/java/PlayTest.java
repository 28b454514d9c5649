/*
 * Plays the game screen through Phone: choosing a difficulty, swaps that form a row, a column or a
 * diagonal, a swap that forms none, a swap of symbols that are not neighbours, finishing a level,
 * and pause. Most tests start from a calm easy board, write a known pattern with setBoard, act
 * with swap and then wait on canvas fields. The null check in stop covers a test that fails before
 * startAtMenu returns.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** New game, the moves on the board, level done, pause and continue. */
public class PlayTest {

    Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null)
            phone.stop();
    }

    @Test
    public void newGameChoosesDifficultyAndStartsLevelOne() {
        phone = Phone.startAtMenu();
        PuzzleCanvas canvas = phone.canvas;
        phone.press(Phone.FIRE, () -> canvas.screenId == 8);
        // Each right raises the difficulty by one; at 3 a further right changes nothing visible,
        // so the frame-waiting press is used and 3 must stay.
        phone.press(Phone.RIGHT, () -> canvas.difficulty == 2);
        phone.press(Phone.RIGHT, () -> canvas.difficulty == 3);
        phone.press(Phone.RIGHT);
        assertEquals(3, canvas.difficulty);
        phone.press(Phone.LEFT, () -> canvas.difficulty == 2);
        phone.press(Phone.FIRE, () -> canvas.screenId == 1);
        assertEquals(2, canvas.stageNumber);
        assertEquals(1, canvas.stageLevel);
        assertEquals(25, canvas.bubblesLeft);
        assertEquals(7, canvas.colorCount);
        phone.waitCalm();
        int time = canvas.timeLeft;
        phone.waitFor(() -> canvas.timeLeft < time);
    }

    @Test
    public void swapThatMakesARowClearsScoresAndRefills() {
        phone = Phone.startAtMenu();
        phone.newGame();
        PuzzleCanvas canvas = phone.canvas;
        // Type 4 goes to columns 0 and 1 of row 4 and to column 2 of row 5; swapping (2,5) with
        // (2,4) lifts the third 4 into row 4, a row of three.
        phone.setBoard(0, 4, 4, 1, 4, 4, 2, 5, 4);
        // Adding frameCount to timeLeft cancels the loss of one per frame, so the sum grows only
        // by what the clears give.
        int left = canvas.bubblesLeft, score = canvas.score, time = canvas.timeLeft + canvas.frameCount;
        phone.swap(2, 5, 2, 4);
        phone.waitFor(() -> canvas.bubblesLeft <= left - 3);
        assertTrue(canvas.score >= score + 30);
        // the bar loses one a frame and wins barMax / 60 a cleared symbol
        assertTrue(canvas.timeLeft + canvas.frameCount >= time + 3 * (canvas.barMax / 60) - 1);
        phone.waitCalm();
        for (int c = 0; c < 3; c++)
            assertTrue(phone.at(c, 4) > -1);
    }

    @Test
    public void linesInAColumnAndBothDiagonalsAreCleared() {
        phone = Phone.startAtMenu();
        phone.newGame();
        PuzzleCanvas canvas = phone.canvas;
        // three equal placed so that the swap (last four numbers) completes a column, a diagonal, the other diagonal
        int[][] cases = {{4, 0, 4, 4, 1, 4, 5, 2, 4, 5, 2, 4, 2}, {0, 0, 5, 1, 1, 5, 2, 3, 5, 2, 3, 2, 2},
                {5, 0, 4, 4, 1, 4, 3, 3, 4, 3, 3, 3, 2}};
        // Only the first nine numbers are placements. First case: 4s at (4,0), (4,1), (5,2), and
        // swapping (5,2) with (4,2) fills column 4; the second puts 5s on (0,0), (1,1) and moves
        // one to (2,2); the third moves a 4 to (3,2), in line with (4,1) and (5,0).
        for (int[] line : cases) {
            phone.setBoard(Arrays.copyOf(line, 9));
            int left = canvas.bubblesLeft;
            phone.swap(line[9], line[10], line[11], line[12]);
            phone.waitFor(() -> canvas.bubblesLeft <= left - 3);
        }
    }

    @Test
    public void swapWithoutALineSwapsBack() {
        phone = Phone.startAtMenu();
        phone.newGame();
        PuzzleCanvas canvas = phone.canvas;
        phone.setBoard(5, 4, 4, 5, 5, 4);
        int[][] board = phone.board();
        int score = canvas.score;
        // In row 2 the pattern runs 0, 1, 0, 1, 0, 1; swapping columns 2 and 3 gives 0, 1, 1, 0,
        // 0, 1 with no line, so the pair must move back and the score stay.
        phone.swap(2, 2, 3, 2);
        phone.waitFor(() -> canvas.moveBackCount > 0);
        phone.waitCalm();
        phone.assertBoard(board);
        assertEquals(score, canvas.score);
    }

    @Test
    public void swapWithASymbolThatIsNoNeighbourIsDropped() {
        phone = Phone.startAtMenu();
        phone.newGame();
        PuzzleCanvas canvas = phone.canvas;
        phone.setBoard(0, 0, 4, 1, 0, 4);
        int[][] board = phone.board();
        // Column 3, row 1 and column 2, row 3 are two rows apart, so the second fire only drops
        // the selection.
        phone.swap(3, 1, 2, 3);
        assertEquals(-1, canvas.selB);
        assertEquals(0, canvas.moveCount);
        assertEquals(0, canvas.moveBackCount);
        phone.assertBoard(board);
    }

    @Test
    public void levelDoneClearsTheBoardAndStartsTheNextWithTheScore() {
        phone = Phone.startAtMenu();
        phone.newGame();
        PuzzleCanvas canvas = phone.canvas;
        phone.setBoard(0, 4, 4, 1, 4, 4, 2, 5, 4);
        // With 3 left, the row of three from the earlier test finishes the level.
        canvas.bubblesLeft = 3;
        phone.swap(2, 5, 2, 4);
        // clearDelay is set to 17 before the board's symbols are scored, in the same frame
        phone.waitFor(() -> canvas.clearDelay > 0 && canvas.clearDelay < 17);
        int score = canvas.score;
        // At least the 3 cleared symbols plus the other 33 of the 36 places, at 10 each.
        assertTrue(score >= 30 + 33 * 10);
        phone.waitFor(() -> canvas.stageLevel == 2);
        assertEquals(30, canvas.bubblesLeft);
        assertTrue(canvas.timeLeft <= canvas.barMax / 2 - 2 * 20);
        assertTrue(canvas.score >= score);
        phone.draw();
    }

    @Test
    public void pauseOpensTheMenuAndContinueReturnsToTheSameGame() {
        phone = Phone.startAtMenu();
        phone.newGame();
        PuzzleCanvas canvas = phone.canvas;
        phone.waitFor(() -> canvas.calm);
        // Back pauses: the main menu shows with hasSavedGame set and the selection on 1, so a
        // single fire continues the game.
        phone.press(Phone.BACK, () -> canvas.screenId == 2);
        assertTrue(canvas.hasSavedGame);
        assertEquals(1, canvas.menuSelection);
        int[][] board = phone.board();
        int score = canvas.score, time = canvas.timeLeft;
        phone.draw();
        phone.press(Phone.FIRE, () -> canvas.screenId == 1);
        phone.assertBoard(board);
        assertEquals(score, canvas.score);
        assertTrue(canvas.timeLeft <= time && canvas.timeLeft >= time - 3);
    }
}
