/*
 * Unchecked exception with a message and an optional cause.
 */
package com.ixsavex.kos.commons.kab;

public class PermException extends RuntimeException {
	public PermException(String message) {
		super(message);
	}
	
	public PermException(String message, Throwable cause) {
		super(message, cause);
	}
}
