package com.pelnovex.kuaipin.base64;

import java.io.IOException;

/**
 * The request was unable to be completed because the supplied data was
 * not a valid encoding.
 */
public class CEFormatException extends IOException {

	/**
	 * The message should say why the input could not be decoded.
	 */
	public CEFormatException(String message) {
		super(message);
	}
}
