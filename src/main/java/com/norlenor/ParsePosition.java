package com.norlenor;

/**
 * The place a parser has reached in its input, named in PositionException's message.
 */
public interface ParsePosition {

	String getPosition();
}
