/*
 * Checks the title screen of a fresh Phone: its labels and loaded sprites and images, the game
 * clock, how far the cursor moves, and what each of the four rows opens. The scores row leads to
 * state 7, help to state 8, and exit ends the MIDlet. A host pause and resume leaves the title
 * working.
 */
package Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    @Test
    public void startShowsTheTitleMenuWithTextsAndSprites() {
        Phone phone = new Phone();
        assertEquals("Taxi.TaxiCanvas", phone.canvas.getClass().getName());
        assertEquals(0, phone.i("screenState"));
        assertEquals("Начать игру", phone.get("startLabel"));
        assertEquals("Рекорды", phone.get("scoresLabel"));
        assertEquals("Помощь", phone.get("helpLabel"));
        assertEquals("Выход", phone.get("exitLabel"));
        // The sprite objects come from the MIDlet class loader, so their fields are also read
        // through Phone.get.
        Object[] sprites = (Object[]) phone.get("sprites");
        assertEquals(225, sprites.length);
        assertEquals(9, phone.i("lineHeight"));
        assertEquals(100, Phone.get(sprites[12], "width"));
        assertNotNull(phone.get("backImage"));
        assertNotNull(Phone.get(phone.get("resourceLoader"), "image"));
        // The canvas is still current after 200 ms of game time.
        phone.waitGame(200);
        assertSame(phone.canvas, phone.current());
    }

    @Test
    public void theGameClockStartsFromZero() {
        Phone phone = new Phone();
        long time = phone.l("gameTime");
        // Phone has already waited for gameTime to pass 400. A value under 10000 shows the clock
        // counts from the game's start.
        assertTrue("game time " + time, time >= 0 && time < 10000);
    }

    @Test
    public void theCursorStopsAtTheEndsAndSelectSlidesToTheRowsScreen() {
        Phone phone = new Phone();
        // UP on row 0 leaves the cursor at 0. The 350 ms wait lets each cursor slide end before
        // the next move is taken.
        phone.press(Phone.UP);
        phone.waitGame(350);
        assertEquals(0, phone.i("menuCursor"));
        for (int k = 1; k != 5; k++) {
            phone.press(Phone.DOWN);
            phone.waitGame(350);
            // Four DOWNs give 1, 2, 3, 3: the cursor stops at row 3, the last of four rows.
            assertEquals(Math.min(k, 3), phone.i("menuCursor"));
        }
        phone.press(Phone.UP);
        phone.waitGame(350);
        // From row 3 two UPs reach row 1, the scores row. Select then starts the slide
        // (scrollStartTime set) while screenState is still 0, and the state reaches 7 later.
        phone.press(Phone.UP);
        assertEquals(1, phone.i("menuCursor"));
        phone.press(Phone.SELECT);
        assertTrue(phone.l("scrollStartTime") != -1L);
        assertEquals(0, phone.i("screenState"));
        phone.toState(7);
    }

    @Test
    public void aNewScoreTableHoldsEightEmptyEntriesAndSelectGoesBack() {
        Phone phone = new Phone();
        // No wait is needed here, because Phone.press returns only after the canvas has read DOWN,
        // so select acts on row 1.
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.toState(7);
        // With RMS in memory the table starts as eight "пусто"/0 pairs: names at even indexes,
        // scores at odd ones.
        Vector table = (Vector) phone.get("resultPairs");
        assertEquals(16, table.size());
        for (int k = 0; k != 8; k++) {
            assertEquals("пусто", table.elementAt(k * 2));
            assertEquals(0, table.elementAt(k * 2 + 1));
        }
        phone.settle();
        phone.press(Phone.SELECT);
        phone.toState(0);
    }

    @Test
    public void helpScrollsAndSelectGoesBack() {
        Phone phone = new Phone();
        // Two DOWNs reach row 2, the help page.
        phone.press(Phone.DOWN);
        phone.waitGame(350);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.toState(8);
        assertNotNull(phone.call(phone.canvas, "getPageImage", 30));
        Phone.await("the help page is drawn", () -> phone.i("listContentHeight") > phone.i("listViewHeight"));
        phone.press(Phone.DOWN);
        // listTarget is back to -1 once a slide ends. One DOWN settles the page at 11, and UP
        // brings it back to 0.
        Phone.await("the page scrolls down", () -> phone.i("listTarget") == -1 && phone.i("listScroll") == 11);
        phone.press(Phone.UP);
        Phone.await("the page scrolls up", () -> phone.i("listTarget") == -1 && phone.i("listScroll") == 0);
        phone.settle();
        phone.press(Phone.SELECT);
        phone.toState(0);
    }

    @Test
    public void theExitRowEndsTheMidlet() {
        Phone phone = new Phone();
        for (int k = 0; k != 3; k++) {
            phone.press(Phone.DOWN);
            phone.waitGame(350);
        }
        // The key goes straight to the display without Phone.press, so nothing waits for the
        // canvas to read it after the MIDlet ends.
        phone.display().keyPressed(Phone.SELECT);
        Phone.await("the MIDlet is destroyed", () -> MIDletBridge.getMIDletAccess() == null);
        assertNull(MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void theGameGoesOnAfterTheHostPausesIt() throws Exception {
        Phone phone = new Phone();
        // Calls pauseApp and then startApp as a host would. The canvas must stay current and still
        // move the cursor.
        phone.midlet.pauseApp();
        phone.midlet.startApp();
        phone.waitGame(300);
        assertSame(phone.canvas, phone.current());
        phone.press(Phone.DOWN);
        assertEquals(1, phone.i("menuCursor"));
    }
}
