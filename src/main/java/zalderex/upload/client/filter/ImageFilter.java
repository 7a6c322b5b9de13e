/*
 * Scales or rotates one image file per call and writes the result as a new file, using a
 * properties set loaded in A(N, String) and overlaid with parameters from conf. A(Object) runs
 * three steps in order. readImage filters the file by extension, size and pixel limits and decodes
 * it through ImageIO or the AWT toolkit. scaleImage picks a target size and hands the work to
 * scaleWithAwt, scaleWithConfig or scaleMultiStep. writeImage names the output and encodes it,
 * with optional quality and copied metadata. executeRotation replaces the scaling step with
 * ImageRotation. Fields such as formatName, subsampling, metadata and outputFile carry per-image
 * state between these steps; listeners are told when an image is picked up, when its target is
 * known, and when it completes or fails. A() deletes the last output file.
 */
package zalderex.upload.client.filter;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import zalderex.transfer.client.core.D;
import zalderex.transfer.client.core.F;
import zalderex.transfer.client.core.L;
import zalderex.transfer.client.core.N;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

/**
 * A(N, String) must run before A(Object) or executeRotation, because it creates props and fills
 * the fields that those methods read.
 */
public class ImageFilter implements D {

	private static final Log log = LogFactory.getLog(ImageFilter.class);

	private static final String VERSION = "Image Filter 3.3 FINAL.001";

	/**
	 * Merged configuration; options such as "operation.error", "clean" and "enable" are looked up
	 * here at the moment they are needed.
	 */
	protected Properties props = null;
	/**
	 * Fixed factor from "scalefactor"; the default 1.0 means the factor is derived from the size
	 * bounds for each image instead.
	 */
	protected double scaleFactor = 1.0;
	/**
	 * Compression quality from "quality"; only values from 0 to 1 are applied, and -1 leaves the
	 * writer default.
	 */
	protected float quality = -1.0f;
	/**
	 * Size fields hold -1 when the property is missing or unparsable, and every check treats that
	 * as unset by testing for values above zero.
	 */
	protected int maxWidth = -1;
	protected int maxHeight = -1;
	protected int landscapeMaxWidth = -1;
	protected int landscapeMaxHeight = -1;
	protected int portraitMaxWidth = -1;
	protected int portraitMaxHeight = -1;
	/**
	 * Images whose width or height is at or below these limits are skipped by the scaling path
	 * only; rotation ignores them.
	 */
	protected int disableMaxWidth = -1;
	protected int disableMaxHeight = -1;
	/**
	 * Source subsampling chosen in readImage for the current image; -1 means none, and any other
	 * value makes scaleImage skip its own scale-factor and disable checks.
	 */
	protected int subsampling = -1;
	/**
	 * Images with more pixels than this are skipped by both the read and scale checks; -1 turns
	 * the limit off.
	 */
	protected long maxPixels = -1;

	/**
	 * Output directory; with "auto" it is replaced in writeImage by each source file's parent
	 * folder.
	 */
	protected String tempFolder = null;
	protected boolean autoTempFolder = false;
	/**
	 * Recognised values are "renameifneeded", other values starting with "rename", and "custom";
	 * anything else appends the output format to the full source name.
	 */
	protected String renamePolicy = null;
	protected String outFormat = null;
	/**
	 * Format of the current image as reported by its reader, replaced by outFormat before writing
	 * when that is set.
	 */
	protected String formatName = null;
	protected String impl = null;
	protected String multistepOption = null;
	protected String scaleOption = null;
	protected boolean forceRgb = false;
	/**
	 * Suffixes matched against the lower-cased file name; null means every file is accepted.
	 */
	protected ArrayList extensions = null;

	/**
	 * scaleWithConfig creates its compatible target images from this.
	 */
	protected GraphicsConfiguration graphicsConfig = null;
	/**
	 * Filled once in A(N, String); while it is null, the notify methods do nothing.
	 */
	protected List listeners = null;

	protected Conf conf = null;
	protected String overlayText = null;
	protected String imageLoader = null;
	protected File outputFile = null;
	/**
	 * Source metadata read in loadMetadata and used by copyMetadata within the same call; both
	 * operations reset it to null before and after.
	 */
	protected IIOMetadata metadata = null;
	protected String metadataOption = null;
	protected String filterName = null;

	protected String watermarkLocation = null;
	protected BufferedImage watermarkImage = null;
	/**
	 * Watermark opacity from "watermarkfactor"; 0.5 unless set.
	 */
	protected float watermarkAlpha = 0.5f;

	/**
	 * Only stores the configuration; nothing is loaded until A(N, String) runs.
	 */
	public ImageFilter(Conf clientConfig) {
		conf = clientConfig;
	}

	/**
	 * Finds the properties stream, loads it into props, applies conf overrides through
	 * loadProperties, reads the overlay text, records the default screen configuration, logs the
	 * ImageIO formats and takes the listener list from fReg.
	 */
	public void A(N fReg, String filterName) throws L {

		this.filterName = filterName;
		if(this.filterName == null) this.filterName = "";
		log.info("Initializing " + VERSION + " [" + this.filterName + "]");

		// Load the filter configuration
		InputStream config = null;
		// The properties name is looked up under filterName + "filterproperties", so each
		// filterName prefix selects its own file. When conf.P() is non-null the name is resolved
		// as a URL relative to it; otherwise it is loaded as a class-path resource.
		if((conf != null) && (conf.F(this.filterName + "filterproperties") != null)) {
			if(conf.P() != null) {
				try {
					config = new URL(conf.P(), conf.F(this.filterName + "filterproperties")).openStream();
				} catch(Exception ex) {
					log.error("Cannot load filter properties [" + this.filterName + "]", ex);
				}
			}
			else config = getClass().getClassLoader().getResourceAsStream(conf.F(this.filterName + "filterproperties"));
		}
		// Fallback used when no entry is configured or the URL could not be opened.
		if(config == null) config = getClass().getClassLoader().getResourceAsStream("scaling.properties");

		// Load filter properties
		props = new Properties();
		try {
			props.load(config);
			config.close();
		}
		catch(IOException ex) {
			log.error("Cannot load filter properties [" + this.filterName + "]", ex);
		}

		// Load parameters from property file
		loadProperties();

		// Load overlay text
		String registry = props.getProperty("regfile");
		// The overlay text used by drawOverlayText comes from resReader, which is given the
		// "regfile" property; a null or empty result means no text is drawn.
		zalderex.transfer.client.util.A resReader = new zalderex.transfer.client.util.A();
		resReader.B(conf.H());
		resReader.A(conf.P());
		resReader.A(registry);
		String error = resReader.E();
		if(error != null) log.error(error);
		overlayText = resReader.A();

		// Get graphics configuration
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		// Default screen configuration; scaleWithConfig builds its target images from it.
		GraphicsDevice gd = ge.getDefaultScreenDevice();
		graphicsConfig = gd.getDefaultConfiguration();

		// Print image readers and writers informations
		String readerFormats = "";
		String writerFormats = "";
		String[] readerFormatNames = ImageIO.getReaderFormatNames();
		if(readerFormatNames != null)
			for(int f=0; f<readerFormatNames.length; f++) readerFormats = readerFormats + readerFormatNames[f] + " ";
		String[] writerFormatNames = ImageIO.getWriterFormatNames();
		if(writerFormatNames != null)
			for(int f=0; f<writerFormatNames.length; f++) writerFormats = writerFormats + writerFormatNames[f] + " ";
		log.info("Supported readers [" + this.filterName + "]: " + readerFormats);
		log.info("Supported writers [" + this.filterName + "]: " + writerFormats);

		// Without fReg, listeners stays null and no notifications are sent.
		if(fReg != null) listeners = fReg.a();
	}

