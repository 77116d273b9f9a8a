/*
 * Tests named path resolution: PathMgr builds each path from a parent path and a relative part,
 * rooted at a base folder, with command line overrides replacing the result. The studio test
 * points user.home at a temporary folder so the factory-built manager resolves under it, and
 * restores the property afterwards.
 */
package com.ixsavex.kos.commons.path;

import static org.junit.jupiter.api.Assertions.*;

import com.ixsavex.kos.commons.util.platform.Platform;
import com.ixsavex.kos.commons.util.platform.PlatformFactory;
import com.ixsavex.studio.commons.paths.BinNotFoundException;
import com.ixsavex.studio.commons.paths.StudioPath;
import com.ixsavex.studio.commons.paths.StudioPathMgr;
import com.ixsavex.studio.commons.paths.StudioPathMgrFactory;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathMgrTest {
    @TempDir
    File home;

    @Test
    void namedPathsResolveAgainstTheirBaseOrOverride() {
        // Each override has the form --path:name=value; the bad one has two equals signs and is
        // dropped, so no path named bad exists.
        PathMgr mgr = new PathMgr("/base", new CmdLinePathOverrides(new String[] {"--path:logs=/var/log/kos", "--path:bad=a=b"}));
        mgr.addPath("data", PathMgr.ROOT, "data");
        mgr.addPath("db", "data", "db");
        mgr.addPath("logs", "data", "logs");
        // db resolves through data to /base/data/db, and the extra name is appended as a file
        // under it.
        assertEquals(new File("/base/data/db/x.db"), mgr.getFile("db", "x.db"));
        assertEquals(new File("/var/log/kos"), mgr.getFile("logs"));
        assertEquals(new File("/abs/dir"), mgr.addPath("abs", (String) null, "/abs/dir").getFile());
        // A null relative part makes the new name an alias for its parent folder.
        assertEquals(new File("/base/data"), mgr.addPath("aliasOfData", "data", null).getFile());

        // Names must be unique, parents must already exist, and unknown names are rejected.
        assertThrows(IllegalArgumentException.class, () -> mgr.addPath("db", PathMgr.ROOT, "other"));
        assertThrows(IllegalArgumentException.class, () -> mgr.addPath("x", "missing", "x"));
        assertThrows(IllegalArgumentException.class, () -> mgr.getFile("missing"));
        assertNull(mgr.getPath("bad"));
    }

    @Test
    void studioPathsLiveInTheUsersKosStudioFolder() throws Exception {
        String saved = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        try {
            StudioPathMgr mgr = new StudioPathMgrFactory().getInstance();
            File studio = new File(home, "kosStudio");
            assertEquals(new File(studio, "org.json"), mgr.getFile(StudioPath.ORG_FILE));
            assertEquals(new File(studio, "orgs/o1/dev.keyset"), mgr.getOrgFile("o1", "dev.keyset"));

            Platform platform = PlatformFactory.getInstance();
            assertThrows(BinNotFoundException.class, () -> mgr.getBin(StudioPath.BIN_DIR, "tool"));
            File bin = new File(studio, "bin/tool-" + platform.getType() + "." + platform.getArch() + platform.getBinExt());
            bin.getParentFile().mkdirs();
            bin.createNewFile();
            // The mapper gets the bin name and a key, and its result plus the platform binary
            // extension names the file; here the key is the platform type and arch joined by a
            // dot.
            assertEquals(bin, mgr.getBin(StudioPath.BIN_DIR, "tool", (name, key) -> name + "-" + key));
            // A mapper returning null gives no file name, so lookup throws even though the file
            // exists.
            assertThrows(BinNotFoundException.class, () -> mgr.getBin(StudioPath.BIN_DIR, "tool", (name, key) -> null));
        } finally {
            System.setProperty("user.home", saved);
        }
    }
}
