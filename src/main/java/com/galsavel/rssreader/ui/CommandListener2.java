/*
 * Turns soft-key presses and popup-menu choices into actions on the shared AppState: screen
 * changes, feed requests, read marks, bookmarks and deletions. handleCommand is the entry point
 * for soft keys. Its cmdOptions branch builds a popup menu for the current screen, and cmdSelect
 * passes the highlighted MenuItem to executeCommand. executeCommand records the item's code in
 * app.lastCommand, then either opens the item's submenu or runs the action. Actions that need
 * confirmation only raise an alert here; a later cmdYes reads lastCommand to finish them, and
 * cmdCancel stops the request thread kept in request.
 */
package com.galsavel.rssreader.ui;

import javax.microedition.lcdui.AlertType;
import com.galsavel.rssreader.AppState;
import com.galsavel.rssreader.bo.Feed;
import com.galsavel.rssreader.bo.Folder;
import com.galsavel.rssreader.bo.Node;
import com.galsavel.rssreader.bo.Setting;
import com.galsavel.rssreader.http.HttpRequestThread;

/**
 * Routes soft-key presses (handleCommand) and menu actions (executeCommand), and builds the popup
 * menus. The two code sets overlap, so cmdExit and actionUpdateAll are both 0 and a byte means whatever the
 * receiving method makes of it.
 */
public class CommandListener2 {
	/**
	 * Static, and reassigned by every constructor call; getApp gives the anonymous delete thread
	 * access to it.
	 */
	private static AppState app = null;

	/**
	 * The last request thread started by executeCommand, fetchSelected or cmdNo. cmdCancel stops
	 * this one when no menu is open.
	 */
	HttpRequestThread request = null;

	// soft key command codes, handled by handleCommand()
	public final byte cmdExit = 0;
	public final byte cmdOptions = 1;
	public final byte cmdSelect = 2;
	public final byte cmdBack = 3;
	public final byte cmdCancel = 4;
	public final byte cmdOk = 5;
	public final byte cmdExpand = 6;
	public final byte cmdCollapse = 7;
	public final byte cmdAdd = 8;
	public final byte cmdYes = 9;
	public final byte cmdNo = 10;

	// menu action codes, handled by executeCommand()
	public final byte actionUpdateAll = 0;
	public final byte actionUpdateSelected = 1;
	public final byte actionMarkRead = 2;
	public final byte actionMarkAllRead = 3;
	public final byte actionManageFeeds = 4;
	public final byte actionDelete = 5;
	public final byte actionSettings = 6;
	public final byte actionHelp = 7;
	public final byte actionAbout = 8;
	public final byte actionAddFeed = 9;
	public final byte actionAddFolder = 10;
	public final byte actionPopularFeeds = 11;
	public final byte actionAddKeywordFeed = 12;
	public final byte actionAccount = 13;
	/**
	 * Codes jump from 13 to 15 here; nothing in this class uses 14.
	 */
	public final byte actionDownloadLimits = 15;
	public final byte actionLanguage = 16;
	public final byte actionThemes = 17;
	public final byte actionReadFull = 18;
	public final byte actionEmail = 19;
	public final byte actionExit = 20;
	public final byte actionDeleteArticles = 21;
	//	skipped cmd id 22
	public final byte actionDeleteAllArticles = 23;
	public final byte actionDownloadImage = 24;

	public final byte actionMarkUnread = 25;
	public final byte actionMarkAllUnread = 26;
	public final byte actionChangeUser = 27;
	public final byte actionDisplay = 28;
	public final byte actionBookmark = 29;
	public final byte actionRemoveBookmark = 30;
	public final byte actionRemoveAllBookmarks = 31;
	
	/**
	 * Set to true once deleting all articles is confirmed; nothing in this class resets it.
	 */
	public boolean exiting = false;

	/**
	 * Popup menus from the last build. Only buildActionMenu reuses its menu, and resetMenus clears
	 * all three.
	 */
	public MenuList 
			actionMenu, 
			itemListMenu, 
			articleMenu;

	/**
	 * Left x offset passed to showAt for every popup; the top y comes from menuTop.
	 */
	short menuLeft = 5;

	public CommandListener2() {
		// Every instance reads the same singleton into the shared static field.
		app = AppState.getInstance();
	}

