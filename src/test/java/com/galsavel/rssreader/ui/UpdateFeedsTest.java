/*
 * Runs feed updates against the server and against a local HttpServer that this class starts, then
 * checks unread counts, the counter text and the articles stored per feed. update opens Options
 * and runs an entry of its first submenu, and waitForRequest waits for that request to finish.
 * Feeds added through addFeed are looked up by their address until an update gives them a server
 * id. The two latches tie the slow endpoint to cancelKeyStopsARunningUpdate: the handler counts
 * down asked when it is hit, then holds its answer until release opens or 20 seconds pass.
 */
package com.galsavel.rssreader.ui;

import static org.junit.Assert.*;

import com.galsavel.rssreader.AppTest;
import com.galsavel.rssreader.bo.Feed;
import com.galsavel.rssreader.bo.Setting;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** "Update > All" and "Update > Selected" fetch new articles through the server. */
public class UpdateFeedsTest extends AppTest {

    /**
     * Two items, the second dated later. Stored articles come newest first, so "Newer" is expected
     * at index 0 and the unread count at 2.
     */
    static final String RSS = "<rss version=\"2.0\"><channel><title>Extra Feed</title>"
            + "<item><title>Older</title><link>http://127.0.0.1/a</link><description>One</description>"
            + "<pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate><guid>a</guid></item>"
            + "<item><title>Newer</title><link>http://127.0.0.1/b</link><description>Two</description>"
            + "<pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate><guid>b</guid></item></channel></rss>";
    static String feedBase;
    static final CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);

    /** Feeds this test serves: a plain one, one that moved for good, one that answers only when released. */
    @BeforeClass
    public static void serveFeeds() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into feedBase once the
        // server has started.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/extra.xml", ex -> answer(ex, 200, RSS));
        s.createContext("/new.xml", ex -> answer(ex, 200, RSS));
        // A permanent redirect to /new.xml, which serves the same RSS, so the moved feed still
        // gets both items.
        s.createContext("/old.xml", ex -> {
            ex.getResponseHeaders().set("Location", "/new.xml");
            answer(ex, 301, "");
        });
        s.createContext("/slow.xml", ex -> {
            asked.countDown();
            try { release.await(20, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            answer(ex, 404, "");
        });
        // A cached pool lets the slow handler block without holding up any other request.
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        feedBase = "http://127.0.0.1:" + s.getAddress().getPort();
    }

    static void answer(HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes("UTF-8");
        // A length of -1 tells HttpServer there is no body; a positive length sends exactly that
        // many bytes.
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
        ex.close();
    }

    /** Options, then "Update" and its entry: 0 "Selected", 1 "All". */
    static void update(int entry) throws Exception {
        app.commandListener.handleCommand(app.optionsCommand);
        app.commandListener.executeCommand(app.canvas.menu.items[0].menu.items[entry]);
    }

    /** A feed by its name: an id (stubs/server/data/feeds.txt: f1 world, f2 science, f3 tech) or a url just added. */
    static Feed feed(String name) {
        return (Feed) app.feeds.get(name);
    }

    /** The add-feed form as executeCommand 9 opens it for an account (it refuses the guest). */
    static void addFeed(String url) throws Exception {
        // Calls app.screens directly, bypassing the menu entry that refuses a guest, so guest
        // sessions can add feeds. waitForStore then waits for the new feed to be saved.
        app.screens.showAddFeedForm();
        ((TextField) FormScreens.form.get(1)).setString(url);
        app.screens.commandAction(app.screens.saveCommand, FormScreens.form);
        waitForStore();
    }

    static void select(Object node, int key) throws Exception {
        // Moves the tree selection one key press at a time, at most nine presses, and fails if the
        // node is still not selected.
        for (int i = 0; i < 9 && app.feedTree.selected != node; i++) {
            app.canvas.keyPressed(app.canvas.getKeyCode(key));
        }
        assertSame(node, app.feedTree.selected);
    }

    @Test
    public void updateAllStoresNewArticlesAndCountsThemThenSaysNothingNew() throws Exception {
        signInAsGuest();
        // a menu's rows with a submenu show their arrow at the menu's right, wherever it stands
        app.commandListener.handleCommand(app.optionsCommand);
        MenuList m = app.canvas.menu;
        // Moving the menu to x 30 checks that the arrow follows the menu. The probed pixel is 13
        // from its right edge and halfway down the second row (itemHeight * 3 / 2).
        m.showAt(m.items, (short) 30, m.y);
        Image shot = Image.createImage(app.canvas.getWidth(), app.canvas.getHeight());
        app.canvas.paint(shot.getGraphics());
        int[] px = new int[1];
        shot.getRGB(px, 0, 1, m.x + m.width - 13, m.contentY + MenuList.itemHeight * 3 / 2, 1, 1);
        assertEquals(app.textColor, px[0] & 0xFFFFFF);
        app.commandListener.handleCommand(app.cancelCommand);
        assertEquals(0, feed("f3").unreadCount);
        update(1);
        waitForRequest();
        assertEquals(3, feed("f3").unreadCount);
        // The counter text changes after the update ends, so it is polled rather than checked
        // once.
        waitFor("the news folder's count", () -> ("5 " + app.unreadLabel).equals(app.canvas.counterText));
        Object[] items = app.store.readItems(feed("f3").name);
        assertEquals(3, items.length);
        assertEquals("Phones with small screens still have their fans", ((Setting) items[0]).title);
        // No dialog follows the first update. The second update finds nothing new, says so, and
        // leaves the count at 3.
        assertNull(dialog());

        update(1);
        waitForRequest();
        assertEquals(app.noUpdatesMsg, dialog());
        assertEquals(3, feed("f3").unreadCount);
    }

    @Test
    public void updateSelectedFetchesTheSelectedFeedOrFolderOnly() throws Exception {
        signInAsGuest();
        select(feed("f3"), Canvas.DOWN);
        update(0);
        waitForRequest();
        assertEquals(3, feed("f3").unreadCount);
        assertEquals(0, feed("f1").unreadCount);
        select(app.folders.get("news"), Canvas.UP);
        update(0);
        waitForRequest();
        assertEquals(3, feed("f1").unreadCount);
        assertEquals(2, feed("f2").unreadCount);
        assertEquals(3, feed("f3").unreadCount);
    }

    @Test
    public void cancelKeyStopsARunningUpdate() throws Exception {
        signInAsGuest();
        addFeed(feedBase + "/slow.xml");
        update(1);
        // Waits until the server holds the slow request, so the cancel key is pressed while the
        // update is still running.
        assertTrue(asked.await(20, TimeUnit.SECONDS));
        assertSame(app.cancelCommand, app.canvas.rightCommand);
        app.commandListener.handleCommand(app.canvas.rightCommand);
        // Cancel brings Exit back at once, and only then is the server released. The cancelled
        // update must leave f3 uncounted, with nothing stored for it.
        assertSame(app.exitCommand, app.canvas.rightCommand);
        release.countDown();
        waitForRequest();
        assertEquals(0, feed("f3").unreadCount);
        assertNull(app.store.readItems(feed("f3").name));
        assertNull(dialog());
    }

    @Test
    public void treeChangesGoWithTheNextUpdateAndTheFeedComesBackNamed() throws Exception {
        signInAsGuest();
        String url = feedBase + "/extra.xml";
        addFeed(url);
        Feed extra = feed(url);
        update(1);
        waitForRequest();
        // The same Feed object stays, re-keyed in app.feeds under a name of at most 32 characters.
        // No sync ids remain afterwards, and a later sign-in still knows the feed's title.
        assertNull(app.feeds.get(url)); // renamed to the short id the server gave it
        assertTrue(extra.name, extra.name.length() <= 32);
        assertSame(extra, feed(extra.name));
        assertEquals("Extra Feed", extra.displayName);
        assertEquals(2, extra.unreadCount);
        assertEquals("Newer", ((Setting) app.store.readItems(extra.name)[0]).title);
        assertEquals(0, app.store.getSyncIds().length);
        signInAsGuest();
        assertEquals("Extra Feed", feed(extra.name).displayName);
    }

    @Test
    public void aFeedThatMovedKeepsItsIdAndGetsItsArticlesFromTheNewAddress() throws Exception {
        signInAsGuest();
        addFeed(feedBase + "/old.xml");
        // The feed keeps the address it was added with as its key, while its articles arrive
        // through the redirect.
        Feed moved = feed(feedBase + "/old.xml");
        update(1);
        waitForRequest();
        assertEquals(2, moved.unreadCount);
        assertEquals(2, app.store.readItems(moved.name).length);
    }

    @Test
    public void blocksAreStoredUpToTheStoredLimitOldestDroppedAndTheCountFollows() throws Exception {
        signInAsGuest();
        Feed tech = feed("f3");
        // A stored limit of 3 with four articles over two blocks keeps D, C and B and drops A, the
        // oldest.
        app.setMaxArticles("3");
        // A block is the feed name and an item count, then per item an id, title, text, link and a
        // Y or N image flag, split by ^^ and ~~. The first id, 20, becomes lastItemId.
        app.reader.cacheItems(tech.name + "^^2^^20~~B~~b~~l~~Y~~^^10~~A~~a~~l~~N~~^^");
        assertEquals(20, tech.lastItemId);
        assertEquals(2, tech.unreadCount);
        app.reader.cacheItems(tech.name + "^^2^^40~~D~~d~~l~~N~~^^30~~C~~c~~l~~N~~^^");
        // An empty block, and one for an address no feed has, change nothing: lastItemId stays 40,
        // and unread follows what is kept, 3 once A is gone.
        app.reader.cacheItems(tech.name + "^^0^^");
        app.reader.cacheItems("http://127.0.0.1/unknown.xml^^1^^50~~E~~e~~l~~N~~^^");
        assertEquals(40, tech.lastItemId);
        assertEquals(3, tech.unreadCount);
        Object[] items = app.store.readItems(tech.name);
        assertEquals(3, items.length);
        assertEquals("D", ((Setting) items[0]).title);
        assertEquals("B", ((Setting) items[2]).title);
        // B keeps its Y flag through the trimming.
        assertTrue(((Setting) items[2]).hasImage);
    }
}
