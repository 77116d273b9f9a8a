package com.ixsavex.kos.commons.util.keys;

import com.ixsavex.kos.commons.util.Mode;
import com.ixsavex.kos.commons.util.misc.CertUtil;

import java.security.PrivateKey;
import java.security.cert.CertPath;

/**
 * Represents a key set consisting of a {@link CertPath} and an associated
 * {@link PrivateKey}.
 *
 */
public interface KeySet {
    /**
     * Gets the {@link PrivateKey}
     * @return Returns the {@link PrivateKey}
     */
    PrivateKey getPrivateKey();

    /**
     * Gets the {@link CertPath}
     * @return Gets the {@link CertPath}
     */
    CertPath getCertPath();

    /**
     * Gets the mode associated with the keyset (ie. {@link Mode#PROD} or {@link Mode#TEST}.<br/>
     * The default implemenation uses the {@link CertPath} to determine mode.
     * @return Gets the mode associated with the keyset.
     */
    default Mode getMode() {
        return CertUtil.getMode(getCertPath());
    }

    /**
     * Gets the authorities (ie. "parent.mfg") associated with the keyset.<br/>
     * The default implemenation uses the {@link CertPath} to determine the authority (CN=*.authority).
     * @return Gets the authorities (ie. "parent.mfg") associated with the keyset.
     */
    default String getDisplayAuthority() {
        return CertUtil.getDisplayAuthority(getCertPath());
    }

}
