import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet inside MicroEmulator (headless, its MIDlet class loader, memory record store),
 * presses keys on the current Canvas and reads the game's state by reflection.
 */
public final class GameDriver {
    /**
     * Negative key codes for soft keys, arrows and fire, as the emulated device delivers them.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static MIDlet midlet;
    /** What the game asked of the emulator: the last platformRequest, and whether it ended itself. */
    public static volatile String platformRequest;
    /**
     * Written on the game's thread through the proxy and read on the test thread, hence volatile.
     * Neither field is ever reset.
     */
    public static volatile boolean destroyed;

    /** Starts the game once per test JVM; later calls return the running game. */
    public static synchronized MIDlet start() {
        // Static, so every test class in one JVM shares the same game and its state.
        if (midlet == null) {
            Headless.main(new String[] {"--resizableDevice", "240", "320", "GameMidlet"});
            // Waits at most 200 x 50 ms = 10 s; if no MIDlet appears, midlet stays null and a
            // later call boots again.
            for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                sleep(50);
            }
            midlet = MIDletBridge.getCurrentMIDlet();
            final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
            // The proxy records platformRequest and notifyDestroyed instead of acting on them, and
            // forwards every other call to the real emulator.
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(GameDriver.class.getClassLoader(),
                    new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                        if (method.getName().equals("platformRequest")) {
                            platformRequest = (String) args[0];
                            // In MIDP, false tells the game it need not exit for the request to be
                            // served.
                            return false;
                        }
                        if (method.getName().equals("notifyDestroyed")) {
                            destroyed = true;
                            // Not forwarded, so the emulator keeps running for later tests.
                            return null;
                        }
                        return method.invoke(emulator, args);
                    }));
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
        // The key stays down long enough for the game loop to see it; the pause after the release
        // lets it react.
        sleep(120);
        // The release is skipped once the MIDlet has no context, as after a press that ends the
        // game.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            display().keyReleased(keyCode);
        }
        sleep(200);
    }

    public static void hold(int keyCode, long ms) {
        display().keyPressed(keyCode);
        sleep(ms);
        display().keyReleased(keyCode);
    }

    public static Class<?> type(String name) {
        try {
            // Game classes live in the MIDlet's class loader; loading through the test loader
            // would not give the classes the game is using.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // getDeclaredField sees only a class's own fields, so the lookup walks up; a subclass
        // field hides a superclass one of the same name.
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
            // A String target is a class name with a static field, so a String object's own fields
            // cannot be read this way.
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
                    // Matches by name and argument count only; among same-count overloads the
                    // first in declaration listing wins. Reflection unboxes but never narrows, so
                    // a short parameter needs a Short.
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

    /** Stops the game loop (its thread ends after the frame), so a test can call game code alone. */
    public static void freeze() {
        set(canvas(), "thread", null);
        // Lets the current frame finish before the test touches game state.
        sleep(300);
    }

    public static void resume() {
        call(canvas(), "startThread");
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
        // One last check, so a state reached just at the deadline still counts.
        return state() == wanted;
    }

    public static Object hero() {
        return get("GameCanvas", "hero");
    }

    public static int heroInt(String name) {
        return ((Number) get(hero(), name)).intValue();
    }

    public static short[] vars() {
        return (short[]) get(canvas(), "vars");
    }

    public static boolean inScript() {
        return (Boolean) get(canvas(), "inScript");
    }

    public static int battleState() {
        return ((Number) get("GameCanvas", "battleState")).intValue();
    }

    public static int money() {
        return ((Number) get("GameData", "money")).intValue();
    }

    /** How many of the item the party holds. */
    public static int count(int itemId) {
        // Cast to short because getItemCount takes a short and an Integer would not match.
        return ((Number) call("GameData", "getItemCount", (short) itemId)).intValue();
    }

    /** Confirms until the running script ends. */
    public static void finishScript() {
        // At most 60 presses, about 19 s; returns even if the script is still running.
        for (int i = 0; i < 60 && inScript(); i++) {
            press(FIRE);
        }
    }

    /** Title menu: new game, then confirms the opening until the player has control on map 6. */
    public static void newGame() {
        // The waitState results are ignored; a failed start shows in the caller's asserts.
        waitState(6, 30000);
        press(FIRE);
        waitState(7, 30000);
        // Lets the opening script start, so finishScript sees inScript set.
        sleep(500);
        finishScript();
    }

    /** Holds a direction until the hero stands on the tile (or the time is up). */
    public static void walk(int keyCode, int row, int col) {
        display().keyPressed(keyCode);
        long end = System.currentTimeMillis() + 8000;
        // Tile checked every 10 ms so the key is released as soon as the hero arrives; gives up
        // after 8 s.
        while (System.currentTimeMillis() < end && (heroInt("tileRow") != row || heroInt("tileCol") != col)) {
            sleep(10);
        }
        display().keyReleased(keyCode);
        sleep(200);
    }

    /** Waits until the battle state is reached. */
    public static boolean waitBattle(int wanted, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end && battleState() != wanted) {
            sleep(40);
        }
        return battleState() == wanted;
    }

    /** Whether a script step with the opcode is running. */
    public static boolean stepRunning(int opcode) {
        java.util.Vector<?> steps = (java.util.Vector<?>) get(canvas(), "runningSteps");
        for (int i = 0; i < steps.size(); i++) {
            short[] args = (short[]) get(steps.elementAt(i), "args");
            // Steps without args are skipped.
            if (args != null && args[1] == opcode) {
                return true;
            }
        }
        return false;
    }

    /** Confirms until a step with the opcode runs (dialog lines before it are read through). */
    public static boolean confirmUntil(int opcode) {
        for (int i = 0; i < 30 && !stepRunning(opcode); i++) {
            press(FIRE);
        }
        return stepRunning(opcode);
    }

    /** From the title menu: walks to the NPC, talks, and picks the choice's option. */
    public static void talkAndChoose(int option) {
        // Assumes the hero is on row 5 and can walk right to column 11.
        walk(RIGHT, 5, 11);
        press(FIRE);
        confirmUntil(1);
        // Lets the choice appear before the cursor moves.
        sleep(1500);
        // Option 0 is the first entry; each DOWN moves one further.
        for (int i = 0; i < option; i++) {
            press(DOWN);
        }
        press(FIRE);
    }
}
