// Stand-in for the Nokia UI API's DirectGraphics: draws an image through the wrapped Graphics.
// Only manipulation 0 (no flip, no rotation) is honoured.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		g.drawImage(img, x, y, anchor);
	}
}
