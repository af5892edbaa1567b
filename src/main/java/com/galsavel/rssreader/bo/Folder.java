/*
 * Keeps a folder's children in three groups shown in a fixed order: an optional head feed, then
 * subfolders, then feeds, with the latter two sorted by title as they are inserted. Besides the
 * vectors, every child is threaded into a sibling doubly linked list through next and previous in
 * that same order, so each add method splices the links and the vector together. rowCount tracks
 * how many rows an expanded folder shows beneath itself; addRows passes changes up through
 * expanded ancestors, and indexOf turns those counts into row numbers. Depth is stored on every
 * node, and addFolder uses it to refuse nesting below depth 2.
 */
package com.galsavel.rssreader.bo;

import java.util.Enumeration;
import java.util.Vector;

public class Folder extends Node {

    public Vector folders = new Vector();
    public Vector feeds = new Vector();
    public Vector items = new Vector();
    public Feed headFeed;
    public byte mode;
    /**
     * Rows below this folder in the tree view, each descendant row counted once; indexOf adds it
     * after the folder's own row.
     */
    public short rowCount;

    public Folder(String link, String title) {
        this.name = link;
        // New folders start collapsed, so addRows on them is ignored until toggleState switches
        // them to expanded.
        this.mode = 0;
        this.displayName = title;
    }

    public Vector getChildren() {
        Vector children = new Vector();
        // The head feed comes first, then subfolders, then feeds; the linked list built by the add
        // methods follows the same order.
        if (headFeed != null) {
            children.addElement(headFeed);
        }
        for (int i = 0; i < folders.size(); i ++) {
            children.addElement(folders.elementAt(i));
        }
        for (int i = 0; i < feeds.size(); i ++) {
            children.addElement(feeds.elementAt(i));
        }
        return children;
    }

    /**
     * Appends feeds depth-first: the head feed, then every feed inside each subfolder in turn,
     * then this folder's own feeds.
     */
    public void collectFeeds(Vector feedList) {
        if (this instanceof Folder) {
            Enumeration children = getChildren().elements();
            while (children.hasMoreElements()) {
                Object object = children.nextElement();
                if (object instanceof Folder) {
                    ((Folder) object).collectFeeds(feedList);
                }
                else if (object instanceof Feed) {
                    feedList.addElement(object);
                }
            }
        }
        else {
            feedList.addElement(this);
        }
    }

    /**
     * The head feed is linked before the first subfolder, or before the first feed when there are
     * no subfolders, and its cleared previous makes it the start of the sibling chain.
     */
    public void setHeadFeed(Feed headFeed) {
        headFeed.parent = this;
        headFeed.next = null;
        headFeed.previous = null;
        headFeed.depth = (byte) (depth + 1);
        this.headFeed = headFeed;

        if (folders.size() > 0) {
            this.headFeed.next =
                (Node) folders.firstElement();
        } else if (feeds.size() > 0) {
            this.headFeed.next =
                (Node) feeds.firstElement();
        }
        
        if (this.headFeed.next != null)
            this.headFeed.next.previous = this.headFeed;
        
        ((Folder)this.headFeed.parent).addRows(1);
    }
    
    /**
     * Refuses with false when this folder is at depth 2 or a sibling has exactly the same title;
     * that check is case sensitive while the sort ignores case, so "News" and "news" can both
     * exist.
     */
    public boolean addFolder(Folder folder) {
        
        // maximum of 2 levels deep
        if (depth == 2) {
            return false;
        }
        
        // folder titles must be unique
        Enumeration folderList = folders.elements();
        while (folderList.hasMoreElements()) {
            Folder existingFolder = (Folder)folderList.nextElement();
            if (existingFolder.displayName.equals(folder.displayName)) { 
                return false;                
            }
        }
        
        folder.parent = this;

        // folders are ordered by title alphabetically (case insensitive)
        int i = 0;
        // i ends after every folder whose lowercased title is less than or equal, so ties go
        // after; with apple and Cherry present, banana gives i 1.
        while ((i < folders.size()) && (folder.displayName.toLowerCase().compareTo(
            ((Folder) folders.elementAt(i)).displayName.toLowerCase()) >= 0)) {
            i ++;
        }
        
        // re-order the linked list
        folder.next = null;
        folder.previous = null;
        // With no subfolders yet, the new folder sits between the head feed and the first feed;
        // otherwise it goes before folders[i] or after folders[i-1], taking that neighbour's other
        // link.
        if (folders.size() == 0) {
            if (headFeed != null) {
                folder.previous = headFeed;
                folder.next = folder.previous.next;
            }
            else if (feeds.size() > 0) {
                folder.next = (Feed) feeds.firstElement();
                folder.previous = folder.next.previous;
            }
        }
        else if (folders.size() > 0) {
            if (i == 0) {
                folder.next = (Node) folders.elementAt(i);
                folder.previous = folder.next.previous;
            }
            else {
                folder.previous = (Node) folders.elementAt(i - 1);
                folder.next = folder.previous.next;
            }
        }
        // Neighbours are repointed only after the folder's own links are set, because those links
        // were read from the old adjacency.
        if (folder.previous != null)
            folder.previous.next = folder;
        if (folder.next != null)
            folder.next.previous = folder;
        
        if (i < folders.size()) {
            folders.insertElementAt(folder, i);
        }
        else {
            folders.addElement(folder);
        }
        
        ((Folder)folder.parent).addRows(1);
        // Depth is rewritten for the whole subtree, since the added folder may bring children
        // whose depth was set elsewhere; at depth 0 the new folder gets 1 and its children 2.
        updateDepth(depth + 1);
        return true;
    }
    
