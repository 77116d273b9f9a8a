/*
 * Holds string constants naming archive authorities; the private constructor blocks instantiation.
 */
package com.ixsavex.kos.commons.kab;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
/**
 * Archive authorities
 */
public final class KabAuthority {
	public static final String KOS = "kos";
	public static final String KEYS = "keys.kos";
}
