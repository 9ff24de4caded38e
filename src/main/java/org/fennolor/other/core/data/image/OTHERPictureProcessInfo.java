/*
 * A plain holder of a target strategy and size. strategy is null and both sides are 0 until set,
 * and the protected fields let subclasses write them directly.
 */
package org.fennolor.other.core.data.image;

/**
 * The strategy and the size a picture is processed to.
 */
public class OTHERPictureProcessInfo {

	protected OTHERPictureStrategy strategy;
	protected int width;
	protected int height;

	public OTHERPictureStrategy getStrategy() {
		return strategy;
	}

	public void setStrategy(OTHERPictureStrategy strategy) {
		this.strategy = strategy;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
