package com.melrolin.v251;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Builds movie files in the layout ImPlayer.openFile reads, for the tests.
 */
final class Movie {
	/** Bytes with the number forms of the movie format. */
	static final class Bytes extends ByteArrayOutputStream {
		Bytes b(int... values) {
			for (int v : values) {
				write(v);
			}
			return this;
		}
		Bytes u16(int v) {
			return b(v & 0xff, v >> 8 & 0xff);
		}
		Bytes i32(int v) {
			return u16(v & 0xffff).u16(v >>> 16);
		}
		Bytes varint(int v) {
			int shift = 28;
			while (shift > 0 && (v >>> shift) == 0) {
				shift -= 7;
			}
			for (; shift > 0; shift -= 7) {
				write(0x80 | (v >>> shift) & 0x7f);
			}
			write(v & 0x7f);
			return this;
		}
		Bytes signed(int v) {
			return varint(v < 0 ? (-v << 1) | 1 : v << 1);
		}
		/** n varint characters, as readString reads them. */
		Bytes chars(String s) {
			for (int i = 0; i < s.length(); i++) {
				varint(s.charAt(i));
			}
			return this;
		}
		Bytes bytes(byte [] data) {
			write(data, 0, data.length);
			return this;
		}
	}

	final Map<Integer, byte []> data = new TreeMap<Integer, byte []>();
	final Map<Integer, Integer> types = new TreeMap<Integer, Integer>();
	final Map<Integer, Integer> parts = new TreeMap<Integer, Integer>();
	int version = 515;

	Movie put(int id, int type, Bytes bytes) {
		return put(id, type, 0, bytes);
	}

	Movie put(int id, int type, int part, Bytes bytes) {
		data.put(id, bytes.toByteArray());
		types.put(id, type);
		parts.put(id, part);
		return this;
	}

	/** Member n: width, height, kind, flag, anchor and script, as the score shows it. */
	static Bytes member(int width, int height, int kind, int flag, int anchorX, int anchorY, int script) {
		return new Bytes().u16(width).u16(height).b(kind, flag).u16(anchorX).u16(anchorY).u16(script);
	}

	/** A text member of kind 3, 4 or 16 in one 12 point style of the given colour. */
	static Bytes text(int width, int height, int kind, int rgb, String text) {
		return member(width, height, kind, 0, 0, 0, 0).b(255, 255, 255)
			.varint(1).b(2, 12, 0, rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff, 9).chars("SansSerif")
			.varint(0).bytes(text.getBytes());
	}

	/** An image member of kind 2 holding a PNG of the given colour. */
	static Bytes image(int width, int height, int rgb) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(fill(width, height, rgb), "png", png);
		return member(width, height, 2, 1, 0, 0, 0).bytes(png.toByteArray());
	}

	/**
	 * A .imv video (ImVideo.open) of version 1 with PNG frames, each a whole frame at 0, 0; with
	 * audio, silent coded audio follows each frame.
	 */
	static byte [] video(int fps, boolean audio, BufferedImage... frames) throws IOException {
		int width = frames[0].getWidth();
		int height = frames[0].getHeight();
		Bytes out = new Bytes().b('I', 'M', 'V', '1').u16(width).u16(height).b(fps, audio ? 1 : 0)
			.u16(frames.length).b(0, 8, (width + height + frames.length) & 0xff);
		int queued = 0;
		for (int n = 0; n < frames.length; n++) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(frames[n], "png", png);
			byte [] bytes = png.toByteArray();
			int skip = n == 0 ? 0 : 29;
			out.varint(width).varint(height).varint(0).varint(0);
			out.u16(bytes.length - skip).b(0).write(bytes, skip, bytes.length - skip);
			if (audio) {
				int samples = ((n + 1) * 8000 / fps - queued + 319) / 320 * 320;
				queued += samples;
				out.write(new byte[samples / 320 * 65], 0, samples / 320 * 65);
			}
		}
		return out.toByteArray();
	}

	/** An image of one colour. */
	static BufferedImage fill(int width, int height, int rgb) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		return image;
	}

	/** A name table (resources 2, 3 and 4): names with their values. */
	static Bytes names(String [] names, int [] values) {
		Bytes table = new Bytes().i32(names.length);
		int offset = 4 + names.length * 8 + 4;
		for (int i = 0; i < names.length; i++) {
			table.i32(offset).i32(values[i]);
			offset += new Bytes().chars(names[i]).size();
		}
		table.i32(offset);
		for (String name : names) {
			table.chars(name);
		}
		return table;
	}

	/** The movie file itself, with part 0's resources. */
	byte [] bytes() {
		Bytes out = new Bytes().b('D', 'K').u16(version).b(1, 0, 0);
		int partCount = 1 + (parts.isEmpty() ? 0 : java.util.Collections.max(parts.values()));
		out.varint(partCount).varint(data.isEmpty() ? 0 : ((TreeMap<Integer, byte []>) data).lastKey());
		for (int part = 0; part < partCount; part++) {
			for (int id : data.keySet()) {
				if (parts.get(id) == part) {
					out.varint(id).b(types.get(id)).varint(data.get(id).length);
				}
			}
			out.varint(0);
		}
		out.varint(0);
		return out.bytes(partBytes(0)).toByteArray();
	}

	byte [] partBytes(int part) {
		Bytes out = new Bytes();
		for (int id : data.keySet()) {
			if (parts.get(id) == part) {
				out.bytes(data.get(id));
			}
		}
		return out.toByteArray();
	}

	/** Writes name.imp, and name.imp.k for each part k past 0, into dir. */
	File write(File dir, String name) throws IOException {
		File file = new File(dir, name + ".imp");
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes());
		out.close();
		for (int part = 1; parts.containsValue(part); part++) {
			out = new FileOutputStream(new File(dir, name + ".imp." + part));
			out.write(partBytes(part));
			out.close();
		}
		return file;
	}
}
