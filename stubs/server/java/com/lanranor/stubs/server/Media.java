/*
 * Stand-in for the blog platform's web service (which can't be had here): the image work it does,
 * in place of the platform's media store and its Thumbor resize server. Draws the PNGs served for
 * seeded images and thumbnails, tells file types apart and resizes images with javax.imageio.
 */
package com.lanranor.stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Image helpers of the stand-in server.
 */
final class Media {

	static {
		System.setProperty("java.awt.headless", "true");
	}

	private Media() {}

	/**
	 * A plain picture of the colour.
	 * @return the PNG bytes
	 */
	static byte[] png(int width, int height, Color color) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return encode(image);
	}

	/**
	 * A colour picked from a text, so the same name always gets the same colour.
	 */
	static Color color(String seed) {
		float hue = (seed.hashCode() & 0xffff) / 65535f;
		return Color.getHSBColor(hue, 0.55f, 0.8f);
	}

	/**
	 * Resize as Thumbor does: the image is cropped around its centre to fill the box.
	 * @return the PNG bytes
	 */
	static byte[] resize(byte[] source, int w, int h) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(source));
		if (image == null) {
			throw new IOException("not an image");
		}
		int sourceWidth = image.getWidth(), sourceHeight = image.getHeight();
		int x1 = 0, y1 = 0, x2 = sourceWidth, y2 = sourceHeight;
		if ((double) sourceWidth / sourceHeight > (double) w / h) {
			int cropWidth = (int) Math.round((double) sourceHeight * w / h);
			x1 = (sourceWidth - cropWidth) / 2;
			x2 = x1 + cropWidth;
		} else {
			int cropHeight = (int) Math.round((double) sourceWidth * h / w);
			y1 = (sourceHeight - cropHeight) / 2;
			y2 = y1 + cropHeight;
		}
		BufferedImage resized = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = resized.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, h, x1, y1, x2, y2, null);
		g.dispose();
		return encode(resized);
	}

	/**
	 * Width and height of an image, or null when javax.imageio can't read it.
	 */
	static int[] size(byte[] data) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
			return image == null ? null : new int[] { image.getWidth(), image.getHeight() };
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Image type from the first bytes: "png", "jpeg", "gif", "webp", "bmp", or null.
	 */
	static String imageType(byte[] data) {
		if (starts(data, 0, new int[] { 0x89, 'P', 'N', 'G' })) {
			return "png";
		} else if (starts(data, 0, new int[] { 0xff, 0xd8, 0xff })) {
			return "jpeg";
		} else if (starts(data, 0, new int[] { 'G', 'I', 'F', '8' })) {
			return "gif";
		} else if (starts(data, 0, new int[] { 'R', 'I', 'F', 'F' }) && starts(data, 8, new int[] { 'W', 'E', 'B', 'P' })) {
			return "webp";
		} else if (starts(data, 0, new int[] { 'B', 'M' })) {
			return "bmp";
		}
		return null;
	}

	/**
	 * File extension of a video from its first bytes: "3gp", "mp4", "webm", or "bin" when unknown.
	 */
	static String videoExtension(byte[] data) {
		if (starts(data, 4, new int[] { 'f', 't', 'y', 'p', '3', 'g' })) {
			return "3gp";
		} else if (starts(data, 4, new int[] { 'f', 't', 'y', 'p' })) {
			return "mp4";
		} else if (starts(data, 0, new int[] { 0x1a, 0x45, 0xdf, 0xa3 })) {
			return "webm";
		}
		return "bin";
	}

	/**
	 * Content type served for a file name.
	 */
	static String contentType(String name) {
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		if (extension.equals("png") || extension.equals("gif") || extension.equals("webp") || extension.equals("bmp")) {
			return "image/" + extension;
		} else if (extension.equals("jpg") || extension.equals("jpeg")) {
			return "image/jpeg";
		} else if (extension.equals("mp4") || extension.equals("webm")) {
			return "video/" + extension;
		} else if (extension.equals("3gp")) {
			return "video/3gpp";
		} else if (extension.equals("txt")) {
			return "text/plain; charset=utf-8";
		} else if (extension.equals("html")) {
			return "text/html; charset=utf-8";
		}
		return "application/octet-stream";
	}

	private static boolean starts(byte[] data, int offset, int[] magic) {
		if (data.length < offset + magic.length) {
			return false;
		}
		for (int i = 0; i < magic.length; i++) {
			if ((data[offset + i] & 0xff) != magic[i]) {
				return false;
			}
		}
		return true;
	}

	private static byte[] encode(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
