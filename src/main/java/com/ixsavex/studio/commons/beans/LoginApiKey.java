/*
 * Wraps one API key string. The no-argument constructor allows an empty instance whose key is null
 * until it is set.
 */
package com.ixsavex.studio.commons.beans;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class LoginApiKey {
	private String apiKey;

	public LoginApiKey() {
	}

	public LoginApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
}
