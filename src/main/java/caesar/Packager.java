/*
 * Scans a root directory for image files, groups consecutive files of each directory into image
 * sets that some PackageFormat accepts, loads them, and packs them into atlas images. pack() runs
 * its stages in a fixed order: resetData, findFiles, analyzeFiles, loadImageSets, packImageSets.
 * Each stage fills the shared lists and maps that the next stage reads. Each output gets a PNG
 * atlas and a ".dat" text file. The first line of that file holds a '#' and a hash of the image
 * bytes, so an unchanged output is skipped unless a rewrite is forced.
 */
package caesar;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * The actual packaging is done from here.
 */
public class Packager {

	/**
	 * Matched case-sensitively against everything after the first dot of a file name, so
	 * "hero.png" passes but "hero.walk.png" yields "walk.png" and is ignored.
	 */
	public static final Collection<String> IMAGE_FORMATS = new HashSet<>(Arrays.asList("PNG","png","JPG","jpg","JPEG","jpeg","GIF","gif"));

	public final SearchMode searchMode;
	public final PackageMode packageMode;
	public final RectanglePacker.RectanglePackMode rectanglePackMode;

	/**
	 * Only read by pack(), which passes it to findFiles as the starting directory.
	 */
	private File rootFile;

	private List<File> allImageFiles=new ArrayList<>();
	/**
	 * Keyed by the directory being listed; a directory gets an entry only once it holds at least
	 * one image file.
	 */
	private Map<File,List<File>> filesPerDirectory=new HashMap<>();
	/**
	 * Filled by loadImageSets; PER_FOLDER packing writes one atlas per key.
	 */
	private Map<File,List<ImageSet>> imageSetsPerDirectory=new HashMap<>();

	private List<File> allDirectories=new ArrayList<>();

	private List<ImageSet> imageSets =new ArrayList<>();

	/**
	 * Both counters are zeroed by packImageSets, not resetData; pack() logs them, with skipped
	 * sets computed as imageSets.size() minus packedSetsCount.
	 */
	private int totalImageCount;
	private int packedSetsCount;

	/**
	 * When true, writeImageData rebuilds an output even if its stored hash matches the computed
	 * one.
	 */
	private boolean forceReWrite;

	public Packager(String rootFile){
		this(new File(rootFile));
	}

	public Packager(File rootFile){
		// Defaults are recursive search, one atlas per folder, greedy rectangle packing and no
		// forced rewrite.
		this(rootFile, SearchMode.RECURSIVE,PackageMode.PER_FOLDER,RectanglePacker.RectanglePackMode.GREEDY,false);
	}

	public Packager(File rootFile, SearchMode searchMode, PackageMode packageMode, RectanglePacker.RectanglePackMode rectanglePackMode, boolean forceEntireReWrite){
		this.rootFile=rootFile;
		this.searchMode=searchMode;
		this.packageMode=packageMode;
		this.rectanglePackMode=rectanglePackMode;
		this.forceReWrite=forceEntireReWrite;
	}

	public void pack() throws Exception{

		Debug.log("Packaging image files, starting in "+rootFile.getPath()+", search mode is "+searchMode+" and package mode is "+packageMode);

		long beforeTime=System.currentTimeMillis();

		Debug.log("Resetting data...");
		resetData();

		Debug.log("Searching for files ("+searchMode+")...");
		findFiles(rootFile,searchMode);

		Debug.log("Analysing files...");
		analyzeFiles();

		Debug.log("Loading image sets...");
		loadImageSets();

		Debug.log("Packing image sets...");
		packImageSets();

		Debug.log("Packaging complete, packed "+packedSetsCount+" image sets (skipped "+(imageSets.size()-packedSetsCount)+" sets, "+totalImageCount+" packed images) from "+imageSetsPerDirectory.size()+" directories, took "+(System.currentTimeMillis()-beforeTime)+"ms.");

	}

	private void resetData() {
		allImageFiles.clear();
		allDirectories.clear();
		filesPerDirectory.clear();
		imageSetsPerDirectory.clear();
		imageSets.clear();
	}

	private void findFiles(File rootFile, SearchMode searchMode) throws Exception {
		// Checked first because listFiles returns null for a non-directory, which the sort below
		// could not handle.
		if(!rootFile.isDirectory())
			throw new RuntimeException("Root file "+rootFile.getAbsolutePath()+" is not a directory.");

		// In RECURSIVE mode, subdirectories are walked depth-first; otherwise only direct children
		// are listed. The listing is walked in name order, so that the files of one image set
		// stand next to each other.
		File[] files=rootFile.listFiles();
		Arrays.sort(files);
		for(File file : files) {
			if(file.isDirectory()) {
				// Directories are recorded even in non-recursive mode; only the descent depends on
				// the search mode.
				allDirectories.add(file);
				if(searchMode==SearchMode.RECURSIVE)
					findFiles(file,searchMode);
			}else if(isImageFile(file)){
				allImageFiles.add(file);
				if(filesPerDirectory.get(rootFile)==null)
					filesPerDirectory.put(rootFile,new ArrayList<File>());
				filesPerDirectory.get(rootFile).add(file);
			}
		}
	}

