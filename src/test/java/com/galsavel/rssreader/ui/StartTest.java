package com.galsavel.rssreader.ui;

import com.galsavel.rssreader.AppTest;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 1: start. */
public class StartTest extends AppTest {

    @Test
    public void firstStartStoresTheDefaultsAndShowsTheWelcomePage() throws Exception {
        freshStart();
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
}
