/*
 * Turns key commands and menu choices into actions on the shared RssMidlet. handleCommand reacts
 * to raw command ids for the current screen, builds the matching pop-up menu, and passes the
 * chosen entry to dispatchCommand, which switches on the same numeric id values. Actions that need
 * confirmation first show an alert. dispatchCommand records the entry id in app.lastCommand, and a
 * later confirm (cmdId9 while the alert is visible) runs the action for that id. Menus are rebuilt
 * from the current screen and selected node, except the main menu, which is cached and only has
 * its node-dependent submenu refreshed. Network work starts through app.requests, and the returned
 * HttpTask is kept so the cancel key can abort it.
 */
package com.galsavel.rssreader.ui;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;

import com.galsavel.rssreader.RssMidlet;
import com.galsavel.rssreader.bo.Article;
import com.galsavel.rssreader.bo.Entry;
import com.galsavel.rssreader.bo.Folder;
import com.galsavel.rssreader.bo.Node;
import com.galsavel.rssreader.http.HttpTask;

public class CommandHandler {
    /**
     * Set in the constructor from RssMidlet.getInstance(), so each new handler overwrites it for
     * all instances. Being static, it is also what getApp() returns to the worker thread in
     * loadInBackground.
     */
    private static RssMidlet app = null;
    /**
     * The last task returned by app.requests from any branch. The abort path of cmdId4 reads its
     * timer, status and locked fields, so it must refer to the request that is running.
     */
    HttpTask httpTask = null;

    /**
     * Ids switched on by handleCommand. dispatchCommand switches on the same numeric values, so a
     * menu entry created with cmdId2 runs the cmdAltId2 branch (markSelected) when it is chosen.
     */
    public final byte cmdId0 = 0;
    public final byte cmdId1 = 1;
    public final byte cmdId2 = 2;
    public final byte cmdId3 = 3;
    public final byte cmdId4 = 4;
    public final byte cmdId5 = 5;
    public final byte cmdId6 = 6;
    public final byte cmdId7 = 7;
    public final byte cmdId8 = 8;
    public final byte cmdId9 = 9;
    public final byte cmdId10 = 10;

    /**
     * Ids switched on by dispatchCommand, and by the alert branch of handleCommand through
     * app.lastCommand. Their values overlap cmdId0 to cmdId10 one for one.
     */
    public final byte cmdAltId0 = 0;
    public final byte cmdAltId1 = 1;
    public final byte cmdAltId2 = 2;
    public final byte cmdAltId3 = 3;
    public final byte cmdAltId4 = 4;
    public final byte cmdAltId5 = 5;
    public final byte cmdAltId6 = 6;
    public final byte cmdAltId7 = 7;
    public final byte cmdAltId8 = 8;
    public final byte cmdAltId9 = 9;
    public final byte cmdAltId10 = 10;
    public final byte cmdAltId11 = 11;
    public final byte cmdAltId12 = 12;
    public final byte cmdAltId13 = 13;
    public final byte cmdAltId15 = 15;
    public final byte cmdAltId16 = 16;
    public final byte cmdAltId17 = 17;
    public final byte cmdAltId18 = 18;
    public final byte cmdAltId19 = 19;
    public final byte cmdAltId20 = 20;
    public final byte cmdAltId21 = 21;
    public final byte cmdAltId23 = 23;
    public final byte cmdAltId24 = 24;
    public final byte cmdAltId25 = 25;
    public final byte cmdAltId26 = 26;
    public final byte cmdAltId27 = 27;
    public final byte cmdAltId28 = 28;
    public final byte cmdAltId29 = 29;
    public final byte cmdAltId30 = 30;
    public final byte cmdAltId31 = 31;
    public final byte cmdAltId32 = 32;

    /**
     * Set to true only in the confirm branch of cmdId9, when a sync of the root node is started on
     * a worker thread.
     */
    public boolean exitRequested = false;

    /* menu objects */
    public MenuLayout mainMenu;

    /**
     * Rebuilt on every buildRootMenu call, which is made for the selection screen.
     */
    public MenuLayout rootMenu;

    /**
     * Rebuilt on every buildListMenu call, which is made for non-start entries on the item screen.
     */
    public MenuLayout listMenu;

    /**
     * Passed to setCommandsAt for every top-level menu, together with the y value from
     * computeMenuY.
     */
    short menuGap = 5;

    /**
     * RssMidlet must already exist when this runs, because every handler reads screens, stores and
     * labels through the app fetched here.
     */
    public CommandHandler() {
        app = RssMidlet.getInstance();
    }

