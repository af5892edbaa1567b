package com.galsavel.rssreader.ui;

import com.galsavel.rssreader.bo.Setting;
import com.galsavel.rssreader.bo.TextLine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ArticleView extends ListRenderer {
    private short lineHeight;
    private short visibleLines;
    private short textMargin = 2;
    public TextLine[] lines;
    private short totalLines;
    public Setting item;
    private short topLine;
    private short iconX;
    private short iconY;
    public short rightArrowX;
    public Image image;
    public short leftArrowX;
    public boolean fullStoryShown;
    public short arrowY;
    private byte scrollStep = 1;
    private boolean dirty = true;
    public byte focusIndex;
    private static short lastIndex;
    private byte heldKey = -1;
    private long holdStart;

    public void setItem(Setting item) {
        this.item = item;
        this.dirty = true;
    }

    public void clearImage() {
        this.image = null;
        this.fullStoryShown = false;
    }

    public void setText(String text) {
        // The url gets a line break when it is non-empty, or when the item has an image that is
        // not loaded.
        String url = blankIfNa(item.url);
        if (!url.equals("") || item.hasImage && image == null)
            url += "\n";
        String value = "<b> " + item.title + " </b> " + "\n" + url + blankIfNa(text);
        lines = app.wrapText(value, this.viewWidth - 2 * this.textMargin, 0);
        // The last entry's row gives the row count.
        this.totalLines = lines[lines.length - 1].row;
        this.topLine = (byte) (image == null ? 0 : -1);
        fullStoryShown = true;
        computeLastIndex();
        app.canvas.refresh();
    }

    public void setImage(Image i) {
        image = i;
        app.canvas.showScreen(app.articleView, false);
        this.topLine = -1;
        app.canvas.refresh();
    }

    public void paint(Graphics g) {
        this.paintScrollBar(g, false);

        int y2 = 0;
        g.setColor(this.app.textColor);
        if (image != null && this.topLine == -1) {
            int imgX = this.screenX + 2 + (this.viewWidth - this.rowMargin - image.getWidth()) / 2;
            y2 = this.screenY + 3;
            g.drawImage(image, imgX, y2, Graphics.TOP | Graphics.LEFT);
            g.setColor(this.app.borderColor);
            g.drawRect(imgX - 1, y2 - 1, image.getWidth() + 1, image.getHeight() + 1);
            g.setFont(this.app.textFont);
            y2 += image.getHeight() + 3;
        }
        int x = this.screenX + this.textMargin;
        // Outside split view, drawing begins at the row before topLine, which lies above
        // the window top.
        int firstLine = this.topLine == -1 ? 0 : app.canvas.splitView ? this.topLine : this.stepLine(Canvas.UP,
                this.topLine);
        // The start y sits one row above the top (half a row after an empty line). The step the
        // loop adds on entering row topLine then puts that row at screenY + 2.
        int y = this.topLine == -1 ? y2 : (this.topLine == 0 ? this.screenY + 2 : this.screenY + 2 - (!lines[app.canvas.splitView && firstLine > 0 ? firstLine - 1 : firstLine].text
                .equals("") ? this.lineHeight : this.lineHeight / 2));
        for (int i = firstLine; i < this.lines.length; i++) {
            TextLine ln = lines[i];
            g.setFont(ln.font);
            String text = ln.text;
            // Rows before topLine don't advance y. A change of row value starts a new row,
            // and an empty previous line adds only half a line height. Within a row, x advances by
            // the previous entry's width.
            if (i > 0 && i >= this.topLine) {
                if (ln.row != lines[i - 1].row) {
                    if (lines[i - 1].text.equals(""))
                        y += lineHeight / 2;
                    else
                        y += this.lineHeight;
                    x = this.screenX + this.textMargin;
                } else {
                    x += lines[i - 1].width;
                }
            }

            // Stops once y passes the bottom, which is screenY + viewHeight.
            if (y > this.screenY + this.viewHeight)
                break;
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            if (i == this.focusIndex && item.hasImage && image == null) {
                this.iconX = (short) (this.screenX + this.textMargin + (text.equals("") ? 0 : this.app.boldFont
                        .stringWidth(text) + 5));
                this.iconY = (short) (y - 3 + g.getFont().getHeight() / 2);
                g.drawImage(this.app.arrowIcon(), this.iconX, this.iconY, Graphics.VCENTER | Graphics.LEFT);
                // iconY keeps the icon's top edge, since the icon was drawn centred on the row.
                this.iconY -= this.app.arrowIcon().getHeight() / 2;
            }
        }
    }

    protected int currentLine() {
        return (topLine >= 0 ? lines[topLine].row - 1 : -1) + (image != null ? 1 : 0);
    }

    /**
     * Returns 1 when all rows fit. Otherwise it is the number of top positions, plus one for an
     * image above the text.
     */
    protected int scrollRange() {
        return (totalLines <= visibleLines ? 1 : totalLines - visibleLines + (image != null ? 1 : 0));
    }

    public void paintScrollBar(Graphics g, boolean doProgressAnimation) {
        // No scroll bar when the text fits and there is no image to scroll past.
        if (totalLines <= visibleLines && image == null)
            return;
        if (!doProgressAnimation) {
            if (totalLines > visibleLines)
                this.thumbHeight = (short) (this.scrollBarHeight * (this.visibleLines * 100 / totalLines) / 100);
            else
                this.thumbHeight = (short) (this.scrollBarHeight * (this.visibleLines * 100 / (this.visibleLines + 1)) / 100);

            this.thumbHeight = this.getThumbHeight();
            this.thumbY = this.scaledPosition(this.currentLine(), this.scrollRange());
        }
        app.canvas.drawScrollBar(this.scrollBarX, this.scrollBarY, this.scrollBarHeight, this.thumbY, this.thumbHeight, g, super.current == this);
    }

    /**
     * Finds the first entry of the row that, placed at the top, puts the last row at the bottom of
     * the window. Example: last row 20 and visibleLines 8 give the first entry of row 13. With
     * fewer rows than fit, it ends at 0. lastIndex is static, so all instances share it.
     */
    private void computeLastIndex() {
        if (lines == null)
            return;
        // Starting one past the end makes the first step land on the start of the last row.
        lastIndex = (short) lines.length;
        do {
            lastIndex = this.stepLine(Canvas.UP, lastIndex);
        } while (lastIndex > 0 && lines[lines.length - 1].row - lines[lastIndex].row != visibleLines - 1);
    }

    /**
     * Pages by a whole window. Canvas.UP moves up until visibleLines rows back or row 0.
     * Canvas.DOWN moves down until visibleLines rows on or lastIndex.
     */
    private void moveFocus(int dir) {
        if (dir == Canvas.UP) {
            if (this.topLine == 0)
                return;
            short line = this.topLine;
            do {
                line = this.stepLine(Canvas.UP, line);
            } while (line > 0 && lines[this.topLine].row - lines[line].row != visibleLines);
            this.topLine = line;
        } else if (dir == Canvas.DOWN) {
            if (this.topLine == lastIndex)
                return;
            short line = this.topLine;
            do {
                line = this.stepLine(Canvas.DOWN, line);
            } while (line < lastIndex && lines[line].row - lines[this.topLine].row != visibleLines);
            this.topLine = line;
        }
    }

    /**
     * topLine -1 means the image is shown above the text. Moving up from row 0 reveals it, and
     * nothing scrolls above it. Otherwise it moves up to scrollStep rows.
     */
    public boolean scrollUp() {
        if (this.topLine == 0) {
            if (image == null)
                return false;
            else
                this.topLine = (byte) (this.topLine - 1);
        } else if (this.topLine == -1) {
            return false;
        } else {
            for (int i = 1; i <= scrollStep && this.topLine > 0; i++)
                this.topLine = this.stepLine(Canvas.UP, this.topLine);
        }
        super.scrollState = Canvas.UP;
        return true;
    }

    /**
     * Leaves the image first (-1 to 0). After that it stops once row topLine plus
     * visibleLines would pass totalLines. Example: 20 rows with 8 visible allow a top row up to
     * 12.
     */
    public boolean scrollDown() {
        if (image != null && this.topLine == -1) {
            this.topLine = (byte) (this.topLine + 1);
        } else if (lines[this.topLine].row + visibleLines > totalLines) {
            return false;
        } else {
            for (int i = 1; i <= scrollStep && lines[this.topLine].row + visibleLines <= totalLines; i++)
                this.topLine = this.stepLine(Canvas.DOWN, this.topLine);
        }
        super.scrollState = Canvas.DOWN;
        return true;
    }

    /**
     * Resets key-hold acceleration to single-row steps.
     */
    public void onKeyReleased(int gameAction) {
        heldKey = -1;
        scrollStep = 1;
    }

    public void onKey(int gameAction) {
        switch (gameAction) {
            case Canvas.LEFT:
                if (app.canvas.splitView) {
                    app.canvas.showScreen(app.itemList, true);
                    return;
                }
                // While fullStoryShown is set by setText, LEFT doesn't switch items; clearImage
                // clears it.
                if (fullStoryShown)
                    return;
                if (!app.itemList.selectRelative(-1, true))
                    return;
                app.canvas.showScreen(app.articleView, false);
                app.itemList.update();
                break;
            case Canvas.UP:
                // Holding one key speeds scrolling: each 3000 ms since the last step raises
                // scrollStep by one, up to 3 rows per press.
                if (heldKey == -1) {
                    heldKey = (byte) gameAction;
                    holdStart = System.currentTimeMillis();
                } else if (heldKey == gameAction && System.currentTimeMillis() - holdStart >= 3000) {
                    holdStart = System.currentTimeMillis();
                    if (scrollStep < 3)
                        scrollStep++;
                }
                this.scrollUp();
                break;
            case Canvas.RIGHT:
                if (!fullStoryShown && !app.canvas.splitView) {
                    if (!app.itemList.selectRelative(1, true))
                        return;
                    app.canvas.showScreen(app.articleView, false);
                    app.itemList.update();
                    break;
                }
                return;
            case Canvas.DOWN:
                if (heldKey == -1) {
                    heldKey = (byte) gameAction;
                    holdStart = System.currentTimeMillis();
                } else if (heldKey == gameAction && System.currentTimeMillis() - holdStart >= 3000) {
                    holdStart = System.currentTimeMillis();
                    if (scrollStep < 3)
                        scrollStep++;
                }
                this.scrollDown();
                break;
            case Canvas.FIRE:
                // With the image shown, FIRE moves to the text; otherwise it pages down.
                if (topLine == -1) this.scrollDown();
                else this.moveFocus(Canvas.DOWN);
                break;
        }
        app.canvas.refresh();
    }

    /**
     * Walks lines by row: entries that share one row value sit on the same row. Canvas.UP
     * returns the first entry of the previous row and stays at 0 on the first row. Canvas.DOWN
     * returns the first entry of the next row, or the given entry on the last row.
     */
    private short stepLine(int direction, short line) {
        switch (direction) {
            case Canvas.UP:
                if (line > 0)
                    line--;
                while (line > 0 && lines[line].row == lines[line - 1].row)
                    line--;
                return line;
            case Canvas.DOWN:
                short beginLine = line;
                while (line < lines.length - 1 && lines[line].row == lines[line + 1].row)
                    line++;
                return (line == lines.length - 1 || lines[line + 1].row == lines[beginLine].row ? beginLine : (short) (line + 1));
            default:
                return -1;
        }
    }

    public void update() {
        if (item.parent == null)
            app.canvas.splitView = false;
        this.screenX = 0;
        if (app.canvas.splitView) {
            // In split view the article fills the lower half, below the item list.
            this.screenY = (short) (app.canvas.headerHeight - 1 + (app.canvas.bodyHeight + 2) / 2 + 2);
            this.viewHeight = (short) (app.canvas.headerHeight - 1 + app.canvas.bodyHeight + 2 - this.screenY + 4);
        } else {
            this.screenY = (short) (app.canvas.headerHeight - 2);
            this.viewHeight = (short) (app.canvas.bodyHeight + 2);
        }
        if (app.canvas.screenId == 0) {
            this.screenY++;
            this.viewHeight--;
        }
        // Wrapping space.
        this.viewWidth = (short) (app.canvas.canvasWidth - 5);
        computeLayout();
        // Example: a 14 px font gives 16 px rows, and 170 px of height fits 10 rows. visibleLines
        // must be set before computeLastIndex.
        this.lineHeight = (byte) (this.app.textFont.getHeight() + 2);
        this.visibleLines = (byte) (this.viewHeight / this.lineHeight);
        computeLastIndex();

        // During a transition the text and position are kept; only topLine is clamped to the new
        // lastIndex.
        if (app.canvas.changingScreen) {
            if (topLine > lastIndex)
                topLine = lastIndex;
            return;
        }

        // Lines are rewrapped only after setItem, while the layout above is redone on every call.
        if (dirty) {
            buildLines();
            dirty = false;
        }
        // Split view starts at the focus line; otherwise at the top row, or at the image when
        // there is one.
        this.topLine = (byte) (image == null ? (app.canvas.splitView ? this.focusIndex : 0) : -1);

        if (item.link.equals(app.aboutLabel) || item.link.startsWith(app.welcomeTitle) || item.link.equals(app.helpLabel)) {
            app.canvas.titleText = this.item.title;
        } else
            app.canvas.titleText = app.feedTree.selected.getTitle();

        this.leftArrowX = (short) (app.canvas.canvasWidth - 48);
        rightArrowX = (short) (app.canvas.canvasWidth - 9);
        app.canvas.leftArrowSelected = false;
        app.canvas.rightArrowSelected = false;
    }

    /**
     * Treats "n/a" in any letter case as empty. str must not be null.
     */
    String blankIfNa(String str) {
        return (str.length() == 3 && "n/a".equals(str.toLowerCase()) ? "" : str);
    }

    private void buildLines() {
        String url = blankIfNa(item.url);
        if (url.equals("") && !item.hasImage)
            ;
        else
            url += "\n";

        if (!(item.link.equals(app.helpLabel) || item.link.startsWith(app.welcomeTitle) || item.link.equals(app.aboutLabel)))
            url += "\n";

        // For the about, help and welcome entries only the text is wrapped, without the bold
        // title header.
        if (item.link.equals(app.aboutLabel) || item.link.startsWith(app.welcomeTitle) || item.link.equals(app.helpLabel)) {
            lines = app.wrapText(blankIfNa(item.text), this.viewWidth - 2 * this.textMargin, 0);
        } else {
            String value = "<b> " + item.title + " </b> " + "\n" + url + blankIfNa(item.text);
            lines = app.wrapText(value, this.viewWidth - 2 * this.textMargin, 0);
        }
        this.totalLines = lines[lines.length - 1].row;
        computeLastIndex();
    }
}
