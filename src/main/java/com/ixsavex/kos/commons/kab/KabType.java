/*
 * Holds the bundle type strings used as KAB types, the file extensions, and helpers that classify
 * a type or a file name; it cannot be instantiated.
 */
package com.ixsavex.kos.commons.kab;

public class KabType {
	public final static String EXT_KAB = ".kab";
	public final static String EXT_KEYSET = ".keyset";
	
	public final static String KEYSET = "kos.studio.keySet";

	// signing keys to deliver to a board
	public final static String KEYSET_DELIVERY = "kos.studio.keySet.delivery";
	
	public final static String SYSTEM = "kos.system";
	
	public final static String APP = "kos.app";
	
	public final static String SYSTEM_CONFIG = "kos.system.config";
	
	public final static String EXTENSION = "kos.extension";

	public final static String LAYER = "kos.layer";

	public final static String LAYER_KERNEL = "kos.layer.kernel";
	public final static String LAYER_INITRD = "kos.layer.initrd";
	public final static String LAYER_BOOT_MOUNTPOINT = "kos.layer.bootMountpoint";
	public final static String LAYER_DTB = "kos.layer.dtb";

	public final static String MANIFEST = "kos.manifest";
	
	public final static String MANIFEST_CHAIN = "kos.manifest.chain";

	public final static String LOCALIZATION = "kos.localization";

	public final static String FIRMWARE = "kos.firmware";

	public final static String GRANT = "kos.grant";
	
	private KabType() {
	}
	
	/**
	 * Prefix match, so kos.layer and every kos.layer.* constant count as layers.
	 */
	public static boolean isLayer(String type) {
		return type.startsWith("kos.layer");
	}

	/**
	 * Covers both kos.manifest and kos.manifest.chain.
	 */
	public static boolean isManifest(String type) {
		return type.startsWith("kos.manifest");
	}

	/**
	 * Returns if the argument ends with either .kab or .keyset
	 * 
	 * @param name a filename
	 * @return true if ends with .kab or .keyset
	 */
	public static boolean isKabExt(String name) {
		// Matching is case-sensitive, and a null name returns false.
		return name == null ? false : name.endsWith(EXT_KAB) || name.endsWith(EXT_KEYSET);
	}
}
