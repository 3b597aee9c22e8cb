/*
 * Runs whole packaging jobs on solid-colour PNG frames drawn into a temporary folder, then checks
 * the .dat listings and sheet images written beside them. Each test draws frames with draw and
 * runs a Packager directly or through Launcher. It then reads the .dat lines with dat and subsets,
 * or reads the sheet pixels back. The colours map is shared between draw and the pixel checks, so
 * finding a frame's own colour on the sheet shows where that frame was placed.
 */
package caesar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import caesar.RectanglePacker.RectanglePackMode;

public class PackagerTest {

	/**
	 * JUnit gives each test a fresh temporary folder, and every relative path in these tests
	 * resolves against it.
	 */
	@TempDir
	File root;

	/** Colour each drawn frame was filled with, by file name. */
	private Map<String,Integer> colours=new HashMap<>();

	private void draw(String path, int width, int height) throws Exception {
		File file=new File(root,path);
		file.getParentFile().mkdirs();
		// Each call takes the next multiple of 0x3A5F17, cut to 24 bits, with full alpha. The
		// first frame is 0xFF3A5F17 and the second is 0xFF74BE2E. Redrawing a name already in the
		// map uses a later multiple, so the file's pixels change.
		int colour=0xFF000000|((colours.size()+1)*0x3A5F17&0xFFFFFF);
		// Keyed by bare file name, so when the same name is drawn in two folders, only the last
		// colour is kept.
		colours.put(file.getName(),colour);
		BufferedImage image=new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
		for(int y=0;y<height;y++)
			for(int x=0;x<width;x++)
				image.setRGB(x,y,colour);
		ImageIO.write(image,"png",file);
	}

	private List<String> dat(String path) throws Exception {
		return Files.readAllLines(new File(root,path).toPath());
	}

	private void pack(File folder, SearchMode searchMode, PackageMode packageMode, RectanglePackMode rectanglePackMode, boolean forceReWrite) throws Exception {
		new Packager(folder,searchMode,packageMode,rectanglePackMode,forceReWrite).pack();
	}

	/**
	 * Two folders: hero holds three 6x4 Hero frames, one mirrored Hero frame and three 5x7 Bush
	 * frames; arrow holds two 3x3 frames.
	 */
	private void drawSets() throws Exception {
		draw("hero/Hero-Walk-01.png",6,4);
		draw("hero/Hero-Walk-02.png",6,4);
		draw("hero/Hero-Idle-01.png",6,4);
		draw("hero/Hero-Walk-01m.png",6,4);
		draw("hero/Bush-01.png",5,7);
		draw("hero/Bush-02.png",5,7);
		draw("hero/Bush1-01.png",5,7);
		draw("arrow/icearrow1.png",3,3);
		draw("arrow/icearrow1m.png",3,3);
	}

	@Test
	public void defaultJobWritesOneSheetAFolderWithEachFrameAtItsPlace() throws Exception {
		drawSets();
		new Packager(root).pack();

		// A frame name with no digits after its base, as in Bush-01, is listed with innertype 0. A
		// name with no trailing m has an empty suffix field.
		assertEquals(List.of("Bush, 0, , 2","Bush, 1, , 1","Hero, Idle, , 1","Hero, Walk, , 2","Hero, Walk, m, 1"),subsets(dat("hero/_hero.dat")));
		assertEquals(List.of("icearrow, 1, , 1","icearrow, 1, m, 1"),subsets(dat("arrow/_arrow.dat")));
		assertTrue(dat("hero/_hero.dat").get(0).startsWith("#"));
		// The root holds no image of its own, so no sheet is written for it.
		assertFalse(new File(root,"_"+root.getName()+".png").exists());

		// Frames of a subset stand side by side from the subset's x, y.
		String[][] frames={{"hero","Bush-01.png","Bush-02.png"},{"hero","Bush1-01.png"},{"hero","Hero-Idle-01.png"},{"hero","Hero-Walk-01.png","Hero-Walk-02.png"},
				{"hero","Hero-Walk-01m.png"},{"arrow","icearrow1.png"},{"arrow","icearrow1m.png"}};
		// Counts the lines read so far per folder; merge returns 1 on a folder's first subset, so
		// the header line is skipped. The frames array follows the order of the .dat lines.
		Map<String,Integer> line=new HashMap<>();
		for(String[] subset : frames){
			List<String> lines=dat(subset[0]+"/_"+subset[0]+".dat");
			int index=line.merge(subset[0],1,Integer::sum);
			// The limit of -1 keeps the empty suffix field, so fields 4 to 7 stay x, y, width and
			// height.
			String[] field=lines.get(index).split(", ",-1);
			BufferedImage sheet=ImageIO.read(new File(root,subset[0]+"/_"+subset[0]+".png"));
			int x=Integer.parseInt(field[4]),y=Integer.parseInt(field[5]),width=Integer.parseInt(field[6]),height=Integer.parseInt(field[7]);
			// Frame i of a subset starts at x+(i-1)*width; Bush-02, for example, starts at x+5
			// because Bush frames are 5 wide.
			for(int i=1;i<subset.length;i++)
				for(int dy=0;dy<height;dy++)
					for(int dx=0;dx<width;dx++)
						assertEquals(colours.get(subset[i]),sheet.getRGB(x+(i-1)*width+dx,y+dy),subset[i]);
		}
	}

	/**
	 * Drops the header line and keeps the first four fields of each line: base name, innertype,
	 * suffix and frame count.
	 */
	private static List<String> subsets(List<String> lines) {
		List<String> result=new ArrayList<>();
		for(String line : lines.subList(1,lines.size()))
			result.add(String.join(", ",List.of(line.split(", ",-1)).subList(0,4)));
		return result;
	}