	/**
	 * Greedy grouping: files are added to a buffer while the current format still accepts it. For
	 * example, if [f1,f2] is valid and no format accepts [f1,f2,f3], then {f1,f2} becomes a set
	 * and the buffer restarts as [f3].
	 */
	private void analyzeFiles() {

		List<File> fileListBuffer=new ArrayList<File>();
		PackageFormat currentFormat=null;

		File lastDirectory=null;

		for(File directory : filesPerDirectory.keySet()) {

			for(File file : filesPerDirectory.get(directory)) {

				// Names starting with "_" are skipped; writeImageData gives its outputs that
				// prefix, so generated atlases are not read back as input.
				if(file.getName().startsWith("_")) continue;

				fileListBuffer.add(file);

				// Another format may accept the longer buffer, so every format is tried before the
				// set is closed.
				if(currentFormat!=null && !currentFormat.isValid(fileListBuffer)) {

					boolean newFormat=false;

					for(PackageFormat format : PackageFormat.values())
						if(format.isValid(fileListBuffer)) {
							currentFormat=format;
							newFormat=true;
							break;
						}

					if(!newFormat) {

						// The file that broke validity is taken back out, so the emitted set is
						// the last buffer that was valid.
						fileListBuffer.remove(fileListBuffer.size()-1);

						// The TreeSet orders the set's files by path; the set's parent is the
						// directory of the last file added.
						imageSets.add(new ImageSet(lastDirectory,new TreeSet<File>(fileListBuffer),currentFormat));

						currentFormat=null;

						fileListBuffer.clear();
						fileListBuffer.add(file);

					}

				}

				// Runs for the first file and after a restart; if no format accepts even the fresh
				// buffer, the buffer is emptied and that file starts no set.
				if(currentFormat==null) {

					for(PackageFormat format : PackageFormat.values())
						if(format.isValid(fileListBuffer)) {
							currentFormat=format;
							break;
						}
					if(currentFormat==null) {
						fileListBuffer.clear();
					}

				}

				lastDirectory=directory;
			}

			// Leftover files become a set only if the current format still accepts them at the end
			// of the directory; otherwise buffer and format carry into the next directory visited.
			if(currentFormat==null || fileListBuffer.isEmpty()) continue;

			if(!currentFormat.isValid(fileListBuffer)) continue;

			imageSets.add(new ImageSet(lastDirectory,new TreeSet<File>(fileListBuffer),currentFormat));
			fileListBuffer.clear();
			currentFormat=null;

		}

	}

	/**
	 * Loads every set's images and indexes the sets by parent directory. Only sets passing through
	 * here are seen by PER_FOLDER packing.
	 */
	private void loadImageSets() throws Exception {

		for(ImageSet set : imageSets) {

			Debug.log("Loading "+set.getImageFiles().size()+" images for image set "+set.getFullName()+" (format is "+set.getFormat()+") ...");

			set.loadImages();

			if(imageSetsPerDirectory.get(set.getParent())==null)
				imageSetsPerDirectory.put(set.getParent(),new ArrayList<ImageSet>());

			imageSetsPerDirectory.get(set.getParent()).add(set);

		}

	}

	private void packImageSets() throws Exception {

		totalImageCount=0;
		packedSetsCount=0;

		if(packageMode==PackageMode.PER_FOLDER){

			for(File directory : imageSetsPerDirectory.keySet()) {

				// The atlas is named after its directory and placed inside it: "res/ui" gives
				// "res/ui/ui", which writeImageData turns into "res/ui/_ui".
				writeImageData(directory.getPath().replace('\\','/')+"/"+directory.getName(),imageSetsPerDirectory.get(directory));

			}

		}else if(packageMode==PackageMode.PER_IMAGE_SET){

			for(ImageSet imageSet : imageSets) {

				// This local list shadows the field and wraps the one set, so each set gets its
				// own atlas.
				List<ImageSet> imageSets=new ArrayList<ImageSet>(1);
				imageSets.add(imageSet);

				writeImageData(imageSet.getFullName(),imageSets);

			}

		}

	}

