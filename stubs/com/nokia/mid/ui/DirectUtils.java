/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Pixels are read from the
 * image behind a MicroEmulator Graphics (its getImage, called by name because MicroEmulator's
 * MIDlet class loader holds its own copy of the device classes) and drawn with the MIDP 2.0
 * drawRGB. MicroEmulator's mutable images have no alpha channel, so createImage gives an
 * opaque image in the colour's RGB part.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils
{

    private DirectUtils()
    {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics() {
            public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
            {
                try {
                    Image image = (Image) g.getClass().getMethod("getImage").invoke(g);
                    image.getRGB(pixels, offset, scanlength, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
                } catch (Exception e) {
                    throw new RuntimeException(e.toString());
                }
            }

            public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
            {
                g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
            }
        };
    }

    public static Image createImage(int width, int height, int argb)
    {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