	/**
	 * Returns the configured fixed factor when it differs from 1.0; otherwise fits the image into
	 * a pair of bounds chosen by its orientation.
	 */
	protected double scaleFactorFor(int width, int height) {

		double scaleFactor = 1.0;

		if(this.scaleFactor == 1.0) {

			// Strictly wider images use the landscape bounds and strictly taller ones the portrait
			// bounds, each only when both values of the pair are set. Square images and images
			// without a usable pair fall back to maxwidth and maxheight.
			if((width > height) && (landscapeMaxWidth > 0) && (landscapeMaxHeight > 0)) {
				scaleFactor = computeScale(width, height, landscapeMaxWidth, landscapeMaxHeight, scaleOption);
			}
			else if((height > width) && (portraitMaxWidth > 0) && (portraitMaxHeight > 0)) {
				scaleFactor = computeScale(width, height, portraitMaxWidth, portraitMaxHeight, scaleOption);
			}
			else {
				// Missing general bounds are only logged; computeScale is still called with them.
				if((maxWidth <= 0) || (maxHeight <= 0))
					log.error("maxwidth and maxheight should be setup [" + filterName + "]");
				scaleFactor = computeScale(width, height, maxWidth, maxHeight, scaleOption);
			}
		}
		else scaleFactor = this.scaleFactor;

		return scaleFactor;
	}

	/**
	 * Finds the largest factor up to 1.0 that fits width x height inside maxWidth x maxHeight;
	 * with "allowmagnify" it also enlarges an image that already fits. Example: 3000x4000 into
	 * 1024x768 gives a horizontal factor of 1024/3000 = 0.341, which still leaves 1365 rows, so
	 * the vertical factor 768/4000 = 0.192 is taken and the result is 576x768.
	 */
	public double computeScale(int width, int height, int maxWidth, int maxHeight, String scaleOption) {

		double scaleFactor = 1.0;
		double horzScaleFactor = 1.0;
		double vertScaleFactor = 1.0;

		// The vertical factor is computed on its own only when the width fits but the height does
		// not; when both fit, both factors stay 1.0.
		if(width > maxWidth) {

			// Scale horizontally
			horzScaleFactor = ((double)maxWidth) / width;

			// Scale vertically
			int height2 = (int) (height * horzScaleFactor);
			// The height is checked after horizontal shrinking. For 4000x3000 into 1024x768 it
			// becomes exactly 768, so only 0.256 applies.
			if(height2 > maxHeight) {
				vertScaleFactor = ((double)maxHeight) / height;
			}
		}
		else if(height > maxHeight) {

			// Scale vertically
			vertScaleFactor = ((double)maxHeight) / height;
		}

		// Taking the smaller factor keeps both bounds satisfied.
		if(horzScaleFactor < vertScaleFactor) scaleFactor = horzScaleFactor;
		else scaleFactor = vertScaleFactor;

		// Scale factor computation depend on scale option
		if((scaleOption != null) && scaleOption.equalsIgnoreCase("allowmagnify") && (scaleFactor == 1.0)) {

			// Scale horizontally
			horzScaleFactor = ((double)maxWidth) / width;

			// Scale vertically
			int height2 = (int) (height * horzScaleFactor);
			// Magnify example: 500x400 into 1000x1000 gives a horizontal factor of 2.0 and 800
			// rows, which fit, so the factor is 2.0 and the output is 1000x800. An image that
			// exactly fits also reaches this branch, and its factor stays 1.0.
			if(height2 > maxHeight) vertScaleFactor = ((double)maxHeight) / height;
			else vertScaleFactor = horzScaleFactor;
			if(horzScaleFactor < vertScaleFactor) scaleFactor = horzScaleFactor;
			else scaleFactor = vertScaleFactor;
		}

		return scaleFactor;
	}

	/**
	 * Runs read, scale and write for one File and returns the written file, or null when the image
	 * was skipped, unreadable or not written. An IOException is rethrown wrapped in L. Any other
	 * Throwable is logged and reported to listeners, and is rethrown as RuntimeException only when
	 * "operation.error" is "abort".
	 */
	public Object A(Object object) throws L {

		// Clears the previous call's state so that a skipped image returns null and cannot pick up
		// old metadata.
		outputFile = null;
		metadata = null;
		try {
			BufferedImage image = readImage(object, null);
			if(image != null) {
				BufferedImage imageScaled = scaleImage(image, object);
				if(imageScaled != null) {
					// writeImage has already set outputFile before returning false, so the failure
					// message can name the target.
					if(!writeImage(imageScaled, object)) {
						notifyOnFail(new L(outputFile.getAbsolutePath(), "Error"));
						outputFile = null;
					}
					else notifyFilterCompleted(outputFile, "Done");
				}
			}
		}
		catch(IOException e) {
			throw new L(e);
		}
		catch(Throwable t) {
			log.error(t);
			// The failure message uses the source name, cast from object, followed by t.toString()
			// when the throwable has no message.
			String msg = t.getMessage();
			if(msg == null) msg = t.toString();
			notifyOnFail(new L(((File)object).getName() + " " + msg, "Error"));
			outputFile = null;
			String opOnError = (String) props.get("operation.error");
			if((opOnError != null) && opOnError.equalsIgnoreCase("abort")) throw new RuntimeException(t);
		}
		metadata = null;

		return outputFile;
	}

