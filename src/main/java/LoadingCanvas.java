/*
 * Full-screen canvas that shows "Loading..." and a progress bar while resources load. show makes
 * it the current display. setProgress stores a value out of 1000 and paints at once.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class LoadingCanvas extends FullCanvas
{

    private int progress;

    public final void show(Display display)
    {
        display.setCurrent(this);
    }

    public final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        g.drawString("Loading...", g.getClipX() + g.getClipWidth() / 2, g.getClipY() + g.getClipHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
        int barY = getHeight() - getHeight() / 4;
        // A progress of 250 fills 21 of the 84 pixels. The rest of the bar is drawn in the darker
        // colour.
        int filledWidth = Config.progressBarWidth * progress / 1000;
        int barX = getWidth() - Config.progressBarWidth >> 1;
        g.setColor(0x8c7542);
        g.fillRect(barX, barY, filledWidth, Config.progressBarHeight);
        g.setColor(0x5a4825);
        g.fillRect(barX + filledWidth, barY, Config.progressBarWidth - filledWidth, Config.progressBarHeight);
        g.setColor(0);
        g.drawRect(barX - 1, barY - 1, Config.progressBarWidth + 1, Config.progressBarHeight + 1);
    }

    public final void setProgress(int progress)
    {
        this.progress = progress;
        repaint();
        // Yields, then services the repaint, so the bar redraws even while the caller keeps
        // loading on the same thread.
        Thread.yield();
        serviceRepaints();
    }
}
