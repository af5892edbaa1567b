package com.galsavel.rssreader.rms;

import com.galsavel.rssreader.AppState;
import com.galsavel.rssreader.bo.Feed;
import com.galsavel.rssreader.bo.Folder;
import com.galsavel.rssreader.bo.Node;
import com.galsavel.rssreader.bo.Setting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStoreManager {
	private RecordStore itemStateStore = null;
	private Feed favoritesFeed = null;
	private AppState app;

	public RecordStoreManager() {
		app = AppState.getInstance();
	}

	public void deleteAllStores() {
		String[] storeNames = RecordStore.listRecordStores();
		if (null != storeNames) {
			String storeName = null;
			for (int i = 0; i < storeNames.length; i++) {
				try {
					storeName = storeNames[i];
					RecordStore dstore = RecordStore.openRecordStore(storeName,
							true);
					// Each store is fully closed first because deleting an open store throws; a
					// failure on one store is swallowed so the rest are still deleted.
					closeStore(dstore);
					RecordStore.deleteRecordStore(storeName);
				}
				catch (Exception e) {
				}
			}
		}
	}

	// itemState Recordstore (each record holds one state byte per item of a
	// feed - the record id is kept in the feed)
	//
	// 1=read
	// 2=unread
	// 3=read with the bookmarked flag set
	// 4=unread with the bookmarked flag set
	public RecordStore getItemStateStore() {
		// The store stays open and cached until closeStore clears it; a failed open leaves null.
		if (itemStateStore == null) {
			try {
				// open record store itemstore and create if does not exist
				itemStateStore = RecordStore.openRecordStore("itemStateRMS", true);
			} catch (Exception e) {
			}
		}
		return itemStateStore;
	}

	// marks every item of the given feeds read
	public void markRead(Enumeration feeds) {
		RecordStore itemRMS = null;
		try {
			itemRMS = getItemStateStore();
			byte[] allRead = app.getFlagBuffer();

			while (feeds.hasMoreElements()) {
				Feed feed = (Feed) feeds.nextElement();
				if (feed.unreadCount > 0) {
					if (feed.stateRecordId > 0) {
						// this is an existing itemStateRecord
						itemRMS.setRecord(feed.stateRecordId, allRead, 0, allRead.length);
					} else {
						// this is a new itemStateRecord
						feed.stateRecordId = itemRMS.addRecord(allRead, 0, allRead.length);
					}
					feed.addUnread(-feed.unreadCount);
				}
			}
		} catch (Exception e) {
		}
	}

	// saves the App record to RMS
	public void saveSettings() {
		RecordStore appstore = null;
		try {
			appstore = RecordStore.openRecordStore("App", true);
			byte[] appData = app.toSettingsBytes();

			// The App store holds a single record with id 1, overwritten on later saves.
			if (appstore.getNumRecords() > 0)
				appstore.setRecord(1, appData, 0, appData.length);
			else
				appstore.addRecord(appData, 0, appData.length);
		} catch (RecordStoreException e) {
		} finally {
			closeStore(appstore);
		}
	}

	// reads application state from RMS
	public boolean loadAppState() {
		boolean read = false;
		RecordStore appstore = null;
		try {
			appstore = RecordStore.openRecordStore("App", true);
			if (appstore.getNumRecords() > 0) {
				// Values are '#'-separated and read in this fixed order; a record with fewer than
				// 17 values throws from nextElement, which is not a RecordStoreException and
				// leaves this method.
				String appRecord = new String(appstore.getRecord(1));
				Vector values = AppState.split(appRecord, "#", false);
				Enumeration valueEnum = values.elements();

				app.loginStatus = (valueEnum.nextElement().toString());
				app.nickname = (valueEnum.nextElement().toString());
				app.password = (valueEnum.nextElement().toString());
				app.setLanguage(valueEnum.nextElement().toString());
				app.setTheme(valueEnum.nextElement().toString());
				app.maxArticles = (valueEnum.nextElement().toString());
				app.accentColor = (valueEnum.nextElement().toString());
				app.updateInterval = (valueEnum.nextElement().toString());
				app.naText = (valueEnum.nextElement().toString());
				app.lastSyncText = (valueEnum.nextElement().toString());
				app.maxItems = (valueEnum.nextElement().toString());
				app.fontSize = (valueEnum.nextElement().toString());
				app.showImages = (valueEnum.nextElement().toString());
				app.viewMode = (valueEnum.nextElement().toString());
				app.wrapText = (valueEnum.nextElement().toString());
				app.splitView = (valueEnum.nextElement().toString());
				app.syncState = (valueEnum.nextElement().toString());

				read = true;
			}
		} catch (RecordStoreException e) {
		} finally {
			closeStore(appstore);
		}
		return read;
	}

	public void saveList(String storeName, Vector strings) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			// Closing and deleting empties the store; records are then written into a fresh store.
			closeStore(store);

			RecordStore.deleteRecordStore(storeName);
			store = RecordStore.openRecordStore(storeName, true);
			Enumeration values = strings.elements();
			while (values.hasMoreElements()) {
				String value = (String) values.nextElement();
				store.addRecord(value.getBytes(), 0, value.getBytes().length);
			}
		} catch (RecordStoreException e) {
		} finally {
			closeStore(store);
		}
	}

	// e.g. returns object[] {String, byte[]}
	public Object[] loadSkin(String storeName) {
		RecordStore store = null;
		Object[] record = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			if (store.getNumRecords() > 0) {
				record = new Object[2];
				// Record 1 is taken as the title and record 2 as the bytes, as appendPair leaves
				// them in a fresh store; later pairs are not read. If record 2 is missing, the
				// array comes back with only the title set.
				record[0] = new String(store.getRecord(1));
				record[1] = store.getRecord(2);
			}
		} catch (RecordStoreException e) {
		} finally {
			closeStore(store);
		}
		return record;
	}

	public void saveSkin(String storeName, Vector pair) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);

			String theTitle = (String) pair.elementAt(0);
			store.addRecord(theTitle.getBytes(), 0, theTitle.getBytes().length);

			byte[] skinData = (byte[]) pair.elementAt(1);
			store.addRecord(skinData, 0, skinData.length);
		} catch (RecordStoreException e) {
		} finally {
			closeStore(store);
		}
	}

	// reads all records of a store as strings, ordered by record id
	public String[] readStrings(String storeName) {
		RecordStore store = null;
		String[] records = null;
		RecordEnumeration enu = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			int numRecords = store.getNumRecords();
			records = new String[numRecords];
			int[] recordIds = new int[numRecords];

			enu = store.enumerateRecords(null, null, false);
			while (enu.hasNextElement()) {
				// Ids fill the array back to front and are then sorted ascending, which is
				// insertion order since record ids grow with each add. An empty store gives an
				// empty array; a store failure gives null or partly filled results.
				recordIds[--numRecords] = enu.nextRecordId();
			}
			recordIds = sortIds(recordIds);

			for (int i = 0; i < recordIds.length; i++) {
				records[i] = new String(store.getRecord(recordIds[i]));
			}
		} catch (RecordStoreException e) {
		} finally {
			closeStore(store);
		}
		return records;
	}

	// deletes the treeUpdates records store
	public void deleteTreeUpdates() {
		try {
			RecordStore.deleteRecordStore("treeUpdates");
		} catch (RecordStoreException e) {
		}
	}

	// reads all records of the treeUpdates store, ordered by record id
	public String[] getSyncIds() {
		RecordStore store = null;
		String[] records = null;
		RecordEnumeration enu = null;
		try {
			store = RecordStore.openRecordStore("treeUpdates", true);
			int numRecords = store.getNumRecords();
			records = new String[numRecords];
			int[] recordIds = new int[numRecords];

			enu = store.enumerateRecords(null, null, false);
			while (enu.hasNextElement()) {
				recordIds[--numRecords] = enu.nextRecordId();
			}
			recordIds = sortIds(recordIds);

			for (int i = 0; i < recordIds.length; i++) {
				records[i] = new String(store.getRecord(recordIds[i]));
			}
		} catch (RecordStoreException e) {
		} finally {
			closeStore(store);
		}
		return records;
	}

	// closes recordstore store
	public void closeStore(RecordStore store) {
		if (store != null) {
			String storeName = "";
			try {
				storeName = store.getName();
				// itemstore is cached by getItemStateStore - drop the cached
				// reference
				if (storeName.equals("itemStateRMS"))
					itemStateStore = null;
				// Each openRecordStore call must be matched by its own close before the store
				// really closes, so this recurses until RecordStoreNotOpenException ends it.
				// Reopening a store by name returns the same object, so one call here closes it
				// for every holder, including the cached item state store.
				store.closeRecordStore();
				// close again until the store reports that it is no longer open
				closeStore(store);
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
			}
		}
	}

	// appends a record to the store of the given type in a separate thread
	public void saveValue(final String value, final byte storeType) {
		// Runs on its own thread and returns at once; an unknown storeType gives a null name and
		// the failure is swallowed.
		new Thread() {
			public void run() {
				RecordStore store = null;
				try {
					store = RecordStore.openRecordStore(storeName(storeType), true);
					byte[] bytes = value.getBytes();
					store.addRecord(bytes, 0, bytes.length);
				} catch (Exception e) {
				} finally {
					closeStore(store);
				}
			}
		}.start();
	}

	// reads the first record of the store of the given type
	public String readStoreData(byte storeType) {
		RecordStore store = null;
		String record = null;
		byte[] bytes = null;
		RecordEnumeration enu = null;
		try {
			store = RecordStore.openRecordStore(storeName(storeType), true);

			// With no comparator the enumeration order is up to the platform; collectGarbage runs
			// only when a non-empty record is found.
			enu = store.enumerateRecords(null, null, false);
			if (enu.hasNextElement()) {
				bytes = enu.nextRecord();
				if (bytes.length > 0) {
					record = new String(bytes);

					app.collectGarbage();
				}
			}
		} catch (RecordStoreException e) {
		} finally {
			closeStore(store);
		}
		return record;
	}

	// returns the name of the recordstore
	public String storeName(byte storeType) {
		String storeValue;
		switch (storeType) {
			case 3:
				storeValue = "skin";
				break;
			case 4:
				storeValue = "lang";
				break;
			case 1:
				storeValue = "PTree";
				break;
			case 2:
				storeValue = "userTree";
				break;
			case 6:
				storeValue = "treeUpdates";
				break;
			case 7:
				storeValue = app.language + "_Help";
				break;
			case 8:
				storeValue = app.language + "_About";
				break;
			case 5:
				storeValue = "logs";
				break;
			default:
				storeValue = null;
				break;
		}
		return storeValue;
	}

	// saves the serialized favorite folder tree to the userTree store
	public void saveUserTree() {
		if (app.rootFolder == null)
			return;

		String tree = app.feedTree.serialize(app.rootFolder);
		RecordStore store = null;
		boolean storeOpen = false;
		try {
			// An empty serialization deletes the userTree store instead of storing an empty
			// record; finally skips closeStore because nothing was opened on that path.
			if (tree == null || tree.equals("")) {
				RecordStore.deleteRecordStore(storeName((byte) 2));
				return;

			}
			store = RecordStore.openRecordStore(storeName((byte) 2), true);
			storeOpen = true;
			byte[] bytes = tree.getBytes();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, bytes, 0, bytes.length);
			} else {
				store.addRecord(bytes, 0, bytes.length);
			}
		} catch (RecordStoreException e) {
		} catch (Exception e) {
		} finally {
			if (storeOpen)
				closeStore(store);
		}
	}

	// sorts record ids
	public int[] sortIds(int[] ids) {
		for (int i = 1; i < ids.length; ++i) {
			int key = ids[i];
			int j = i;
			// Insertion sort, ascending and in place; the same array is returned.
			while (j > 0 && ids[j - 1] >= key) {
				ids[j] = ids[j - 1];
				j--;
			}
			ids[j] = key;
		}
		return ids;
	}

	// deletes the stored items of the feeds under a node
	public void deleteItems(Node n) {
		app.itemList.items = null;
		Enumeration enumeration = null;
		if (n instanceof Feed) {
			Feed feed = (Feed) n;
			Vector feedVector = new Vector();
			feedVector.addElement(feed);
			enumeration = feedVector.elements();
		} else {
			// The root node is matched by displayName and covers every feed in feedsByName.
			if ("root".equals(n.displayName))
				enumeration = app.feeds.elements();
			else if (n instanceof Folder) {
				Vector feedVector = new Vector();
				((Folder) n).collectFeeds(feedVector);
				enumeration = feedVector.elements();
			}
		}
		deleteStoredItems(enumeration);
	}

	// resets the item state and unread count of feeds with stored items and
	// deletes their item stores
	private void deleteStoredItems(Enumeration enumeration) {
		boolean userTreeModified = false;
		RecordStore itemRMS = null;
		try {
			itemRMS = getItemStateStore();
			while (enumeration.hasMoreElements()) {
				Feed feed = (Feed) enumeration.nextElement();
				// A positive itemCount marks a feed with stored items; such feeds lose their unreadCount,
				// their itemStateRMS record and their own item store, which is named after the
				// feed.
				if (feed.itemCount > 0) {
					userTreeModified = true;
					feed.addUnread(-feed.unreadCount);
					feed.itemCount = 0;
					if (feed.stateRecordId > 0) {
						// delete the state record
						try {
							itemRMS.deleteRecord(feed.stateRecordId);
						} catch (Exception e) {
						}
					}
					feed.stateRecordId = 0;
					// delete the feedRMS record
					try {
						RecordStore.deleteRecordStore(feed.name);
					} catch (Exception e) {
					}
				}
			}
		} finally {
			// exiting is cleared in finally so it resets even if the loop throws; the user tree
			// is saved only when some feed changed.
			app.commandListener.exiting = false;
			// save the modified state
			if (userTreeModified)
				saveUserTree();
		}
	}

	// marks every item of a node's feeds read in a separate thread
	public void markNode(final Node n) {
		Thread markThread = new Thread() {
			public void run() {
				Enumeration enumeration = null;

				if (!app.canvas.showBottomBar) {
					app.canvas.animState = 6;
					app.canvas.setTransition(true, true);
				}

				if (n instanceof Feed) {
					Feed feed = (Feed) n;
					Vector feedVector = new Vector();
					feedVector.addElement(feed);
					enumeration = feedVector.elements();
					markRead(enumeration);
				} else if (n instanceof Folder) {
					// Here the root is matched by Folder.name.
					if (n.name.equals("root"))
						enumeration = app.feeds.elements();
					else {
						Vector feedVector = new Vector();
						((Folder) n).collectFeeds(feedVector);
						enumeration = feedVector.elements();
					}
					markRead(enumeration);
				}
				// the unread counts of the tree are kept with the user tree
				saveUserTree();

				app.canvas.setTransition(false, true);
			}
		};

		markThread.setPriority(Thread.MAX_PRIORITY);

		markThread.start();
	}

	// saves the state of each item for a feed to an array of one byte per item
	public void saveItemStates() {
		Feed feed = (Feed) app.feedTree.selected;

		Object[] list = app.itemList.items;
		byte[] itemStateRecord = new byte[list.length];
		Setting item;
		int unreadCount = 0;
		// save state of all items - state is ordered by bottom to top
		for (int i = 0, j = list.length - 1; i < list.length; i++, j--) {
			item = (Setting) list[j];
			if (item.getChecked())
				itemStateRecord[i] = (byte) (item.bookmarked ? 3
						: 1);
			else {
				itemStateRecord[i] = (byte) (item.bookmarked ? 4
						: 2);
				unreadCount++;
			}

		}

		RecordStore itemRMS = null;
		try {
			itemRMS = getItemStateStore();
			// update the itemStore property if its greater than zero
			if (feed.stateRecordId > 0)
				itemRMS.setRecord(feed.stateRecordId, itemStateRecord, 0, list.length);
			else {
				// add a record
				feed.stateRecordId = itemRMS.addRecord(itemStateRecord, 0, list.length);
			}
			if (feed.unreadCount != unreadCount)
				feed.addUnread(-feed.unreadCount + unreadCount);

		} catch (Exception e) {
		}
	}

	/**
	 * Returns null for an empty store; otherwise ids ascending, so index 0 is the oldest record.
	 */
	private int[] getRecordIds(RecordStore store) {
		RecordEnumeration enu = null;
		int[] recordIds = null;
		try {
			int numRecords = store.getNumRecords();
			if (numRecords > 0) {
				recordIds = new int[numRecords];
				enu = store.enumerateRecords(null, null, false);
				while (enu.hasNextElement()) {
					recordIds[--numRecords] = enu.nextRecordId();
				}
				recordIds = sortIds(recordIds);
				enu.destroy();
			}
		} catch (Exception e) {
		}
		return recordIds;
	}

	// append new items from vector containing byte[]
	public void appendItems(Vector newItems, String storeName) throws Exception {
		RecordStore store = null;
		byte[] item = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);

			RecordStore itemRMS = getItemStateStore();

			// make sure the number of items does not exceed the maxArticles setting -
			// if it does, delete some records first
			int[] recordIds = getRecordIds(store);

			Feed feed = (Feed) app.feeds.get(storeName);
			int unreadDelta = 0;
			int count = 0;
			int itemsToDelete = 0;

			// feed.itemCount is the stored item count and feed.stateRecordId the id of the feed's
			// itemStateRMS record, 0 while none exists.
			int totalItems = feed.itemCount;

			// load the state of this feed
			int feedId = feed.stateRecordId;

			byte[] stateRecord;
			if (feed.stateRecordId > 0)
				stateRecord = itemRMS.getRecord(feedId);
			else
				stateRecord = app.buildFeedStateBytes(feed);

			int pos = 0;
			if (recordIds != null) {
				// Example: 18 stored, 5 new, max 20 gives 3, so the 3 oldest records (lowest ids,
				// first in recordIds) are deleted.
				itemsToDelete = (recordIds.length + newItems.size()) - app.getMaxArticles();
				if (itemsToDelete < 0)
					itemsToDelete = 0;
				// remove the oldest records, counting the unread ones among them
				for (int i = 0; i < itemsToDelete; i++) {
					if (stateRecord[i] == 2
							|| stateRecord[i] == 4)
						unreadDelta--;
					// delete old records
					try {
						store.deleteRecord(recordIds[i]);
					} catch (Exception e) {
					}
					totalItems--;
				}

				// remove old item states
				byte[] innerBuffer = app.buildFeedStateBytes(feed);
				// State bytes are in the same oldest-first order as recordIds, so dropping the
				// first itemsToDelete bytes keeps them aligned. In the example the 15 kept states
				// move to 0..14 and the new items fill 15..19.
				System.arraycopy(stateRecord, itemsToDelete, innerBuffer, 0, recordIds.length
						- itemsToDelete);
				pos = recordIds.length - itemsToDelete;
				stateRecord = innerBuffer;
			}

			// append the new items to feed
			for (; count < newItems.size(); count++) {
				// go through each new item and append to RMS
				item = (byte[]) newItems.elementAt(count);
				store.addRecord(item, 0, item.length);

				// new items start unread
				stateRecord[count + pos] = 2;

				unreadDelta++;

				totalItems++;
			}

			// unreadDelta is the net change in unread items: minus one for each deleted unread
			// item, plus one for each new item, since new items always start unread.
			feed.addUnread(unreadDelta);

			// finally flush to rms
			feed.itemCount = (byte) totalItems;
			if (feed.stateRecordId > 0) {
				itemRMS.setRecord(feed.stateRecordId, stateRecord, 0, feed.itemCount);
			} else {
				feed.stateRecordId = itemRMS.addRecord(stateRecord, 0, feed.itemCount);
			}
		} finally {
			closeStore(store);
		}

	}

	// removes an item from the RMS
	public void removeFavorite(Setting item) {
		RecordStore store = null;
		RecordStore itemRMS = null;
		try {
			// item.index is the favorites record id set by addFavorite, and item.feedName names the
			// feed whose state record is then updated.
			store = RecordStore.openRecordStore(app.favoritesFeedName, true);
			store.deleteRecord(item.index);

			updateFavorites(item.link, false);

			Feed feed = (Feed) app.feeds.get(item.feedName);
			Object[] items = readItems(item.feedName);
			byte[] states = null;
			if (items != null) {
				if (feed.stateRecordId > 0) {
					itemRMS = getItemStateStore();
					states = itemRMS.getRecord(feed.stateRecordId);
				} else
					states = app.buildFeedStateBytes(feed);
				for (int i = 0; i < items.length; i++) {
					Setting setting = (Setting) items[i];
					if (item.link.equals(setting.link)) {
						// The list is newest first and the state record oldest first, hence
						// items.length - i - 1; subtracting 2 maps 3 to 1 and 4 to 2, clearing the
						// bookmarked flag.
						states[items.length - i - 1] -= 2;
						itemRMS.setRecord(feed.stateRecordId, states, 0, feed.itemCount);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(store);
		}
	}

	// adds or removes a link in the favitemid store; on removal the favorites
	// item state record is shifted and saved again
	private void updateFavorites(String value, boolean add) {
		RecordStore store = null;
		int[] recordIds;
		RecordStore itemRMS = null;
		try {
			store = RecordStore.openRecordStore("favitemid", true);
			if (add)
				store.addRecord(value.getBytes(), 0, value.getBytes().length);
			else {
				if (store.getNumRecords() > 0) {
					recordIds = getRecordIds(store);
					byte[] buffer = null;
					// With a null value the oldest link is deleted instead of a matching one.
					if (value != null || recordIds.length <= 0) {

						for (int i = 0; i < recordIds.length; i++) {
							String recValue = new String(store.getRecord(recordIds[i]));
							if (value.equals(recValue)) {
								store.deleteRecord(recordIds[i]);

								itemRMS = getItemStateStore();
								if (app.rootFolder.headFeed != null
										&& app.rootFolder.headFeed.stateRecordId > 0)
									buffer = itemRMS
											.getRecord(app.rootFolder.headFeed.stateRecordId);

								// shift bytes to delete
								int j = i;
								while (j < buffer.length - 1) {
									buffer[j] = buffer[j + 1];
									j++;
								}
								buffer[j] = 0; // set last value to null

								// serialize the buffer
								if (app.rootFolder.headFeed.stateRecordId > 0) {
									itemRMS.setRecord(app.rootFolder.headFeed.stateRecordId,
											buffer, 0, buffer.length - 1);
								}
								break;
							}
						}
					} else {
						store.deleteRecord(recordIds[0]);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Closing itemRMS also clears the cached reference, so the next getItemStateStore call
			// reopens the store.
			closeStore(itemRMS);
			closeStore(store);
		}
	}

	// checks whether a link is stored in the favitemid store
	private boolean containsFavorite(String link) {
		RecordStore store = null;
		boolean found = false;
		int[] recordIds;

		try {
			store = RecordStore.openRecordStore("favitemid", true);

			if (store.getNumRecords() > 0) {
				// find record ID
				recordIds = getRecordIds(store);
				String value = null;
				for (int i = 0; i < recordIds.length; i++) {
					value = new String(store.getRecord(recordIds[i]));
					if (link.equals(value)) {
						found = true;
						break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeStore(store);
		}
		return found;
	}

	// adds an item to the favorites store
	public void addFavorite(Setting item) {
		RecordStore store = null;
		RecordStore itemRMS = null;
		int[] recordIds = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		byte[] buffer = null;
		byte[] favoriteStates = null;
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);

		String storeName = app.favoritesFeedName;
		try {
			// Duplicate links and a store already holding maxItems records are refused with an
			// alert.
			if (!containsFavorite(item.link)) {
				store = RecordStore.openRecordStore(storeName, true);
				recordIds = getRecordIds(store);
				int count = 0;
				if (recordIds != null)
					count = recordIds.length;
				if (count < Integer.parseInt(app.maxItems)) {

					// The stored index is the id this record is about to get, read before
					// addRecord. The field order must match readItem; unlike feed stores,
					// favorites records carry this int after the title.
					item.index = store.getNextRecordID();
					dos.writeUTF(item.feedName);
					dos.writeInt(item.index);
					dos.writeUTF(item.link);
					dos.writeUTF(item.title);
					dos.writeUTF(item.text);
					dos.writeUTF(item.url);
					if (item.hasImage)
						dos.writeBoolean(true);
					else
						dos.writeBoolean(false);

					dos.flush();
					buffer = baos.toByteArray();

					itemRMS = getItemStateStore();

					if (app.rootFolder.headFeed != null
							&& app.rootFolder.headFeed.stateRecordId > 0) {
						favoriteStates = itemRMS.getRecord(app.rootFolder.headFeed.stateRecordId);
						byte[] appendBuffer = new byte[favoriteStates.length + 1];
						System.arraycopy(favoriteStates, 0, appendBuffer, 0, favoriteStates.length);
						favoriteStates = appendBuffer;
					} else {
						favoriteStates = new byte[1];
					}

					store.addRecord(buffer, 0, buffer.length);
					updateFavorites(item.link, true);

					if (app.rootFolder.headFeed == null) {
						// The rebuild shows the new head feed at the top; the feed being read
						// stays selected.
						Node reading = app.feedTree.selected;
						app.rootFolder.setHeadFeed(getFavoriteNode());
						app.feedTree.needsRebuild = true;
						app.feedTree.update();
						app.feedTree.selected = reading;
						app.feedTree.modified = true;
						app.canvas.titleText = app.feedTree.selected.getTitle();
					}

					// headFeed.itemCount counts favorites and must equal the state record length, so
					// after the increment itemCount - 1 is the byte just added by growing the buffer.
					// Unread items get 2 and one more unreadCount, read items get 1.
					app.rootFolder.headFeed.itemCount++;
					// update the state here
					if (!item.getChecked()) {
						app.rootFolder.headFeed.addUnread(1);

						favoriteStates[app.rootFolder.headFeed.itemCount - 1] = 2;
					} else {
						favoriteStates[app.rootFolder.headFeed.itemCount - 1] = 1;
					}
					if (app.rootFolder.headFeed.stateRecordId > 0)
						itemRMS.setRecord(app.rootFolder.headFeed.stateRecordId, favoriteStates, 0,
								favoriteStates.length);
					else
						app.rootFolder.headFeed.stateRecordId = itemRMS.addRecord(favoriteStates, 0,
								favoriteStates.length);
					item.bookmarked = true;
					// Only the row at the current selection is marked selected.
					boolean[] result = new boolean[app.itemList.items.length];
					result[app.itemList.selectedIndex()] = true;
					app.itemList.rebuildLines(result);
					app.itemList.marked = true;

				} else {
					app.canvas.setTransition(false, true);
					app.canvas.showAlert(app.bookmarkFullMsg, false, AlertType.INFO, true);
				}
			} else {
				app.canvas.setTransition(false, true);
				app.canvas.showAlert(app.bookmarkExistsMsg, false, AlertType.INFO, true);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null)
					baos.close();
				if (dos != null)
					dos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			closeStore(store);
		}
	}

	// returns the favorites feed, or removes it when the favorites store is
	// empty
	public Feed getFavoriteNode() {
		RecordStore store = null;
		try {

			store = RecordStore.openRecordStore(app.favoritesFeedName, true);

			if (store.getNumRecords() > 0) {
				// The same Feed instance is returned while the store has records.
				if (favoritesFeed == null)
					favoritesFeed = new Feed(app.favoritesFeedName, app.bookmarksLabel);
			} else {
				// The store is closed before deletion because deleting an open store throws; the
				// close in finally then finds it not open and does nothing.
				closeStore(store);
				app.rootFolder.removeChild(app.rootFolder.headFeed);
				app.feedTree.needsRebuild = true;
				RecordStore.deleteRecordStore(app.favoritesFeedName);
				favoritesFeed = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeStore(store);
		}
		return favoritesFeed;
	}

	// gets the largest record in a recordstore (for buffer to read recordstore)
	private int maxRecordSize(RecordStore store, int[] recordIds) {
		int size = 0;
		int maxSize = 0; // to hold only one byte buffer for all records.
		for (int i = 0; i < recordIds.length; i++) {
			try {
				// If a size lookup fails, the previous record's size is used for the comparison.
				size = store.getRecordSize(recordIds[i]);
			} catch (Exception e) {
			}
			if (size > maxSize)
				maxSize = size;

		}
		return maxSize;
	}

	// loads the favorite items
	public Object[] loadFavorites() {

		byte[] buffer = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		Setting[] favorites = null;
		RecordStore store = null;
		RecordStore itemRMS = null;
		byte[] itemStates = null;

		try {
			store = RecordStore.openRecordStore(app.favoritesFeedName, true);
			itemRMS = getItemStateStore();
			itemStates = itemRMS.getRecord(app.rootFolder.headFeed.stateRecordId);

			int[] recordIds = getRecordIds(store);
			int count = 0;

			if (recordIds != null) {
				favorites = new Setting[recordIds.length];
				int maxSize = maxRecordSize(store, recordIds);
				buffer = new byte[maxSize];
				bais = new ByteArrayInputStream(buffer);
				dis = new DataInputStream(bais);
				int unreadItems = 0;

				// go through each favorite record IN reverse order (highest to
				// lowest)
				// in order to show latest ones first
				for (int i = recordIds.length - 1; i >= 0; i--) {
					try {
						// One buffer sized to the largest record is reused; reset rewinds the
						// stream before the next record, and stale tail bytes from a longer record
						// are never reached because the fields are read by their own lengths.
						store.getRecord(recordIds[i], buffer, 0);
						Setting feedItem = readItem(dis);
						bais.reset();

						feedItem.parent = app.rootFolder.headFeed;

						// i is the record's position in ascending id order, so the state byte
						// matches even though the loop runs newest first. States 3 and 4 leave
						// checked unchanged, and only state 2 counts as new.
						byte itemState = itemStates[i];
						if (itemState == 1)
							feedItem.checked = true;
						else if (itemState == 2) {
							unreadItems++;
							feedItem.checked = false;
						}
						favorites[count++] = feedItem;
					} catch (Exception e) {
					}

				}
				app.rootFolder.headFeed.itemCount = (byte) recordIds.length;
				app.rootFolder.headFeed.unreadCount = (short) unreadItems;

				bais.close();
				dis.close();
			}
		} catch (Exception ex) {
		} finally {
			closeStore(store);
		}

		app.collectGarbage();
		return favorites;
	}

	private Setting readItem(DataInputStream dis) {
		Setting item = new Setting();
		try {

			item.feedName = dis.readUTF();
			item.index = dis.readInt();
			item.link = dis.readUTF();
			item.title = dis.readUTF();
			item.text = dis.readUTF();
			item.url = dis.readUTF();
			item.hasImage = dis.readBoolean();

		} catch (Exception ex) {
		}
		return item;
	}

	// loads the items contained in the specified rms
	public Object[] readItems(String feedName) {
		RecordStore store = null;
		RecordStore itemRMS = null;
		byte[] buffer = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		Object[] feedItems = null;
		int itemsDeleted = 0;

		try {
			store = RecordStore.openRecordStore(feedName, true);
			itemRMS = getItemStateStore();
			Feed feed = (Feed) app.feeds.get(feedName);

			int[] recordIds = getRecordIds(store);

			int count = 0;

			if (recordIds != null) {

				byte[] itemStates = null;
				// Items are loaded only for feeds that already have a state record; otherwise null
				// is returned.
				if (feed.stateRecordId > 0) {
					itemStates = itemRMS.getRecord(feed.stateRecordId);

					itemsDeleted = (recordIds.length > app.getMaxArticles()) ? (recordIds.length - app
							.getMaxArticles()) : 0;
					if (itemsDeleted > 0) {

						// delete excess items from the rms
						for (int i = 0; i < itemsDeleted; i++) {
							store.deleteRecord(recordIds[i]);
						}
						// Example: 23 records with max 20 deletes the 3 oldest; the state bytes
						// shift left by 3 and as many bytes as records remain are written back.
						byte[] updatedState = app.buildFeedStateBytes(feed);
						System.arraycopy(itemStates, itemsDeleted, updatedState, 0,
								itemStates.length - itemsDeleted);

						if (feed.stateRecordId > 0) {
							itemRMS.setRecord(feed.stateRecordId, updatedState, 0, store.getNumRecords());
						}
						feed.itemCount = (byte) store.getNumRecords();
					}

					int maxItemsToLoad;
					if (app.getMaxArticles() != recordIds.length) {
						if (app.getMaxArticles() > recordIds.length)
							maxItemsToLoad = recordIds.length;
						else
							maxItemsToLoad = app.getMaxArticles();
					} else
						maxItemsToLoad = recordIds.length;
					feedItems = new Setting[maxItemsToLoad];

					// determine max length of all records
					int maxSize = 0;
					for (int i = itemsDeleted; i < recordIds.length; i++) {
						int size = store.getRecordSize(recordIds[i]);
						if (size > maxSize)
							maxSize = size;
					}
					buffer = new byte[maxSize];

					bais = new ByteArrayInputStream(buffer);
					dis = new DataInputStream(bais);
					int unreadItems = 0;
					// read the records in reverse order - most recent first
					for (int i = (recordIds.length - 1); i >= itemsDeleted; i--) {
						try {
							store.getRecord(recordIds[i], buffer, 0);
							Setting item = new Setting();

							// Feed item records have no int index after the title, unlike
							// favorites records read by readItem.
							item.feedName = dis.readUTF();
							item.link = dis.readUTF();
							item.title = dis.readUTF();
							item.text = dis.readUTF();
							item.url = dis.readUTF();
							item.hasImage = dis.readBoolean();

							bais.reset();

							item.parent = feed;
							// itemStates still holds the pre-trim layout, so index i lines up
							// with recordIds[i] for the records kept.
							byte itemState = itemStates[i];
							if (itemState == 1 || itemState == 3)
								item.checked = true;
							else if (itemState == 2
									|| itemState == 4) {
								unreadItems++;
								item.checked = false;
							}
							if (itemState == 3
									|| itemState == 4)
								item.bookmarked = true;
							feedItems[count++] = item;
						} catch (Exception e) {
						}
					}

					// The unreadCount is brought in line with the unread count found in the stored
					// states.
					if (feed.unreadCount != unreadItems) {
						feed.addUnread(-feed.unreadCount + unreadItems);
					}

					bais.close();
					dis.close();

				}
			}
		} catch (RecordStoreException rse) {
		} catch (Exception ex) {
		} finally {
			closeStore(store);
		}
		// free the memory used while reading
		app.collectGarbage();

		return feedItems;
	}

}
