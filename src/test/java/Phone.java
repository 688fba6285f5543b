import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Test helper: runs the MIDlet in MicroEmulator (headless) as the phone does, from the built classes
 * in a class loader of its own, presses its keys, reads its fields and what the phone's screen shows.
 */
final class Phone
{
    /**
     * Key codes passed straight to keyPressed. The joystick ones are negative, and STAR and POUND
     * are the keys' characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = '*', POUND = '#';

    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet as the phone does after a restart; its record stores stay. */
    static Phone start() {
        // "--rms file" keeps record stores on disk, under the folder startAtMenu deletes, so a
        // plain start() sees earlier saves. The MIDlet is loaded from target/classes in a class
        // loader of its own.
        Headless.main(new String[] {"--rms", "file", "--appclasspath", new File("target/classes").getAbsolutePath(), "TitansOfTheTrack"});
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the MIDlet on a phone with no saved data, and goes to its main menu. */
    static Phone startAtMenu() {
        // Deleting before start() leaves empty record stores.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        Phone phone = start();
        phone.toMenu();
        return phone;
    }

    /** From the start, answers No(#) to the sound question and leaves the intro for the main menu. */
    void toMenu() {
        awaitState(101);
        press(POUND);
        press(FIRE);
        awaitState(2);
    }

    private static void delete(File f) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Failed deletes are ignored.
        File[] children = f.listFiles();
        if (children != null)
            for (int i = 0; i < children.length; i++) delete(children[i]);
        f.delete();
    }

    boolean running() {
        return MIDletBridge.getMIDletContext(midlet) != null;
    }

    void stop() {
        // The guard lets @After run even when the test already ended the MIDlet.
        if (running()) midlet.notifyDestroyed();
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Object current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, then gives the game a few frames. */
    void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        // Tests assert right after a press, so the pause must cover at least one repaint.
        pause(250);
    }

    void release(int key) {
        display().keyReleased(key);
    }

    void command(Command command, Displayable displayable) {
        display().commandAction(command, displayable);
        pause(250);
    }

    int state() {
        // The null instance means state is read as a static field of the MIDlet class.
        return ((Integer) field(midlet.getClass(), null, "state")).intValue();
    }

    /** The value of a dotted path of fields from the MIDlet, such as "mainCanvas.scores". */
    Object get(String path) {
        Object o = midlet;
        String[] names = path.split("\\.");
        // Each name is looked up on the runtime class of the object before it, superclasses
        // included. A null partway gives a NullPointerException, not an AssertionError.
        for (int i = 0; i < names.length; i++) o = field(o.getClass(), o, names[i]);
        return o;
    }

    int getInt(String path) {
        return ((Integer) get(path)).intValue();
    }

