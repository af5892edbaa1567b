/*
 * Builds the reader's MIDP input screens and handles every command they raise: login, account,
 * language and theme pickers, display and download settings, add and edit feed, add folder,
 * keyword search and the e-mail address box. All forms share one Form or TextBox. Each builder
 * empties the shared form, adds its commands and items in a fixed order and records a formType
 * code. commandAction then dispatches on the command and that code and reads the items back by
 * position, so the append order in a builder and the indexes in commandAction must change
 * together. Folder pickers fill the folders Vector, which maps choice indexes back to Folder
 * objects. Opening the add-folder form from a feed or search form stores the typed values in
 * pendingValues and the caller's code in returnFormType, so the caller can be rebuilt afterwards.
 */
package com.galsavel.rssreader.ui;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.galsavel.rssreader.AppState;
import com.galsavel.rssreader.bo.Feed;
import com.galsavel.rssreader.bo.Folder;
import com.galsavel.rssreader.bo.Node;
import com.galsavel.rssreader.bo.Setting;
import com.galsavel.rssreader.http.HttpRequestThread;

public class FormScreens implements CommandListener {
    private AppState app;
    /**
     * commandAction compares these by reference, so any Command rebuilt by initCommands must also
     * replace the ones attached to live screens; the BACK and OK types only hint at soft-key
     * placement to the device.
     */
    public Command sendCommand, saveCommand, applyCommand, loginCommand, backCommand, selectCommand, moreThemesCommand, moreLanguagesCommand;
    /**
     * Shared by every form builder: clearForm creates it lazily and empties it, so only one of
     * these forms exists at a time and the last builder called owns its contents.
     */
    public static Form form = null;
    public static TextBox textBox;
    /**
     * Appended as the last item while a request runs; commandAction checks for it there to ignore
     * repeat presses, and rebuilding the form removes it.
     */
    public static Gauge progressGauge;
    /**
     * Codes set by the builders: 0 account, 1 language, 2 theme, 3 download limits, 4 edit feed, 5
     * add feed, 6 add folder, 7 keyword search, 8 e-mail box, 9 display settings; the login form
     * leaves the previous value in place.
     */
    private byte formType;
    /**
     * Folder row to preselect in the feed and search pickers; it is set after a folder is created
     * from one of those forms and reset to 0 once the caller has been rebuilt.
     */
    private byte selectedFolderIndex;
    /**
     * Layout depends on the caller: add feed stores the URL then the name, search stores the
     * keywords then the source index as a string, and edit feed stores nothing; it is emptied when
     * the folder form returns.
     */
    Vector pendingValues = new Vector(3);
    private boolean active = false;

    /**
     * Most recently created choice group; theme and language selection read the chosen label from
     * it, which works because those forms hold only that one group.
     */
    public ChoiceGroup choices;

    /**
     * Code of the form that opened the add-folder form (5, 4 or 7), or 0 when that form was opened
     * on its own.
     */
    private byte returnFormType;
    /**
     * Folders listed by the last buildFolderChoices call; commandAction maps choice indexes into
     * it, so it only matches the form built most recently.
     */
    Vector folders;