	/**
	 * Rotates instead of scaling, passing angle and scaleFactor to ImageRotation and writing the
	 * result with the same naming rules and error handling as A(Object).
	 */
	public Object executeRotation(Object object, Double angle, Double scaleFactor) throws L {

		outputFile = null;
		metadata = null;
		try {
			ImageRotation rot = new ImageRotation();
			// A non-null info makes readImage skip the disable.maxwidth and disable.maxheight
			// checks, so small images are rotated too.
			BufferedImage image = readImage(object, rot.getName());
			if(image != null) {

				// Checked again on the decoded image because the toolkit loader in readImage
				// applies no pixel limit.
				if((maxPixels > 0) && (image.getWidth() * image.getHeight() > maxPixels)) {
					log.info("Filter [" + filterName + "] disabled for image > " + maxPixels + " pixels");
				}
				else {
					// If needed image conversion to ensure transparency
					int transparency = image.getColorModel().getTransparency();
					// These formats have no alpha channel, so non-opaque images are flattened
					// before rotation.
					if((outFormat != null) &&
							(	outFormat.equalsIgnoreCase("jpg") ||
								outFormat.equalsIgnoreCase("jpeg") ||
								outFormat.equalsIgnoreCase("bmp")
							) && (transparency != Transparency.OPAQUE)) {
							image = ImageUtils.toOpaque(image);
					}

					// Proceed rotation
					String imageRotationAlg = props.getProperty("rotation.algorithm");
					// Algorithm name from "rotation.algorithm", null when unset.
					rot.setAlgorithm(imageRotationAlg);
					Object[] params = { angle, scaleFactor };
					notifyFilterStarted((File)object, rot.getName());
					BufferedImage imageRotate = rot.rotate(image, params);
					if(imageRotate != null) {

						if(!writeImage(imageRotate, object)) {
							notifyOnFail(new L(outputFile.getAbsolutePath(), rot.getName()));
							outputFile = null;
						}
						else notifyFilterCompleted(outputFile, rot.getName());
					}
				}
			}
		}
		catch(IOException e) {
			throw new L(e);
		}
		catch(Throwable t) {
			log.error(t);
			notifyOnFail(new L(((File)object).getName() + " " + t.getMessage(), "Error"));
			outputFile = null;
			String opOnError = (String) props.get("operation.error");
			if((opOnError != null) && opOnError.equalsIgnoreCase("abort")) throw new RuntimeException(t);
		}
		metadata = null;

		return outputFile;
	}

	/**
	 * Returns the decoded image, or null when the filter is disabled, the object is not an
	 * existing regular File, its extension is not listed, no reader matches, or a size limit
	 * excludes it. It resets formatName and subsampling, which later steps read.
	 */
	protected BufferedImage readImage(Object file, String info) {

		// Load in the image
		BufferedImage img = null;

		if(!isEnabled()) return null;

		if((file != null) && (file instanceof File) && ((File)file).isFile()) {

			String name = ((File)file).getName();
			boolean process = false;
			if((extensions != null) && (extensions.size() > 0)) {
				Iterator it = extensions.iterator();
				while(it.hasNext()) {
					// The name is lower-cased but the entries are not, so "jpg" matches
					// "Photo.JPG" while an upper-case entry matches nothing.
					if(name.toLowerCase().endsWith((String)it.next())) {
						process = true;
						break;
					}
				}
				if(!process) return null;
			}

			formatName = null;
			subsampling = -1;
			notifyFilterStarting((File)file, info);
			// The toolkit path skips forceRgb, subsampling, the pixel and disable checks, and
			// metadata; it opens a second stream only to learn the format name.
			if((imageLoader != null) && (imageLoader.equalsIgnoreCase("toolkit"))) {
				log.debug("Toolkit image loader [" + filterName + "]");
				Image image = Toolkit.getDefaultToolkit().createImage(((File)file).getPath());
				img = ImageUtils.toBufferedImage(image);
				// The format name comes from the readers, as with ImageIO.
				try {
					ImageInputStream tis = ImageIO.createImageInputStream(file);
					Iterator readers = ImageIO.getImageReaders(tis);
					if(readers.hasNext()) formatName = ((ImageReader) readers.next()).getFormatName();
					tis.close();
				} catch (IOException e) {
					log.debug("Unknown format [" + filterName + "]", e);
				}
			}
			else {
				// Only the first reader ImageIO offers is used.
				ImageInputStream iis = null;
				ImageReader reader = null;
				try {
					iis = ImageIO.createImageInputStream(file);
					Iterator readers = ImageIO.getImageReaders(iis);

					if(readers.hasNext()) {

						// Pick the first available reader
						reader = (ImageReader) readers.next();
						reader.setInput(iis);

						// Save image format name
						formatName = reader.getFormatName();
						ImageReadParam param = reader.getDefaultReadParam();

						// Force RGB color space; stop searching on a leading grayscale type
						if(forceRgb) {
							// When several sRGB types are offered, the last one found becomes the
							// destination type.
							ImageTypeSpecifier it = null;
							Iterator paramTypes = reader.getImageTypes(0);
							while(paramTypes.hasNext()) {
								ImageTypeSpecifier destType = (ImageTypeSpecifier) paramTypes.next();
								ColorSpace colorspace = destType.getColorModel().getColorSpace();
								if((it == null) && (colorspace.getType() == ColorSpace.TYPE_GRAY)) break;
								if(colorspace.isCS_sRGB()) it = destType;
							}
							if(it != null) param.setDestinationType(it);
						}

						if((impl != null) && impl.equalsIgnoreCase("imageiosubsample")) {
							// Decodes only every n-th pixel in each direction, with n =
							// ceil(1/scale) and at least 1. For 4000x3000 and a factor of 0.256,
							// 1/0.256 = 3.9 rounds up to 4, so the image decodes as 1000x750 and
							// scaleImage keeps that size.
							subsampling = Math.max(1, (int) Math.ceil((1.0/(scaleFactorFor(reader.getWidth(0), reader.getHeight(0))))));
							log.debug("Subsampling [" + filterName + "] = " + subsampling);
							param.setSourceSubsampling(subsampling, subsampling, 0, 0);
						}

						// These limits use the header dimensions, so a rejected image is never
						// decoded.
						if((maxPixels > 0) && (reader.getWidth(0) * reader.getHeight(0) > maxPixels)) {
							log.info("Filter [" + filterName + "] disabled for image > " + maxPixels + " pixels");
							return null;
						}
						else if(info == null) {
							if(disableMaxWidth > 0) {
								if(reader.getWidth(0) <= disableMaxWidth) {
									log.info("Filter [" + filterName + "] disabled for image width <= " + disableMaxWidth + " pixels");
									return null;
								}
							}
							if(disableMaxHeight > 0) {
								if(reader.getHeight(0) <= disableMaxHeight) {
									log.info("Filter [" + filterName + "] disabled for image height <= " + disableMaxHeight + " pixels");
									return null;
								}
							}
						}
						img = reader.read(0, param);
						// Metadata must be read here, while the reader still has its input; the
						// finally block disposes the reader.
						if(metadataOption != null) loadMetadata(reader, (File)file);
					}
				} catch (IOException e) {
					log.debug("Unknown format [" + filterName + "]", e);
				}
				finally {
					// Runs on every exit path, including the early returns above.
					if(reader != null) reader.dispose();
					try {
						if(iis != null) iis.close();
					} catch (IOException e) {
						log.debug("Cannot close image stream [" + filterName + "]", e);
					}
				}
			}
		}

		return img;
	}

