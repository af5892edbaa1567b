/*
 * Tests the bookmarks feed. It covers bookmarking from a feed's list or from the article view with
 * entry code 29, refusing a duplicate, deleting one bookmark (30) or all of them (31), and keeping
 * bookmarks across a restart through the record store. Unlike ArticleExtrasTest, every test here
 * starts from a fresh guest sign-in and a full update, so no bookmark reaches the next test.
 * Entries are found by code in the Options menu and its submenus and run directly through the
 * command listener.
 */
package com.galsavel.rssreader.ui;

import static com.galsavel.rssreader.ui.ArticleExtrasTest.openFeed;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import com.galsavel.rssreader.AppTest;
import com.galsavel.rssreader.bo.Setting;

/** Bookmarks, kept in the bookmarks feed at the head of the tree. */
public class BookmarksTest extends AppTest {

    @Before
    public void guestWithArticles() throws Exception {
        signInAsGuest();
        ArticleExtrasTest.update();
    }

    /** Runs the entry of that code from the Options menu or its submenus. */
    static void choose(int kind) {
        // The menu is opened so its items exist. The loop searches each top-level entry, or the
        // entries of its submenu when it has one, and runs the first entry with the code, failing
        // when none has it.
        app.commandListener.handleCommand(app.optionsCommand);
        for (MenuItem m : app.canvas.menu.items)
            for (MenuItem s : m.menu == null ? new MenuItem[] { m } : m.menu.items)
                if (s.kind == kind) {
                    app.commandListener.executeCommand(s);
                    return;
                }
        fail("entry " + kind + " not offered");
    }

    /** From the feed's list menu. */
    static void bookmark(String feed, String title) throws Exception {
        openFeed(feed);
        for (int i = 0; i < 5 && !app.itemList.currentItem().title.startsWith(title); i++)
            app.itemList.onKey(Canvas.DOWN);
        // Code 29 bookmarks the article under the list's selection.
        choose(29);
    }

    /**
     * Titles in list order, each followed by a bar, so one string comparison checks both the
     * contents and their order.
     */
    static String titles() {
        String s = "";
        for (Object o : app.itemList.items)
            s += ((Setting) o).title + "|";
        return s;
    }

    @Test
    public void bookmarksAreListedInTheHeadFeedAfterARestart() throws Exception {
        bookmark("Tech Bits", "Gzip");
        openFeed("World Desk");
        // FIRE opens the list's first article, so this bookmark is made from the article view.
        app.itemList.onKey(Canvas.FIRE);
        choose(29); // from the article menu
        restart();
        // After the restart, the bookmarks feed is rebuilt from the store and sits at the head of
        // the root folder.
        assertEquals(app.bookmarksLabel, app.rootFolder.headFeed.displayName);
        openFeed(app.bookmarksLabel);
        // The newest bookmark comes first: the article bookmarked second heads the list.
        assertEquals("Harbour city opens its new ferry line|Gzip keeps feed downloads small|", titles());
    }

    @Test
    public void anArticleIsBookmarkedOnce() throws Exception {
        bookmark("Tech Bits", "Gzip");
        // The second try finds the same article already kept: a dialog says so, and the feed still
        // holds one item.
        bookmark("Tech Bits", "Gzip");
        assertEquals(app.bookmarkExistsMsg, ArticleExtrasTest.dialog());
        assertEquals(1, app.rootFolder.headFeed.itemCount);
    }

    @Test
    public void deletingBookmarksOneByOneRemovesTheFeedAtTheLast() throws Exception {
        bookmark("Tech Bits", "Gzip");
        bookmark("Tech Bits", "Phones");
        restart();
        openFeed(app.bookmarksLabel);
        // Code 30 deletes the bookmark under the selection, which is on the first row, the newer
        // bookmark.
        choose(30);
        assertEquals("Gzip keeps feed downloads small|", titles());
        // Deleting the last bookmark removes the head feed and returns to the tree, with the
        // selection moved to the root's first child.
        choose(30);
        assertSame(app.feedTree, app.canvas.currentScreen);
        assertNull(app.rootFolder.headFeed);
        assertSame(app.rootFolder.getFirstChild(), app.feedTree.selected);
    }

    @Test
    public void clearAllRemovesEveryBookmarkForGood() throws Exception {
        bookmark("Tech Bits", "Gzip");
        bookmark("World Desk", "Harbour");
        openFeed(app.bookmarksLabel);
        // Back from the list to the tree, where the clear-all entry (31) is chosen.
        app.commandListener.handleCommand(app.backCommand);
        choose(31);
        assertNull(app.rootFolder.headFeed);
        assertSame(app.rootFolder.getFirstChild(), app.feedTree.selected);
        // After a restart, neither the tree nor the store holds bookmarks; loadFavorites gives
        // null rather than an empty result.
        restart();
        assertNull(app.rootFolder.headFeed);
        assertNull(app.store.loadFavorites());
    }

    @Test
    public void theFirstBookmarkLeavesTheFeedBeingReadSelected() throws Exception {
        openFeed("World Desk");
        // The unread count of the feed being read, to show that bookmarking does not change it.
        int unreadCount = app.feedTree.selected.unreadCount;
        choose(29);
        // The first bookmark inserts the head feed into the tree, yet the title bar still names
        // the feed being read.
        assertEquals("World Desk", app.canvas.titleText);
        app.itemList.onKey(Canvas.DOWN);
        choose(29); // a second article of the same list
        app.commandListener.handleCommand(app.backCommand);
        assertEquals("World Desk", app.feedTree.selected.getTitle());
        assertEquals(unreadCount, app.feedTree.selected.unreadCount);
        // The head feed counts its two bookmarks as unread and is now the root's first child.
        assertEquals(2, app.rootFolder.headFeed.unreadCount);
        assertSame(app.rootFolder.headFeed, app.rootFolder.getFirstChild());
    }
}
