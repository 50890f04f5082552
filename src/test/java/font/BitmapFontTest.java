/*
 * Each test draws through the draw helper into a blank 300 by 100 ARGB image, then reads pixels
 * back. bounds gives the box around everything drawn, which the tests compare with the requested
 * anchor and scale. The colour test classifies each pixel as text, edge or transparent.
 */
package font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * Draws the HUD font into images and checks where and in which colours its pixels land.
 */
class BitmapFontTest {

    /**
     * JUnit makes a new test instance for each test method by default, so the recolor and setScale
     * calls in one test do not reach the others.
     */
    private final BitmapFont font = new BitmapFont();

    /**
     * Draw text into a fresh transparent image.
     *
     * @param draw what to draw, given the image's graphics
     * @return the image
     */
    private static BufferedImage draw(final Consumer<Graphics2D> draw) {
        final BufferedImage image = new BufferedImage(300, 100, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D graphics = image.createGraphics();
        draw.accept(graphics);
        graphics.dispose();
        return image;
    }

    /**
     * The bounds of every pixel drawn.
     *
     * @param image the image
     * @return the smallest rectangle holding every non-transparent pixel
     */
    private static Rectangle bounds(final BufferedImage image) {
        // Stays null when the image has no drawn pixel, and is returned that way.
        Rectangle bounds = null;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) >>> 24) != 0) {
                    final Rectangle pixel = new Rectangle(x, y, 1, 1);
                    bounds = bounds == null ? pixel : bounds.union(pixel);
                }
            }
        }
        return bounds;
    }

    @Test
    void eachDrawPutsTheTextWhereItsNameSays() {
        final Rectangle topLeft = bounds(draw(g -> font.drawString("Hi", 10, 20, g)));
        // The image corner lands at (10, 20), but blank columns and rows in the glyph masks push
        // the first drawn pixel right or down, hence the slack.
        assertTrue(topLeft.x >= 10 && topLeft.x <= 12, "left edge " + topLeft);
        assertTrue(topLeft.y >= 20 && topLeft.y <= 24, "top edge " + topLeft);

        final Rectangle centred = bounds(draw(g -> font.drawStringCentered("Hi", 150, 20, g)));
        // drawStringCentered shifts left by half of (2 * glyphWidth + 2) * scale; uneven blank
        // margins in the glyphs can move the drawn centre by a pixel or so.
        assertEquals(150, centred.getCenterX(), 2.0);
        assertEquals(topLeft.y, centred.y);

        final Rectangle bottom =
                bounds(draw(g -> font.drawStringCenteredBottom("Hg", 150, 80, g)));
        assertEquals(150, bottom.getCenterX(), 2.0);
        // The image is lifted by (glyphHeight + 2) * scale, so its last row is 79 and getMaxY,
        // which is one past that row, is at most 80. The descender of g reaches close to that
        // bottom.
        assertTrue(bottom.getMaxY() <= 80 && bottom.getMaxY() >= 78, "bottom edge " + bottom);
    }

    @Test
    void recolorDrawsTheTextInsideAnEdgeOfTheOtherColour() {
        font.recolor(Color.RED, Color.BLUE);
        final BufferedImage image = draw(g -> font.drawString("H", 5, 5, g));
        int red = 0;
        int blue = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                final int argb = image.getRGB(x, y);
                if (argb == Color.BLUE.getRGB()) {
                    blue++;
                } else if (argb == Color.RED.getRGB()) {
                    red++;
                    // Every text pixel is walled in by text or edge.
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            assertTrue((image.getRGB(x + dx, y + dy) >>> 24) != 0);
                        }
                    }
                } else {
                    // Text antialiasing was off when the masks were built, so any other colour
                    // would be a blended pixel.
                    assertEquals(0, argb >>> 24, "a pixel of neither colour");
                }
            }
        }
        assertTrue(red > 0 && blue > 0, red + " text and " + blue + " edge pixels");
    }

    @Test
    void scaleTwoCoversTwiceTheWidthAndHeight() {
        final Rectangle one = bounds(draw(g -> font.drawString("Hi", 0, 0, g)));
        font.setScale(2);
        final Rectangle two = bounds(draw(g -> font.drawString("Hi", 0, 0, g)));
        // drawImage stretches the whole image by scale from the (0, 0) corner, so both the offset
        // and the size of the drawn box double.
        assertEquals(2 * one.width, two.width);
        assertEquals(2 * one.height, two.height);
    }
}
