// Stand-in for afinal's AfinalException (the afinal library is not served by any registry):
// the unchecked exception of the afinal replacement, which ViewException extends.
package com.telreto.net.tsz.afinal.exception;

public class AfinalException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AfinalException() {
	}

	public AfinalException(Throwable cause) {
		super(cause);
	}

}
