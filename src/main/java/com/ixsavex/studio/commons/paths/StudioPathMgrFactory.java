/*
 * Builds one StudioPathMgr for the studio application and registers every StudioPath key in it.
 * The application's install root and data root are registered first as roots, and every other key
 * is added as a relative path under one of them. Command-line arguments become path overrides for
 * the manager, and getInstance returns the manager this factory built.
 */
package com.ixsavex.studio.commons.paths;

import com.ixsavex.kos.commons.path.CmdLinePathOverrides;
import com.ixsavex.kos.commons.util.platform.PlatformApp;
import com.ixsavex.kos.commons.util.platform.PlatformFactory;

public class StudioPathMgrFactory {
	
	public static final String STUDIO_APP_NAME = "kosStudio";

    private StudioPathMgr pathMgr;
	
	public StudioPathMgrFactory() {
		// An empty argument array gives the overrides object no command-line values to read.
		this(new String[0]);
	}

	public StudioPathMgrFactory(final String[] args) {
		// The platform and both root directories come from the app registered under
		// STUDIO_APP_NAME.
		final PlatformApp app = PlatformFactory.getInstance().getApp(STUDIO_APP_NAME);
		pathMgr = new StudioPathMgr(app.getPlatform(), new CmdLinePathOverrides(args));
		// INSTALL_ROOT is registered before the install-relative entries below, because each of
		// them names it as its parent.
		pathMgr.addPath(StudioPath.INSTALL_ROOT, "root", app.getInstallRoot());
		pathMgr.addPath(StudioPath.STUDIO_KAB, StudioPath.INSTALL_ROOT, "kabs/studio.kab");
		pathMgr.addPath(StudioPath.UPDATER_KAB, StudioPath.INSTALL_ROOT, "kabs/updater.kab");
		pathMgr.addPath(StudioPath.TOOLS_DIR, StudioPath.INSTALL_ROOT, "kabs/tools");
		pathMgr.addPath(StudioPath.BIN_DIR, StudioPath.INSTALL_ROOT, "bin");
		// DATA_ROOT is the second root. Logs, databases, orgs, releases and similar entries hang
		// off it, not off the install root.
		pathMgr.addPath(StudioPath.DATA_ROOT, "root", app.getDataRoot());
		pathMgr.addPath(StudioPath.UPDATE_DIR, StudioPath.DATA_ROOT, "update");
		pathMgr.addPath(StudioPath.DATABASE_DIR, StudioPath.DATA_ROOT, "database");
		pathMgr.addPath(StudioPath.ORG_FILE, StudioPath.DATA_ROOT, "org.json");
		pathMgr.addPath(StudioPath.LOG_DIR, StudioPath.DATA_ROOT, "logs");
		pathMgr.addPath(StudioPath.ORGS_DIR, StudioPath.DATA_ROOT, "orgs");
		pathMgr.addPath(StudioPath.RELEASE_DIR, StudioPath.DATA_ROOT, "releases");
		pathMgr.addPath(StudioPath.IMAGEFS_DIR, StudioPath.DATA_ROOT, "imagefs");
		pathMgr.addPath(StudioPath.UNIQUE_ID, StudioPath.DATA_ROOT, "studioId");
        pathMgr.addPath(StudioPath.GENSQUASHFS_DIR, StudioPath.INSTALL_ROOT, "lib/squashfs-tools-ng/bin");
        pathMgr.addPath(StudioPath.QEMU_DIR, StudioPath.INSTALL_ROOT, "lib/qemu/bin");
		pathMgr.addPath(StudioPath.BUILDER_DIR, StudioPath.DATA_ROOT, "builder");
	}

	/**
	 * Returns the same manager on every call on this factory; a new factory builds and registers a
	 * new one.
	 */
	public StudioPathMgr getInstance() {
		return pathMgr;
	}
}
