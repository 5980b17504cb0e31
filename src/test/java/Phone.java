import java.lang.reflect.Field;
import java.util.ArrayList;

/** Test helper: MicroEmulator's headless device, so lcdui works inside the test JVM. */
final class Phone {
    /**
     * Set once the headless device is built, so later calls in the same JVM only make a new
     * engine.
     */
    private static boolean ready;

    static synchronized GameEngine engine() throws Exception {
        if (!ready) {
            org.microemu.app.Headless headless = new org.microemu.app.Headless();
            // The emulator sits in a private field of Headless, so reflection is the only way to
            // reach it.
            Field field = org.microemu.app.Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            ((org.microemu.app.Common) field.get(headless)).initParams(new ArrayList(),
                    new org.microemu.app.util.DeviceEntry("Default device", null,
                            "org/microemu/device/default/device.xml", true, false),
                    org.microemu.device.j2se.J2SEDevice.class);
            ready = true;
        }
        // A fixed seed makes each test's race the same on every run.
        GameEngine engine = new GameEngine();
        // The system property "seed" picks the seed, and 1 is used when it is not set.
        setField(engine, "random", new java.util.Random(Long.getLong("seed", 1)));
        return engine;
    }

    /** A new engine on the intro, after a press of key there: 5 starts a race, 0 a time trial. */
    static GameEngine start(int key) throws Exception {
        GameEngine engine = engine();
        press(engine, key);
        return engine;
    }

    /** A key pressed and let go, and the tick that acts on it. */
    static void press(GameEngine engine, int key) {
        engine.keyPressed(key);
        // The key is already up when the tick runs, so that tick must still act on the press.
        engine.keyReleased(key);
        engine.update();
    }

    /**
     * getDeclaredField finds only fields declared on the owner's own class, not on its
     * superclasses.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
