package Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class EndTest {
    @Test
    public void everyQuestionHasItsTextAndFourAnswers() {
        Phone phone = new Phone();
        for (int[] row : (int[][]) phone.get("stageTable"))
            for (int page = row[0]; page <= row[0] + 4000; page += 1000)
                assertNotNull("page " + page, phone.call("BitmapFont", "getText", page, false));
    }

    @Test
    public void aGamePlayedToItsLastQuestionEndsOnTheScorePanel() {
        Phone phone = new Phone();
        phone.startTrip(3);
        assertEquals(10, ((int[]) phone.get("stageOrder")).length);
        int score = 0;
        for (int k = 0; k != 10; k++) {
            int[] question = phone.question();
            phone.answer(question[2]);
            score += new int[] { 100, 250, 1000 }[question[1]];
            assertEquals(score, phone.i("score"));
        }
        phone.toState(6);
        assertEquals(3, phone.i("lives"));
        assertEquals(4000, score);
    }
}
