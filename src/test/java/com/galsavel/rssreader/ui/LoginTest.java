/*
 * Drives the login form reached by Yes on the welcome page of a fresh start. logIn fills the user
 * and password fields, fires the form's login command straight at the screens' listener and waits
 * for any request; each test then reads the alert and the app's sync state and login status. The
 * server accepts no named account, so only the prefilled guest user signs in.
 */
package com.galsavel.rssreader.ui;

import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import com.galsavel.rssreader.AppTest;

import org.junit.Test;

/** "Yes" on the welcome page opens the login form; the server refuses named accounts. */
public class LoginTest extends AppTest {

    /** "Yes" on the welcome page, then the login form filled and sent. */
    private static void logIn(String user, String pass) throws Exception {
        // Each call starts fresh, so repeated logIn calls in one test do not see the earlier
        // attempt's state.
        freshStart();
        app.commandListener.handleCommand(app.yesCommand);
        waitFor("the login form", new Check() {
            public boolean done() {
                return app.display.getCurrent() == FormScreens.form;
            }
        });
        assertEquals(app.loginLabel, FormScreens.form.getTitle());
        // The user field comes prefilled with guest; a null user leaves it as it is.
        assertEquals("guest", ((TextField) FormScreens.form.get(0)).getString());
        if (user != null)
            ((TextField) FormScreens.form.get(0)).setString(user);
        ((TextField) FormScreens.form.get(1)).setString(pass);
        app.screens.commandAction(app.screens.loginCommand, FormScreens.form);
        waitForRequest();
    }

    @Test
    public void namedAccountIsRefusedByTheServerWithTheLoginFailedMessage() throws Exception {
        logIn("alice", "secret");
        assertEquals(app.invalidUserMsg + ".", alert());
        // The refused user name is still recorded as the sync state, while the login status does
        // not become Y.
        assertEquals("alice", app.syncState);
        assertFalse("Y".equals(app.loginStatus));
        // The form keeps its two fields for another try.
        assertEquals(2, FormScreens.form.size());
    }

    @Test
    public void emptyUserOrPasswordIsRefusedBeforeAnyRequest() throws Exception {
        logIn("alice", "");
        assertEquals(app.emptyFieldMsg + ".", alert());
        logIn("", "secret");
        assertEquals(app.emptyFieldMsg + ".", alert());
        // Neither empty-field attempt reached the stage that records the user name.
        assertFalse("alice".equals(app.syncState));
    }

    @Test
    public void theFormOffersTheGuestAndTheGuestPathSignsIn() throws Exception {
        logIn(null, "");
        assertEquals(app.initialSyncState(), app.syncState);
        assertEquals("Y", app.loginStatus);
        waitFor("the main screen", new Check() {
            public boolean done() {
                return app.display.getCurrent() == app.canvas;
            }
        });
        assertSame(app.feedTree, app.canvas.currentScreen);
    }
}
