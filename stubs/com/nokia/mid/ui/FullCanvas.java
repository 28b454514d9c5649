// Stand-in for the Nokia phone's UI API (com.nokia.mid.ui), which no registry serves:
// only what this game calls. A canvas that covers the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub does not refuse commands.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
