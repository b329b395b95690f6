/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves.
 * It is a plain MIDP Canvas that asks the host (MicroEmulator) for full-screen mode,
 * so the game's canvas gets the whole display.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
