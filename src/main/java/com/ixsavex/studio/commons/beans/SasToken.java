/*
 * Holds a token string, its expiration time and an endpoint string, all settable.
 */
package com.ixsavex.studio.commons.beans;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public final class SasToken {
	private String token;
	private long expirationTime;
	private String endpoint;
}
