/*
 * Plays single questions of the ten-question trip (row 3) and checks points, lives, the 15-second
 * timeout, the hint and double helpers, scrolling the question text and the pause banner (state
 * 4). The clock fields aimTime, fireTime, recoilTime, hintTime and doubleTime read -1 when idle.
 * The cursor sits on 3 for the answers: LEFT moves it to 2 (the text window), 1 (the double) and 0
 * (the hint).
 */
package Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class PlayTest {
    @Test
    public void aRightAnswerScoresAndAWrongOneCostsALife() {
        Phone phone = new Phone();
        phone.startTrip(3);
        int[] question = phone.question();
        // The right answer adds 100 and keeps all three lives.
        phone.answer(question[2]);
        assertEquals(question[2], phone.i("selectedIndex"));
        assertEquals(question[2], phone.i("correctIndex"));
        assertEquals(100, phone.i("score"));
        assertEquals(3, phone.i("lives"));
        // stageIndex 1 with recoilTime set means the next question is growing in.
        Phone.await("the next question grows in", () -> phone.i("stageIndex") == 1 && phone.l("recoilTime") != -1L);
        // A select during the grow-in is not taken as an answer: fireTime goes back to -1.
        phone.press(Phone.SELECT);
        assertEquals(-1L, phone.l("fireTime"));
        question = phone.question();
        // A wrong answer adds nothing and costs one life, from 3 to 2.
        phone.answer((question[2] + 1) % 4);
        assertEquals(100, phone.i("score"));
        assertEquals(2, phone.i("lives"));
    }

    @Test
    public void runningOutOfTimeCostsALifeAndShowsTheRightAnswer() {
        Phone phone = new Phone();
        phone.startTrip(3);
        int[] question = phone.question();
        long start = phone.l("aimTime");
        // With no key pressed, the question fires itself between 15000 and 15500 ms after aimTime.
        // It takes a life and moves the selection to the right answer.
        Phone.await("the time runs out", () -> phone.l("fireTime") != -1L);
        long took = phone.l("fireTime") - start;
        assertTrue("took " + took, took > 15000 && took < 15500);
        assertEquals(2, phone.i("lives"));
        assertEquals(question[2], phone.i("selectedIndex"));
        Phone.await("the next question grows in", () -> phone.l("recoilTime") != -1L);
        phone.press(Phone.SELECT);
        assertEquals(-1L, phone.l("fireTime"));
    }

    @Test
    public void theHintBlinksOneAnswerOnceAGame() {
        Phone phone = new Phone();
        phone.startTrip(3);
        phone.awaitQuestion();
        for (int k = 0; k != 3; k++)
            phone.press(Phone.LEFT);
        assertEquals(0, phone.i("cursor"));
        phone.press(Phone.SELECT);
        assertTrue(phone.l("hintTime") != -1L);
        assertTrue((Boolean) phone.get("hintUsed"));
        int choice = phone.i("hintChoice");
        assertTrue(choice >= 0 && choice <= 3);
        Phone.await("the hint ends", () -> phone.l("hintTime") == -1L);
        // After the hint the cursor is back on 3. RIGHT goes to 1, passing over the used hint at
        // 0.
        assertEquals(3, phone.i("cursor"));
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.i("cursor"));
    }

    @Test
    public void theDoubleBlinksTheRightAnswerOnceAGame() {
        Phone phone = new Phone();
        phone.startTrip(3);
        phone.awaitQuestion();
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        assertEquals(1, phone.i("cursor"));
        // its first roll is 25
        phone.set("rng", new Random(1));
        // With the seeded rng the double's pick is fixed. It blinks the right answer
        // (doubleChoice) and one other answer (doubleAnswer).
        phone.press(Phone.SELECT);
        assertTrue(phone.l("doubleTime") != -1L);
        assertEquals(phone.i("correctIndex"), phone.i("doubleChoice"));
        int other = phone.i("doubleAnswer");
        assertTrue(other >= 0 && other <= 3 && other != phone.i("correctIndex"));
        Phone.await("the double ends", () -> phone.l("doubleTime") == -1L);
        // With the double used, two LEFTs from 3 land on 0, passing over 1.
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        assertEquals(0, phone.i("cursor"));
    }

    @Test
    public void theQuestionWindowScrollsItsText() {
        Phone phone = new Phone();
        phone.startTrip(3);
        phone.awaitQuestion();
        StringBuilder text = new StringBuilder();
        for (int k = 0; k != 12; k++)
            text.append("Длинный вопрос ");
        // Replaces the cached page for pendingId, at width widthA, with twelve copies of a phrase
        // so the text overflows its window.
        phone.call(phone.canvas, "cacheTextPage", phone.get("pendingId"), phone.get("widthA"), text.toString());
        phone.press(Phone.LEFT);
        assertEquals(2, phone.i("cursor"));
        // The page must exceed the window by more than 11 so that one DOWN can move it a full 11.
        Phone.await("the long page is drawn", () -> phone.i("textContentHeight") > phone.i("textVisibleHeight") + 11);
        phone.press(Phone.DOWN);
        Phone.await("the text scrolls down", () -> phone.i("textScrollTarget") == -1 && phone.i("textScroll") == 11);
        phone.press(Phone.UP);
        Phone.await("the text scrolls up", () -> phone.i("textScrollTarget") == -1 && phone.i("textScroll") == 0);
        // Scrolling the text with DOWN and UP leaves the answer selection at 0.
        assertEquals(0, phone.i("selectedIndex"));
    }

    @Test
    public void thePauseBannerResumesTheClockOrLeavesAndANewGameStartsItsOwn() {
        Phone phone = new Phone();
        phone.startTrip(3);
        phone.awaitQuestion();
        phone.press(Phone.POUND);
        // Measures how far into the question the clock was when the banner opened. After 1500 ms
        // on the banner the gap has grown by under 300 ms, so the question's time does not run
        // while paused.
        long paused = phone.l("gameTime") - phone.l("aimTime");
        phone.toState(4);
        phone.waitGame(1500);
        phone.press(Phone.SELECT);
        phone.toState(3);
        long resumed = phone.l("gameTime") - phone.l("aimTime");
        assertTrue(paused + " then " + resumed, resumed - paused < 300);
        phone.press(Phone.POUND);
        phone.toState(4);
        phone.waitGame(1100);
        // The banner's second row leaves to the title. A new trip then starts with aimTime at -1
        // and three lives.
        phone.press(Phone.DOWN);
        phone.waitGame(350);
        phone.press(Phone.SELECT);
        phone.toState(0);
        phone.startTrip(3);
        assertEquals(-1L, phone.l("aimTime"));
        assertEquals(3, phone.i("lives"));
    }
}
