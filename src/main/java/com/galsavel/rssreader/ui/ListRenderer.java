/*
 * Abstract base for list views: subclasses supply painting, key handling and updates, while the
 * base places a vertical scroll bar. computeLayout sets the bar's top and height from the canvas
 * state and the view's own bounds, and scaledPosition maps a position to a thumb offset inside
 * that bar. computeLayout and thumbHeight must therefore be set before scaledPosition is used.
 */
package com.galsavel.rssreader.ui;

import javax.microedition.lcdui.Graphics;

import com.galsavel.rssreader.AppState;

/**
 * Base for list views. current and visible are static, so all renderers share one value.
 */
public abstract class ListRenderer {
    public short screenX;
    public short screenY;
    public short viewHeight;
    public short viewWidth;

    /**
     * computeLayout sets this to the canvas width minus 6.
     */
    protected short scrollBarX;
    protected short rowMargin = 6;
    protected short scrollBarY;
    protected short scrollBarHeight;
    protected short thumbY;
    protected short thumbHeight;
    public byte scrollState = 6;
    protected static boolean visible;
    protected static ListRenderer current;
    public static AppState app;

    public ListRenderer() {
        app = AppState.getInstance();
    }

    public abstract void paint(Graphics g);
    public abstract void onKey(int gameAction);
    public abstract void onKeyReleased(int gameAction);
    public abstract void update();

    protected void computeLayout() {
        scrollBarX = (short) (ListRenderer.app.canvas.canvasWidth - 6);
        // In split view, any screen but the feed tree gets a bar ending at its own bottom edge,
        // screenY + viewHeight.
        if (ListRenderer.app.canvas.splitView && ListRenderer.app.canvas.currentScreen != ListRenderer.app.feedTree) {
            if (ListRenderer.app.canvas.currentScreen == ListRenderer.app.itemList) {
                // The item list still picks its top by screenId: 2 gives 33, 1 gives the top bar
                // height, and any other value gives 0.
                if (ListRenderer.app.canvas.screenId == 2) {
                    scrollBarY = 33;
                } else if (ListRenderer.app.canvas.screenId == 1) {
                    scrollBarY = ListRenderer.app.canvas.topBarHeight;
                } else {
                    scrollBarY = 0;
                }
                scrollBarHeight = (short) (screenY + viewHeight - scrollBarY);
            } else {
                // Other split screens start at their own top, so the height works out to
                // viewHeight.
                scrollBarY = screenY;
                scrollBarHeight = (short) (screenY + viewHeight - scrollBarY);
            }
        } else {
            // Outside split view the bar runs down to 7 pixels below the top of the footer.
            if (ListRenderer.app.canvas.screenId == 2) {
                scrollBarY = 33;
            } else if (ListRenderer.app.canvas.screenId == 1) {
                scrollBarY = ListRenderer.app.canvas.topBarHeight;
            } else {
                scrollBarY = 0;
            }
            // Example: canvas height 320, footer 20, scrollBarY 33 gives 320 - 20 + 7 - 33 = 274.
            scrollBarHeight = (short) (ListRenderer.app.canvas.canvasHeight -
                    ListRenderer.app.canvas.footerHeight + 7 - scrollBarY);
        }
    }

    protected short getThumbHeight() {
        // Keeps the thumb at least 10 pixels high.
        return thumbHeight < 10 ? 10 : thumbHeight;
    }

    protected short scaledPosition(int position, int size) {
        // Percent is truncated first: scrollBarY 33, scrollBarHeight 274, thumbHeight 20,
        // position 50 of 100 gives 34 + 251 * 50 / 100 = 159. A size of 0 throws.
        return (short) (scrollBarY + 1 + (scrollBarHeight - thumbHeight - 3) *
            ((position * 100 / size)) / 100);
    }
}
