/*
 * Draws a folder-and-feed tree as indented rows under the canvas header, moves a selection through
 * it with the game keys, and reads and writes the tree as delimited text. Row-order walks go
 * through advance and moveToward, which find the next and previous node in depth-first order
 * within currentFolder, optionally skipping the children of folders that are not expanded. Both
 * leave their answer in the shared nextItem field, so callers read it right after each call.
 * update must run before paint so that layout, visibleRows and position are current. Tree edits
 * set modified, which the next update turns into a fresh position and row count.
 */
package com.galsavel.rssreader.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.galsavel.rssreader.AppState;
import com.galsavel.rssreader.bo.Feed;
import com.galsavel.rssreader.bo.Folder;
import com.galsavel.rssreader.bo.Node;

/**
 * Tree of folders and feeds with keyboard navigation and a scroll bar.
 */
public class FeedTreeView extends ListRenderer {

    /**
     * The folder whose children are the rows. advance, findNode and the row counts all work
     * relative to it, so loadTree, serialize and removeNode swap it briefly and put it back.
     */
    public Folder currentFolder = null;
    /**
     * Scratch result of resolveTarget and descendTarget, read by advance and moveToward.
     */
    private Node target;
    /**
     * drawRows and paint call methods on it, so it is expected to hold a node whenever
     * currentFolder has children.
     */
    public Node selected;
    /**
     * Top full row of the window; indexOf and countVisible count rows from here.
     */
    private Node firstVisible;
    private Node lastDrawn;
    /**
     * Output slot of advance, moveToward and the loops built on them, set to null after a call
     * that returns false. The next call overwrites it, so it must be read at once.
     */
    private Node nextItem;
    public byte rowHeight;
    /**
     * Whole rows that fit in viewHeight. A partial row below them is still drawn.
     */
    public byte visibleRows;
    /**
     * Drawing cursor for the row being painted; rowY is advanced by rowHeight before each row.
     */
    private short rowX;
    private short rowY = screenY;
    private byte rowsDrawn;
    /**
     * Set to 1 once resolveTarget climbs out of a last child, so the climb never re-enters a
     * folder; advance resets it to 0.
     */
    private byte ascending;
    /**
     * 1 only on the first step of descendTarget, which then looks for a predecessor; 0 means
     * follow last children downward.
     */
    private byte seekMode;
    /**
     * When true, update resets the window and the selection to currentFolder's first child.
     */
    public boolean needsRebuild = true;
    /**
     * Set by tree edits; update then recomputes position and the row count and clears it.
     */
    public boolean modified;
    /**
     * 1 aligns the rows to the top edge. 2 shifts the grid up by alignToRow so the last full row
     * meets the bottom edge.
     */
    public byte scrollPhase = 1;
    /**
     * 1-based row number of selected in the whole list. Moves adjust it by one, and scrollOffset
     * derives the thumb from it.
     */
    public short position = 1;
    /**
     * A single slot: a second pushFolder before popFolder overwrites the first saved folder.
     */
    private Folder savedFolder;
    /**
     * onKey sets it; activate clears it on the guest path so the command bar is left as it is
     * after that key.
     */
    private boolean keyPressed;

    /**
     * Forces a reset when asked, when the first folder arrives, or when the folder changes.
     * Setting the same folder again keeps the selection and the scroll.
     */
    public void setFolder(Folder folder, boolean force) {
        if (force) {
            needsRebuild = true;
        } else if (currentFolder == null && folder != null) {
            needsRebuild = true;
        } else if (!currentFolder.equals(folder)) {
            needsRebuild = true;
        }
        currentFolder = folder;
    }

