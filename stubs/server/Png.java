/*
 * Stand-in for the app's server (part of the in-process replacement in this package): images
 * the server draws itself, as no image files are shipped — tiles for gifts, stickers and covers,
 * and the captcha pictures with their code.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Tiny PNG images: a plain colour tile, or a captcha with its code drawn in a 3x5 font. */
final class Png {

    private Png() {
    }

    private static final String[] DIGITS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    static byte[] plain(int seed) {
        int w = 32, h = 32;
        int[] rgb = new int[w * h];
        java.util.Arrays.fill(rgb, 0x404040 | (seed & 0xbfbfbf));
        return encode(w, h, rgb);
    }

    static byte[] captcha(String code) {
        int scale = 4, w = (code.length() * 4 + 1) * scale, h = 7 * scale;
        int[] rgb = new int[w * h];
        java.util.Arrays.fill(rgb, 0xffffff);
        for (int i = 0; i < code.length(); i++) {
            String glyph = DIGITS[code.charAt(i) - '0'];
            for (int gy = 0; gy < 5; gy++) {
                for (int gx = 0; gx < 3; gx++) {
                    if (glyph.charAt(gy * 3 + gx) == '1') {
                        for (int y = 0; y < scale; y++) {
                            for (int x = 0; x < scale; x++) {
                                rgb[((gy + 1) * scale + y) * w + (i * 4 + 1 + gx) * scale + x] = 0x202060;
                            }
                        }
                    }
                }
            }
        }
        return encode(w, h, rgb);
    }

    static byte[] encode(int w, int h, int[] rgb) {
        byte[] raw = new byte[h * (1 + w * 3)];
        int i = 0;
        for (int y = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                int c = rgb[y * w + x];
                raw[i++] = (byte) (c >> 16);
                raw[i++] = (byte) (c >> 8);
                raw[i++] = (byte) c;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] header = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
        writeInt(header, 0, w);
        writeInt(header, 4, h);
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] length = new byte[4];
        writeInt(length, 0, data.length);
        out.write(length, 0, 4);
        byte[] typeBytes = type.getBytes();
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] sum = new byte[4];
        writeInt(sum, 0, (int) crc.getValue());
        out.write(sum, 0, 4);
    }

    private static void writeInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }
}