	/**
	 * Compares s.kind only against the cmd codes, so a menu action code passed here runs whichever
	 * soft-key branch shares its number. Branches that already redrew the canvas return; the
	 * others break.
	 */
	public void handleCommand(MenuItem s) {
		switch(s.kind) {
		case cmdExit:
			// Stored so that confirming the exit dialog reaches actionExit under cmdYes, which
			// calls midlet.finish().
			app.lastCommand = actionExit;
			app.midlet.confirmExit();
			break;
		case cmdOptions:
			/* open the menu matching the current screen */
			if (app.canvas.currentScreen instanceof FeedTreeView) {
				// A menu is built only at the root folder. The action menu needs a non-leaf folder
				// and at least one feed or folder; otherwise the start menu is used.
				if (app.feedTree.currentFolder.equals(app.rootFolder)) {
					if (!app.feedTree.currentFolder.isLeaf() 
							&& (app.feeds.size() != 0 || app.folders.size() != 0)) 
					{
						app.canvas.menu = buildActionMenu();
					} else 
						app.canvas.menu = buildStartMenu();
				}
			} else if (app.canvas.currentScreen instanceof ItemList) {
				// Rebuilt on each press, because the bookmark or delete entry depends on the
				// selected feed.
				app.canvas.menu = buildItemListMenu();
			} else if (app.canvas.currentScreen instanceof ArticleView) {
				// The internal start page gets the start menu; real articles get the article
				// menu.
				if (app.articleView.item.link.equals(app.welcomeTitle))
					app.canvas.menu = buildStartMenu();
				else app.canvas.menu = buildArticleMenu();
			}
			// Reached for every screen. In a subfolder, or on a screen none of the branches match,
			// the canvas.menu built earlier is shown again.
			app.canvas.setCommands(app.selectCommand, app.cancelCommand);
			app.canvas.toggleMenu(true);
			return;
		case cmdSelect:
			/* run the highlighted menu item */
			if (!app.canvas.showMenu && !app.canvas.showSubMenu) {
				// With no menu or submenu visible, there is no highlighted item to run.
				break;
			}
			// true means a submenu opened, so the menu stays up and only a redraw is needed.
			// Otherwise executeCommand has already closed the menu.
			if (executeCommand(app.canvas.getActiveItem())) {
				app.canvas.refresh();
				return;
			}
			app.canvas.refresh();
			break;
		case cmdBack:
			/* back */
			if (app.canvas.currentScreen.equals(app.itemList)) {
				// Only modes 0 and 1 leave the list. Mode 0 also saves pending marks and resets
				// the tree to the root folder; mode 1 only switches screen; other modes ignore
				// back.
				switch (ItemList.mode) {
				case 0:
					/* persist marks if required */
					if (app.itemList.marked) {
						// Item states and the user tree are saved together, then marked is cleared
						// so the next back does not save again.
						app.store.saveItemStates();
						app.store.saveUserTree();
						app.itemList.marked = false;
					}
					app.feedTree.setFolder(app.rootFolder, false);
					app.canvas.setCommands(app.optionsCommand, app.exitCommand);
					// Counter text is the unread count of the node selected in the tree, a space
					// and unreadLabel. For example, a count of 4 gives "4 " followed by the label.
					app.canvas.setCounter(app.feedTree.selected.unreadCount + " " + app.unreadLabel, 2, false);
					app.canvas.showScreen(app.feedTree, true);
					return;
				case 1:
					app.canvas.setCommands(app.optionsCommand, app.exitCommand);
					app.canvas.showScreen(app.feedTree, true);
					return;
				default:
					return;
				}
			}
			if (app.canvas.currentScreen instanceof FeedTreeView) {
				app.canvas.setCommands(app.optionsCommand, app.exitCommand);
				// With no feeds and no folders the tree is empty, so back shows the article view
				// with a blank counter instead.
				if (app.feeds.size() <= 0 && app.folders.size() <= 0) {
					app.canvas.showScreen(app.articleView, false);
					app.canvas.counterText = "";
				} else {
					app.feedTree.setFolder(app.rootFolder, false);
					app.feedTree.modified = true;
					app.canvas.showScreen(app.feedTree, false);
					app.collectGarbage();
				}
				app.canvas.refresh();
				break;
			}
			if (app.canvas.currentScreen instanceof ArticleView) {
				// An item with no parent node leaves the article view for the root tree. When
				// there are no feeds or folders, it shows the page built by buildSetting(0)
				// instead.
				if (app.articleView.item.parent == null) {
					app.canvas.setCommands(app.optionsCommand, app.exitCommand);
					if (app.feeds.size() <= 0 && app.folders.size() <= 0) {
						app.articleView.setItem(app.buildSetting(0));
						app.canvas.counterText = "";
						app.canvas.showScreen(app.articleView, false);
					} else {
						app.feedTree.setFolder(app.rootFolder, false);
						app.canvas.showScreen(app.feedTree, false);
					}
					app.canvas.refresh();
					return;
				} 

				// The article image is dropped before the page is left.
				app.articleView.clearImage();
				if (app.canvas.splitView) {
					/* back to the item list, then handle back there */
					app.canvas.currentScreen = app.itemList;
					// The recursive call runs the ItemList branch above with the same key, so
					// mode-0 marks are saved there too.
					handleCommand(s);
					return;
				}
				// Without split view, reopening the selected feed brings back its item list.
				app.feedTree.openFeed();
				app.canvas.refresh();
			}
			break;
		case cmdCancel:
			if (!app.canvas.showMenu && !app.canvas.showSubMenu) {
				/* cancel the running request */
				if (request.timeoutTimer != null) {
					// The timer cancel and this response code apply only when a timeout timer
					// exists. The transition is closed and the request flagged inactive in either
					// case.
					request.timeoutTimer.cancel();
					request.responseCode = 12345;
				}
				app.canvas.setTransition(false, true);
				request.active = false;
				break;
			}
			// With a menu open, cancel only closes it and restores the soft keys for the current
			// screen.
			app.canvas.toggleMenu(false);
			updateSoftKeys();
			app.canvas.refresh();
			break;
		case cmdOk:
			if (app.canvas.showDialog) {
				app.canvas.reloadScreen();
			}
			// dataCleared is checked on every OK, whether or not a dialog was showing.
			if (app.midlet.dataCleared) {
				app.midlet.finish();
			}
			break;
		case cmdExpand:
		case cmdCollapse:
		case cmdAdd:
			{
				boolean updateCommands = true;
				// The soft keys below are computed from feedTree.selected after activate has run.
				app.feedTree.activate();
				// For a guest, whose syncState still equals initialSyncState, pressing add on a
				// feed leaves the soft keys unchanged.
				if (s.kind == cmdAdd && app.syncState.equals(app.initialSyncState()) 
						&& app.feedTree.selected instanceof Feed) {
					updateCommands = false;
				}
				if (updateCommands) {
					// Subscribe is offered only for feeds not already in app.feeds. Folders of
					// mode 0 get expand; any other mode gets collapse.
					app.canvas.setCommands(app.feedTree.selected instanceof Feed
							? app.feeds.get(app.feedTree.selected.name) != null ? null : app.addCommand
							: ((Folder) app.feedTree.selected).mode == 0 ? app.expandCommand : app.collapseCommand, 
							app.backCommand);
				}
				app.canvas.refresh();
				break;
			}
		case cmdYes:
			if (app.canvas.showDialog) {
				/* dialog confirmed: run the action it asked for */
				app.canvas.reloadScreen();
				// lastCommand holds the menu action code that raised this dialog, set by
				// executeCommand or by cmdExit.
				switch (app.lastCommand) {
				case actionUpdateSelected:
					fetchSelected();
					break;
				case actionDelete:
					// The tree change is recorded for the selected node, and the tree is marked
					// modified, before update redraws it.
					app.feedTree.recordTreeChange(app.feedTree.selected, 2);
					app.feedTree.modified = true;
					app.feedTree.update();
					break;
				case actionExit:
					app.midlet.finish();
					break;
				case actionDeleteArticles:
					// Deletion runs on its own thread, so the refresh below can happen before the
					// delete finishes.
					deleteArticlesAsync(app.feedTree.selected);
					break;
				case actionDeleteAllArticles:
					// Set before the delete thread starts, so it is already true while the
					// articles of the root folder are deleted.
					exiting = true;
					deleteArticlesAsync(app.rootFolder);
					break;
				case actionChangeUser:
					app.midlet.clearData();
					break;
				default:
					break;
				}
				app.canvas.refresh();
				break;
			}
			// Without a dialog, yes comes from the confirmation page keys set by updateSoftKeys,
			// and it opens the login form.
			app.display.setCurrent(app.screens.createLoginForm());
			break;
		case cmdNo:
			if (app.canvas.showDialog) { 
				app.canvas.reloadScreen();
				break;
			}
			// Without a dialog, no restarts login from the initial sync state. It empties the
			// password, clears the shared request parameters, and keeps the new login thread in
			// request.
			app.syncState = app.initialSyncState();
			app.password = "";
			HttpRequestThread.baseParams = null;
			request = app.requests.login();
			break;
		default:
			break;
		}
	}

