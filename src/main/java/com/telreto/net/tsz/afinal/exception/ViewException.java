package com.telreto.net.tsz.afinal.exception;

public class ViewException extends AfinalException {
	private static final long serialVersionUID = 1L;

	private String message = null;

	public ViewException(String strExce) {
		message = strExce;
	}

	@Override
	public void printStackTrace() {
		if (message != null) {
			System.err.println(message);
		}
		super.printStackTrace();
	}

}
