/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: pixel access to a
 * Graphics, with the one pixel format the game uses.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{

    int TYPE_INT_8888_ARGB = 0x888;

    void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