	@SuppressWarnings("unused")
	private void writeImageData(String outputPath, Collection<ImageSet> imageSets) throws Exception {

		LinkedHashSet<ImageSubSet> imageSubSets=new LinkedHashSet<ImageSubSet>();

		// The hash starts with Launcher.getHash() and appends one hex value per subset. That value
		// is built from the concatenated Arrays.hashCode of each frame's bytes, so any pixel
		// change gives a new hash.
		String computedHash=Launcher.getHash();

		for(ImageSet imageSet : imageSets)
			imageSubSets.addAll(imageSet.getImageSubSets());

		for(ImageSubSet subSet : imageSubSets){
			String subHash="";
			for(BufferedImage img : subSet.getImages()){
				// The cast requires byte-backed rasters; an image with another buffer type throws
				// ClassCastException here.
				byte[] imageBytes=((DataBufferByte)img.getData().getDataBuffer()).getData();
				subHash+=Arrays.hashCode(imageBytes);
			}
			computedHash+=Integer.toHexString(subHash.hashCode());
		}

		outputPath=outputPath.replace('\\','/');

		// Prefixes the last path segment with "_": "res/ui/ui" becomes "res/ui/_ui", and a bare
		// "ui" becomes "_ui".
		outputPath=outputPath.contains("/")?(outputPath.substring(0,outputPath.lastIndexOf('/')+1)+"_"+outputPath.substring(outputPath.lastIndexOf('/')+1)):("_"+outputPath);

		File configFile=new File(outputPath+".dat");

		String readHash="";

		// Only the first line is compared; a missing or empty file leaves readHash as "", which
		// never matches a computed hash.
		if(configFile.exists()) {
			BufferedReader reader=new BufferedReader(new FileReader(configFile));
			readHash=reader.readLine();
			if(readHash==null)
				readHash="";
			if(readHash.startsWith("#"))
				readHash=readHash.substring(1);
			reader.close();
		}

		if(computedHash.equals(readHash) && !forceReWrite){
			Debug.log("Skipping "+outputPath+", looks like nothing changed there...");
			return;
		}else if(!computedHash.equals(readHash)){
			Debug.log("Continuing as computedHash "+computedHash.substring(0,Math.min(computedHash.length(),20))+" and readHash "+readHash.substring(0,Math.min(readHash.length(),20))+" didn't match...");
		}else if(forceReWrite){
			Debug.log("Continuing because of forced rewrite flag...");
		}

		Debug.log("Packing "+imageSets.size()+" image sets ("+imageSubSets.size()+" subsets) from "+outputPath+" using "+rectanglePackMode+" ...");

		RectanglePacker packer=new RectanglePacker(imageSubSets, rectanglePackMode);

		// The returned bounding rectangle sizes the atlas; each subset's getRectangle() below
		// gives its placement.
		Rectangle boundingRectangle=packer.pack();

		BufferedImage outputImage=new BufferedImage(boundingRectangle.width,boundingRectangle.height,BufferedImage.TYPE_INT_ARGB);
		Graphics outG=outputImage.getGraphics();

		boolean debugMode=false;

		Debug.log("Rendering output image ("+outputImage.getWidth()+"x"+outputImage.getHeight()+")"+(debugMode?" in DEBUG mode":"")+" ...");

		for(ImageSubSet imageSubSet : imageSubSets){

			int i=0;

			// Converted so each frame is drawn with an alpha channel, which the border passes
			// below test through getRGB.
			imageSubSet.convertTo(BufferedImage.TYPE_INT_ARGB);

			for(BufferedImage image : imageSubSet.getImages()){

				// Frames of a subset sit side by side: with rectangle x=10 and base width 16,
				// frame 2 starts at x=42.
				int xPos=imageSubSet.getRectangle().x+i*imageSubSet.getBaseWidth();
				int yPos=imageSubSet.getRectangle().y;

				//render image
				outG.drawImage(image,xPos,yPos,null);

				//PREPARE FOR BORDER
				//give fully transparent pixels the colour of an opaque neighbour
				for(int y=yPos-1;y<image.getHeight()+yPos+1;y++){
					// The scan reaches one pixel past each edge. A transparent pixel takes the
					// colour of its first opaque neighbour, checked right, left, below, above,
					// while keeping alpha 0, so filtered sampling at sprite edges blends toward
					// real colours.
					for(int x=xPos-1;x<image.getWidth()+xPos+1;x++){
						// Any pixel access failure here ends the whole process with exit code -1
						// after logging.
						try{
							int curPixel=outputImage.getRGB(x,y);
							if((curPixel>>24&0xff)==0){
								if((outputImage.getRGB(x+1,y)>>24&0xff)!=0){
									// The mask keeps the neighbour's RGB but forces alpha to zero,
									// so the pixel stays invisible.
									outputImage.setRGB(x,y,outputImage.getRGB(x+1,y)&0x00FFFFFF);
								}else if(x>0 && (outputImage.getRGB(x-1,y)>>24&0xff)!=0){
									outputImage.setRGB(x,y,outputImage.getRGB(x-1,y)&0x00FFFFFF);
								}else if((outputImage.getRGB(x,y+1)>>24&0xff)!=0){
									outputImage.setRGB(x,y,outputImage.getRGB(x,y+1)&0x00FFFFFF);
								}else if(y>0 && (outputImage.getRGB(x,y-1)>>24&0xff)!=0){
									outputImage.setRGB(x,y,outputImage.getRGB(x,y-1)&0x00FFFFFF);
								}
							}
						}catch(Exception e){
							Debug.warn("Exception while getting or setting pixels around x:"+x+" y:"+y+": "+e,e);
							System.exit(-1);
						}
					}
				}

				//RENDER BORDER
				//horizontal border
				for(int x=xPos;x<xPos+image.getWidth();x++){
					// Opaque top-row pixels are copied one row above the frame, and opaque
					// bottom-row pixels are copied into the two rows below it.
					int pixelTop=outputImage.getRGB(x,yPos);
					int pixelBottom=outputImage.getRGB(x,yPos+image.getHeight()-1);
					if((pixelTop>>24&0xff)!=0)
						outputImage.setRGB(x,yPos-1,pixelTop);
					if((pixelBottom>>24&0xff)!=0){
						outputImage.setRGB(x,yPos+image.getHeight(),pixelBottom);
						outputImage.setRGB(x,yPos+image.getHeight()+1,pixelBottom);
					}
				}

				//vertical border
				for(int y=yPos;y<yPos+image.getHeight();y++){
					int pixelLeft=outputImage.getRGB(xPos,y);
					int pixelRight=outputImage.getRGB(xPos+image.getWidth()-1,y);
					// Frames of a subset touch, so only the subset's outer columns get a side
					// border; between frames it would overwrite the neighbouring frame.
					if(i==0 && (pixelLeft>>24&0xff)!=0)
						outputImage.setRGB(xPos-1,y,pixelLeft);
					// Only the subset's last frame copies its right column outward, matching the
					// left-column rule for frame 0.
					if(i==imageSubSet.getImages().size()-1 && (pixelRight>>24&0xff)!=0)
						outputImage.setRGB(xPos+image.getWidth(),y,pixelRight);
				}

				if(debugMode){

					Random rng=new Random((long)(imageSubSet.getRectangle().getWidth()*imageSubSet.getRectangle().getHeight()));
					Color fillColor=new Color(rng.nextFloat(),rng.nextFloat(),rng.nextFloat());

					outG.setColor(fillColor);
					outG.fillRect(imageSubSet.getRectangle().x+i*imageSubSet.getBaseWidth(),imageSubSet.getRectangle().y,imageSubSet.getBaseWidth(),imageSubSet.getBaseHeight());

					outG.setColor(new Color(256-fillColor.getRed(),256-fillColor.getGreen(),256-fillColor.getBlue()));
					outG.drawString(imageSubSet.getRectangle().width+"x"+imageSubSet.getRectangle().height,imageSubSet.getRectangle().x,imageSubSet.getRectangle().y+20);

				}

				i++;
				totalImageCount++;
			}

		}

		Debug.log("Writing image set configuration "+configFile+" ...");

		// FileWriter creates or truncates the file, replacing any previous hash and entries.
		BufferedWriter writer=new BufferedWriter(new FileWriter(configFile));

		if(!configFile.exists()) configFile.createNewFile();

		// The '#' marks the hash line; the reading code above strips it before comparing.
		writer.write("#"+computedHash+"\n");

		for(ImageSet imageSet : imageSets)
			for(ImageSubSet imageSubSet : imageSet.getImageSubSets()){
				// One line per subset: base name, innertype, postfix, frame count, x, y, base
				// width, base height. Arrays.toString joins them with ", ", and its brackets are
				// cut below.
				String[] line=new String[]{imageSet.getBaseName(),imageSubSet.getInnertype(),imageSubSet.getPostfix(),imageSubSet.getImages().size()+"",imageSubSet.getRectangle().x+"",imageSubSet.getRectangle().y+"",imageSubSet.getBaseWidth()+"",imageSubSet.getBaseHeight()+""};
				String data=Arrays.toString(line);
				data=data.substring(1,data.length()-1); //cut brackets
				writer.write(data+"\n");
			}

		writer.close();

		Debug.log("Encoding and storing "+outputPath+".png ...");

		outG.dispose();

		ImageIO.write(outputImage,"PNG",new File(outputPath+".png"));

		// Counts only sets actually written; skipped outputs return earlier and add nothing.
		packedSetsCount+=imageSets.size();

	}

	private boolean isImageFile(File file) {
		return isImageFile(file.getName());
	}

	/**
	 * A name without a dot is rejected before the substring, so "README" never reaches the
	 * extension lookup.
	 */
	private boolean isImageFile(String fileName) {
		if(!fileName.contains(".")) return false;
		return IMAGE_FORMATS.contains(fileName.substring(fileName.indexOf(".")+1));
	}

}
