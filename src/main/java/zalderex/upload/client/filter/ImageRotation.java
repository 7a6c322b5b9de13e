/*
 * Rotates and scales a BufferedImage with one affine transform, shifts the result so its bounding
 * box starts at the origin, and sizes the canvas to that box. setAlgorithm stores an interpolation
 * hint in a field, and rotate applies it when drawing, so it must be set before rotate is called.
 */
package zalderex.upload.client.filter;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/** Rotation of an image by an angle in degrees, with a scale. */
public class ImageRotation {

	/**
	 * The hint value handed to Graphics2D in rotate; setAlgorithm replaces it.
	 */
	protected Object interpolation = RenderingHints.VALUE_INTERPOLATION_BILINEAR;

	public ImageRotation() {
	}

	// Operation name
	public String getName() {
		return "Rotation";
	}

	// Interpolation: nearestneighbor, bilinear (default) or bicubic
	public void setAlgorithm(String algorithm) {
		// Resetting first means a null or unknown name falls back to bilinear instead of keeping
		// an earlier choice.
		interpolation = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
		if("nearestneighbor".equalsIgnoreCase(algorithm)) interpolation = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
		else if("bicubic".equalsIgnoreCase(algorithm)) interpolation = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
	}

	// Rotates and scales on a canvas holding all of the image; opaque images stay opaque
	public BufferedImage rotate(BufferedImage image, Object[] params) {

		double angle = ((Double)params[0]).doubleValue();
		double scale = ((Double)params[1]).doubleValue();

		AffineTransform transform = AffineTransform.getRotateInstance(Math.toRadians(angle));
		transform.scale(scale, scale);
		// Example: 200x100 at 90° and 0.5 scales to 100x50, then rotates to x -50..0 and y 0..100,
		// so the bounds are 50x100 at (-50, 0).
		Rectangle2D bounds = transform.createTransformedShape(new Rectangle(0, 0, image.getWidth(), image.getHeight())).getBounds2D();
		AffineTransform toCanvas = AffineTransform.getTranslateInstance(-bounds.getX(), -bounds.getY());
		// concatenate applies the rotation and scale first, then this shift, which moves the box
		// origin to (0, 0); in the example x moves by +50.
		toCanvas.concatenate(transform);

		// A new RGB canvas is all zero, so corners the rotated image leaves uncovered come out
		// black; ARGB leaves them transparent.
		int type = image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage rotated = new BufferedImage((int)Math.round(bounds.getWidth()), (int)Math.round(bounds.getHeight()), type);
		Graphics2D g2d = rotated.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
		g2d.drawImage(image, toCanvas, null);
		g2d.dispose();

		return rotated;
	}
}