    /**
     * Ids without a case are ignored. Some branches call back into this method with the same or
     * another command, so the screen fields must already be consistent when it is entered.
     */
    public void handleCommand(Command handlecmd) {
        switch (handlecmd.id) {
            case cmdId0: {
                // Stores the exit id as the pending action. If an alert is then confirmed through
                // cmdId9, it reaches the case that calls app.midlet.exit().
                app.lastCommand = cmdAltId20;
                app.midlet.requestExit();
                break;
            }

            case cmdId1: {
                // The menu key builds a menu that depends on the screen. On a browse screen below
                // the root nothing is rebuilt, and whatever menu was last assigned to the canvas
                // is shown again.
                if (app.canvas.current instanceof BrowseScreen) {
                    if (app.browseScreen.folder.equals(app.rootNode)) {
                        // && binds tighter than ||, so this reads isEmpty() || (no folders && no
                        // items). A root with nothing in it gets the item menu instead of the main
                        // menu.
                        if (app.browseScreen.folder.isEmpty() || app.folders.size() == 0 && app.items.size() == 0) {
                            app.canvas.menu = buildItemMenu();
                        } else {
                            app.canvas.menu = buildMainMenu();
                        }
                    }
                } else if (app.canvas.current instanceof SelectionScreen) {
                    app.canvas.menu = buildRootMenu();
                } else if (app.canvas.current instanceof ItemScreen) {
                    // The start page gets the item menu, and every other entry gets the list menu.
                    if (app.itemScreen.entry.id.equals(app.startPageId)) {
                        app.canvas.menu = buildItemMenu();
                    } else {
                        app.canvas.menu = buildListMenu();
                    }
                }
                /* display menu */
                app.canvas.setSoftKeys(app.selectCommand, app.cancelCommand);
                // The soft keys switch to select and cancel before the menu appears. This matters
                // because cmdId2 and cmdId4 only act on the menu while menuVisible or
                // subMenuVisible is set.
                app.canvas.showMenu(true);
                break;
            }

            case cmdId2: {
                if (app.canvas.menuVisible || app.canvas.subMenuVisible) {
                    // dispatchCommand returns true when it only opened a submenu. It returns false
                    // after it hid the menu and ran an action. Both paths repaint the canvas.
                    if (dispatchCommand(app.canvas.getSelectedCommand())) {
                        app.canvas.repaintAll();
                        break;
                    } else {
                        app.canvas.repaintAll();
                    }
                }
                break;
            }

            case cmdId3: {
                // The back key's behaviour depends on the current screen. Mode 0 of the selection
                // screen saves edits before returning to the root list, and mode 1 returns without
                // saving.
                if (app.canvas.current.equals(app.selectionScreen)) {
                    switch (SelectionScreen.mode) {
                        case 0: {
                            // The store is written only when the selection was edited. Clearing
                            // the flag afterwards means a second back does not commit again.
                            if (app.selectionScreen.changed) {
                                app.store.commit();
                                app.store.flush();
                                app.selectionScreen.changed = false;
                            }
                            app.browseScreen.openFolder(app.rootNode, false);
                            app.canvas.setSoftKeys(app.menuCommand, app.exitCommand);
                            // The notice joins the selected node's name, a space and markedText,
                            // and is passed 2 and false.
                            app.canvas.showNotice(new StringBuffer().append(app.browseScreen.selected.name).append(" ").append(app.markedText).toString(), 2, false);
                            app.canvas.showView(app.browseScreen, true);
                            break;
                        }
                        case 1: {
                            app.canvas.setSoftKeys(app.menuCommand, app.exitCommand);
                            app.canvas.showView(app.browseScreen, true);
                            break;
                        }
                    }
                } else if (app.canvas.current instanceof BrowseScreen) {
                    app.canvas.setSoftKeys(app.menuCommand, app.exitCommand);

                    // With no folders and no items there is nothing to browse, so the item screen
                    // is shown with an empty title instead of the root list.
                    if (app.folders.size() <= 0 && app.items.size() <= 0) {
                        app.canvas.showView(app.itemScreen, false);
                        app.canvas.title = "";
                    } else {
                        app.browseScreen.openFolder(app.rootNode, false);
                        // The list is flagged as changed before it is shown, and updateFolders
                        // then runs against the root just opened.
                        app.browseScreen.changed = true;
                        app.canvas.showView(app.browseScreen, false);
                        app.updateFolders();
                    }

                    app.canvas.repaintAll();
                } else if (app.canvas.current instanceof ItemScreen) {
                    // An entry without a parentLink is top level. Back leaves it for the root
                    // list, or, when there is nothing to browse, for entry 0 on the item screen.
                    if (app.itemScreen.entry.parentLink == null) {
                        app.canvas.setSoftKeys(app.menuCommand, app.exitCommand);

                        if (app.folders.size() <= 0 && app.items.size() <= 0) {
                            app.itemScreen.setEntry(app.getEntry(0));
                            app.canvas.title = "";
                            app.canvas.showView(app.itemScreen, false);
                        } else {
                            app.browseScreen.openFolder(app.rootNode, false);
                            app.canvas.showView(app.browseScreen, false);
                        }

                        app.canvas.repaintAll();
                    } else {
                        // An entry with a parentLink navigates back inside the item screen.
                        app.itemScreen.goBack();

                        // When returnToSelection is set, current is switched to the selection
                        // screen and the same command is handled again. The recursion then takes
                        // the selection-screen branch above and runs its mode 0 or mode 1 exit.
                        if (app.canvas.returnToSelection) {
                            /* handle the same command again on the selection screen */
                            app.canvas.current = app.selectionScreen;
                            handleCommand(handlecmd);
                        } else {
                            app.browseScreen.reload();
                            app.canvas.repaintAll();
                        }
                    }
                }
                break;
            }

            case cmdId4: {
                // The cancel key closes a visible menu and restores the screen's soft keys. With
                // no menu showing, it aborts the running request instead.
                if (app.canvas.menuVisible || app.canvas.subMenuVisible) {
                    app.canvas.showMenu(false);
                    updateLabels();
                    app.canvas.repaintAll();
                } else {
                    /* abort request, if this handler has started one */
                    if (httpTask != null && httpTask.timer != null) {
                        httpTask.timer.cancel();
                        httpTask.status = 12345;
                    }
                    app.canvas.setBusy(false, true);
                    if (httpTask != null)
                        httpTask.locked = false;
                }
                break;
            }

            case cmdId5: {
                // Dismisses a visible alert. If the midlet has an exit pending, the same key then
                // completes the exit.
                if (app.canvas.alertVisible) {
                    app.canvas.hideAlert();
                }

                if (app.midlet.exitPending) {
                    app.midlet.exit();
                }
                break;
            }

            // The selection moved on the browse screen; ids 6, 7 and 8 share this handling.
            case cmdId6:
            case cmdId7:
            case cmdId8: {
                app.browseScreen.onSelectionChanged();

                boolean updateTitle = true;
                // For cmdId8 the soft keys are left unchanged when a folder is selected and
                // lastStamp still equals currentStamp().
                if (handlecmd.id == cmdId8) {
                    if (app.lastStamp.equals(app.currentStamp()) && app.browseScreen.selected instanceof Folder)
                        updateTitle = false;
                }

                if (updateTitle) {
                    // How the left key is chosen: a folder already present in app.folders gets no
                    // left command, and any other folder gets openFolderCommand. An article with
                    // state 0 gets markUnreadCommand, and any other state gets markReadCommand.
                    // The right key is always back.
                    app.canvas.setSoftKeys(app.browseScreen.selected instanceof Folder ?
                            app.folders.get(app.browseScreen.selected.id) != null ? null : app.openFolderCommand :
                            ((Article) app.browseScreen.selected).state == 0 ? app.markUnreadCommand : app.markReadCommand,
                            app.backCommand);
                }

                app.canvas.repaintAll();
                break;
            }

            case cmdId9: {
                // The confirm key, when an alert is visible, hides it and runs the action recorded
                // in app.lastCommand. With no alert, it opens the main form instead.
                if (app.canvas.alertVisible) {
                    app.canvas.hideAlert();
                    /* run the action the alert was confirming */
                    switch (app.lastCommand) {
                        case cmdId1: {
                            this.openSelected();
                            break;
                        }
                        case cmdId5: {
                            // Reached after the first entry of the node submenu (id 5) ran the
                            // cmdAltId5 branch, which showed the clear confirmation. The node is
                            // marked with state 2 and the list is redrawn.
                            app.browseScreen.markNode(app.browseScreen.selected, 2);
                            app.browseScreen.changed = true;
                            app.browseScreen.refreshList();
                            break;
                        }

                        case cmdAltId23: {
                            exitRequested = true;
                            loadInBackground(app.rootNode);
                            break;
                        }
                        case cmdAltId20: {
                            app.midlet.exit();
                            break;
                        }
                        case cmdAltId21: {
                            loadInBackground(app.browseScreen.selected);
                            break;
                        }
                        case cmdAltId27: {
                            app.midlet.openExternalPage();
                            break;
                        }
                    }

                    app.canvas.repaintAll();
                } else {
                    // Without an alert, confirm replaces the canvas with the main form.
                    app.display.setCurrent(app.forms.createMainForm());
                }
                break;
            }

            case cmdId10: {
                // The sync key closes a visible alert. Otherwise the previous stamp, status and
                // the static last response are reset before app.requests.sync() starts a new task,
                // which is kept for the abort branch.
                if (app.canvas.alertVisible) {
                    app.canvas.hideAlert();
                } else {
                    app.lastStamp = app.currentStamp();
                    app.lastStatus = "";
                    HttpTask.lastResponse = null;
                    httpTask = app.requests.sync();
                }
                break;
            }
        }
    }