	/**
	 * Computes the target size and scales the image; returns null when a limit excludes it.
	 * Listeners receive the size as "WIDTHxHEIGHT".
	 */
	protected BufferedImage scaleImage(BufferedImage image, Object object) {

		BufferedImage imageScaled = null;

		int originalWidth = image.getWidth();
		int originalHeight = image.getHeight();

		// Repeats the pixel limit on the decoded size, which also covers images loaded through the
		// toolkit.
		if((maxPixels > 0) && (originalWidth * originalHeight > maxPixels)) {
			log.info("Filter [" + filterName + "] disabled for image > " + maxPixels + " pixels");
			return null;
		}
		else {
			// A subsampled image was already checked on its header in readImage.
			if((disableMaxWidth > 0) && (subsampling == -1)) {
				if(originalWidth <= disableMaxWidth) {
					log.info("Filter [" + filterName + "] disabled for image width <= " + disableMaxWidth + " pixels");
					return null;
				}
			}
			if((disableMaxHeight > 0) && (subsampling == -1)) {
				if(originalHeight <= disableMaxHeight) {
					log.info("Filter [" + filterName + "] disabled for image height <= " + disableMaxHeight + " pixels");
					return null;
				}
			}

			int width = 0;
			int height = 0;
			// With "fitaspectratio" the chosen bounds themselves become the output size, so the
			// image is drawn at exactly that width and height whatever its own proportions.
			if((scaleOption != null) && scaleOption.equalsIgnoreCase("fitaspectratio")) {
				// Fit image size to fixed boundaries
				if((originalWidth > originalHeight) && (landscapeMaxWidth > 0) && (landscapeMaxHeight > 0)) {
					width = landscapeMaxWidth;
					height = landscapeMaxHeight;
				}
				else if((originalHeight > originalWidth) && (portraitMaxWidth > 0) && (portraitMaxHeight > 0)) {
					width = portraitMaxWidth;
					height = portraitMaxHeight;
				}
				else {
					if((maxWidth <= 0) || (maxHeight <= 0))
						log.error("maxwidth and maxheight should be setup [" + filterName + "]");
					width = maxWidth;
					height = maxHeight;
				}
			}
			else {

				// Scale image using the specified scale factor
				double scaleThatFactor = 1.0;
				// A subsampled image keeps its decoded size because the factor stays 1.0.
				if(subsampling == -1) scaleThatFactor = scaleFactorFor(originalWidth, originalHeight);
				// The cast truncates, so 0.256 * 4000 = 1024.0 gives 1024 and 0.192 * 3000 = 576.0
				// gives 576.
				width = (int) (scaleThatFactor * image.getWidth());
				height = (int) (scaleThatFactor * image.getHeight());
			}
			notifyFilterStarted((File)object, width + "x" + height);

			// Test if using multistep mode
			boolean singleStep = true;
			// Multistep applies only when "multistep" is "true", and the "awt" impl ignores it.
			// impl "awt" uses getScaledInstance; every other value, including "imageiosubsample",
			// draws through scaleWithConfig.
			if((multistepOption != null) && multistepOption.equalsIgnoreCase("true")) singleStep = false;

			// Scale the image according to the preferred implementation
			if((impl != null) && impl.equalsIgnoreCase("awt"))
				imageScaled = scaleWithAwt(image, width, height);
			else imageScaled = scaleWithConfig(image, width, height, graphicsConfig, !singleStep);
		}

		return imageScaled;
	}

	protected boolean writeImage(BufferedImage image, Object targetFile) throws IOException {
		return writeImage(image, targetFile, null);
	}

