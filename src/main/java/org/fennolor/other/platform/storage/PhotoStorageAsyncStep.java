/*
 * Pipeline step that resizes or crops an uploaded image according to the inherited strategy, width
 * and height. Without a strategy the input passes through unchanged. With no target size, the
 * image is only processed when it exceeds maxWidth or maxHeight. processPhoto picks the operation
 * per strategy, several strategies delegating recursively to others, and cutInput scales then
 * crops from the top-left for an exact size. The result is written over the source or beside it
 * with a size suffix, and a picture object carries the new dimensions, file and store URL.
 */
package org.fennolor.other.platform.storage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.fennolor.other.core.async.AsyncStep;
import org.fennolor.other.core.data.image.OTHERPictureObject;
import org.fennolor.other.core.data.image.OTHERPictureProcessInfo;
import org.fennolor.other.core.data.image.OTHERPictureStrategy;
import org.fennolor.other.core.utils.OTHERFileUtils;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.platform.rpc.OTHERUploadedFile;
import org.apache.commons.io.FilenameUtils;

public class PhotoStorageAsyncStep extends OTHERPictureProcessInfo implements
		AsyncStep<OTHERUploadedFile> {

	/**
	 * Used only when the target width and height are both 0. A bound of 0 is not checked.
	 */
	private int maxWidth = 1920;

	private int maxHeight = 1080;

	private boolean overwrite;

	public int getMaxHeight() {
		return maxHeight;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	@Override
	public OTHERUploadedFile then(
			OTHERUploadedFile input) throws Exception {
		if (strategy == null) {
			return input;
		}

		assert (input.getFobject() != null);

		BufferedImage inputImage = ImageIO.read(input.getFobject());

		BufferedImage outputImage = null;

		String defaultFormat = OTHERFileUtils.getExtension(
				input.getFobject().getName()).replace(".", "");

		assert (defaultFormat != null);

		// Built before any processing, so the early return below hands back the input's data.
		OTHERPictureObject picture = new OTHERPictureObject(input);

		// For example, a 4000x3000 image with the defaults exceeds 1920, so it is processed with
		// 1920 and 1080. Both bounds are passed even when only one is exceeded.
		if ((width == 0) && (height == 0)) {
			if ((maxWidth != 0 && inputImage.getWidth() > maxWidth)
					|| (maxHeight != 0 && inputImage.getHeight() > maxHeight)) {
				outputImage = processPhoto(inputImage, maxWidth, maxHeight,
						strategy);
			} else {
				// We don't need to process the image.
				return picture;
			}
		} else {
			outputImage = processPhoto(inputImage, width, height, strategy);
		}

		assert (outputImage != null);

		picture.setWidth(outputImage.getWidth());
		picture.setHeight(outputImage.getHeight());

		String basename = FilenameUtils.getBaseName(input.getFobject()
				.getName());
		String extension = OTHERFileUtils.getExtension(input.getFobject()
				.getName());
		// This is the extension without a dot, which ImageIO.write uses as the format name.
		String format = FilenameUtils
				.getExtension(input.getFobject().getName());

		// Overwriting keeps the input's file and store URL on the picture. Only the dimensions
		// change.
		if (overwrite) {
			ImageIO.write(outputImage, format, input.getFobject());

		} else {
			// For example, a.jpg resized to 800x600 is written as a-800x600 plus the original
			// extension, in the same folder.
			File output = new File(input.getFobject().getParentFile().getPath()
					+ File.separator + basename + "-"
					+ outputImage.getWidth() + "x" + outputImage.getHeight()
					+ extension);

			ImageIO.write(outputImage, format, output);
			picture.setFobject(output);
			if (OTHERStringUtils.isNotEmpty(input
					.getStoreURL())) {
				// Only the last path segment is replaced: ".../upload/a.jpg" becomes
				// ".../upload/a-800x600.jpg". A URL without "/" becomes just the new file name,
				// and an empty URL becomes null.
				int storeURLIndex = input.getStoreURL()
						.lastIndexOf("/");
				if (storeURLIndex < 0) {
					picture.setStoreURL(output.getName());
				} else {
					picture.setStoreURL(input
							.getStoreURL().substring(0,
									storeURLIndex)
							+ "/" + output.getName());
				}
			} else {
				picture.setStoreURL(null);
			}
		}
		return picture;
	}

	/**
	 * Scales the image so it covers the target box, then crops the top-left width x height. For
	 * 2000x1000 into 500x500, heightTimes is 2 and widthTimes is 4, so it scales to height 500,
	 * giving 1000x500, and keeps the left 500x500.
	 */
	private static BufferedImage cutInput(BufferedImage input, int width,
			int height) throws IOException {
		double heightTimes = (double) input.getHeight() / (double) height;
		double widthTimes = (double) input.getWidth() / (double) width;

		if (heightTimes < widthTimes) {
			return Thumbnails
					.of(Thumbnails.of(input).height(height).asBufferedImage())
					.sourceRegion(0, 0, width, height).size(width, height)
					.asBufferedImage();

		} else {
			return Thumbnails
					.of(Thumbnails.of(input).width(width).asBufferedImage())
					.sourceRegion(0, 0, width, height).size(width, height)
					.asBufferedImage();

		}
	}

	

	/**
	 * A width or height of 0 means that side is unconstrained. A strategy that matches no case
	 * leaves the result null.
	 */
	public static BufferedImage processPhoto(BufferedImage input, int width,
			int height, OTHERPictureStrategy strategy) throws IOException {
		BufferedImage outputImage = null;
		switch (strategy) {
		// forceSize stretches to exactly width x height, ignoring the aspect ratio. With one side
		// 0, the ratio is kept.
		case SCALE:
			if (width == 0) {
				outputImage = Thumbnails.of(input).height(height)
						.asBufferedImage();
			} else if (height == 0) {
				outputImage = Thumbnails.of(input).width(width)
						.asBufferedImage();
			} else {
				outputImage = Thumbnails.of(input).forceSize(width, height)
						.asBufferedImage();
			}
			break;
		case ORIGIN:
			outputImage = input;
			break;
		// Fits inside the box while keeping the ratio, and never enlarges. For example, 3000x1000
		// into 1000x1000 takes the width branch and becomes 1000x333.
		case NORMAL:
			if (width == 0) {
				// In this case, strategy should be processed by height instead
				// of normal.
				return processPhoto(input, width, height,
						OTHERPictureStrategy.HEIGHT);
			} else {
				if (height == 0) {
					// In this case, strategy should be processed by width
					// instead of normal.
					return processPhoto(input, width, height,
							OTHERPictureStrategy.WIDTH);
				} else {
					if (input.getWidth() <= width
							&& input.getHeight() > height) {
						// height constraint;
						outputImage = Thumbnails.of(input).height(height)
								.asBufferedImage();
					} else if (input.getHeight() <= height
							&& input.getWidth() > width) {
						// width constraint;
						outputImage = Thumbnails.of(input).width(width)
								.asBufferedImage();
					} else if (input.getWidth() > width
							&& input.getHeight() > height) {
						// both width and height constraint.
						outputImage = Thumbnails.of(input).width(width)
								.height(height).asBufferedImage();
					} else {
						// use origin size
						outputImage = input;

					}
				}
			}
			break;
		case HEIGHT:
			// height constraint;
			if (height == 0) {
				// In this case, strategy should be processed by width instead
				// of
				// HEIGHT.
				return processPhoto(input, width, height,
						OTHERPictureStrategy.WIDTH);
			}
			if (width == 0) {
				outputImage = Thumbnails.of(input).height(height)
						.asBufferedImage();
			} else {
				// if the predicted width differs from the target width by
				// more than 20%, we need to cut the image.
				double widthPredictDiff = (double) input.getWidth() * height
						/ (double) input.getHeight() / (double) width;

				if (widthPredictDiff < 0.8 || widthPredictDiff > 1.2) {
					// We need to cut the input first.
					outputImage = cutInput(input, width, height);
				} else {
					// Within 20%, an image shorter than the target is kept as is. Otherwise it is
					// scaled to the target height and, if still wider than the target, cropped
					// from the left.
					if (input.getHeight() < height) {
						outputImage = input;
					} else {
						outputImage = Thumbnails.of(input).height(height)
								.asBufferedImage();
						if (outputImage.getWidth() > width) {
							outputImage = Thumbnails.of(outputImage).scale(1.0)
									.sourceRegion(0, 0, width, height)
									.asBufferedImage();
						}
					}

				}
			}
			break;
		case HEIGHT_FIT:

			// Images already shorter than the target height are left unscaled. All others go
			// through HEIGHT.
			if (input.getHeight() < height) {
				return processPhoto(input, width, height,
						OTHERPictureStrategy.ORIGIN);
			} else {
				return processPhoto(input, width, height,
						OTHERPictureStrategy.HEIGHT);
			}
		case WIDTH:
			// width constraint;
			if (width == 0) {
				// In this case, strategy should be processed by height instead
				// of width.
				return processPhoto(input, width, height,
						OTHERPictureStrategy.HEIGHT);
			}
			if (height == 0) {
				outputImage = Thumbnails.of(input).width(width)
						.asBufferedImage();
			} else {
				// if the predicted height differs from the target height by
				// more than 20%, we need to cut the image.
				double heightPredictDiff = (double) input.getHeight() * width
						/ (double) input.getWidth() / (double) height;

				if (heightPredictDiff < 0.8 || heightPredictDiff > 1.2) {

					// We need to cut the input first.
					outputImage = cutInput(input, width, height);

				} else {
					if (input.getWidth() < width) {
						outputImage = input;
					} else {
						outputImage = Thumbnails.of(input).width(width)
								.asBufferedImage();
						if (outputImage.getHeight() > height) {
							outputImage = Thumbnails.of(outputImage).scale(1.0)
									.sourceRegion(0, 0, width, height)
									.asBufferedImage();
						}
					}
				}
			}
			break;
		case WIDTH_FIT:
			// Images already narrower than the target width are left unscaled. All others go
			// through WIDTH.
			if (input.getWidth() < width) {
				return processPhoto(input, width, height,
						OTHERPictureStrategy.ORIGIN);
			} else {
				return processPhoto(input, width, height,
						OTHERPictureStrategy.WIDTH);
			}
		case NORMAL_FIT:
			if (width == 0) {
				// In this case, strategy should be processed by height instead
				// of normal.
				return processPhoto(input, width, height,
						OTHERPictureStrategy.HEIGHT_FIT);
			} else {
				if (height == 0) {
					// In this case, strategy should be processed by width
					// instead of normal.
					return processPhoto(input, width, height,
							OTHERPictureStrategy.WIDTH_FIT);
				} else {
					// Only an image smaller on both sides is left unchanged. Any other image goes
					// through NORMAL.
					if (input.getWidth() < width && input.getHeight() < height) {
						return processPhoto(input, width, height,
								OTHERPictureStrategy.ORIGIN);
					} else {
						return processPhoto(input, width, height,
								OTHERPictureStrategy.NORMAL);
					}
				}
			}
		case CUT:
			if (width == 0) {
				// height constraint;
				outputImage = Thumbnails.of(input).height(height)
						.asBufferedImage();
			} else if (height == 0) {
				// width constraint;
				outputImage = Thumbnails.of(input).width(width)
						.asBufferedImage();

			} else {
				// Both sides given yields exactly width x height via scale and top-left crop.
				outputImage = cutInput(input, width, height);
			}
			break;
		default:
			break;
		}

		return outputImage;
	}

	@Override
	public void rebuild() {
	}

}
