package caesar;

import java.io.File;
import java.util.SortedSet;

/**
 * A simple image set with some file names containing a certain pattern,
 * associated with a parent folder. The said file names can be further
 * categorized into image groups of certain type.
 * 
 */
public class ImageSet {
	private String fullName;
	private String baseName;
	private File parent;
	private SortedSet<File> imageFiles;
	private SortedSet<ImageSubSet> imageSubSets;
	private PackageFormat format;

	public ImageSet(File parent, SortedSet<File> imageFiles,
			PackageFormat format) {
		this.parent = parent;
		this.imageFiles = imageFiles;
		this.format = format;
		// The base name comes from the first file in sort order, so every file in the set is
		// expected to share that base; an empty set throws here.
		this.baseName = format.getBase(imageFiles.first());
		// Backslashes become forward slashes so the same folder gives one name on any platform,
		// e.g. "res\tiles" and "Bush" give "res/tiles/Bush".
		this.fullName = parent.getPath().replace('\\', '/') + "/" + baseName;
	}

	/**
	 * Until this runs, getImageSubSets returns null.
	 */
	public void loadImages() throws Exception {
		this.imageSubSets = format.loadImages(imageFiles);
	}

	public PackageFormat getFormat() {
		return format;
	}

	public File getParent() {
		return parent;
	}

	public SortedSet<File> getImageFiles() {
		return imageFiles;
	}

	public SortedSet<ImageSubSet> getImageSubSets() {
		return imageSubSets;
	}

	/**
	 * Simple name containing no tokens
	 */
	public String getBaseName() {
		return baseName;
	}

	/**
	 * Full name containing complete path, since different folders might contain
	 * image sets with same names
	 */
	public String getFullName() {
		return fullName;
	}
}
