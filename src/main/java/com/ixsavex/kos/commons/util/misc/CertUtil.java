package com.ixsavex.kos.commons.util.misc;

import com.ixsavex.kos.commons.util.KosUtil;
import com.ixsavex.kos.commons.util.Mode;

import java.io.IOException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Utility class for {@link CertPath}.
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class CertUtil {

    private static final String TEST = "test.";
    private static final String PROD = "prod.";

    /**
     * Gets the leaf certificate from a {@link CertPath} assuming
     * it is the first certificate in the chain.
     * @param certPath The cert path.
     * @return The leaf certificate.
     */
    public static X509Certificate getLeafCert(CertPath certPath) {
        return (X509Certificate)certPath.getCertificates().get(0);
    }

    /**
     * Gets the common name from {@link X509Certificate}.
     * @param cert The cert
     * @return The CN (common name)
     */
    public static String getCN(X509Certificate cert) {
        return getPart(cert, "CN");
    }

    /**
     * Gets the vendor authority as declared by the device leaf certificate.
     * @param certPath The certificate path.
     * @return Returns the vendor authority, null otherwise.
     */
    public static String getVendorAuthority(CertPath certPath) {
        return getVendorAuthority(getLeafCert(certPath));
    }

    /**
     * Gets the mfg authority as declared by the device leaf certificate.
     * @param certPath The certificate path.
     * @return Returns the mfg authority, null otherwise.
     */
    public static String getMfgAuthority(CertPath certPath) {
        return getMfgAuthority(getLeafCert(certPath));
    }

    /**
     * Gets the authorities as declared by the device leaf certificate (ie. "parent.mfg").
     * @param certPath The certificate path.
     * @return Returns the authorities (ie. "parent.mfg"), or only the vendor authority if there is no mfg authority.
     */
    public static String getDisplayAuthority(CertPath certPath) {
        String[] parts = CertUtil.getAuthorities(CertUtil.getLeafCert(certPath));
        return parts[1] == null ? parts[0] : parts[0] + "." + parts[1];
    }

    /**
     * Gets the vendor authority as declared by the device leaf certificate.
     * @param cert The leaf certificate
     * @return Returns the vendor authority, null otherwise.
     */
    public static String getVendorAuthority(X509Certificate cert) {
        return getAuthorities(cert)[0];
    }

    /**
     * Gets the mfg authority as declared by the device leaf certificate.
     * @param cert The leaf certificate
     * @return Returns the mfg authority, null otherwise.
     */
    public static String getMfgAuthority(X509Certificate cert) {
        return getAuthorities(cert)[1];
    }

    /**
     * Get {vendor-authority, mfg-authority}
     * @param cert The leaf certificate
     * @return Returns String[vendor-authority, mfg-authority]
     */
    private static String[] getAuthorities(X509Certificate cert) {
        String cn = getPart(cert, "CN");

        String auth = null;

        if (cn.startsWith(TEST)) {
            auth = cn.substring(TEST.length());
        }

        if (cn.startsWith(PROD)) {
            auth = cn.substring(PROD.length());
        }

        if (auth != null) {
            // special case...
            if (auth.equals("keys.kos")) {
                return new String[] {auth, "kos"};
            }
        }
        else {
            throw new RuntimeException("CN missing mode: " + cn);
        }

        String[] authorities = new String[2];

        String[] parts = auth.split("\\.");

        if (parts.length == 0) {
            authorities[0] = auth;
        }
        if (parts.length >= 1) {
            authorities[0] = parts[0];
        }
        if (parts.length >= 2) {
            // special case, com is not a mfg
            if (!parts[1].equalsIgnoreCase("com")) {
                authorities[1] = parts[1];
            }
        }

        return authorities;
    }

    /**
     * Gets the mode as declared by the device leaf certificate.
     * @param certPath The certificate path.
     * @return Returns the mode.
     */
    public static Mode getMode(CertPath certPath) {
        return getMode(getLeafCert(certPath));
    }

    /**
     * Gets the mode as declared by the device leaf certificate.
     * @return Returns the mode.
     */
    public static Mode getMode(X509Certificate cert) {
        String cn = getPart(cert, "CN");
        if (cn.startsWith(TEST)) {
            return Mode.TEST;
        }

        if (cn.startsWith(PROD)) {
            return Mode.PROD;
        }

        throw new RuntimeException("CN missing mode: " + cn);
    }

    private static String getPart(X509Certificate cert, String partName) {
        String matcher = partName + "=";
        for(String part : cert.getSubjectX500Principal().getName().split(",")) {
            if (part.startsWith(matcher)) {
                return part.substring(matcher.length());
            }
        }

        return null;
    }

    /**
     * Verifies that the supplied {@link CertPath} is valid and rooted to the {@link KosUtil#getTrustAnchor()}.
     * @param certPath The cert path.
     * @throws IOException If invalid.
     */
    public static void verify(CertPath certPath) throws IOException {
        try {
            if (KosUtil.getTrustAnchor() != null) {
                CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
                PKIXParameters pkixParams = new PKIXParameters(Collections.singleton(KosUtil.getTrustAnchor()));
                pkixParams.setRevocationEnabled(false);
                X509Certificate cert = getLeafCert(certPath);
                pkixParams.setDate(cert.getNotBefore());
                cpv.validate(certPath, pkixParams);
            }
        }
        catch (Exception ex) {
            throw new IOException("CertPath is invalid", ex);
        }
    }

    /**
     * Verifies that the dates of the {@link CertPath} leaf are between notBefore and notAfter.
     * @param certPath The cert path.
     * @throws IOException If invalid.
     */
    public static void verifyDates(CertPath certPath) throws IOException {
        try {
            // validate dates
            X509Certificate cert = getLeafCert(certPath);
            cert.checkValidity();
        }
        catch (Exception ex) {
            throw new IOException("CertPath is invalid", ex);
        }
    }
}
