/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.FullCanvas, a device's own class that no
 * served package holds: a MIDP Canvas shown full screen. The app only draws on it and reads keys.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
