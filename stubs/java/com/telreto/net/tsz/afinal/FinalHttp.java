// Stand-in for afinal's FinalHttp (the afinal library is not served by any registry):
// POSTs and file downloads over java.net.HttpURLConnection, so the JVM's proxy settings
// apply; the work runs on a small thread pool and the callbacks come on the main thread.
package com.telreto.net.tsz.afinal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telreto.net.tsz.afinal.http.AjaxCallBack;
import com.telreto.net.tsz.afinal.http.AjaxParams;
import com.telreto.net.tsz.afinal.http.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FinalHttp {
	private static final int TIMEOUT = 15 * 1000;
	/** at most one progress report per this many milliseconds, besides the first and last */
	private static final long PROGRESS_INTERVAL = 200;
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The arguments are accepted as afinal's callers pass them; this stand-in needs neither.
	 */
	public FinalHttp(Context context, boolean unused) {
	}

	/**
	 * Asynchronous POST; params may be null (no fields).
	 */
	public void post(final String url, final AjaxParams params,
			final AjaxCallBack callBack) {
		deliverStart(callBack);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					deliverSuccess(callBack, postSync(url, params));
				} catch (Exception e) {
					deliverFailure(callBack, e);
				}
			}
		});
	}

	/**
	 * Synchronous POST.
	 * 
	 * @return the response body
	 * @throws IOException
	 *             also for a status outside 2xx
	 */
	public String postSync(String url, AjaxParams params) throws IOException {
		if (params == null) {
			params = new AjaxParams();
		}
		HttpURLConnection conn = open(url);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", params.getContentType());
			OutputStream out = conn.getOutputStream();
			try {
				params.writeTo(out);
			} finally {
				out.close();
			}
			checkStatus(conn);
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				return body.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Asynchronous GET of url into the file target (its folders are created).
	 * onLoading(total, 0) comes right after connecting, total being the
	 * announced Content-Length or -1, then onLoading(total, current) as bytes
	 * arrive; onSuccess gets the File.
	 */
	public HttpHandler<File> download(final String url, final String target,
			final AjaxCallBack callBack) {
		final HttpHandler<File> httpHandler = new HttpHandler<File>();
		deliverStart(callBack);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					deliverSuccess(callBack, downloadSync(url, target, httpHandler, callBack));
				} catch (Exception e) {
					deliverFailure(callBack, e);
				}
			}
		});
		return httpHandler;
	}

	private File downloadSync(String url, String target,
			HttpHandler<File> httpHandler, AjaxCallBack callBack) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			// no transparent gzip, so that Content-Length is the length of the file
			conn.setRequestProperty("Accept-Encoding", "identity");
			checkStatus(conn);
			String length = conn.getHeaderField("Content-Length");
			long total = length == null ? -1 : Long.parseLong(length.trim());
			deliverLoading(callBack, total, 0);

			File file = new File(target);
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			InputStream in = conn.getInputStream();
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					long current = 0;
					long reported = 0;
					long lastReport = System.currentTimeMillis();
					int n;
					while (!httpHandler.isStopped() && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						current += n;
						long now = System.currentTimeMillis();
						if (now - lastReport >= PROGRESS_INTERVAL) {
							deliverLoading(callBack, total, current);
							reported = current;
							lastReport = now;
						}
					}
					if (httpHandler.isStopped()) {
						throw new IOException("stopped");
					}
					if (reported != current) {
						deliverLoading(callBack, total, current);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return file;
		} finally {
			conn.disconnect();
		}
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static void checkStatus(HttpURLConnection conn) throws IOException {
		int status = conn.getResponseCode();
		if (status < 200 || status >= 300) {
			throw new StatusException(status, conn.getResponseMessage());
		}
	}

	private void deliverStart(final AjaxCallBack callBack) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
	}

	private void deliverLoading(final AjaxCallBack callBack, final long count,
			final long current) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onLoading(count, current);
			}
		});
	}

	private void deliverSuccess(final AjaxCallBack callBack, final Object t) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(t);
			}
		});
	}

	private void deliverFailure(final AjaxCallBack callBack, final Exception e) {
		final int status = e instanceof StatusException ? ((StatusException) e).status : 0;
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(e, status, e.getMessage());
			}
		});
	}

	/** A response whose status lies outside 2xx. */
	private static class StatusException extends IOException {
		private static final long serialVersionUID = 1L;
		private final int status;

		StatusException(int status, String message) {
			super(message);
			this.status = status;
		}
	}

}
