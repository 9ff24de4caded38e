/*
 * Extends the uploaded file record with pixel dimensions. They are not derived here and stay 0
 * until setWidth and setHeight are called.
 */
package org.fennolor.other.core.data.image;

import org.fennolor.other.platform.rpc.OTHERUploadedFile;

/**
 * An uploaded picture with its width and height.
 */
public class OTHERPictureObject extends OTHERUploadedFile {

	private int width;
	private int height;

	public OTHERPictureObject(OTHERUploadedFile file) {
		super(file);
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
