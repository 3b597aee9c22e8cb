/*
 * Defines three file naming schemes, each able to check whether a file list fits it, to give the
 * base name the set shares, and to read the files into ImageSubSets. Each loader walks the files
 * in an order that keeps one innertype's files together, splits them into a plain group and an "m"
 * group, and flushes the groups into subsets when the innertype changes or the files run out. The
 * static helpers getAlphaBasename and getNumericBasename supply the base names the schemes compare
 * against.
 */
package caesar;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Established file naming formats
 */
public enum PackageFormat implements IPackageFormat {

	/**
	 * <ul>
	 * Animated tiles
	 * <li>[*basename]-[innertype]-01.png
	 * <li>Ex -> Beani-RiverTile-01.png
	 * </ul>
	 */
	ALPHABETIC_INNERTYPES_AND_ANIMATIONS {
		@Override
		public boolean isValid(List<File> files) {
			if (files.isEmpty()) {
				return false;
			}
			// A single dash, or none, gives equal indexes, as in "Beani-01.png";
			// "Beani-RiverTile-01.png" has dashes at 5 and 15 and passes with base "Beani".
			if (files.get(0).getName().indexOf('-') == files.get(0).getName()
					.lastIndexOf('-')) {
				return false;
			}
			final String basename = getBase(files.get(0));
			for (File file : files) {
				// A later file also needs both dashes, else getBase or getInnertype fails on it.
				if (file.getName().indexOf('-') != file.getName().lastIndexOf('-')
						&& basename.equals(getBase(file))) {
					continue;
				} else {
					return false;
				}
			}
			return true;
		}

		@Override
		public SortedSet<ImageSubSet> loadImages(SortedSet<File> inputFiles)
				throws Exception {
			SortedSet<File> imageFiles = new TreeSet<File>(
					new Comparator<File>() {
						@Override
						public int compare(File o1, File o2) {
							// Innertypes sort in reverse order, then by animation number, then by
							// name length, so the loop below sees each innertype's files together
							// and in frame order.
							int result = getInnertype(o2).compareTo(
									getInnertype(o1));
							if (result == 0) {
								result = getAnimationNumber(o1)
										- getAnimationNumber(o2);
							}
							if (result == 0) {
								result = o1.getName().length()
										- o2.getName().length();
							}
							return result;
						}
					});
			imageFiles.addAll(inputFiles);
			SortedSet<ImageSubSet> imageSubSets = new TreeSet<ImageSubSet>();
			String curInnertype = getInnertype(imageFiles.first());
			LinkedHashSet<BufferedImage> innertypeImages = new LinkedHashSet<BufferedImage>();
			LinkedHashSet<BufferedImage> innertypeMonoImages = new LinkedHashSet<BufferedImage>();
			for (File file : imageFiles) {
				String fileInnertype = getInnertype(file);
				// A new innertype ends the current one: both its groups become subsets, empty
				// groups are skipped, and clearing does not touch them because ImageSubSet copies
				// the set.
				if (!fileInnertype.equals(curInnertype)) {
					if (!innertypeImages.isEmpty()) {
						imageSubSets.add(new ImageSubSet(innertypeImages,
								curInnertype, ""));
					}
					if (!innertypeMonoImages.isEmpty()) {
						imageSubSets.add(new ImageSubSet(innertypeMonoImages,
								curInnertype, "m"));
					}
					innertypeImages.clear();
					innertypeMonoImages.clear();
					curInnertype = fileInnertype;
				}
				// The text between the last dash and the first dot picks the group: "02m" from
				// "Beani-RiverTile-02m.png" goes to the "m" group.
				if (file.getName()
						.substring(file.getName().lastIndexOf('-') + 1,
								file.getName().indexOf('.')).endsWith("m")) {
					innertypeMonoImages.add(ImageIO.read(file));
				} else {
					innertypeImages.add(ImageIO.read(file));
				}
			}
			// The last innertype is never followed by a change, so its groups are flushed here.
			if (!innertypeImages.isEmpty()) {
				imageSubSets.add(new ImageSubSet(innertypeImages, curInnertype,
						""));
			}
			if (!innertypeMonoImages.isEmpty()) {
				imageSubSets.add(new ImageSubSet(innertypeMonoImages,
						curInnertype, "m"));
			}
			return imageSubSets;
		}

		public String getInnertype(File file) {
			return file.getName().substring(file.getName().indexOf('-') + 1,
					file.getName().lastIndexOf('-'));
		}

		// Reads the frame number after the last dash with a trailing m dropped, so "02m" gives 2;
		// other text makes parseInt throw NumberFormatException.
		final int getAnimationNumber(File file) {
			String remainder = file.getName().substring(
					file.getName().lastIndexOf('-') + 1,
					file.getName().indexOf('.'));
			if (remainder.endsWith("m")) {
				remainder = remainder.substring(0, remainder.length() - 1);
			}
			return Integer.parseInt(remainder);
		}

		@Override
		public String getBase(File file) {
			return file.getName().substring(0,
					file.getName().indexOf('-'));
		}
	},

