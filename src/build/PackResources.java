import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Build step: packs the game's resources from the readable sources in src/main/data into the jar
 * root. lang.dat is an int count and that many UTF strings (MainMidlet.loadStrings). res_0.bin and
 * res_1.bin are archives read by MainScreen.openResources: short header size, short count, count x
 * (UTF name, int offset from the header's end, short size), then the data. res_0.bin also holds
 * 0.mid to 4.mid and level0.bin to level5.bin, which all share level.txt's layout.
 */
public class PackResources {
	public static void main(String[] args) throws IOException {
		File data = new File(args[0]), out = new File(args[1]);
		out.mkdirs();

		List<String> strings = new ArrayList<>();
		for (String line : read(new File(data, "lang.txt")))
			strings.add(line.replace("\\n", "\n"));
		ByteArrayOutputStream lang = new ByteArrayOutputStream();
		DataOutputStream langOut = new DataOutputStream(lang);
		langOut.writeInt(strings.size());
		for (String s : strings)
			langOut.writeUTF(s);
		write(new File(out, "lang.dat"), lang.toByteArray());

		Map<String, Map<String, byte[]>> archives = new LinkedHashMap<>();
		archives.put("res_0", new LinkedHashMap<>());
		archives.put("res_1", new LinkedHashMap<>());
		for (String line : read(new File(data, "art.txt"))) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] f = line.trim().split("\\s+");
			archives.get(f[0]).put(f[1], png(Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[4]));
		}
		for (int i = 0; i < 5; i++)
			archives.get("res_0").put(i + ".mid", emptyMidi());
		byte[] level = level(read(new File(data, "level.txt")));
		for (int i = 0; i < 6; i++)
			archives.get("res_0").put("level" + i + ".bin", level);

		for (Map.Entry<String, Map<String, byte[]>> archive : archives.entrySet())
			write(new File(out, archive.getKey() + ".bin"), pack(archive.getValue()));
	}

	private static List<String> read(File file) throws IOException {
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	private static void write(File file, byte[] bytes) throws IOException {
		try (FileOutputStream stream = new FileOutputStream(file)) {
			stream.write(bytes);
		}
	}

	/** A blank placeholder: one flat colour, or fully transparent for "clear". */
	private static byte[] png(int width, int height, String colour) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int argb = colour.equals("clear") ? 0 : 0xff000000 | Integer.parseInt(colour, 16);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, argb);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/**
	 * A valid format-0 MIDI file whose one track holds only its end, four beats in, so a looping
	 * player doesn't restart it without pause.
	 */
	private static byte[] emptyMidi() {
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 5,
				(byte) 0x83, 0, (byte) 0xff, 0x2f, 0 };
	}

	/**
	 * Each line of level.txt is "rows left width height leftKind rightKind", optionally followed by
	 * the left edge and height of the last of those rows, which the rows between move towards in
	 * even steps. A row is written as short left, unsigned byte width, unsigned byte height, byte
	 * (leftKind | rightKind << 4), after a short row count.
	 */
	private static byte[] level(List<String> lines) throws IOException {
		List<int[]> rows = new ArrayList<>();
		for (String line : lines) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] f = line.trim().split("\\s+");
			int count = Integer.parseInt(f[0]), left = Integer.parseInt(f[1]), width = Integer.parseInt(f[2]);
			int height = Integer.parseInt(f[3]), kinds = Integer.parseInt(f[4]) | Integer.parseInt(f[5]) << 4;
			int lastLeft = f.length > 6 ? Integer.parseInt(f[6]) : left;
			int lastHeight = f.length > 7 ? Integer.parseInt(f[7]) : height;
			for (int i = 0; i < count; i++) {
				int step = count > 1 ? i : 0, span = Math.max(1, count - 1);
				rows.add(new int[] { left + (lastLeft - left) * step / span, width,
						height + (lastHeight - height) * step / span, kinds });
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(rows.size());
		for (int[] row : rows) {
			out.writeShort(row[0]);
			out.writeByte(row[1]);
			out.writeByte(row[2]);
			out.writeByte(row[3]);
		}
		return bytes.toByteArray();
	}

	private static byte[] pack(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream tableOut = new DataOutputStream(table);
		int offset = 0;
		for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
			if (entry.getValue().length > Short.MAX_VALUE)
				throw new IOException(entry.getKey() + " is over 32 KiB");
			tableOut.writeUTF(entry.getKey());
			tableOut.writeInt(offset);
			tableOut.writeShort(entry.getValue().length);
			offset += entry.getValue().length;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(4 + table.size());
		out.writeShort(entries.size());
		table.writeTo(out);
		for (byte[] value : entries.values())
			out.write(value);
		return bytes.toByteArray();
	}
}
