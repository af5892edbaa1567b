/*
 * Full-screen canvas that draws a text label above a bordered bar of filled blocks; setProgress
 * stores both values and forces an immediate repaint, and the layout is recomputed on the first
 * paint and after each size change.
 */
package com.galsavel.rssreader.ui;

import com.nokia.mid.ui.FullCanvas;
import com.galsavel.rssreader.AppState;

import javax.microedition.lcdui.Graphics;

public class ProgressCanvas extends FullCanvas {
    short width;
    short height;
    boolean needsLayout = true;
    private static AppState app;
    String text = "";
    byte progress;
    short barX;
    short barY;
    short textY;

    public ProgressCanvas() {
        super();
        this.width = (short) this.getWidth();
        this.height = (short) this.getHeight();
        app = AppState.getInstance();
    }

    public void paint(Graphics g) {
        if (needsLayout) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            // Centres the bar region: width 176 gives barX (176 - 111) / 2 = 32.
            barX = (short) ((this.width - 100 - 2 - 9) / 2);
            barY = (short) ((this.height - 10) / 2 + 1);
            textY = (short) (barY - app.boldFont.getHeight() - 2);
            needsLayout = false;
        }
        g.setFont(app.boldFont);

        g.setColor(0xffffff);
        // Only the label strip is cleared on each paint, so older text does not show through.
        g.fillRect(barX, textY, 120, app.boldFont.getHeight() + 1);
        g.setColor(app.textColor);
        g.drawString(text, barX, textY, Graphics.TOP | Graphics.LEFT);

        g.setColor(app.barBorderColor);
        g.drawRect(barX, barY, 112, 18);
        g.setColor(Integer.parseInt(app.accentColor, 16));
        // Each unit of progress fills one 10-pixel block after a 1-pixel gap; the tenth block ends
        // at barX + 110, inside the 112-pixel frame.
        for (int i = 1; i <= progress; i++)
            g.fillRect(barX + ((i - 1) * 10) + (i - 1) + 2, barY + 2, 10, 15);
    }

    public void setProgress(int percentage, String text) {
        this.progress = (byte) percentage;
        this.text = text;
        this.repaint();
        serviceRepaints();
    }

    protected void sizeChanged(int w, int h) {
        needsLayout = true;
        this.width = (short) w;
        this.height = (short) h;
    }
}
