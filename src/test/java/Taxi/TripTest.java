/*
 * Follows the title's start row into the intro page (state 1) and the trip list (state 2),
 * checking how each scrolls. The last row chosen in the list must set up a fifteen-question game
 * with fresh lives, score and helpers.
 */
package Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TripTest {
    @Test
    public void theIntroPageScrollsAndPoundOpensTheTripList() {
        Phone phone = new Phone();
        phone.press(Phone.SELECT);
        phone.toState(1);
        assertNotNull(phone.call(phone.canvas, "getPageImage", 7));
        Phone.await("the intro page is drawn", () -> phone.i("sliderMax") > phone.i("sliderTrack")
                && phone.i("sliderTrack") > 0);
        phone.press(Phone.DOWN);
        // One DOWN settles the intro page at 27 once sliderTarget is back to -1, and UP returns it
        // to 0.
        Phone.await("the page scrolls down", () -> phone.i("sliderTarget") == -1 && phone.i("sliderPos") == 27);
        phone.press(Phone.UP);
        Phone.await("the page scrolls up", () -> phone.i("sliderTarget") == -1 && phone.i("sliderPos") == 0);
        phone.settle();
        phone.press(Phone.POUND);
        // POUND does not switch at once: the state is still 1 right after the key and reaches 2
        // later.
        assertEquals(1, phone.i("screenState"));
        phone.toState(2);
    }

    @Test
    public void theTripListScrollsToTheFocusAndStartsAGameOfItsLength() {
        Phone phone = new Phone();
        phone.press(Phone.SELECT);
        phone.toState(1);
        phone.settle();
        phone.press(Phone.POUND);
        phone.toState(2);
        // Entry [0][0] of menuTable is the list cursor.
        int[][] table = (int[][]) phone.get("menuTable");
        phone.press(Phone.UP);
        assertEquals(0, table[0][0]);
        // Ten DOWNs give 1 to 9 and then 9 again, so the list ends at row 9.
        for (int k = 1; k != 11; k++) {
            phone.press(Phone.DOWN);
            assertEquals(Math.min(k, 9), table[0][0]);
        }
        Phone.await("the list scrolls", () -> phone.i("stageScrollTarget") == -1);
        // Entries 7 and 8 of row 10 plus 5 give the bottom the list scrolls to. The scroll ends
        // with that bottom at the edge of the rows window.
        int bottom = table[10][7] + table[10][8] + 5;
        assertTrue(phone.i("stageScroll") > 0);
        assertEquals(bottom - phone.i("stageRowsHeight"), phone.i("stageScroll"));
        phone.settle();
        phone.press(Phone.SELECT);
        // Selecting row 9 stores 9 in [0][3].
        assertEquals(9, table[0][3]);
        phone.toState(3);
        int[] order = (int[]) phone.get("stageOrder");
        int[][] stages = (int[][]) phone.get("stageTable");
        // That trip has fifteen questions: seven at level 0, three at level 1 and five at level 2,
        // in that order.
        assertEquals(15, order.length);
        for (int k = 0; k != 15; k++)
            assertEquals(k < 7 ? 0 : k < 10 ? 1 : 2, stages[order[k]][1]);
        assertEquals(3, phone.i("lives"));
        assertEquals(0, phone.i("score"));
        assertFalse((Boolean) phone.get("hintUsed"));
        assertFalse((Boolean) phone.get("doubleUsed"));
    }
}