    /**
     * Brings state and layout up to date before painting: reset on needsRebuild, recount after
     * edits, take the body rectangle from the canvas, then fix the window if the screen changed or
     * shrank.
     */
    public void update() {
        if (currentFolder == null || currentFolder.isLeaf()) return;
        if (needsRebuild) {
            Node first = currentFolder.getFirstChild();
            firstVisible = first;
            selected = first;
            target = first;
            scrollState = 6;
            thumbY = 0;
            thumbHeight = 0;
            needsRebuild = false;
        }
        if (modified) {
            // After an edit in the root folder that leaves the selection outside the window
            // (indexOf gives 0, also for null), the window restarts at the selection, or at the
            // first child when nothing is selected.
            if (currentFolder.equals(app.rootFolder) && indexOf(selected, true) == 0) {
                if (selected == null) {
                    Node first = currentFolder.getFirstChild();
                    firstVisible = first;
                    selected = first;
                    target = first;
                } else {
                    firstVisible = selected;
                    target = selected;
                }
                scrollState = 6;
                thumbY = 0;
                thumbHeight = 0;
            }
            // position is the selected row's 1-based number in the whole list. The first child of
            // currentFolder gives rowIndexOf 0, so position 1.
            position = (short) (rowIndexOf(selected, false, false, true) + 1);
            // rowCount of currentFolder serves below as the total row count for the scroll bar.
            currentFolder.rowCount = (short) currentFolder.indexOf(null);
            // scrollState 0 means the scroll is settled. -1 forces paint to recompute the scroll
            // thumb.
            if (scrollState == 0) scrollState = -1;
            modified = false;
        }
        // The new body height is compared with the previous viewHeight, so this must happen before
        // viewHeight is overwritten below.
        boolean shrunk = false;
        if (app.canvas.bodyHeight < viewHeight) shrunk = true;

        screenX = app.canvas.reservedWidth;
        screenY = app.canvas.headerHeight;
        viewHeight = app.canvas.bodyHeight;
        viewWidth = (short) (app.canvas.bodyWidth - 6);

        if (app.canvas.screenId == 0) {
            screenY++;
            viewHeight--;
        }
        rowHeight = 18;
        // Example: a viewHeight of 200 gives 11 rows of 18 pixels, with 2 pixels left over for the
        // partial row.
        visibleRows = (byte) (viewHeight / rowHeight);
        // The title shows myFeedsLabel for the root folder and popularFeedsLabel for any other
        // folder.
        app.canvas.titleText = (app.feedTree.currentFolder != null
                && app.feedTree.currentFolder.equals(app.rootFolder)) ? app.myFeedsLabel : app.popularFeedsLabel;

        computeLayout();
        if (app.canvas.changingScreen) scrollState = -1;
        // On a screen change, or when the body shrank, a selection outside the window becomes the
        // top row and the thumb is recomputed.
        if ((app.canvas.changingScreen || shrunk) && indexOf(selected, true) == 0) {
            firstVisible = selected;
            scrollPhase = 1;
            scrollState = -1;
        }
    }

    /**
     * Chooses the row alignment, draws the rows, sets the counter and the scroll bar, and then
     * marks the scroll as settled by zeroing scrollState.
     */
    public void paint(Graphics g) {
        if (currentFolder == null || currentFolder.isLeaf()) return;
        // After scrolling down (state 1) with the selection on the bottom row the grid aligns to
        // the bottom. After scrolling up (state 6) with it on the top row, the grid aligns to the
        // top.
        if (scrollState == 1 && indexOf(selected, true) == visibleRows) scrollPhase = 2;
        else if (scrollState == 6 && indexOf(selected, true) == 1) scrollPhase = 1;

        rowsDrawn = 0;
        // drawRows adds rowHeight before each row, so starting one row up puts the first row at
        // screenY + 2.
        rowY = (short) (screenY - rowHeight + 2);
        rowY -= (scrollPhase == 2) ? alignToRow(rowY) : 0;

        drawRows(g);

        // In the root folder the counter shows the selected node's unread count; in defaultFolder
        // it is cleared. Any other folder leaves it as it is.
        if (currentFolder.equals(app.rootFolder))
            app.canvas.setCounter(selected.unreadCount + " " + app.unreadLabel,
                    2, false);
        else if (currentFolder.equals(app.defaultFolder)) app.canvas.setCounter("",
                2, false);
        paintScrollBar(g, false);
        scrollState = 0;
    }

    private int alignToRow(int y) {
        // Returns how far the row grid overshoots the last full-row origin. Example with screenY
        // 20, viewHeight 200 and rowHeight 18: the limit is 204, y steps 4, 22, … 202, 220, and the
        // result is 16.
        do y += rowHeight; while (y <= screenY + viewHeight + 2 - rowHeight);
        return y - (screenY + viewHeight + 2 - rowHeight);
    }