    public FormScreens() {
        this.app = AppState.getInstance();
        this.initCommands();
        
        // On MIDP-1.0 the gauge is a determinate 0 to 100 bar moved by setProgress; otherwise it
        // is an indefinite, continuously running gauge that animates without updates.
        if (this.app.getProfile().equals("MIDP-1.0")) {
            progressGauge = new Gauge(this.app.progressLabel, false, 100, 0);
        } else {
            progressGauge = new Gauge(this.app.progressLabel, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        }
    }

    /**
     * Rebuilds every command from the current label strings. It also drops the shared form and
     * text box, because they still hold the old Command objects, which clearForm's removeCommand
     * calls could no longer match; both are recreated on next use.
     */
    public void initCommands() {
        moreThemesCommand = new Command(app.moreThemesLabel, Command.OK, 1);
        moreLanguagesCommand = new Command(app.moreLanguagesLabel, Command.OK, 1);
        saveCommand = new Command(app.addLabel, Command.BACK, 0);
        sendCommand = new Command(app.sendLabel, Command.BACK, 0);
        applyCommand = new Command(app.doneLabel, Command.BACK, 0);
        loginCommand = new Command(app.loginLabel, Command.BACK, 0);
        backCommand = new Command(app.backLabel, Command.OK, 0);
        selectCommand = new Command(app.selectLabel, Command.BACK, 0);

        form = null;
        textBox = null;
    }

    /**
     * Routes the outcome of an asynchronous request. A negative type shows an info alert over
     * whatever is current. Otherwise the canvas popup is hidden and the type picks the follow-up:
     * 4 and 6 alert and then show a rebuilt theme or language form, 5 and 7 rebuild that form and
     * return to the main screen, and 7 also resets the menus and re-enables the app. Other
     * non-negative types only reset the canvas. Rebuilding removes the progress gauge, which lets
     * the form's commands act again.
     */
    public void showResult(String info, int type) {
        if (type < 0) {
            // inline alert
            showAlert(new Alert(app.informationTitle, info, null, AlertType.INFO), app.display.getCurrent());
        } else {
            app.canvas.setFlags(true, app.canvas.screenId, true, false, false, false, false);
            app.canvas.hidePopup();

            switch (type) {
                case 4:
                    showAlert(new Alert(app.informationTitle, info, null, AlertType.INFO), this.createSkinForm());
                    break;
                case 5:
                    this.createSkinForm();
                    app.midlet.showMainScreen(false, false);
                    app.canvas.refresh();
                    break;
                case 6:
                    showAlert(new Alert(app.informationTitle, info, null, AlertType.INFO), this.createLanguageForm());
                    break;
                case 7:
                    app.commandListener.resetMenus();
                    app.enabled = true;

                    this.createLanguageForm();
                    app.midlet.showMainScreen(true, false);
                    app.canvas.refresh();
                    break;
            }
        }
    }

    /**
     * Creates the shared form on first use, then strips every command this class may attach and
     * deletes the items from the last index down, so each delete leaves the lower indexes still to
     * be deleted unchanged; the title stays until the next setTitle.
     */
    private void clearForm() {
        if (form == null) {
            form = new Form(null);
            form.setCommandListener(this);
        }
        form.removeCommand(this.sendCommand);
        form.removeCommand(this.saveCommand);
        form.removeCommand(this.applyCommand);
        form.removeCommand(this.backCommand);
        form.removeCommand(this.loginCommand);
        form.removeCommand(this.selectCommand);
        form.removeCommand(this.moreThemesCommand);
        form.removeCommand(this.moreLanguagesCommand);
        for (int i = form.size() - 1; i >= 0; i--) {
            form.delete(i);
        }
    }

    /**
     * Creates the e-mail box once, with a 250-character limit and the e-mail address constraint,
     * wired to send and back; initCommands nulls it so it is rebuilt with fresh commands.
     */
    private void ensureTextBox() {
        if (textBox == null) {
            textBox = new TextBox(null, null, 250, TextField.EMAILADDR);
            textBox.setCommandListener(this);
            textBox.addCommand(this.sendCommand);
            textBox.addCommand(this.backCommand);

        }
    }

    /**
     * Items are read back by position: 0 is the user name, prefilled from app.userName, and 1 is
     * an empty password. No formType is set because the login command is handled on its own.
     */
    public Form createLoginForm() {
        clearForm();
        form.addCommand(this.loginCommand);
        form.setTitle(app.loginLabel);
        form.append(new TextField(app.usernameLabel + ":", app.userName, 20, TextField.URL));
        TextField pass = new TextField(app.passwordLabel + ":", null, 20, TextField.PASSWORD);
        form.append(pass);

        return form;
    }

    /**
     * Shows the current syncState read-only at index 0 and an empty password field at index 1,
     * which the apply handler reads.
     */
    public Form createAccountForm() {
        clearForm();
        form.addCommand(this.applyCommand);
        form.addCommand(this.backCommand);
        form.setTitle(app.accountLabel);
        form.append(new StringItem(app.usernameLabel + ":", app.syncState));
        TextField pass = new TextField(app.passwordLabel + ":", null, 20, TextField.PASSWORD);
        form.append(pass);
        this.formType = 0;

        return form;
    }

    /**
     * Lists the language names saved in the store and preselects the current one; if none matches,
     * the group keeps its default selection. Select requests the chosen language and
     * more-languages fetches a longer list, both behind the progress gauge.
     */
    public Form createLanguageForm() {
        clearForm();
        form.setTitle(app.selectLanguageTitle);
        form.addCommand(this.selectCommand);
        form.addCommand(this.moreLanguagesCommand);
        form.addCommand(this.backCommand);

        choices = createChoiceGroup(app.languageLabel + ":", app.store.readStrings("language"));
        for (int ei = 0; ei < choices.size(); ei++) {
            if (choices.getString(ei).equals(app.language)) {
                choices.setSelectedIndex(ei, true);
                break;
            }
        }

        form.append(choices);
        this.formType = 1;

        return form;
    }

    /**
     * Same layout as the language form, listing the stored theme names and preselecting app.theme.
     */
    public Form createSkinForm() {
        clearForm();
        form.setTitle(app.selectThemeTitle);
        form.addCommand(this.selectCommand);
        form.addCommand(this.moreThemesCommand);
        form.addCommand(this.backCommand);

        choices = createChoiceGroup(app.themesLabel + ":", app.store.readStrings("skin"));
        for (int ei = 0; ei < choices.size(); ei++) {
            if (choices.getString(ei).equals(app.theme)) {
                choices.setSelectedIndex(ei, true);
                break;
            }
        }

        form.append(choices);
        this.formType = 2;

        return form;
    }

    /**
     * Items by position: 0 font size, 1 header mode, 2 the wrap and split checkboxes. Font and
     * header are stored as their index in decimal text, so choosing the third header option saves
     * viewMode as "2", and the next build parses that back into the selection; a stored value
     * outside the group's range makes setSelectedIndex throw.
     */
    public Form createSettingsForm() {
        clearForm();

        form.addCommand(this.applyCommand);
        form.addCommand(this.backCommand);
        form.setTitle(app.displayLabel);

        choices = createChoiceGroup(app.fontLabel, new String[]{
                    app.smallLabel,
                    app.mediumLabel
                });
        choices.setSelectedIndex(Integer.parseInt(app.fontSize), true);
        form.append(choices);
        
        choices = createChoiceGroup(app.headerLabel, new String[]{
                app.hideLabel,
                app.smallLabel,
                app.largeLabel});
        choices.setSelectedIndex(Integer.parseInt(app.viewMode), true);
        form.append(choices);

        choices = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[]{
                    app.wrapTextLabel,
                    app.splitViewLabel
                }, null);

        // Two checkboxes held in a MULTIPLE group; each state is stored as "Y" or "N".
        boolean[] toggles = new boolean[2];
        toggles[0] = app.wrapText.equals("Y");
        toggles[1] = app.splitView.equals("Y");
        choices.setSelectedFlags(toggles);
        form.append(choices);

        this.formType = 9;
        return form;
    }

