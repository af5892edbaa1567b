/*
 * Draws a full-screen feed reader onto a Nokia FullCanvas and routes its keys. A set of public
 * flags, set by setFlags, picks which layers paint() draws in a fixed order: the body lists, the
 * header, the soft keys, the bottom progress bar, the menus and a dialog. A separate Timer runs a
 * ScrollTask that scrolls a one-line popup. That task sets the scrolling flag, so paint redraws
 * only the popup over the last frame, and hidePopup stops it. Soft keys go to a CommandListener2,
 * and other keys go to the open menu or the current ListRenderer.
 */
package com.galsavel.rssreader.ui;

import com.nokia.mid.ui.FullCanvas;

import com.galsavel.rssreader.AppState;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps the layout sizes, the flag set for each layer and the popup state for the app's single
 * reader canvas, and gets shared images, colours and views from AppState.
 */
public class ReaderCanvas extends FullCanvas {
    /**
     * Shared AppState instance, set in the constructor and read through getApp by the anonymous
     * animation task.
     */
    private static AppState app = null;
    public byte leftKeyCode;
    public byte rightKeyCode;
    public ListRenderer currentScreen;
    MenuItem leftCommand;
    MenuItem rightCommand;
    /**
     * Set by each ScrollTask tick so the next paint takes the popup-only fast path, and cleared by
     * hidePopup.
     */
    public boolean scrolling;
    /**
     * When set, paint fills the background and redraws the current screen; when clear, later
     * layers are drawn over the previous frame.
     */
    public boolean clearBackground;
    public boolean drawCommands;
    public boolean showMenu;
    public boolean showSubMenu;
    public boolean showDialog;
    public boolean showBottomBar;
    public boolean splitView;
    public boolean wrapItemText = true;
    public short canvasWidth;
    public short canvasHeight;
    public short headerX = 0;
    public short headerY = 0;
    public byte footerHeight;
    public MenuList menu;
    public MenuList subMenu;
    public String counterText = "";
    public String titleText = "";
    public String caption = "";
    private CommandListener2 commandListener;
    public boolean repaintProgress = true;
    public boolean ready;
    public boolean progressShown;
    public boolean changingScreen;
    public boolean dialogCancellable;
    public boolean saveCommands;
    boolean leftArrowSelected;
    boolean rightArrowSelected;
    boolean leftCommandPressed = false;
    boolean rightCommandPressed = false;
    /**
     * The id most recently chosen by changeScreen; restoreScreenId brings it back after setFlags
     * has set screenId to 0 for a menu.
     */
    private byte previousScreenId;
    public byte screenId = -1;
    /**
     * Values 4 and 5 draw a progress bar, 5 also animates dots in the bar text, and 6 moves the
     * wait image along the bar.
     */
    public byte animState;
    public byte progress;
    byte counterAlign;
    public byte menuIndex = 0;
    public byte displayMode = 1;
    public byte animFrame;
    byte padding;
    byte textAlign;
    /**
     * Written to the popup and read back by ScrollTask through the static accessors below.
     */
    byte pageStep = 1;
    public String text;
    private String dialogText;
    Image backBuffer;
    private short popupX;
    private short popupY;
    private short popupHeight;
    private short popupWidth;
    private Font popupFont;
    private String popupText;
    private short popupTextY;
    /**
     * Horizontal shift of the popup text, zero or negative, so the text slides left as the ticker
     * runs.
     */
    private short scrollOffset = 0;
    private int popupColor;
    private ScrollTask scrollTask;
    /**
     * Separate from app.timer, so the popup ticker and the bar animation tasks run on different
     * timer threads.
     */
    private final Timer popupTimer = new Timer();
    private MenuItem savedLeftCommand;
    private MenuItem savedRightCommand;
    public short reservedWidth;
    public short headerHeight;
    public short bodyWidth;
    public short bodyHeight;
    public short topBarHeight;
    public short barX;
    public short barWidth;
    public short barY;
    public short barHeight;
    public String hint = "";

    public ReaderCanvas() {
        app = AppState.getInstance();
        canvasHeight = (short) getHeight();
        canvasWidth = (short) getWidth();
        // When the platform double-buffers, paint draws straight to the screen Graphics; otherwise
        // it draws into this image and drawBuffer copies it out.
        backBuffer = isDoubleBuffered() ? null : Image.createImage(canvasWidth, canvasHeight);

        // Heights over 150 get 7, heights from 101 to 149 get 3, and every other height gets 2.
        if (canvasHeight > 150)
            padding = 7;
        else if (canvasHeight > 100 && canvasHeight < 150)
            padding = 3;
        else
            padding = 2;

        initKeyCodes();

        // The soft-key bar image height sets the footer height, which layoutBars subtracts from
        // the body.
        footerHeight = (byte) app.getSoftKeyBarImage().getHeight();
    }

