/*
 * Combines Cancelable and Abortable into one type with no members of its own.
 */
package com.ixsavex.kos.commons.util;

public interface Terminable extends Cancelable, Abortable {
}
