/*
 * Finds a JPEG quality that keeps a bitmap's compressed size within a byte budget.
 */
package com.telreto.image;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapHelper {

	/**
	 * 计算JPEG压缩质量：从100开始每次减5直到5，返回第一个使压缩后大小不超过maxBytes的质量，都不满足时返回5
	 */
	public static int getOptions(Bitmap bitmap, int maxBytes) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 100;
		while (true) {
			// Cleared each round so the size reflects only the current quality.
			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
			if (baos.size() <= maxBytes || options <= 5) {
				return options;
			}
			options -= 5;
		}
	}
}
