package org.fennolor.other.core.data.image;

/**
 * How a picture is brought to the asked size: ORIGIN keeps it, SCALE forces the size, NORMAL fits
 * it inside without enlarging, WIDTH and HEIGHT fix one side, the *_FIT ones keep smaller
 * pictures as they are, and CUT scales then crops.
 */
public enum OTHERPictureStrategy {
	SCALE, ORIGIN, NORMAL, NORMAL_FIT, WIDTH, WIDTH_FIT, HEIGHT, HEIGHT_FIT, CUT
}
