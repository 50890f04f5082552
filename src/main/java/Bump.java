/*
 * Renders a 300 by 300 bump-mapped texture lit by a point light that follows the mouse, with a
 * 40-pixel panel underneath for switching to the next image. init wires the listeners, wraps a
 * shared pixel array in an animated MemoryImageSource and calls loadImage. loadImage turns the
 * "b_" image into grayscale heights, then per-pixel unit normals, and loads the colour texture.
 * The render thread then shades each pixel from the normals and texture into that array, pushes it
 * with newPixels and paints it with a HUD. mousePressed and the render block share the applet's
 * lock, so a reload never overlaps a frame.
 */
import font.BitmapFont;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

import javax.imageio.ImageIO;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class Bump
        extends JApplet implements KeyListener, MouseListener, MouseMotionListener, Runnable {

    private Image backBuffer;
    private Graphics2D backBufferGraphics;
    private Thread thread;
    /**
     * Shared output buffer of 300*300 ARGB ints that the MemoryImageSource displays; loadImage
     * also uses it briefly as the height map before the render loop overwrites it with shaded
     * colours.
     */
    private int[] pixels;
    /**
     * Colour texture read by the render loop; it holds the bump image only briefly inside
     * loadImage.
     */
    private int[] texturePixels;
    private MemoryImageSource imageSource;
    private Image displayImage;
    /**
     * Unit surface normal per pixel, split into three parallel arrays indexed y * 300 + x.
     */
    private float[] normalX;
    private float[] normalY;
    private float[] normalZ;
    private int frameCount;
    private int mouseX;
    private int mouseY;
    private BitmapFont hud;
    private int renderTime;
    private int imageIndex;
    private final String[] imageNames =
            {"text", "brick", "wood", "earth", "wave", "metal", "stone", "maze", "tile"};
    /**
     * Raised only while mousePressed holds the lock.
     */
    private boolean changing;

    @Override
    public void init() {
        // Height 340 is the 300-pixel image plus the 40-pixel panel.
        setSize(300, 340);
        setPreferredSize(new Dimension(300, 340));


        // Add all event listeners
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
        setFocusable(true);

        hud = new BitmapFont();

        // Load textures
        imageIndex = 0;
        try {
            final String name = imageNames[imageIndex];
            final BufferedImage image = ImageIO.read(getClass().getResource("b_" + name));

            // Width and height of -1 grab the whole image, and forceRGB true yields default-model
            // ARGB ints.
            final PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
            grabber.grabPixels();
            pixels = (int[]) grabber.getPixels();

            // The source wraps the pixels array with a scan width of 300, so later writes into
            // that same array appear once newPixels is called; setAnimated(true) is what lets
            // newPixels notify the display image.
            imageSource = new MemoryImageSource(300, 300, pixels, 0, 300);
            imageSource.setAnimated(true);
            imageSource.setFullBufferUpdates(true);
            displayImage = createImage(imageSource);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        loadImage();

        // Initialise thread
        thread = new Thread(this);

        // Start the thread
        thread.start();
    }

    /**
     * Load the textures and the bumpmaps.
     */
    private void loadImage() {
        try {
            // Get the image
            BufferedImage textureImage;
            final String name = imageNames[imageIndex];

            textureImage = ImageIO.read(getClass().getResource("b_" + name));

            PixelGrabber grabber = new PixelGrabber(textureImage, 0, 0, -1, -1, true);
            grabber.grabPixels();
            texturePixels = (int[]) grabber.getPixels();
            // Copies element by element instead of reassigning, so the MemoryImageSource keeps
            // showing the same array; the image must hold at least 300*300 pixels.
            for (int i = 0; i < 300 * 300; ++i) {
                pixels[i] = texturePixels[i];
            }

            textureImage = ImageIO.read(getClass().getResource(name));

            grabber = new PixelGrabber(textureImage, 0, 0, -1, -1, true);
            grabber.grabPixels();
            texturePixels = (int[]) grabber.getPixels();

        } catch (final Exception e) {
            e.printStackTrace();
        }

        // Generate the normals
        for (int i = 0; i < 300 * 300; ++i) {
            // Convert to grayscale in place
            final int grayscale =
                    (((((pixels[i] >> 16) & 0xff) + ((pixels[i] >> 8) & 0xff))
                            >> 1) + (pixels[i] & 0xff))
                            >> 1;
            // Averages red and green, then averages that with blue, so blue weighs half. Example:
            // r=200, g=100, b=50 gives ((150) + 50) >> 1 = 100.
            pixels[i] = (0xff << 24) | (grayscale << 16) | (grayscale << 8)
                    | grayscale;
        }

        // New arrays on each reload; the render loop only reads them under the lock, so it never
        // mixes old and new normals.
        normalX = new float[300 * 300];
        normalY = new float[300 * 300];
        normalZ = new float[300 * 300];

        // Only interior pixels are computed, because each one uses forward differences to its
        // right and lower neighbour.
        for (int x = 1; x < 300 - 1; x++) {
            for (int y = 1; y < 300 - 1; y++) {
                final int index = (y * 300) + x;
                final int pixelColour = pixels[index] & 0xff;
                final int right = pixels[index + 1] & 0xff;
                final int down = pixels[index + 300] & 0xff;

                // The normal is (dx*50, dy*50, 2500) normalised, the same as (dx, dy, 50).
                // Example: height 120 with right neighbour 100 gives dx=1000 and length about
                // 2692.6, so normalX is about 0.371 and normalZ about 0.928; a flat area gives (0,
                // 0, 1).
                final float luminosityDeltaX = (pixelColour - right) * 50;
                final float luminosityDeltaY = (pixelColour - down) * 50;

                final float inverseLength = 1.0f / (float) Math.sqrt(
                        (luminosityDeltaX * luminosityDeltaX)
                        + (luminosityDeltaY * luminosityDeltaY) + 2500 * 2500);

                normalX[index] = luminosityDeltaX * inverseLength;
                normalY[index] = luminosityDeltaY * inverseLength;
                normalZ[index] = 2500 * inverseLength;
            }
        }
        // The borders are copied from their inner neighbours in this order: bottom row, right
        // column, top row, left column. Doing the rows first means the column copies also fill the
        // corners.
        for (int x = 0; x < 300; x++) {
            normalX[x + (299 * 300)] = normalX[x + (298 * 300)];
            normalY[x + (299 * 300)] = normalY[x + (298 * 300)];
            normalZ[x + (299 * 300)] = normalZ[x + (298 * 300)];
        }
        for (int x = 0; x < 300; x++) {
            normalX[(300 * x) + 299] = normalX[(300 * x) + (300 - 2)];
            normalY[(300 * x) + 299] = normalY[(300 * x) + (300 - 2)];
            normalZ[(300 * x) + 299] = normalZ[(300 * x) + (300 - 2)];
        }

        for (int x = 0; x < 300; x++) {
            normalX[x] = normalX[x + 300];
            normalY[x] = normalY[x + 300];
            normalZ[x] = normalZ[x + 300];
        }
        for (int x = 0; x < 300; x++) {
            normalX[300 * x] = normalX[(300 * x) + 1];
            normalY[(300 * x)] = normalY[(300 * x) + 1];
            normalZ[(300 * x)] = normalZ[(300 * x) + 1];
        }
    }

    /**
     * Render the image in a loop at about 60 frames per second.
     */
    @Override
    public void run() {
        long timeBefore, timeAfter, timeDiff, sleepTime;
        long overSleepTime = 0L;

        // One frame at 60 frames per second, in nanoseconds.
        final long delay = 16666667L;
        timeBefore = System.nanoTime();

        while (true) {
            if (backBuffer == null) {
                // createImage can return null until the component is displayable, so it is retried
                // every pass.
                backBuffer = createImage(300, 300 + 40);
            }

            if (backBuffer != null) {
                if (backBufferGraphics == null) {
                    backBufferGraphics = (Graphics2D) backBuffer.getGraphics();
                }

                backBufferGraphics.setColor(Color.BLACK);
                backBufferGraphics.fillRect(0, 0, 300, 300 + 40);

                // mousePressed reloads under the same lock, so no frame writes pixels while a
                // reload reads them to build the normals.
                synchronized (this) {
                    // renderTime covers only the shading inside the lock, not the drawing or the
                    // HUD.
                    final long renderStartTime = System.nanoTime();

                    ++frameCount;

                    // The mouse position is read once so the whole frame uses one; the arrays
                    // only change in a reload, which waits for this lock.
                    final int mouseX = this.mouseX;
                    final int mouseY = this.mouseY;
                    final int[] pixels = this.pixels;
                    final int[] texturePixels = this.texturePixels;
                    final float[] normalX = this.normalX;
                    final float[] normalY = this.normalY;
                    final float[] normalZ = this.normalZ;

                    // mousePressed sets changing only while it holds this lock, so a frame never
                    // sees it set: during a reload the frame waits and the last one stays shown.
                    if (!changing) {
                        // Render the image
                        for (int x = 0; x < 300; x++) {
                            for (int y = 0; y < 300; y++) {
                                final int i = (y * 300) + x;

                                // The light sits 50 units above the mouse position. Example: with
                                // the mouse straight over a flat pixel the light is (0, 0, 1), the
                                // brightness is 1 and brightnessInt is 255.
                                final float xDelta = mouseX - x;
                                final float yDelta = mouseY - y;
                                final float inverseDistance = 1.0f / (float) Math
                                        .sqrt((xDelta * xDelta) + (yDelta * yDelta) + (50 * 50));

                                final float lightX = xDelta * inverseDistance;
                                final float lightY = yDelta * inverseDistance;
                                final float lightZ = 50 * inverseDistance;

                                // Dot product of light vector and normal
                                final float brightness =
                                        (lightX * normalX[i]) + (lightY * normalY[i]) + (lightZ
                                                * normalZ[i]);

                                // Adds 0.5 so the cast rounds instead of truncating.
                                final int brightnessInt = (int) ((255 * brightness) + 0.5f);
                                // A negative dot product means the surface faces away from the
                                // light, so the pixel is drawn opaque black.
                                if (brightnessInt < 0) {
                                    pixels[i] = 0xff << 24;
                                    continue;
                                }
                                // Each channel is scaled by brightnessInt/256 via >> 8, so a
                                // channel never exceeds 254. Example: red 200 at brightness 128
                                // gives 100.
                                pixels[i] = (0xff << 24)
                                        | (((brightnessInt * ((texturePixels[i] >> 16)
                                        & 0xff)) >> 8) << 16)
                                        | (((brightnessInt * (((texturePixels[i] >> 8) & 0xff)))
                                        >> 8) << 8) |
                                        ((brightnessInt * (texturePixels[i] & 0xff))
                                                >> 8);
                            }
                        }

                        // Pushes the whole buffer to the display image, because full-buffer
                        // updates were enabled.
                        imageSource.newPixels();
                    }

                    renderTime = (int) ((System.nanoTime() - renderStartTime) / 1000000L);
                }

                // Draws outside the lock, so a reload does not block compositing of the last
                // pushed frame.
                backBufferGraphics.drawImage(displayImage, 0, 0, null);
                // Bottom panel
                if (mouseY >= 300) {
                    backBufferGraphics.setColor(new Color(0, 100, 0));
                } else {
                    backBufferGraphics.setColor(new Color(70, 70, 70));
                }
                backBufferGraphics.fillRect(0, 300, 300, 40);
                hud.setScale(1);
                hud.recolor(new Color(255, 0, 0), new Color(0, 0, 0));
                hud.drawStringCenteredBottom("Change image", 300 / 2.0f, 300 + 20,
                        backBufferGraphics);
                hud.recolor(new Color(255, 255, 255), new Color(0, 0, 0));
                hud.drawString(renderTime + " ms", 0, 0, backBufferGraphics);
                hud.drawStringCentered("Image: " + imageNames[imageIndex], 300 / 2.0f, 0,
                        backBufferGraphics);

                // getGraphics returns null before the applet is on screen; each context obtained
                // here is disposed once the frame is drawn.
                final Graphics graphics = getGraphics();
                if (graphics != null) {
                    if (backBuffer != null) {
                        graphics.drawImage(backBuffer, 0, 0, null);
                        Toolkit.getDefaultToolkit().sync();
                        graphics.dispose();
                    }
                }
            }

            timeAfter = System.nanoTime();
            timeDiff = timeAfter - timeBefore;
            // Subtracts the previous oversleep so the average period stays near the target.
            // Example: 6 ms of work with no oversleep gives 10.67 ms, and sleep truncates that to
            // 10 ms.
            sleepTime = (delay - timeDiff) - overSleepTime;

            // Always sleeps at least 2 ms so the event thread gets time; the oversleep is
            // discarded and timing restarts from now.
            if (sleepTime < 2000000L) {
                sleepTime = 2000000L;
                try {
                    Thread.sleep(sleepTime / 1000000L);
                } catch (final InterruptedException e) {
                    // Interrupted by destroy: end the render loop.
                    return;
                }

                overSleepTime = 0L;

                timeBefore = System.nanoTime();
            } else {
                try {
                    Thread.sleep(sleepTime / 1000000L);
                } catch (final InterruptedException e) {
                    // Interrupted by destroy: end the render loop.
                    return;
                }

                final long wakeTime = System.nanoTime();
                // Measures how much longer the sleep ran than requested, including the
                // sub-millisecond part lost to truncation; the next frame sleeps that much less.
                overSleepTime = (wakeTime - timeAfter) - sleepTime;

                timeBefore = wakeTime;
            }
        }
    }

    /**
     * Stop the render thread when the host destroys the applet.
     */
    @Override
    public void destroy() {
        // If this lands while a frame is rendering, the interrupt flag stays set and the next
        // sleep throws at once, which ends the loop.
        thread.interrupt();
    }

    // Mouse listeners
    @Override
    public void mouseClicked(final MouseEvent event) {
    }

    @Override
    public void mouseEntered(final MouseEvent event) {
    }

    @Override
    public void mouseExited(final MouseEvent event) {
    }

    @Override
    public synchronized void mousePressed(final MouseEvent event) {
        // Only the left button changes the image.
        if (event.getButton() != MouseEvent.BUTTON1) {
            return;
        }

        changing = true;
        // Uses the last position reported by the motion listeners; presses inside the image area
        // do nothing.
        if (mouseY >= 300) {
            // One write, so the render thread never reads an index past the last name.
            imageIndex = (imageIndex + 1) % imageNames.length;

            // Runs on the event thread while holding the lock, so the render thread waits until
            // the new normals and texture are in place.
            loadImage();
        }
        changing = false;
    }

    @Override
    public void mouseReleased(final MouseEvent event) {
    }

    @Override
    public void mouseDragged(final MouseEvent event) {
        // Dragging also moves the light, so it follows the pointer while a button is held.
        mouseX = event.getX();
        mouseY = event.getY();
    }

    @Override
    public void mouseMoved(final MouseEvent event) {
        mouseX = event.getX();

        mouseY = event.getY();
    }

    // Key listeners
    @Override
    public void keyPressed(final KeyEvent event) {
    }

    @Override
    public void keyReleased(final KeyEvent event) {
    }

    @Override
    public void keyTyped(final KeyEvent e) {
    }

    /**
     * Runs the applet as a desktop window: init is called by hand, and pack sizes the frame from
     * the preferred size of 300 by 340.
     */
    public static void main(final String[] args) {
        final JFrame frame = new JFrame("Bumpmap viewer");
        final Bump bump = new Bump();
        bump.init();
        frame.add(bump);
        frame.setResizable(false);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }
}
