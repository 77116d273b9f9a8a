/*
 * Pairs a token with a password. It can be built empty and filled by setters, or set up completely
 * by the two-argument constructor.
 */
package com.ixsavex.studio.commons.beans;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class ResetPasswordCredentials {
	private String token;
	private String password;

	public ResetPasswordCredentials() {
	}

	public ResetPasswordCredentials(String token, String password) {
		this.token = token;
		this.password = password;
	}
}
