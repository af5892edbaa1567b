/*
 * Tests the article menu's extra entries against the server started by AppTest. The class signs in
 * as a guest and updates every feed once. Each test then opens an article by walking the tree and
 * the list with keys, runs a menu entry by its code, and checks the article text, image, dialog,
 * outbox file or platform request that follows. The app's requests run on their own threads, so
 * every fetching action is followed by waitForRequest before its result is read. update and
 * openFeed are reused by other test classes.
 */
package com.galsavel.rssreader.ui;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import com.galsavel.rssreader.AppTest;
import com.galsavel.rssreader.bo.TextLine;

/** Full story, image, e-mail and link from the article menu. */
public class ArticleExtrasTest extends AppTest {

    /**
     * Runs once per class, so all tests share one guest session and one set of downloaded
     * articles; what one test changes, such as a loaded full story, is still there for the next.
     */
    @BeforeClass
    public static void guestWithArticles() throws Exception {
        signInAsGuest();
        update();
    }

    /**
     * Runs the Update > All entry (code 0) directly through the command listener rather than
     * through the menu keys. It then waits for the request and until the root folder counts at
     * least 8 unread articles.
     */
    static void update() throws Exception { // Update > All
        settle();
        app.commandListener.executeCommand(new MenuItem(app.allLabel, (byte) 0));
        waitForRequest();
        waitFor("the articles", () -> app.rootFolder.unreadCount >= 8);
    }

    /**
     * Lets the canvas's dot animation (400 ms tick) see the last request end: a request started
     * before that tick revives it, and on an emptied text it kills the app's timer.
     */
    static void settle() throws Exception {
        Thread.sleep(450);
    }

    /** Back to the tree, then the list of the feed of that title. */
    static void openFeed(String feed) throws Exception {
        // Settles first, so a request that has just ended is seen by the animation before keys
        // move the screen.
        settle();
        // Back is pressed at most three times, enough to climb from an article through its list to
        // the tree; the cap ends the loop if the tree never shows.
        for (int i = 0; i < 3 && app.canvas.currentScreen != app.feedTree; i++)
            app.commandListener.handleCommand(app.backCommand);
        // Nine up presses start the walk from the top rows of a short tree, whichever row was
        // selected before.
        for (int i = 0; i < 9; i++)
            app.feedTree.onKey(Canvas.UP);
        // The walk down then stops on the first node with that exact title, looking at most ten
        // rows down.
        for (int i = 0; i < 9 && !app.feedTree.selected.getTitle().equals(feed); i++)
            app.feedTree.onKey(Canvas.DOWN);
        app.feedTree.onKey(Canvas.FIRE);
        assertSame(app.itemList, app.canvas.currentScreen);
    }

    static void openArticle(String feed, String title) throws Exception {
        openFeed(feed);
        // Articles are matched by title prefix, among the first six rows of the list.
        for (int i = 0; i < 5 && !app.itemList.currentItem().title.startsWith(title); i++)
            app.itemList.onKey(Canvas.DOWN);
        app.itemList.onKey(Canvas.FIRE);
        assertTrue(app.articleView.item.title.startsWith(title));
    }

    /** The Options menu's entry of that code, or null when it is not offered. */
    static MenuItem offered(int kind) {
        // The menu is opened only to read its entries and then cancelled, so the canvas is back
        // where it was; the entries are taken from the array captured while it was open.
        app.commandListener.handleCommand(app.optionsCommand);
        MenuItem[] items = app.canvas.menu.items;
        app.commandListener.handleCommand(app.cancelCommand);
        // The first entry with a matching code wins; submenus are not searched, unlike
        // BookmarksTest.choose.
        for (MenuItem m : items)
            if (m.kind == kind)
                return m;
        return null;
    }

    /**
     * Joins every laid-out line with a space after each, so a word at the end of one line and the
     * word starting the next stay apart.
     */
    static String text() {
        String s = "";
        for (TextLine l : app.articleView.lines)
            s += l.text + " ";
        return s;
    }

    /** The display changes screens on its own thread. */
    static void shown(Object screen) throws Exception {
        waitFor("the screen", () -> app.display.getCurrent() == screen);
    }

    static void sendTo(String address) throws Exception {
        // The address is set on the static text box before the send command is fired straight at
        // the screens' listener, as the text box would deliver it.
        FormScreens.textBox.setString(address);
        app.screens.commandAction(app.screens.sendCommand, FormScreens.textBox);
    }

