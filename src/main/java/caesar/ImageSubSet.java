/*
 * Holds one row of frames for a single innertype and postfix, sized as if the frames sat side by
 * side, and sorts so a TreeSet keeps one subset per innertype and postfix pair.
 */
package caesar;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.LinkedHashSet;

/**
 * A set of images in a contiguous row containing a single unique entity
 * 
 */
public class ImageSubSet implements IPackableRectangle<ImageSubSet> {
	private LinkedHashSet<BufferedImage> images;
	private BufferedImage firstImage;
	private String innertype;
	private String postfix;
	private Rectangle boundingRectangle;

	public ImageSubSet(LinkedHashSet<BufferedImage> images, String innertype,
			String postfix) {
		// The set is copied, so callers may clear and reuse the set they passed.
		this.images = new LinkedHashSet<BufferedImage>(images);
		this.innertype = innertype;
		this.postfix = postfix;
		this.firstImage = images.iterator().next();
		// Width is the first frame's width times the frame count: 3 frames of 32x24 give a 96x24
		// rectangle at the origin.
		this.boundingRectangle = new Rectangle(0, 0, firstImage.getWidth()
				* images.size(), firstImage.getHeight());
	}

	/**
	 * Orders by innertype, then by postfix
	 */
	@Override
	public int compareTo(ImageSubSet object) {
		if (this == object) {
			return 0;
		}
		int result = innertype.compareTo(object.innertype);
		if (result == 0) {
			result = postfix.compareTo(object.postfix);
		}
		return result;
	}

	public void convertTo(int format) {
		LinkedHashSet<BufferedImage> backup = new LinkedHashSet<BufferedImage>(
				images);
		// Refilling in the old order keeps the frame order, and each converted copy keeps its
		// size, so the rectangle still holds.
		images.clear();
		for (BufferedImage img : backup) {
			if (img.getType() != format) {
				BufferedImage convertedImg = new BufferedImage(
						img.getWidth(), img.getHeight(), format);
				Graphics g = convertedImg.getGraphics();
				g.drawImage(img, 0, 0, null);
				g.dispose();
				images.add(convertedImg);
			} else {
				images.add(img);
			}
		}
	}

	@Override
	public Rectangle getRectangle() {
		return boundingRectangle;
	}

	public int getBaseWidth() {
		return firstImage.getWidth();
	}

	public int getBaseHeight() {
		return firstImage.getHeight();
	}

	public LinkedHashSet<BufferedImage> getImages() {
		return images;
	}

	public String getInnertype() {
		return innertype;
	}

	public String getPostfix() {
		return postfix;
	}
}
