/*
 * Drives the settings screens through the commands a user would give, then checks both the values
 * applied to the app and what lands in the stored record. openSetting opens Options, runs the
 * Settings entry and then the entry with a given kind code, which leaves a form in
 * FormScreens.form. type and pick fill that form and call press. press first brings the form back
 * if an alert covers it, waits until the form is current, then sends the command straight to
 * app.screens. stored reads record 1 of the "App" record store and splits it on "#", so tests
 * compare single positions in that record.
 */
package com.galsavel.rssreader.ui;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import com.galsavel.rssreader.AppTest;
import com.galsavel.rssreader.http.HttpRequestThread;

import org.junit.Test;

/** Settings (display, download limits, language, theme, account). */
public class SettingsTest extends AppTest {

    /** Options > Settings on the tree, then the entry with the given code. */
    static void openSetting(int kind) {
        // Opening Options fills app.canvas.menu. The Settings row is found by its label, so the
        // lookup follows the current language: after a switch to Deutsch the label is
        // "Einstellungen".
        app.commandListener.handleCommand(app.optionsCommand);
        MenuItem settings = null;
        for (MenuItem m : app.canvas.menu.items)
            if (m.label.equals(app.settingsLabel))
                settings = m;
        // executeCommand must report true here, and it also fills settings.menu with the entries
        // that are searched by kind next.
        assertTrue(app.commandListener.executeCommand(settings));
        for (MenuItem m : settings.menu.items)
            if (m.kind == kind) {
                // Only the first entry with a matching kind is run, and the form it opens is what
                // type, pick and press then act on.
                app.commandListener.executeCommand(m);
                return;
            }
        fail("no settings entry " + kind);
    }

    /** The form's command once the form shows again, as after the user dismisses an alert. */
    static void press(javax.microedition.lcdui.Command c) throws Exception {
        // While an alert is current the form is not, so shown would time out; putting the form
        // back mirrors a user dismissing the alert before the next command.
        if (app.display.getCurrent() instanceof Alert)
            app.display.setCurrent(FormScreens.form);
        shown(FormScreens.form);
        // The command goes directly to the screens' commandAction with the form as its source, not
        // through a key press.
        app.screens.commandAction(c, FormScreens.form);
    }

    static void pick(String name) throws Exception {
        // Takes the first item of the open form to be a ChoiceGroup, as on the language and theme
        // forms. An unknown name leaves the selection as it was, and the select command still
        // runs.
        ChoiceGroup g = (ChoiceGroup) FormScreens.form.get(0);
        for (int i = 0; i < g.size(); i++)
            if (g.getString(i).equals(name))
                g.setSelectedIndex(i, true);
        press(app.screens.selectCommand);
    }

    /**
     * Fills the first two text fields and applies. On the limits form these are the stored
     * maximum, then the articles per update; a refusal is read afterwards with alert().
     */
    static void type(String first, String second) throws Exception {
        ((TextField) FormScreens.form.get(0)).setString(first);
        ((TextField) FormScreens.form.get(1)).setString(second);
        press(app.screens.applyCommand);
    }

    static void shown(final Object screen) throws Exception {
        // Polls until the display shows the given screen, which covers screens that are switched
        // from other threads.
        waitFor("the screen", new Check() {
            public boolean done() {
                return app.display.getCurrent() == screen;
            }
        });
    }

    /** The i-th stored settings value ("#"-separated, as AppState.toSettingsBytes writes them). */
    static String stored(int i) throws Exception {
        // The store is opened with create set to false, so reading before anything was saved
        // throws instead of returning an empty record.
        RecordStore rs = RecordStore.openRecordStore("App", false);
        String s = new String(rs.getRecord(1));
        rs.closeRecordStore();
        // Positions used in these tests: 2 password, 3 language, 4 theme, 5 and 10 the two limits,
        // 11 to 14 the display choices.
        return s.split("#")[i];
    }

    @Test
    public void displaySettingsAreAppliedAtOnceAndStored() throws Exception {
        signInAsGuest();
        openSetting(28);
        ((ChoiceGroup) FormScreens.form.get(0)).setSelectedIndex(1, true);
        ((ChoiceGroup) FormScreens.form.get(1)).setSelectedIndex(0, true);
        ((ChoiceGroup) FormScreens.form.get(2)).setSelectedFlags(new boolean[] { false, false });
        press(app.screens.applyCommand);
        shown(app.canvas);
        assertEquals(Font.SIZE_MEDIUM, app.textFont.getSize());
        assertEquals(0, app.canvas.screenId);
        assertFalse(app.canvas.wrapItemText);
        // Index 1 in the first group, index 0 in the second and both flags of the third cleared
        // are stored as 1, N, 0, N at positions 11 to 14.
        assertEquals("1#N#0#N", stored(11) + "#" + stored(12) + "#" + stored(13) + "#" + stored(14));
    }

