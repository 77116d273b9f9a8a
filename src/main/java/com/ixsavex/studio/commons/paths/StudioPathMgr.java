/*
 * Extends the base path manager with studio lookups for per-org files and platform-specific
 * binaries. The constructor roots the base manager at the platform's root path and keeps the
 * platform, so binary lookups can add its extension and build resolver keys from its type and
 * architecture. Lookups go through the inherited getFile with StudioPath keys registered by the
 * factory.
 */
package com.ixsavex.studio.commons.paths;

import com.ixsavex.kos.commons.path.NamedPathOverrides;
import com.ixsavex.kos.commons.path.PathMgr;
import com.ixsavex.kos.commons.util.platform.Platform;

import java.io.File;

import lombok.Getter;

public class StudioPathMgr extends PathMgr {

	@Getter
	private Platform platform;

	/**
	 * @param platform
	 * @param overrides
	 */
	public StudioPathMgr(final Platform platform, final NamedPathOverrides overrides) {
		// The platform's root path is handed to the base manager together with the overrides,
		// which is why the platform must be non-null here.
		super(platform.getRootPath(), overrides);
		this.platform = platform;
	}
	
	/**
	 * Resolves the org's entry under the ORGS_DIR key, using the org id as the name.
	 */
	public File getOrgFile(final String orgId) {
		return getFile(StudioPath.ORGS_DIR, orgId);
	}

	/**
	 * A relative path is placed under the org's entry; with an empty path this gives the org entry
	 * itself.
	 */
	public File getOrgFile(final String orgId, final String path) {
		return new File(getOrgFile(orgId), path);
	}

	/**
	 * Without a resolver, the given name is used unchanged as the binary's base name.
	 */
	public File getBin(final StudioPath path, final String name) {
		return getBin(path, name, null);
	}

	public File getBin(final StudioPath path, final String name, final BinResolver resolver) {

		String resolvedName = name;
		
		if (resolver != null) {
			// The resolver key joins the platform type's enum name and the architecture with a
			// dot, so one resolver can map a single logical name to a different file per platform.
			resolvedName = resolver.getBinName(name, platform.getType().name() + "." + platform.getArch());
		}
		
		// A null result from the resolver means there is no binary for this platform, so it fails
		// before any file system check.
		if (resolvedName == null) {	
			throw new BinNotFoundException(name + " not resolved to platform specific name");
		} 
		// The platform's binary extension is always appended, even when a resolver supplied the
		// name.
		final String fullName = resolvedName + platform.getBinExt();
		final File bin = getFile(path, fullName);
		// Existence is checked on the resolved file, so the caller gets either an existing File or
		// a BinNotFoundException, never a missing path.
		if (!bin.exists()) {
			throw new BinNotFoundException(name + " doesn't exist: " +  bin);
		}
		return bin;
	}
	
	/**
	 * Maps a logical binary name and a "type.arch" key to a platform-specific base name, or to
	 * null when there is none.
	 */
	public interface BinResolver {

		String getBinName(String name, String key);
	}
}
