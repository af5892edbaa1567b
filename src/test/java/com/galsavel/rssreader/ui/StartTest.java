/*
 * Checks the MIDlet's start-up: defaults are stored on a first run and read back on a later one,
 * the progress bar is drawn, and a single start-up thread runs when startApp is called twice or
 * pauseApp comes in between. freshStart and restart come from AppTest. startUps counts the live
 * threads whose class is nested in RSSReader, which is how the start-up work is seen.
 */
package com.galsavel.rssreader.ui;

import com.galsavel.rssreader.AppState;
import com.galsavel.rssreader.AppTest;
import com.galsavel.rssreader.RSSReader;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The MIDlet's start. */
public class StartTest extends AppTest {

    @Test
    public void firstStartStoresTheDefaultsAndShowsTheWelcomePage() throws Exception {
        freshStart();
        // A finished start leaves progress at 10 and shows the welcome page, with yes and no on
        // the soft keys.
        assertEquals(10, app.progressCanvas.progress);
        assertNotNull(RecordStore.openRecordStore("App", false).getRecord(1));
        assertSame(app.articleView, app.canvas.currentScreen);
        assertEquals(app.welcomeTitle + "1", app.articleView.item.link);
        assertSame(app.yesCommand, app.canvas.leftCommand);
        assertSame(app.noCommand, app.canvas.rightCommand);
    }

    @Test
    public void secondStartReadsTheStoredSettingsBack() throws Exception {
        freshStart();
        app.viewMode = "1";
        app.wrapText = "N";
        app.store.saveSettings();
        restart();
        assertEquals("1", app.viewMode);
        assertEquals("N", app.wrapText);
        assertEquals("English", app.language);
    }

    @Test
    public void theProgressBarStandsMidScreenOnATallDisplay() throws Exception {
        freshStart();
        app.progressCanvas.sizeChanged(240, 320);
        Image shot = Image.createImage(240, 320);
        app.progressCanvas.paint(shot.getGraphics());
        int[] px = new int[1];
        // Centring a 10 pixel bar in 320 rows puts its top at (320 - 10) / 2 = 155, and the probe
        // reads row 156. Only the RGB bits are compared, because getRGB also returns alpha.
        shot.getRGB(px, 0, 1, 70, (320 - 10) / 2 + 1, 1, 1); // the bar's top edge
        assertEquals(app.barBorderColor, px[0] & 0xFFFFFF);
    }

    private static int startUps() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getClass().getEnclosingClass() == RSSReader.class)
                n++;
        return n;
    }

    @Test
    public void aSecondStartOrAPauseWhileStartingLeavesOneStartUpThatEnds() throws Exception {
        freshStart();
        ExitResetTest.set(RSSReader.class, null, "started", true);
        RecordStore settings = RecordStore.openRecordStore("App", false);
        int running;
        synchronized (settings) { // the start-up waits here to read the stored settings
            app.midlet.startApp();
            app.midlet.startApp();
            // Holding the record store's lock keeps the first start-up blocked. The count taken
            // here therefore sees it still alive and shows that the second startApp added no
            // thread.
            running = startUps();
            app.midlet.pauseApp();
        }
        assertEquals(1, running);
        // Once the lock is released, the start-up must end by itself, keep the same AppState
        // instance and finish as a plain first start does.
        waitFor("the start-up", () -> startUps() == 0);
        assertSame(app, AppState.getInstance());
        assertEquals(10, app.progressCanvas.progress);
        assertSame(app.articleView, app.canvas.currentScreen);
        assertSame(app.yesCommand, app.canvas.leftCommand);
    }
}
