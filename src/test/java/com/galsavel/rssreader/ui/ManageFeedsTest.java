/*
 * Tests adding feeds, folders and keyword feeds, deleting nodes and articles, and subscribing to
 * popular feeds through the Options submenus. pick walks the menu the way the keys would, by
 * setting the selection indexes and firing the select command. asAccount sets a non-initial sync
 * state around a single pick so the guest refusal is passed, then puts the initial state back.
 * Results are checked in the app's feed and folder maps, in the sync ids the record store keeps
 * for the next update, and again after a restart.
 */
package com.galsavel.rssreader.ui;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import com.galsavel.rssreader.AppTest;
import com.galsavel.rssreader.bo.Feed;
import com.galsavel.rssreader.bo.Folder;

import org.junit.Test;

/**
 * Manage feeds. Adding, deleting and subscribing are refused to the guest, and the stand-in
 * signs in no account: asAccount opens them as an account would, then the guest's session goes on.
 */
public class ManageFeedsTest extends AppTest {

    /** Opens Options and runs the entry with this code from its submenu, as the keys would. */
    static void pick(int code) {
        // The left command opens Options. Top-level rows are scanned in order, and the first
        // submenu entry with the code is chosen.
        app.commandListener.handleCommand(app.canvas.leftCommand);
        MenuList m = app.canvas.menu;
        for (int i = 0; i < m.items.length; i++)
            for (int j = 0; m.items[i].menu != null && j < m.items[i].menu.items.length; j++)
                if (m.items[i].menu.items[j].kind == code) {
                    // The top row's index is set, then select opens its submenu, whose index is
                    // set before select runs the entry; the byte casts hold for menus under 128
                    // rows.
                    m.selIndex = (byte) i;
                    app.commandListener.handleCommand(app.selectCommand);
                    app.canvas.subMenu.selIndex = (byte) j;
                    app.commandListener.handleCommand(app.selectCommand);
                    return;
                }
        fail("no menu entry " + code);
    }

    /**
     * Any sync state other than the initial one passes the guest check. The initial state is
     * restored right after, so the save that follows runs in the guest's session.
     */
    static void asAccount(int code) {
        app.syncState = "account";
        pick(code);
        app.syncState = app.initialSyncState();
    }

    /**
     * Form items are addressed by their index in the form.
     */
    static void set(int i, String text) { ((TextField) FormScreens.form.get(i)).setString(text); }
    static String get(int i) { return ((TextField) FormScreens.form.get(i)).getString(); }
    static void choose(int i, int index) { ((ChoiceGroup) FormScreens.form.get(i)).setSelectedIndex(index, true); }
    /**
     * Save is fired straight at the screens' listener with the form as its source.
     */
    static void save() { app.screens.commandAction(app.screens.saveCommand, FormScreens.form); }

    static void yes() { app.commandListener.handleCommand(app.yesCommand); }
    /**
     * Feeds are keyed by URL until the server gives them a short id, then by that id.
     */
    static Feed feed(String url) { return (Feed) app.feeds.get(url); }

    /**
     * Base URL of the test server on its local port, for feed URLs that server can serve.
     */
    static String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** Moves the tree's selection onto the named node with the up and down keys. */
    static void select(String name) {
        // Key codes 1 and 6 are the values of Canvas.UP and Canvas.DOWN. Twenty presses up, then
        // down until the selected node's name matches, at most twenty rows.
        for (int i = 0; i < 20; i++)
            app.feedTree.onKey(1);
        for (int i = 0; i < 20 && !name.equals(app.feedTree.selected.name); i++)
            app.feedTree.onKey(6);
        assertEquals(name, app.feedTree.selected.name);
    }

    /**
     * Waits for the record store threads, then checks that this exact sync command is among the
     * stored ids; cmd also serves as the failure message.
     */
    static void waitForSync(final String cmd) throws Exception {
        waitForStore();
        assertTrue(cmd, Arrays.asList(app.store.getSyncIds()).contains(cmd));
    }

    @Test
    public void guestIsRefusedAddingAndDeleting() throws Exception {
        signInAsGuest();
        // Codes 9, 10, 12 and 5 are add feed, add folder, keyword feed and delete, as the later
        // tests use them; each shows the guest message, which OK dismisses.
        for (int code : new int[] {9, 10, 12, 5}) {
            pick(code);
            assertEquals(app.guestFeatureMsg, dialog());
            app.commandListener.handleCommand(app.okCommand);
        }
    }