    /**
     * Item 0 edits app.maxArticles under the stored-count hint and item 1 edits app.maxItems under
     * the per-download hint; NUMERIC limits each to an integer of at most 10 characters.
     */
    public Form createLimitsForm() {
        clearForm();
        form.setTitle(app.downloadLabel);
        form.addCommand(this.applyCommand);
        form.addCommand(this.backCommand);

        form.append(new TextField(app.maxStoredHint + ":", app.maxArticles, 10, TextField.NUMERIC));
        form.append(new TextField(app.maxArticlesHint + ":", app.maxItems, 10, TextField.NUMERIC));

        this.formType = 3;
        return form;
    }

    /**
     * Single listener for the shared form and text box. Commands that start a request return at
     * once and leave the screen up behind the gauge. Save and apply handlers return early after an
     * error alert. Handlers that complete fall through to the back and login checks below, and if
     * nothing there returns, the method ends on the main screen.
     */
    public void commandAction(Command c, Displayable s) {
        // An appended progress gauge as the last item marks a request in flight, so repeated
        // apply, login, select, sync or refresh presses are ignored until the form is rebuilt.
        if (s == form && form.get(form.size() - 1).equals(progressGauge) && (c == applyCommand || c == loginCommand || c == selectCommand || c == moreLanguagesCommand || c == moreThemesCommand)) {
            return;
        }

        // Both list requests keep the current form on screen with the gauge; showResult rebuilds
        // the form when the list arrives.
        if (c == moreLanguagesCommand) {
            form.append(progressGauge);
            app.requests.requestLanguageList();
            return;
        } else if (c == moreThemesCommand) {
            form.append(progressGauge);
            app.requests.requestSkinList();
            return;
        } else if (c == saveCommand) {
            // Add-feed items by position: 0 name, 1 URL, 2 folder picker.
            switch (formType) {
                case 5: // add feed form
                    String src = ((TextField) form.get(1)).getString().trim();
                    int sourceIdx = ((ChoiceGroup) form.get(2)).getSelectedIndex();
                    
                    if (sourceIdx != 1 && (src.equals("") || (src.length() <= 7))) {
                        showAlert(new Alert(app.errorTitle, app.invalidUrlMsg + ".", null, AlertType.ERROR), form);
                        return;
                    }
                    
                    {
                        String feedName = ((TextField) form.get(0)).getString().trim();
                        // A blank name falls back to the URL, so the feed always gets a display
                        // name.
                        if (feedName.equals("")) {
                            feedName = src;
                        }

                        // test feed
                        if (app.feeds.containsKey(src)) {
                            showAlert(new Alert(app.errorTitle, (src + " " + app.existsText + "."), null, AlertType.ERROR), form);
                            return;
                        }

                        // app.feeds is looked up by the feed's first constructor argument, here
                        // the URL, so the check above refuses a second feed with the same address
                        // whatever its name or folder.
                        Feed feed = new Feed(src, feedName);
                        // Choice 0 is the top level, 1 the new-folder entry, and 2 onward
                        // folders[sourceIdx - 2], matching buildFolderChoices(2, true); with three
                        // folders, choice 4 means folders[2].
                        if (sourceIdx == 0) {
                            app.rootFolder.addFeed(feed);
                        } else if (sourceIdx == 1) {
                            // The URL goes in first and the name second, the order in which
                            // showAddFeedForm reads them back when the folder form returns.
                            pendingValues.addElement(src);
                            pendingValues.addElement(feedName);

                            this.returnFormType = 5;
                            showAddFolderForm();
                            return;
                        } else {
                            ((Folder) this.folders.elementAt(sourceIdx - 2)).addFeed(feed);
                        }
                        // The feed is recorded in the tree only after it is attached; the handler
                        // then falls through to the main screen.
                        app.feedTree.recordTreeChange(feed, 0);
                    }

                    break;
                case 6: // add folder form
                    String fn = ((TextField) form.get(0)).getString().trim();
                    if (fn.equals("")) {
                        showAlert(new Alert(app.errorTitle, (app.enterNameText + "."), null, AlertType.ERROR), form);
                        return;
                    }
                    // The name root is reserved in any letter case.
                    if (fn.toLowerCase().equals("root")) {
                        showAlert(new Alert(app.errorTitle, app.topLevelFolderMsg + ".", null, AlertType.ERROR), form);
                        return;
                    }

                    // This list has no new-folder entry, so any index above 0 maps to
                    // folders[parent - 1].
                    int parent = ((ChoiceGroup) form.get(1)).getSelectedIndex();
                    Folder f = new Folder(fn, fn);
                    if (parent == 0) {
                        // addFolder returning false is reported as an existing name, and the
                        // method returns without recording a change.
                        if (!app.rootFolder.addFolder(f)) {
                            showAlert(new Alert(app.errorTitle, (f.displayName + " " + app.existsText), null, AlertType.ERROR), form);
                            return;
                        }
                    } else {
                        if (!((Folder) this.folders.elementAt(parent - 1)).addFolder(f)) {
                            showAlert(new Alert(app.errorTitle, (f.displayName + " " + app.existsText), null, AlertType.ERROR), form);
                            return;
                        }
                    }
                    app.feedTree.recordTreeChange(f, 0);

                    // When another form opened this one, the new folder's row in the root listing
                    // plus 2 becomes the preselection, skipping the top-level and new-folder
                    // entries, so row 1 becomes choice 3. currentFolder points at root only for
                    // that lookup and is then set to the default folder. Switching c to
                    // backCommand lets the back handler below rebuild the caller.
                    if (returnFormType != 0) {
                        // reopen the feed form with the added folder selected
                        app.feedTree.currentFolder = app.rootFolder;
                        selectedFolderIndex = (byte) (app.feedTree.rowIndexOf(f, false, true, false)+2);
                        app.feedTree.currentFolder = app.getDefaultFolder();
                        c = backCommand;
                    }
                    break;

                case 4: // edit source form
                    parent = ((ChoiceGroup) form.get(1)).getSelectedIndex();
                    // The edit form adds a copy of the selected feed; the copy keeps the feed's
                    // name and takes the typed display name only when it is not empty.
                    Feed feed = (Feed) app.feedTree.selected;
                    Feed nfeed = new Feed(feed.name, feed.displayName);

                    String nname = ((TextField) form.get(0)).getString();
                    if (!nname.equals("")) {
                        nfeed.displayName = nname;
                    }

                    // Choice 1 opens the folder form; nothing goes into pendingValues because
                    // showEditFeedForm rebuilds from the selected node.
                    if (parent == 1) {
                        this.returnFormType = 4;
                        showAddFolderForm();
                        return;
                    } else {
                        // test feed
                        if (app.feeds.get(nfeed.name) != null) {
                            showAlert(new Alert(app.errorTitle, (nfeed.displayName + " " + app.existsText), null, AlertType.ERROR), this.getPopularFeedsScreen());
                            return;
                        }

                        // Same index mapping as the add form: 0 is the top level and 2 onward is
                        // folders[parent - 2].
                        if (parent == 0) {
                            app.rootFolder.addFeed(nfeed);
                        } else {
                            ((Folder) this.folders.elementAt(parent - 2)).addFeed(nfeed);
                        }
                        app.feedTree.recordTreeChange(nfeed, 0);
                        // The edit flow ends on the feed list rather than the main screen.
                        app.display.setCurrent(this.getPopularFeedsScreen());
                    }

                    return;

                case 7:
                    // Search items by position: 0 keywords, 1 news source (0 or 1), 2 folder
                    // picker.
                    parent = ((ChoiceGroup) form.get(2)).getSelectedIndex();
                    String name = ((TextField) form.get(0)).getString().trim();
                    String type, url;

                    // An empty query is refused unless the new-folder entry is selected.
                    if (name.equals("") && parent != 1) {
                        showAlert(new Alert(app.errorTitle, (app.keywordRequiredMsg + "."), null, AlertType.ERROR), form);
                        return;
                    }

                    // The feed URL is the chosen source's base URL followed by the keywords as
                    // typed, untrimmed, and the display name is that source's label, a colon and
                    // the same text.
                    name = "";
                    type = "";
                    name = ((TextField) form.get(0)).getString();
                    if (((ChoiceGroup) form.get(1)).getSelectedIndex() == 0) {
                        url = app.googleFeedUrl + name;
                        type = app.googleNewsLabel + ": " + ((TextField) form.get(0)).getString();
                    } else {
                        url = app.yahooFeedUrl + name;
                        type = app.yahooNewsLabel + ": " + ((TextField) form.get(0)).getString();
                    }

                    feed = new Feed(url, type);
                    if (parent != 1) {
                        if (parent == 0) {
                            app.rootFolder.addFeed(feed);
                        } else {
                            ((Folder) this.folders.elementAt(parent - 2)).addFeed(feed);
                        }

                        app.feedTree.recordTreeChange(feed, 0);
                    } else {
                        // Stores the keywords and the source index as a string so
                        // showSearchProviderForm can restore both after the folder form.
                        this.returnFormType = 7;
                        pendingValues.addElement(((TextField) form.get(0)).getString());
                        pendingValues.addElement("" +
                                ((ChoiceGroup) form.get(1)).getSelectedIndex());
                        showAddFolderForm();
                        return;
                    }

                  break;
            }
        } else if (c == sendCommand) {
            // Only a blank address is refused here; any other checking is left to the box's e-mail
            // constraint.
            if (textBox.getString().trim().equals("")) {
                showAlert(new Alert(app.errorTitle, (app.enterEmailMsg + "."), null, AlertType.ERROR), textBox);
                return;
            }
            
            // The e-mail request names the article by its feed and link.
            Setting rawSetting = app.itemList.currentItem();
            // The returned request is kept on the command listener, and the canvas comes back at
            // once without waiting for the reply.
            app.commandListener.request = app.requests.requestEmailItem(textBox.getString(), rawSetting.parent.name, rawSetting.link);

            app.display.setCurrent(app.canvas);
            return;
        } else if (c == this.applyCommand) {
            switch (formType) {
                case 0: // account form
                    String newPass = ((TextField) form.get(1)).getString();
                    if (newPass.trim().equals("")) {
                        showAlert(new Alert(app.errorTitle, (app.invalidPasswordMsg + "."), null, AlertType.ERROR), form);
                        return;
                    }

                    // The cached request parameters, session id and login status are cleared along
                    // with the password change, so none of them outlives it, and the settings are
                    // saved.
                    app.password = newPass;
                    HttpRequestThread.baseParams = null;
                    app.sessionId = null;
                    app.loginStatus = null;
                    app.store.saveSettings();
                    break;
                case 9: // settings form
                    // Selections are stored as index strings, the form createSettingsForm parses
                    // back; applySettings runs only after the values are saved.
                    app.fontSize = "" + ((ChoiceGroup) form.get(0)).getSelectedIndex();
                    app.viewMode = "" + ((ChoiceGroup) form.get(1)).getSelectedIndex();
                    boolean[] toggles = new boolean[2];
                    ((ChoiceGroup) form.get(2)).getSelectedFlags(toggles);
                    app.wrapText = toggles[0] ? "Y" : "N";
                    app.splitView = toggles[1] ? "Y" : "N";

                    app.store.saveSettings();
                    app.applySettings();
                    break;
                case 3: // limits form
                    String max = ((TextField) form.get(0)).getString().trim();
                    String info = ((TextField) form.get(1)).getString().trim();

                    if ("".equals(max) || "".equals(info)) {
                        showAlert(new Alert(app.errorTitle, app.emptyNotAllowedMsg, null, AlertType.ERROR), form);
                        return;
                    }

                    int maxInt = Integer.parseInt(max);
                    int infoInt = Integer.parseInt(info);
                    // The stored count must be 1 to 99, the per-download count 1 to 25, and the
                    // stored count at least the per-download count: 30 and 20 pass, 10 and 20 fail
                    // the second check, 100 and 5 fail the range.
                    if (maxInt <= 0 || maxInt >= 100 ||
                            infoInt <= 0 || infoInt >= 26) {
                        showAlert(new Alert(app.errorTitle, (app.invalidValueMsg + " " + app.maxStoredHint + " :(1-99) " + app.maxArticlesHint + " :(1-25)"), null, AlertType.ERROR), form);
                        return;
                    }
                    if (maxInt < infoInt) {
                        showAlert(new Alert(app.errorTitle, (app.invalidValueMsg + " " + app.maxStoredHint + " " + app.shouldBeMoreMsg + " " + app.maxArticlesHint), null, AlertType.ERROR), form);
                        return;
                    }

                    app.setMaxArticles(max);
                    app.maxItems = info;
                    app.store.saveSettings();
                    break;
            }

        } else if (c == this.selectCommand) {
            // Theme (2) and language (1) send the chosen label and stay on screen behind the gauge
            // until showResult rebuilds them; other form types fall through to the main screen.
            switch (formType) {
                case 2:
                    int choice = ((ChoiceGroup) form.get(0)).getSelectedIndex();
                    form.append(progressGauge);
                    app.requests.requestSkin(choices.getString(choice));
                    return;

                case 1:
                    choice = ((ChoiceGroup) form.get(0)).getSelectedIndex();
                    form.append(progressGauge);
                    app.requests.requestLanguage(choices.getString(choice));
                    return;
            }
        }

        // Back from the folder form reopens the form that launched it before pendingValues and
        // selectedFolderIndex are cleared, because those builders read both; clearing first would
        // lose the typed values and the new folder selection.
        if (c == backCommand) {
            // Back from the e-mail box restores the canvas's options and exit commands, and back
            // from the edit form returns to the feed list; other forms fall through to the main
            // screen.
            switch (formType) {
                case 8:
                    app.canvas.setCommands(app.optionsCommand, app.exitCommand);
                    app.commandListener.updateSoftKeys();
                    app.display.setCurrent(app.canvas);
                    return;

                case 6: // add folder form
                    // With no launching form recorded, back from the folder form falls through to
                    // the main screen.
                    if (returnFormType != 0) {
                        // return to the form that opened the folder form
                        switch (returnFormType) {
                            case 5:
                                showAddFeedForm();
                                break;
                            case 4:
                                showEditFeedForm();
                                break;
                            case 7:
                                showSearchProviderForm();
                                break;
                        }
                        returnFormType = 0;
                        pendingValues.removeAllElements();
                        selectedFolderIndex = 0;
                        return;
                    }
                    break;

                case 4: // edit source form
                    app.display.setCurrent(app.screens.getPopularFeedsScreen());
                    return;
            }
        } else if (c == this.loginCommand) {
            String user = ((TextField) form.get(0)).getString().trim();
            String pass = ((TextField) form.get(1)).getString().trim();

            // A user name of guest in any letter case skips the empty-field check and is replaced
            // by initialSyncState(), so the password may be blank in that case.
            if (!user.toLowerCase().equals("guest")) {
                if (user.equals("") || pass.equals("")) {
                    showAlert(new Alert(app.errorTitle, (app.emptyFieldMsg + "."), null, AlertType.ERROR), form);
                    return;
                }
            } else {
                user = app.initialSyncState();
            }

            // syncState holds the name the account form later shows.
            app.syncState = user;
            app.password = pass;
            HttpRequestThread.baseParams = null;
            // The form stays up behind the gauge while the login request runs.
            form.append(progressGauge);

            app.requests.login();
            return;
        }

        // Completed saves and applies, and back presses not handled above, end here.
        app.display.setCurrent(this.getMainScreen());
    }

