import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The game on MicroEmulator's headless 240x320 device, in this JVM, as a user starts it: the
 * MIDlet GloftSOFD is loaded by the emulator's MIDlet class loader from target/classes. The game's
 * own loop is paused once it has started, and each frame is then one paint of the canvas. The
 * game's classes live in that loader, so their fields are reached by name.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static Common common;

    final MIDlet midlet;
    final Object canvas;
    final Graphics graphics;
    final Image screen = Image.createImage(240, 320);
    private Thread loop;

    private Phone(MIDlet midlet, Object canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        graphics = screen.getGraphics();
    }

    /** A fresh start of the MIDlet; the record store is emptied first unless keepSave. */
    static Phone start(boolean keepSave) throws Exception {
        if (common == null) {
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final FontManager fonts = new J2SEFontManager();
            common = new Common(new EmulatorContext() {
                private DeviceDisplay deviceDisplay;

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    if (deviceDisplay == null) {
                        deviceDisplay = new J2SEDeviceDisplay(this);
                    }
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public java.io.InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            });
            List args = new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                    "--appclasspath", "target/classes", "GloftSOFD", "--propertiesjad", "GloftSOFD.jad"}));
            common.initParams(args, null, J2SEDevice.class);
        }
        if (!keepSave) {
            common.getRecordStoreManager().deleteStores();
        }
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        common.initMIDlet(true);
        MIDlet midlet = null;
        Object canvas = null;
        for (int i = 0; i < 200 && canvas == null; i++) {
            Thread.sleep(20);
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != before && midlet.getClass().getName().equals("GloftSOFD")) {
                canvas = field(midlet.getClass(), "gameCanvas").get(null);
            }
        }
        Phone phone = new Phone(midlet, canvas);
        // Once the canvas is shown and has painted, the game's loop stops painting, as when the
        // phone pauses it.
        for (int i = 0; i < 200 && phone.screen() == 0; i++) {
            Thread.sleep(10);
        }
        phone.call("pauseRendering");
        // The loop's round under way may still ask for a paint; a round that begins paused asks
        // for none, so this waits until the loop has begun a new round.
        Object round = phone.get("lastFrameTime");
        for (int i = 0; i < 200 && round.equals(phone.get("lastFrameTime")); i++) {
            Thread.sleep(10);
        }
        // A paint the loop asked for may still run on the emulator's event thread, and it shares
        // the game's statics with the test's frames: a Runnable handed to callSerially runs after
        // every paint queued before it, so the test's frames begin once it has run.
        final boolean[] painted = new boolean[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                painted[0] = true;
            }
        });
        for (int i = 0; i < 200 && !painted[0]; i++) {
            Thread.sleep(10);
        }
        // The game's own thread, the one in GameCanvas.run, which awaitEnd waits for.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                    phone.loop = thread.getKey();
                }
            }
        }
        return phone;
    }

    Class type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    Object get(String field) throws Exception {
        return get("GameCanvas", field);
    }

    int num(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    Object get(String type, String field) throws Exception {
        return field(type(type), field).get(null);
    }

    void set(String type, String field, Object value) throws Exception {
        field(type(type), field).set(null, value);
    }

    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of an object of the game. */
    static Object of(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static int numOf(Object o, String name) throws Exception {
        return ((Number) of(o, name)).intValue();
    }

    Object call(String method, Object... args) throws Exception {
        return callOn(type("GameCanvas"), null, method, args);
    }

    static Object callOn(Class c, Object target, String method, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    int screen() throws Exception {
        return num("currentScreen");
    }

    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            callOn(canvas.getClass(), canvas, "paint", graphics);
        }
    }

    /** Frames until the game shows screen, failing after limit. */
    void until(int screen, int limit) throws Exception {
        for (int i = 0; i < limit && screen() != screen; i++) {
            frames(1);
        }
        if (screen() != screen) {
            throw new AssertionError("screen " + screen() + " after " + limit + " frames, not " + screen);
        }
    }

    /** One press: down for a frame, then up. */
    void press(int keyCode) throws Exception {
        down(keyCode);
        frames(1);
        up(keyCode);
        frames(1);
    }

    void down(int keyCode) throws Exception {
        callOn(canvas.getClass(), canvas, "keyPressed", Integer.valueOf(keyCode));
    }

    void up(int keyCode) throws Exception {
        callOn(canvas.getClass(), canvas, "keyReleased", Integer.valueOf(keyCode));
    }

    /** Boot, sound question answered with the left soft key, title: the main menu is showing. */
    Phone toMainMenu() throws Exception {
        until(23, 80);
        press(LEFT_SOFT);
        until(18, 5);
        press(FIRE);
        until(2, 5);
        return this;
    }

    /** From the main menu: new game, through the story and the map, into stage 0's play. */
    Phone toPlay() throws Exception {
        select(1);
        until(20, 5);
        press(LEFT_SOFT);
        until(19, 5);
        frames(40);
        press(FIRE);
        until(9, 5);
        frames(85);
        press(FIRE);
        until(8, 5);
        frames(2);
        return this;
    }

    /** Moves the menu cursor to the entry labelled label and activates it. */
    void select(int label) throws Exception {
        byte[] rows = ((byte[][]) get("menuLabels"))[num("currentMenu")];
        for (int i = 0; i < rows.length && rows[num("menuCursor")] != label; i++) {
            press(DOWN);
        }
        if (rows[num("menuCursor")] != label) {
            throw new AssertionError("no menu entry " + label);
        }
        press(FIRE);
    }

    Object player() throws Exception {
        return get("player");
    }

    /** Ends the MIDlet's thread the way the game's exit does, so the next start is alone. */
    void stop() throws Exception {
        set("GameCanvas", "currentScreen", Integer.valueOf(11));
        awaitEnd();
    }

    /**
     * Waits until the game's own thread has ended: the MIDlet destroyed, its save done, and the
     * emulator's launcher, which notifyDestroyed starts on that thread, started, so that the next
     * start is alone.
     */
    void awaitEnd() throws Exception {
        loop.join(5000);
    }
}
