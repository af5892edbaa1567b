package com.galsavel.rssreader.bo;

import com.galsavel.rssreader.AppState;

public class Setting {

    public String feedName;
    public String link;
    public boolean checked = true;
    public String title = "";
    public String text = "";
    public String url = "";
    public boolean hasImage = false;
    public boolean bookmarked;
    public Feed parent;
    private static AppState context;
    public int index = 0;
    public short left;
    public short top;
    public short width;
    public short height;

    /**
     * Every construction reassigns the shared static context from the singleton.
     */
    public Setting() {
        context = AppState.getInstance();
    }

    public boolean getChecked() {
        return checked;
    }

    /**
     * Checking subtracts 1 from the parent feed's unreadCount and unchecking adds 1. The change
     * propagates up the tree, so parent must be set.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        parent.addUnread(checked ? -1 : 1);
    }

}