	@Test
	public void perImageSetWritesOneSheetASet() throws Exception {
		drawSets();
		pack(new File(root,"hero"),SearchMode.RECURSIVE,PackageMode.PER_IMAGE_SET,RectanglePackMode.GREEDY,false);

		assertEquals(List.of("Bush, 0, , 2","Bush, 1, , 1"),subsets(dat("hero/_Bush.dat")));
		assertEquals(List.of("Hero, Idle, , 1","Hero, Walk, , 2","Hero, Walk, m, 1"),subsets(dat("hero/_Hero.dat")));
		assertTrue(new File(root,"hero/_Hero.png").exists());
		// Per-set output is named after each base name, and no per-folder file is written.
		assertFalse(new File(root,"hero/_hero.dat").exists());
	}

	@Test
	public void flatReadsOnlyTheFolderItselfAndRecursiveItsSubfolders() throws Exception {
		draw("Top-01.png",4,4);
		draw("sub/Low-01.png",4,4);
		pack(root,SearchMode.FLAT,PackageMode.PER_FOLDER,RectanglePackMode.GREEDY,false);
		assertTrue(new File(root,"_"+root.getName()+".dat").exists());
		assertFalse(new File(root,"sub/_sub.dat").exists());

		pack(root,SearchMode.RECURSIVE,PackageMode.PER_FOLDER,RectanglePackMode.GREEDY,false);
		assertTrue(new File(root,"sub/_sub.dat").exists());
	}

	@Test
	public void unchangedFolderIsSkippedUntilAnImageChangesOrRewriteIsAsked() throws Exception {
		draw("a/Tree-01.png",4,4);
		File sheet=new File(root,"a/_a.png");
		pack(root,SearchMode.RECURSIVE,PackageMode.PER_FOLDER,RectanglePackMode.GREEDY,false);
		// Deleting the sheet makes a rebuild visible; the assertion also proves the first run
		// wrote it.
		assertTrue(sheet.delete());

		pack(root,SearchMode.RECURSIVE,PackageMode.PER_FOLDER,RectanglePackMode.GREEDY,false);
		// The images are unchanged, so the folder is skipped even though its sheet is gone.
		assertFalse(sheet.exists());

		// The redraw gives this name a new colour, so the file differs and the next run rebuilds
		// the sheet.
		draw("a/Tree-01.png",4,4);
		pack(root,SearchMode.RECURSIVE,PackageMode.PER_FOLDER,RectanglePackMode.GREEDY,false);
		assertTrue(sheet.delete());

		pack(root,SearchMode.RECURSIVE,PackageMode.PER_FOLDER,RectanglePackMode.GREEDY,true);
		assertTrue(sheet.exists());
	}

	@Test
	public void launcherAppliesTheModesBeforeEachFolder() throws Exception {
		drawSets();
		// Arguments are read in order: each mode word sets the mode for the folder paths after it.
		// Lower-case words are accepted as well as upper case.
		Launcher.main(new String[]{"per_image_set",new File(root,"arrow").getPath(),"PER_FOLDER","linear",new File(root,"hero").getPath()});

		assertTrue(new File(root,"arrow/_icearrow.dat").exists());
		assertFalse(new File(root,"arrow/_arrow.dat").exists());
		for(String line : dat("hero/_hero.dat").subList(1,6))
			assertEquals("2",line.split(", ")[4]);
	}

	@Test
	public void linearStacksTheSubsetsInOneColumnInsideTheSheet() throws Exception {
		drawSets();
		pack(new File(root,"hero"),SearchMode.RECURSIVE,PackageMode.PER_FOLDER,RectanglePackMode.LINEAR,false);

		BufferedImage sheet=ImageIO.read(new File(root,"hero/_hero.png"));
		int bottom=0;
		for(String line : dat("hero/_hero.dat").subList(1,6)){
			String[] field=line.split(", ");
			int x=Integer.parseInt(field[4]),y=Integer.parseInt(field[5]);
			assertEquals(2,x);
			// Strictly greater, so each subset leaves at least a one-pixel gap below the one
			// above; the first also starts below row 0.
			assertTrue(y>bottom);
			bottom=y+Integer.parseInt(field[7]);
			// The strict comparisons require a margin to the sheet's right and bottom edges.
			assertTrue(x+Integer.parseInt(field[3])*Integer.parseInt(field[6])<sheet.getWidth() && bottom<sheet.getHeight());
		}
	}

	@Test
	public void innertypesFollowTheNamesAndStrayFilesAreSkipped() throws Exception {
		draw("a/Tree1-01.png",4,4);
		draw("a/Tree1-02.png",4,4);
		draw("b/Hero-Idle-01.png",4,4);
		draw("b/Hero-Walk-01m.png",4,4);
		draw("b/icearrow1.png",4,4);
		draw("b/icearrow1_old.png",4,4);
		draw("c/Bush-01.png",4,4);
		draw("c/Bush10-01.png",4,4);
		draw("c/Bush2-01.png",4,4);
		new Packager(root).pack();

		assertEquals(List.of("Tree, 1, , 2"),subsets(dat("a/_a.dat")));
		assertEquals(List.of("Hero, Idle, , 1","Hero, Walk, m, 1","icearrow, 1, , 1"),subsets(dat("b/_b.dat")));
		// Innertypes sort as text, so 10 comes before 2; icearrow1_old in folder b appears on no
		// line.
		assertEquals(List.of("Bush, 0, , 1","Bush, 10, , 1","Bush, 2, , 1"),subsets(dat("c/_c.dat")));
	}

}
