package com.norlenor;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser over kXML 2. After each step the public fields describe the current event:
 * eventType 0 start of document, 1 end of document, 2 start tag, 3 end tag, 4 text; name and
 * attrCount for tags. Reading past the end of the document throws PositionException.
 */
public final class XmlParser implements ParsePosition {

	private final KXmlParser parser = new KXmlParser();

	public int eventType;
	public String name;
	public int attrCount;

	public final void parse(InputStream in, String encoding) throws PositionException {
		try {
			parser.setInput(in, encoding);
		} catch (XmlPullParserException e) {
			throw new PositionException(e.getMessage(), this, e);
		}
		update();
	}

	public final int next() throws PositionException, IOException {
		if (eventType == XmlPullParser.END_DOCUMENT) {
			throw new PositionException("read past the end of the document", this, null);
		}
		try {
			parser.next();
		} catch (XmlPullParserException e) {
			throw new PositionException(e.getMessage(), this, e);
		}
		update();
		return eventType;
	}

	/**
	 * The text of the element whose start tag is current; the parser then stands on its end tag.
	 */
	public final String getText() throws PositionException, IOException {
		try {
			String text = parser.nextText();
			update();
			return text;
		} catch (XmlPullParserException e) {
			throw new PositionException(e.getMessage(), this, e);
		}
	}

	public final String getAttributeName(int index) {
		return parser.getAttributeName(index);
	}

	public final String getAttributeValue(int index) {
		return parser.getAttributeValue(index);
	}

	public final String getPosition() {
		return parser.getPositionDescription();
	}

	private void update() throws PositionException {
		try {
			eventType = parser.getEventType();
		} catch (XmlPullParserException e) {
			throw new PositionException(e.getMessage(), this, e);
		}
		name = parser.getName();
		attrCount = parser.getAttributeCount();
	}
}
