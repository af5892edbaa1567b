package com.galsavel.rssreader.ui;

import javax.microedition.lcdui.Graphics;

import com.galsavel.rssreader.AppState;

/**
 * Base for list views. current and visible are static, so all renderers share one value.
 */
public abstract class ListRenderer {
    public short screenX;
    public short screenY;
    public short itemWidth;
    public short itemHeight;

    protected short viewTop;
    protected short rowMargin = 6;
    protected short contentTop;
    protected short contentBottom;
    protected short indent;
    protected short itemSpan;
    public byte padding = 6;
    protected static boolean visible;
    protected static ListRenderer current;
    public static AppState app;

    public ListRenderer() {
        app = AppState.getInstance();
    }

    public abstract void paint(Graphics g);
    public abstract void onKey(int key);
    public abstract void setScroll(int val);
    public abstract void update();

    protected void computeLayout() {
        viewTop = (short) (ListRenderer.app.canvas.canvasWidth - 6);
        if (ListRenderer.app.canvas.hideCounter && ListRenderer.app.canvas.currentScreen != ListRenderer.app.feedTree) {
            if (ListRenderer.app.canvas.currentScreen == ListRenderer.app.itemList) {
                if (ListRenderer.app.canvas.screenId == 2) {
                    contentTop = 33;
                } else if (ListRenderer.app.canvas.screenId == 1) {
                    contentTop = ListRenderer.app.canvas.topBarHeight;
                } else {
                    contentTop = 0;
                }
                // contentBottom holds the usable height measured from contentTop, not an absolute
                // coordinate.
                contentBottom = (short) (screenY + itemWidth - contentTop);
            } else {
                contentTop = screenY;
                contentBottom = (short) (screenY + itemWidth - contentTop);
            }
        } else {
            if (ListRenderer.app.canvas.screenId == 2) {
                contentTop = 33;
            } else if (ListRenderer.app.canvas.screenId == 1) {
                contentTop = ListRenderer.app.canvas.topBarHeight;
            } else {
                contentTop = 0;
            }
            // Example: canvas height 320, footer 20, contentTop 33 gives 320 - 20 + 7 - 33 = 274.
            contentBottom = (short) (ListRenderer.app.canvas.canvasHeight -
                    ListRenderer.app.canvas.footerHeight + 7 - contentTop);
        }
    }

    protected short getItemHeight() {
        // Keeps rows at least 10 pixels high.
        return itemSpan < 10 ? 10 : itemSpan;
    }

    protected short scaledPosition(int position, int size) {
        // Percent is truncated first: contentTop 33, contentBottom 274, itemSpan 20, position 50
        // of 100 gives 34 + 251 * 50 / 100 = 159. A size of 0 throws.
        return (short) (contentTop + 1 + (contentBottom - itemSpan - 3) *
            ((position * 100 / size)) / 100);
    }
}
