package com.telreto.exception;

/**
 * The server announced no usable length (missing or 0) for a download.
 */
public class NetworkDataException extends Exception {
	private static final long serialVersionUID = 1L;

	public NetworkDataException(String message) {
		super(message);
	}

}
