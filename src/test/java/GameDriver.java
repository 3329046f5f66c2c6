import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet inside MicroEmulator (headless, its MIDlet class loader, memory record store),
 * presses keys on the current Canvas and reads the game's state by reflection.
 */
public final class GameDriver {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static MIDlet midlet;

    /** Starts the game once per test JVM; later calls return the running game. */
    public static synchronized MIDlet start() {
        if (midlet == null) {
            Headless.main(new String[] {"--resizableDevice", "240", "320", "GameMidlet"});
            for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                sleep(50);
            }
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        sleep(120);
        display().keyReleased(keyCode);
        sleep(200);
    }

    public static void hold(int keyCode, long ms) {
        display().keyPressed(keyCode);
        sleep(ms);
        display().keyReleased(keyCode);
    }

    public static Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Reads a field: a static one of the named class, or one of the given object. */
    public static Object get(Object target, String name) {
        try {
            Class<?> c = target instanceof String ? type((String) target) : target.getClass();
            return field(c, name).get(target instanceof String ? null : target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            Class<?> c = target instanceof String ? type((String) target) : target.getClass();
            field(c, name).set(target instanceof String ? null : target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method by name (the first with that many arguments). */
    public static Object call(Object target, String name, Object... args) {
        try {
            Class<?> c = target instanceof String ? type((String) target) : target.getClass();
            for (Class<?> k = c; k != null; k = k.getSuperclass()) {
                for (Method m : k.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target instanceof String ? null : target, args);
                    }
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object canvas() {
        return get("GameCanvas", "instance");
    }

    public static int state() {
        return ((Number) get("GameCanvas", "state")).intValue();
    }

    /** Waits until the game reaches the state, or fails after the timeout. */
    public static boolean waitState(int wanted, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (state() == wanted) {
                return true;
            }
            sleep(40);
        }
        return state() == wanted;
    }
}
