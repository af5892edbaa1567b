package com.galsavel.rssreader;

import com.galsavel.rssreader.http.RequestFactory;
import com.galsavel.rssreader.http.ResponseHandler;
import com.galsavel.rssreader.rms.RecordStoreManager;
import com.galsavel.rssreader.ui.ArticleView;
import com.galsavel.rssreader.ui.CommandListener2;
import com.galsavel.rssreader.ui.FeedTreeView;
import com.galsavel.rssreader.ui.FormScreens;
import com.galsavel.rssreader.ui.ItemList;
import com.galsavel.rssreader.ui.ProgressCanvas;
import com.galsavel.rssreader.ui.ReaderCanvas;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. It builds every shared screen and helper into the AppState singleton on a
 * background thread, so the lifecycle callbacks return quickly.
 */
public class RSSReader extends MIDlet {

    /**
     * Stays true until the first startApp has started the startup thread. startApp only starts
     * initialization while this is set, and pauseApp only releases resources while it is set, so
     * neither a second startApp nor a pause meets a half-built state.
     */
    private static boolean started = true;

    /**
     * Set by the exit after a reset so that the destroyApp call it makes skips saveState, which
     * would write the deleted stores again.
     */
    private static boolean exiting;

    AppState context;
    
    public boolean dataCleared = false;
    
    public RSSReader() {
        context = AppState.getInstance();
    }
    
    /**
     * Clears every reference held by the shared state and then the singleton itself. Afterwards
     * context is null on this instance.
     */
    private void releaseResources() {
        context.store = null;
        context.progressCanvas = null;
        context.commandListener = null;
        context.reader = null;
        context.requests = null;
        context.feedTree = null;
        context.itemList = null;
        context.articleView = null;
        context.screens = null;
        context.canvas = null;
        context.midlet = null;
        context.display = null;
        context = null;
        AppState.reset();
    }
    
    /**
     * Wipes all record stores on a background thread. The transition animation wraps the delete
     * only when the bottom bar is hidden. Then the singleton is fetched again and the welcome alert
     * is shown.
     */
    public void clearData() {
        new Thread() {
            private final RSSReader app = RSSReader.this;
            
            public void run() {
              if (!app.context.canvas.showBottomBar) {
                app.context.canvas.animState = 6;
                app.context.canvas.setTransition(true, true);
              }

              app.context.store.deleteAllStores();

              app.context.canvas.setTransition(false, true);

              app.context = AppState.getInstance();
              app.dataCleared = true;
              app.context.canvas.showAlert(app.context.restartMsg, false, AlertType.INFO, true);
            }
        }.start();
    }
    
    /**
     * Order matters here. The record store must exist before loadAppState runs. The progress
     * canvas is shown before the slow steps. The command listener must exist before it is attached
     * to the reader canvas at the end.
     */
    private void initialize() {
        context.store = new RecordStoreManager();
        context.initFonts();
        context.progressCanvas = new ProgressCanvas();
        Display.getDisplay(this).setCurrent(context.progressCanvas);

        // first run: write the default settings
        if (!context.store.loadAppState()) {
            context.setLanguage(context.language);
            context.setTheme(context.theme);

            // Skin and language are stored as one-element string lists. The other defaults are
            // fields that saveAppState writes out, so the next start finds stored state.
            Vector skinName = new Vector(); skinName.addElement("Standard");
            context.store.saveList("skin", skinName);
            Vector language = new Vector(); language.addElement("English");
            context.store.saveList("language", language);
            context.fontSize = "0";
            context.showImages = "N";
            context.viewMode = "2";
            context.wrapText = "Y";
            context.splitView = "N";
            context.store.saveSettings();
        }
        // Progress climbs from 2 to 8 here and reaches 10 in showMainScreen.
        context.progressCanvas.setProgress(2, context.msgInitializing);

        context.commandListener = new CommandListener2();
        context.reader = new ResponseHandler();
        context.requests = new RequestFactory();
        context.showLoadingProgress();
        context.progressCanvas.setProgress(5, context.progressLabel);

        context.feedTree = new FeedTreeView();
        context.itemList = new ItemList();
        context.progressCanvas.setProgress(6, context.progressLabel);

        context.articleView = new ArticleView();
        context.screens = new FormScreens();
        context.progressCanvas.setProgress(7, context.progressMessage);

        context.canvas = new ReaderCanvas();
        context.midlet = this;
        context.progressCanvas.setProgress(8, context.progressMessage);

        context.display = Display.getDisplay(this);

        context.canvas.setCommandListener(context.commandListener);
        showMainScreen(false, true);
    }
    
