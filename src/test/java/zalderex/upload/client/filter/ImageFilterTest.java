/*
 * Runs ImageFilter through the same Conf, registry and initialise call a host uses, on images
 * generated into a temporary folder, and checks output sizes, names, bytes and listener events.
 * filter(...) writes filter.properties with tmpfolder set to out(), so the outputs of one test
 * gather in a single folder. Every filter built in a test reports to the shared events list in
 * call order.
 */
package zalderex.upload.client.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalderex.transfer.client.core.D;
import zalderex.transfer.client.core.F;
import zalderex.transfer.client.core.L;
import zalderex.transfer.client.core.N;
import zalderex.transfer.client.util.Conf;

/** Runs the filter as the host joins it, under a display (Xvfb). */
public class ImageFilterTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit creates a new instance for each test, so this list starts empty each time and collects
	 * the events of every filter that test builds.
	 */
	protected List events = new ArrayList();

	// Filter named name, its properties file filter.properties in the base folder
	protected ImageFilter filter(String name, Properties host, String filterProps) throws Exception {
		// Extra properties follow the tmpfolder line; tests that pass their own tmpfolder expect
		// that later entry to be the one used.
		Files.write(new File(tmp.getRoot(), "filter.properties").toPath(), ("tmpfolder=" + out().getPath() + "\n" + filterProps).getBytes());
		// The host key is the filter name plus filterproperties; its relative value resolves
		// against the temporary root passed to Conf as the base.
		host.setProperty(name + "filterproperties", "filter.properties");
		ImageFilter filter = new ImageFilter(new Conf(host, tmp.getRoot().toURI().toURL()));
		N registry = new N();
		registry.a().add(new F() {
			public void filterStarting(File f, String params, D d) { events.add("starting " + params); }
			public void filterStarted(File f, String params, D d) { events.add("started " + params); }
			public void filterCompleted(File f, String s) { events.add("completed " + s); }
			public void filterFailed(L failure) { events.add("failed " + failure.getMessage()); }
		});
		filter.A(registry, name);
		return filter;
	}

	protected ImageFilter filter(String filterProps) throws Exception {
		return filter("", new Properties(), filterProps);
	}

	protected File out() {
		return new File(tmp.getRoot(), "out");
	}

	// An image, its left half blue, written in the given format
	protected File image(String name, int width, int height, int type, String format) throws Exception {
		BufferedImage image = new BufferedImage(width, height, type);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.blue);
		// Only the left half is painted; the rest stays zero, which is black in RGB and gray
		// images and transparent in ARGB. Odd widths round down, so a width of 5 paints 2 columns.
		g.fillRect(0, 0, width / 2, height);
		g.dispose();
		File file = new File(tmp.getRoot(), name);
		assertTrue(ImageIO.write(image, format, file));
		return file;
	}

	protected File jpeg(String name, int width, int height) throws Exception {
		return image(name, width, height, BufferedImage.TYPE_INT_RGB, "jpg");
	}

	protected void assertSize(int width, int height, Object file) throws Exception {
		assertNotNull(file);
		BufferedImage image = ImageIO.read((File)file);
		assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
	}

	@Test
	public void initialiseReadsNamedPropertiesAndOverrides() throws Exception {
		Properties host = new Properties();
		host.setProperty("img.filterparam1", "maxwidth");
		host.setProperty("img.filtervalue1", "50");
		ImageFilter filter = filter("img.", host, "maxwidth=100\nmaxheight=100");
		// The host pair filterparam1/filtervalue1 overrides the file's maxwidth of 100 with 50, so
		// 200x100 shrinks by 0.25 to 50x25.
		assertSize(50, 25, filter.A(jpeg("a.jpg", 200, 100)));
	}

	@Test
	public void initialiseFallsBackToScalingProperties() throws Exception {
		ImageFilter filter = new ImageFilter(new Conf(new Properties(), null));
		filter.A(null, null);
		// With no filter name, no base and no properties file, the defaults apply: 2048x1024
		// halves to 1024x512.
		File result = (File) filter.A(jpeg("a.jpg", 2048, 1024));
		assertSize(1024, 512, result);
		filter.A();
		assertFalse(result.exists());
	}

	@Test
	public void scaleToLandscapePortraitAndMaxBounds() throws Exception {
		ImageFilter filter = filter("landscape.maxwidth=100\nlandscape.maxheight=80\nportrait.maxwidth=60\nportrait.maxheight=100\nmaxwidth=50\nmaxheight=50");
		// Landscape 400x200 into 100x80 takes min(0.25, 0.4) = 0.25 and gives 100x50; portrait
		// 200x400 into 60x100 takes min(0.3, 0.25) and gives 50x100.
		assertSize(100, 50, filter.A(jpeg("l.jpg", 400, 200)));
		assertSize(50, 100, filter.A(jpeg("p.jpg", 200, 400)));
		// A square image uses the plain maxwidth and maxheight, giving 50x50, rather than either
		// orientation's bounds.
		assertSize(50, 50, filter.A(jpeg("s.jpg", 300, 300)));
		// Each file reports starting with null params, then started with the output size, then
		// completed with Done.
		assertEquals("[starting null, started 100x50, completed Done, starting null, started 50x100, completed Done, starting null, started 50x50, completed Done]", events.toString());
	}

	@Test
	public void scaleFactorFitAndMagnify() throws Exception {
		// The scale factor wins over the max bounds: 400x200 becomes 200x100, not 50x25.
		assertSize(200, 100, filter("scalefactor=0.5\nmaxwidth=50\nmaxheight=50").A(jpeg("a.jpg", 400, 200)));
		// fitaspectratio fills the landscape box exactly: 400x200 becomes 100x80.
		assertSize(100, 80, filter("scaleoption=fitaspectratio\nlandscape.maxwidth=100\nlandscape.maxheight=80").A(jpeg("b.jpg", 400, 200)));
		assertSize(100, 50, filter("scaleoption=allowmagnify\nmaxwidth=100\nmaxheight=100").A(jpeg("c.jpg", 40, 20)));
		// 3000x4000 in a 1024x768 box takes min(1024/3000, 768/4000) = 0.192, giving 576x768; here
		// the filter is built with a null configuration.
		double scale = new ImageFilter(null).computeScale(3000, 4000, 1024, 768, null);
		assertEquals("576x768", (int)(3000 * scale) + "x" + (int)(4000 * scale));
	}

	@Test(timeout=20000)
	public void multistepShrinksAndMagnifies() throws Exception {
		ImageFilter filter = filter("multistep=true\nscaleoption=allowmagnify\nmaxwidth=1000\nmaxheight=1000");
		assertSize(1000, 750, filter.A(jpeg("a.jpg", 800, 600)));
		assertSize(1000, 250, filter.A(jpeg("b.jpg", 4000, 1000)));
	}

	@Test
	public void awtSubsampleAndToolkitMethods() throws Exception {
		String bounds = "maxwidth=100\nmaxheight=100\n";
		File gray = image("g.png", 200, 100, BufferedImage.TYPE_BYTE_GRAY, "png");
		assertSize(100, 50, filter(bounds + "impl=awt").A(gray));
		// 150/400 reads every third pixel, and no more scaling follows
		assertSize(134, 67, filter("maxwidth=150\nmaxheight=150\nimpl=imageiosubsample").A(jpeg("s.jpg", 400, 200)));
		// disable.maxwidth holds for the width before subsampling
		assertSize(134, 67, filter("maxwidth=150\nmaxheight=150\nimpl=imageiosubsample\ndisable.maxwidth=140").A(jpeg("s.jpg", 400, 200)));
		assertSize(100, 50, filter(bounds + "imageloader=toolkit\noutformat=png").A(jpeg("t.jpg", 200, 100)));
		assertSize(100, 50, filter(bounds + "imageloader=toolkit").A(jpeg("t.jpg", 200, 100)));
	}

	@Test
	public void nothingWrittenWhenDisabledFilteredOrOverThreshold() throws Exception {
		// A .jpg name over plain text, for which the filter returns null.
		File text = new File(tmp.getRoot(), "text.jpg");
		Files.write(text.toPath(), "not an image".getBytes());
		assertNull(filter("maxwidth=100\nmaxheight=100\nenable=false").A(jpeg("a.jpg", 400, 200)));
		assertNull(filter("maxwidth=100\nmaxheight=100\nextensions=.png, .gif").A(jpeg("b.jpg", 400, 200)));
		// The disable threshold holds at equality: a width of 400 with disable.maxwidth=400 writes
		// nothing.
		assertNull(filter("maxwidth=100\nmaxheight=100\ndisable.maxwidth=400").A(jpeg("c.jpg", 400, 200)));
		// 400x200 is 80000 pixels, one over maxpixels, so this file is skipped.
		assertNull(filter("maxwidth=100\nmaxheight=100\nmaxpixels=79999").A(jpeg("d.jpg", 400, 200)));
		assertNull(filter("maxwidth=100\nmaxheight=100").A(text));
		assertEquals(0, out().list().length);
	}

	@Test
	public void outputFormatQualityAndNames() throws Exception {
		File png = image("t.png", 200, 100, BufferedImage.TYPE_INT_ARGB, "png");
		// rename replaces the extension with that of the output format.
		File jpg = (File) filter("scalefactor=0.5\noutformat=jpg\nrenamepolicy=rename").A(png);
		assertEquals("t.jpg", jpg.getName());
		// Transparent areas come out white
		assertEquals(0xf0f0f0, ImageIO.read(jpg).getRGB(90, 40) & 0xf0f0f0);
		File source = jpeg("photo.JPE", 400, 200);
		// Same source and scale at two qualities; the lower quality must write fewer bytes.
		long low = ((File) filter("scalefactor=0.5\nquality=0.1").A(source)).length();
		long high = ((File) filter("scalefactor=0.5\nquality=1.0").A(source)).length();
		assertTrue(low + " < " + high, low < high);
		// renameifneeded keeps photo.JPE because jpeg is already its format, but renames the PNG
		// source to t.jpg.
		assertEquals("photo.JPE", ((File) filter("scalefactor=0.5\noutformat=jpeg\nrenamepolicy=renameifneeded").A(source)).getName());
		assertEquals("t.jpg", ((File) filter("scalefactor=0.5\noutformat=jpg\nrenamepolicy=renameifneeded").A(png)).getName());
		// custom puts the id before the base name and adds the new extension.
		assertEquals("up_photo.png", ((File) filter("scalefactor=0.5\noutformat=png\nrenamepolicy=custom\nid=up_").A(source)).getName());
		// With no rename policy, the format's extension is appended to the whole name, here in
		// upper case: photo.JPE.JPEG.
		assertEquals("photo.JPE.JPEG", ((File) filter("scalefactor=0.5").A(source)).getName());
		// tmpfolder=auto writes beside the source in the temporary root, not in out().
		File beside = (File) filter("scalefactor=0.5\nrenamepolicy=rename\noutformat=png\ntmpfolder=auto").A(source);
		assertEquals(new File(tmp.getRoot(), "photo.png"), beside);
		assertTrue(beside.isFile());
	}

	@Test
	public void watermarkAtLocationAndUnregisteredNotice() throws Exception {
		File watermark = image("wm.png", 10, 10, BufferedImage.TYPE_INT_RGB, "png");
		File source = image("w.png", 200, 200, BufferedImage.TYPE_INT_RGB, "png");
		// The 200x200 source halves to 100x100, and the 10x10 watermark sits in its bottom-left
		// corner at x 0..9, y 90..99.
		BufferedImage result = ImageIO.read((File) filter("scalefactor=0.5\nwatermark=wm.png\nwatermarklocation=bottomleft\nwatermarkfactor=1.0").A(source));
		// The watermark's right half is black, over the image's blue
		assertEquals(Color.black.getRGB(), result.getRGB(7, 95));
		// x 12 lies past the watermark, so the image's own blue left half shows there.
		assertEquals(Color.blue.getRGB(), result.getRGB(12, 95));
		// Red notice text in the top rows, from the left edge
		int left = 100;
		for(int x=0; x<100; x++)
			for(int y=0; y<100; y++)
				if(result.getRGB(x, y) == Color.red.getRGB()) {
					// Every red pixel of the notice must fall in the top 14 rows.
					assertTrue(x + "," + y, y < 14);
					left = Math.min(left, x);
				}
		assertTrue(left < 5);
	}

	// A JPEG with an EXIF APP1 segment after its first `keep` bytes; the rest from byte `from`
	protected File exifJpeg(String name, int keep, byte[] segment, int from) throws Exception {
		File file = jpeg(name, 200, 100);
		byte[] jpeg = Files.readAllBytes(file.toPath());
		// The payload is the Exif identifier followed by a marker string that hasExif searches
		// for: 6 + 13 = 19 bytes.
		byte[] exif = "Exif\0\0zalderex-exif".getBytes();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(jpeg, 0, keep);
		// The APP1 marker, then a two-byte big-endian length that counts itself: 19 + 2 = 21. The
		// high byte is written as 0, so the payload must stay under 254 bytes.
		bos.write(new byte[] {(byte)0xff, (byte)0xe1, 0, (byte)(exif.length + 2)});
		bos.write(exif);
		// segment is written after the APP1 and outside its length, so it must be a complete
		// segment of its own.
		bos.write(segment);
		// When from equals keep nothing is dropped; a larger from removes the bytes between them.
		bos.write(jpeg, from, jpeg.length - from);
		Files.write(file.toPath(), bos.toByteArray());
		return file;
	}

	protected boolean hasExif(Object file) throws Exception {
		return new String(Files.readAllBytes(((File)file).toPath()), "ISO-8859-1").contains("zalderex-exif");
	}

	@Test
	public void metadataCarriesExifMarker() throws Exception {
		// After SOI and the 18-byte JFIF APP0
		File source = exifJpeg("e.jpg", 20, new byte[0], 20);
		// By default the EXIF segment is not carried into the output.
		assertFalse(hasExif(filter("scalefactor=0.5").A(source)));
		assertTrue(hasExif(filter("scalefactor=0.5\nmetadata=unknownmarker").A(source)));
		assertTrue(hasExif(filter("scalefactor=0.5\nmetadata=all").A(source)));
		// No JFIF but a JFXX APP0 (1x1 RGB thumbnail): read through the inserted JFIF header
		byte[] jfxx = {(byte)0xff, (byte)0xe0, 0, 13, 'J', 'F', 'X', 'X', 0, 0x13, 1, 1, 0, 0, 0};
		// Keeps only the 2-byte SOI and skips the original JFIF APP0 up to byte 20, so the file
		// goes on with the EXIF segment and then the JFXX one.
		File noJfif = exifJpeg("n.jpg", 2, jfxx, 20);
		assertTrue(hasExif(filter("scalefactor=0.5\nmetadata=unknownmarker").A(noJfif)));
	}

	@Test
	public void rotationSwapsSizeAndWritesJpeg() throws Exception {
		ImageFilter filter = filter("maxwidth=10\nmaxheight=10");
		// Rotation ignores maxwidth and maxheight of 10: 200x100 scaled by 0.5 and turned 90°
		// gives 50x100.
		assertSize(50, 100, filter.executeRotation(jpeg("r.jpg", 200, 100), Double.valueOf(90), Double.valueOf(0.5)));
		assertEquals("[starting Rotation, started Rotation, completed Rotation]", events.toString());
	}

	@Test
	public void cleanDeletesOutputUnlessDisabled() throws Exception {
		ImageFilter filter = filter("scalefactor=0.5");
		File result = (File) filter.A(jpeg("a.jpg", 40, 20));
		filter.A();
		assertFalse(result.exists());
		filter = filter("scalefactor=0.5\nclean=false");
		result = (File) filter.A(jpeg("a.jpg", 40, 20));
		filter.A();
		assertTrue(result.exists());
	}

	@Test
	public void failuresReachListenersOrAbort() throws Exception {
		// 1/400 of 100 rows is no row: the scaling throws
		File wide = jpeg("wide.jpg", 400, 100);
		assertNull(filter("maxwidth=1\nmaxheight=1").A(wide));
		// The third event is the failure, and its message starts with the source name.
		assertTrue(events.toString(), events.get(2).toString().startsWith("failed wide.jpg"));
		try {
			// With operation.error=abort, the same failure is thrown as a RuntimeException instead
			// of returning null.
			filter("maxwidth=1\nmaxheight=1\noperation.error=abort").A(wide);
			fail();
		}
		catch(RuntimeException expected) {}
		// No writer for the format
		events.clear();
		assertNull(filter("scalefactor=0.5\noutformat=none").A(wide));
		// The failure names the output it could not write: the source name plus .none, in out().
		assertTrue(events.toString(), events.get(2).toString().startsWith("failed " + new File(out(), "wide.jpg.none").getAbsolutePath()));
		// Output folder that cannot be made
		Files.write(out().toPath().resolveSibling("file"), new byte[1]);
		try {
			filter("scalefactor=0.5\ntmpfolder=" + new File(tmp.getRoot(), "file/out")).A(wide);
			fail();
		}
		catch(L expected) {}
		// The same through an explicit writer
		assertNull(filter("scalefactor=0.5\nquality=0.8\ntmpfolder=" + new File(tmp.getRoot(), "file/out")).A(wide));
	}
}
