import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.swing.JFrame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the viewer through its main and drives it with a real pointer; needs a display.
 */
class BumpTest {

    private static final String[] NAMES =
            {"text", "brick", "wood", "earth", "wave", "metal", "stone", "maze", "tile"};

    private static JFrame frame;
    private static Bump bump;
    private static Robot robot;

    @BeforeAll
    static void start() throws Exception {
        Bump.main(new String[0]);
        frame = (JFrame) Arrays.stream(Frame.getFrames())
                .filter(f -> "Bumpmap viewer".equals(f.getTitle())).findFirst().orElseThrow();
        bump = (Bump) frame.getContentPane().getComponent(0);
        robot = new Robot();
        robot.setAutoWaitForIdle(true);
        robot.waitForIdle();
        // The window is mapped after setVisible returns; until then its place on screen is not
        // the one main gave it, and pointer moves miss it.
        final long deadline = System.currentTimeMillis() + 5000;
        while (!frame.getLocationOnScreen().equals(frame.getLocation())
                && System.currentTimeMillis() < deadline) {
            robot.delay(50);
        }
    }

    /**
     * Move the pointer over the applet and give the render thread time to draw a frame.
     *
     * @param x applet x
     * @param y applet y
     */
    private static void moveTo(final int x, final int y) {
        final Point origin = bump.getLocationOnScreen();
        robot.mouseMove(origin.x + x, origin.y + y);
        robot.delay(300);
    }

    /**
     * The brightness of the shown pixel, from its red channel.
     *
     * @param x applet x
     * @param y applet y
     * @return 0 to 255
     */
    private static int shownRed(final int x, final int y) {
        final Point origin = bump.getLocationOnScreen();
        final BufferedImage shot =
                robot.createScreenCapture(new Rectangle(origin.x + x, origin.y + y, 1, 1));
        return (shot.getRGB(0, 0) >> 16) & 0xff;
    }

    /**
     * Press and release a mouse button where the pointer is.
     *
     * @param mask the button's down mask
     */
    private static void click(final int mask) {
        robot.mousePress(mask);
        robot.mouseRelease(mask);
    }

    /**
     * The name of the image the viewer has loaded.
     *
     * @return the name
     * @throws ReflectiveOperationException never, while Bump keeps its fields
     */
    private static String imageName() throws ReflectiveOperationException {
        final Field index = Bump.class.getDeclaredField("imageIndex");
        index.setAccessible(true);
        return NAMES[index.getInt(bump)];
    }

    @Test
    void mainShowsTheViewerFrame() {
        assertTrue(frame.isShowing());
        assertFalse(frame.isResizable());
        assertSame(bump, frame.getContentPane().getComponent(0));
        assertEquals(new Dimension(300, 340), bump.getSize());
    }

    @Test
    void theLightFollowsTheMouse() {
        moveTo(80, 120);
        assertTrue(shownRed(80, 120) > 200, "bright under the pointer");
        assertTrue(shownRed(280, 280) < 100, "dark far from it");

        moveTo(250, 200);
        assertTrue(shownRed(250, 200) > 200, "bright under the moved pointer");
        assertTrue(shownRed(80, 120) < 100, "dark where it was");
    }

    @Test
    void leftClickInThePanelChangesImage() throws ReflectiveOperationException {
        final PrintStream err = System.err;
        final ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
        try {
            moveTo(150, 320);
            final int start = Arrays.asList(NAMES).indexOf(imageName());
            // Nine clicks pass "tile" once, whatever the start, and end where they began.
            for (int i = 1; i <= NAMES.length; i++) {
                click(InputEvent.BUTTON1_DOWN_MASK);
                assertEquals(NAMES[(start + i) % NAMES.length], imageName());
            }

            click(InputEvent.BUTTON3_DOWN_MASK);
            assertEquals(NAMES[start], imageName());
            moveTo(150, 150);
            click(InputEvent.BUTTON1_DOWN_MASK);
            assertEquals(NAMES[start], imageName());
        } finally {
            System.setErr(err);
        }
        assertEquals("", errors.toString(), "no image failed to load");
    }
}
