/*
 * Serves resources from a KAB by passing each requested name unchanged to the wrapped KabFile's
 * getInputStream.
 */
package com.ixsavex.kos.commons.kab;

import com.ixsavex.kos.commons.util.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Loads resources from a KabFile
 */
public class KabResourceLoader implements ResourceLoader {
	private KabFile kab;
	
	public KabResourceLoader(KabFile kab) {
		this.kab = kab;
	}
	
	@Override
	public InputStream getResource(String file) {
		return kab.getInputStream(file);
	}
}
