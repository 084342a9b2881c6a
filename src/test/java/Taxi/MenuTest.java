package Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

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
        Object[] sprites = (Object[]) phone.get("sprites");
        assertEquals(225, sprites.length);
        assertEquals(9, phone.i("lineHeight"));
        assertEquals(100, Phone.get(sprites[12], "width"));
        assertNotNull(phone.get("backImage"));
        assertNotNull(Phone.get(phone.get("resourceLoader"), "image"));
        phone.waitGame(200);
        assertSame(phone.canvas, phone.current());
    }
}