	/**
	 * With bos null, the image goes to a file named from targetFile and recorded in outputFile;
	 * otherwise it is encoded into bos and outputFile is left unchanged. Returns whether a writer
	 * accepted the image.
	 */
	protected boolean writeImage(BufferedImage image, Object targetFile, ByteArrayOutputStream bos) throws IOException {

		if(outFormat != null) {
			formatName = outFormat;
		}

		String f = null;
		if(bos == null) {
			f = ((File)targetFile).getName();
			// The parent folder overwrites tempFolder and remains its value for later calls.
			if(autoTempFolder) tempFolder = ((File)targetFile).getParent();
			// Without a rename or custom policy, the format is appended to the full name, so
			// "photo.png" written as jpg becomes "photo.png.jpg".
			if((renamePolicy != null) && renamePolicy.startsWith("rename")) {

				// dot > 0 means a name such as ".hidden" is treated as having no extension.
				int dot = f.lastIndexOf(".");
				if(dot > 0) {
					String name = f.substring(0, dot);

					if(renamePolicy.equalsIgnoreCase("renameifneeded")) {
						String ext = f.substring(dot+1, f.length());
						// Examples: "photo.png" written as jpeg becomes "photo.jpeg"; "photo.jpe"
						// written as jpg keeps "photo.jpe", because the JPEG suffixes are treated
						// as one family; "photo.jpg" written as jpg keeps "photo.jpg".
						if(!ext.equalsIgnoreCase(formatName)) {

							if(	(formatName.equalsIgnoreCase("jpg") || formatName.equalsIgnoreCase("jpeg")) &&
								(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpe")))
									outputFile = new File(tempFolder + "/" + name + "." + ext);
							else outputFile = new File(tempFolder + "/" + name + "." + formatName);
						}
						else outputFile = new File(tempFolder + "/" + name + "." + ext);
					}
					else {
						// Other "rename" policies always replace the extension with the format
						// name.
						outputFile = new File(tempFolder + "/" + name + "." + formatName);
					}
				}
				else outputFile = new File(tempFolder + "/" + f + "." + formatName);
			}
			else if((renamePolicy != null) && renamePolicy.equalsIgnoreCase("custom")) {

				if(props.containsKey("id")) {
					String id = (String) props.get("id");
					int dot = f.lastIndexOf(".");
					if(dot > 0) {
						String name = f.substring(0, dot);
						// The "id" property is prefixed to the base name, so an id of "s_" turns
						// "photo.png" into "s_photo." followed by the format.
						outputFile = new File(tempFolder + "/" + id + name + "." + formatName);
					}
					else outputFile = new File(tempFolder + "/" + id + f + "." + formatName);
				}
				else outputFile = new File(tempFolder + "/" + f + "." + formatName);
			}
			else outputFile = new File(tempFolder + "/" + f + "." + formatName);
		}

		boolean done = false;

		// The explicit writer path is needed for a quality setting or a metadata copy; otherwise
		// ImageIO.write picks the writer and uses its defaults.
		if(((quality >= 0) && (quality <= 1f)) || (metadataOption != null))
		{
			Iterator writers = ImageIO.getImageWritersByFormatName(formatName);
			if(writers.hasNext())
			{
				// Uses the first writer for the format; when none is registered, done stays false
				// and only an error is logged.
				ImageWriter writer = (ImageWriter)writers.next();
				ImageWriteParam iwParam = writer.getDefaultWriteParam();

				ImageOutputStream ios = null;
				if(bos == null) ios = ImageIO.createImageOutputStream(outputFile);
				else ios = ImageIO.createImageOutputStream(bos);
				writer.setOutput(ios);

				if((quality >= 0) && (quality <= 1f))
				{
					try {
						// Writers that cannot compress throw UnsupportedOperationException from
						// these calls; it is only logged and the default parameters are kept. The
						// first listed compression type is selected.
						iwParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
						String[] compressionTypes = iwParam.getCompressionTypes();
						if((compressionTypes != null) && (compressionTypes.length > 0))
							iwParam.setCompressionType(compressionTypes[0]);
						iwParam.setCompressionQuality(quality);
					}
					catch(UnsupportedOperationException ex) { log.info(ex); }
				}

				// The stream is closed and the writer disposed when writing fails too.
				try {
					// md stays null when copying fails and the abort option is off, so the image
					// is still written, just without source metadata.
					IIOMetadata md = null;
					try {
						if(metadataOption != null) md = copyMetadata(writer, image, iwParam);
					}
					catch(IIOInvalidTreeException ex) {
						log.error(ex);
						String opOnError = (String) props.get("metadata.error");
						if((opOnError != null) && opOnError.equalsIgnoreCase("abort")) throw(ex);
					}

					writer.write(null, new IIOImage(image, null, md), iwParam);
					ios.flush();
					done = true;
				}
				finally {
					if(ios != null) ios.close();
					writer.dispose();
				}
			}
			else log.error("No writer [" + filterName + "] for " + formatName);
		}
		else
		{
			// ImageIO.write returns false when no writer fits formatName.
			if(bos == null) done = ImageIO.write(image, formatName, outputFile);
			else done = ImageIO.write(image, formatName, bos);
		}
		if(bos == null) log.info("Image writing [" + filterName + "]: " + done + " (" + outputFile.getAbsolutePath() + ")");
		else log.debug("Image writing [" + filterName + "]: " + done + " (In memory)");

		return done;
	}

	// Scale image using graphics configuration
	public BufferedImage scaleWithConfig(BufferedImage imageToScale, int width, int height, GraphicsConfiguration gc, boolean multiStep) {
		BufferedImage scaled = null;

		// Output formats without alpha need an opaque image
		int transparency = imageToScale.getColorModel().getTransparency();
		if(	(outFormat != null) &&
				(				(	outFormat.equalsIgnoreCase("jpg") ||
									outFormat.equalsIgnoreCase("jpeg") ||
									outFormat.equalsIgnoreCase("bmp")
								) && (transparency != Transparency.OPAQUE))
				) {

			// If needed image conversion to ensure transparency
			imageToScale = ImageUtils.toOpaque(imageToScale);

			// The target transparency is forced to OPAQUE after flattening, so the image created
			// next has no alpha either.
			transparency = Transparency.OPAQUE;
			// Both branches are identical once the transparency is settled: multiStep halves the
			// size progressively, otherwise one bicubic draw fills a graphics-compatible image.
			if(multiStep) scaled = scaleMultiStep(imageToScale, width, height, transparency);
			else scaled = drawInto(imageToScale, gc.createCompatibleImage(width, height, transparency));
		}
		else {
			if(multiStep) scaled = scaleMultiStep(imageToScale, width, height, transparency);
			else scaled = drawInto(imageToScale, gc.createCompatibleImage(width, height, transparency));
		}

		return scaled;
	}

	// Scale image using AWT method
	public BufferedImage scaleWithAwt(BufferedImage imageToScale, int width, int height) {

		// The output is always TYPE_INT_RGB, so alpha is dropped whatever outFormat is.
		BufferedImage scaled = null;				// Buffered image scaled
		BufferedImage source = imageToScale;		// Buffered image to scale

		// If needed image conversion to ensure transparency
		int transparency = imageToScale.getColorModel().getTransparency();
		if(	(outFormat != null) &&
			(	outFormat.equalsIgnoreCase("jpg") ||
				outFormat.equalsIgnoreCase("jpeg") ||
				outFormat.equalsIgnoreCase("bmp")
			) && (transparency != Transparency.OPAQUE))
				source = ImageUtils.toOpaque(imageToScale);

		// Gray images are converted to RGB before getScaledInstance.
		if(source.getType() == BufferedImage.TYPE_BYTE_GRAY)
		{
			log.info("Convert GRAYSCALE image to RGB");
			source = ImageUtils.convert(source, BufferedImage.TYPE_INT_RGB);
		}

		Image image = source.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		// Sized from the scaled Image rather than from the width and height arguments.
		scaled = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics g = scaled.createGraphics();
		g.drawImage(image, 0, 0, null);
		// Watermark and text are drawn once on the finished image at output size.
		drawWatermark(g, image.getWidth(null), image.getHeight(null));
		if((overlayText != null) && !overlayText.equals("")) drawOverlayText(g, overlayText);
		g.dispose();

		return scaled;
	}

	// Scale image using multi step method
	public BufferedImage scaleMultiStep(BufferedImage imageToScale, int width, int height, int transparency)
	{
		int scaledWidth = imageToScale.getWidth();
		int scaledHeight = imageToScale.getHeight();

		// Intermediate images carry alpha only when the requested transparency is not opaque.
		int imageType = (transparency == Transparency.OPAQUE) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
		BufferedImage scaled = imageToScale;

		// Each pass halves a dimension that is still above target and clamps it at the target; a
		// dimension below its target goes to the target at once. For 4000x3000 to 1024x768 the
		// passes are 2000x1500, then 1024x768.
		do {
			if(scaledWidth > width) {
				scaledWidth /= 2;
				if(scaledWidth < width) scaledWidth = width;
			}
			else scaledWidth = width;
			if(scaledHeight > height) {
				scaledHeight /= 2;
				if(scaledHeight < height) scaledHeight = height;
			}
			else scaledHeight = height;

			BufferedImage tmp = new BufferedImage(scaledWidth, scaledHeight, imageType);
			Graphics2D g2D = tmp.createGraphics();
			g2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			// Each pass draws the previous result, stretched to the new size, with bilinear
			// interpolation.
			g2D.drawImage(scaled, 0, 0, scaledWidth, scaledHeight, null);

			// Draw watermark over the image
			if((scaledWidth == width) && (scaledHeight == height))
			{
				// Reached only on the final pass, so the watermark and text are drawn once at
				// output size and are never shrunk by a later pass.
				drawWatermark(g2D, width, height);

				// Draw overlay text over the image
				if((overlayText != null) && !overlayText.equals("")) drawOverlayText(g2D, overlayText);
			}
			g2D.dispose();

			scaled = tmp;

		} while ((scaledWidth != width) || (scaledHeight != height));

		return scaled;
	}

	/**
	 * Draws toScale stretched to fill backing, adds the watermark and overlay text, and returns
	 * backing itself. The per-axis factors are target over source, for example 1024/4000 = 0.256.
	 */
	public BufferedImage drawInto(BufferedImage toScale, BufferedImage backing) {

		Graphics2D g2d = backing.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.drawRenderedImage(toScale, AffineTransform.getScaleInstance((double)backing.getWidth()/toScale.getWidth(),(double)backing.getHeight()/toScale.getHeight()));

		// Draw watermark over the image
		drawWatermark(g2d, backing.getWidth(), backing.getHeight());

		// Draw overlay text over the image
		if((overlayText != null) && !overlayText.equals("")) drawOverlayText(g2d, overlayText);
		g2d.dispose();

		return backing;
	}

	/**
	 * Draws watermarkImage at a corner, at the top or bottom center, or in the center, blended by
	 * watermarkAlpha; does nothing without a watermark or for a non-2D Graphics.
	 */
	protected void drawWatermark(Graphics g, int width, int height) {

		if((watermarkImage != null) && (g instanceof Graphics2D)) {

			// Set the watermark alpha
			Graphics2D g2d = (Graphics2D) g;
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, watermarkAlpha));

			// Default is center
			int x = (width - watermarkImage.getWidth(null)) / 2;
			// Centre example: a 1024x768 image with a 200x100 watermark gives x=412 and y=334.
			// Unrecognised location names keep the centre.
			int y = (height - watermarkImage.getHeight(null)) / 2;

			if(watermarkLocation != null) {
				if(watermarkLocation.equalsIgnoreCase("topleft")) {
					x = 0;
					y = 0;
				}
				else if(watermarkLocation.equalsIgnoreCase("bottomleft")) {
					x = 0;
					y = height - watermarkImage.getHeight(null);
				}
				else if(watermarkLocation.equalsIgnoreCase("topright")) {
					x = width - watermarkImage.getWidth(null);
					y = 0;
				}
				else if(watermarkLocation.equalsIgnoreCase("bottomright")) {
					x = width - watermarkImage.getWidth(null);
					y = height - watermarkImage.getHeight(null);
				}
				else if(watermarkLocation.equalsIgnoreCase("bottomcenter")) {
					x = (width - watermarkImage.getWidth(null)) / 2;
					y = height - watermarkImage.getHeight(null);
				}
				else if(watermarkLocation.equalsIgnoreCase("topcenter")) {
					x = (width - watermarkImage.getWidth(null)) / 2;
					y = 0;
				}
			}

			// A watermark larger than the image is pinned to the top or left edge instead of
			// starting off-canvas.
			if(x < 0) x = 0;
			if(y < 0) y = 0;

			g2d.drawImage(watermarkImage, x, y, watermarkImage.getWidth(null), watermarkImage.getHeight(null), null);
			// Restores full opacity so that later drawing, such as the overlay text, is not
			// blended.
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		}
	}