    private void updateDepth(int depth) {
        Enumeration children = getChildren().elements();
        while (children.hasMoreElements()) {
            Node child = (Node) children.nextElement();
            child.depth = (byte) depth;
            if (child instanceof Folder) {
                ((Folder)child).updateDepth(depth + 1);
            }
        }
    }
    
    /**
     * There is no depth limit or duplicate-title check here. The feed's unreadCount and one row are
     * added to this folder's totals.
     */
    public void addFeed(Feed feed) {
        feed.parent = this;
        feed.depth = (byte) (depth + 1);

        // feeds are sorted by title alphabetically (case insensitive)
        int i = 0;
        while ((i < feeds.size()) && (feed.displayName.toLowerCase().compareTo(
            ((Feed) feeds.elementAt(i)).displayName.toLowerCase()) >= 0)) {
            i ++;
        }
        
        // re-order the linked list
        feed.next = null;
        feed.previous = null;
        // Without feeds, the new feed follows the last subfolder, or else the head feed, taking
        // its next link; with feeds, the same before/after rule as addFolder applies.
        if (feeds.size() == 0) {
            if (folders.size() > 0) {
                feed.previous = (Folder) folders.lastElement(); 
                feed.next = feed.previous.next;
            }
            else if (headFeed != null) {
                feed.previous = headFeed;
                feed.next = feed.previous.next;
            }
        }
        else if (feeds.size() > 0) {
            if (i == 0) {
                feed.next = (Node) feeds.elementAt(i);
                feed.previous = feed.next.previous;
            }
            else {
                feed.previous = (Node) feeds.elementAt(i - 1);
                feed.next = feed.previous.next;
            }
        }
        if (feed.previous != null)
            feed.previous.next = feed;
        if (feed.next != null)
            feed.next.previous = feed;

        if (i < feeds.size()) {
            feeds.insertElementAt(feed, i);
        }
        else {
            feeds.addElement(feed);
        }

        addUnread(feed.unreadCount);
        addRows(1);
    }

    /**
     * Only mode flips; rowCount and the ancestors' counts are left as they are.
     */
    public void toggleState() {
        this.mode = (mode == 0 ? (byte) 1 : 0);
    }

    /**
     * mode 0 means collapsed and 1 means expanded.
     */
    public boolean isCollapsed() {
        return (mode == 0);
    }

    public boolean isExpanded() {
        return (mode == 1);
    }

    public Node getFirstChild() {
        if (headFeed != null) {
            return headFeed;
        }
        else if (!folders.isEmpty()) {
            return (Node) folders.firstElement();
        }
        else if (!feeds.isEmpty()) {
            return (Node) feeds.firstElement();
        }
        else {
            return null;
        }
    }

    public Node getLastChild() {
        // A folder holding only a head feed returns null here, though getFirstChild returns that
        // feed.
        if (!folders.isEmpty() && feeds.isEmpty()) {
            return (Node) folders.lastElement();
        }
        else if (!feeds.isEmpty()) {
            return (Node) feeds.lastElement();
        }
        else {
            return null;
        }
    }

    /**
     * With recursive set, a collapsed folder returns false without searching. The head feed is
     * never compared.
     */
    public boolean containsNode(Node target, boolean recursive) {
        if (recursive && (mode == 0)) {
            return false;
        }

        Enumeration folderList = folders.elements();
        while (folderList.hasMoreElements()) {
            Folder folder = (Folder) folderList.nextElement();
            if (folder.equals(target)) {
                return true;
            }
            else if (folder.containsNode(target, recursive)) {
                return true;
            }
        }

        Enumeration feedList = feeds.elements();
        while (feedList.hasMoreElements()) {
            Object feed = feedList.nextElement();
            if (feed.equals(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a 1-based row, where each folder occupies one row plus its rowCount. With head
     * feed, folder (rowCount 2), feed, the rows are 1, 2 and 5. A null or absent target returns
     * the total, here 5.
     */
    public int indexOf(Node target) {
        int index = 0;
        Enumeration children = getChildren().elements();
        while (children.hasMoreElements()) {
            Node child = (Node) children.nextElement();
            if (target != null) {
                if (child.equals(target)) {
                    return (index + 1);
                }
            }
            // A folder's own rows shift everything after it, so the skip is 1 plus its rowCount.
            index += 1 + ((child instanceof Folder) ? ((Folder) child).rowCount : 0);
        }
        return index;
    }

    /**
     * A collapsed folder (mode 0) ignores the change and stops propagation. Otherwise the count is
     * applied and passed up to the parent.
     */
    public void addRows(int rows) {
        if (mode == 0) {
            return;
        }
        rowCount += rows;
        // The root has no parent, so propagation ends there; a collapsed ancestor ends it earlier.
        if (hasParent()) {
            ((Folder) parent).addRows(rows);
        }
    }
}
