package com.galsavel.rssreader.ui;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

import com.galsavel.rssreader.AppTest;
import com.galsavel.rssreader.bo.Node;

import org.junit.Test;

/** Browse the tree, open a feed's articles, read, step and scroll, go back. */
public class BrowseReadTest extends AppTest {

    /** A key of the phone's keypad, given as its game action. */
    static void key(int gameAction) throws Exception {
        press(app.canvas.getKeyCode(gameAction));
    }

    /** A key press, then wait until the repaints it asked for are done. */
    static void press(int keyCode) throws Exception {
        app.canvas.keyPressed(keyCode);
        final boolean[] painted = new boolean[1];
        app.display.callSerially(new Runnable() {
            public void run() {
                painted[0] = true;
            }
        });
        waitFor("the repaint", new Check() {
            public boolean done() {
                return painted[0];
            }
        });
    }

    /** Options, then the menu entry at row item and its submenu row sub. */
    static void menu(int item, int sub) throws Exception {
        press(app.canvas.leftKeyCode);
        for (int i = 0; i < item; i++) key(Canvas.DOWN);
        key(Canvas.RIGHT);
        for (int i = 0; i < sub; i++) key(Canvas.DOWN);
        key(Canvas.FIRE);
    }

    /** The counter at the top right, once the screen is painted. */
    static void assertCounter(final String text) throws Exception {
        waitFor("the counter " + text + " (shows " + app.canvas.counterText + ")", new Check() {
            public boolean done() {
                return text.equals(app.canvas.counterText);
            }
        });
    }

    /** Guest sign-in, then "Update > All" from the tree's menu. */
    static void signInAndUpdate() throws Exception {
        signInAsGuest();
        menu(0, 1);
        waitForRequest();
        waitFor("the tree", new Check() {
            public boolean done() {
                return !app.canvas.showBottomBar && app.rootFolder.unreadCount == 8;
            }
        });
    }

    @Test
    public void openFolderFeedAndArticlesStepAndGoBack() throws Exception {
        signInAndUpdate();
        assertEquals("News", app.feedTree.selected.getTitle());
        key(Canvas.LEFT); // close the folder: its feeds leave the rows
        key(Canvas.DOWN);
        assertEquals("Tech Bits", app.feedTree.selected.getTitle());
        key(Canvas.UP);
        key(Canvas.RIGHT); // open it again, then into it
        key(Canvas.RIGHT);
        assertEquals("Science Notes", app.feedTree.selected.getTitle());

        key(Canvas.FIRE);
        assertSame(app.itemList, app.canvas.currentScreen);
        assertEquals(2, app.itemList.items.length);
        assertCounter("2 unread");

        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertSame(app.articleView, app.canvas.currentScreen);
        assertEquals("Counting bees with a microphone", app.articleView.item.title);
        assertCounter("2/2");
        key(Canvas.RIGHT); // no article after the last
        assertCounter("2/2");
        key(Canvas.LEFT);
        assertEquals("Why the sky turns red at sunset", app.articleView.item.title);
        assertCounter("1/2");
        key(Canvas.LEFT); // none before the first
        assertCounter("1/2");
        key(Canvas.RIGHT);
        assertCounter("2/2");

        press(app.canvas.rightKeyCode); // back
        assertSame(app.itemList, app.canvas.currentScreen);
        press(app.canvas.rightKeyCode);
        assertSame(app.feedTree, app.canvas.currentScreen);
        assertCounter("0 unread"); // both articles were read
        assertEquals(6, app.rootFolder.unreadCount);
    }