    /**
     * Prepares the canvas and returns it for the caller to make current. With no feeds and no
     * folders it shows the article view built from setting 0 with an empty counter; otherwise it
     * shows the tree at the root and then asks for a garbage collection.
     */
    public Displayable getMainScreen() {
        app.canvas.hidePopup();
        app.canvas.setCommands(app.optionsCommand, app.exitCommand);

        if (app.feeds.size() <= 0 && app.folders.size() <= 0) {
            app.articleView.setItem(app.buildSetting(0));
            app.canvas.counterText = "";
            app.canvas.showScreen(app.articleView, false);
        } else {
            app.feedTree.setFolder(app.rootFolder, false);
            app.feedTree.modified = true;
            app.canvas.showScreen(app.feedTree, false);
            app.collectGarbage();
        }
        return app.canvas;
    }

    private void showAlert(Alert alert, Displayable nextScreen) {
        // A FOREVER timeout keeps the alert until the user dismisses it, after which MIDP shows
        // nextScreen.
        alert.setTimeout(Alert.FOREVER);
        app.display.setCurrent(alert, nextScreen);
    }

    /**
     * Shows the default folder in the tree and picks the first command from the selection. A Feed
     * gets the add command only when app.feeds has no entry for its name; a Folder gets expand
     * when its mode is 0 and collapse otherwise.
     */
    public Displayable getPopularFeedsScreen() {
        app.canvas.hidePopup();
        app.feedTree.setFolder(app.getDefaultFolder(), false);
        app.feedTree.modified = true;
        app.canvas.showScreen(app.feedTree, false);

        app.canvas.setCommands(app.feedTree.selected instanceof Feed ? (app.feeds.get(
                app.feedTree.selected.name) != null ? null : app.addCommand) : (((Folder) app.feedTree.selected).mode == 0 ? app.expandCommand : app.collapseCommand), app.backCommand);
        return app.canvas;
    }

