package com.galsavel.rssreader.bo;

import com.galsavel.rssreader.AppState;

/**
 * Base of the feed tree. name holds the link, displayName the title, and next/previous chain
 * siblings in display order.
 */
public abstract class Node {

    public String name = "";
    public String displayName = "";
    public Node parent;
    public byte depth;
    public short unreadCount;
    protected static AppState context = null;
    public Node next;
    public Node previous;
    public short left;
    public short top;
    public short width;
    public short height;

    public Node() {
        context = AppState.getInstance();
    }

    public String getTitle() {
        return (displayName != null && !displayName.equals("") ? displayName : name);
    }

    public boolean hasParent() {
        return parent != null;
    }

    /**
     * Adds the unreadCount here and on every ancestor up to the root.
     */
    public void addUnread(int unreadCount) {
        this.unreadCount +=  unreadCount;
        if (hasParent()) {
            parent.addUnread(unreadCount);
        }
    }

    /**
     * Callable only on a Folder, because of the casts. Unread drops by 1 plus a removed folder's
     * rowCount. The node is then unlinked and dropped from whichever slot holds it, keeping its
     * own next/previous.
     */
    public void removeChild(Node node) {
        // reduce the row count
        ((Folder) this).addRows(-1 - (node instanceof Folder ? ((Folder) node).rowCount : 0));

        // reorder the linked list
        if (node.previous != null) node.previous.next = node.next;
        if (node.next != null) node.next.previous = node.previous;

        if (((Folder) this).headFeed == node) {
            ((Folder) this).headFeed = null;
            return;
        }
        else if (((Folder) this).folders.removeElement(node)) {
            return;
        }
        else if (((Folder) this).feeds.removeElement(node)) {
            return;
        }
    }

    /**
     * A feed with itemCount 0 is a leaf. A folder with no subfolders or feeds is a leaf even when it
     * has a head feed.
     */
    public boolean isLeaf() {
        if (this instanceof Folder) {
            return (((Folder) this).folders.isEmpty() && ((Folder) this).feeds.isEmpty());
        } else if (this instanceof Feed) {
            return ((Feed) this).itemCount == 0;
        } else {
            return false;
        }
    }
}
