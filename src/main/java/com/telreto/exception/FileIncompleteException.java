package com.telreto.exception;

/**
 * A downloaded file is shorter than the length the server announced.
 */
public class FileIncompleteException extends Exception {
	private static final long serialVersionUID = 1L;

	public FileIncompleteException(String message) {
		super(message);
	}

}
