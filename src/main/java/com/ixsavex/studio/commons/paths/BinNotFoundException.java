/*
 * Unchecked exception raised when a platform binary cannot be resolved or found.
 */
package com.ixsavex.studio.commons.paths;

public class BinNotFoundException extends RuntimeException {
	public BinNotFoundException(final String message) {
		super(message);
	}

}
