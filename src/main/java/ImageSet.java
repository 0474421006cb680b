/*
 * Cuts one image into a grid of equal source rectangles and draws a chosen rectangle at a screen
 * position, either by its top-left corner or centred on it. loadGrid builds a single animation at
 * index 0 that holds rows × cols regions in row-major order. The draw and size methods look that
 * animation up by index and fall back to the whole image when the index is not below frameCount.
 * Drawing goes through ScreenBuffer.drawClipped, which clips to the region's size and shifts the
 * image so the region's source corner lands on the target point.
 */
import javax.microedition.lcdui.Image;

public final class ImageSet {

	/**
	 * Animations, each holding a list of source regions; this stays null, and frameCount stays 0,
	 * when loadGrid gets cols below 1.
	 */
	private Frame[] frames = null;

	private final Image image;

	private int frameCount = 0;

	/**
	 * Returns null when the image has zero width, and a null image also reports width 0. When cols
	 * is at least 1, rows must be nonzero or the height division throws.
	 */
	public static ImageSet loadGrid(String resourceName, int cols, int rows) {
		int animations = 1;
		int xOffset = -1;
		int yOffset = -1;
		int width = -1;
		int height = -1;

		ImageSet imageSet = new ImageSet(resourceName);
		if (imageSet.getWidth() == 0) {
			return null;
		}

		if (cols >= 1) {
			if (xOffset == -1 && yOffset == -1 && width == -1 && height == -1) {
				xOffset = 0;
				yOffset = 0;
				// Cell size rounds down, so leftover pixels at the right or bottom are never used:
				// a 70x32 image with cols 4 and rows 2 gives 17x16 cells.
				width = imageSet.image.getWidth() / cols;
				height = imageSet.image.getHeight() / rows;
			}

			if (imageSet.frames == null) {
				imageSet.frames = new Frame[1];
			}

			int frameIdx;
			if (imageSet.frames == null) {
				frameIdx = -1;
			} else {
				frameIdx = imageSet.frameCount++;
				imageSet.frames[frameIdx] = new Frame();
			}

			Frame frame = imageSet.frames[frameIdx];
			// Regions are filled in row-major order, so a cell's index is rowIdx * cols + colIdx:
			// with cols 4 and 16-pixel cells, index 5 is row 1, column 1, at source (16, 16).
			frame.regions = new Region[animations * rows * cols];

			for (int i = 0; i < animations; i++) {
				for (int rowIdx = 0; rowIdx < rows; rowIdx++) {
					for (int colIdx = 0; colIdx < cols; colIdx++) {
						int regionY = yOffset + rowIdx * height;
						int regionX = xOffset + colIdx * width;

						if (frameIdx >= 0 && frameIdx < imageSet.frameCount) {
							Frame target = imageSet.frames[frameIdx];
							if (target.regions != null) {
								int regionIndex = target.regionCount++;
								target.regions[regionIndex] = new Region(regionX, regionY, width, height);
							}
						}
					}
				}
			}
		}

		return imageSet;
	}

	private ImageSet(String resourceName) {
		this.image = GameConfig.loadImage(resourceName);
	}

	/**
	 * Gives the last valid region index, 7 for a 4x2 grid, but also 0 for an unknown animation, so
	 * a result of 0 does not prove the animation exists.
	 */
	public final int getMaxIndex(int animationIndex) {
		Frame frame;
		int maxIndex = 0;
		if (animationIndex >= 0 && animationIndex < this.frameCount) {
			frame = this.frames[animationIndex];
			maxIndex = frame.regionCount - 1;
		}
		return maxIndex;
	}

	public final void draw(ScreenBuffer screen, int x, int y, int animationIndex, int regionIndex) {
		int currentRegion;
		// With an unknown animation, the whole image is drawn with its top-left at x, y.
		if (animationIndex >= 0 && animationIndex < this.frameCount) {
			Frame currentAnimation = this.frames[animationIndex];
			currentRegion = regionIndex;
			// Out-of-range region indices are clamped to the first or last region instead of being
			// rejected.
			if (currentRegion < 0) {
				currentRegion = 0;
			} else if (currentRegion > currentAnimation.regionCount - 1) {
				currentRegion = currentAnimation.regionCount - 1;
			}
			screen.drawClipped(this.image, x, y, currentAnimation.regions[currentRegion].width, currentAnimation.regions[currentRegion].height, currentAnimation.regions[currentRegion].srcX, currentAnimation.regions[currentRegion].srcY);
		} else {
			screen.drawImage(this.image, x, y);
		}
	}

	public final void drawCentered(ScreenBuffer screen, int x, int y, int animationIndex, int regionIndex) {
		int currentRegion;
		if (animationIndex >= 0 && animationIndex < this.frameCount) {
			Frame currentAnimation = this.frames[animationIndex];
			currentRegion = regionIndex;
			if (currentRegion < 0) {
				currentRegion = 0;
			} else if (currentRegion > currentAnimation.regionCount - 1) {
				currentRegion = currentAnimation.regionCount - 1;
			}
			int width = currentAnimation.regions[currentRegion].width;
			int height = currentAnimation.regions[currentRegion].height;
			// Halving rounds down, so a 17-pixel-wide region drawn at x 50 starts at 42.
			screen.drawClipped(this.image, x - width / 2, y - height / 2, width, height, currentAnimation.regions[currentRegion].srcX, currentAnimation.regions[currentRegion].srcY);
		} else {
			screen.drawImage(this.image, x - this.getWidth() / 2, y - this.getHeight() / 2);
		}
	}

	public final int getFrameWidth(int animationIndex, int regionIndex) {
		int currentRegion;
		if (animationIndex < 0 || animationIndex >= this.frameCount) {
			return this.getWidth();
		} else {
			// An out-of-range region gives 0 here instead of being clamped as in drawCentered.
			Frame currentAnimation = this.frames[animationIndex];
			int width = 0;
			currentRegion = regionIndex;
			if (currentRegion >= 0 && currentRegion < currentAnimation.regionCount) {
				width = currentAnimation.regions[currentRegion].width;
			}
			return width;
		}
	}

	public final int getFrameHeight(int animationIndex, int regionIndex) {
		int currentRegion;
		if (animationIndex < 0 || animationIndex >= this.frameCount) {
			return this.getHeight();
		} else {
			Frame currentAnimation = this.frames[animationIndex];
			int height = 0;
			currentRegion = regionIndex;
			if (currentRegion >= 0 && currentRegion < currentAnimation.regionCount) {
				height = currentAnimation.regions[currentRegion].height;
			}
			return height;
		}
	}

	public final int getWidth() {
		if (this.image != null) {
			return this.image.getWidth();
		}
		return 0;
	}

	public final int getHeight() {
		if (this.image != null) {
			return this.image.getHeight();
		}
		return 0;
	}
}