    /**
     * Screen id picks the header style. 2 uses the header image, 1 uses the top bar image (the top
     * bar height counts 6 px less than headerHeight), and 0 has no bar. Call this again whenever
     * screenId or the canvas size changes.
     */
    public void layoutBars() {
        // Top bar height 6 less than its image lets the body overlap the bar's lower edge by that
        // amount.
        topBarHeight = (short) (this.screenId == 2 ?
                app.getHeaderImage().getHeight() :
                this.screenId == 1 ?
                        app.getTopBarImage().getHeight() - 6 :
                        0);
        headerHeight = (short) (this.screenId == 2 ?
                app.getHeaderImage().getHeight() :
                this.screenId == 1 ?
                        app.getTopBarImage().getHeight() :
                        0);
        bodyWidth = canvasWidth;
        // For example, canvas height 208, footer 20 and header 30 give a body height of 208 - 20 -
        // 30 + 1 = 159.
        bodyHeight = (short) (canvasHeight - footerHeight - headerHeight + 1);
        barHeight = 15;
        // The bottom bar is fixed at 15 px and sits flush with the bottom edge.
        barY = (short) (canvasHeight - barHeight);
    }

    /**
     * Returns false and changes nothing when the id is already current. Otherwise it records the
     * id in both fields, lays out the bars again and lets the current screen update while
     * changingScreen is set.
     */
    public boolean changeScreen(int screenId) {
        if (this.screenId != screenId) {
            previousScreenId = this.screenId = (byte) screenId;
            layoutBars();
            changingScreen = true;

            if (currentScreen != null)
                currentScreen.update();

            changingScreen = false;
            return true;
        }
        return false;
    }

    /**
     * Resets the flags to a plain screen view with soft keys, keeping the current header style,
     * before the list recomputes its layout.
     */
    public void showScreen(ListRenderer list, boolean refresh) {
        setFlags(true, screenId, true, false, false, false, false);
        this.currentScreen = list;
        this.currentScreen.update();
        if (refresh)
            refresh();
    }

    public void setCounter(String text, int counterAlign, boolean refresh) {
        this.counterText = text;
        this.counterAlign = (byte) counterAlign;
        if (refresh)
            refresh();
    }

    /**
     * haveAnimation is not read here; the bar text animation is started only through
     * startTextAnimation.
     */
    public void setText(String text, int textAlign, boolean refresh, boolean haveAnimation) {
        this.text = text;
        this.textAlign = (byte) textAlign;
        if (refresh)
            refresh();
    }

    /**
     * Opening paints one full frame with the menu over the screen, then sets clearBackground off
     * and screenId to 0, so later repaints draw only the menu over that frozen frame. Closing
     * restores the header id chosen by changeScreen and returns to full repaints.
     */
    public void toggleMenu(boolean show) {
        if (show) {
            hidePopup();
            menu.repaint = true;
            setFlags(true, screenId, true, false,  true, false, false);
            refresh();
            hidePopup();
            setFlags(false, 0, false, false, true, false, false);
        } else {
            restoreScreenId();
            setFlags(true, screenId, true, false,  false, false, false);
        }
    }

    /**
     * Opening a submenu draws only the submenu over the current frame. Closing redraws the screen
     * with the main menu once, then goes back to the menu-only repaints used by toggleMenu.
     */
    public void toggleSubMenu(boolean show) {
        if (show) {
            hidePopup();
            setFlags(false, 0, false, false, false, true, false);
        } else {
            menu.repaint = true;
            restoreScreenId();
            setFlags(true, screenId, true, false, true, false, false);
            refresh();
            setFlags(false, 0, false, false, true, false, false);
        }
    }

    public void restoreScreenId() {

        screenId = previousScreenId;
    }

    /**
     * saveCommands is a one-shot flag. When it is set, the pair being replaced is kept for
     * restoreCommands and the flag is cleared. Otherwise the saved pair is dropped, so a later
     * restoreCommands leaves both soft keys null.
     */
    public void setCommands(MenuItem left, MenuItem right) {
        if (saveCommands) {

            savedLeftCommand = leftCommand;
            savedRightCommand = rightCommand;
            saveCommands = false;
        } else {
            savedLeftCommand = null;
            savedRightCommand = null;
        }

        leftCommandPressed = false;
        rightCommandPressed = false;
        leftCommand = left;
        rightCommand = right;
    }

    /**
     * Puts back the pair saved by setCommands and clears the saved copy, so a second call leaves
     * both commands null.
     */
    public void restoreCommands() {
        leftCommand = savedLeftCommand;
        rightCommand = savedRightCommand;
        savedLeftCommand = null;
        savedRightCommand = null;
    }

    public void setCommandListener(CommandListener2 cmdListener) {
        commandListener = cmdListener;
    }

    /**
     * Every branch sets the left key code to -6 and the right key code to -7.
     */
    private void initKeyCodes() {
        String phone = app.getPlatform();
        if (phone.indexOf("SonyErriccsonK700") > 0) {
            leftKeyCode = -6;
            rightKeyCode = -7;

        } else if (phone.indexOf("Nokia6600") > 0) {
            leftKeyCode = -6;
            rightKeyCode = -7;

        } else {
            leftKeyCode = -6;
            rightKeyCode = -7;
        }
    }

    /**
     * The layers below are drawn in order, so a later one covers an earlier one. For example, the
     * dialog is drawn over the menu and the soft keys.
     */
    protected void paint(Graphics g) {
        Graphics graphics = backBuffer == null ? g : backBuffer.getGraphics();

        // A tick of a running ticker redraws only the popup over the existing frame and skips
        // every other layer; a tick that set scrolling as hidePopup stopped it is not one.
        if (scrolling && scrollTask.running) {
            drawPopup(graphics);
            drawBuffer(g);
            return;
        }

        // A cleared background is the only case in which the body lists are painted.
        if (clearBackground) {
            graphics.setColor(app.backgroundColor);
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);

            currentScreen.paint(graphics);
            // In split view the list and the article share the body, one above the other.
            if (splitView && currentScreen != app.feedTree)
                (currentScreen == app.itemList ? (ListRenderer) app.articleView : app.itemList).paint(graphics);
        }