    /* adds the node to the store on a worker thread */
    private void loadInBackground(final Node node) {
        // The caller returns at once, so the node is not yet stored when this method returns. Busy
        // type 6 is shown while the thread runs store.add, and it is cleared after add returns.
        new Thread() {
            public void run() {
                getApp().canvas.busyType = 6;
                getApp().canvas.setBusy(true, true);
                getApp().store.add(node);
                getApp().canvas.setBusy(false, true);
            }
        }.start();
    }

    /**
     * Update Soft keys with new labels.
     */
    public void updateLabels() {
        // On the browse screen, the root list gets menu and exit, and any deeper folder gets menu
        // and back. The start page also gets menu and exit.
        if (app.canvas.current instanceof BrowseScreen) {
            if (app.browseScreen.folder.equals(app.rootNode)) {
                app.canvas.setSoftKeys(app.menuCommand, app.exitCommand);
            } else {
                app.canvas.setSoftKeys(app.menuCommand, app.backCommand);
            }
        } else if (app.canvas.current instanceof ItemScreen && app.itemScreen.entry.id.equals(app.startPageId)) {
            app.canvas.setSoftKeys(app.menuCommand, app.exitCommand);
        } else if (app.canvas.current instanceof ItemScreen &&
                app.itemScreen.entry.id.equals(new StringBuffer().append(app.startPageId).append("1").toString())) {
            if (app.nativeBrowserFlag.equals("N")) {
                app.canvas.setSoftKeys(app.altMenuCommand, app.altBackCommand);
            } else {
                app.canvas.setSoftKeys(app.menuCommand, app.exitCommand);
            }
        } else {
            // Every other screen gets menu and back.
            app.canvas.setSoftKeys(app.menuCommand, app.backCommand);
        }
    }