	/**
	 * <ul>
	 * Multiple sets of animated tiles possible
	 * <li>-Version 0
	 * 
	 * <b>[innertype]-[*basename]-01.png</b>
	 * 
	 * <li>Version1
	 * <li>1-Beastrage-01.png
	 * <li>1-Beastrage-02.png
	 * <li>1-Beastrage3-01.png
	 * <li>1-Beastrage3-02.png
	 * <li>2-Bush-01.png
	 * <p>
	 * <b>[innertype][*basename]-01.png</b>
	 * <li>Version2
	 * <li>1Beastrage-01.png
	 * <li>1Beastrage-02.png
	 * <li>2Beastrage3-01.png
	 * <li>2Beastrage3-02.png
	 * <li>3Bush-01.png
	 * 
	 * </ul>
	 */
	NUMERIC_INNERTYPES_AND_ANIMATIONS {
		@Override
		public boolean isValid(List<File> files) {
			if (files.isEmpty()) {
				return false;
			}
			// The base is the text before the first dash run through getAlphaBasename, e.g. "Bush"
			// from "Bush2-01.png"; null means the first name lacks a dash or does not end in .png.
			final String baseName = getNumericBasename(files.get(0));
			if (baseName == null) {
				return false;
			}
			for (File file : files) {
				// Each file must start with the base and hold a dash, and the rest up to the first
				// dot, less one trailing m, may hold only digits and dashes, e.g. "2-01" from
				// "Bush2-01.png".
				if (file.getName().startsWith(baseName)
						&& file.getName().contains("-")) {
					String remainder = file.getName().substring(
							baseName.length());
					if (remainder.contains(".")) {
						remainder = remainder.substring(0,
								remainder.indexOf('.'));
						if (remainder.endsWith("m")) {
							remainder = remainder.substring(0,
									remainder.length() - 1);
						}
						for (int i = 0; i < remainder.length(); i++) {
							if ((remainder.charAt(i) >= '0' && remainder
									.charAt(i) <= '9')
									|| remainder.charAt(i) == '-') {
								continue;
							} else {
								return false;
							}
						}
						continue;
					}
				}
				return false;
			}
			return true;
		}

		@Override
		public SortedSet<ImageSubSet> loadImages(SortedSet<File> imageFiles)
				throws Exception {
			SortedSet<ImageSubSet> imageSubSets = new TreeSet<ImageSubSet>();
			String baseName = getNumericBasename(imageFiles.first());
			LinkedHashSet<BufferedImage> innertypeImages = new LinkedHashSet<BufferedImage>();
			LinkedHashSet<BufferedImage> innertypeMonoImages = new LinkedHashSet<BufferedImage>();
			int innertype = 0;
			for (File file : imageFiles) {
				// The expected prefix is the base, then the innertype unless it is 0, then a dash:
				// "Bush-" for 0, "Bush2-" for 2.
				String currentName = baseName
						+ (innertype == 0 ? "" : innertype) + "-";
				// On a mismatch the innertype is read from the name, e.g. 10 from "Bush10-", as the
				// name order puts "Bush10-" before "Bush2-" and a number may be skipped.
				if (!file.getName().startsWith(currentName)) {
					if (!innertypeImages.isEmpty()) {
						imageSubSets.add(new ImageSubSet(innertypeImages,
								innertype + "", ""));
					}
					if (!innertypeMonoImages.isEmpty()) {
						imageSubSets.add(new ImageSubSet(
								innertypeMonoImages, innertype + "", "m"));
					}
					innertypeImages.clear();
					innertypeMonoImages.clear();
					String number = file.getName().substring(baseName.length(),
							file.getName().indexOf('-'));
					innertype = number.isEmpty() ? 0 : Integer.parseInt(number);
					currentName = baseName
							+ (innertype == 0 ? "" : innertype) + "-";
				}
				// A file whose number does not read back the same, e.g. "Bush01-", is skipped.
				if (file.getName().startsWith(currentName)) {
					// The "m" group here is chosen by a name ending in m.png, a case-sensitive
					// check tied to the png extension.
					if (file.getName().endsWith("m.png")) {
						innertypeMonoImages.add(ImageIO.read(file));
					} else {
						innertypeImages.add(ImageIO.read(file));
					}
				}
			}
			if (!innertypeImages.isEmpty()) {
				imageSubSets.add(new ImageSubSet(innertypeImages,
						innertype + "", ""));
			}
			if (!innertypeMonoImages.isEmpty()) {
				imageSubSets.add(new ImageSubSet(innertypeMonoImages,
						innertype + "", "m"));
			}
			return imageSubSets;
		}

		@Override
		public String getBase(File file) {
			return getNumericBasename(file);
		}
	},
	/**
	 * <ul>
	 * Unified set (River01, River02 etc.) <li>[baseName][innertype].png
	 * <li>arched_wood_bridge1.png
	 * <li>arched_wood_bridge2.png
	 * <li>icearrow1m.png
	 * </ul>
	 */
	NUMERIC_INNERTYPES {
		@Override
		public boolean isValid(List<File> files) {
			if (files.isEmpty()) {
				return false;
			}
			// Only the first name is checked for a dash and a dot; its base, e.g.
			// "arched_wood_bridge" from "arched_wood_bridge1.png", must begin every file's base.
			String baseName = files.iterator().next().getName();
			if (baseName.contains("-") || !baseName.contains(".")) {
				return false;
			}
			baseName = baseName.substring(0, baseName.indexOf("."));
			baseName = getAlphaBasename(baseName);
			for (File file : files) {
				if (!getAlphaBasename(file.getName()).startsWith(baseName)) {
					return false;
				}
				// Letters after the number, e.g. "icearrow1_old.png", would fail in loadImages.
				try {
					getInnertype(file);
				} catch (NumberFormatException e) {
					return false;
				}
			}
			return true;
		}

		@Override
		public SortedSet<ImageSubSet> loadImages(SortedSet<File> inputFiles)
				throws Exception {
			SortedSet<ImageSubSet> imageSubSets = new TreeSet<ImageSubSet>();

			SortedSet<File> imageFiles = new TreeSet<File>(
					new Comparator<File>() {
						@Override
						public int compare(File o1, File o2) {
							// Files sort by numeric innertype, then by name length, so "x2.png"
							// comes before "x10.png", unlike plain name order.
							int innertype1 = getInnertype(o1);
							int innertype2 = getInnertype(o2);
							int result = innertype1 - innertype2;
							if (result == 0) {
								result = o1.getName().length()
										- o2.getName().length();
							}
							return result;
						}
					});
			imageFiles.addAll(inputFiles);
			String base = getAlphaBasename(imageFiles.first().getName());

			// Read files, put into sets
			for (File file : imageFiles) {
				// Each file becomes its own one-image subset; "x01.png" after "x1.png" has the
				// same innertype and postfix, so the result set treats it as equal and does not
				// add it.
				LinkedHashSet<BufferedImage> images = new LinkedHashSet<BufferedImage>();
				images.add(ImageIO.read(file));

				// The remainder runs from the end of the first file's base to the first dot; a
				// trailing m, as in "icearrow1m.png", gives postfix "m".
				String remainder = file.getName().substring(base.length(),
						file.getName().indexOf('.'));
				String innertype = getInnertype(file) + "";
				if (remainder.endsWith("m")) {
					imageSubSets.add(new ImageSubSet(images, innertype, "m"));
				} else {
					imageSubSets.add(new ImageSubSet(images, innertype, ""));
				}
			}
			return imageSubSets;
		}

		// Parses the digits between the base and the first dot with one trailing m dropped, so
		// "icearrow1m.png" gives 1; no digits give 0, and other text throws NumberFormatException.
		final int getInnertype(File file) {
			int innertype = 0;
			String name = file.getName().contains(".") 
				? file.getName().substring(0, file.getName().indexOf("."))
				: file.getName();
			String base = getAlphaBasename(file.getName());
			String remainder = name.substring(base.length());
			if (!remainder.isEmpty()) {
				if (remainder.endsWith("m")) {
					remainder = remainder.substring(0, remainder.length() - 1);
				}
				if (!remainder.isEmpty()) {
					innertype = Integer.parseInt(remainder);
				}
			}
			return innertype;
		}

		@Override
		public String getBase(File file) {
			return getAlphaBasename(file.getName());
		}
	};