    /**
     * Initialization runs on its own thread so startApp returns at once. started is cleared before
     * that thread starts.
     */
    public void startApp() {
        if (started) {
            setStarted(false);
            new Thread() {
                private final RSSReader app = RSSReader.this;

                public void run() {
                    initializeApp(app);
                }
            }.start();
        }
    }
    
    /**
     * resetForms recreates the form commands, and refreshData reloads data first. The feed tree is
     * shown when any feed is cached or a request is pending. Otherwise an article view of setting
     * 0 or 1 is shown, chosen by favoritesFirst.
     */
    public void showMainScreen(boolean resetForms, boolean refreshData) {
        context.createMenuItems();
        if (resetForms)
            context.screens.initCommands();
        if (refreshData)
            context.applySettings();
        context.progressCanvas.setProgress(9, context.progressMessage);
        
        context.feedTree.setFolder(context.getRootFolder(), false);
        context.progressCanvas.setProgress(10, context.progressMessage);
        if (context.feeds.size() > 0 || context.folders.size() > 0) {
            context.canvas.setCommands(context.optionsCommand, context.exitCommand);
            context.canvas.showScreen(context.feedTree, true);
        } else if ("Y".equals(context.loginStatus)) {
            context.articleView.setItem(context.buildSetting(0));
            context.canvas.showScreen(context.articleView, false);
            context.canvas.counterText = "";
            context.canvas.setCommands(context.optionsCommand, context.exitCommand);
        } else {
            context.articleView.setItem(context.buildSetting(1));
            context.canvas.showScreen(context.articleView, false);
            context.canvas.counterText = "";
            context.canvas.setCommands(context.yesCommand, context.noCommand);
        }
        context.display.setCurrent(context.canvas);
    }
    
    public void pauseApp() {
        if (started) {
            releaseResources();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (!exiting) {
            saveState();
        }
    }
    
    /**
     * exiting is set first so destroyApp saves unless the stores were just deleted. notifyDestroyed
     * then tells the platform the MIDlet has ended.
     */
    public void finish() {
        exiting = dataCleared;
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Asks whether to close the application. Its yes key reaches finish through the command
     * listener, which has stored the exit action as the last command.
     */
    public void confirmExit() {
        context.canvas.showAlert(context.confirmExitMsg, false, AlertType.CONFIRMATION, true);
    }
    
    public void showAbout() {
        StringBuffer messageText = new StringBuffer();
        messageText.append(context.appTitle);
        messageText.append("\n");
        messageText.append("\n");
        messageText.append(context.versionLabel);
        messageText.append(": ");
        messageText.append(getAppProperty("MIDlet-Version"));
        messageText.append(" ");
        messageText.append(context.buildDate);
        messageText.append("\n");
        messageText.append(context.copyrightLabel);
        messageText.append(": ");
        messageText.append(getAppProperty("MIDlet-Vendor"));
        messageText.append(" ");
        messageText.append(context.buildDate);

        context.canvas.showAlert(messageText.toString(), true, AlertType.CONFIRMATION, true);
        saveStateAsync();
    }
    
    /**
     * Stores the marks of the open list, then closes the item state store before writing the user
     * tree.
     */
    private void saveState() {
        if (context.itemList.marked)
            context.store.saveItemStates();
        context.store.closeStore(context.store.getItemStateStore());
        context.store.saveUserTree();
    }
    
    public void saveStateAsync() {
        new Thread() {
            private final RSSReader app = RSSReader.this;
            public void run() {
                saveStateNow(app);
            }
        }.start();
    }

    static void initializeApp(RSSReader app) {
        app.initialize();
    }

    static boolean setStarted(boolean value) {
        return started = value;
    }

    static void saveStateNow(RSSReader app) {
        app.saveState();
    }
}