    /**
     * Item 0 is the name, prefilled with the selected node's display name, and item 1 the folder
     * picker; unlike the add-feed form, the folder is item 1 here.
     */
    public void showEditFeedForm() {
        clearForm();
        form.addCommand(this.saveCommand);
        form.addCommand(backCommand);
        form.setTitle(app.addToFolderLabel);

        choices = createChoiceGroup(app.folderLabel, buildFolderChoices(2, true));
        // selectedFolderIndex is 0 (root) unless set after creating a folder.
        choices.setSelectedIndex(selectedFolderIndex, true);
        form.append(new TextField(app.nameLabel + ":", app.feedTree.selected.displayName, 50, TextField.URL));
        form.append(choices);

        this.formType = 4;
        app.display.setCurrent(form);
    }

    public void showAddFeedForm() {
        clearForm();
        form.addCommand(this.saveCommand);
        form.addCommand(this.backCommand);
        form.setTitle(app.addFeedLabel);
        form.append(new TextField(app.nameLabel + ":", (pendingValues.size() > 0 ? pendingValues.elementAt(1).toString() : null), 20, TextField.URL));
        form.append(new TextField(app.urlLabel + ":", (pendingValues.size() > 0 ? pendingValues.elementAt(0).toString() : "http://"), 150, TextField.URL));
        choices = createChoiceGroup(app.folderLabel + ":", buildFolderChoices(2, true));
        choices.setSelectedIndex(selectedFolderIndex, true);
        form.append(choices);

        this.formType = 5;
        app.display.setCurrent(form);
    }