	/**
	 * Keeps a leading number, then cuts the name at the next digit and drops
	 * anything from the first dot on
	 * 
	 * <ul>
	 * <li>3gh_cao.Idle04m.png -> 3gh_cao
	 * <li>Luxanna03.png -> Luxanna
	 * </ul>
	 */
	public static String getAlphaBasename(String baseName) {
		// A name starting with digits keeps them as a prefix; a name of digits only leaves the
		// prefix empty and returns an empty string, and an empty input throws at charAt(0).
		String prefix = "";
		if (baseName.charAt(0) >= '0' && baseName.charAt(0) <= '9') {
			for (int i = 0; i < baseName.length(); i++) {
				if (baseName.charAt(i) < '0' || baseName.charAt(i) > '9') {
					prefix = baseName.substring(0, i);
					baseName = baseName.substring(i);
					break;
				}
			}
		}
		// Tracing "3gh_cao.Idle04m.png": the prefix is "3", the rest is cut at "0" to
		// "gh_cao.Idle", then at the dot to "gh_cao", giving "3gh_cao".
		for (int i = 0; i < baseName.length(); i++) {
			if (baseName.charAt(i) >= '0' && baseName.charAt(i) <= '9') {
				baseName = baseName.substring(0, i);
				break;
			}
		}
		return prefix + (baseName.contains(".") ? baseName.substring(0,
				baseName.indexOf(".")) : baseName);
	}

	public static String getNumericBasename(File file) {
		String baseName = file.getName();
		// Returns null unless the name has a dash and ends with exactly .png, so a ".PNG" file
		// yields null.
		if (baseName.contains("-") && baseName.endsWith(".png")) {
			baseName = baseName.substring(0, baseName.indexOf("-"));
			baseName = getAlphaBasename(baseName);
			return baseName;
		}
		return null;
	}
}
