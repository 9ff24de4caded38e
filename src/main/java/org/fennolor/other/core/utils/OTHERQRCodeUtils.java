/*
 * Renders a string as a black-on-white QR code image. The symbol version is chosen from the
 * string's character count, and the bytes are encoded with error correction 'M' in byte mode. Each
 * dark module is then painted as a square, with a one-module white margin around the code. A size
 * of 0 selects fixed 3-pixel modules; any other size fixes the image side and derives the module
 * width from it.
 */
package org.fennolor.other.core.utils;

import com.swetake.util.Qrcode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

@SuppressWarnings("restriction")
public class OTHERQRCodeUtils {

    public static BufferedImage encodeQRCodeURL(String url) throws IOException {
        return encodeQRCodeURL(url, 0);
    }

    public static BufferedImage encodeQRCodeURL(String url, int size) throws IOException {
        return encodeQRCodeURL(url, "UTF-8", size);
    }

    public static BufferedImage encodeQRCodeURL(String url, String encoding, int size) throws IOException {
        int length = url.length();
        int version = 0;
        // The version is picked by character count: for example, 150 chars falls in [120, 210) and
        // gives version 10, while 2330 or more throws.
        if (length < 120) {
            version = 7;
        } else if (length >= 120 && length < 210) {
            version = 10;
        } else if (length >= 210 && length < 410) {
            version = 15;
        } else if (length >= 410 && length < 710) {
            version = 21;
        } else if (length >= 710 && length < 1370) {
            version = 30;
        } else if (length >= 1370 && length < 2330) {
            version = 40;
        } else {
            throw new IOException("buffered length overflow");
        }
        Qrcode handler = new Qrcode();
        handler.setQrcodeErrorCorrect('M');
        handler.setQrcodeEncodeMode('B');
        handler.setQrcodeVersion(version);
        // The returned matrix is square, and true marks a dark module; its side length drives
        // every size computed below.
        boolean[][] codeOut = handler.calQrcode(url.getBytes(encoding));
        int moduleWidth = 0;
        BufferedImage bufferedImage;
        // With version 7 (45 modules) this gives (45 + 2) * 3 = 141 pixels per side.
        if (size == 0) {
            moduleWidth = 3;
            // one block of margin on each side
            bufferedImage = new BufferedImage((codeOut.length + 2) * moduleWidth, (codeOut.length + 2) * moduleWidth,
                    BufferedImage.TYPE_INT_RGB);
        } else {
            // size must hold the modules and a margin of one module on each side; the module
            // width is its integer share, e.g. 200 / (45 + 2) = 4 pixels.
            if (!(codeOut.length + 2 <= size)) {
                throw new IOException("too small image size");
            }
            bufferedImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            // Integer division can leave unpainted pixels: for example, 200 / 47 = 4 draws 188 px,
            // leaving 12 px of extra white at the right and bottom.
            moduleWidth = size / (codeOut.length + 2);

        }
        Graphics2D gs = bufferedImage.createGraphics();
        gs.setBackground(Color.WHITE);
        // A TYPE_INT_RGB image starts black, so clearing with the white background is needed
        // before the modules are drawn.
        gs.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
        gs.setColor(Color.BLACK);
        for (int i = 0; i < codeOut.length; i++) {
            for (int j = 0; j < codeOut.length; j++) {
                // The first index is the column, so j maps to x and i maps to y.
                if (codeOut[j][i]) {
                    // Adding one moduleWidth to each coordinate shifts the code inside the margin.
                    gs.fillRect(j * moduleWidth + moduleWidth, i * moduleWidth + moduleWidth, moduleWidth, moduleWidth);
                }
            }
        }
        gs.dispose();
        bufferedImage.flush();
        return bufferedImage;
    }
}
