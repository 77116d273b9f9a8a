package com.ixsavex.kos.studio.commons.localtools;

import com.ixsavex.kos.commons.util.KosUtil;
import com.ixsavex.studio.commons.beans.Organization;
import com.ixsavex.studio.commons.paths.StudioPath;
import com.ixsavex.studio.commons.paths.StudioPathMgr;
import com.ixsavex.studio.commons.paths.StudioPathMgrFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import lombok.Getter;

/**
 * This class centralizes command line tool default determination.
 */
public class CmdLineDefaults {

    /**
     * The tools props file, relative to the user directory of the path manager.
     */
    public static final String TOOLS_PROP_FILE = "kosStudio/tools.properties";

    /**
     * The key in tools props file that indicate the default api key.
     */
    public static final String PROP_APIKEY = "apikey";

    /**
     * The key in tools props file that indicate the default keyset file used for code-signing and key management.
     */
    public static final String PROP_KEYSET = "keyset";

    /**
     * The studio path manager
     */
    @Getter
    private StudioPathMgr pathMgr = new StudioPathMgrFactory().getInstance();


    /**
     * The Default Organization
     */
    @Getter
    private Organization organization;

    /**
     * The complete properties for CmdLine
     */
    @Getter
    private Properties properties;

    /**
     * The default keyset file, intended for code signing and key management
     */
    @Getter
    private File defaultKeysetFile;

    /**
     * The default api key pulled from the tools properties file.
     */
    @Getter
    private String defaultApiKey;

    /**
     * Loads the defaults in order: organization, then properties, then keyset. The keyset fallback
     * needs the organization, so that step must stay first. A null propPath means the
     * user-directory tools file, and a missing file there just leaves the properties empty.
     */
    public CmdLineDefaults(String propPath) {
        File orgFile = pathMgr.getFile(StudioPath.ORG_FILE);
        if (orgFile.exists()) {
            try {
                organization = KosUtil.getMapper().readValue(orgFile, Organization.class);
            }
            catch(Exception ex) {
                // just ignore
            }
        }

        properties = new Properties();
        File propFile = (propPath!=null) ? new File(propPath) : pathMgr.getUserFile(TOOLS_PROP_FILE);

        if (propFile.exists()) {
            try (InputStream is = new BufferedInputStream(new FileInputStream(propFile))) {
                properties.load(is);
            } catch (Exception ex) {
                // An explicit or existing properties file that cannot be read is fatal, not
                // silently skipped.
                throw new IllegalStateException("Failed to load properties: " + propFile, ex);
            }
        }
        else if (propPath != null) {
            throw new IllegalStateException("Property file doesn't exist: " + propFile);
        }

        defaultApiKey = properties.getProperty(PROP_APIKEY, null);
        String keyset = properties.getProperty(PROP_KEYSET, null);
        if (keyset != null) {
            // An explicit keyset path is used as given, without checking that it exists.
            defaultKeysetFile = new File(keyset);
        }

        // The fallback applies only when no keyset property is set. It is kept only if the
        // organization's dev.keyset file exists, so defaultKeysetFile may stay null.
        if (keyset == null && organization != null) {
            // if not defined but a current organization exists,
            // try the default name for keyset
            defaultKeysetFile = pathMgr.getOrgFile(organization.getId(), "dev.keyset");
            if (!defaultKeysetFile.exists()) {
                defaultKeysetFile = null;
            }
        }

    }
}