    /* handle commands triggered in the menu */
    public boolean dispatchCommand(Command pressed) {
        // The id is recorded first, even for entries that only open a submenu. This lets the alert
        // branch of handleCommand know which action a confirmation belongs to.
        app.lastCommand = pressed.id;

        // An entry with a submenu only opens it. Returning true keeps the menu on screen and skips
        // every action below.
        if (pressed.subMenu != null) {
            app.canvas.menu.openSubMenu(pressed.subMenu);
            return true;
        }

        // The menu is hidden and the soft keys are restored before the action runs. Actions that
        // set their own soft keys or show an alert therefore override these.
        app.canvas.showMenu(false);
        app.canvas.repaintAll();

        updateLabels();

        switch (pressed.id) {
            case cmdAltId0: {
                httpTask = app.requests.update();
                break;
            }

            case cmdAltId1: {
                // Falls back to a full update when the browse folder is empty or there are no
                // folders; otherwise the selected node is opened.
                if (app.browseScreen.folder.isEmpty() || app.folders.size() == 0) {
                    httpTask = app.requests.update();
                } else {
                    this.openSelected();
                }
                break;
            }

            case cmdAltId2: {
                updateLabels();
                this.markSelected();
                break;
            }

            case cmdAltId3: {
                updateLabels();
                this.markUnselected();
                break;
            }

            case cmdAltId5: {
                // When lastStamp equals currentStamp(), the action is refused with the
                // not-available info; entries 9, 10, 12 and 13 use the same guard. Otherwise a
                // confirmation alert names the selected node, and confirming it runs the cmdAltId5
                // case of handleCommand. Nothing is shown for an empty folder.
                if (app.lastStamp.equals(app.currentStamp())) {
                    showInfo();
                } else {
                    app.canvas.setSoftKeys(app.menuCommand, app.exitCommand);

                    if (!app.browseScreen.folder.isEmpty()) {
                        app.canvas.showAlert(new StringBuffer().append(app.clearConfirmPrefix).append(" '")
                                .append(app.browseScreen.selected.title).append("' ")
                                .append(app.confirmSuffix).append(".").toString(),
                                false, AlertType.CONFIRMATION, false);
                    }
                }
                break;
            }

            case cmdAltId7: {
                // Help is shown as a synthetic entry on the item screen. The label serves as both
                // id and heading, and only back is offered on the soft keys.
                Entry article = new Entry();
                article.id = app.helpLabel;
                article.heading = app.helpLabel;
                article.body = app.getHelpText();

                app.itemScreen.setEntry(article);
                app.canvas.showView(app.itemScreen, false);
                app.canvas.setSoftKeys(null, app.backCommand);
                app.canvas.title = "";
                break;
            }

            case cmdAltId8: {
                // About is shown the same way as help, with its own label and text.
                Entry feed = new Entry();
                feed.id = app.aboutLabel;
                feed.heading = app.aboutLabel;
                feed.body = app.getAboutText();

                app.itemScreen.setEntry(feed);
                app.canvas.showView(app.itemScreen, false);
                app.canvas.setSoftKeys(null, app.backCommand);
                app.canvas.title = "";
                break;
            }

            case cmdAltId9: {
                if (app.lastStamp.equals(app.currentStamp())) {
                    showInfo();
                } else {
                    app.forms.showTimerSettings();
                }
                break;
            }

            case cmdAltId10: {
                if (app.lastStamp.equals(app.currentStamp())) {
                    showInfo();
                } else {
                    app.forms.showReaderSettings();
                }
                break;
            }

            case cmdAltId11: {
                // Setting the display to a form takes the screen away from the canvas until the
                // form returns control.
                app.display.setCurrent(app.forms.createUrlForm());
                break;
            }

            case cmdAltId12: {
                if (app.lastStamp.equals(app.currentStamp())) {
                    showInfo();
                } else {
                    app.forms.showAppSettings();
                }
                break;
            }

            case cmdAltId13: {
                if (app.lastStamp.equals(app.currentStamp())) {
                    showInfo();
                } else {
                    app.display.setCurrent(app.forms.createAlertsForm());
                }
                break;
            }

            case cmdAltId15: {
                app.display.setCurrent(app.forms.createBrowserForm());
                break;
            }

            case cmdAltId16: {
                app.display.setCurrent(app.forms.createGroupsForm());
                break;
            }

            case cmdAltId17: {
                app.display.setCurrent(app.forms.createListsForm());
                break;
            }

            case cmdAltId18: {
                // Requests the entry currently shown on the item screen again through
                // app.requests.forceUpdate.
                httpTask = app.requests.forceUpdate(app.itemScreen.entry);
                break;
            }

            case cmdAltId19: {
                app.forms.showServerSettings();
                break;
            }

            case cmdAltId20: {
                app.midlet.requestExit();
                break;
            }

            case cmdAltId21: {
                // This only asks for confirmation. The node is loaded by the cmdAltId21 case in
                // handleCommand's confirm branch.
                app.canvas.setSoftKeys(app.menuCommand, app.exitCommand);

                app.canvas.showAlert(new StringBuffer().append(app.confirmPrefix)
                        .append(" '")
                        .append(app.browseScreen.selected.title)
                        .append("' ")
                        .append(app.confirmSuffix)
                        .append(".").toString(),
                        false, AlertType.CONFIRMATION, false);
                break;
            }

            case cmdAltId23: {
                // This confirmation covers everything. Confirming it runs the cmdAltId23 case,
                // which sets exitRequested and loads the root node in the background.
                app.canvas.setSoftKeys(app.menuCommand, app.exitCommand);

                app.canvas.showAlert(new StringBuffer().append(app.confirmPrefix)
                        .append(" ")
                        .append(app.everythingText)
                        .append(".").toString(),
                        false, AlertType.CONFIRMATION, false);
                break;
            }

            case cmdAltId24: {
                // Sends the item screen's entry to app.requests.unsubscribe and keeps the task for
                // aborting.
                httpTask = app.requests.unsubscribe(app.itemScreen.entry);
                break;
            }

            case cmdAltId25: {
                updateLabels();
                this.selectCurrent();
                break;
            }

            case cmdAltId26: {
                updateLabels();
                this.selectAll();
                break;
            }

            case cmdAltId27: {
                // Confirming this alert makes the confirm branch call
                // app.midlet.openExternalPage().
                app.canvas.showAlert(app.actionConfirmText, false, AlertType.CONFIRMATION, false);
                break;
            }

            case cmdAltId28: {
                app.display.setCurrent(app.forms.createBrowserSettingsForm());
                break;
            }

            case cmdAltId29: {
                // Unlike loadInBackground, this adds the highlighted selection entry on the
                // calling thread and clears busy with false as the second argument.
                app.canvas.busyType = 6;
                app.canvas.setBusy(true, true);
                app.store.add(app.selectionScreen.getSelected());
                app.canvas.setBusy(false, false);
                break;
            }

            case cmdAltId30: {
                app.canvas.busyType = 6;
                app.canvas.setBusy(true, true);
                app.store.remove(app.selectionScreen.getSelected());
                app.canvas.setBusy(false, false);
                // After the highlighted entry is removed, the selection is flagged as changed. If
                // store.loadNext() returns null, the back command is handled next. Otherwise the
                // store is committed and the list is reloaded from it with row 0 selected.
                app.selectionScreen.changed = true;

                if (app.store.loadNext() == null) {
                    handleCommand(app.backCommand);
                } else {
                    app.store.commit();
                    app.selectionScreen.setItems(app.store.getEntries(), 0);
                    app.selectionScreen.refresh();
                }
                break;
            }

            case cmdAltId31: {
                app.canvas.busyType = 6;
                app.canvas.setBusy(true, true);

                // Removes every entry getEntries returns and loads the next set. The browse list
                // is then refreshed and the store flushed before busy is cleared.
                Entry selected[] = (Entry[]) app.store.getEntries();
                for (int i = 0; i < selected.length; i++) {
                    app.store.remove(selected[i]);
                }
                app.store.loadNext();

                app.browseScreen.refreshList();
                app.store.flush();
                app.canvas.setBusy(false, false);
                break;
            }

            case cmdAltId32: {
                openPlatformUrl();
                break;
            }
        }

        // Every action path returns false, and handleCommand repaints after that.
        return false;
    }

