import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource packs (/r0, /r1, /r5, /r6, /r9, /r10, /r15) into the folder given as
 * the first argument (the build's class output, so the packs ship with the game). A pack is a
 * folder, an entry is a file in it. Art is blank placeholders of the sizes the code cuts; tables
 * are written in the layouts their readers define (the reader is named at each writer).
 * The build runs it: java tools/MakeData.java target/classes
 */
public class MakeData {

	static File out;

	public static void main(String[] args) throws Exception {
		out = new File(args.length > 0 ? args[0] : "target/classes");
		writeBoot();
		writeLevels();
	}

	// ---------------------------------------------------------------
	// boot data: /r0, /r1, /r15
	// ---------------------------------------------------------------

	static void writeBoot() throws Exception {
	}

	// ---------------------------------------------------------------
	// levels: /r5, /r6, /r9, /r10
	// ---------------------------------------------------------------

	static void writeLevels() throws Exception {
	}

	// ---------------------------------------------------------------
	// shared writers
	// ---------------------------------------------------------------

	/** A blank placeholder image of one colour (0xAARRGGBB). */
	static void png(String pack, String name, int w, int h, int argb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, argb);
			}
		}
		File f = file(pack, name);
		ImageIO.write(img, "png", f);
	}

	/** Writes the bytes of a table. */
	static void entry(String pack, String name, Table t) throws IOException {
		FileOutputStream fos = new FileOutputStream(file(pack, name));
		fos.write(t.bytes.toByteArray());
		fos.close();
	}

	static File file(String pack, String name) {
		File dir = new File(out, pack);
		dir.mkdirs();
		return new File(dir, name);
	}

	/** Big-endian table writer (DataOutputStream), chainable. */
	static class Table {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream data = new DataOutputStream(bytes);

		Table b(int v) throws IOException { data.writeByte(v); return this; }
		Table bool(boolean v) throws IOException { data.writeBoolean(v); return this; }
		Table s(int... vs) throws IOException { for (int v : vs) data.writeShort(v); return this; }
		Table i(int v) throws IOException { data.writeInt(v); return this; }
		Table utf(String v) throws IOException { data.writeUTF(v); return this; }
	}
}
