package font;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Bitmap font for the HUD: the printable ASCII glyphs of the JDK's monospaced font, taken once
 * as pixel masks and drawn in one colour with a one-pixel edge of another around them.
 */
public class BitmapFont {

    private static final char FIRST = ' ';
    private static final char LAST = '~';

    // One mask per character from FIRST to LAST, row by row, true where the glyph has a pixel.
    private final boolean[][] glyphs = new boolean[LAST - FIRST + 1][];
    private final int glyphWidth;
    private final int glyphHeight;
    private int scale = 1;
    private int textColour = Color.WHITE.getRGB();
    private int edgeColour = Color.BLACK.getRGB();

    /**
     * Build the glyph masks by drawing each character of the monospaced font into its own cell.
     */
    public BitmapFont() {
        final Font font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
        final Graphics2D probe =
                new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        final FontMetrics metrics = probe.getFontMetrics(font);
        probe.dispose();
        glyphWidth = metrics.charWidth('M');
        glyphHeight = metrics.getAscent() + metrics.getDescent();

        final BufferedImage cells = new BufferedImage(glyphWidth * glyphs.length, glyphHeight,
                BufferedImage.TYPE_INT_ARGB);
        final Graphics2D graphics = cells.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        graphics.setFont(font);
        graphics.setColor(Color.WHITE);
        for (int c = 0; c < glyphs.length; c++) {
            // The clip keeps a glyph that overhangs its cell out of its neighbours.
            graphics.setClip(c * glyphWidth, 0, glyphWidth, glyphHeight);
            graphics.drawString(String.valueOf((char) (FIRST + c)), c * glyphWidth,
                    metrics.getAscent());
        }
        graphics.dispose();

        for (int c = 0; c < glyphs.length; c++) {
            glyphs[c] = new boolean[glyphWidth * glyphHeight];
            for (int y = 0; y < glyphHeight; y++) {
                for (int x = 0; x < glyphWidth; x++) {
                    glyphs[c][(y * glyphWidth) + x] =
                            (cells.getRGB((c * glyphWidth) + x, y) >>> 24) != 0;
                }
            }
        }
    }

    /**
     * Set how many screen pixels wide and high each glyph pixel is drawn.
     *
     * @param scale the size of a glyph pixel
     */
    public void setScale(final int scale) {
        this.scale = scale;
    }

    /**
     * Set the colours of the text and of the one-pixel edge around it.
     *
     * @param text the colour of the glyph pixels
     * @param edge the colour of the edge
     */
    public void recolor(final Color text, final Color edge) {
        textColour = text.getRGB();
        edgeColour = edge.getRGB();
    }

    /**
     * Draw text with its top-left corner at (x, y).
     *
     * @param text the text
     * @param x the left edge
     * @param y the top edge
     * @param graphics where to draw
     */
    public void drawString(final String text, final float x, final float y,
            final Graphics2D graphics) {
        final int columns = (text.length() * glyphWidth) + 2;
        final int rows = glyphHeight + 2;
        final int[] argb = new int[columns * rows];

        // The first pass lays the edge around every glyph pixel, the second the glyphs over it.
        for (int pass = 0; pass < 2; pass++) {
            for (int k = 0; k < text.length(); k++) {
                final int c = text.charAt(k) - FIRST;
                if (c < 0 || c >= glyphs.length) {
                    continue;
                }
                for (int gy = 0; gy < glyphHeight; gy++) {
                    for (int gx = 0; gx < glyphWidth; gx++) {
                        if (!glyphs[c][(gy * glyphWidth) + gx]) {
                            continue;
                        }
                        final int index = ((gy + 1) * columns) + (k * glyphWidth) + gx + 1;
                        if (pass == 1) {
                            argb[index] = textColour;
                            continue;
                        }
                        for (int dy = -1; dy <= 1; dy++) {
                            for (int dx = -1; dx <= 1; dx++) {
                                argb[index + (dy * columns) + dx] = edgeColour;
                            }
                        }
                    }
                }
            }
        }

        final BufferedImage image = new BufferedImage(columns, rows, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, columns, rows, argb, 0, columns);
        graphics.drawImage(image, Math.round(x), Math.round(y), columns * scale, rows * scale,
                null);
    }

    /**
     * Draw text centred horizontally on x, with its top at y.
     *
     * @param text the text
     * @param x the centre
     * @param y the top edge
     * @param graphics where to draw
     */
    public void drawStringCentered(final String text, final float x, final float y,
            final Graphics2D graphics) {
        drawString(text, x - (width(text) / 2.0f), y, graphics);
    }

    /**
     * Draw text centred horizontally on x, with its bottom edge at y.
     *
     * @param text the text
     * @param x the centre
     * @param y the bottom edge
     * @param graphics where to draw
     */
    public void drawStringCenteredBottom(final String text, final float x, final float y,
            final Graphics2D graphics) {
        drawString(text, x - (width(text) / 2.0f), y - ((glyphHeight + 2) * scale), graphics);
    }

    /**
     * Width of text as drawn, edge included.
     *
     * @param text the text
     * @return the width in screen pixels
     */
    private int width(final String text) {
        return ((text.length() * glyphWidth) + 2) * scale;
    }
}
