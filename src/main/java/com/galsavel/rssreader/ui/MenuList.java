/*
 * Holds a vertical, framed menu of items for an application canvas and handles its drawing and key
 * navigation. setItems sizes the box and resets the selection; paint draws the rows using that
 * size; and handleKey moves the selection, opens submenus, runs commands or closes the menu
 * through the shared AppState. The selected item is always items[selIndex + scrollOffset].
 */
package com.galsavel.rssreader.ui;

import com.galsavel.rssreader.AppState;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MenuList {
	public MenuItem items[] = null;

	byte selIndex;

	byte itemCount;

	byte scrollOffset;

	short x, y;

	short width, height;

	byte alignment = 1; // 1: left, 2: centred, otherwise right

	/**
	 * Static and shared by every instance: the font height plus 2, reset by each constructor.
	 */
	static short itemHeight;

	public boolean popup;

	public boolean repaint;

	short contentY;

	private static AppState app;

	public MenuList() {
		app = AppState.getInstance();
		itemHeight = (short) (2 + app.textFont.getHeight());
	}

	/**
	 * Needs setItems to have run first, since items starts as null.
	 */
	public MenuItem getSelected() {
		return items[selIndex + scrollOffset];
	}

	/**
	 * x and y are set before setItems because setItems derives contentY from y.
	 */
	public void showAt(MenuItem[] menuItems, short px, short py) {
		y = py;
		x = px;
		setItems(menuItems);
	}

	public void setItems(MenuItem[] menuItems) {
		items = menuItems;
		itemCount = (byte) items.length;
		// The 4 pixels add padding; for example, with itemHeight 16 and 5 items, the height is 84.
		height = (short) (itemCount * itemHeight + 4);
		if (popup) {
			width = 138;
		} else {
			width = (short) (maxItemWidth() + 10);
			// Wide menus shrink by a tenth using integer division, so a width of 120 becomes 108.
			if (width > 100)
				width -= width / 10;
		}
		contentY = (short) (y + 2);
		selIndex = 0;
		scrollOffset = 0;

		// Only popup items are given a screen rectangle, one row each, inside the box.
		if (popup) {
			for (int i = 0; i < items.length; i++) {
				items[i].left = (short) (x + 2);
				items[i].top = (short) (contentY + (i * itemHeight));
				items[i].width = (short) (width - 8);
				items[i].height = (short)(itemHeight - 1);
			}
		}
	}

	private int maxItemWidth() {
		int maxStrWidth = 0;
		for (int i = 0; i < items.length; i++) {
			maxStrWidth = Math.max(maxStrWidth, app.textFont
					.stringWidth(items[i].label));
		}
		return maxStrWidth;
	}

	public void paint(Graphics g) {
		// The repaint flag is passed to drawFrame only once and then cleared.
		app.drawFrame(g, x, y, width, height + 3, app.boxColor, repaint);
		repaint = false;

		g.setFont(app.textFont);
		for (int i = 0; i < itemCount; ++i) {
			// Determine text alignment
			final int textX;
			// Determine text x
			if (alignment == 1) {
				textX = x + 4;
			} else if (alignment == 2) {
				textX = (width - app.textFont.stringWidth(items[scrollOffset
						+ i].label)) / 2;
			} else {
				// Else align text to the right
				textX = (width - 6 - app.textFont.stringWidth(items[scrollOffset
						+ i].label));
			}

			// Highlight the selected item
			if (i == selIndex) {
				g.setColor(app.selectionBorderColor);
				g.drawRect(x + 3, contentY + (i * itemHeight) + 1, width - 10,
						itemHeight - 3);
				g.setColor(app.selectionColor);
				g.fillRect(x + 2, contentY + (i * itemHeight), width - 9,
						itemHeight - 2);
			}

			// Draw item label
			g.setColor(i == selIndex ? app.selectedTextColor : app.textColor);
			g.drawString(items[scrollOffset + i].label, textX, contentY
					+ (i * itemHeight) + 2, Graphics.LEFT | Graphics.TOP);

			// The submenu arrow ends 4 px inside the selection box's right edge.
			if (items[scrollOffset + i].menu != null) {
				// Centres a 6-pixel arrow in the row; with itemHeight 16 the offset is (16-6)/2 =
				// 5.
				app.canvas.drawArrow(g, x + width - 14, contentY + (i * itemHeight)
						+ ((itemHeight - 6) / 2),
						2);
			}
		}
	}

	public void handleKey(int keyCode) {
		switch (keyCode) {
		case Canvas.UP: // previous item
			if (selIndex > 0) {
				selIndex--;
			} else if (scrollOffset > 0) {
				scrollOffset--;
			} else {
				// Pressing UP on the first row wraps round to the last item.
				selIndex = (byte) (itemCount - 1);
				scrollOffset = (byte) (items.length - itemCount);
			}
			break;
		case Canvas.DOWN: // next item
			if (selIndex < itemCount - 1) {
				selIndex++;
			} else if (selIndex + scrollOffset + 1 < items.length) {
				scrollOffset++;
			} else {
				// Pressing DOWN on the last item wraps round to the first.
				selIndex = 0;
				scrollOffset = 0;
			}
			break;
		case Canvas.RIGHT: // open submenu
			if (items[selIndex + scrollOffset].menu != null) {
				openMenu(items[selIndex + scrollOffset].menu);
			}
			break;
		case Canvas.FIRE: // select item
			app.commandListener.executeCommand(items[selIndex + scrollOffset]);
			break;
		case Canvas.LEFT: // back
			if (popup) {
				app.canvas.keyPressed(app.canvas.rightKeyCode);
			} else {
				app.canvas.subMenu = null;
				app.canvas.toggleSubMenu(false);
			}
			// Returns here, so LEFT skips the refresh below, while any other key code, even one
			// that is not handled, refreshes the canvas.
			return;
		}
		app.canvas.refresh();
	}

	public void openMenu(MenuList submenu) {
		// Every open starts at the top item and forces a full frame repaint.
		submenu.scrollOffset = 0;
		submenu.selIndex = 0;
		app.canvas.subMenu = submenu;
		app.canvas.subMenu.repaint = true;
		app.canvas.toggleSubMenu(true);
	}
}
