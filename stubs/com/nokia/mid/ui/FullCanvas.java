package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia UI API's FullCanvas, which no registry serves: an abstract
 * MIDP Canvas that puts itself in full-screen mode. Nothing else of it is called.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