    /**
     * Draws rows from firstVisible and stores each node's label box on the node. It stops when
     * advance runs out or when one row past the window has been drawn.
     */
    private void drawRows(Graphics g) {
        if (firstVisible == null) return;
        boolean truncated = false;
        Node current = firstVisible;
        // The row before firstVisible, if there is one, is drawn one step higher, partly above the
        // body. This is skipped only in bottom alignment when that row is currentFolder's first
        // child.
        if (moveToward(firstVisible, true) && ((nextItem.equals(currentFolder.getFirstChild()) == false) || scrollPhase == 1)) {
            current = nextItem;
            rowY -= rowHeight;
            truncated = true;
        }
        // Bottom alignment has shifted the grid up, so one more earlier row is taken to keep the
        // top filled.
        if (scrollPhase == 2 && moveToward(current, true)) current = nextItem;
        g.setFont(app.textFont);
        nextItem = current;
        // The limit of visibleRows + 1 lets a partial row show at the bottom, plus one more when
        // an extra row was started above the top.
        do {
            current = nextItem;
            // Indent of 15 pixels per level. Example: depth 2 starts at x 5 and depth 3 at x 20.
            rowX = (short) (5 + (current.depth - 2) * 15);
            rowY += rowHeight;
            // Nested rows, apart from the list's first row, get a connector up to their parent,
            // plus a line down when a later sibling follows.
            if (!current.equals(currentFolder.getFirstChild())
                    && !current.parent.equals(currentFolder)) {
                g.drawImage(app.getVhdImage(), rowX + 1, rowY - 2,
                        Graphics.TOP | Graphics.LEFT); // connector to the parent
                if (!((Folder) current.parent).getLastChild().equals(current)) {
                    for (int dy = 0; dy <= 2; dy += 2) {
                        // line on to the next sibling
                        g.drawImage(app.lineImage(), rowX + 1,
                                rowY + 8 + dy, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            // For each ancestor above this row's parent that still has later siblings, a vertical
            // line is drawn in that ancestor's column, 15 pixels further left per level, so the
            // tree lines run through this row.
            if (current.parent.parent != null) {
                Node ancestor = current.parent;
                for (int level = ancestor.depth, step = 1; level > 1; level--, step++) {
                    if (!((Folder) ancestor.parent).getLastChild().equals(
                            ancestor)) {
                        // ancestor's line on to its next sibling
                        for (int dy = 0; dy <= 2; dy += 2) {
                            g.drawImage(app.lineImage(), rowX - 15
                                            * step + 1, rowY - 2 + dy, Graphics.TOP
                                            | Graphics.LEFT);
                        }
                        for (int dy = 0; dy <= 4; dy += 4) {
                            g.drawImage(app.lineImage(), rowX - 15
                                            * step + 1, rowY + 6 + dy, Graphics.TOP
                                            | Graphics.LEFT);
                        }
                    }
                    ancestor = ancestor.parent;
                }
            }

            rowsDrawn++;
            // A folder gets its folder icon, and, when it has children, a second image chosen by
            // mode: mode 0 gives getPImage, any other mode getMImage.
            if (current instanceof Folder) {
                g.drawImage(app.getFImage(), rowX + 13,
                        rowY, Graphics.TOP | Graphics.LEFT);
                if (!((Folder) current).isLeaf())
                    g.drawImage((((Folder) current).mode == 0) ? app
                                    .getPImage()
                                    : app.getMImage(), rowX + 12, rowY + 8,
                            Graphics.TOP | Graphics.LEFT);
            } else {
                Feed feed = ((Feed) current);
                // currentFolder's head feed is drawn with markIcon, 2 pixels higher, instead of
                // its own icon.
                if (feed.equals(currentFolder.headFeed)) {
                    g.drawImage(app.markIcon(), rowX + 13,
                            rowY - 2, Graphics.TOP | Graphics.LEFT);
                } else g.drawImage(feed.getIcon(), rowX + 13, rowY,
                        Graphics.TOP | Graphics.LEFT);
            }
            String name = current.getTitle();
            int textWidth = g.getFont().stringWidth(name);
            // When the scroll bar is shown (more rows than fit), labels must end before scrollBarX.
            int labelRight = currentFolder.rowCount > visibleRows ? scrollBarX - 2
                    : app.canvas.bodyWidth - 1;
            // Example: rowX 20, text 100 and labelRight 150 give 20 + 31 + 103 = 154, which is
            // past 150, so the width is cut to 150 − 51 = 99.
            int labelWidth = (rowX + 31 + textWidth + 3 <= labelRight) ? textWidth + 3
                    : labelRight - (rowX + 31);
            // The node's left, top, width and height hold the label box. The selection box and the
            // popup reuse them.
            current.left = (short) (rowX + 12);
            current.top = (short) (rowY - 2);
            current.width = (short) (20 + labelWidth);
            current.height = (short) (rowHeight - 1);
            if (selected.equals(current)) {
                // A cut-off selected label gets its full name in a popup over the box; onKey hides
                // the popup on the next key.
                if (rowX + 31 + textWidth + 3 > labelRight) {
                    app.canvas.showPopup(current.left + 18, current.top,
                            current.width - 19, current.height - 1, name,
                            g.getFont(), app.selectedTextColor, -99);
                }
                g.setColor(app.selectionBorderColor);
                g.drawRect(current.left + 19, current.top + 1,
                        current.width - 20, current.height - 2);
                g.setColor(app.selectionFillColor);
                g.fillRect(current.left + 18, current.top,
                        current.width - 19, current.height - 1);
            }
            if (current instanceof Feed && !((Feed) current).enabled) {
                // A disabled feed is drawn in red even when it is selected.
                g.setColor(0xff0000);
            } else {
                g.setColor(selected.equals(current) ? app.selectedTextColor : app.textColor);
            }
            g.drawString(name, current.left + 21, current.top + 1
                            + (rowHeight - g.getFont().getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
            // The selection's right edge is drawn after the text so the fill and the label cannot
            // cover it.
            if (selected.equals(current)) {
                g.setColor(app.selectionBorderColor);
                g.drawLine(current.left + current.width - 1, current.top - 1
                                + 2, current.left + current.width - 1, current.top
                                + current.height - 1);
            }
        } while (advance(current, true)
                && rowsDrawn < visibleRows + 1 + (truncated ? 1 : 0));
        lastDrawn = current;
    }

    /**
     * Moves into a folder's first child only when visible is false or isExpanded() is true, and
     * only before any climb. Once ascending is set, folders met on the way up are not re-entered.
     */
    private void resolveTarget(Node n, boolean visible) {
        // For a last child: descend into it if allowed, otherwise climb to the parent and retry
        // there. At a last child of currentFolder the climb returns without changing target, which
        // advance reads as the end.
        if (((Folder) n.parent).getLastChild().equals(n)) {
            if (n instanceof Folder
                    && (!visible || ((Folder) n).isExpanded())
                    && !((Folder) n).isLeaf()
                    && (ascending == 0)) {
                target = ((Folder) n).getFirstChild();
                return;
            }
            ascending = 1;
            if (n.parent.equals(currentFolder)
                    && ((Folder) n.parent).getLastChild().equals(n)) {
                return;
            }
            resolveTarget(n.parent, visible);
        } else if (n instanceof Folder
                && (!visible || ((Folder) n).isExpanded())
                && !((Folder) n).isLeaf()
                && (ascending == 0)) {
            target = ((Folder) n).getFirstChild();
        } else {
            // Not a last child and no descent, so the answer is the next sibling.
            target = n.next;
        }
    }

    /**
     * Finds the node before n in row order. With seekMode 1, a first child's predecessor is its
     * parent. Otherwise the method moves to n.previous with seekMode 0 and follows last children
     * down through open folders. At currentFolder's first child, target is left unchanged.
     */
    private void descendTarget(Node n, boolean visible) {
        if (seekMode == 0) {
            if (n instanceof Folder) {
                if ((!visible || ((Folder) n).isExpanded())
                        && !((Folder) n).isLeaf()) {
                    descendTarget(((Folder) n).getLastChild(), visible);
                } else target = n;
            } else target = n;
        } else {
            if (((Folder) n.parent).getFirstChild().equals(n)
                    && !n.parent.equals(currentFolder)) {
                target = n.parent;
                return;
            }
            seekMode = 0;
            if (n.parent.equals(currentFolder)
                    && ((Folder) n.parent).getFirstChild().equals(n)) {
                return;
            }
            descendTarget(n.previous, visible);
        }
    }

    /**
     * True when n is among the visibleRows rows counted from firstVisible.
     */
    private boolean isVisible(Node n) {
        if (indexOf(n, true) != 0) return true;
        return false;
    }

    /**
     * Gives the node after n within currentFolder; visible true skips the children of folders that
     * are not expanded. Example: root R holds expanded folder A, with only child a1, and then B.
     * From a1 the climb reaches A, which is not last, so nextItem is B.
     */
    private boolean advance(Node n, boolean visible) {
        if (n.equals(currentFolder)) {
            if (currentFolder.isLeaf()) {
                nextItem = null;
                return false;
            }
            nextItem = currentFolder.getFirstChild();
            return true;
        }
        ascending = 0;
        target = n;
        resolveTarget(n, visible);
        // target still equals n only when the climb ended at currentFolder's last child. Since n
        // is then its parent's last child, this check reports the end.
        if (((Folder) target.parent).getLastChild().equals(n)) {
            nextItem = null;
            return false;
        }
        nextItem = target;
        return true;
    }

    private boolean moveToward(Node n, boolean visible) {
        seekMode = 1;
        target = n;
        descendTarget(n, visible);
        // descendTarget leaves target at n only for currentFolder's first child, which has no
        // predecessor.
        if (target.equals(n)) {
            nextItem = null;
            return false;
        }
        nextItem = target;
        return true;
    }

    /**
     * Counts rows from start, stopping at visibleRows. A smaller result means the list ends inside
     * the window; paintScrollBar relies on this.
     */
    private int countVisible(Node start) {
        Node n = start;
        int count = 0;
        nextItem = n;
        do {
            n = nextItem;
            if (++count == visibleRows) return count;
        } while (advance(n, true));
        return count;
    }

    public void onKeyReleased(int gameAction) {
    }

    /**
     * Gives the 1-based row of n in the window, or 0. With visible true the window is the
     * visibleRows rows from firstVisible. With false it also covers the row above firstVisible and
     * one row below, as drawRows draws them. Example: with 11 rows from firstVisible, the third
     * row after it gives 4.
     */
    public int indexOf(Node n, boolean visible) {
        if (n == null || currentFolder.isLeaf()) return 0;
        Node node = firstVisible;
        int rows = visibleRows;
        if (!visible) {
            if (moveToward(firstVisible, true)) {
                node = nextItem;
                rows++;
            }
            rows++;
        }
        int index = 0;
        nextItem = node;
        do {
            node = nextItem;
            index++;
            if (node.equals(n)) return index;
        } while (index < rows && advance(node, true));
        return 0;
    }

    /**
     * Hides any label popup, then moves or toggles. In defaultFolder it then resets the command
     * bar for the new selection, and it always repaints.
     */
    public void onKey(int gameAction) {
        if (currentFolder == null || currentFolder.isLeaf()) return;
        app.canvas.hidePopup();
        keyPressed = true;
        switch (gameAction) {
            // A collapsed folder opens in place, an open folder steps down to the next row, and a
            // feed acts as FIRE.
            case Canvas.RIGHT:
                if (selected instanceof Folder) {
                    Folder folder = ((Folder) selected);
                    if (folder.isCollapsed()) {
                        folder.toggleState();
                        // On expanding, the toggle comes first and the folder's indexOf(null)
                        // count is added; collapsing subtracts rowCount before toggling. activate
                        // uses the same order.
                        folder.addRows(folder.indexOf(null));
                        scrollState = -1;
                        // If the selection sat on the bottom row, the window scrolls by one row so
                        // the new children start to show.
                        if (indexOf(selected, true) == visibleRows
                                && advance(firstVisible, true)) {
                            firstVisible = nextItem;
                            scrollState = 1;
                        }
                    } else {
                        // The window moves before the selection so the step down stays in view.
                        if (indexOf(selected, true) == visibleRows
                                && advance(firstVisible, true)) {
                            firstVisible = nextItem;
                            scrollState = 1;
                        }
                        if (advance(selected, true)) {
                            position++;
                            selected = nextItem;
                        }
                    }
                } else activate();
                break;
            case Canvas.LEFT:
                // An open folder collapses. Otherwise a nested selection jumps to its parent; if
                // the parent is outside the window, it becomes the top row.
                if (selected instanceof Folder
                        && ((Folder) selected).isExpanded()) {
                    Folder folder = ((Folder) selected);
                    folder.addRows(-(folder.rowCount));
                    folder.toggleState();
                    scrollState = -1;
                } else if (!selected.parent.equals(currentFolder)) {
                    // position is reduced by the parent's indexOf value for the old selection,
                    // before selected changes.
                    position -= ((Folder) selected.parent).indexOf(selected);
                    if (!isVisible(selected.parent)) {
                        selected = selected.parent;
                        firstVisible = selected;
                        scrollState = 6;
                    } else selected = selected.parent;
                }
                break;
            case Canvas.UP:
                moveUp();
                break;
            case Canvas.DOWN:
                moveDown();
                break;
            case Canvas.FIRE:
                activate();
                break;
            default:
                break;
        }
        // A false value means activate showed the guest notice, so the commands are left alone.
        if (keyPressed) {
            if (currentFolder.equals(app.defaultFolder)) {
                // A feed already in app.feeds gets no add command. A folder gets the expand
                // command for mode 0 and the collapse command otherwise.
                app.canvas.setCommands(app.feedTree.selected instanceof Feed ? (app.feeds
                                .get(selected.name) != null ? null : app.addCommand)
                                : (((Folder) selected).mode == 0 ? app.expandCommand
                                        : app.collapseCommand), app.backCommand);
            }
        }
        app.canvas.refresh();
    }

    /**
     * Selects the next row. If that row falls below the window, the window scrolls by one and
     * scrollState 1 tells paint to align to the bottom. At the last row it returns false and
     * changes nothing.
     */
    protected boolean moveDown() {
        if (advance(selected, true)) {
            selected = nextItem;
            if (!isVisible(selected) && advance(firstVisible, true)) {
                firstVisible = nextItem;
                scrollState = 1;
            }
            // Clearing the cached items makes openFeed reload them for the newly selected feed.
            app.itemList.items = null;
            position++;
            return true;
        }
        return false;
    }

    /**
     * Mirror of moveDown: the window scrolls up by one and scrollState 6 tells paint to align to
     * the top.
     */
    protected boolean moveUp() {
        if (moveToward(selected, true)) {
            selected = nextItem;
            if (!isVisible(selected) && moveToward(firstVisible, true)) {
                firstVisible = nextItem;
                scrollState = 6;
            }
            app.itemList.items = null;
            position--;
            return true;
        }
        return false;
    }

    /**
     * Toggles a folder, opens a feed in the root folder, or offers to add a catalog feed not yet
     * in app.feeds. Adding shows the guest notice while syncState still equals initialSyncState. A
     * catalog feed that is already added does nothing.
     */
    public void activate() {
        if (selected instanceof Folder) {
            Folder folder = ((Folder) selected);
            if (folder.isCollapsed()) {
                folder.toggleState();
                folder.addRows(folder.indexOf(null));
            } else {
                folder.addRows(-(folder.rowCount));
                folder.toggleState();
            }
            // After expanding with the selection on the bottom row, the window scrolls one row.
            if (!folder.isCollapsed() && indexOf(selected, true) == visibleRows && advance(firstVisible, true)) {
                firstVisible = nextItem;
            }
        } else if (currentFolder.equals(app.rootFolder)) {
            this.openFeed();
        } else {
            if (app.feeds.get(selected.name) == null) {
                if (app.syncState.equals(app.initialSyncState())) {
                    app.commandListener.showGuestNotAllowed();
                    keyPressed = false;
                } else app.screens.showEditFeedForm();
            }
        }
    }

    /**
     * A feed with no items only gets an alert. Otherwise items are loaded only when
     * app.itemList.items is null, which moveUp and moveDown force by clearing it. Reopening the
     * same feed therefore reuses the loaded list.
     */
    public void openFeed() {
        if (((Feed) selected).itemCount == 0) {
            app.lastCommand = 1;
            app.canvas.showAlert(app.noArticlesMsg, false, AlertType.CONFIRMATION, true);
        } else {
            app.canvas.splitView = false;
            if (app.itemList.items == null) {
                app.canvas.animState = 6;
                app.canvas.setTransition(true, true);
                // The favorites feed is read through loadFavorites; any other feed is read by its
                // name.
                if (selected.name.equals(app.favoritesFeedName)) {
                    app.itemList.setItems(app.store.loadFavorites(), 0);
                } else {
                    app.itemList.setItems(app.store.readItems(selected.name),
                            0);
                }
                app.canvas.setTransition(false, false);
                app.canvas.setCommands(app.optionsCommand, app.backCommand);
                app.canvas.showScreen(app.itemList, true);
            } else {
                app.canvas.setCommands(app.optionsCommand, app.backCommand);
                app.canvas.showScreen(app.itemList, false);
            }
        }
    }

    /**
     * Parses text written by serialize into a new root and returns it without installing it.
     * currentFolder is swapped to that root during the parse so findNode("root" or "0") attaches
     * top-level nodes to it.
     */
    public Folder loadTree(String tree, char mode) {
        Folder lastFolder = currentFolder;
        currentFolder = new Folder("root", "root");
        currentFolder.mode = 1;
        // Three levels of splitting: ";;" for groups, "```" for lines and "^" for fields.
        Vector groups = AppState.split(tree, ";;", false);
        Enumeration root = groups.elements();
        while (root.hasMoreElements()) {
            String units = (String) root.nextElement();
            Vector lines = AppState.split(units, "```", false);
            Enumeration entries = lines.elements();
            while (entries.hasMoreElements()) {
                String node = (String) entries.nextElement();
                Vector fields = AppState.split(node, "^", false);
                parseLine(fields, mode);
            }
        }
        Folder loadedFolder = currentFolder;
        currentFolder = lastFolder;
        return loadedFolder;
    }

    // The last field of a line marks its type: "#" folder, "$" feed
    private void parseLine(Vector line, char mode) {
        // Folder fields are name, display name, mode and parent name. A folder is put into
        // app.folders before it is attached, so later lines can name it as parent.
        String type = (String) line.elementAt(line.size() - 1);
        if (type.equals("#")) {
            Folder folder = new Folder(line.elementAt(0).toString(), line
                    .elementAt(1).toString());
            app.folders.put(folder.name, folder);
            // A non-numeric mode or count makes Byte.parseByte throw NumberFormatException out of
            // loadTree.
            folder.mode = Byte.parseByte(line.elementAt(2).toString());
            ((Folder) findNode(line.elementAt(3).toString()))
                    .addFolder(folder);
        } else if (type.equals("$")) {
            // Feed fields: name, display name, enabled "1", itemCount, lastItemId, unreadCount,
            // parent name, and in mode 'U' the state record id.
            Feed feed = new Feed((String) line.elementAt(0),
                    (String) line.elementAt(1));
            feed.enabled = ((String) line.elementAt(2)).equals("1");
            // The item count is parsed as a byte, so a value above 127 throws
            // NumberFormatException.
            feed.itemCount = Byte.parseByte((String) line.elementAt(3));
            feed.lastItemId = Long.parseLong((String) line.elementAt(4));
            feed.addUnread(Integer.parseInt((String) line.elementAt(5)));
            // Mode 'D' attaches each feed under its parent field without adding it to app.feeds.
            // Any mode other than 'D' and 'U' builds the feed but attaches it nowhere.
            switch (mode) {
                case 'D':
                    ((Folder) findNode(line.elementAt(6)
                            .toString())).addFeed(feed);
                    break;
                case 'U':
                    // In mode 'U', the favorites feed becomes the root's head feed. A name already
                    // present in app.feeds is not added a second time, but its state record id is
                    // still read.
                    if (feed.name.equals(app.favoritesFeedName)) {
                        ((Folder) findNode("root")).setHeadFeed(feed);
                    } else if (!app.feeds.containsKey(feed.name)) {
                        app.feeds.put(feed.name, feed);
                        ((Folder) findNode(line.elementAt(6)
                                .toString())).addFeed(feed);
                    }
                    feed.stateRecordId = Integer.parseInt((String) line.elementAt(7));
                    break;
            }
        }
    }

    public Node findNode(String name) {
        // "root" and "0" both mean currentFolder, which loadTree points at the new root while
        // parsing; any other name is looked up in app.folders.
        if (name.equals("root") || name.equals("0")) {
            return currentFolder;
        } else {
            return (Node) app.folders.get(name);
        }
    }

    /**
     * Gives the 0-based row of n, counted from currentFolder's first child by walking with
     * advance, with currentFolder itself at −1. sameDepthOnly counts only nodes at n's depth and
     * foldersOnly counts only folders. Returns −1 if the walk ends without meeting n.
     */
    public int rowIndexOf(Node n, boolean sameDepthOnly, boolean foldersOnly, boolean visible) {
        Node node = currentFolder;
        int count = -1;
        while (true) {
            if (sameDepthOnly ? (node.depth == n.depth)
                    : (!node.equals(currentFolder))) {
                if ((foldersOnly && node instanceof Folder) || !foldersOnly) count++;
            }
            if (node.equals(n)) return count;
            if (!advance(node, visible)) return -1;
            node = nextItem;
        }
    }

    // Writes the subtree as "^"-separated lines ending in "```", groups closed by ";;"
    public String serialize(Folder f) {
        // With no currentFolder the result is empty whatever f is. Otherwise currentFolder is
        // swapped to f and put back before returning.
        if (currentFolder == null) return "";
        Folder s = currentFolder;
        currentFolder = f;
        StringBuffer sb = new StringBuffer();
        Vector vtree = new Vector();
        vtree.addElement(f);
        // Level order through a queue, so parents are written before their children, as loadTree
        // needs, and f itself is skipped. ";;" follows where the next node is deeper or the queue
        // is empty. Example: f holds folder A and feed B, and A holds C; the output is A, B, ";;",
        // C, ";;".
        while (!vtree.isEmpty()) {
            Node n = (Node) vtree.firstElement();
            vtree.removeElementAt(0);
            if (n instanceof Folder) {
                Enumeration kids = ((Folder) n).getChildren()
                        .elements();
                while (kids.hasMoreElements())
                    vtree.addElement(kids.nextElement());
            }
            if (n.equals(f)) continue;
            sb.append(n.name);
            sb.append("^");
            sb.append(n.displayName);
            sb.append("^");
            if (n instanceof Folder) {
                sb.append(((Folder) n).mode);
                sb.append("^");
                sb.append(n.parent.name);
                sb.append("^");
                sb.append("#^");
                sb.append("```");
            } else if (n instanceof Feed) {
                // Feed fields are written in the order parseLine reads them, ending with the state
                // record id and "$".
                sb.append(((Feed) n).enabled ? "1^" : "0^");
                sb.append(((Feed) n).itemCount);
                sb.append("^");
                sb.append(((Feed) n).lastItemId);
                sb.append("^");
                sb.append(((Feed) n).unreadCount);
                sb.append("^");
                sb.append(n.parent.name);
                sb.append("^");
                sb.append(((Feed) n).stateRecordId);
                sb.append("^");
                sb.append("$^");
                sb.append("```");
            } else {
                // Any other node kind is tagged "*", which parseLine ignores.
                sb.append(n.parent.name);
                sb.append("^");
                sb.append("*^");
                sb.append("```");
            }
            if (vtree.isEmpty()
                    || (n.depth < ((Node) vtree.firstElement()).depth))
                sb.append(";;");

        }
        currentFolder = s;
        return sb.toString();
    }

    /**
     * Returns every folder down to depth deep in row order, including those inside collapsed
     * folders because visible is false; currentFolder itself is not included.
     */
    public Vector collectFolders(int deep) {
        Node last = currentFolder;
        Vector folders = new Vector();
        while (advance(last, false)) {
            last = nextItem;
            if (last instanceof Folder && last.depth <= deep)
                folders.addElement(last);
        }
        return folders;
    }

    /**
     * Builds a command string for an add (op 0) or a delete (op 2) and saves it. Any other op
     * still saves an empty command.
     */
    public void recordTreeChange(Node n, int op) {
        String cmd = "";
        switch (op) {
            case 0: {
                if (n instanceof Folder)
                    app.folders.put(n.name, n);
                else
                    app.feeds.put(n.name, n);
                Node node = n;
                String path;
                if (node instanceof Folder) {
                    path = "~" + node.name;
                } else {
                    // A feed segment is "!" + name + "@" + display name, with the display name
                    // left out when it equals the name.
                    path = "!" + node.name + "@"
                            + (node.displayName.equals(node.name) ? ""
                            : node.displayName);
                }
                // Each ancestor up to app.rootFolder adds "~" + segment + "-", where the segment
                // gets an extra "~" when name equals display name. Example: feed n1 shown as News
                // in folder tech, whose display name is also tech, gives "a`~~tech-!n1@News".
                while ((node = node.parent) != app.rootFolder)
                    path = "~"
                            + (node.name.equals(node.displayName) ? "~"
                            + node.name
                            : node.name)
                            + "-" + path;
                cmd = "a`" + path;
                modified = true;
                app.store.saveUserTree();
                break;
            }
            case 2:
                // Example: folder sub shown as Sub under tech, whose display name is also tech,
                // gives "d`~~tech-~sub"; a feed gives just "!" + name + "@".
                cmd = "d`"
                        + (n instanceof Folder ? ((n.hasParent() && !n.parent.name
                        .equals("root")) ? ("~"
                        + (n.parent.name
                        .equals(n.parent.displayName) ? "~"
                        + n.parent.name
                        : n.parent.name) + "-")
                        : "")
                        + "~"
                        + (n.name
                        .equals(n.displayName) ? "~"
                        + n.name : n.name)
                        : "!" + n.name + "@");
                // The node is removed before the user tree is saved, so the saved tree no longer
                // has it.
                removeNode(n, false);
                app.store.saveUserTree();
                break;
        }
        app.store.saveValue(cmd,
                (byte) 6);
    }

    /**
     * Gives the row that should take over from n. A non-last child yields its next sibling. For a
     * last child, the walk goes forward past n's descendants to the first shallower row; if none
     * follows, the row before n is used, or null at currentFolder's first child.
     */
    private Node findSibling(Node n) {
        if (((Folder) n.parent).getLastChild().equals(n)) {
            Node result = n;
            while (this.advance(n, true)) {
                n = this.nextItem;
                if (n.depth < result.depth) {
                    result = n;
                    break;
                }
            }
            if (!result.equals(this.nextItem)) {
                this.moveToward(result, true);
                result = this.nextItem;
            }
            return result;
        } else return n.next;
    }

    public void removeNode(Node n, boolean detachOnly) {
        if (n == null) return;
        Node delete = n;
        if (n instanceof Folder)
            ((Folder) n.parent).addRows(-(((Folder) n).rowCount + 1));
        if (n instanceof Folder) {
            // A selection or window top inside the folder is first pulled back to the folder
            // itself. The two checks below then move it off the folder, so neither is left
            // pointing into the detached subtree.
            if (((Folder) n).containsNode(firstVisible, true))
                firstVisible = n;
            if (((Folder) n).containsNode(selected, true))
                selected = n;
        }
        if (n.equals(selected)) this.selected = this.findSibling(this.selected);
        if (n.equals(this.firstVisible))
            this.firstVisible = this.findSibling(this.firstVisible);
        if (delete instanceof Folder) {
            delete.parent.removeChild(delete);
            // With detachOnly true the node is only detached, and the registries and store are left
            // untouched.
            if (!detachOnly) {
                app.store.deleteItems(delete);
                pushFolder();
                // With currentFolder set to the detached folder, advance walks just its subtree,
                // and visible false reaches collapsed content too. The walk starts at the folder
                // itself.
                currentFolder = (Folder) delete;
                Node node = delete;
                do {
                    if (node instanceof Folder)
                        app.folders.remove(node.name);
                    else
                        app.feeds.remove(node.name);
                } while ((node = (!advance(node, false) ? null
                        : nextItem)) != null);
                popFolder();
            }
        } else if (delete instanceof Feed) {
            delete.parent.removeChild(delete);
            if (!detachOnly) {
                app.feeds.remove(delete.name);
                app.store.deleteItems(delete);
            }
        }
        // Makes the next update recompute position and the row count.
        modified = true;
    }

    public void pushFolder() {
        savedFolder = currentFolder;
    }

    public void popFolder() {
        currentFolder = savedFolder;
        savedFolder = null;
    }

    /**
     * Overall number of the first shown row, counted from 0. scrollState 6 puts the selection on row
     * 1, -1 measures its row, and any other value puts it on the bottom row. Example: position 15,
     * 11 rows, scrollState 1 gives 4.
     */
    protected int scrollOffset() {
        return position
                - ((scrollState == 6) ? 1
                : ((scrollState == -1) ? indexOf(
                selected, true) : visibleRows));
    }

    /**
     * Example: 40 rows with 11 visible give 29.
     */
    protected int maxScroll() {
        return currentFolder.rowCount - visibleRows;
    }

    public void paintScrollBar(Graphics g, boolean progressAnimation) {
        // When every row fits, no bar is drawn. If the first child is outside the window, the view
        // is reset to the top, the canvas cleared and paint run again. That repaint ends here,
        // because the first child is then visible.
        if (currentFolder.rowCount <= visibleRows) {
            if (indexOf(currentFolder.getFirstChild(), true) == 0) {
                firstVisible = currentFolder.getFirstChild();
                scrollPhase = 1;
                thumbY = 0;
                g.setColor(app.backgroundColor);
                g.fillRect(0, 0, app.canvas.canvasWidth, app.canvas.canvasHeight);
                this.paint(g);
            }
            return;
        }
        // With progressAnimation true the thumb keeps its place and size and is only redrawn.
        if (!progressAnimation) {
            // Proportional size via an integer percentage: a bar height of 200 with 11 of 40 rows
            // gives 27%, so 54 pixels; getThumbHeight then gives the value used.
            thumbHeight = (short) (scrollBarHeight
                    * ((100 * visibleRows) / currentFolder.rowCount) / 100);
            thumbHeight = getThumbHeight();
            if (thumbY == 0) thumbY = (short) (scrollBarY + 1);
            // Only after a move, and with a full page from firstVisible, does the thumb follow
            // scrollOffset scaled against maxScroll.
            if (scrollState != 0 && countVisible(firstVisible) == visibleRows) {
                thumbY = (short) this.scaledPosition(scrollOffset(),
                        maxScroll());
            }
            // A thumb running past the bar's end, or a window that reaches the list end, pins the
            // thumb to the bottom.
            if (scrollBarY + scrollBarHeight < (thumbY + thumbHeight + 2)
                    || countVisible(firstVisible) < visibleRows) {
                thumbY = (short) (scrollBarY + scrollBarHeight - thumbHeight - 2);
            }
        }
        // The last argument tells drawScrollBar whether the inherited current field refers to this
        // view.
        app.canvas.drawScrollBar(scrollBarX, scrollBarY, scrollBarHeight, thumbY,
                thumbHeight, g, current == this);
    }

}
