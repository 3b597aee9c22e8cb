/*
 * Checks rectangle packing and the file-name rules of PackageFormat without touching the disk. Box
 * hands the packer bare rectangles at the origin, and the greedy test reads back the positions
 * written into them. The name tests use File objects whose paths need not exist.
 */
package caesar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import caesar.RectanglePacker.RectanglePackMode;

public class RulesTest {

	private static class Box implements IPackableRectangle<Box> {
		private final Rectangle rectangle;

		Box(int width, int height) {
			rectangle = new Rectangle(0, 0, width, height);
		}

		@Override
		public Rectangle getRectangle() {
			return rectangle;
		}

		@Override
		public int compareTo(Box other) {
			return Integer.compare(hashCode(), other.hashCode());
		}
	}

	@Test
	public void greedyPlacesRectanglesInsideTheBoxWithoutOverlap() {
		List<Box> boxes = new ArrayList<Box>();
		// Mixes wide, tall and square sizes, and includes two equal 12x30 boxes.
		int[][] sizes = { { 40, 10 }, { 12, 30 }, { 12, 30 }, { 7, 7 }, { 25, 3 }, { 3, 25 }, { 16, 16 }, { 9, 14 } };
		for (int[] size : sizes) {
			boxes.add(new Box(size[0], size[1]));
		}
		Rectangle box = new RectanglePacker(boxes, RectanglePackMode.GREEDY).pack();
		for (int i = 0; i < boxes.size(); i++) {
			Rectangle rectangle = boxes.get(i).getRectangle();
			// A kept width shows the rectangle was not turned on its side, except for squares,
			// where a turn cannot be seen.
			assertEquals(sizes[i][0], rectangle.width);
			assertTrue(box.contains(rectangle), rectangle.toString());
			for (int j = i + 1; j < boxes.size(); j++) {
				// java.awt.Rectangle.intersects is false for rectangles that only share an edge,
				// so touching boxes pass.
				assertFalse(rectangle.intersects(boxes.get(j).getRectangle()), rectangle + " " + boxes.get(j).getRectangle());
			}
		}
	}

	private static List<File> files(String... names) {
		List<File> files = new ArrayList<File>();
		for (String name : names) {
			files.add(new File(name));
		}
		return files;
	}

	@Test
	public void formatsAcceptTheirOwnRunAndRefuseMixedBases() {
		// One base name with two different alphabetic innertypes is accepted; two base names are
		// refused.
		assertTrue(PackageFormat.ALPHABETIC_INNERTYPES_AND_ANIMATIONS.isValid(files("Beani-RiverTile-01.png", "Beani-Shore-01m.png")));
		assertFalse(PackageFormat.ALPHABETIC_INNERTYPES_AND_ANIMATIONS.isValid(files("Beani-RiverTile-01.png", "Hero-Walk-01.png")));
		assertTrue(PackageFormat.NUMERIC_INNERTYPES_AND_ANIMATIONS.isValid(files("Bush-01.png", "Bush1-01m.png")));
		assertFalse(PackageFormat.NUMERIC_INNERTYPES_AND_ANIMATIONS.isValid(files("Bush-01.png", "Tree-01.png")));
		// A numeric format refuses a frame whose innertype is alphabetic.
		assertFalse(PackageFormat.NUMERIC_INNERTYPES_AND_ANIMATIONS.isValid(files("Hero-Walk-01.png")));
		assertTrue(PackageFormat.NUMERIC_INNERTYPES.isValid(files("icearrow1.png", "icearrow1m.png")));
		assertFalse(PackageFormat.NUMERIC_INNERTYPES.isValid(files("icearrow1.png", "firearrow1.png")));
		assertFalse(PackageFormat.NUMERIC_INNERTYPES.isValid(files("Bush-01.png")));
	}

	@Test
	public void alphaBasenameKeepsALeadingNumberAndCutsAtTheNextDigit() {
		// The leading digit stays in the base name, which ends before ".Idle"; in the second case
		// it ends before the digits.
		assertEquals("3gh_cao", PackageFormat.getAlphaBasename("3gh_cao.Idle04m.png"));
		assertEquals("Luxanna", PackageFormat.getAlphaBasename("Luxanna03.png"));
	}
}
