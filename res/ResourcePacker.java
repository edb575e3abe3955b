import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Builds /res/data.res, data1.res and data2.res from strings.txt and images.txt, in the format
 * ResourceLoader reads: an int, format byte 1, 30 header bytes, the first id, one absolute offset
 * per entry, then the entries (strings as writeUTF, the rest as an int length and the bytes).
 * Fonts 125 and 126 are drawn from the machine's sans-serif font in BitmapFont's format 2.
 * Run: java ResourcePacker.java SOURCE_DIR OUTPUT_DIR
 */
public class ResourcePacker {

	static final int LARGE_FONT = 125, SMALL_FONT = 126, SOUND = 127;

	/** A MIDI file with one empty track: silence. */
	static final byte[] SILENT_MIDI = {
		'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
		'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 };

	public static void main(String[] args) throws IOException {
		File src = new File(args[0]), out = new File(args[1]);
		out.mkdirs();
		TreeMap<Integer, String> strings = new TreeMap<>();
		for (String line : Files.readAllLines(new File(src, "strings.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.isEmpty()) continue;
			int tab = line.indexOf('\t');
			strings.put(Integer.valueOf(line.substring(0, tab)), line.substring(tab + 1).replace("\\n", "\n"));
		}
		TreeMap<Integer, byte[]> images = new TreeMap<>();
		for (String line : Files.readAllLines(new File(src, "images.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.isEmpty()) continue;
			String[] f = line.trim().split("\\s+");
			images.put(Integer.valueOf(f[0]), plainPng(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3], 16)));
		}
		TreeSet<Character> chars = new TreeSet<>();
		for (char c = 33; c < 127; c++) chars.add(c);
		for (String s : strings.values()) for (char c : s.toCharArray()) if (c > ' ') chars.add(c);
		for (char c : "\u00e7\u00e0\u00e2\u00e1\u00e4\u00e6\u00e9\u00e8\u00ea\u00eb\u00ee\u00ef\u00ed\u00f4\u00f3\u00f6\u00f1\u00df\u00f9\u00fb\u00fa\u00fc".toCharArray()) {
			chars.add(c);
			chars.add(Character.toUpperCase(c));
		}

		TreeMap<Integer, byte[]> data = new TreeMap<>();
		for (int id = 0; id < LARGE_FONT; id++) data.put(id, utf(strings.getOrDefault(id, "")));
		data.put(LARGE_FONT, block(bitmapFont(chars, 15)));
		data.put(SMALL_FONT, block(bitmapFont(chars, 12)));
		data.put(SOUND, block(SILENT_MIDI));
		data.put(128, block(images.get(128)));
		write(new File(out, "data.res"), data);

		TreeMap<Integer, byte[]> data1 = new TreeMap<>(), data2 = new TreeMap<>();
		for (int id = 129; id <= 157; id++) (id < 156 ? data1 : data2).put(id, block(images.get(id)));
		write(new File(out, "data1.res"), data1);
		write(new File(out, "data2.res"), data2);
	}

	static byte[] utf(String s) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		new DataOutputStream(b).writeUTF(s);
		return b.toByteArray();
	}

	static byte[] block(byte[] bytes) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(bytes.length);
		d.write(bytes);
		return b.toByteArray();
	}

	/** Entries must have consecutive ids, the first being the map's first key. */
	static void write(File file, TreeMap<Integer, byte[]> entries) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(0);
		d.writeByte(1);
		d.write(new byte[30]);
		d.writeInt(entries.firstKey());
		int offset = 35 + 4 + 4 * entries.size();
		for (byte[] e : entries.values()) {
			d.writeInt(offset);
			offset += e.length;
		}
		for (byte[] e : entries.values()) d.write(e);
		try (FileOutputStream f = new FileOutputStream(file)) {
			f.write(b.toByteArray());
		}
	}

	static byte[] plainPng(int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return png(img);
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	/**
	 * BitmapFont format 2: format, line height, max width, letter spacing, space width, glyph
	 * count, then per glyph char, left, top, width, height, y offset (16 bits each), then the
	 * atlas PNG with every glyph in one row, black on transparent.
	 */
	static byte[] bitmapFont(TreeSet<Character> chars, int size) throws IOException {
		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, size);
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		FontMetrics fm = probe.createGraphics().getFontMetrics(font);
		int lineHeight = fm.getHeight(), atlasWidth = 0, maxWidth = 0;
		for (char c : chars) {
			atlasWidth += fm.charWidth(c);
			maxWidth = Math.max(maxWidth, fm.charWidth(c));
		}
		BufferedImage atlas = new BufferedImage(atlasWidth, lineHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = atlas.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(font);
		g.setColor(Color.BLACK);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(2);
		d.writeByte(lineHeight);
		d.writeByte(maxWidth);
		d.writeByte(0);
		d.writeByte(fm.charWidth(' '));
		d.writeShort(chars.size());
		int x = 0;
		for (char c : chars) {
			int w = fm.charWidth(c);
			g.drawString(String.valueOf(c), x, fm.getAscent());
			d.writeShort(c);
			d.writeShort(x);
			d.writeShort(0);
			d.writeShort(w);
			d.writeShort(lineHeight);
			d.writeShort(0);
			x += w;
		}
		g.dispose();
		d.write(png(atlas));
		return b.toByteArray();
	}
}