	private void drawOverlayText(Graphics g, String text) {

		if((text != null) && !text.equals("")) {
			// A black copy one pixel right and down of the red one appears as a shadow; baselines
			// at 12 and 13 keep the text just below the top edge.
			g.setColor(Color.black);
			g.drawString(text, 2, 13);
			g.setColor(Color.red);
			g.drawString(text, 1, 12);
		}
	}

	/**
	 * Stores the first image's metadata in metadata; failures are only logged and leave it unset.
	 * If the error message ends with the missing-JFIF text, the file is read once more through
	 * JfifHeaderStream.
	 */
	public void loadMetadata(ImageReader reader, File file) {
		try {
			metadata = reader.getImageMetadata(0);
		}
		catch(Exception ex) {
			log.error(ex);

			// Try with JfifHeaderStream
			if((ex.getMessage() != null) && ex.getMessage().endsWith("without prior JFIF!")) {
				log.debug("Trying JfifHeaderStream to load metadata");
				ImageInputStream iis = null;
				BufferedInputStream bis = null;
				try {
					bis = new BufferedInputStream(new FileInputStream(file));
					iis = ImageIO.createImageInputStream(new JfifHeaderStream(bis));
					// Reuses the same reader with a new input; readImage disposes the reader
					// afterwards.
					reader.setInput(iis);
					metadata = reader.getImageMetadata(0);
				}
				catch(Exception e) {
					log.error(e);
				}
				finally {
					try {
						if(iis != null) iis.close();
						if(bis != null) bis.close();
					} catch(IOException e) { log.equals(e); }
				}
			}
		}
	}