	/**
	 * The delete runs off the event thread, with the transition shown around it; animState is set
	 * before the transition starts.
	 */
	private void deleteArticlesAsync(final Node node) {
	    new Thread() {
	        public void run() {
	            getApp().canvas.animState = 6;
	            getApp().canvas.setTransition(true, true);
	            getApp().store.deleteItems(node);
	            getApp().canvas.setTransition(false, true);
	        }
	    }.start();
	}

	/**
	 * Runs after menus close and after mark actions, so it must cover every screen. Screens that
	 * match no earlier case fall through to options plus back.
	 */
	public void updateSoftKeys() {
		if (app.canvas.currentScreen instanceof FeedTreeView) {
			if (app.feedTree.currentFolder.equals(app.rootFolder))
				app.canvas.setCommands(app.optionsCommand, app.exitCommand);
			else app.canvas.setCommands(app.optionsCommand, app.backCommand);
			
		} else if (app.canvas.currentScreen instanceof ArticleView 
				&& app.articleView.item.link.equals(app.welcomeTitle)) {
			app.canvas.setCommands(app.optionsCommand, app.exitCommand);
			
		} else if (app.canvas.currentScreen instanceof ArticleView 
				&& app.articleView.item.link.equals(app.welcomeTitle+"1")) {
			// On the internal confirmation page, yes/no keys are shown while loginStatus is "N".
			if (app.loginStatus.equals("N")) {
				app.canvas.setCommands(app.yesCommand, app.noCommand);
			} else {
				app.canvas.setCommands(app.optionsCommand, app.exitCommand);
			}
			
		} else app.canvas.setCommands(app.optionsCommand, app.backCommand);
	}
	
