package zalderex.upload.client.filter;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.util.ArrayList;

import org.w3c.dom.Node;

/** Image utilities of the filter. */
public class ImageUtils {

	// Opaque copy, transparent areas over white
	public static BufferedImage toOpaque(BufferedImage image) {
		// The white background matters: drawn onto RGB without one, transparent pixels come out
		// black.
		return copy(image, BufferedImage.TYPE_INT_RGB, Color.white);
	}

	// Toolkit image once fully loaded, or null when it cannot be loaded; opaque when its source is
	public static BufferedImage toBufferedImage(Image image) {
		MediaTracker tracker = new MediaTracker(new Canvas());
		tracker.addImage(image, 0);
		// A 1x1 grab without forced RGB, only to learn the source's colour model.
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, 1, 1, false);
		// Started with the load, so both take their pixels from one decoding
		grabber.startGrabbing();
		try {
			tracker.waitForID(0);
			grabber.grabPixels();
		}
		catch(InterruptedException ex) {
			// Keeps the interrupt for the caller; the checks below then judge whatever has loaded.
			Thread.currentThread().interrupt();
		}
		// A width of -1 means the size never became known.
		if(tracker.isErrorID(0) || (image.getWidth(null) <= 0)) return null;
		ColorModel model = grabber.getColorModel();
		// A colour model still null after the grab gives ARGB, so no alpha is lost.
		return copy(image, ((model != null) && !model.hasAlpha()) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB, null);
	}

	// Copy in the given type
	public static BufferedImage convert(BufferedImage image, int type) {
		return copy(image, type, null);
	}

	// Nodes of that name in a metadata tree, in document order
	public static ArrayList findNodes(Node node, String name) {
		ArrayList nodes = new ArrayList();
		// A null name throws on the next line unless node is null.
		if(node == null) return nodes;
		if(name.equals(node.getNodeName())) nodes.add(node);
		for(Node child=node.getFirstChild(); child!=null; child=child.getNextSibling())
			nodes.addAll(findNodes(child, name));
		return nodes;
	}

	private static BufferedImage copy(Image image, int type, Color background) {
		BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
		Graphics2D g = copy.createGraphics();
		g.drawImage(image, 0, 0, background, null);
		g.dispose();
		return copy;
	}
}
