/*
 * Calls font, page-loading, easing and score-table methods directly through Phone.call, with test
 * pages on the MIDlet class path, and checks their exact results. The cases cover page splitting,
 * glyph widths, line wrapping, easeValue's curve and where a new name goes in the score table.
 */
package Taxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class RulesTest {
    // the MIDlet's class path gains the test data
    final Phone phone = new Phone("--appclasspath", new File(getClass().getResource("/pages.txt").getFile()).getParent());
    /**
     * The canvas's resourceLoader is the object that measures and wraps text.
     */
    final Object font = phone.get("resourceLoader");

    @Test
    public void pagesSplitOnNumberedHeadersUntilOneIsNotANumber() {
        // loadStrings returns the page count. Page 3 of two is null, and loading a missing file
        // returns 0 and also drops the pages loaded before.
        assertEquals(2, phone.call("BitmapFont", "loadStrings", "/pages.txt"));
        assertEquals("Hi\n[x]", phone.call("BitmapFont", "getText", 1, false));
        assertEquals("[Yo\n", phone.call("BitmapFont", "getText", 2, false));
        assertNull(phone.call("BitmapFont", "getText", 3, false));
        assertEquals(0, phone.call("BitmapFont", "loadStrings", "/missing.txt"));
        assertNull(phone.call("BitmapFont", "getText", 1, false));
    }

    @Test
    public void widthsCountEachGlyphAndAGapWithUnknownCharactersAsTheFallback() {
        assertEquals(12, phone.call(font, "measureWidth", "аб"));
        assertEquals(17, phone.call(font, "measureWidth", "А 1"));
        // Z is measured with the fallback width.
        assertEquals(5, phone.call(font, "measureWidth", "Z"));
    }

    @Test
    public void wrappingBreaksAtSpacesAndNewlinesAndKeepsAnOverlongWordWhole() {
        // "аааа бббб" measures 53, so it fits in a width of 53 but breaks in 52, and the space at
        // the break is dropped.
        assertArrayEquals(new String[] { "аааа", "бббб" }, wrap("аааа бббб", 52));
        assertArrayEquals(new String[] { "аааа бббб" }, wrap("аааа бббб", 53));
        assertArrayEquals(new String[] { "а", "б" }, wrap("а\nб", 100));
        // A word wider than the limit keeps a line to itself rather than being cut, and empty text
        // gives no lines.
        assertArrayEquals(new String[] { "аааааааааа", "б" }, wrap("аааааааааа б", 20));
        assertEquals(0, wrap("", 10).length);
    }

    private String[] wrap(String text, int width) {
        return (String[]) phone.call(font, "wrapText", text, width);
    }

    @Test
    public void easingStartsAndEndsOnItsValuesAndFollowsItsPhases() {
        // Easing 0 to 600 over 1000 ms gives 0, 100, 500 and 600 at 0, 250, 750 and 1000 ms, and
        // stays 600 past the end (5000 ms).
        int[] expected = { 0, 100, 500, 600, 600 };
        int[] elapsed = { 0, 250, 750, 1000, 5000 };
        for (int k = 0; k != 5; k++)
            assertEquals(expected[k], phone.call(phone.canvas, "easeValue", 0L, 600L, 1000L, (long) elapsed[k], 20L));
        assertEquals(0, phone.call(phone.canvas, "easeValue", 600L, 0L, 1000L, 1000L, 20L));
    }

    @Test
    public void aNameGoesBeforeTheFirstLowerScoreAndAnEmptyOneGetsTheDefault() {
        // An empty name is stored under the default name. The second 300 goes after the first
        // because it only passes a strictly lower score. A score of 0 passes none of the empty 0
        // entries, so Г is left out and the fourth pair stays empty.
        enter(500, "");
        enter(300, "Б");
        enter(300, "В");
        enter(0, "Г");
        Vector table = (Vector) phone.call("ScoreStore", "load");
        assertEquals(16, table.size());
        assertEquals("\u0431\u0435\u0437 \u0438\u043c\u0435\u043d\u0438", table.elementAt(0));
        assertEquals(500, table.elementAt(1));
        assertEquals("Б", table.elementAt(2));
        assertEquals("В", table.elementAt(4));
        assertEquals(300, table.elementAt(5));
        assertEquals("пусто", table.elementAt(6));
    }

    private void enter(int score, String name) {
        phone.set("score", score);
        // The box holds the name as typed. commandAction is called straight on the canvas with its
        // own okCommand.
        TextBox box = new TextBox("", name, 8, 0);
        phone.call(phone.canvas, "commandAction", phone.get("okCommand"), box);
    }
}