	/**
	 * Returns true only when the item just opened a submenu. lastCommand is recorded first so that
	 * a confirmation dialog raised below can be resolved later under cmdYes. The menu is closed
	 * and the soft keys reset before the action runs, so actions that set their own commands take
	 * precedence.
	 */
	public boolean executeCommand(MenuItem action) {
		app.lastCommand = action.kind;
		// An item with a submenu opens it and runs nothing, even when its code matches a case
		// below. For example, the action menu's help entry opens the help and about submenu.
		if (action.menu != null) {
			app.canvas.menu.openMenu(action.menu);
			return true;
		}
		app.canvas.toggleMenu(false);
		app.canvas.refresh();
		updateSoftKeys();
		switch (action.kind) {
		case actionUpdateAll:
			// Starts a refresh of everything and keeps the thread so cancel can stop it.
			request = app.requests.startRefresh();
			break;
		case actionUpdateSelected:
			// Fetching only the selected node needs a non-leaf current folder and at least one
			// feed; otherwise this falls back to a full refresh.
			if (!app.feedTree.currentFolder.isLeaf() && app.feeds.size() != 0) {
				fetchSelected();
				break;
			}
			request = app.requests.startRefresh();
			break;
		case actionMarkRead:
			// The soft keys are set again before checkCurrent marks the row or, at the root tree,
			// the selected node.
			updateSoftKeys();
			checkCurrent();
			break;
		case actionMarkAllRead:
			updateSoftKeys();
			checkAll();
			break;
		case actionDelete:
			// Guests, whose syncState equals initialSyncState, get an info alert instead of the
			// confirmation. The same check guards adding feeds, folders and keyword feeds, and the
			// account form.
			if (app.syncState.equals(app.initialSyncState())) {
				showGuestNotAllowed();
				break;
			}
			app.canvas.setCommands(app.optionsCommand, app.exitCommand);
			// The confirmation is raised only when the current folder is not a leaf; cmdYes then
			// performs the delete using lastCommand.
			if (!app.feedTree.currentFolder.isLeaf())
				app.canvas.showAlert(app.deleteActionLabel+" '"+app.feedTree.selected.displayName+"' "+app.fromMyFeedsLabel+".", false, AlertType.CONFIRMATION, false);
			break;
		case actionHelp:
			{
				// Help is shown as an in-memory Setting whose link and title are both the label,
				// with back as the only soft key; about below works the same way.
				Setting helpItem = new Setting();
				helpItem.link = app.helpLabel;
				helpItem.title = app.helpLabel;
				helpItem.text = app.getHelpText();
				app.articleView.setItem(helpItem);
				app.canvas.showScreen(app.articleView, false);
				app.canvas.setCommands(null, app.backCommand);
				app.canvas.counterText = "";
				break;
			}
		case actionAbout:
			{
				Setting aboutItem = new Setting();
				aboutItem.link = app.aboutLabel;
				aboutItem.title = app.aboutLabel;
				aboutItem.text = app.getAboutText();
				app.articleView.setItem(aboutItem);
				app.canvas.showScreen(app.articleView, false);
				app.canvas.setCommands(null, app.backCommand);
				app.canvas.counterText = "";
				break;
			}
		case actionAddFeed:
			if (app.syncState.equals(app.initialSyncState())) {
				showGuestNotAllowed();
				break;
			}
			app.screens.showAddFeedForm();
			break;
		case actionAddFolder:
			if (app.syncState.equals(app.initialSyncState())) {
				showGuestNotAllowed();
				break;
			}
			app.screens.showAddFolderForm();
			break;
		case actionPopularFeeds:
			app.display.setCurrent(app.screens.getPopularFeedsScreen());
			break;
		case actionAddKeywordFeed:
			if (app.syncState.equals(app.initialSyncState())) {
				showGuestNotAllowed();
				break;
			}
			app.screens.showSearchProviderForm();
			break;
		case actionAccount:
			if (app.syncState.equals(app.initialSyncState())) {
				showGuestNotAllowed();
				break;
			} 
			app.display.setCurrent(app.screens.createAccountForm());
			break;
		case actionDownloadLimits:
			app.display.setCurrent(app.screens.createLimitsForm());
			break;
		case actionLanguage:
			app.display.setCurrent(app.screens.createLanguageForm());
			break;
		case actionThemes:
			app.display.setCurrent(app.screens.createSkinForm());
			break;
		case actionReadFull:
			// Requests the full text of the item on the article view; buildArticleMenu offers this
			// only while fullStoryShown is false.
			request = app.requests.requestItemDetails(app.articleView.item);
			break;
			
		case actionEmail:
			app.screens.showEmailForm();
			break;
			
		case actionExit:
			// Same confirmation as the exit soft key. lastCommand already holds actionExit, so
			// cmdYes finishes the app.
			app.midlet.confirmExit();
			break;
			
		case actionDeleteArticles:
			app.canvas.setCommands(app.optionsCommand, app.exitCommand);
			// Only asks for confirmation; the delete itself starts from cmdYes on a background
			// thread.
			app.canvas.showAlert(app.deleteArticlesForLabel+" '"+app.feedTree.selected.displayName+"' "+app.fromMyFeedsLabel+".", false, AlertType.CONFIRMATION, false);
			break;
			
		case actionDeleteAllArticles:
			app.canvas.setCommands(app.optionsCommand, app.exitCommand);
			app.canvas.showAlert(app.deleteArticlesForLabel +" "+app.allFeedsLabel+".", false, AlertType.CONFIRMATION, false);
			break;
			
		case actionDownloadImage:
			// buildArticleMenu offers this only when the item has an image and none is loaded yet.
			request = app.requests.requestItemImage(app.articleView.item);
			break;
			
		case actionMarkUnread:
			updateSoftKeys();
			uncheckCurrent();
			break;
			
		case actionMarkAllUnread:
			updateSoftKeys();
			uncheckAll();
			break;
		case actionChangeUser:
			// Confirming runs clearData through cmdYes.
			app.canvas.showAlert(app.confirmResetMsg, false, AlertType.CONFIRMATION, false);
			break;
			
		case actionDisplay:
			app.display.setCurrent(app.screens.createSettingsForm());
			break;
		case actionBookmark:
			/* save the current item */
			app.canvas.animState = 6;
			app.canvas.setTransition(true, true);
			// Bookmarks the row highlighted in the item list, including when the menu was opened
			// from the article view.
			app.store.addFavorite(app.itemList.currentItem());
			app.canvas.setTransition(false, false);
			break;
		case actionRemoveBookmark:
			/* remove the current item from the saved items */
			app.canvas.animState = 6;
			app.canvas.setTransition(true, true);
			app.store.removeFavorite(app.itemList.currentItem());
			app.canvas.setTransition(false, false);
			// Setting marked makes leaving the list in mode 0 save item states.
			app.itemList.marked = true;
			
			// When no bookmark node remains, backCommand is handled so the empty list is left.
			// Otherwise states are saved and the list is reloaded from the remaining bookmarks at
			// index 0.
			if (app.store.getFavoriteNode() == null) {
				handleCommand(app.backCommand);
				break;
			}
			app.store.saveItemStates();
			app.itemList.setItems(app.store.loadFavorites(), 0);
			app.itemList.update();
			break;
		case actionRemoveAllBookmarks:
			{
				/* remove all saved items */
				app.canvas.animState = 6;
				app.canvas.setTransition(true, true);
				// The cast needs loadFavorites to return a Setting array. Each bookmark is removed
				// one at a time, then the tree is updated and saved once.
				Setting[] settings = (Setting[])app.store.loadFavorites();
				for (int q=0; q<settings.length; q++) {
					app.store.removeFavorite(settings[q]);
				}
				app.store.getFavoriteNode();
				app.feedTree.update();
				app.store.saveUserTree();
				app.canvas.setTransition(false, false);
				break;
			}
		// 32 is the code buildArticleMenu gives the open-link item; no named constant holds it.
		case 32:
			try {
				// platformRequest returns true when the MIDlet must exit before the platform can
				// open the URL, so the app is destroyed and notifies the system.
				if (app.midlet.platformRequest(app.articleView.item.url)) {
					app.midlet.destroyApp(true);
					app.midlet.notifyDestroyed();
				}
			} catch (javax.microedition.io.ConnectionNotFoundException e) {
				// A URL the platform cannot handle shows an info alert instead.
				app.canvas.showAlert(app.invalidUrlMsg, false, AlertType.INFO, true);
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	public void showGuestNotAllowed() {
		app.canvas.showAlert(app.guestFeatureMsg, false, AlertType.INFO, true);
	}
	
	/**
	 * Starts a node request for the tree selection. For a feed it passes 0, the feed name and the
	 * parent's name; for a folder it passes 1, an empty name and a folder id. A node of neither
	 * type starts nothing.
	 */
	public void fetchSelected() {
	    if (app.feedTree.selected instanceof Feed) {
        	// The bookmarks feed has no remote source, so it is not fetched.
        	if (app.feedTree.selected.name.equals(app.favoritesFeedName)) {
        		app.canvas.showAlert(app.invalidOperationMsg+".", false, AlertType.INFO, false);
        		return;
        	}
        	/* request update for feed */
        	request = app.requests.requestNode(0, 
        			app.feedTree.selected.name, 
        			app.feedTree.selected.parent.name);
        } else if (app.feedTree.selected instanceof Folder) {
            String folderId = app.feedTree.selected.name;
            int folderNumber;
            try {
                // A name that is not a number leaves folderNumber at 0.
                folderNumber = Integer.parseInt(folderId);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                folderNumber = 0;
            }
            
            // non-numeric folder ids are prefixed with their parent's name
            if (folderNumber < 1) {
				// Zero and negative numbers are prefixed too, while children of root keep the bare
				// name. For example, folder "news" under "tech" gives "tech~news", "news" under
				// root stays "news", and "7" stays "7".
				String parentName = app.feedTree.selected.parent.name;
				if (!parentName.equals("root")) {
					folderId = parentName+"~"+folderId;
				}
            }
            request = app.requests.requestNode(1, "", folderId);
        }
	}
	
	public void resetMenus()
	{
		// Clears the fields through app.commandListener rather than this. The next builds recreate
		// the menus, which buildActionMenu would otherwise reuse with the labels it first
		// captured.
		app.commandListener.actionMenu = null;
		app.commandListener.itemListMenu = null;
		app.commandListener.articleMenu = null;
	}

	private MenuList buildItemListMenu() {
		// Five fixed entries; the first two open Selected and All submenus for read and unread
		// marks.
		MenuItem[] items = new MenuItem[5];
		items[0] = new MenuItem(app.markReadLabel, actionMarkRead);
		items[1] = new MenuItem(app.markUnreadLabel, actionMarkUnread);
		// Precondition: the selected node is a Feed; a Folder here throws ClassCastException.
		if (((Feed)app.feedTree.selected).name.equals(app.favoritesFeedName)) {
			items[2] = new MenuItem(app.deleteLabel, actionRemoveBookmark);
		} else {
			items[2] = new MenuItem(app.bookmarkThisLabel, actionBookmark);
		}
		
		items[3] = new MenuItem(app.emailThisLabel, actionEmail);
		items[4] = new MenuItem(app.exitLabel, actionExit);

		itemListMenu = new MenuList();
		itemListMenu.popup = true;
		// menuTop sets the top so the popup's bottom edge sits on the footer.
		itemListMenu.showAt(items, menuLeft, menuTop(items.length));
		
		MenuItem[] subItems0;
		MenuList subMenu0;
		subItems0 = new MenuItem[2];
		subItems0[0] = new MenuItem(app.selectedLabel, actionMarkRead);
		subItems0[1] = new MenuItem(app.allLabel, actionMarkAllRead);
		subMenu0 = new MenuList();
		subMenu0.setItems(subItems0);
		items[0].placeMenu(subMenu0);
		
		MenuItem[] subItems1;
		MenuList subMenu1;
		subItems1 = new MenuItem[2];
		subItems1[0] = new MenuItem(app.selectedLabel, actionMarkUnread);
		subItems1[1] = new MenuItem(app.allLabel, actionMarkAllUnread);
		subMenu1 = new MenuList();
		subMenu1.setItems(subItems1);
		items[1].placeMenu(subMenu1);
		
		// Selection and scroll start at the first entry on every build.
		itemListMenu.selIndex = 0;
		itemListMenu.scrollOffset = 0;

		return itemListMenu;
	}
	
	public MenuList buildArticleMenu() {
		// Optional image, full story and link items, then bookmark or delete, e-mail and exit. For
		// example, with content loaded, no link and no image, the menu has 3 items; it
		// never has more than 6.
		MenuItem[] items = new MenuItem[3 
		                                + (app.articleView.fullStoryShown?0:1) 
		                                + ((app.getProfile().equals("MIDP-1.0") || "".equals(app.articleView.item.url))?0:1) 
		                                + ((app.articleView.item.hasImage 
		                                && app.articleView.image == null)?1:0)];
		
		// x is the last filled index. Each ++x fills the next slot, in the same order the size
		// formula counts the optional items.
		int x = -1;
		if (app.articleView.item.hasImage && app.articleView.image == null) {
			items[++x] = new MenuItem(app.downloadImageLabel, actionDownloadImage);
		}
		if (!app.articleView.fullStoryShown) {
			items[++x] = new MenuItem(app.readFullLabel, actionReadFull);
		}
		// The link entry is skipped on a MIDP-1.0 profile and for items with an empty url.
		if (!app.getProfile().equals("MIDP-1.0") && !"".equals(app.articleView.item.url)) {
			items[++x] = new MenuItem(app.openLinkLabel, (byte)32);
		}
		
		// The same Feed cast as in buildItemListMenu: the selected tree node must be a Feed.
		if (((Feed)app.feedTree.selected).name.equals(app.favoritesFeedName)) {
			items[++x] = new MenuItem(app.deleteLabel, actionRemoveBookmark);
		} else {
			items[++x] = new MenuItem(app.bookmarkThisLabel, actionBookmark);
		}

		items[++x] = new MenuItem(app.emailThisLabel, actionEmail);
		items[++x] = new MenuItem(app.exitLabel, actionExit);

		articleMenu = new MenuList();
		articleMenu.popup = true;
		articleMenu.showAt(items, menuLeft, menuTop(items.length));
		articleMenu.selIndex = 0;
		articleMenu.scrollOffset = 0;
		return articleMenu;
	}
	
	/**
	 * Top y for a popup of itemCount rows: each row is the font height plus 2, plus 4 overall. For
	 * example, font height 12, 5 rows, canvas height 320 and footer 20 give 4 + 5*14 = 74, then
	 * 320 - (20 + 74) = 226. Many rows on a short canvas can give a negative top.
	 */
	private short menuTop(int itemCount) {
		int menuHeight;
		menuHeight = (2 + app.textFont.getHeight());
		menuHeight = 4 + (itemCount * menuHeight);
		return (short)(app.canvas.canvasHeight - (app.canvas.footerHeight+menuHeight));
	}
	/**
	 * Built fresh on each call. Its update entry uses actionUpdateSelected, which falls back to a
	 * full refresh when there are no feeds.
	 */
	private MenuList buildStartMenu() {
		MenuItem[] items = new MenuItem[4];
		items[0] = new MenuItem(app.updateLabel, actionUpdateSelected);
		items[1] = new MenuItem(app.manageFeedsLabel, actionManageFeeds);
		items[2] = new MenuItem(app.settingsLabel, actionSettings);
		items[3] = new MenuItem(app.helpLabel, actionHelp);
		MenuList menu;
		
		menu = new MenuList();
		menu.popup = true;
		menu.showAt(items, menuLeft, menuTop(items.length));
		
		MenuItem[] subItems1;
		MenuList subMenu1;
		subItems1 = new MenuItem[4];
		subItems1[0] = new MenuItem(app.addFeedLabel, actionAddFeed);
		subItems1[1] = new MenuItem(app.addFolderLabel, actionAddFolder);
		subItems1[2] = new MenuItem(app.popularFeedsLabel, actionPopularFeeds);
		subItems1[3] = new MenuItem(app.addKeywordFeedLabel, actionAddKeywordFeed);
		subMenu1 = new MenuList();
		subMenu1.setItems(subItems1);
		items[1].placeMenu(subMenu1);
		
		MenuItem[] subItems2;
		MenuList subMenu2;
		subItems2 = new MenuItem[6];
		subItems2[0] = new MenuItem(app.accountLabel, actionAccount);
		subItems2[1] = new MenuItem(app.downloadLabel, actionDownloadLimits);
		subItems2[2] = new MenuItem(app.languageLabel, actionLanguage);
		subItems2[3] = new MenuItem(app.themesLabel, actionThemes);
		subItems2[4] = new MenuItem(app.displayLabel, actionDisplay);
		subItems2[5] = new MenuItem(app.changeUserLabel, actionChangeUser);
		
		subMenu2 = new MenuList();
		subMenu2.setItems(subItems2);
		items[2].placeMenu(subMenu2);
		
		MenuItem[] subItems4;
		MenuList subMenu4;
		subItems4 = new MenuItem[2];
		subItems4[0] = new MenuItem(app.helpLabel, actionHelp);
		subItems4[1] = new MenuItem(app.aboutLabel, actionAbout);
		subMenu4 = new MenuList();
		subMenu4.setItems(subItems4);
		items[3].placeMenu(subMenu4);
		
		return menu;
	}
	/**
	 * Built once and cached in actionMenu; later calls refresh only the delete submenu and the
	 * selection. The manage, settings and help entries never run their own codes, because their
	 * submenus open instead.
	 */
	private MenuList buildActionMenu() {
		if (actionMenu == null) {
			MenuItem[] items = new MenuItem[6];
			items[0] = new MenuItem(app.updateLabel, actionUpdateAll);
			items[1] = new MenuItem(app.markReadLabel, actionMarkRead);
			items[2] = new MenuItem(app.manageFeedsLabel, actionManageFeeds);
			items[3] = new MenuItem(app.deleteLabel, actionDelete);
			items[4] = new MenuItem(app.settingsLabel, actionSettings);
			items[5] = new MenuItem(app.helpLabel, actionHelp);
			
			actionMenu = new MenuList();
			actionMenu.popup = true;
			actionMenu.showAt(items, menuLeft, menuTop(items.length));
			
			MenuItem[] subItems0;
			MenuList subMenu0;
			subItems0 = new MenuItem[2];
			// Index 1 is filled before index 0; the order of assignment has no effect.
			subItems0[1] = new MenuItem(app.allLabel, actionUpdateAll);
			subItems0[0] = new MenuItem(app.selectedLabel, actionUpdateSelected);
			subMenu0 = new MenuList();
			subMenu0.setItems(subItems0);
			items[0].placeMenu(subMenu0);
			
			MenuItem[] subItems1;
			MenuList subMenu1;
			subItems1 = new MenuItem[2];
			subItems1[1] = new MenuItem(app.allLabel, actionMarkAllRead);
			subItems1[0] = new MenuItem(app.selectedLabel, actionMarkRead);
			subMenu1 = new MenuList();
			subMenu1.setItems(subItems1);
			items[1].placeMenu(subMenu1);
			
			MenuItem[] subItems4;
			MenuList subMenu4;
			subItems4 = new MenuItem[2];
			subItems4[0] = new MenuItem(app.helpLabel, actionHelp);
			subItems4[1] = new MenuItem(app.aboutLabel, actionAbout);
			subMenu4 = new MenuList();
			subMenu4.setItems(subItems4);
			items[5].placeMenu(subMenu4);
			
			MenuItem[] subItems2;
			MenuList subMenu2;
			subItems2 = new MenuItem[4];
			subItems2[0] = new MenuItem(app.addFeedLabel, actionAddFeed);
			subItems2[1] = new MenuItem(app.addFolderLabel, actionAddFolder);
			subItems2[2] = new MenuItem(app.popularFeedsLabel, actionPopularFeeds);
			subItems2[3] = new MenuItem(app.addKeywordFeedLabel, actionAddKeywordFeed);
			subMenu2 = new MenuList();
			subMenu2.setItems(subItems2);
			items[2].placeMenu(subMenu2);
			
			MenuItem[] subItems3;
			MenuList subMenu3;
			subItems3 = new MenuItem[6];
			subItems3[0] = new MenuItem(app.accountLabel, actionAccount);
			subItems3[1] = new MenuItem(app.downloadLabel, actionDownloadLimits);
			subItems3[2] = new MenuItem(app.languageLabel, actionLanguage);
			subItems3[3] = new MenuItem(app.themesLabel, actionThemes);
			subItems3[4] = new MenuItem(app.displayLabel, actionDisplay);
			subItems3[5] = new MenuItem(app.changeUserLabel, actionChangeUser);
			
			subMenu3 = new MenuList();
			subMenu3.setItems(subItems3);
			items[4].placeMenu(subMenu3);
		}
		// the delete submenu depends on the selected node, so it is rebuilt every time
		actionMenu.items[3].placeMenu(buildDeleteMenu());
		actionMenu.selIndex = 0;
		actionMenu.scrollOffset = 0;
		
		return actionMenu;
	}
	
	private MenuList buildDeleteMenu()
	{
		MenuItem[] items;
		// The bookmarks feed offers only remove-all; other nodes get delete, delete the selected
		// node's articles and delete all articles.
		if (app.feedTree.selected.name.equals(app.favoritesFeedName)) {
			items = new MenuItem[1];
			items[0] = new MenuItem(app.allLabel, actionRemoveAllBookmarks);
		} else {
			/* construct folder-or-feed string */
			String deleteNodeLabel;
			String deleteArticlesLabel;
			// Labels name a folder or a feed according to the selected node's type.
			if (app.feedTree.selected instanceof Folder) {
				deleteNodeLabel = app.selectedLabel+" "+app.folderLabel;
				deleteArticlesLabel = app.articlesForLabel+" "+app.selectedLabel+" "+app.folderLabel;
			} else {
				deleteNodeLabel = app.selectedLabel+" "+app.feedLabel;
				deleteArticlesLabel = app.articlesForLabel+" "+app.selectedLabel+" "+app.feedLabel;
			}
			items = new MenuItem[3];
			items[0] = new MenuItem(deleteNodeLabel, actionDelete);
			items[1] = new MenuItem(deleteArticlesLabel, actionDeleteArticles);
			items[2] = new MenuItem(app.allArticlesLabel, actionDeleteAllArticles);
		}
		MenuList menu;
		menu = new MenuList();
		menu.setItems(items);
		menu.scrollOffset = 0;
		menu.selIndex = 0;
		
		return menu;
	}
	
	public void uncheckAll() {
		// Acts only on an ItemList in mode 0, and every item there must be a Setting for the cast
		// below.
		if (app.canvas.currentScreen instanceof ItemList) {
			if (ItemList.mode == 0) {
				// changes flags each row whose check state changed, and it is passed to
				// rebuildLines. marked is set only if at least one row changed.
				boolean[] changes = new boolean[app.itemList.items.length];
				for (int i=0; i<changes.length; i++) {
					Setting s = (Setting)app.itemList.items[i];
					if (s.getChecked()) {
						changes[i] = true;
						s.setChecked(false);
						app.itemList.marked = true;
					}
				}
				app.itemList.rebuildLines(changes);
			}
		}
	}

	/**
	 * Acts only when the current row is checked; changes then flags just the selected index for
	 * rebuildLines.
	 */
	public void uncheckCurrent() {
		if (app.canvas.currentScreen instanceof ItemList) {
			if (ItemList.mode == 0) {
				Setting s = app.itemList.currentItem();
				if (s.getChecked()) 
				{
					s.setChecked(false);
					app.itemList.marked = true;
					boolean[] changes = new boolean[app.itemList.items.length];
					changes[app.itemList.selectedIndex()] = true;
					app.itemList.rebuildLines(changes);
				}
			}
		}
	}
	
	/**
	 * At the root of the tree, the item list's items are dropped and the store marks the selected
	 * node. In an ItemList of mode 0 only the current row is checked. Anywhere else, including
	 * subfolders of the tree, nothing happens.
	 */
	public void checkCurrent() {
		if (app.canvas.currentScreen instanceof FeedTreeView && app.feedTree.currentFolder.equals(app.rootFolder)) {
			app.itemList.items = null;
			app.store.markNode(app.feedTree.selected);
		} else 
		if (app.canvas.currentScreen instanceof ItemList) {
			if (ItemList.mode == 0) {
				Setting s = app.itemList.currentItem();
				if (!s.getChecked()) 
				{
					s.setChecked(true);
					app.itemList.marked = true;
					boolean[] changes = new boolean[app.itemList.items.length];
					changes[app.itemList.selectedIndex()] = true;
					app.itemList.rebuildLines(changes);
				}
			}
		}
	}
	/**
	 * Like checkCurrent, but at the root it marks the current folder, which is the root itself. In
	 * an item list it checks every unchecked row.
	 */
	public void checkAll() {
		if (app.canvas.currentScreen instanceof FeedTreeView && app.feedTree.currentFolder.equals(app.rootFolder)) {
			app.itemList.items = null;
			app.store.markNode(app.feedTree.currentFolder);
		} else 
		if (app.canvas.currentScreen instanceof ItemList) {
			if (ItemList.mode == 0) {
				boolean[] changes = new boolean[app.itemList.items.length];
				for (int i=0; i<changes.length; i++) {
					Setting s = (Setting)app.itemList.items[i];
					if (!s.getChecked()) {
						changes[i] = true;
						s.setChecked(true);
						app.itemList.marked = true;
					}
				}
				app.itemList.rebuildLines(changes);
			}
		}
	}
	
	/**
	 * Gives the anonymous delete thread access to the shared static app.
	 */
	static AppState getApp() {
		return app;
	}
}
