// Stand-in for afinal's HttpHandler (the afinal library is not served by any registry):
// the handle of a running FinalHttp download.
package com.telreto.net.tsz.afinal.http;

public class HttpHandler<T> {
	private volatile boolean stopped = false;

	/**
	 * Ends the running download; its callback then gets onFailure with an
	 * IOException "stopped".
	 */
	public void stop() {
		stopped = true;
	}

	public boolean isStopped() {
		return stopped;
	}

}