	/**
	 * Builds the writer's default metadata for the image. When the source metadata has the same
	 * format name, it either prepends the source "unknown" nodes to the markerSequence
	 * ("unknownmarker") or replaces the default with the whole source tree. Returns the default
	 * unchanged when the formats differ or no source metadata exists, and lets
	 * IIOInvalidTreeException from setFromTree reach writeImage.
	 */
	protected IIOMetadata copyMetadata(ImageWriter writer, BufferedImage image, ImageWriteParam iwParam)
		throws IIOInvalidTreeException
	{
		IIOMetadata md = null;
		ImageTypeSpecifier imageRaw = new ImageTypeSpecifier(image);
		if((md = writer.getDefaultImageMetadata(imageRaw, iwParam)) != null)
		{
			if(metadata != null)
			{
				String msn = findFormatName(metadata);
				String mdn = findFormatName(md);
				// Trees are merged only between identical native formats, for example JPEG to
				// JPEG; JPEG to PNG is skipped.
				if((msn != null) && msn.equals(mdn))
				{
					if(metadataOption.equalsIgnoreCase("unknownmarker"))
					{
						Node markerSequence = null;
						ArrayList unknownList = ImageUtils.findNodes(metadata.getAsTree(msn), "unknown");
						if((unknownList != null) && (unknownList.size() > 0))
						{
							Node node = md.getAsTree(msn);
							ArrayList markerList = ImageUtils.findNodes(node, "markerSequence");
							if((markerList != null) && (markerList.size() > 0))
							{
								markerSequence = (Node) markerList.get(0);
								if(markerSequence != null)
								{
									// Reversed because each node is inserted before the current
									// first child: unknown nodes A, B, C are inserted as C, then
									// B, then A, ending as A, B, C ahead of the existing markers.
									Collections.reverse(unknownList);
									for(int x=0; x<unknownList.size(); x++)
										markerSequence.insertBefore((Node)unknownList.get(x), markerSequence.getFirstChild());
									// Edits to node affect md only once they are written back
									// here.
									md.setFromTree(msn, node);
								}
								log.info("Passing " + unknownList.size() + " unknown metadata: " + mdn);
							}
						}
					}
					else
					{
						// Pass all metadata from the source
						Node tree = metadata.getAsTree(msn);
						if(tree != null) md.setFromTree(mdn, tree);
						log.info("Passing all metadata [" + filterName + "]: " + mdn);
					}
				}
			}
		}

		return md;
	}

	/**
	 * Returns the first format name with the "javax_imageio" prefix, or null when there is none;
	 * the order returned by getMetadataFormatNames decides which name wins.
	 */
	protected String findFormatName(IIOMetadata m) {

		String format = null;
		String[] names = m.getMetadataFormatNames();
		if(names != null) {
			for(int x=0; x<names.length; x++) {
				String fn = names[x];
				if(fn.startsWith("javax_imageio")) {
					format = fn;
					break;
				}
			}
		}

		return format;
	}

	/**
	 * Each notify method casts every listener to F and calls it in list order; an exception from a
	 * listener propagates to the caller and skips the remaining listeners.
	 */
	public void notifyFilterStarting(File f, String params) {
		if(listeners != null)
		{
			Iterator it = listeners.iterator();
			while(it.hasNext())
			{
				F fl = (F) it.next();
				fl.filterStarting(f, params, this);
			}
		}
	}

	/**
	 * Sent once the target size or the operation name is known, before the image is transformed.
	 */
	public void notifyFilterStarted(File f, String params) {
		if(listeners != null)
		{
			Iterator it = listeners.iterator();
			while(it.hasNext())
			{
				F fl = (F) it.next();
				fl.filterStarted(f, params, this);
			}
		}
	}

	public void notifyFilterCompleted(File f, String s) {
		if(listeners != null)
		{
			Iterator it = listeners.iterator();
			while(it.hasNext())
			{
				F fl = (F) it.next();
				fl.filterCompleted(f, s);
			}
		}
	}

	/**
	 * Carries the L object built by the caller.
	 */
	public void notifyOnFail(L failure)
	{
		if(listeners != null)
		{
			Iterator it = listeners.iterator();
			while(it.hasNext())
			{
				F fl = (F) it.next();
				fl.filterFailed(failure);
			}
		}
	}

	/**
	 * Deletes the file written by the last operation unless "clean" is "false". After a skipped or
	 * failed image outputFile is null and nothing is deleted, so the caller should call this only
	 * once it is finished with the returned file.
	 */
	public void A() {

		String clean = props.getProperty("clean");
		if((clean != null) && clean.equalsIgnoreCase("false"))
			log.debug("Clean disabled [" + filterName + "]");
		else if(outputFile != null) {
			boolean deleted = outputFile.delete();
			log.debug("Cleaned [" + filterName + "]: " + deleted);
		}
	}

