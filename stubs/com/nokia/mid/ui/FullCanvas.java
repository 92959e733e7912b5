// Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no registry serves. It is
// only a Canvas that fills the whole screen, which is all that MyGame uses of it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
