/*
 * Holds a menu entry's label, kind and on-screen box; placeMenu puts a submenu beside the entry
 * and lays out the submenu's entries in rows of MenuList.itemHeight.
 */
package com.galsavel.rssreader.ui;

import com.galsavel.rssreader.AppState;

public class MenuItem {
    public String label = null;
    public MenuList menu = null;
    public short left;
    public short top;
    public short width;
    public short height;
    public byte kind = -1;

    private static AppState app = AppState.getInstance();

    public MenuItem(String label, byte kind) {
        this.label = label;
        this.kind = kind;
    }

    public void placeMenu(MenuList menu) {
        this.menu = menu;
        int x;
        // Room from the item's right edge, overlapped by 3 pixels, to 7 pixels short of the screen
        // edge. Example: canvasWidth 176, left 10 and width 80 give 82, so a 90-wide menu moves to
        // x 79.
        int menuSpaceWidth = app.canvas.canvasWidth - 7 - (this.left + this.width - 3);
        if (menu.width <= menuSpaceWidth)
            x = this.left + this.width - 3;
        else
            x = app.canvas.canvasWidth - 7 - menu.width;
        menu.x = (short) x;
        // Centred vertically on this item.
        menu.y = (short) (this.top + this.height / 2 - menu.height / 2);
        menu.contentY = (short) (menu.y + 2);
        for (int i = 0; i < menu.items.length; i++) {
            menu.items[i].left = (short) (menu.x + 2);
            menu.items[i].top = (short) (menu.contentY + i * MenuList.itemHeight);
            menu.items[i].width = (short) (menu.width - 8);
            menu.items[i].height = (short) (MenuList.itemHeight - 1);
        }
    }
}