    @Test
    public void addFeedByUrlIsStoredAndSentWithTheNextUpdate() throws Exception {
        signInAsGuest();
        asAccount(9);
        assertEquals(app.addFeedLabel, FormScreens.form.getTitle());
        // The query part keeps this URL apart from the feed already in the tree.
        String url = base() + "/feeds/tech.xml?copy";
        set(0, "Copy");
        set(1, url);
        choose(2, 2); // --Top Level--, New folder, News
        save();
        assertSame(app.feedTree, app.canvas.currentScreen);
        // The folder list's third row is News, a folder whose name is news.
        assertEquals("news", feed(url).parent.name);
        // The add is queued as one sync command naming the folder, the URL and the display name.
        waitForSync("a`~news-!" + url + "@Copy");
        // After a restart the feed is read back from the store, still keyed by its URL.
        restart();
        Feed copy = feed(url);
        assertEquals("Copy", copy.displayName);
        // Update (code 0) sends the queued add. The server answers with a short id, which replaces
        // the URL as the feed's key for the same object.
        pick(0);
        waitForRequest();
        assertNull(feed(url)); // renamed by the server to its short id
        assertSame(copy, feed(copy.name));
        // The new id is at most 32 characters long.
        assertTrue(copy.name.length() <= 32);
        // A new guest sign-in loads the tree from the server again, and the display name survives
        // it.
        signInAsGuest();
        assertEquals("Copy", feed(copy.name).displayName);
    }

    @Test
    public void addFeedRefusesAnEmptyShortOrSubscribedUrl() throws Exception {
        signInAsGuest();
        asAccount(9);
        String url = base() + "/feeds/tech.xml?my";
        set(1, url);
        save(); // named by its url until the next update
        asAccount(9);
        // An empty URL, a scheme alone, and the URL just added are each refused with an alert; the
        // last alert names the URL.
        String[] urls = {"", "http://", url};
        String[] msgs = {app.invalidUrlMsg + ".", app.invalidUrlMsg + ".", url + " " + app.existsText + "."};
        for (int i = 0; i < urls.length; i++) {
            set(1, urls[i]);
            SettingsTest.press(app.screens.saveCommand); // once the form shows
            assertEquals(msgs[i], alert());
        }
    }

    @Test
    public void newFolderFromTheFeedFormReturnsWithTheValuesKept() throws Exception {
        signInAsGuest();
        asAccount(9);
        String url = base() + "/feeds/world.xml?later";
        set(0, "Later on");
        set(1, url);
        // Row 1 of the folder list is New folder: saving with it opens the add-folder form instead
        // of adding the feed.
        choose(2, 1);
        save();
        assertEquals(app.addFolderLabel, FormScreens.form.getTitle());
        set(0, "Later");
        // Saving the folder returns to the feed form with the typed name and URL kept and the new
        // folder selected.
        save();
        assertEquals(app.addFeedLabel, FormScreens.form.getTitle());
        assertEquals("Later on", get(0));
        assertEquals(url, get(1));
        ChoiceGroup folder = (ChoiceGroup) FormScreens.form.get(2);
        assertEquals("Later", folder.getString(folder.getSelectedIndex()));
        save();
        assertEquals("Later", feed(url).parent.name);
    }

    @Test
    public void keywordFeedUsesTheProvidersSearchUrl() throws Exception {
        signInAsGuest();
        asAccount(12);
        // Saving with no keyword is refused at once.
        save();
        assertEquals(app.keywordRequiredMsg + ".", alert());
        set(0, "mars rover");
        // Index 1 picks the second provider. Its search URL prefix plus the keywords becomes the
        // feed's key, and the display name is the provider label, a colon and the keywords.
        choose(1, 1);
        save();
        assertEquals(app.yahooNewsLabel + ": mars rover", feed(app.yahooFeedUrl + "mars rover").displayName);
        // A second keyword feed saved with the default choice uses the other provider's prefix.
        asAccount(12);
        set(0, "moon");
        save();
        assertNotNull(app.feeds.get(app.googleFeedUrl + "moon"));
    }

    @Test
    public void addFolderRefusesEmptyRootOrExistingNames() throws Exception {
        signInAsGuest();
        asAccount(10);
        // An empty name, the top-level name in any letter case, and an existing folder name are
        // refused; only the existing-name alert lacks a full stop.
        String[] names = {"", "rOOt", "News"};
        String[] msgs = {app.enterNameText + ".", app.topLevelFolderMsg + ".", "News " + app.existsText};
        for (int i = 0; i < names.length; i++) {
            set(0, names[i]);
            save();
            assertEquals(msgs[i], alert());
        }
        set(0, "Sports");
        // Row 1 of the parent list puts Sports under news, and the add is queued for sync.
        choose(1, 1);
        save();
        assertEquals("news", ((Folder) app.folders.get("Sports")).parent.name);
        waitForSync("a`~news-~Sports");
    }

