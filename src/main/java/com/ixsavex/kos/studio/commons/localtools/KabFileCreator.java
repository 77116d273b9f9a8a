/*
 * Builds a KAB archive either from the top-level entries of a directory or from an existing zip
 * file, and signs it with a key set file and an optional private key. create() checks the required
 * file names and loads the key set and the key. If directoryPath is set, it streams each listed
 * entry into a KabOutputStream and collects permission rules in a shared PermAccessProvider.
 * Otherwise it passes the zip file and the settings to ZipToKabCopier. handlePermissions and
 * toOctal turn POSIX file attributes into text rules when the directory holds no .perm file.
 */
package com.ixsavex.kos.studio.commons.localtools;

import com.ixsavex.kos.commons.kab.KabOutputStream;
import com.ixsavex.kos.commons.kab.ZipToKabCopier;
import com.ixsavex.kos.commons.kab.keys.KabKeySet;
import com.ixsavex.kos.commons.kab.provider.perm.PermAccessProvider;
import com.ixsavex.kos.commons.util.PrivateKeyReader;
import com.ixsavex.kos.commons.util.StreamUtil;
import com.ixsavex.kos.commons.util.keys.KeySet;
import com.ixsavex.kos.commons.util.misc.FileNameUtil;
import com.ixsavex.kos.commons.util.platform.PlatformFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.security.PrivateKey;
import java.util.Objects;
import java.util.Set;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class KabFileCreator {


    /**
     * Read only inside create(), at call time, so any change made to the Settings object before
     * that call takes effect.
     */
    private final Settings settings;

    public void create() throws IOException {
        PrivateKey privateKey = null;
        // Both branches need these two names. A null name throws NullPointerException before any
        // file is opened or created.
        Objects.requireNonNull(settings.getKabFileName(), "The kab filename must be specified");
        Objects.requireNonNull(settings.getKeySetFileName(), "The keyset filename must be specified");

        log.info("Creating KAB file with settings: {}", settings);
        File keySetFile = new File(settings.getKeySetFileName());
        KeySet keySet = new KabKeySet(keySetFile);

        // Without a private key file, privateKey stays null, and that null is passed to
        // setEncryptionKey in both branches.
        if (settings.getPrivateKeyFileName() != null) {
            PrivateKeyReader reader = new PrivateKeyReader();
            privateKey = reader.fromFile(new File(settings.getPrivateKeyFileName()));
        }
        File kabFile = new File(settings.getKabFileName());
        // directoryPath takes precedence: when it is set, zipFileName is never read.
        if (settings.directoryPath != null) {
            File directory = new File(settings.directoryPath);
            if (!directory.isDirectory()) {
                throw new FileNotFoundException("Directory path specified is not a a directory");
            }
            PermAccessProvider permAccessProvider = new PermAccessProvider();
            // bos is closed again in the finally block, so the file handle is released even if the
            // KabOutputStream constructor throws.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(kabFile));
            try (KabOutputStream kos = new KabOutputStream(bos,  null, settings.getKabType(), settings.getKabTag(),
                    settings.getKabName(), settings.getKabVersion(), keySet, permAccessProvider)) {
                // The key is set before any entry is written, so it applies to every entry.
                kos.setEncryptionKey(privateKey);
                String osName = PlatformFactory.getInstance().getOsName();
                StringBuilder permRulesList = new StringBuilder();
                // An explicit .perm file takes precedence over permissions read from the file system
                boolean hasPermFile = new File(directory.getPath(), ".perm").exists();
                // listFiles returns only direct children in no guaranteed order, so subdirectories
                // become empty dir entries and their contents are not added. A null result, from
                // an I/O error, writes no entries but still closes the archive.
                File[] files = directory.listFiles();
                if ( files != null) {
                    for (File file: files) {
                        FileNameUtil fName = FileNameUtil.of(file.getName());
                        if (!fName.isMacOsJunk() && !fName.isRootDir()) {
                            if (file.isDirectory()) {
                                kos.addDir(FileNameUtil.removeTrailingSlash(fName.get()));
                            } else if (fName.getFileName().equals(".perm")) {
                                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                                StreamUtil.copy(file, outputStream, false);
                                permAccessProvider.addPermFileContents(fName.get(), outputStream.toString());
                            } else {
                                // Rules from the file system are gathered only when the directory
                                // has no .perm file, so the two sources never mix.
                                if (!hasPermFile) {
                                    handlePermissions(osName, file, permRulesList);
                                }
                                // addFile opens the entry first, and the following copy writes the
                                // file's bytes into kos as that entry's data, so these two calls
                                // must stay in this order.
                                kos.addFile(fName.get(), true);
                                StreamUtil.copy(file, kos, false);
                            }
                        }
                    }
                    // Collected rules are registered once, after the loop, under the directory's
                    // name. On systems that handlePermissions skips, nothing is collected and
                    // nothing is registered.
                    if (!permRulesList.isEmpty()) {
                        permAccessProvider.addPermFileContents(directory.getName(), permRulesList.toString());
                    }
                }
            } finally {
                StreamUtil.close(bos);
            }
        } else {
            // This is the zip branch. Only here is zipFileName required.
            Objects.requireNonNull(settings.getZipFileName(), "The zip file must be specified");
            File zipFile = new File(settings.getZipFileName());
            ZipToKabCopier zipToKabCopier = new ZipToKabCopier(zipFile, kabFile);
            zipToKabCopier.setType(settings.getKabType());
            zipToKabCopier.setTag(settings.getKabTag());
            zipToKabCopier.setName(settings.getKabName());
            zipToKabCopier.setVersion(settings.getKabVersion());
            zipToKabCopier.setEncryptionKey(privateKey);
            zipToKabCopier.setKeySet(keySet);
            // copy() runs after every setter, so the metadata, key and key set are all in place
            // before copying.
            zipToKabCopier.copy();
        }
    }


    // Appends a "mode:user:group:name" rule for the file on POSIX systems
    private void handlePermissions(String osName, File file, StringBuilder permRulesList) throws IOException {
        // The OS name is matched by substring. On any other OS the file gets no rule and keeps
        // whatever the provider's default is.
        if (osName.contains("Mac") || osName.contains("Linux")) {
            Path path = Paths.get(file.getPath());
            Set<PosixFilePermission> perms = Files.getPosixFilePermissions(path);
            int permissionOctal = toOctal(perms);
            PosixFileAttributes attrs = Files.readAttributes(path, PosixFileAttributes.class);
            String user = attrs.owner().getName();
            String group = attrs.group().getName();
            // Example: a file run.sh with mode rwxr-xr-x, owned by user u in group g, gives the
            // line "755:u:g:run.sh". Only the bare file name is used, not its path.
            String permLine = permissionOctal + ":" + user + ":" + group + ":" + path.getFileName();
            permRulesList.append(permLine).append("\n");
        }
    }


    // Returns the permissions as decimal digits that read like an octal mode, e.g. 755
    private int toOctal(Set<PosixFilePermission> perms) {
        // Example: rw-r--r-- gives owner 6, group 4, other 4, so the result is 600 + 40 + 4 = 644
        // as a decimal int, not the octal value 420.
        int owner = 0;
        int group = 0;
        int other = 0;

        if (perms.contains(PosixFilePermission.OWNER_READ)) owner += 4;
        if (perms.contains(PosixFilePermission.OWNER_WRITE)) owner += 2;
        if (perms.contains(PosixFilePermission.OWNER_EXECUTE)) owner += 1;

        if (perms.contains(PosixFilePermission.GROUP_READ)) group += 4;
        if (perms.contains(PosixFilePermission.GROUP_WRITE)) group += 2;
        if (perms.contains(PosixFilePermission.GROUP_EXECUTE)) group += 1;

        if (perms.contains(PosixFilePermission.OTHERS_READ)) other += 4;
        if (perms.contains(PosixFilePermission.OTHERS_WRITE)) other += 2;
        if (perms.contains(PosixFilePermission.OTHERS_EXECUTE)) other += 1;

        return (owner * 100 + group * 10 + other);
    }

    @Data
    public static class Settings {
        private String kabIdentifier;
        private String kabType;
        private String kabTag;
        private String kabName;
        private String keySetFileName;
        /**
         * Defaults to "1.0" when no version is set. Every other field defaults to null.
         */
        private String kabVersion = "1.0";
        private String zipFileName;
        private String kabFileName;
        private String privateKeyFileName;
        private String directoryPath;
    }
}
