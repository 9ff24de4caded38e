/*
 * Stand-in for the swetake Qrcode library, which no registry serves. It hands the encoding on to
 * ZXing and gives the modules as [x][y], true for dark, without a quiet zone. The bytes are
 * written as they are, and no character set is declared.
 */
package com.swetake.util;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

public class Qrcode {

	private char errorCorrect = 'M';
	private char encodeMode = 'B';
	private int version = 0;

	public void setQrcodeErrorCorrect(char errorCorrect) {
		this.errorCorrect = errorCorrect;
	}

	public void setQrcodeEncodeMode(char encodeMode) {
		this.encodeMode = encodeMode;
	}

	/**
	 * 1 to 40; 0 picks the smallest version that holds the data.
	 */
	public void setQrcodeVersion(int version) {
		this.version = version;
	}

	public boolean[][] calQrcode(byte[] data) {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		if (version > 0) {
			hints.put(EncodeHintType.QR_VERSION, version);
		}
		String content = new String(data, StandardCharsets.ISO_8859_1);
		try {
			ByteMatrix matrix = Encoder.encode(content, ErrorCorrectionLevel.valueOf(String.valueOf(errorCorrect)), hints).getMatrix();
			boolean[][] modules = new boolean[matrix.getWidth()][matrix.getHeight()];
			for (int x = 0; x < matrix.getWidth(); x++) {
				for (int y = 0; y < matrix.getHeight(); y++) {
					modules[x][y] = matrix.get(x, y) == 1;
				}
			}
			return modules;
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot encode " + data.length + " bytes in mode " + encodeMode + " at version " + version, e);
		}
	}
}