        // screenId 0 means no header; 1 and 2 choose drawTopBar or drawHeaderBar.
        if (screenId > 0)
            drawHeader(graphics);

        if (drawCommands)
            drawSoftKeys(graphics);

        if (showBottomBar)
            drawBottomBar(graphics);

        if (showMenu)
            menu.paint(graphics);

        if (showSubMenu)
            subMenu.paint(graphics);

        if (showDialog)
            drawDialog(graphics);

        drawBuffer(g);
    }

    /**
     * Copies the back buffer to the screen when one exists. The progressShown flag is cleared only
     * on a full repaint.
     */
    private void drawBuffer(Graphics g) {
        if (backBuffer != null)
            g.drawImage(backBuffer, 0, 0, 0);

        if (clearBackground) {
            if (progressShown) {
                progressShown = false;
            }
        }
    }

    /**
     * Sets all seven layer flags together, so a caller must pass each one; any flag left out would
     * keep a stale layer on screen.
     */
    public void setFlags(boolean clearBackground, int screenId, boolean drawCommands, boolean showBottomBar,boolean showMenu,
                         boolean showSubMenu, boolean showDialog) {
        this.clearBackground = clearBackground;
        this.screenId = (byte) screenId;
        this.drawCommands = drawCommands;
        this.showBottomBar = showBottomBar;
        this.showMenu = showMenu;
        this.showSubMenu = showSubMenu;
        this.showDialog = showDialog;
    }

    /**
     * Draws the line above the bar, then the progress or wait image chosen by animState, then the
     * bar text.
     */
    public void drawBottomBar(Graphics g) {
        g.setColor(app.lineColor);
        g.drawLine(0, barY - 1, canvasWidth, barY - 1);

        if (animState == 5 || animState == 4) {

            g.setColor(app.backgroundColor);
            g.fillRect(barX, barY, barWidth, barHeight);
            g.setColor(app.lineColor);
            g.drawLine(barWidth, barY, barWidth, barY + barHeight);

            g.setColor(app.progressColor);
            // The fill width scales with progress; for example, a bar width of 120 at 50 percent
            // fills 120 * 50 / 100 = 60 px.
            g.fillRect(barX, barY, barWidth * progress / 100, barHeight);
        } else if (animState == 6) {

            g.setColor(app.backgroundColor);
            g.fillRect(0, barY, barWidth, barHeight);
            g.drawImage(app.getWaitImage(), barX, barY + 1, 0);
        }

        if (!text.equals("")) {
            int x = 0;
            Font font = app.textFont;
            if (textAlign == 0) {
                x = barX + 5;
            } else if (textAlign == Graphics.HCENTER) {
                String measuredText = "";
                font = app.boldFont;
                // While dots animate (animState 5), the centre is measured on the message plus
                // three dots, so the text start stays fixed as dots appear and vanish. Any other
                // text is measured as it is, in the plain font.
                if (text.startsWith(app.connectingMsg) && animState == 5) {
                    measuredText = app.connectingMsg + "...";
                } else if (text.startsWith(app.progressLabel) && animState == 5) {
                    measuredText = app.progressLabel + "...";
                } else {
                    measuredText = text;
                    font = app.textFont;
                }
                // For example, barX 0, barWidth 120 and a measured width of 60 give x = (120 - 60)
                // / 2 = 30.
                x = barX + (barWidth - font.stringWidth(measuredText)) / 2;
            }
            g.setColor(app.textColor);
            g.setFont(font);
            g.drawString(text, x, barY + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the border offset by one pixel, then the ticker background, then the text shifted by
     * scrollOffset. The cover line at the right edge hides text that runs past the box.
     */
    public void drawPopup(Graphics g) {
        g.setColor(app.borderColor);
        g.drawRect(popupX + 1, popupY + 1, popupWidth - 1, popupHeight - 1);

        g.setColor(app.tickerBackgroundColor);
        g.fillRect(popupX, popupY, popupWidth, popupHeight);

        g.setColor(popupColor);
        g.setFont(popupFont);
        // A textY of -99 means centre the text in a feed tree row below popupY; any other value is
        // used as the text's top.
        g.drawString(popupText, popupX + 3 + scrollOffset, popupTextY != -99 ?
                popupTextY : popupY + 1 + (app.feedTree.rowHeight - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

        //draw a cover line
        g.setColor(app.borderColor);
        g.drawLine(popupX + popupWidth, popupY + 1, popupX + popupWidth, popupY + popupHeight);
    }

    /**
     * Style 2 draws the image header, and any other non-zero id draws the tiled top bar.
     */
    public void drawHeader(Graphics g) {
        if (screenId == 2) {
            drawHeaderBar(g);
        } else {
            drawTopBar(g);
        }
    }

    /**
     * Tiles the top bar image across the width, draws a two-tone separator, and draws the title on
     * the left and the counter on the right. In an article view the counter shows page arrows and
     * the page counter.
     */
    private void drawTopBar(Graphics g) {
        int x = 0;
        int y = 0;
        int w = canvasWidth - 1;
        // The vertical separator sits at about two thirds of the width. For example, width 176
        // gives w = 175 and separatorX = 175 * 2 / 3 - 8 = 108.
        int separatorX = w * 2 / 3 - 8;
        int titleWidth = separatorX - x;

        // Tiling repeats the image from x = 0 until the whole width is covered.
        for (int xx = 0; xx < canvasWidth; xx += app.getTopBarImage().getWidth())
            g.drawImage(app.getTopBarImage(), xx, y, Graphics.TOP | Graphics.LEFT);

        g.setColor(app.borderColor);
        g.drawLine(separatorX, y, separatorX, y + topBarHeight - 1);

        g.setColor(app.separatorLightColor);
        g.drawLine(separatorX + 1, y, separatorX + 1, y + topBarHeight - 1);

        g.setColor(app.headerTextColor);

        // The plain font is used for an item list of any feed other than bookmarks, and for an
        // article with a parent; all other screens use bold.
        g.setFont(((currentScreen instanceof ItemList && !app.feedTree.selected.getTitle().equals(app.bookmarksLabel)) ||
                (currentScreen instanceof ArticleView && app.articleView.item.parent != null)) ? app.textFont
                : app.boldFont);
        // Titles of up to 10 characters are drawn whole; longer ones are passed to
        // AppState.truncate with the width left of the separator minus 16.
        String titleText = this.titleText.length() <= 10 ? this.titleText : AppState.truncate(
                this.titleText, g.getFont(), titleWidth - 16, 10);

        g.drawString(titleText, x + 5, y + 3 + g.getFont().getBaselinePosition(),
                Graphics.BASELINE | Graphics.LEFT);

        // A feed tree whose root folder is a leaf shows no counter.
        if (currentScreen instanceof FeedTreeView && app.rootFolder.isLeaf())
            counterText = "";

        g.setFont(app.textFont);
        int counterShift = 0;
        if (currentScreen instanceof ArticleView && app.articleView.item.parent != null) {
            if (app.articleView.fullStoryShown) {
                setCounter(app.fullStoryLabel, 2, false);
            } else {
                // The counter is the page position in the item list; for example, selected index 2
                // of 5 items gives "3/5".
                int pageNumber = app.itemList.selectedIndex() + 1;
                int totalPages = app.itemList.items.length;
                String s = pageNumber + "/" + totalPages;
                setCounter(s, 2, false);

                if (!splitView) {
                    // The arrow row is placed near the vertical centre of the text line and stored
                    // on the article view.
                    app.articleView.arrowY = (short) (y + 3 + g.getFont().getHeight() /
                            2 - 6);

                    g.setColor(app.arrowColor);
                    if (leftArrowSelected) {
                        g.setColor(app.highlightColor);
                        g.fillRect(app.articleView.leftArrowX - 1, app.articleView.arrowY - 2, 7, 10);
                        g.setColor(app.highlightTextColor);
                    }

                    app.canvas.drawArrow(g, app.articleView.leftArrowX + 4, app.articleView.arrowY, 1);

                    g.setColor(app.arrowColor);
                    if (rightArrowSelected) {
                        g.setColor(app.highlightColor);
                        g.fillRect(app.articleView.rightArrowX - 2, app.articleView.arrowY - 2, 7, 10);
                        g.setColor(app.highlightTextColor);
                    }

                    app.canvas.drawArrow(g, app.articleView.rightArrowX, app.articleView.arrowY, 2);
                    // counterShift moves the right-aligned counter left so it sits centred between
                    // the two page arrows.
                    counterShift = canvasWidth - app.articleView.rightArrowX - 8;
                    // For example, width 176, rightArrowX 160, leftArrowX 130 and counter width 20
                    // give 176 - 160 - 8 = 8, then 8 + (160 - 130 + 4 - 20) / 2 - 1 = 14.
                    counterShift = counterShift + (app.articleView.rightArrowX - app.articleView.leftArrowX + 4 - g.getFont().stringWidth(
                            counterText)) / 2 - 1;
                }
            }
        }

        g.setColor(app.headerTextColor);
        g.drawString(counterText, x + w - 4 - counterShift, y + 3 + g.getFont().
                getBaselinePosition(), Graphics.BASELINE | Graphics.RIGHT);
    }

    /**
     * Draws the header image at headerX, headerY and tiles the top bar image to its right. The
     * title is right-aligned on row 2 and the counter on row 20, with page arrows in an article
     * view as in drawTopBar.
     */
    private void drawHeaderBar(Graphics g) {
        g.drawImage(app.getHeaderImage(), headerX, headerY, Graphics.TOP | Graphics.LEFT);
        for (int xx = headerX + app.getHeaderImage().getWidth();
             xx < canvasWidth;
             xx += app.getTopBarImage().getWidth()) {
            g.drawImage(app.getTopBarImage(), xx, headerY, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(app.textColor);
        g.setFont(((currentScreen instanceof ItemList && !app.feedTree.selected.getTitle().equals(app.bookmarksLabel)) ||
                (currentScreen instanceof ArticleView && app.articleView.item.parent != null)) ? app.textFont
                : app.boldFont);
        // Titles over 16 characters are truncated, measured in bold for the feed tree and in the
        // plain font elsewhere.
        String titleText = this.titleText.length() <= 16 ? this.titleText : AppState.truncate(
                this.titleText, currentScreen instanceof FeedTreeView ? app.boldFont : app.textFont,
                canvasWidth - (app.getHeaderImage().getWidth() - 6), 16);

        g.drawString(titleText, canvasWidth - 4, 2, Graphics.TOP | Graphics.RIGHT);

        if (currentScreen instanceof FeedTreeView && app.rootFolder.isLeaf())
            counterText = "";

        g.setFont(app.textFont);
        int counterShift = 0;

        if (currentScreen instanceof ArticleView && app.articleView.item.parent != null) {
            if (app.articleView.fullStoryShown) {
                setCounter(app.fullStoryLabel, 2, false);
            } else {
                int pageNumber = app.itemList.selectedIndex() + 1;
                int totalPages = app.itemList.items.length;
                String s = pageNumber + "/" + totalPages;
                setCounter(s, 2, false);

                if (!splitView) {
                    // The arrow row is computed from the fixed counter row 20 and stored on the
                    // article view as a byte.
                    app.articleView.arrowY = (byte) (20 + g.getFont().getHeight() /
                            2 - 6);

                    g.setColor(app.arrowColor);
                    if (leftArrowSelected) {
                        g.setColor(app.highlightColor);
                        g.fillRect(app.articleView.leftArrowX - 1, app.articleView.arrowY - 2, 7, 10);
                        g.setColor(app.highlightTextColor);
                    }

                    app.canvas.drawArrow(g, app.articleView.leftArrowX + 4, app.articleView.arrowY, 1);

                    g.setColor(app.arrowColor);
                    if (rightArrowSelected) {
                        g.setColor(app.highlightColor);
                        g.fillRect(app.articleView.rightArrowX - 2, app.articleView.arrowY - 2, 7, 10);
                        g.setColor(app.highlightTextColor);
                    }

                    app.canvas.drawArrow(g, app.articleView.rightArrowX, app.articleView.arrowY, 2);
                    counterShift = canvasWidth - app.articleView.rightArrowX - 8;
                    counterShift = counterShift + (app.articleView.rightArrowX - app.articleView.leftArrowX + 4 - g.getFont().stringWidth(
                            counterText)) / 2;
                }
            }
        }

        g.setColor(app.headerTextColor);

        g.drawString(counterText, canvasWidth - 4 - counterShift, 20,
                Graphics.TOP | Graphics.RIGHT);

    }

    /**
     * Tiles the soft-key bar along the bottom. It also writes each command's label box into that
     * MenuItem's left, top, width and height fields before drawing the label, highlighted when
     * that key is pressed.
     */
    private void drawSoftKeys(Graphics g) {
        for (int xx = 0; xx < canvasWidth; xx += app.getSoftKeyBarImage().getWidth())
            g.drawImage(app.getSoftKeyBarImage(), xx, canvasHeight + 1, Graphics.BOTTOM | Graphics.LEFT);

        g.setFont(app.boldFont);

        if (leftCommand != null) {
            leftCommand.left = 5;
            leftCommand.top = (short) (canvasHeight - app.boldFont.getHeight());
            leftCommand.width = (short) app.boldFont.stringWidth(leftCommand.label);
            leftCommand.height = (short) (canvasHeight - leftCommand.top);

            g.setColor(app.softKeyTextColor);
            if (leftCommandPressed) {
                g.setColor(app.highlightColor);
                g.fillRect(leftCommand.left, leftCommand.top, leftCommand.width,
                        leftCommand.height);
                g.setColor(app.highlightTextColor);
            }

            g.drawString(leftCommand.label, 5, canvasHeight - 1, Graphics.BOTTOM |
                    Graphics.LEFT);
        }

        if (rightCommand != null) {
            int w = app.boldFont.stringWidth(rightCommand.label);

            // The right label ends 4 px from the right edge, so its box starts at canvasWidth - 4
            // - label width.
            rightCommand.left = (short) (canvasWidth - 4 - w);
            rightCommand.top = (short) (canvasHeight - app.boldFont.getHeight());
            rightCommand.width = (short) w;
            rightCommand.height = (short) (canvasHeight - rightCommand.top);

            g.setColor(app.softKeyTextColor);
            if (rightCommandPressed) {
                g.setColor(app.highlightColor);
                g.fillRect(rightCommand.left, rightCommand.top, rightCommand.width,
                        rightCommand.height);
                g.setColor(app.highlightTextColor);
            }

            g.drawString(rightCommand.label, canvasWidth - 4, canvasHeight - 1,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * The star key is handled before soft keys. Soft keys go to the command listener. Other keys
     * reach handleKey only when no dialog is shown.
     */
    protected void keyPressed(int key) {
        //disable keys on title bar animation
        if (showBottomBar && (key != rightKeyCode))
            return;

        //the star key cycles through the header styles
        if (key == '*') {

            // An open menu is closed first by acting as if the right soft key had been pressed.
            if (showMenu || showSubMenu) {
                keyPressed(rightKeyCode);
            }

            // Cycles the header style 2, 1, 0 and back to 2, and saves the new style as the view
            // mode.
            int nextScreen = screenId - 1;
            if (nextScreen == -1)
                nextScreen = 2;

            if (changeScreen(nextScreen)) {
                app.viewMode = "" + this.screenId;
                app.store.saveSettings();
                hidePopup();
                refresh();
            }
            return;
        }
        if (!handleSoftKey(key) && !showDialog) {
            handleKey(key);
        }
    }

    /**
     * Only arrow keys repeat everywhere; FIRE repeats only in the article view, and other held
     * keys do nothing.
     */
    protected void keyRepeated(int key) {
        int ga = getGameAction(key);

        if (ga == Canvas.UP
                || ga == Canvas.DOWN ||
                ga == Canvas.LEFT
                || ga == Canvas.RIGHT) {
            keyPressed(key);
            return;
        }

        if (currentScreen == app.articleView) {

            if (ga == Canvas.FIRE) {
                keyPressed(key);
                return;
            }
        }
    }

    protected void keyReleased(int key) {
        currentScreen.onKeyReleased(getGameAction(key));
    }

    /**
     * Stores the new size, rebuilds the menus, stops the popup, lays out the bars again and lets
     * the current screen update. The back buffer keeps the size it was given in the constructor.
     */
    protected void sizeChanged(int w, int h) {
        canvasWidth = (short) w;
        canvasHeight = (short) h;
        app.commandListener.resetMenus();

        hidePopup();

        layoutBars();

        currentScreen.update();
    }

    /**
     * Toggles between Transition and Normal modes
     * @param enter	- true is Transition Mode false if normal mode
     * @param repaint, true if need to refresh screen. false will not repaint
     */
    public void setTransition(boolean enter, boolean repaint) {
        // Does nothing when the bar is already in the requested state, so repeated calls cannot
        // save the soft keys twice or restore them twice.
        if ((enter && showBottomBar) || (!enter && !showBottomBar))
            return;

        hidePopup();

        if (enter) {
            ready = false;
            progress = 0;

            if (animState == 5) {

                barX = 0;

                setCommands(null, app.cancelCommand);

                // The bar runs from the left edge up to 10 px before the cancel label, so the
                // label stays visible beside it.
                barWidth = (short) (canvasWidth - 10 - barX - app.boldFont.stringWidth(rightCommand.label));
                setText(app.connectingMsg, Graphics.HCENTER, false, false);

                animFrame = 3;
                setFlags(true, screenId, true, true, false, false, false);
                startTextAnimation();
            } else {
                // Other animation states start barX at (canvasWidth - 65) / 2. The saveCommands
                // flag keeps the current soft keys, so leaving the transition can restore them.
                barX = (short) ((canvasWidth - 65) / 2);
                barWidth = canvasWidth;
                text = "";
                saveCommands = true;
                setCommands(null, null);
                setFlags(true, screenId, true, true, false, false, false);
            }
        } else {
            ready = true;
            // After a progress transition the listener rebuilds the soft keys; after any other
            // transition the pair saved on entry is put back.
            if (animState == 5 || animState == 4) {
                app.commandListener.updateSoftKeys();
            } else {
                restoreCommands();
            }

            setFlags(true, screenId, true, false, false, false, false);
        }

        if (repaint)
            refresh();
    }

    /**
     * Starts the timer that animates the trailing dots of the bar text,
     * or moves the wait image along the bar.
     */
    public void startTextAnimation() {

        // Adds three dots at once, matching animFrame 3. Each tick then moves the frame to 0 (all
        // three dots removed) or to 1, 2 or 3 (one dot added), so the text cycles from no dots to
        // three dots.
        animFrame = 3;

        text = text + "...";

        TimerTask task = new TimerTask() {

            public void run() {
                // Once ready is set, the task stops itself, and a dot animation leaves animState
                // at 4, so the bar then shows progress only.
                if (ready) {
                    if (animState == 5) {

                        getApp().canvas.animState = 4;
                    }
                    this.cancel();
                    return;
                }

                if (animState == 5) {
                    animFrame++;
                    animFrame %= 4;
                    if (animFrame == 0) {
                        text = text.substring(0, text.length() - 3);
                    } else {
                        text = text + ".";
                    }
                } else if (animState == 6) {
                    // The wait image moves 2 px per tick and jumps back to the left edge after
                    // passing the right edge.
                    if (barX >= canvasWidth) {
                        barX = 0;
                    } else {
                        barX += 2;
                    }
                }

                refresh();
            }
        };

        // Dots change every 400 ms; the wait image moves every 10 ms.
        if (animState == 5) {
            app.timer.schedule(task, 5, 400);
        } else {
            app.timer.schedule(task, 1, 10);
        }

    }

    /**
     * Sets the value of the progress bar shown in the bottom bar.
     */
    public void setProgress(int value, boolean repaint) {
        // Values outside 0 to 100 are ignored and leave the previous progress.
        if (value < 0 || value > 100)
            return;
        progress = (byte) value;
        if (repaint)
            refresh();
    }

    /**
     * Draws a 5 px wide track with a shaded thumb, all in red when pressed. A thumb shorter than 5
     * px draws nothing at all.
     */
    public void drawScrollBar(int x, int y, int height, int thumbY, int thumbHeight,
                              Graphics g, boolean isPressed) {
        if (thumbHeight < 5)
            return;

        // When ListRenderer.visible is clear, the strip is first cleared and given a shadow.
        if (!ListRenderer.visible) {
            g.setColor(app.backgroundColor);
            g.fillRect(x - 1, y, 7, height);
            drawScrollShadow(g, x, y, height);
        }

        g.setColor(0x040305);
        g.drawRect(x, y, 5, height - 1);

        g.setColor(app.lineColor);
        g.drawRect(x, thumbY, 5, thumbHeight);

        g.setColor(isPressed ? 0xFF0000 : app.thumbBorderColor);
        g.drawRect(x + 1, thumbY + 1, 5 - 2, thumbHeight - 1 - 1);

        g.setColor(isPressed ? 0xFF0000 : app.thumbFillColor);
        g.drawRect(x + 2, thumbY + 2, 5 - 3, thumbHeight - 1 - 2);

        // inner shading of the thumb
        g.setColor(isPressed ? 0xFF0000 : app.thumbDarkColor);
        g.drawLine(x + 2, thumbY + 2, x + 2, thumbY + thumbHeight - 2);
        g.setColor(isPressed ? 0xFF0000 : app.thumbLightColor);
        g.drawLine(x + 3, thumbY + 2, x + 3, thumbY + thumbHeight - 2);
    }

    /**
     * Four one-pixel columns fade from dark at x + 1 to light at x + 4.
     */
    public void drawScrollShadow(Graphics g, int x, int y, int height) {
        // shadow lines, darkest first
        g.setColor(0x4F4E50);
        g.drawLine(x + 1, y, x + 1, y + height);
        g.setColor(0x888A8B);
        g.drawLine(x + 2, y, x + 2, y + height);
        g.setColor(0xCBCBCC);
        g.drawLine(x + 3, y, x + 3, y + height);
        g.setColor(0xE3E3E3);
        g.drawLine(x + 4, y, x + 4, y + height);
    }

    /**
     * Puts back the saved soft keys and repaints the current screen with its header and soft keys.
     */
    public void reloadScreen() {
        app.canvas.restoreCommands();
        setFlags(true, screenId, true, false, false, false, false);
        app.canvas.refresh();
    }

    /**
     * Runs every millisecond after a one-second delay. Each tick moves the text one pixel left
     * until its right end fits inside the box, then snaps it back to the start. Setting running to
     * false stops it at its next tick.
     */
    private class ScrollTask extends TimerTask {

        private boolean firstRun = true;
        public boolean running = true;
        private Font font;

        ScrollTask(Font f) {
            font = f;
        }

        public void run() {
            if (!running) {
                cancel();
                return;
            }
            // The text fits when its right end, popupX + 3 + offset + text width, is at or left of
            // popupX + popupWidth.
            if (getPopupX(ReaderCanvas.this) + 3 + getPopupOffset(ReaderCanvas.this) + font.stringWidth(getPopupText(ReaderCanvas.this)) <= getPopupX(ReaderCanvas.this) + getPopupWidth(ReaderCanvas.this))
                setPopupOffset(ReaderCanvas.this, (short) 0);
            else
                decrementPopupOffset(ReaderCanvas.this, 1);
            scrolling = true;
            // Repaints only the popup box, one pixel wider and taller to take in the border and
            // the cover line.
            repaintRegion(getPopupX(ReaderCanvas.this),getPopupY(ReaderCanvas.this),getPopupWidth(ReaderCanvas.this) + 1,
                    getPopupHeight(ReaderCanvas.this) + 1);
            // pause when the text fits or has just wrapped back to the start
            if (!firstRun && (getPopupOffset(ReaderCanvas.this) == 0 || getPopupX(ReaderCanvas.this) + 3 + getPopupOffset(ReaderCanvas.this) + font.stringWidth(getPopupText(ReaderCanvas.this)) <= getPopupX(ReaderCanvas.this) + getPopupWidth(ReaderCanvas.this)))
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    //nothing to do
                }
            firstRun = false;
        }
    }

    /**
     * Shows a popup only when no dialog, transition bar or menu is on screen. A new ScrollTask on
     * the canvas's popup Timer makes its first tick after one second.
     */
    public void showPopup(int x, int y, int width, int height, String text, Font font, int color, int textY) {
        // A call with the same box and text while the ticker is running keeps the ticker running
        // and does not restart it.
        if (popupX == x &&
                popupY == y &&
                popupWidth == width &&
                popupHeight == height &&
                popupText.equals(text) &&
                scrollTask != null &&
                scrollTask.running)
            return;
        hidePopup();
        // The old popup is stopped even when the new one is then refused because another layer is
        // showing.
        if (showDialog || showBottomBar || showMenu || showSubMenu)
            return;
        popupX = (short) x;
        popupY = (short) y;
        popupWidth = (short) width;
        popupHeight = (short) height;
        popupText = text;
        popupFont = font;
        popupColor = color;
        popupTextY = (short) textY;
        scrollTask = new ScrollTask(font);
        popupTimer.schedule(scrollTask, 1000, 1);
    }

    /**
     * Stops and cancels the ticker, and resets the offset so the next popup starts at its left
     * edge.
     */
    public void hidePopup() {

        this.scrolling = false;

        if (scrollTask != null) {
            scrollTask.running = false;// stop the old ticker scrolling
            scrollTask.cancel();
        }

        this.scrollOffset = 0;
    }

    /**
     * Stops any popup, then repaints and waits for the paint to finish before returning.
     */
    public void refresh() {
        hidePopup();
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Closes any transition and menu first. The current soft keys are saved so restoreCommands can
     * bring them back. An INFO alert gets an OK key unless it can be cancelled, and a CONFIRMATION
     * alert gets yes and no.
     */
    public void showAlert(String text, boolean cancellable, AlertType alertType, boolean show) {
        hidePopup();
        setTransition(false, false);

        dialogCancellable = cancellable;
        dialogText = text == null ? "" : text;

        if (showMenu || showSubMenu) {
            toggleMenu(false);
            app.commandListener.updateSoftKeys();
        }

        saveCommands = true;
        if (alertType == AlertType.INFO)
            app.canvas.setCommands(null, cancellable ? null : app.okCommand);
        if (alertType == AlertType.CONFIRMATION)
            app.canvas.setCommands(app.yesCommand, app.noCommand);

        setFlags(true, screenId, true, false, false, false, true);

        if (show)
            refresh();
    }

    /**
     * Wraps the text to fit the frame and centres the frame vertically. For example, font height
     * 14 gives a line height of 15, so three lines give a dialog height of 45 + 8 + 7 = 60.
     */
    public void drawDialog(Graphics g) {
        int margin = 12;
        // The dialog frame keeps a 12 px margin on each side of the canvas.
        int w = canvasWidth - 2 * margin;
        int padding = 10;
        String[] lines = AppState.wrapText(dialogText, app.textFont, w - 5 - 2 * padding,
                0);
        short lineHeight = (short) (app.textFont.getHeight() + 1);
        short dialogHeight = (short) (lineHeight * lines.length + 8 + lineHeight / 2);
        short x = (short) margin;

        int y = (canvasHeight - dialogHeight) / 2;
        app.drawFrame(g, x, y, w, dialogHeight, app.backgroundColor, true);

        g.setColor(app.textColor);
        g.setFont(app.textFont);

        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x + padding, y + 3 + lineHeight / 4 + lineHeight * i, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Each arrow is a 7-pixel-high triangle drawn as four lines that shrink toward the tip. Any
     * type other than 1 to 4 draws nothing.
     */
    public void drawArrow(Graphics g, int x, int y, int arrowType) {

        switch (arrowType) {
            case 1:
                // Draw Left Arrow
                for (int i = 0; i < 4; i++) {
                    g.drawLine(x - i, y + i, x - i, y + 6 - i);
                }

                break;
            case 2:
                // Draw Right Arrow
                for (int i = 0; i < 4; i++) {
                    g.drawLine(x + i, y + i, x + i, y + 6 - i);
                }

                break;
            case 3:
                // Draw Up Arrow
                for (int i = 0; i < 4; i++) {
                    g.drawLine(x - i, y + i, x + i, y + i);
                }

                break;
            case 4:
                // Draw Down Arrow
                for (int i = 0; i < 4; i++) {
                    g.drawLine(x - (3 - i), y + i, x + (3 - i), y + i);
                }
                break;
        }
    }

    /**
     * Returns the selected item of the submenu when it is open; otherwise it returns the main
     * menu's selected item.
     */
    public MenuItem getActiveItem() {

        if (showSubMenu)
            return subMenu.getSelected();
        else
            return menu.getSelected();
    }

    public void repaintRegion(int x, int y, int width, int height) {
        this.repaint(x, y, width, height);
        this.serviceRepaints();
    }

    /**
     * An open submenu gets keys before the main menu. With no menu open, only game actions from 1
     * up to Canvas.FIRE reach the current screen.
     */
    public void handleKey(int key) {
        int ga = getGameAction(key);

        if (showSubMenu) {
            subMenu.handleKey(ga);
        } else if (showMenu) {
            menu.handleKey(ga);
        } else {

            //Handle keys on current screen
            if (currentScreen != null && ga > 0 && ga <= Canvas.FIRE)
                currentScreen.onKey(ga);

        }
    }

    /**
     * Returns true only when the key matches a soft key that has a command, so keyPressed does not
     * pass that key on to handleKey.
     */
    private boolean handleSoftKey(int key) {

        if (key == leftKeyCode && leftCommand != null) {
            commandListener.handleCommand(leftCommand);
            return true;
        }

        if (key == rightKeyCode && rightCommand != null) {
            commandListener.handleCommand(rightCommand);
            return true;
        }

        return false;
    }

    static AppState getApp() {
        return app;
    }

    /**
     * Static accessors let the inner ScrollTask read and change the popup fields of its outer
     * canvas.
     */
    static short getPopupX(ReaderCanvas canvas) {
        return canvas.popupX;
    }

    static short getPopupOffset(ReaderCanvas canvas) {
        return canvas.scrollOffset;
    }

    static short setPopupOffset(ReaderCanvas canvas, short value) {
        canvas.scrollOffset = value;
        return value;
    }

    static short decrementPopupOffset(ReaderCanvas canvas, int valueChangeWithSign) {
        canvas.scrollOffset -= valueChangeWithSign;
        return canvas.scrollOffset;
    }

    static String getPopupText(ReaderCanvas canvas) {
        return canvas.popupText;
    }

    static short getPopupWidth(ReaderCanvas canvas) {
        return canvas.popupWidth;
    }

    static short getPopupY(ReaderCanvas canvas) {
        return canvas.popupY;
    }

    static short getPopupHeight(ReaderCanvas canvas) {
        return canvas.popupHeight;
    }
}
