/*
 * Callback that lets a caller set access details on an archive entry.
 */
package com.ixsavex.kos.commons.kab;

public interface KabAccessProvider {
	public void setAccess(final KabEntry entry);
}
