/*
 * Opens the help and about pages by running their menu codes directly. It checks that each page
 * shows the app's text in the article view with only a Back key, and that Back restores the tree
 * with Exit on the right key.
 */
package com.galsavel.rssreader.ui;

import static org.junit.Assert.*;

import com.galsavel.rssreader.AppTest;

import org.junit.Test;

/** Menu entries 7 and 8 open the help and about pages; back returns to the tree. */
public class HelpAboutTest extends AppTest {

    private static void openAndGoBack(byte code, String title, String text) throws Exception {
        app.commandListener.executeCommand(new MenuItem(title, code));
        assertSame(app.articleView, app.canvas.currentScreen);
        assertEquals(title, app.articleView.item.title);
        assertEquals(text, app.articleView.item.text);
        // The text must be longer than 20 characters, so a page that came back empty fails.
        assertTrue(text.length() > 20);
        assertNull(app.canvas.leftCommand);
        assertSame(app.backCommand, app.canvas.rightCommand);
        app.commandListener.handleCommand(app.backCommand);
        assertSame(app.feedTree, app.canvas.currentScreen);
        assertSame(app.exitCommand, app.canvas.rightCommand);
    }

    @Test
    public void helpAndAboutShowTheServersTextsAndBackReturnsToTheTree() throws Exception {
        signInAsGuest();
        openAndGoBack((byte) 7, app.helpLabel, app.getHelpText());
        openAndGoBack((byte) 8, app.aboutLabel, app.getAboutText());
    }
}
