package com.telreto.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.telreto.util.MyLogger;
import com.telreto.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs into ImageViews off the main thread, scaled down to the size asked and
 * kept in an ImageCache.
 */
public class ImageFetcher {
	// Shared by all fetchers, so a new activity or fragment starts no new threads.
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	private int imageWidth;
	private int imageHeight;
	private Bitmap loadingBitmap;
	private ImageCache imageCache;
	private boolean pauseWork = false;
	private final Object pauseWorkLock = new Object();

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	public ImageFetcher(Context context, int imageSize) {
		this(context, imageSize, imageSize);
	}

	public void setLoadingImage(Bitmap bitmap) {
		loadingBitmap = bitmap;
	}

	public void addImageCache(ImageCache.ImageCacheParams cacheParams) {
		imageCache = new ImageCache(cacheParams);
	}

	/**
	 * While paused, e.g. during a list fling, the workers wait before loading.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (pauseWorkLock) {
			this.pauseWork = pauseWork;
			if (!pauseWork) {
				pauseWorkLock.notifyAll();
			}
		}
	}

	public void closeCache() {
		imageCache.clearMemCache();
	}

	public void loadImage(String url, ImageView imageView) {
		loadImage(url, imageView, null, null);
	}

	/**
	 * @param label 加载后绘制在图片中央的文字, 每个"\n"另起一行; null则不绘制
	 */
	public void loadImage(String url, ImageView imageView, Object unused, String label) {
		// The tag marks the URL the view waits for. A recycled view gets a new one, so a late
		// result for its old URL is dropped.
		imageView.setTag(url);
		Bitmap bitmap = StringUtils.isEmpty(url) ? null : imageCache.getBitmapFromMemCache(url);
		if (bitmap != null) {
			imageView.setImageBitmap(label == null ? bitmap : drawLabel(bitmap, label));
			return;
		}
		imageView.setImageBitmap(loadingBitmap);
		if (StringUtils.isEmpty(url)) {
			return;
		}
		EXECUTOR.execute(new LoadTask(url, imageView, label));
	}

	private class LoadTask implements Runnable {
		private String url;
		private ImageView imageView;
		private String label;

		LoadTask(String url, ImageView imageView, String label) {
			this.url = url;
			this.imageView = imageView;
			this.label = label;
		}

		@Override
		public void run() {
			synchronized (pauseWorkLock) {
				while (pauseWork) {
					try {
						pauseWorkLock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
			}
			Bitmap bitmap = null;
			File file = imageCache.getDiskCacheFile(url);
			try {
				if (!file.exists()) {
					download(url, file);
				}
				bitmap = decodeFile(file);
			} catch (IOException e) {
				MyLogger.jLog().d("load image failed " + url + " " + e);
			}
			if (bitmap == null) {
				// Not an image, so it is fetched again next time.
				file.delete();
				return;
			}
			imageCache.addBitmapToMemCache(url, bitmap);
			final Bitmap result = label == null ? bitmap : drawLabel(bitmap, label);
			MAIN_HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (url.equals(imageView.getTag())) {
						imageView.setImageBitmap(result);
					}
				}
			});
		}
	}

	/**
	 * Downloads into a temporary file first, so the cache file only ever holds a whole image.
	 */
	private void download(String url, File file) throws IOException {
		File tempFile = File.createTempFile(file.getName(), null, file.getParentFile());
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = conn.getInputStream();
			out = new FileOutputStream(tempFile);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			tempFile.delete();
			throw e;
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			conn.disconnect();
		}
		if (!tempFile.renameTo(file)) {
			tempFile.delete();
		}
	}

	/**
	 * Decodes scaled down by a power of two while both sides stay at least the size asked, e.g. a
	 * 2000x1500 image asked at 540x960 decodes at 1000x750.
	 */
	private Bitmap decodeFile(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= imageWidth
				&& options.outHeight / (inSampleSize * 2) >= imageHeight) {
			inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	/**
	 * Draws the label lines centred on a mutable copy, white with a dark shadow.
	 */
	private Bitmap drawLabel(Bitmap bitmap, String label) {
		Bitmap labelled = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(labelled);
		String[] lines = label.split("\n");
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		float textSize = Math.min(labelled.getWidth(), labelled.getHeight()) / 5f;
		paint.setTextSize(textSize);
		paint.setShadowLayer(textSize / 8, 0, 0, Color.parseColor("#99000000"));
		float lineHeight = paint.getFontSpacing();
		// Baseline of the first line, so the block of lines is centred vertically.
		float y = labelled.getHeight() / 2f - lineHeight * (lines.length - 1) / 2f
				- (paint.ascent() + paint.descent()) / 2;
		for (String line : lines) {
			canvas.drawText(line, labelled.getWidth() / 2f, y, paint);
			y += lineHeight;
		}
		return labelled;
	}
}
