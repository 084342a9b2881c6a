package Taxi;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Taxi_2 in MicroEmulator without a window (RMS in memory), presses its keys through the
 * emulator and reads the canvas, whose classes come from the MIDlet class loader, by reflection.
 * Each new Phone destroys the MIDlet of the one before.
 */
final class Phone {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SELECT = 53, POUND = 35;
    final Object canvas;
    final MIDletAccess midlet;
    private long answered = -1L;

    /** Starts the MIDlet, with any more emulator arguments before its class name. */
    Phone(String... more) {
        MIDletAccess before = MIDletBridge.getMIDletAccess();
        String[] args = new String[more.length + 3];
        args[0] = "--rms";
        args[1] = "memory";
        System.arraycopy(more, 0, args, 2, more.length);
        args[args.length - 1] = "Taxi.Taxi_2";
        Headless.main(args);
        await("the MIDlet shows its canvas", () -> MIDletBridge.getMIDletAccess() != before
                && MIDletBridge.getMIDletAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null);
        midlet = MIDletBridge.getMIDletAccess();
        canvas = current();
        // the title takes a move once its first cursor slide time has passed
        await("the title takes keys", () -> l("gameTime") > 400);
    }

    DisplayAccess display() {
        return midlet.getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    /** Presses a key once the last one is used, and waits until the game has read it. */
    void press(int key) {
        await("the key buffer is free", () -> i("keyFlags") == 0);
        display().keyPressed(key);
        display().keyReleased(key);
        // events run in turn, so this runs once the key has reached the canvas
        AtomicBoolean delivered = new AtomicBoolean();
        display().getDisplay().callSerially(() -> delivered.set(true));
        await("the key reaches the canvas", delivered::get);
        await("the key is read", () -> i("keyFlags") == 0);
    }

    /** From the title: the start row, the intro page, then row `row` of the trip list, into play. */
    void startTrip(int row) {
        press(SELECT);
        toState(1);
        settle();
        press(POUND);
        toState(2);
        settle();
        for (int k = 0; k != row; k++)
            press(DOWN);
        press(SELECT);
        toState(3);
    }

    /**
     * Waits until the question's clock takes answers: it started after the last answer, whose clock
     * stays set while the next question grows in.
     */
    void awaitQuestion() {
        await("the question takes answers", () -> l("aimTime") > answered && l("fireTime") == -1L
                && l("recoilTime") == -1L && l("gameTime") - l("aimTime") > 1000L);
    }

    /** Picks answer `index` of the question that takes answers and selects it. */
    void answer(int index) {
        awaitQuestion();
        while (i("selectedIndex") < index)
            press(DOWN);
        press(SELECT);
        await("the answer is taken", () -> l("fireTime") != -1L);
        answered = l("fireTime");
    }

    /** The stageTable row of the question on screen, once it takes answers. */
    int[] question() {
        awaitQuestion();
        return ((int[][]) get("stageTable"))[((int[]) get("stageOrder"))[i("stageIndex")]];
    }

    /** Waits for ms of game time. */
    void waitGame(long ms) {
        long from = l("gameTime");
        await("game time passes", () -> l("gameTime") - from > ms);
    }

    /** Waits until the screen has been up long enough to take select. */
    void settle() {
        await("the screen settles", () -> l("gameTime") - l("stateStart") > 1100);
    }

    void toState(int state) {
        await("screen state " + state, () -> i("screenState") == state);
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    Object get(String name) {
        return get(canvas, name);
    }

    int i(String name) {
        return ((Number) get(name)).intValue();
    }

    long l(String name) {
        return ((Number) get(name)).longValue();
    }

    void set(String name, Object value) {
        try {
            field(canvas.getClass(), name).set(canvas, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method of target, or a static one of the MIDlet's class named by a String. */
    Object call(Object target, String name, Object... args) {
        try {
            boolean named = target instanceof String;
            Class c = named ? canvas.getClass().getClassLoader().loadClass("Taxi." + target) : target.getClass();
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(named ? null : target, args);
                }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