    @Test
    public void deleteAFeedOrFolderAfterItsConfirmation() throws Exception {
        signInAsGuest();
        String world = "f1"; // World Desk
        select(world);
        asAccount(5);
        // Delete asks first, and the dialog quotes the node's display name.
        assertEquals(app.deleteActionLabel + " 'World Desk' " + app.fromMyFeedsLabel + ".", dialog());
        // No keeps the feed in the map.
        app.commandListener.handleCommand(app.noCommand);
        assertNotNull(app.feeds.get(world));
        asAccount(5);
        yes();
        assertNull(app.feeds.get(world));
        // The delete is queued as a sync command carrying the feed's id.
        waitForSync("d`!" + world + "@");
        // Deleting the news folder needs only Yes; the restart shows that both deletions were
        // stored.
        select("news");
        asAccount(5);
        yes();
        assertNull(app.folders.get("news"));
        restart();
        assertNull(app.folders.get("news"));
        assertNull(app.feeds.get(world));
    }

    @Test
    public void popularFeedsAreBrowsedAndSubscribedWithNameAndFolder() throws Exception {
        signInAsGuest();
        String tech = "f3"; // Tech Bits
        // Tech Bits is deleted first, so the popular list then offers it as not subscribed.
        select(tech);
        asAccount(5);
        yes();
        // Code 11 shows the popular feeds in the tree's default folder.
        pick(11);
        assertSame(app.getDefaultFolder(), app.feedTree.currentFolder);
        select(tech);
        // A popular feed not subscribed to gets the Add key on the left.
        assertSame(app.addCommand, app.canvas.leftCommand);
        // As a guest, Add is refused. With a non-initial sync state it opens the add-to-folder
        // form, prefilled with the feed's title.
        app.commandListener.handleCommand(app.addCommand);
        assertEquals(app.guestFeatureMsg, dialog());
        app.commandListener.handleCommand(app.okCommand);
        app.syncState = "account";
        app.commandListener.handleCommand(app.addCommand);
        app.syncState = app.initialSyncState();
        assertEquals(app.addToFolderLabel, FormScreens.form.getTitle());
        assertEquals("Tech Bits", get(0));
        set(0, "Tech");
        // Row 2 of the folder list, as in the add-feed form, puts the feed under news.
        choose(1, 2);
        save();
        assertEquals("news", feed(tech).parent.name);
        assertEquals("Tech", feed(tech).displayName);
        // After the save, the tree stays on the popular list, with no subscribe key now that the
        // feed is subscribed.
        assertSame(app.getDefaultFolder(), app.feedTree.currentFolder);
        assertNull(app.canvas.leftCommand); // subscribed: no subscribe key
        waitForSync("a`~news-!" + tech + "@Tech");
    }

    @Test
    public void deleteTheArticlesOfTheSelectedNodeOrOfAllFeedsAfterConfirmation() throws Exception {
        signInAsGuest();
        // An update first, so both feeds have articles to delete.
        pick(0);
        waitForRequest();
        final Feed tech = feed("f3"), world = feed("f1");
        assertTrue(tech.itemCount > 0 && world.itemCount > 0);
        select(tech.name);
        // Code 21 deletes the articles of the selected node only, after a question quoting its
        // name.
        pick(21);
        assertEquals(app.deleteArticlesForLabel + " 'Tech Bits' " + app.fromMyFeedsLabel + ".", dialog());
        yes();
        // The test polls until the feed is empty and the bottom bar has gone; the other feed keeps
        // its articles.
        waitFor("the feed's articles deleted", new Check() {
            public boolean done() { return tech.itemCount == 0 && !app.canvas.showBottomBar; }
        });
        assertTrue(world.itemCount > 0);
        // Code 23 deletes the articles of every feed after its own question.
        pick(23);
        assertEquals(app.deleteArticlesForLabel + " " + app.allFeedsLabel + ".", dialog());
        yes();
        waitFor("all articles deleted", new Check() {
            public boolean done() { return world.itemCount == 0; }
        });
        // After a restart the stored articles are gone as well: readItems gives null for the feed.
        restart();
        assertEquals(0, feed(world.name).itemCount);
        assertNull(app.store.readItems(world.name));
    }
}
