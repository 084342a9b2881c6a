/*
 * Drives whole trips to their two endings through Phone, reading canvas fields by reflection. One
 * check requires a text page for every question, one plays ten right answers to the win screen
 * (state 6) and the name box, and one spends all lives to reach the game-over panel (state 5).
 * Both games end back on the title canvas (state 0).
 */
package Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class EndTest {
    @Test
    public void everyQuestionHasItsTextAndFourAnswers() {
        Phone phone = new Phone();
        // The pages run from row[0] to row[0]+4000 in steps of 1000, five per row: the question
        // text and its four answers.
        for (int[] row : (int[][]) phone.get("stageTable"))
            for (int page = row[0]; page <= row[0] + 4000; page += 1000)
                assertNotNull("page " + page, phone.call("BitmapFont", "getText", page, false));
    }

    @Test
    public void finishingWithLivesSavesTheNameInTheTableThenTheTitleShows() {
        Phone phone = new Phone();
        phone.startTrip(3);
        assertEquals(10, ((int[]) phone.get("stageOrder")).length);
        int score = 0;
        // Trip row 3 gives ten questions. question[2] is the right answer, and question[1] is a
        // level from 0 to 2 that picks 100, 250 or 1000 points.
        for (int k = 0; k != 10; k++) {
            int[] question = phone.question();
            phone.answer(question[2]);
            score += new int[] { 100, 250, 1000 }[question[1]];
            assertEquals(score, phone.i("score"));
        }
        assertEquals(4000, score);
        // Lives are still 3 on the win screen because every answer was right.
        phone.toState(6);
        assertEquals(3, phone.i("lives"));
        assertNotNull(phone.call(phone.canvas, "getPageImage", 23));
        // Select is only taken once the screen has been up for more than 1100 ms of game time.
        phone.settle();
        phone.press(Phone.SELECT);
        Phone.await("the name box shows", () -> phone.current() instanceof TextBox);
        // The title state returns while the name box is still the current displayable.
        phone.toState(0);
        TextBox box = (TextBox) phone.current();
        box.setString("Таксист");
        // The OK command goes through the display, as a real key press would.
        phone.display().commandAction((Command) phone.get("okCommand"), box);
        Phone.await("the title shows again", () -> phone.current() == phone.canvas);
        // The stored table is a flat Vector of eight name/score pairs. The new entry takes the top
        // pair and the other pairs stay empty.
        Vector table = (Vector) phone.call("ScoreStore", "load");
        assertEquals("Таксист", table.elementAt(0));
        assertEquals(4000, table.elementAt(1));
        assertEquals("пусто", table.elementAt(2));
        assertEquals(16, table.size());
        // the next game's first question waits for the opening fade
        phone.startTrip(3);
        assertEquals(-1L, phone.l("recoilTime"));
        assertEquals(-1L, phone.l("aimTime"));
    }

    @Test
    public void losingTheLastLifeShowsTheGameOverPanelThenTheTitle() {
        Phone phone = new Phone();
        phone.startTrip(3);
        // (question[2] + 1) % 4 is never the right answer (3 gives 0, 1 gives 2), so three wrong
        // answers take lives from 3 to 0 on stageIndex 2.
        for (int k = 0; k != 3; k++) {
            int[] question = phone.question();
            phone.answer((question[2] + 1) % 4);
        }
        phone.toState(5);
        assertEquals(0, phone.i("lives"));
        assertEquals(2, phone.i("stageIndex"));
        assertNotNull(phone.call(phone.canvas, "getPageImage", 27));
        phone.settle();
        // Select on the settled game-over panel returns to the title canvas.
        phone.press(Phone.SELECT);
        phone.toState(0);
        assertSame(phone.canvas, phone.current());
    }
}
