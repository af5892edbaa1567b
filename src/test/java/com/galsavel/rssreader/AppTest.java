package com.galsavel.rssreader;

import java.io.File;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;

import com.galsavel.rssreader.http.HttpRequestThread;
import com.galsavel.rssreader.rms.RecordStoreManager;
import com.galsavel.rssreader.ui.ReaderCanvas;
import com.sun.net.httpserver.HttpServer;

import stub.StubServer;

/**
 * Starts the server stand-in and MicroEmulator's headless host with the MIDlet once for all
 * tests; the app's fixed server URL reaches the stand-in through the JVM's proxy setting.
 */
public abstract class AppTest {

    protected static AppState app;
    /** A new stand-in for each test class, so the guest's tree on the server starts anew. */
    protected static HttpServer server;

    @BeforeClass
    public static void startApp() throws Exception {
        if (server != null)
            server.stop(0);
        server = StubServer.start(0, new File("stubs/server/data"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        if (app != null)
            return;
        System.setProperty("java.awt.headless", "true");
        System.setProperty("microedition.profiles", "MIDP-2.0");
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                RSSReader.class.getName() });
        waitFor("the main screen", new Check() {
            public boolean done() {
                AppState a = AppState.getInstance();
                return a.display != null && a.display.getCurrent() == a.canvas;
            }
        });
        app = AppState.getInstance();
    }

    /** Starts the app again through its own start-up, as a new launch of the MIDlet would. */
    protected static void restart() throws Exception {
        waitForRequest();
        waitForStore();
        RSSReader midlet = app.midlet;
        AppState.reset();
        midlet.context = AppState.getInstance();
        RSSReader.initializeApp(midlet);
        app = AppState.getInstance();
    }

    /** A first start: every record store deleted, then the app started again. */
    protected static void freshStart() throws Exception {
        app.store.deleteAllStores();
        restart();
    }

    /** "No" on the welcome page of a fresh start: the guest sign-in, until the tree shows. */
    protected static void signInAsGuest() throws Exception {
        freshStart();
        app.commandListener.handleCommand(app.noCommand);
        waitForRequest();
        waitFor("the feed tree", new Check() {
            public boolean done() {
                return app.canvas.currentScreen == app.feedTree;
            }
        });
    }

    /**
     * Waits until no request of the app runs any more, then past one tick of the canvas's
     * 400 ms text animation, as a user's next key press would come.
     */
    protected static void waitForRequest() throws Exception {
        waitFor("the request", new Check() {
            public boolean done() {
                for (Thread t : Thread.getAllStackTraces().keySet())
                    if (t instanceof HttpRequestThread && t.isAlive())
                        return false;
                return true;
            }
        });
        Thread.sleep(450);
    }

    /**
     * Waits until the record store threads of the app have ended: opening a store meanwhile
     * would close it under them.
     */
    protected static void waitForStore() throws Exception {
        waitFor("the record store threads", new Check() {
            public boolean done() {
                for (Thread t : Thread.getAllStackTraces().keySet())
                    if (t.getClass().getName().startsWith(RecordStoreManager.class.getName()) && t.isAlive())
                        return false;
                return true;
            }
        });
    }

    /** The text of the canvas's dialog while one shows, else null. */
    protected static String dialog() throws Exception {
        java.lang.reflect.Field f = ReaderCanvas.class.getDeclaredField("dialogText");
        f.setAccessible(true);
        return app.canvas.showDialog ? (String) f.get(app.canvas) : null;
    }

    /** The text of the Alert the display shows, once it shows one. */
    protected static String alert() throws Exception {
        waitFor("an alert", new Check() {
            public boolean done() {
                return app.display.getCurrent() instanceof Alert;
            }
        });
        return ((Alert) app.display.getCurrent()).getString();
    }

    /** A condition the app reaches on its own threads. */
    protected interface Check {
        boolean done() throws Exception;
    }

    protected static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }
}
