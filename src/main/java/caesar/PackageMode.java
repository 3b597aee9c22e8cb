package caesar;

/**
 * How image sets are grouped into packs
 * 
 */
public enum PackageMode {

	/**
	 * One pack per folder, each folder containing 1-N image sets
	 */
	PER_FOLDER,

	/**
	 * One Pack per image set
	 */
	PER_IMAGE_SET,
}
