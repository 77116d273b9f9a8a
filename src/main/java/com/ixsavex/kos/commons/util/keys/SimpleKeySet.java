package com.ixsavex.kos.commons.util.keys;

import com.ixsavex.kos.commons.util.Mode;
import com.ixsavex.kos.commons.util.misc.CertUtil;

import java.security.PrivateKey;
import java.security.cert.CertPath;

import lombok.Getter;

/**
 * Simple implementation of the {@link KeySet} interface.
 *
 */
@Getter
public class SimpleKeySet implements KeySet {

    /** {@link PrivateKey} */
    private PrivateKey privateKey;
    /** {@link CertPath} */
    private CertPath certPath;
    /** Mode */
    private Mode mode;

    /**
     * Constructs an instance with the given args
     * @param privateKey The {@link PrivateKey}
     * @param certPath The {@link CertPath}
     */
    public SimpleKeySet(PrivateKey privateKey, CertPath certPath) {
        this.privateKey = privateKey;
        this.certPath = certPath;
        this.mode = CertUtil.getMode(certPath);
    }

}
