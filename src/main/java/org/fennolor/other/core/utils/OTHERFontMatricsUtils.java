/*
 * Gets font metrics without a screen by drawing on a 1x1 in-memory image. Its graphics is disposed
 * once the metrics are obtained.
 */
package org.fennolor.other.core.utils;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public final class OTHERFontMatricsUtils {

	/**
	 * The metrics of the default dialog font.
	 */
	public static FontMetrics getFontMetrics() {
		Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		try {
			return graphics.getFontMetrics(new Font(Font.DIALOG, Font.PLAIN, 12));
		} finally {
			graphics.dispose();
		}
	}
}