    @Test(timeout = 60000)
    public void aLongArticleScrollsAndPages() throws Exception {
        signInAndUpdate();
        // a long article and one with a title taller than the list, stored the way an update
        // stores them
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) text.append("lorem ipsum dolor sit amet ");
        app.reader.cacheItems(((Node) app.rootFolder.feeds.elementAt(0)).name
                + "^^2^^1800000000~~Long one~~" + text + "~~x~~N~~^^1700000000~~" + text + "~~x~~x~~N~~^^");
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        assertEquals("Tech Bits", app.feedTree.selected.getTitle());
        key(Canvas.FIRE);
        // the tall title makes a page of its own and fills the window alone
        assertEquals(app.itemList.pageOf[0] + 1, app.itemList.pageOf[1]);
        assertEquals(app.itemList.pageOf[1] + 1, app.itemList.pageOf[2]);
        listRowDrawn(); // a paint lays the window out
        key(Canvas.DOWN);
        assertEquals(1, app.itemList.top);
        key(Canvas.UP);
        key(Canvas.FIRE);
        assertEquals("Long one", app.articleView.item.title);
        int top = app.articleView.thumbY; // the scroll bar's thumb
        key(Canvas.DOWN);
        int down = app.articleView.thumbY;
        assertTrue(down > top);
        key(Canvas.UP);
        assertEquals(top, app.articleView.thumbY);
        key(Canvas.FIRE); // a page down
        assertTrue(app.articleView.thumbY > down);
    }

    @Test
    public void aFeedWithoutArticlesOffersAnUpdate() throws Exception {
        signInAsGuest();
        key(Canvas.LEFT);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertSame(app.feedTree, app.canvas.currentScreen);
        assertTrue(app.canvas.showDialog);
        assertSame(app.yesCommand, app.canvas.leftCommand);
        assertEquals(1, app.lastCommand);
    }

    @Test
    public void splitViewIsStoredAndShowsTheListAboveTheArticle() throws Exception {
        signInAndUpdate();
        SettingsTest.openSetting(28); // Display: Split View on
        ((ChoiceGroup) FormScreens.form.get(2)).setSelectedFlags(new boolean[] { true, true });
        SettingsTest.press(app.screens.applyCommand);
        SettingsTest.shown(app.canvas);
        app.reader.cacheItems("f2^^1^^1800000000~~Short one~~Two words.~~x~~N~~^^"); // heads Science Notes
        restart();
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        assertSame(app.articleView, app.canvas.currentScreen);
        assertTrue(app.articleView.screenY > app.itemList.screenY + app.itemList.viewHeight);
        // the list's selected row is drawn in the upper part, also through a back buffer
        assertTrue(listRowDrawn());
        app.canvas.backBuffer = Image.createImage(app.canvas.getWidth(), app.canvas.getHeight());
        assertTrue(listRowDrawn());
        app.canvas.backBuffer = null;
        for (int i = 0; i < 9; i++) key(Canvas.FIRE); // pages down to the last row and stays there
        app.articleView.setImage(Image.createImage(20, 20)); // as a downloaded image is shown
        assertTrue(listRowDrawn());

        key(Canvas.LEFT); // the list takes the keys
        assertSame(app.itemList, app.canvas.currentScreen);
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertEquals("Counting bees with a microphone", app.articleView.item.title);
        press(app.canvas.rightKeyCode); // back leaves the list and the article together
        assertSame(app.feedTree, app.canvas.currentScreen);
    }

    static boolean listRowDrawn() {
        Image shot = Image.createImage(app.canvas.getWidth(), app.canvas.getHeight());
        app.canvas.paint(shot.getGraphics());
        int[] row = new int[shot.getWidth() / 2];
        shot.getRGB(row, 0, row.length, 0, app.itemList.screenY + 4, row.length, 1);
        boolean drawn = false;
        for (int px : row) drawn |= (px & 0xFFFFFF) != app.backgroundColor;
        return drawn;
    }

    static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void popupsForWideLabelsShareOneTimerThread() throws Exception {
        signInAsGuest();
        long threads = timerThreads();
        for (int i = 0; i < 5; i++)
            app.canvas.showPopup(20, 40, 60, 16, "a label wider than its row " + i, app.textFont, 0, 42);
        app.canvas.hidePopup();
        assertTrue(timerThreads() <= threads);
    }
}
