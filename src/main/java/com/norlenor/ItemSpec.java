package com.norlenor;

import javax.microedition.lcdui.Image;

/**
 * One chat party: index (0 for the own side), the name shown in its icon frame, the address that
 * links its lines, and an optional icon.
 */
final class ItemSpec {

	final int index;
	final String text;
	final String link;
	final Image icon;

	ItemSpec(int index, String text, String link, Image icon) {
		this.index = index;
		this.text = text;
		this.link = link;
		this.icon = icon;
	}
}