    void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        Object o = dot < 0 ? midlet : get(path.substring(0, dot));
        try {
            Field f = declared(o.getClass(), path.substring(dot + 1));
            // An Integer is unboxed into an int field, so set(path, Integer.valueOf(1)) works for
            // primitives.
            f.set(o, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the game's own code, such as call("mainCanvas", "saveScores"). */
    Object call(String path, String method, Object... args) {
        Object o = path.length() == 0 ? midlet : get(path);
        // The first method with the name and argument count wins, subclass first, so overloads
        // with the same count are not told apart.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(o, args);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
        throw new AssertionError("no method " + method);
    }

    /** A static method of one of the game's classes, as that MIDlet loaded it. */
    Object callStatic(String className, String method) {
        try {
            // The class is loaded through the MIDlet's own loader. The test's loader would give a
            // different class with its own statics.
            Method m = midlet.getClass().getClassLoader().loadClass(className).getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field declared(Class c, String name) throws NoSuchFieldException {
        // Superclasses are searched so inherited and private fields are found.
        for (; c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {}
        throw new NoSuchFieldException(name);
    }

    private static Object field(Class c, Object o, String name) {
        try {
            return declared(c, name).get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void await(String what, long ms, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the clock, so one that holds at the deadline still
        // passes. Checks are 20 ms apart.
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            pause(20);
        }
    }

    private static boolean holds(Callable<Boolean> condition) {
        try {
            return condition.call().booleanValue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void awaitState(final int state) {
        // The message reads state() once, so it shows the state when the wait began.
        await("state " + state + " (now " + state() + ")", 10000, () -> state() == state);
        pause(250);
    }

    /** From player selection, picks the rider there and the track, and waits for the race to run. */
    void chooseTrack(int track) {
        press(POUND);
        for (int i = 0; i < track; i++) press(RIGHT);
        press(FIRE);
        awaitRace();
    }

    void awaitRace() {
        await("the race", 5000, () -> current() == get("trackCanvas") && getInt("trackCanvas.state") == 0);
    }

    /** Rides, releasing LEFT and RIGHT in turn while the rider is below the speed, until the race has the phase. */
    void ride(int speed, int phase, long ms) {
        ride(speed, () -> getInt("trackCanvas.phase") == phase, ms);
    }

    void ride(int speed, Callable<Boolean> until, long ms) {
        int key = LEFT;
        long end = System.currentTimeMillis() + ms;
        while (!holds(until)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the race went on");
            // Only the rider at playerIndex is checked, and a key is released only while that
            // rider is below the speed.
            if (((int[]) get("trackCanvas.pedalSpeed"))[getInt("trackCanvas.playerIndex")] < speed) {
                release(key);
                key = key == LEFT ? RIGHT : LEFT;
            }
            pause(100);
        }
    }

    /** The phone screen's pixel at x, y as 0xRRGGBB. */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen().getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so comparisons use 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    private Image screen() {
        try {
            Object display = DeviceFactory.getDevice().getDeviceDisplay();
            EmulatorContext context = (EmulatorContext) declared(display.getClass(), "context").get(display);
            return context.getDisplayComponent().getDisplayImage();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Whether the screen's band of one text line at y shows, pixel for pixel, just the given texts
     * from the first one's left to the last one's right, each drawn at its x with the game's bitmap
     * font (fontRegular or fontBold) and the anchor. Waits up to two seconds for the game to paint it.
     */
    boolean shows(String font, int y, int anchor, Object... xAndText) {
        // A black 128 x 12 band, one text line of the screen's width, so only the font's white
        // pixels count.
        Image expected = Image.createImage(128, 12);
        Graphics g = expected.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 12);
        for (int i = 0; i < xAndText.length; i += 2)
            call(font, "drawString", g, xAndText[i + 1], xAndText[i], Integer.valueOf(0), Integer.valueOf(anchor));
        int[] want = new int[128 * 12];
        int[] have = new int[128 * 12];
        expected.getRGB(want, 0, 128, 0, 0, 128, 12);
        int[] span = span(want);
        int left = span[0], right = span[1];
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; pause(50)) {
            screen().getRGB(have, 0, 128, 0, y, 128, 12);
            int i = 0;
            // Only columns within 2 pixels of the expected span are compared, as white or not
            // white. For example, text from x 40 to 88 checks x 38 to 90.
            while (i < want.length && (i % 128 < left - 2 || i % 128 > right + 2
                                       || ((want[i] & 0xffffff) == 0xffffff) == ((have[i] & 0xffffff) == 0xffffff))) i++;
            // When nothing is drawn, left > right, so an empty text never matches.
            if (i == want.length) return left <= right;
        }
        return false;
    }

    /** The leftmost and rightmost x of the text (white) in the screen's band of one text line at y. */
    int[] textSpan(int y) {
        int[] have = new int[128 * 12];
        screen().getRGB(have, 0, 128, 0, y, 128, 12);
        return span(have);
    }

    /** The leftmost and rightmost x of the white pixels in a band 128 wide; 128 and -1 if none. */
    private static int[] span(int[] band) {
        // 128 and -1 make left > right for a band with no white pixel.
        int[] span = {128, -1};
        for (int i = 0; i < band.length; i++)
            if ((band[i] & 0xffffff) == 0xffffff) {
                span[0] = Math.min(span[0], i % 128);
                span[1] = Math.max(span[1], i % 128);
            }
        return span;
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {}
    }
}
