package com.melrolin.v251;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Produces one JPEG, GIF or PNG image read from input, decoded with javax.imageio. The image is
 * decoded on the first production and its pixels are kept for later ones.
 */
class ImProd implements ImageProducer {
	/**
	 * Set by the callers for a true colour image; javax.imageio reads palette and true colour
	 * images alike, so both are handed on as default RGB pixels.
	 */
	boolean jpeg;
	InputStream input;
	URL url;
	int width;
	int height;
	int [] pixels;
	Vector consumers = new Vector();

	ImProd(URL url) {
		this.url = url;
	}

	public final synchronized void addConsumer(ImageConsumer consumer) {
		if (!consumers.contains(consumer)) {
			consumers.addElement(consumer);
		}
	}

	public final synchronized boolean isConsumer(ImageConsumer consumer) {
		return consumers.contains(consumer);
	}

	public final synchronized void removeConsumer(ImageConsumer consumer) {
		consumers.removeElement(consumer);
	}

	public final void requestTopDownLeftRightResend(ImageConsumer consumer) {
		startProduction(consumer);
	}

	public final void startProduction(ImageConsumer consumer) {
		addConsumer(consumer);
		boolean decoded = decode();
		Vector targets;
		synchronized (this) {
			targets = (Vector) consumers.clone();
		}
		ColorModel model = ColorModel.getRGBdefault();
		for (int i = 0; i < targets.size(); i++) {
			ImageConsumer target = (ImageConsumer) targets.elementAt(i);
			if (decoded) {
				target.setDimensions(width, height);
				target.setColorModel(model);
				target.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
					| ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
				target.setPixels(0, 0, width, height, model, pixels, 0, width);
				target.imageComplete(ImageConsumer.STATICIMAGEDONE);
			} else {
				target.imageComplete(ImageConsumer.IMAGEERROR);
			}
			removeConsumer(target);
		}
	}

	private final synchronized boolean decode() {
		if (pixels == null && input != null) {
			try {
				BufferedImage image = ImageIO.read(input);
				if (image != null) {
					width = image.getWidth();
					height = image.getHeight();
					pixels = image.getRGB(0, 0, width, height, null, 0, width);
				}
			} catch (IOException e) {
			}
			input = null;
			if (pixels == null) {
				System.out.println("ImProd: cannot decode an image of " + url);
			}
		}
		return pixels != null;
	}
}
