package com.galsavel.rssreader.bo;

import javax.microedition.lcdui.Image;

public class Feed extends Node {

    public boolean enabled = true;
    public byte itemCount = 0;
    public long lastItemId = 0;
    public int stateRecordId = 0;

    public Feed(String link, String title) {
        this.name = link;
        this.displayName = title;
    }

    /**
     * In the root folder the icon reflects itemCount, then unreadCount: itemCount 0 gives the
     * default icon and unreadCount 0 the read icon. Elsewhere it shows whether a cached copy exists
     * under the feed's link.
     */
    public Image getIcon() {
        // the icon depends on whether the tree view shows the root folder
        if (context.feedTree.currentFolder.equals(context.rootFolder)) {
            if (itemCount == 0) {
                return context.getUrImage();
            } else if (unreadCount == 0) {
                return context.getRfImage();
            } else {
                return context.getUrfImage();
            }
        } else {
            if (context.feeds.get(name) != null) {
                return context.getChkImage();
            } else {
                return context.getUchkImage();
            }
        }
    }
}
