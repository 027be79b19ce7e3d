// Stand-in for the maker's in-game promotion and external-link service, which is not rebuilt.
// It answers as a phone without that service: never enabled, nothing pending, nothing answered.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class Dialog {

    /** Nothing to set up: there is no service to connect to. */
    static void show(MIDlet midlet, Canvas canvas, int width, int height) {
    }

    static boolean isEnabled() {
        return false;
    }

    static boolean isAnswered() {
        return false;
    }

    static boolean hasPending() {
        return false;
    }

    /** No service page exists to open. */
    static void open(String url, int mode) {
    }

    /** The service draws no page of its own. */
    static void paint(Graphics g) {
    }

    /** With no page open every key finishes at once, so the caller returns to its menu. */
    static boolean choose(int key) {
        return true;
    }

    static void drawIcon(Graphics g, Image icon, int x, int y, int anchor) {
        if (icon != null) {
            g.drawImage(icon, x, y, anchor);
        }
    }
}