    public void showInfo() {
        // Shows notAvailableText as an info alert. The stamp-guarded menu entries use it when
        // lastStamp equals currentStamp().
        app.canvas.showAlert(app.notAvailableText, false, AlertType.INFO, true);
    }

    /**
     * Run an URL in the device's browser
     */
    public void openPlatformUrl() {
        // Passes the item screen entry's url to platformRequest. If a browser can't be found,
        // noBrowserText is shown and isAllowed stays false. In MIDP, a true result means the
        // midlet must exit before the request can be served, so the midlet is then destroyed and
        // notified.
        boolean isAllowed = false;

        try {
            String url = app.itemScreen.entry.url;
            isAllowed = app.midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            app.canvas.showAlert(app.noBrowserText, false, AlertType.INFO, true);
            e.printStackTrace();
        }

        if (isAllowed) {
            app.midlet.destroyApp(true);
            app.midlet.notifyDestroyed();
        }
    }

    public void openSelected() {
        // Folders are fetched with first argument 0, their own id and their parent's id. The
        // pending folder is the exception: it only shows specialFolderText as an info alert.
        if (app.browseScreen.selected instanceof Folder) {
            if (app.browseScreen.selected.id.equals(app.pendingFolderId)) {
                app.canvas.showAlert(new StringBuffer().append(app.specialFolderText).append(".").toString(),
                        false, AlertType.INFO, false);
                return;
            }

            httpTask = app.requests.fetch(0,
                    ((Folder) app.browseScreen.selected).id,
                    ((Folder) app.browseScreen.selected).parent.id);
        } else if (app.browseScreen.selected instanceof Article) {
            // Articles are fetched with first argument 1, an empty second argument and a path
            // built from the article id.
            int id = 1;
            String path = ((Article) app.browseScreen.selected).id;
            String relId = path;

            // Stays 0 when the id is not a number, so such ids also take the prefixed path below.
            int articleOid = 0;
            try {
                articleOid = Integer.parseInt(relId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            /* ids that are not positive numbers are prefixed with the parent's id */
            if (articleOid < 1) {
                // Example: id "abc" under parent "tech" gives "tech~abc", and id "-3" is prefixed
                // the same way. Id "17" stays "17". Under the parent "root" no prefix is added.
                String parentPath = app.browseScreen.selected.parent.id;
                if (!parentPath.equals("root")) {
                    path = new StringBuffer().append(parentPath).append("~").append(relId).toString();
                }
            }

            httpTask = app.requests.fetch(id, "", path);
        }
    }

    /**
     * Utility method to clear previously stored menus.
     */
    public void clearMenus() {
        // Resets the fields on app.commandHandler, which forces buildMainMenu to construct its
        // cache again on the next menu key.
        app.commandHandler.mainMenu = null;
        app.commandHandler.rootMenu = null;
        app.commandHandler.listMenu = null;
    }

    /**
     * Builds the menu of the selection screen.
     *
     * @return the menu.
     */
    private MenuLayout buildRootMenu() {
        // Entry ids are matched by value in dispatchCommand. Mark's submenu sends 2 (markSelected)
        // and 3 (markUnselected), and unmark's sends 25 (selectCurrent) and 26 (selectAll). Mark
        // and unmark themselves open submenus, so their ids are never dispatched.
        Command cmd0 = new Command(app.markLabel, cmdId2);
        Command cmd1 = new Command(app.unmarkLabel, cmdAltId25);
        Command cmd2;
        // The pending folder gets manage (30, which removes the highlighted entry); any other
        // folder gets add (29).
        if (((Folder) app.browseScreen.selected).id.equals(app.pendingFolderId)) {
            cmd2 = new Command(app.manageLabel, cmdAltId30);
        } else {
            cmd2 = new Command(app.addLabel, cmdAltId29);
        }
        Command cmd3 = new Command(app.serverLabel, cmdAltId19);
        Command cmd4 = new Command(app.exitLabel, cmdAltId20);

        Command[] cmds = {cmd0, cmd1, cmd2, cmd3, cmd4};
        rootMenu = new MenuLayout();
        rootMenu.topLevel = true;
        // Five rows are passed to computeMenuY so the menu sits directly above the bottom bar.
        rootMenu.setCommandsAt(cmds, menuGap, computeMenuY(cmds.length));

        {
            Command cmd00 = new Command(app.currentLabel, cmdId2);
            Command cmd01 = new Command(app.allLabel, cmdId3);

            Command[] cmdSet0 = {cmd00, cmd01};
            MenuLayout dummyMenu = new MenuLayout();
            dummyMenu.setCommands(cmdSet0);
            cmd0.setSubMenu(dummyMenu);
        }

        {
            Command cmd10 = new Command(app.currentLabel, cmdAltId25);
            Command cmd11 = new Command(app.allLabel, cmdAltId26);
            Command[] cmdSet1 = {cmd10, cmd11};

            MenuLayout dummyMenu = new MenuLayout();
            dummyMenu.setCommands(cmdSet1);
            cmd1.setSubMenu(dummyMenu);
        }

        // Selection and scrolling start at the first entry on each build.
        rootMenu.selectedIndex = 0;
        rootMenu.firstVisible = 0;

        return rootMenu;
    }

    public MenuLayout buildListMenu() {
        // Three entries are always present: add or manage, server and exit, and each optional
        // entry adds one. Example: on a platform other than MIDP-1.0, with a non-empty url, an
        // incomplete item and a non-removable entry, size is 3 + 1 + 1 = 5. The slots are then
        // filled as force update, open site, add, server and exit.
        int size = 3;
        if (!app.getPlatformVersion().equals("MIDP-1.0")) {
            if (!"".equals(app.itemScreen.entry.url)) {
                size++;
            }
        }
        if (!app.itemScreen.complete) {
            size++;
        }
        if (app.itemScreen.entry.removable && app.itemScreen.source == null) {
            size++;
        }

        // increment starts at -1 and is pre-incremented, so slots fill from 0 in the order below.
        // Each condition here repeats one from the size count above, and the two must stay in step
        // so that every slot is filled exactly once.
        int increment = -1;
        Command[] cmds = new Command[size];
        Command cmd0, cmd1, cmd2;

        if (app.itemScreen.entry.removable && app.itemScreen.source == null) {
            cmd0 = new Command(app.unsubscribeLabel, cmdAltId24);
            cmds[++increment] = cmd0;
        }

        if (!app.itemScreen.complete) {
            cmd1 = new Command(app.forceUpdateLabel, cmdAltId18);
            cmds[++increment] = cmd1;
        }

        if (!app.getPlatformVersion().equals("MIDP-1.0") && !"".equals(app.itemScreen.entry.url)) {
            cmd2 = new Command(app.openSiteLabel, cmdAltId32);
            cmds[++increment] = cmd2;
        }

        if (((Folder) app.browseScreen.selected).id.equals(app.pendingFolderId)) {
            Command cmd6 = new Command(app.manageLabel, cmdAltId30);
            cmds[++increment] = cmd6;
        } else {
            cmd1 = new Command(app.addLabel, cmdAltId29);
            cmds[++increment] = cmd1;
        }

        cmd2 = new Command(app.serverLabel, cmdAltId19);
        cmds[++increment] = cmd2;

        cmd2 = new Command(app.exitLabel, cmdAltId20);
        cmds[++increment] = cmd2;

        listMenu = new MenuLayout();
        listMenu.topLevel = true;
        listMenu.setCommandsAt(cmds, menuGap, computeMenuY(cmds.length));

        listMenu.selectedIndex = 0;
        listMenu.firstVisible = 0;

        return listMenu;
    }

    private short computeMenuY(int size) {
        // Each row is the font height plus 2, with 4 more for padding, and the menu top is placed
        // that far above the bottom bar. Example: font height 12 and 4 rows give a row height of
        // 14 and an offset of 4 + 56 = 60. With a canvas height of 320 and a bar of 20, y = 320 -
        // 80 = 240.
        int menuHeight = app.menuFont.getHeight() + 2;
        int menuYOffset = 2 * 2 + menuHeight * size;

        short menuY = (short) (app.canvas.height - (app.canvas.bottomBarHeight + menuYOffset));
        return menuY;
    }

    private MenuLayout buildItemMenu() {
        // Built fresh on every call. Update sends id 1, which runs the cmdAltId1 branch. Settings,
        // extras and help carry submenus, so their own ids are never dispatched.
        Command cmd0 = new Command(app.updateLabel, cmdId1);
        Command cmd1 = new Command(app.settingsLabel, cmdId4);
        Command cmd2 = new Command(app.extrasLabel, cmdId6);
        Command cmd3 = new Command(app.helpLabel, cmdId7);

        Command[] cmds = {cmd0, cmd1, cmd2, cmd3};
        MenuLayout itemMenu = new MenuLayout();
        itemMenu.topLevel = true;
        itemMenu.setCommandsAt(cmds, menuGap, computeMenuY(cmds.length));

        {
            // Timer (9) and reader (10) run stamp-guarded settings forms. URL (11) and app (12)
            // open the URL form and the app settings.
            Command cmd10 = new Command(app.timerLabel, cmdId9);
            Command cmd11 = new Command(app.readerLabel, cmdId10);
            Command cmd12 = new Command(app.urlLabel, cmdAltId11);
            Command cmd13 = new Command(app.appLabel, cmdAltId12);

            Command[] cmdSet1 = {cmd10, cmd11, cmd12, cmd13};
            MenuLayout dummyMenu = new MenuLayout();
            dummyMenu.setCommands(cmdSet1);
            cmd1.setSubMenu(dummyMenu);
        }

        {
            // Alerts (13), browser (15) and browser settings (28) open forms. External page (27)
            // only asks for confirmation.
            Command cmd20 = new Command(app.alertsLabel, cmdAltId13);
            Command cmd21 = new Command(app.browserLabel, cmdAltId15);
            Command cmd22 = new Command(app.browserSettingsLabel, cmdAltId28);
            Command cmd23 = new Command(app.externalPageLabel, cmdAltId27);

            Command[] cmdSet2 = {cmd20, cmd21, cmd22, cmd23};
            MenuLayout dummyMenu = new MenuLayout();
            dummyMenu.setCommands(cmdSet2);
            cmd2.setSubMenu(dummyMenu);
        }

        {
            Command cmd30 = new Command(app.helpLabel, cmdId7);
            Command cmd31 = new Command(app.aboutLabel, cmdId8);

            Command[] cmdSet3 = {cmd30, cmd31};
            MenuLayout dummyMenu = new MenuLayout();
            dummyMenu.setCommands(cmdSet3);
            cmd3.setSubMenu(dummyMenu);
        }

        return itemMenu;
    }

    private MenuLayout buildMainMenu() {
        // The top level and fixed submenus are built once and reused until clearMenus resets the
        // field.
        if (mainMenu == null) {
            Command cmd0 = new Command(app.updateLabel, cmdId0);
            Command cmd1 = new Command(app.markLabel, cmdId2);
            Command cmd2 = new Command(app.settingsLabel, cmdId4);
            Command cmd3 = new Command(app.manageLabel, cmdId5);
            Command cmd4 = new Command(app.extrasLabel, cmdId6);
            Command cmd5 = new Command(app.helpLabel, cmdId7);

            Command[] rootCmds = {cmd0, cmd1, cmd2, cmd3, cmd4, cmd5};
            mainMenu = new MenuLayout();
            mainMenu.topLevel = true;
            mainMenu.setCommandsAt(rootCmds, menuGap, computeMenuY(rootCmds.length));

            {
                Command cmd00 = new Command(app.allLabel, cmdId0);
                Command cmd01 = new Command(app.currentLabel, cmdId1);

                // Current is listed before all. Current sends 1 (update or open selected), and all
                // sends 0 (full update).
                Command[] cmdSet0 = {cmd01, cmd00};
                MenuLayout dummyMenu = new MenuLayout();
                dummyMenu.setCommands(cmdSet0);
                cmd0.setSubMenu(dummyMenu);
            }

            {
                Command cmd10 = new Command(app.allLabel, cmdId3);
                Command cmd11 = new Command(app.currentLabel, cmdId2);

                // Current sends 2 (markSelected), and all sends 3 (markUnselected).
                Command[] cmdSet1 = {cmd11, cmd10};
                MenuLayout dummyMenu = new MenuLayout();
                dummyMenu.setCommands(cmdSet1);
                cmd1.setSubMenu(dummyMenu);
            }

            {
                Command cmd50 = new Command(app.helpLabel, cmdId7);
                Command cmd51 = new Command(app.aboutLabel, cmdId8);

                Command[] cmdSet5 = {cmd50, cmd51};
                MenuLayout dummyMenu = new MenuLayout();
                dummyMenu.setCommands(cmdSet5);
                cmd5.setSubMenu(dummyMenu);
            }

            {
                Command cmd20 = new Command(app.timerLabel, cmdId9);
                Command cmd21 = new Command(app.readerLabel, cmdId10);
                Command cmd22 = new Command(app.urlLabel, cmdAltId11);
                Command cmd23 = new Command(app.appLabel, cmdAltId12);

                Command[] cmdSet2 = {cmd20, cmd21, cmd22, cmd23};
                MenuLayout dummyMenu = new MenuLayout();
                dummyMenu.setCommands(cmdSet2);
                cmd2.setSubMenu(dummyMenu);
            }

            {
                Command cmd30 = new Command(app.alertsLabel, cmdAltId13);
                Command cmd31 = new Command(app.browserLabel, cmdAltId15);
                Command cmd32 = new Command(app.browserSettingsLabel, cmdAltId28);
                Command cmd33 = new Command(app.externalPageLabel, cmdAltId27);

                Command[] cmdSet3 = {cmd30, cmd31, cmd32, cmd33};
                MenuLayout dummyMenu = new MenuLayout();
                dummyMenu.setCommands(cmdSet3);
                cmd4.setSubMenu(dummyMenu);
            }
        }

        /* sub menu of the fourth entry depends on the selected node */
        mainMenu.commands[3].setSubMenu(buildSubMenu());
        // The cached menu reopens at its first entry.
        mainMenu.selectedIndex = 0;
        mainMenu.firstVisible = 0;

        return mainMenu;
    }

    /* options depending on selected node */
    private MenuLayout buildSubMenu() {
        // The pending folder gets a single apply entry (31), which removes every stored entry.
        // Other nodes get three entries whose first two labels join currentLabel with articleWord
        // or folderWord. Their ids are 5 (clear confirmation), 21 (load confirmation) and 23
        // (confirmation for everything).
        Command[] subMenuCmds;

        if (app.browseScreen.selected.id.equals(app.pendingFolderId)) {
            subMenuCmds = new Command[1];
            subMenuCmds[0] = new Command(app.applyLabel, cmdAltId31);
        } else {
            String forceUpdateFull;
            String unsubscribeSimple;
            if (app.browseScreen.selected instanceof Article) {
                forceUpdateFull = new StringBuffer().append(app.currentLabel)
                        .append(" ").append(app.articleWord).toString();
                unsubscribeSimple = new StringBuffer().append(app.syncWord)
                        .append(" ").append(app.currentLabel)
                        .append(" ").append(app.articleWord).toString();
            } else {
                forceUpdateFull = new StringBuffer().append(app.currentLabel)
                        .append(" ").append(app.folderWord).toString();
                unsubscribeSimple = new StringBuffer().append(app.syncWord)
                        .append(" ").append(app.currentLabel)
                        .append(" ").append(app.folderWord).toString();
            }

            subMenuCmds = new Command[3];
            subMenuCmds[0] = new Command(forceUpdateFull, cmdId5);
            subMenuCmds[1] = new Command(unsubscribeSimple, cmdAltId21);
            subMenuCmds[2] = new Command(app.syncAllLabel, cmdAltId23);
        }

        MenuLayout dummyMenu = new MenuLayout();
        dummyMenu.setCommands(subMenuCmds);
        dummyMenu.firstVisible = 0;
        dummyMenu.selectedIndex = 0;

        return dummyMenu;
    }

    public void selectAll() {
        // In mode 0 of the selection screen, clears the mark on every marked entry and repaints
        // only those rows. Example: four rows with rows 1 and 3 marked give indexes {false, true,
        // false, true}, and changed is set. Any other screen or mode does nothing.
        if (app.canvas.current instanceof SelectionScreen) {
            if (SelectionScreen.mode == 0) {
                boolean[] indexes = new boolean[app.selectionScreen.items.length];

                for (int i = 0; i < indexes.length; i++) {
                    Entry selectedObject =
                            (Entry) app.selectionScreen.items[i];

                    if (selectedObject.isMarked()) {
                        indexes[i] = true;
                        selectedObject.setMarked(false);
                        app.selectionScreen.changed = true;
                    }
                }
                app.selectionScreen.repaintRows(indexes);
            }
        }
    }

    public void selectCurrent() {
        // In mode 0, clears the mark on the highlighted row only. The row is flagged changed and
        // repainted, and nothing happens if it was not marked.
        if (app.canvas.current instanceof SelectionScreen) {
            if (SelectionScreen.mode == 0) {
                Entry selectedObject = app.selectionScreen.getSelected();

                if (selectedObject.isMarked()) {
                    selectedObject.setMarked(false);
                    app.selectionScreen.changed = true;

                    boolean[] indexes = new boolean[app.selectionScreen.items.length];
                    indexes[app.selectionScreen.getSelectedIndex()] = true;
                    app.selectionScreen.repaintRows(indexes);
                }
            }
        }
    }

    public void markSelected() {
        // On the root browse list, drops the selection screen's items and removes the selected
        // node from the store. On the selection screen in mode 0, marks the highlighted entry if
        // it is not already marked.
        if (app.canvas.current instanceof BrowseScreen && app.browseScreen.folder.equals(app.rootNode)) {
            app.selectionScreen.items = null;
            app.store.remove(app.browseScreen.selected);
        } else if (app.canvas.current instanceof SelectionScreen) {
            if (SelectionScreen.mode == 0) {
                Entry selectedObject = app.selectionScreen.getSelected();

                if (!selectedObject.isMarked()) {
                    selectedObject.setMarked(true);
                    app.selectionScreen.changed = true;

                    boolean[] indexes = new boolean[app.selectionScreen.items.length];
                    indexes[app.selectionScreen.getSelectedIndex()] = true;
                    app.selectionScreen.repaintRows(indexes);
                }
            }
        }
    }

    public void markUnselected() {
        // On the root browse list, drops the selection items and removes the browse folder itself
        // from the store. On the selection screen in mode 0, marks every unmarked entry and
        // repaints just those rows.
        if (app.canvas.current instanceof BrowseScreen && app.browseScreen.folder.equals(app.rootNode)) {
            app.selectionScreen.items = null;
            app.store.remove(app.browseScreen.folder);
        } else if (app.canvas.current instanceof SelectionScreen) {
            if (SelectionScreen.mode == 0) {
                boolean[] indexes = new boolean[app.selectionScreen.items.length];

                for (int i = 0; i < indexes.length; i++) {
                    Entry selectedObject =
                            (Entry) app.selectionScreen.items[i];

                    if (!selectedObject.isMarked()) {
                        indexes[i] = true;
                        selectedObject.setMarked(true);
                        app.selectionScreen.changed = true;
                    }
                }
                app.selectionScreen.repaintRows(indexes);
            }
        }
    }

    /**
     * Returns the static app, which the worker thread in loadInBackground reads instead of an
     * instance field.
     */
    static RssMidlet getApp() {
        return app;
    }

}