	/**
	 * Copies up to eight param and value pairs from conf into props, using keys built from
	 * filterName + "filterparam" + i and "filtervalue" + i; a pair is applied only when both
	 * halves are non-null. Every option is then parsed into its field.
	 */
	protected void loadProperties() {

		// Load parameters from configuration
		for(int i=1; i<=8; i++) {

			String param = conf.F(filterName + "filterparam" + i);
			String value = conf.F(filterName + "filtervalue" + i);
			if((param != null) && (value != null)) props.setProperty(param, value);
		}

		// parseLong returns -1 for missing or malformed numbers, which the size checks treat as
		// unset.
		maxWidth = (int) parseLong(props.getProperty("maxwidth"));
		maxHeight =(int) parseLong(props.getProperty("maxheight"));
		landscapeMaxWidth = (int) parseLong(props.getProperty("landscape.maxwidth"));
		landscapeMaxHeight = (int) parseLong(props.getProperty("landscape.maxheight"));
		portraitMaxWidth = (int) parseLong(props.getProperty("portrait.maxwidth"));
		portraitMaxHeight = (int) parseLong(props.getProperty("portrait.maxheight"));
		disableMaxWidth = (int) parseLong(props.getProperty("disable.maxwidth"));
		disableMaxHeight = (int) parseLong(props.getProperty("disable.maxheight"));
		maxPixels = parseLong(props.getProperty("maxpixels"));
		scaleOption = props.getProperty("scaleoption");
		scaleFactor = parseDouble(props.getProperty("scalefactor"), 1.0);
		quality = (float) parseDouble(props.getProperty("quality"), -1.0);
		String rgb = props.getProperty("forcergb");
		if((rgb != null) && rgb.equalsIgnoreCase("true")) forceRgb = true;
		outFormat = props.getProperty("outformat");
		metadataOption = props.getProperty("metadata");
		// tempFolder is taken from props only while it is null, so a later reload keeps the
		// current value, including a parent folder set in auto mode.
		if(tempFolder == null) tempFolder = props.getProperty("tmpfolder");
		// "javatmpdir" or a missing value selects java.io.tmpdir, falling back to a relative
		// "tmp".
		if((tempFolder == null) || tempFolder.equalsIgnoreCase("javatmpdir")) {
			tempFolder = System.getProperty("java.io.tmpdir");
			if(tempFolder == null) tempFolder = "tmp";
		}
		if(!tempFolder.equalsIgnoreCase("auto"))
		{
			File fTempFolder = new File(tempFolder);
			if(!fTempFolder.exists()) fTempFolder.mkdirs();
		}
		else autoTempFolder = true;
		renamePolicy = props.getProperty("renamepolicy");
		impl = props.getProperty("impl");
		multistepOption = props.getProperty("multistep");
		imageLoader = props.getProperty("imageloader");
		String exts = props.getProperty("extensions");
		// Example: "jpg, PNG" becomes ["jpg", "PNG"]; entries are trimmed but keep their case.
		if((exts != null) && (exts.length() > 0)) {
			extensions = new ArrayList();
			StringTokenizer st = new StringTokenizer(exts, ",");
			while(st.hasMoreTokens()) extensions.add(st.nextToken().trim());
		}

		// Load watermark
		String wm = props.getProperty("watermark");
		if(wm != null)
		{
			watermarkLocation = props.getProperty("watermarklocation");
			// Defaults to 0.5 when "watermarkfactor" is missing or malformed.
			watermarkAlpha = (float) parseDouble(props.getProperty("watermarkfactor"), 0.5);
			try {
				InputStream watermarkStream = null;
				// Resolved like the properties file: as a URL relative to conf.P() when that is
				// non-null, otherwise from the class path. Any failure is logged and leaves
				// watermarkImage null, which turns drawWatermark off.
				if(conf.P() != null) watermarkStream = new URL(conf.P(), wm).openStream();
				else watermarkStream = getClass().getClassLoader().getResourceAsStream(wm);
				if(watermarkStream != null) {
					watermarkImage = ImageIO.read(watermarkStream);
					watermarkStream.close();
				}
				else log.error("Cannot load watermark " + wm);
			}
			catch(Exception ex) { log.error(ex); }
		}
	}

	/**
	 * Only when "enable" is present does it rerun loadProperties, reapplying the conf pairs before
	 * deciding. The filter is off only when the value is "false" in any case; a missing key leaves
	 * it enabled without a reload.
	 */
	protected boolean isEnabled() {

		boolean enable = true;

		String isEnable = props.getProperty("enable");
		if(isEnable != null) {
			loadProperties();
			isEnable = props.getProperty("enable");
			if((isEnable != null) && isEnable.equalsIgnoreCase("false")) {
				enable = false;
				log.debug("Filter disabled [" + filterName + "]");
			}
		}

		return enable;
	}

	/**
	 * Malformed numbers are logged and the default is returned.
	 */
	protected double parseDouble(String number, double defaultValue) {

		double d = defaultValue;
		if(number != null) {
			try {
				d = Double.parseDouble(number);
			}
			catch(NumberFormatException e) { log.error(e); }
		}

		return d;
	}

	protected long parseLong(String number) {

		long l = -1;
		if(number != null) {
			try {
				l = Long.parseLong(number);
			}
			catch(NumberFormatException e) { log.error(e); }
		}

		return l;
	}

	/** Inserts a JFIF APP0 segment after the first two bytes of the stream,
	 * so that metadata can be read from JPEG files lacking one. */
	class JfifHeaderStream extends FilterInputStream {

		/**
		 * Returned in order after the wrapped stream's first two bytes; its length sets where the
		 * wrapped stream resumes.
		 */
		private final int[] JFIF_HEADER = new int[]{0xff, 0xe0, 0x00, 0x10, 0x4a, 0x46, 0x49, 0x46, 0x00, 0x01, 0x02, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00};

		int position = 0;

		public JfifHeaderStream(InputStream stream) {
			super(stream);
		}

		public int read() throws IOException {

			int result = 0;
			// Positions 0 and 1 come from in, positions 2 to JFIF_HEADER.length + 1 come from the
			// array, and later positions come from in again. Array values are 0 to 255, so they
			// are never mistaken for end of stream.
			if(position < 2) result = in.read();
			else if(position < 2+JFIF_HEADER.length) result = JFIF_HEADER[position-2];
			else result = in.read();
			position++;

			return result;
		}

		/**
		 * Goes through the single-byte read so the inserted bytes are included; returns the number
		 * of bytes copied, or -1 only when the end is reached before any byte.
		 */
		public int read(byte[] b, int off, int len) throws IOException {
			int bytesRead = 0;
			for (int i=off; i<off+len; i++) {
				int byte_ = read();
				if (byte_ != -1) {
					b[i] = (byte)byte_;
					bytesRead++;
				}
				else {
					if (bytesRead == 0) bytesRead = -1;
					break;
				}
			}
			return bytesRead;
		}
	}
}
