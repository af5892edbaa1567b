/*
 * Shows the feed's items as a list of wrapped titles split into pages that each fit the view
 * height, and turns key presses into selection moves and opening of the article view. update sizes
 * the view and calls rebuildLines, which wraps each title and fills pageOf. paint then calls
 * drawWindow, which lays items out from top either downward or upward (direction) and sets
 * visibleCount for the next moveUp or moveDown. The selected index is top + cursor. Selecting an
 * item hands it to app.articleView, checks it and rewraps only that entry. Wrapping, paging and
 * item drawing happen only in mode 0.
 */
package com.galsavel.rssreader.ui;

import com.galsavel.rssreader.bo.Setting;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ItemList extends ListRenderer {

    /**
     * Offset of the selected item from top: 0 up to visibleCount - 1 in a downward layout, 0 down
     * to -(visibleCount - 1) in an upward one.
     */
    public byte cursor;
    /**
     * Index of the item drawn first: the window's top item downward, its bottom item upward.
     */
    public byte top;
    /**
     * Items drawn whole by the last drawWindow; an item cut off at the bottom is not counted, so
     * moving down onto it scrolls.
     */
    public byte visibleCount;
    /**
     * Canvas.DOWN lays the window out downward from top. Canvas.UP lays it out upward from top,
     * and cursor is then zero or negative.
     */
    private byte direction = Canvas.DOWN;
    private final byte padding3 = 2;
    private final byte margin = 2;
    private final byte lineHeight;
    private boolean dirty = true;
    /**
     * Static, so setItems on any instance sets it for all of them.
     */
    public static byte mode;
    public Object[] items;
    /**
     * Wrapped text lines per item, indexed like items.
     */
    public String[][] wrapped;
    /**
     * Sum of wrapped line counts over all items; the scroll bar sizes its thumb from it.
     */
    private short totalLines;
    /**
     * 1-based page number per item; its last entry is the page count.
     */
    public byte[] pageOf;
    private boolean overflow;
    /**
     * While set, viewWidth keeps 6 pixels for the scroll bar; paint flips it when the page count
     * crosses one.
     */
    private boolean sidebar = true;
    /**
     * Set when selectRelative checks an item; nothing in this class clears it.
     */
    public boolean marked = false;

    public ItemList() {
        this.lineHeight = (byte) (1 + this.app.textFont.getHeight());
    }

    public void setItems(Object[] items, int mode) {
        this.items = items;
        ItemList.mode = (byte) mode;
        // Makes the next update reset cursor, top and the scroll bar.
        this.dirty = true;
    }

    /**
     * Arrange the list items into pages, and cache the text wrapping lines
     */
    public void rebuildLines(boolean[] changes) {
        if (mode != 0)
            return;

        // A null changes array rewraps every item and recounts totalLines from zero; otherwise
        // only flagged items are rewrapped, their old line counts taken off and the new ones
        // added.
        if (changes == null) {
            totalLines = 0;
            wrapped = new String[items.length][];
        }

        for (int i = 0; i < items.length; i++) {
            if (changes != null && changes[i]) totalLines -= wrapped[i].length;
            if (changes == null || changes[i]) {
                Setting s = (Setting) items[i];
                String label = "\u00bb " + s.title;
                // Without text wrapping, each item keeps one line, and the selected one is
                // shown in a popup if it is too wide.
                if (!app.canvas.wrapItemText)
                    wrapped[i] = new String[]{label};
                else {
                    // Wrapped with the font the item is drawn in, bold when checked, leaving room
                    // on the first line for the bookmark icon plus a 5-pixel gap.
                    wrapped[i] = app.wrapText(label, (s.getChecked() ? app.boldFont : app.textFont), viewWidth - 4, (s.bookmarked ? app.markIcon().getWidth() + 5 : 0));
                }
                totalLines += wrapped[i].length;
            }
        }

        // arrange into pages
        pageOf = new byte[items.length];
        int page = 0;
        int start = 0;
        int end = -1;
        // Grows end while start..end fits. At the first item that doesn't, start..end-1 becomes
        // page page (1-based) and the next page starts there. Example: viewHeight 100, lineHeight 13,
        // items of 1, 2, 3, 2 lines cost 14, 27, 40, 27. The first three (81) make page 1.
        while (true) {
            end++;
            // With no items the first test fails at end 0 and the loop exits with an empty pageOf.
            if (fitsLines(start, end))
                continue;
            page++;
            for (int k = start; k < end; k++)
                pageOf[k] = (byte) page;
            // fitsLines fails once end equals items.length, so the last page is closed here before
            // the loop exits.
            if (end == items.length) break;
            start = end;
            // Stepping back makes the next pass test the rejected item alone, which fitsLines
            // accepts, so every page holds at least one item.
            end--;
        }
    }

    public Setting currentItem() {
        return (Setting) app.itemList.items[selectedIndex()];
    }

    /**
     * First item of the page that holds the target item, and the target's offset in that page
     */
    public byte[] pageRange(byte targetItem) {
        // Example: pageOf {1, 1, 1, 2, 2} and target 4 walk back to 2, which is on page 1, so
        // pStart steps forward to 3 and the result is {3, 1}.
        byte pStart = targetItem;
        while (pStart > 0 && pageOf[pStart] == pageOf[targetItem])
            pStart--;
        if (pageOf[pStart] != pageOf[targetItem])
            pStart++;
        // The result is used as top and cursor, which only mean that in a downward layout.
        direction = Canvas.DOWN;
        return new byte[]{pStart, (byte) (targetItem - pStart)};
    }

    public void paint(Graphics g) {
        switch (mode) {
            case 0:
                if (!drawWindow(g))
                    return;
                // Crossing between one page and several toggles the sidebar, which changes
                // viewWidth; update rewraps with the new width, a nonzero scrollState forces the
                // thumb to be recomputed, and the body is cleared and painted again.
                if (this.pageOf[this.pageOf.length - 1] > 1 && !sidebar) {
                    sidebar = true;
                    this.update();
                    scrollState = -1;
                    g.setColor(this.app.backgroundColor);
                    g.fillRect(this.screenX, this.screenY, app.canvas.bodyWidth, this.viewHeight);
                    this.paint(g);
                    return;
                } else if (this.pageOf[this.pageOf.length - 1] == 1 && sidebar) {
                    sidebar = false;
                    this.update();
                    scrollState = -1;
                    g.setColor(this.app.backgroundColor);
                    g.fillRect(this.screenX, this.screenY, app.canvas.bodyWidth, this.viewHeight);
                    this.paint(g);
                    return;
                }
                app.canvas.setCounter(app.feedTree.selected.unreadCount + " " + this.app.unreadLabel,
                        2, false);
                break;
            default:
                break;
        }
        this.paintScrollBar(g, false);
        // Zero makes later paints reuse the scroll bar until a scroll changes scrollState.
        scrollState = 0;
    }

    public void paintScrollBar(Graphics g, boolean progressAnimation) {
        // A single page gets no scroll bar.
        if (this.pageOf[this.pageOf.length - 1] == 1) return;
        if (!progressAnimation && this.scrollState != 0) {
            // Window height in lines minus one, taken as a percentage of totalLines; for example 8
            // visible of 40 lines gives a thumb 20 percent of scrollBarHeight.
            int visibleItems = (viewHeight / lineHeight) - 1;
            thumbHeight = (short) (this.scrollBarHeight * (visibleItems * 100 / totalLines) / 100);
            this.thumbHeight = this.getThumbHeight();
            // The thumb follows the selected item's 0-based page against the last page index.
            this.thumbY = this.scaledPosition(this.currentPage(), this.lastPage());
        }
        app.canvas.drawScrollBar(this.scrollBarX, this.scrollBarY, this.scrollBarHeight,
                this.thumbY, this.thumbHeight, g, super.current == this);
    }

    /**
     * Last page counted from 0, matching currentPage.
     */
    protected int lastPage() {
        return pageOf[pageOf.length - 1] - 1;
    }

    private boolean drawWindow(Graphics g) {
        int avail = viewHeight;
        // Downward the first item starts at the view top; upward y is the top of the first item's
        // last line, one line plus 2 pixels above the bottom, and lines are drawn from the last
        // one upward.
        int y = (direction == Canvas.DOWN ? screenY : this.screenY + viewHeight - lineHeight - 2);
        int currentLine = 0;
        visibleCount = 0;
        int textX = 0;
        int textY = 0;
        int color = 0;
        overflow = false;

        // draw as many items into the window height as possible
        for (int i = 0; (direction == Canvas.DOWN ? top + i < this.items.length : top + i >= 0) && avail > 0;
             i = (direction == Canvas.DOWN ? i + 1 : i - 1)) {
            Setting item = (Setting) this.items[top + i];
            String[] wrappedItemLines = this.wrapped[top + i];
            // An item not wrapped yet stops the draw, and paint then skips its scroll bar.
            if (wrappedItemLines == null) return false;
            // One pixel per item plus one lineHeight per line, the same cost fitsLines uses for
            // paging.
            short height = (short) (1 + wrappedItemLines.length * lineHeight);

            // indicate selected item
            if (cursor == i) {
                g.setColor(app.focusBorder);
                // Upward, the box is shifted up so its bottom lines up with the item's last line.
                g.drawRect(this.screenX + 1, y + 1 + (direction == Canvas.DOWN ? 1 : lineHeight + 2 - height), this.viewWidth - 3, height - 2);
                g.setColor(app.focusFill);
                g.fillRect(this.screenX, y + (direction == Canvas.DOWN ? 1 : lineHeight + 2 - height), this.viewWidth - 2, height - 1);
            }
            // The drawn bounds are stored on the Setting; the popup below reads them.
            item.left = this.screenX;
            item.top = (short) (y + (direction == Canvas.DOWN ? 1 : lineHeight + 2 - height));
            item.width = (short) (viewWidth - 1);
            item.height = (short) (height - 1);

            // An item taller than the space left is drawn line by line until one line or less
            // remains, then ends the window without being counted in visibleCount.
            boolean force = (height > avail);
            g.setFont((!item.getChecked() ? this.app.textFont : this.app.boldFont));

            // draw each line of the wrapped text
            currentLine = (direction == Canvas.DOWN ? 0 : wrappedItemLines.length - 1);
            while ((direction == Canvas.DOWN ? currentLine < wrappedItemLines.length : currentLine >= 0) && avail > lineHeight) {
                String line = wrappedItemLines[currentLine];
                // The bookmark icon sits on the first line only, and that line's text moves right
                // by the icon width plus 5.
                if (item.bookmarked && currentLine == 0)
                    g.drawImage(app.markIcon(),
                            this.screenX + 2 + (cursor == i ? 1 : 0),
                            y + (direction == Canvas.DOWN ? currentLine * lineHeight : -(wrappedItemLines.length - 1 - currentLine) * lineHeight) + 2 + lineHeight / 2 - 2 + (cursor == i ? 1 : 0),
                            Graphics.VCENTER | Graphics.LEFT);
                // When fontWidthDiffers a checked item is set apart only by the bold font;
                // otherwise it takes unreadText, which wins over the focus colour.
                if (app.fontWidthDiffers) {
                    color = cursor == i ? app.focusText : app.itemText;
                } else {
                    color = item.getChecked() ? app.unreadText : (cursor == i ? app.focusText : app.itemText);
                }
                g.setColor(color);
                textX = this.screenX + 2 + (cursor == i ? 1 : 0) + ((item.bookmarked && currentLine == 0) ? app.markIcon()
                        .getWidth()
                        + 5
                        : 0);
                textY = y + (direction == Canvas.DOWN ? currentLine * lineHeight : -(wrappedItemLines.length - 1 - currentLine) * lineHeight) + 2 + (cursor == i ? 1 : 0);
                g.drawString(line, textX, textY, Graphics.TOP | Graphics.LEFT);

                if (force) {
                    avail -= lineHeight;
                    overflow = true;
                }
                currentLine = (direction == Canvas.DOWN ? currentLine + 1 : currentLine - 1);
            }

            // use a popup for the selected item when its single line is wider than the row
            if (!this.app.canvas.wrapItemText && cursor == i) {
                // x is the width from the text start to the item's right edge plus 2; a
                // single-line title wider than that is shown in full in a popup.
                int x = (item.left) + (item.width) + 2 - textX;
                if (this.app.textFont.stringWidth(wrappedItemLines[0]) > x) {
                    this.app.canvas.showPopup(textX - 3, item.top, x, item.height, wrappedItemLines[0], g.getFont(), color, textY);
                }
                g.setColor(this.app.focusBorder);
                g.drawLine(item.left - 1 + item.width, item.top + 1, item.left - 1
                        + item.width, item.top + item.height - 1);
            }
            if (force) return true;
            avail -= height;
            // Upward, y moves up by this item's height for the item before it.
            y += (direction == Canvas.DOWN ? height : -height);
            visibleCount++;
        }
        return true;
    }

    /**
     * Determines whether the items from start to end fit into one visible page. A single item
     * always does: one taller than the page is drawn until under one line is left.
     *
     * @param start first item
     * @param end   last item, same as start for a single item
     */
    private boolean fitsLines(int start, int end) {
        // Out-of-range bounds return false, which ends the paging loop in rebuildLines when end
        // reaches items.length.
        if (start <= end && end < wrapped.length && start >= 0) {
            int total = 0;
            for (int i = start; i <= end; i++)
                total += wrapped[i].length * lineHeight + 1;
            return total <= viewHeight || start == end;
        }
        return false;
    }

    public void onKeyReleased(int gameAction) {
    }

    public void onKey(int gameAction) {
        // Any key hides the popup that drawWindow may have shown.
        this.app.canvas.hidePopup();
        switch (gameAction) {
            case Canvas.UP:
                // Mode 1 has no cursor: UP moves top back three items, stopping at 0.
                if (mode == 0)
                    this.moveUp();
                else if (mode == 1)
                    this.top = (byte) (top - 3 >= 0 ? top - 3 : 0);
                break;
            case Canvas.LEFT:
                // LEFT is passed to the canvas as a press of rightKeyCode and returns without a
                // refresh.
                app.canvas.keyPressed(app.canvas.rightKeyCode);
                return;
            case Canvas.DOWN:
                // In mode 1 DOWN moves top on three items only if that index exists.
                if (mode == 0)
                    this.moveDown();
                else if (mode == 1)
                    this.top = (byte) (top + 3 < this.items.length ? top + 3 : top);
                break;
            case Canvas.RIGHT:
            case Canvas.FIRE:
                this.selectCurrent(true);
                // Split view is on when the splitView setting is "Y".
                app.canvas.splitView = app.splitView.equals("Y");
                app.canvas.showScreen(app.articleView, false);
                // update runs again so the list takes its split or full-height size.
                app.itemList.update();
                break;
        }
        app.canvas.refresh();
    }

    /**
     * visibleCount comes from the last drawWindow, so moveUp and moveDown rely on the list being
     * painted since its last change.
     */
    protected boolean moveUp() {
        if (top + cursor == 0)
            return false;
        // Downward, the item above is inside the window while cursor > 0; upward, while the
        // selection is not the topmost whole item.
        if (direction == Canvas.DOWN ? cursor > 0 : -cursor < visibleCount - 1) {
            this.cursor = (byte) (this.cursor - 1);
        } else {
            super.scrollState = Canvas.UP;
            // top becomes the index of the item above the selection. Example: top 5 and cursor 0
            // downward give top 4; if items 0 to 4 fit one page the window is laid from 0 with
            // cursor 4, otherwise item 4 becomes the bottom of an upward window.
            top = (byte) (top + (cursor - 1));
            if (fitsLines(0, top)) {
                direction = Canvas.DOWN;
                cursor = top;
                top = 0;
            } else {
                cursor = 0;
                direction = Canvas.UP;
            }
        }
        return true;
    }

    protected boolean moveDown() {
        if (top + cursor == this.items.length - 1)
            return false;
        // Upward, a negative cursor steps toward 0, the bottom item.
        if (direction == Canvas.DOWN ? cursor < visibleCount - 1 : -cursor > 0) {
            cursor = (byte) (cursor + 1);
        } else {
            super.scrollState = Canvas.DOWN;
            // The next item becomes the top of a downward window.
            top = (byte) (top + (cursor + 1));
            cursor = 0;
            direction = Canvas.DOWN;
        }
        return true;
    }

    public int selectedIndex() {
        return (top + cursor);
    }

    public void selectCurrent(boolean mark) {
        switch (mode) {
            case 0:
                this.selectRelative(0, mark);
                // Only the selected item is rewrapped: checking it switches it to the bold font,
                // which can change its wrapping and the pages.
                boolean[] changes = new boolean[items.length];
                changes[selectedIndex()] = true;
                rebuildLines(changes);
                break;
            default:
                break;
        }
    }

    public boolean selectRelative(int delta, boolean mark) {
        // Only deltas -1 and 1 move the cursor; 0 keeps the current item.
        int nextIndex = this.selectedIndex() + delta;
        if (nextIndex < 0 || nextIndex >= this.items.length)
            return false;
        if (delta == -1)
            moveUp();
        if (delta == 1)
            moveDown();
        Setting item = (Setting) this.items[this.selectedIndex()];
        this.app.articleView.setItem(item);
        // An unchecked item is checked and marked is set; a checked one is left as it is.
        if (mark && !item.getChecked()) {
            this.marked = true;
            item.setChecked(true);
        }
        this.app.articleView.clearImage();
        return true;
    }

    public void update() {
        boolean overflowBefore = false;
        switch (mode) {
            case 0:
                // A body shorter than the current view (as on entering split view) keeps the
                // selection and moves the window to its page below instead of resetting.
                if (app.canvas.bodyHeight + 2 < viewHeight)
                    overflowBefore = true;
                this.screenX = (short) (app.canvas.reservedWidth + 1);
                this.screenY = (short) (app.canvas.headerHeight - 1);
                // 6 pixels are kept for the scroll bar while the sidebar is on.
                this.viewWidth = (short) (app.canvas.bodyWidth - 2 - (sidebar ? 6 : 0));
                if (app.canvas.splitView)
                    this.viewHeight = (short) ((app.canvas.bodyHeight + 2) / 2 - 1);
                else
                    this.viewHeight = (short) (app.canvas.bodyHeight + 2);
                // On screen 0 the view starts one pixel lower and is one pixel shorter.
                if (app.canvas.screenId == 0) {
                    this.screenY++;
                    this.viewHeight--;
                }
                break;
            case 1:
                this.screenX = app.canvas.reservedWidth;
                this.screenY = app.canvas.headerHeight;
                this.viewHeight = this.app.canvas.bodyHeight;
                this.viewWidth = this.app.canvas.bodyWidth;
                break;
        }
        this.computeLayout();

        // New items or a screen change reset the scroll bar, and the nonzero scrollState forces it
        // to be recomputed; cursor and top go back to 0 only outside a screen change.
        if (app.canvas.changingScreen || (dirty && !overflowBefore)) {
            super.thumbY = super.thumbHeight = 0;
            super.scrollState = Canvas.DOWN;
            if (!app.canvas.changingScreen) cursor = top = 0; // actual reset here
            direction = Canvas.DOWN;
        }
        dirty = false;

        // Every update rewraps all items at the current width.
        rebuildLines(null);

        app.canvas.titleText = app.feedTree.selected.getTitle();

        // The window moves to start at the first item on the selected item's page, keeping that
        // item selected.
        if (overflowBefore || app.canvas.changingScreen) {
            byte currentListIndex = (byte) (top + cursor);
            byte pageRange[] = pageRange(currentListIndex);
            top = pageRange[0];
            cursor = pageRange[1];
        }
    }

    protected int currentPage() {
        // 0-based page of the selected item.
        return pageOf[(top + cursor)] - 1;
    }
}
