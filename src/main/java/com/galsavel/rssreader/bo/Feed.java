package com.galsavel.rssreader.bo;

import javax.microedition.lcdui.Image;

public class Feed extends Node {

    public boolean enabled = true;
    public byte state = 0;
    public long lastUpdated = 0;
    public int unread = 0;

    public Feed(String link, String title) {
        this.name = link;
        this.displayName = title;
    }

    /**
     * In the root folder the icon reflects state, then weight: state 0 gives the default icon and
     * weight 0 the unread icon. Elsewhere it shows whether a cached copy exists under the feed's
     * link.
     */
    public Image getIcon() {
        // the icon depends on whether the tree view shows the root folder
        if (context.feedTree.currentFolder.equals(context.rootFolder)) {
            if (state == 0) {
                return context.getUrImage();
            } else if (weight == 0) {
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
