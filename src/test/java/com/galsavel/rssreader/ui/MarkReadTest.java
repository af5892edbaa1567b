package com.galsavel.rssreader.ui;

import static org.junit.Assert.*;
import static com.galsavel.rssreader.ui.BrowseReadTest.*;

import javax.microedition.lcdui.Canvas;

import com.galsavel.rssreader.AppTest;
import com.galsavel.rssreader.bo.Node;
import com.galsavel.rssreader.bo.Setting;

import org.junit.Test;

/** Articles of a feed, or a tree node, marked read or unread; the marks are stored. */
public class MarkReadTest extends AppTest {

    /** A feed by its id (stubs/server/data/feeds.txt: f2 science, f3 tech). */
    static Node feed(String id) {
        return (Node) app.feeds.get(id);
    }

    static boolean read(int i) {
        return ((Setting) app.itemList.items[i]).getChecked();
    }

    @Test
    public void marksInTheListAreStoredAndSurviveARestart() throws Exception {
        signInAndUpdate();
        key(Canvas.DOWN); // Science Notes, two new articles
        key(Canvas.FIRE);
        assertCounter("2 unread");
        menu(0, 0); // Mark read > Selected
        assertTrue(read(0));
        assertFalse(read(1));
        assertCounter("1 unread");
        menu(0, 1); // Mark read > All
        assertTrue(read(1));
        assertCounter("0 unread");
        menu(1, 1); // Mark unread > All
        assertFalse(read(0) || read(1));
        assertCounter("2 unread");
        menu(0, 1);
        key(Canvas.DOWN);
        menu(1, 0); // Mark unread > Selected: the second
        assertCounter("1 unread");
        press(app.canvas.rightKeyCode); // back stores the marks
        assertCounter("1 unread");

        restart();
        assertEquals(1, feed("f2").unreadCount);
        assertEquals(7, app.rootFolder.unreadCount);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertTrue(read(0));
        assertFalse(read(1));
        assertCounter("1 unread");
    }

    @Test
    public void aTreeNodeOrTheWholeTreeIsMarkedReadAndStored() throws Exception {
        signInAndUpdate();
        menu(1, 0); // Mark read > Selected, on the folder News
        waitForStore();
        assertEquals(0, ((Node) app.folders.get("news")).unreadCount);
        assertEquals(3, feed("f3").unreadCount);
        assertCounter("0 unread");

        restart();
        assertEquals(3, app.rootFolder.unreadCount);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertTrue(read(0) && read(1));

        press(app.canvas.rightKeyCode);
        menu(1, 1); // Mark read > All
        waitForStore();
        restart();
        assertEquals(0, app.rootFolder.unreadCount);
        assertEquals(0, feed("f3").unreadCount);
    }

    @Test
    public void marksInAListSurviveAnExitFromThatList() throws Exception {
        signInAndUpdate();
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        menu(0, 0); // Mark read > Selected
        ExitResetTest exit = new ExitResetTest();
        exit.recordNotifyDestroyed();
        app.commandListener.executeCommand(new MenuItem(app.exitLabel, (byte) 20));
        app.commandListener.handleCommand(app.yesCommand);
        exit.relaunch();
        assertEquals(1, feed("f2").unreadCount);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertTrue(read(0));
        assertFalse(read(1));
    }

    @Test
    public void marksWorkInAFeedHoldingMoreArticlesThanTheLoweredLimit() throws Exception {
        signInAndUpdate();
        ArticleExtrasTest.openFeed("Tech Bits"); // three articles
        press(app.canvas.rightKeyCode);
        SettingsTest.openSetting(15);
        SettingsTest.type("2", "1");
        SettingsTest.shown(app.canvas);
        key(Canvas.FIRE);
        assertEquals(3, app.itemList.items.length);
        menu(0, 0); // Mark read > Selected: the newest
        press(app.canvas.rightKeyCode);
        assertSame(app.feedTree, app.canvas.currentScreen);

        restart(); // the oldest article goes, the marks stay with theirs
        ArticleExtrasTest.openFeed("Tech Bits");
        assertEquals(2, app.itemList.items.length);
        assertTrue(read(0));
        assertFalse(read(1));
        press(app.canvas.rightKeyCode);
        // a new article then takes the place of the oldest
        app.reader.cacheItems("f3^^1^^1800000000~~New one~~text~~x~~N~~^^");
        waitForStore();
        ArticleExtrasTest.openFeed("Tech Bits"); // a new selection reads the articles again
        assertEquals("New one", ((Setting) app.itemList.items[0]).title);
        assertTrue(read(1));
        assertEquals(1, feed("f3").unreadCount);
    }
}
