/*
 * Keys for the install, data and tool locations that the path manager registers and resolves.
 */
package com.ixsavex.studio.commons.paths;

public enum StudioPath {
	  INSTALL_ROOT,
	  STUDIO_KAB,
	  UPDATER_KAB,
	  TOOLS_DIR,
	  BIN_DIR,
	  DATA_ROOT,
	  UPDATE_DIR,
	  DATABASE_DIR,
	  ORG_FILE,
	  LOG_DIR,
	  ORGS_DIR,
	  RELEASE_DIR,
	  IMAGEFS_DIR,
	  UNIQUE_ID,
	  GENSQUASHFS_DIR,
	  QEMU_DIR,
	  BUILDER_DIR
}
