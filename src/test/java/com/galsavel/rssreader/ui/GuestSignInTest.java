/*
 * Checks that a guest sign-in from a fresh start sets the login status to Y, writes record store
 * 1, and fills the default folder and the help and about texts.
 */
package com.galsavel.rssreader.ui;

import static org.junit.Assert.*;

import com.galsavel.rssreader.AppTest;

import org.junit.Test;

/** "No" on the welcome page signs in as a guest. */
public class GuestSignInTest extends AppTest {

    @Test
    public void guestSignInStoresTheTreesAndTextsAndShowsTheTree() throws Exception {
        signInAsGuest();
        assertEquals("Y", app.loginStatus);
        assertNotNull(app.store.readStoreData((byte) 1));
        assertFalse(app.getDefaultFolder().getChildren().isEmpty());
        assertTrue(app.getHelpText().length() > 20);
        assertTrue(app.getAboutText().length() > 20);
    }
}
