/*
 * Reads the arguments in order: each mode name switches the current package, search or packing
 * mode, and each new existing path records the modes in force at that moment, so a mode only
 * affects paths named after it, while -rewrite or -all applies to every path. With no usable path,
 * res is packed with the last chosen modes; then one Packager per path runs in argument order.
 */
package caesar;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import caesar.RectanglePacker.RectanglePackMode;

public class Launcher {
	/**
	 * Hash used in naming output image sets. Starts out random and is replaced
	 * by the hex length of the running code source when that is available.
	 */
	private static String hash = Float.toHexString((float) Math.random());

	public static void main(String[] args) throws Exception {
		PackageMode curPackageMode = PackageMode.PER_FOLDER;
		SearchMode curSearchMode = SearchMode.RECURSIVE;
		RectanglePackMode curRectPackMode = RectanglePackMode.GREEDY;

		LinkedHashSet<File> paths = new LinkedHashSet<File>();
		List<PackageMode> packageModes = new ArrayList<PackageMode>();
		List<SearchMode> searchModes = new ArrayList<SearchMode>();
		List<RectanglePackMode> rectPackModes = new ArrayList<RectanglePackMode>();
		File current = new File(Launcher.class.getProtectionDomain()
				.getCodeSource().getLocation().toURI());
		// The hex byte length of the code source replaces the random hash, so one build names its
		// output alike across runs; a missing or empty location keeps the random value.
		if (current.exists() && (current.length() != 0)) {
			hash = Long.toHexString( current.length() );
		}
		boolean forceReWrite = false;
		for (String arg : args) {
			// Each break ends matching for this argument, so a mode name is never also taken as a
			// path.
			matching_arg: {
				for (PackageMode mode : PackageMode.values()) {
					if (mode.name().equalsIgnoreCase(arg)) {
						curPackageMode = mode;
						break matching_arg;
					}
				}
				for (SearchMode mode : SearchMode.values()) {
					if (mode.name().equalsIgnoreCase(arg)) {
						curSearchMode = mode;
						break matching_arg;
					}
				}
				for (RectanglePackMode mode : RectanglePackMode.values()) {
					if (mode.name().equalsIgnoreCase(arg)) {
						curRectPackMode = mode;
						break matching_arg;
					}
				}
				if ( arg.equals( "-rewrite" ) || arg.equals( "-all" ) ) {
					forceReWrite = true;
					break matching_arg;
				}
				
				if (new File(arg).exists()) {
					// Keep the mode lists aligned with the distinct paths
					if (paths.add(new File(arg))) {
						packageModes.add(curPackageMode);
						rectPackModes.add(curRectPackMode);
						searchModes.add(curSearchMode);
					}
				}
			}
		}
		if (paths.isEmpty()) {
			paths.add(new File("res"));
			packageModes.add(curPackageMode);
			rectPackModes.add(curRectPackMode);
			searchModes.add(curSearchMode);
		}
		// index walks the parallel lists in the set's insertion order, which is the order they
		// were filled.
		int index = 0;
		for (File folder : paths) {
			final Packager packer = new Packager(folder,
					searchModes.get(index), packageModes.get(index),
					rectPackModes.get(index), forceReWrite);
			packer.pack();
			index++;
		}
	}

	/**
	 * Hash used in naming output image sets.
	 */
	public static String getHash() {
		return hash;
	}
}
