/*
 * Stand-in for the blog platform's web service (which can't be had here): the image work it does,
 * in place of the platform's media store and its Thumbor resize server. Draws the PNGs served for
 * seeded images and thumbnails, tells file types apart and resizes images with javax.imageio.
 */
package com.lanranor.stubs.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GradientPaint;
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
	 * Draw a small picture: a gradient of the colour with a sun and hills, or a play button.
	 * @return the PNG bytes
	 */
	static byte[] png(int width, int height, Color color, boolean play) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setPaint(new GradientPaint(0, 0, color.brighter(), 0, height, color.darker()));
		g.fillRect(0, 0, width, height);
		int unit = Math.min(width, height);
		if (play) {
			g.setColor(new Color(0, 0, 0, 120));
			g.fillRoundRect(width / 2 - unit / 4, height / 2 - unit / 6, unit / 2, unit / 3, unit / 10, unit / 10);
			g.setColor(Color.WHITE);
			g.fillPolygon(new int[] { width / 2 - unit / 14, width / 2 - unit / 14, width / 2 + unit / 10 },
					new int[] { height / 2 - unit / 10, height / 2 + unit / 10, height / 2 }, 3);
		} else {
			g.setColor(new Color(255, 236, 160));
			g.fillOval(width - unit / 2, unit / 8, unit / 4, unit / 4);
			g.setColor(color.darker().darker());
			g.fillOval(-width / 4, height * 2 / 3, width, height);
			g.setColor(color.darker());
			g.fillOval(width / 3, height * 3 / 4, width, height);
		}
		g.setColor(new Color(255, 255, 255, 90));
		g.setStroke(new BasicStroke(Math.max(1, unit / 60)));
		g.drawRect(0, 0, width - 1, height - 1);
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
	 * Resize as Thumbor does: a negative size flips that axis, a 0 size keeps the ratio, fit-in
	 * keeps the whole image inside the box, otherwise the image is cropped around its centre to
	 * fill the box.
	 * @return the PNG bytes
	 */
	static byte[] resize(byte[] source, int width, int height, boolean fitIn) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(source));
		if (image == null) {
			throw new IOException("not an image");
		}
		boolean flipX = width < 0, flipY = height < 0;
		int w = Math.abs(width), h = Math.abs(height);
		int sourceWidth = image.getWidth(), sourceHeight = image.getHeight();
		int x1 = 0, y1 = 0, x2 = sourceWidth, y2 = sourceHeight;
		if (w == 0 && h == 0) {
			w = sourceWidth;
			h = sourceHeight;
		} else if (w == 0) {
			w = (int) Math.max(1, Math.round((double) sourceWidth * h / sourceHeight));
		} else if (h == 0) {
			h = (int) Math.max(1, Math.round((double) sourceHeight * w / sourceWidth));
		} else if (fitIn) {
			double scale = Math.min((double) w / sourceWidth, (double) h / sourceHeight);
			w = (int) Math.max(1, Math.round(sourceWidth * scale));
			h = (int) Math.max(1, Math.round(sourceHeight * scale));
		} else if ((double) sourceWidth / sourceHeight > (double) w / h) {
			int cropWidth = (int) Math.round((double) sourceHeight * w / h);
			x1 = (sourceWidth - cropWidth) / 2;
			x2 = x1 + cropWidth;
		} else {
			int cropHeight = (int) Math.round((double) sourceWidth * h / w);
			y1 = (sourceHeight - cropHeight) / 2;
			y2 = y1 + cropHeight;
		}
		if (flipX) {
			int x = x1;
			x1 = x2;
			x2 = x;
		}
		if (flipY) {
			int y = y1;
			y1 = y2;
			y2 = y;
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
