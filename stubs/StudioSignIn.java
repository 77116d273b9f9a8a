/*
 * STAND-IN for signing in to KOS Studio, which can't be had here. It leaves on this machine what
 * signing in leaves: ~/kosStudio/org.json (id, name, authority) and the organization's keyset
 * ~/kosStudio/orgs/<id>/dev.keyset. The keyset holds a new RSA key with a self-signed test
 * certificate (CN=test.<authority>) made by the JDK's keytool, packed with the project's own
 * KeySetPackager and signed by itself. The key (PKCS#8 DER) and the certificate (DER) are also
 * written beside it, as dev-key.der and dev-cert.der, as inputs for the keyset tool, and the
 * public key (X.509 DER) as dev-pub.der, for the extract tool.
 *
 * Run from the project root after `mvn package`:
 *   java -cp "target/classes:target/lib/*" stubs/StudioSignIn.java [orgId [authority]]
 */
import com.ixsavex.kos.commons.kab.keys.KeySetPackager;
import com.ixsavex.kos.commons.util.keys.SimpleKeySet;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

public class StudioSignIn {
    public static void main(String[] args) throws Exception {
        String orgId = args.length > 0 ? args[0] : "dev-org";
        String authority = args.length > 1 ? args[1] : "acme";
        File dataRoot = new File(System.getProperty("user.home"), "kosStudio");
        File orgDir = new File(dataRoot, "orgs/" + orgId);
        orgDir.mkdirs();

        File store = File.createTempFile("signin", ".p12");
        store.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "dev", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=test." + authority, "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "signin").inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "signin".toCharArray());
        }
        store.delete();
        PrivateKey key = (PrivateKey) ks.getKey("dev", "signin".toCharArray());
        X509Certificate cert = (X509Certificate) ks.getCertificate("dev");
        CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(List.of(cert));

        Files.write(new File(orgDir, "dev-key.der").toPath(), key.getEncoded());
        Files.write(new File(orgDir, "dev-cert.der").toPath(), cert.getEncoded());
        Files.write(new File(orgDir, "dev-pub.der").toPath(), cert.getPublicKey().getEncoded());
        KeySetPackager.pack(key, certPath, new File(orgDir, "dev.keyset"), new SimpleKeySet(key, certPath));
        Files.writeString(new File(dataRoot, "org.json").toPath(), String.format(
                "{\"id\":\"%s\",\"name\":\"%s\",\"authority\":\"%s\"}%n", orgId, authority, authority));
        System.out.println("Signed in to organization " + orgId + " (" + authority + "): " + orgDir);
    }
}