    /**
     * The parent picker comes from buildFolderChoices(1, false), so it has no new-folder entry and
     * replaces folders; the feed and search forms rebuild folders when they are reopened.
     */
    public void showAddFolderForm() {
        clearForm();
        form.addCommand(this.saveCommand);
        form.addCommand(this.backCommand);
        form.setTitle(app.addFolderLabel);
        form.append(new TextField(app.folderNameLabel + ":", null, 20, TextField.URL));
        choices = createChoiceGroup(app.folderLabel + ":", buildFolderChoices(1, false));
        form.append(choices);

        this.formType = 6;
        app.display.setCurrent(form);
    }

    /**
     * Restores the keywords and source index from pendingValues after the folder form; otherwise
     * the first source is preselected.
     */
    public void showSearchProviderForm() {
        clearForm();
        form.addCommand(this.saveCommand);
        form.addCommand(this.backCommand);
        form.setTitle(app.addKeywordFeedLabel);
        form.append(new TextField(app.keywordsLabel + ":", (pendingValues.size() > 0 ? pendingValues.elementAt(0).toString() : null), 200, TextField.URL));
        choices = new ChoiceGroup(app.newsSourceLabel + ":", ChoiceGroup.EXCLUSIVE, new String[]{
                    "Google",
                    "Yahoo"
                }, null);
        choices.setSelectedIndex((pendingValues.size() > 0 ? Integer.parseInt(pendingValues.elementAt(1).toString()) : 0), true);
        form.append(choices);
        choices = createChoiceGroup(app.folderLabel + ":", buildFolderChoices(2, true));
        choices.setSelectedIndex(selectedFolderIndex, true);
        form.append(choices);

        this.formType = 7;
        app.display.setCurrent(form);
    }