    @Test
    public void limitsAreStoredAndTheNextUpdateAsksForTheSecondAsMax() throws Exception {
        signInAsGuest();
        openSetting(15);
        type("30", "7");
        shown(app.canvas);
        assertEquals("30", stored(5));
        assertEquals("7", stored(10));
        // An Update > All entry of kind 0 is built directly. Its request must carry the second
        // limit as max, and waitForRequest lets it finish before the test ends.
        app.commandListener.executeCommand(new MenuItem(app.allLabel, (byte) 0));
        assertTrue(app.commandListener.request.extraParams.contains("&max=7&"));
        waitForRequest();
    }

    @Test
    public void limitsAreRefusedWhenEmptyOutOfRangeOrFirstBelowSecond() throws Exception {
        signInAsGuest();
        openSetting(15);
        type("", "5");
        assertEquals(app.emptyNotAllowedMsg, alert());
        // The range message lists each field's bounds, 1 to 99 and 1 to 25, so the inputs 100, 26
        // and 0 all get this same alert.
        String range = app.invalidValueMsg + " " + app.maxStoredHint + " :(1-99) " + app.maxArticlesHint + " :(1-25)";
        type("100", "5");
        assertEquals(range, alert());
        type("30", "26");
        assertEquals(range, alert());
        type("30", "0");
        assertEquals(range, alert());
        // A first value below the second gets its own message. Equal values, as with 6 and 6, pass
        // and set both fields on the app.
        type("5", "6");
        assertEquals(app.invalidValueMsg + " " + app.maxStoredHint + " " + app.shouldBeMoreMsg + " " + app.maxArticlesHint, alert());
        type("6", "6");
        assertEquals("6", app.maxArticles);
        assertEquals("6", app.maxItems);
    }

    @Test
    public void languageIsFetchedDownloadedStoredAndRelabelsTheApp() throws Exception {
        signInAsGuest();
        openSetting(16);
        press(app.screens.moreLanguagesCommand);
        press(app.screens.moreLanguagesCommand); // a second press while the list is fetched is ignored
        waitForRequest();
        // The list download ends in an alert, not a new form; pick then brings the form back
        // through press.
        assertEquals(app.listUpdatedMsg, alert());
        pick("Deutsch");
        // Picking a language the app does not hold yet starts a second request, which downloads it
        // before the labels change.
        waitForRequest();
        assertEquals("Deutsch", app.language);
        assertEquals("Einstellungen", app.settingsLabel);
        assertEquals("Optionen", app.optionsCommand.label);
        assertEquals("Deutsch", stored(3));
        openSetting(16);
        assertEquals("Sprache wählen", FormScreens.form.getTitle());
        pick("English");
        // applied at once, without a request
        assertEquals("Settings", app.settingsLabel);
        assertEquals("Options", app.optionsCommand.label);
        assertEquals("English", stored(3));
    }

    @Test
    public void themeIsFetchedDownloadedStoredAndApplied() throws Exception {
        signInAsGuest();
        openSetting(17);
        press(app.screens.moreThemesCommand);
        waitForRequest();
        assertEquals(app.listUpdatedMsg, alert());
        pick("Night");
        waitForRequest();
        assertEquals("Night", stored(4));
        assertNightColours();
        openSetting(17);
        pick("Standard");
        // applied at once, without a request
        assertEquals(0xFFFFFF, app.backgroundColor);
        assertEquals(0xC0C0C0, app.colorDefault);
        assertEquals("Standard", stored(4));
        openSetting(17);
        // Night is picked again without waiting for a request, and its colours are in place at
        // once.
        pick("Night");
        assertNightColours();
    }

    static void assertNightColours() {
        assertEquals("Night", app.theme);
        assertEquals(0x000000, app.backgroundColor);
        assertEquals(0xFFFFFF, app.textColor);
        assertEquals(0xA7A6AB, app.colorBgAlt);
        assertEquals(0x1D1D1E, app.selectionFillColor);
        assertEquals(0x3F3F3F, app.colorDefault);
    }

    @Test
    public void newPasswordIsStoredAndSentWithTheNextRequest() throws Exception {
        signInAsGuest();
        app.syncState = "alice"; // a named account: the stand-in keeps none, so none can sign in
        openSetting(13);
        ((TextField) FormScreens.form.get(1)).setString("s3cret");
        // The new password goes to position 2 and into HttpRequestThread.baseParams, which the
        // next update sends together with the account name.
        press(app.screens.applyCommand);
        shown(app.canvas);
        assertEquals("s3cret", stored(2));
        app.commandListener.executeCommand(new MenuItem(app.allLabel, (byte) 0));
        waitForRequest();
        assertTrue(HttpRequestThread.baseParams.contains("u=alice&p=s3cret&"));
    }

    @Test
    public void accountFormRefusesTheGuestAndAnEmptyPassword() throws Exception {
        signInAsGuest();
        openSetting(13);
        // A guest gets a dialog instead of the form, so the second openSetting needs a named
        // account.
        assertEquals(app.guestFeatureMsg, dialog());
        app.syncState = "alice";
        openSetting(13);
        ((TextField) FormScreens.form.get(1)).setString("  ");
        press(app.screens.applyCommand);
        // A password of spaces only is refused with the message plus a period, and position 2
        // stays empty.
        assertEquals(app.invalidPasswordMsg + ".", alert());
        assertEquals("", stored(2));
    }
}
