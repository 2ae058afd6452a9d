/*
 * A stand-in for the app's web API server, written for this project: the placeholder media it
 * serves for the URLs it hands out (a solid-colour PNG per image name, a short PCM WAV tone per
 * audio name, a plain HTML page per ../web/ page).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Media {

	private Media() {
	}

	/** A size x size PNG in one colour taken from the name's hash. */
	static byte[] png(String name, int size) {
		int rgb = name.hashCode() & 0xffffff | 0x404040;
		byte[] raw = new byte[size * (1 + size * 3)];
		int p = 0;
		for (int y = 0; y < size; y++) {
			raw[p++] = 0; // filter: none
			for (int x = 0; x < size; x++) {
				raw[p++] = (byte) (rgb >> 16);
				raw[p++] = (byte) (rgb >> 8);
				raw[p++] = (byte) rgb;
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished()) {
			z.write(buf, 0, d.deflate(buf));
		}
		d.end();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(ihdr);
			h.writeInt(size);
			h.writeInt(size);
			h.write(new byte[] { 8, 2, 0, 0, 0 }); // 8 bit, RGB
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream o = new DataOutputStream(out);
		o.writeInt(data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		o.write(t);
		o.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		o.writeInt((int) crc.getValue());
	}

	/** A mono 16-bit 8 kHz PCM WAV: a tone of the given seconds, its pitch taken from the name. */
	static byte[] wav(String name, int seconds) {
		int rate = 8000;
		int n = rate * seconds;
		double freq = 220 + Math.abs(name.hashCode() % 440);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			DataOutputStream o = new DataOutputStream(out);
			o.writeBytes("RIFF");
			o.writeInt(Integer.reverseBytes(36 + n * 2));
			o.writeBytes("WAVEfmt ");
			o.writeInt(Integer.reverseBytes(16));
			o.writeShort(Short.reverseBytes((short) 1)); // PCM
			o.writeShort(Short.reverseBytes((short) 1)); // mono
			o.writeInt(Integer.reverseBytes(rate));
			o.writeInt(Integer.reverseBytes(rate * 2));
			o.writeShort(Short.reverseBytes((short) 2));
			o.writeShort(Short.reverseBytes((short) 16));
			o.writeBytes("data");
			o.writeInt(Integer.reverseBytes(n * 2));
			for (int k = 0; k < n; k++) {
				short v = (short) (Math.sin(2 * Math.PI * freq * k / rate) * 8000);
				o.writeShort(Short.reverseBytes(v));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** A plain page for a ../web/ path, naming the page and the query it was opened with. */
	static byte[] page(String path, String query) {
		String title = path.substring(path.lastIndexOf('/') + 1);
		String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title)
				+ "</title></head>\n<body><h1>" + esc(title) + "</h1>\n<p>Stand-in page for " + esc(path)
				+ (query == null || query.isEmpty() ? "" : " (" + esc(query) + ")") + ".</p></body></html>\n";
		return html.getBytes(StandardCharsets.UTF_8);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