    /**
     * Builds folder labels from the root: entry 0 is root, then the new-folder entry if
     * withNewFolder, then folders in order. With withNewFolder and three folders the array has 5
     * entries, and choice index i maps to folders[i - 2].
     */
    private String[] buildFolderChoices(int maxDepth, boolean withNewFolder) {
        // collectFolders runs with the tree at the root so the list starts from the top, and the
        // previous folder is restored afterwards.
        Folder savedFolder = app.feedTree.currentFolder;

        app.feedTree.currentFolder = app.rootFolder;
        folders = app.feedTree.collectFolders(maxDepth);
        app.feedTree.currentFolder = savedFolder;

        String[] labels = new String[folders.size() + 1 + (withNewFolder ? 1 : 0)];
        int si = 0;
        labels[si++] = ("--" + app.topLevelLabel + "--");
        if (withNewFolder) {
            labels[si++] = app.newFolderLabel;
        }
        for (; si < labels.length; si++) {
            // Subtracts the one or two fixed entries ahead of the folders, so without the
            // new-folder entry label i shows folders[i - 1].
            Node n = (Node) folders.elementAt(si - 1 - (withNewFolder ? 1 : 0));
            // Folders at depth 2 get a " - " prefix; all others are shown without one.
            labels[si] = ((n.depth == 2 ? " - " : "") + n.displayName);
        }

        return labels;
    }

    /**
     * Reuses the single text box, so a previously typed address stays in it; formType 8 makes back
     * return to the canvas.
     */
    public void showEmailForm() {
        ensureTextBox();
        textBox.setTitle(app.emailAddressLabel + ":");
        this.formType = 8;
        app.display.setCurrent(textBox);
    }

    /**
     * Helper method to create ChoiceGroup
     * with proper type depending on
     * MIDP version
     */
    private ChoiceGroup createChoiceGroup(String lbl, String[] items) {
        // ChoiceGroup.POPUP exists only from MIDP 2.0, so MIDP-1.0 devices get the exclusive list,
        // which keeps single selection but shows every entry.
        final int choiceType = app.getProfile().equals("MIDP-1.0")?
                ChoiceGroup.EXCLUSIVE: ChoiceGroup.POPUP;

        return new ChoiceGroup(lbl, choiceType, items, null);
    }

    /**
     * Only the MIDP-1.0 gauge is determinate; an indefinite gauge accepts only its state constants
     * as values, not a percentage.
     */
    public void setProgress(int v) {
        if (app.getProfile().equals("MIDP-1.0")) {
            progressGauge.setValue(v);
        }
    }
}
