/*
 * Tests the exit and reset questions and what each answer does. Before each test, MicroEmulator's
 * host is swapped for a dynamic proxy. The proxy forwards every call to the real host except
 * notifyDestroyed and destroyMIDletContext, which it swallows, and it records in ended whether
 * notifyDestroyed came. After each test, relaunch puts back the real host and the MIDlet's
 * context, clears the flags marking the MIDlet as exiting, destroyed or data-cleared, and restarts
 * the app, so later test classes find a running MIDlet.
 */
package com.galsavel.rssreader.ui;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;

import com.galsavel.rssreader.AppTest;
import com.galsavel.rssreader.RSSReader;

/**
 * Exit and reset, each after its question. The emulator's own notifyDestroyed would
 * stop the shared MIDlet for all later tests, so the host only records that call here.
 */
public class ExitResetTest extends AppTest {

    /**
     * The real host, kept so the proxy can forward to it and relaunch can restore it.
     */
    private MicroEmulator host;
    /**
     * The MIDlet's context, registered again in relaunch.
     */
    private MIDletContext context;
    /**
     * Set once the app calls notifyDestroyed; JUnit makes a new instance for each test, so it
     * starts false every time.
     */
    private boolean ended;

    @Before
    public void recordNotifyDestroyed() {
        host = MIDletBridge.getMicroEmulator();
        context = MIDletBridge.getMIDletContext(app.midlet);
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                        // The or-assignment means a later call cannot clear the flag once it is
                        // set.
                        ended |= m.getName().equals("notifyDestroyed");
                        // Both calls stop here and return null, so the shared MIDlet keeps
                        // running.
                        if (m.getName().equals("notifyDestroyed") || m.getName().equals("destroyMIDletContext"))
                            return null;
                        // Every other method goes to the real host with the same arguments.
                        return m.invoke(host, a);
                    }
                }));
    }

    /** A new launch: fresh MIDlet flags, the real host back, the app started again. */
    @After
    public void relaunch() throws Exception {
        // The real host is restored before restart, so the new start-up talks to it and not to the
        // proxy.
        MIDletBridge.setMicroEmulator(host);
        MIDletBridge.registerMIDletContext(context);
        set(RSSReader.class, null, "exiting", false);
        set(javax.microedition.midlet.MIDlet.class, app.midlet, "destroyed", false);
        app.midlet.dataCleared = false;
        restart();
    }

    /**
     * Sets a boolean field by reflection, private ones included; a null object sets a static
     * field.
     */
    static void set(Class<?> c, Object o, String name, boolean v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.setBoolean(o, v);
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        signInAsGuest();
        app.commandListener.handleCommand(app.exitCommand);
        // Exit only asks at first: the question shows with Yes on the left key, and the MIDlet has
        // not ended yet.
        assertEquals(app.confirmExitMsg, dialog());
        assertSame(app.yesCommand, app.canvas.leftCommand);
        assertFalse(ended);
        app.commandListener.handleCommand(app.yesCommand);
        assertTrue(ended);
    }

    @Test
    public void resetAsksDeletesEveryStoreAndEndsWithTheRestartMessage() throws Exception {
        signInAsGuest();
        // Code 27 is the reset entry; the item is built with the change-user label and run
        // directly.
        app.commandListener.executeCommand(new MenuItem(app.changeUserLabel, (byte) 27));
        assertEquals(app.confirmResetMsg, dialog());
        app.commandListener.handleCommand(app.yesCommand);
        // The restart message comes only once the stores have been dealt with, so the test polls
        // for it rather than reading it at once.
        waitFor("the restart message", new Check() {
            public boolean done() throws Exception {
                return app.restartMsg.equals(dialog());
            }
        });
        // listRecordStores gives null when no store exists; the check accepts an empty array as
        // well.
        String[] stores = RecordStore.listRecordStores();
        assertTrue(stores == null || stores.length == 0);
        assertFalse(ended);
        // Only OK on the restart message ends the MIDlet.
        app.commandListener.handleCommand(app.okCommand);
        assertTrue(ended);
        // Relaunched here as well as by @After, so the welcome page of a first start can be
        // checked.
        relaunch();
        // After a reset the app starts as new, on the welcome article, with Yes on the left key.
        assertEquals(app.welcomeTitle + "1", app.articleView.item.link);
        assertSame(app.yesCommand, app.canvas.leftCommand);
    }

    @Test
    public void noOnEitherQuestionKeepsTheAppAndItsStores() throws Exception {
        signInAsGuest();
        // Exit is also offered as menu entry code 20, which asks the same question.
        app.commandListener.executeCommand(new MenuItem(app.exitLabel, (byte) 20));
        assertEquals(app.confirmExitMsg, dialog());
        app.commandListener.handleCommand(app.noCommand);
        app.commandListener.executeCommand(new MenuItem(app.changeUserLabel, (byte) 27));
        assertEquals(app.confirmResetMsg, dialog());
        app.commandListener.handleCommand(app.noCommand);
        // No to both questions leaves no dialog, the tree shown with Exit on the right key, and
        // record store 1 still readable.
        assertNull(dialog());
        assertFalse(ended);
        assertSame(app.feedTree, app.canvas.currentScreen);
        assertSame(app.exitCommand, app.canvas.rightCommand);
        assertNotNull(app.store.readStoreData((byte) 1));
    }
}