    @Test
    public void fullStoryReplacesTheSummary() throws Exception {
        // Before the full story is fetched, only the summary is laid out, and it lacks the
        // sentence checked for.
        openArticle("Science Notes", "Why the sky");
        assertFalse(text().contains("Dust and water"));
        // Code 18 fetches the full story; once its request ends, the lines are laid out again from
        // the longer text.
        app.commandListener.executeCommand(offered(18));
        waitForRequest();
        assertTrue(text().contains("Dust and water droplets"));
        // Once the full story has loaded, the menu no longer offers it.
        assertNull(offered(18));
    }

    @Test
    public void imageIsShownOrTheServersRefusal() throws Exception {
        openArticle("World Desk", "Harbour");
        // Code 24 downloads the article's image; this article offers the entry and the server
        // returns an image.
        app.commandListener.executeCommand(offered(24));
        waitForRequest();
        assertNotNull(app.articleView.image);
        assertNull(offered(24));

        // This article offers no image entry, so the test builds the menu item itself to force the
        // request. The server refuses it, no image is set and a dialog says so.
        openArticle("World Desk", "Mountain");
        assertNull(offered(24));
        app.commandListener.executeCommand(new MenuItem(app.downloadImageLabel, (byte) 24));
        waitForRequest();
        assertNull(app.articleView.image);
        assertEquals(app.imageUnavailableMsg, dialog());
        // OK dismisses the dialog, so the next test does not start with it showing.
        app.commandListener.handleCommand(app.okCommand);
    }

    @Test
    public void emailIsSentToTheAddressTyped() throws Exception {
        openArticle("Tech Bits", "Gzip");
        app.commandListener.executeCommand(offered(19));
        shown(FormScreens.textBox);
        // A unique address for each run, so the check below cannot match a mail written into the
        // outbox by an earlier run.
        String to = "reader" + System.nanoTime() + "@example.com";
        sendTo(to);
        // Send returns to the canvas before the mail request ends, so the result dialog is read
        // only after waitForRequest.
        shown(app.canvas);
        waitForRequest();
        assertEquals(app.emailSentMsg, dialog());
        app.commandListener.handleCommand(app.okCommand);
        String mails = "";
        // Every file in the server's outbox is read and joined, since this test's mail may be any
        // of them.
        for (File f : new File(System.getProperty("java.io.tmpdir"), "rss-stub-outbox").listFiles())
            mails += new String(Files.readAllBytes(f.toPath()), "UTF-8");
        // The mail holds a To line directly followed by a Subject line carrying the article's full
        // title.
        assertTrue(mails.contains("To: " + to + "\nSubject: Gzip keeps feed downloads small"));
    }

    @Test
    public void emailWithoutAddressIsRefusedAndAFailedSendSaysSo() throws Exception {
        openArticle("Tech Bits", "Gzip");
        app.commandListener.executeCommand(offered(19));
        shown(FormScreens.textBox);
        // A blank address is refused on the phone before any request: an Alert shows the
        // enter-email message with a full stop added.
        sendTo(" ");
        assertEquals(app.enterEmailMsg + ".", ((Alert) app.display.getCurrent()).getString());
        // An address without an at sign passes the phone's check, but the server's send fails,
        // which shows as the processing-error dialog.
        sendTo("nobody");
        shown(app.canvas);
        waitForRequest();
        assertEquals(app.processingErrorMsg, dialog());
        app.commandListener.handleCommand(app.okCommand);
    }

    @Test
    public void openLinkHandsTheArticlesLinkToThePhone() throws Exception {
        String[] asked = new String[1];
        // MicroEmulator reports a platform request through its Message listeners; the lambda keeps
        // the text of the last message so the test can see which URL the app handed to the phone.
        Message.addListener((level, title, text, e) -> asked[0] = text);
        openArticle("World Desk", "Harbour");
        app.commandListener.executeCommand(offered(32));
        waitFor("the platform request", () -> asked[0] != null);
        // The message text ends with a space followed by the article's link.
        assertTrue(asked[0], asked[0].endsWith(" " + app.articleView.item.url));
        assertTrue(app.articleView.item.url.endsWith("/articles/world-3.html"));
    }
}
