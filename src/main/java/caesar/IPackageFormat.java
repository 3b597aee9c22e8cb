package caesar;

import java.io.File;
import java.util.List;
import java.util.SortedSet;

/**
 * A folder or a set of files can adopt various types of image packages
 * 
 */
public interface IPackageFormat {
	/**
	 * Returns if the file name pattern match the specific type of image files
	 */
	public boolean isValid(List<File> files);

	/**
	 * Given a list of image files in this adopted structure, return a list of {@link ImageSubSet}
	 */
	public SortedSet<ImageSubSet> loadImages(SortedSet<File> imageFiles)
			throws Exception;

	/**
	 * Given a list of image files in this adopted structure, return a proper basename
	 */
	public String getBase(File file);
}
