import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's font table. The /font resource holds a count byte, then the face, style and size of
 * each font, which map onto the device fonts.
 */
public final class Fonts
{

    public static int count;
    private static Font[] fonts;

    public static final void load(DataInputStream in) throws IOException
    {
        Font[] loaded = new Font[in.readByte()];
        for(int i = 0; i < loaded.length; i++)
            loaded[i] = Font.getFont(in.readByte(), in.readByte(), in.readByte());

        in.close();
        fonts = loaded;
        count = loaded.length;
    }

    public static final int charWidth(int font, char ch)
    {
        return fonts[font].charWidth(ch);
    }

    public static final int stringWidth(int font, String text)
    {
        return fonts[font].stringWidth(text);
    }

    public static final int height(int font)
    {
        return fonts[font].getHeight();
    }

    public static final void drawString(Graphics g, int font, String text, int x, int y, int anchor)
    {
        g.setFont(fonts[font]);
        g.drawString(text, x, y, anchor);
    }
}
