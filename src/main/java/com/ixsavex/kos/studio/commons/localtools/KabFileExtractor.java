/*
 * Unpacks every entry of a KAB file into the current working directory. extract() optionally loads
 * a public key as the decryption key, sorts the entries by path and resolves each one against the
 * working directory. Any entry whose normalized path falls outside that directory stops the run.
 * Directory entries are created, and file entries are streamed out, replacing existing files.
 */
package com.ixsavex.kos.studio.commons.localtools;

import com.ixsavex.kos.commons.kab.KabEntry;
import com.ixsavex.kos.commons.kab.KabFile;
import com.ixsavex.kos.commons.util.PublicKeyReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.PublicKey;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class KabFileExtractor {




    private final Settings settings;

    public void extract() throws IOException{
        PublicKey publicKey = null;
        Objects.requireNonNull(settings.getKabFileName(), "The kab filename must be specified");

       if (settings.getPublicKeyFileName() != null) {
           PublicKeyReader reader = new PublicKeyReader();
           publicKey =  reader.fromFile(new File(settings.getPublicKeyFileName()));
       }
        File file = new File(settings.getKabFileName());
        KabFile kabFile = new KabFile(file);
        // When no public key file is given, null is passed as the decryption key.
        kabFile.setDecryptionKey(publicKey);
        Collection<KabEntry> collection = kabFile.getEntries();
        // Sorting by path puts a directory entry before the entries under it, since a prefix
        // compares lower. For example, "a" sorts before "a/b".
        List<KabEntry> sorted = collection.stream()
                .sorted(Comparator.comparing(KabEntry::getPath))
                .toList();
        Path baseDir = Path.of("").toAbsolutePath().normalize();
        for (KabEntry kabEntry : sorted) {
            String fileName = kabEntry.getPath();
            Path filePath = baseDir.resolve(fileName).normalize();
            // For example, "../x" normalizes to the parent of baseDir and aborts with an
            // IOException. Entries already written before that point stay on disk.
            if (!filePath.startsWith(baseDir)) {
                throw new IOException("Entry is outside of the target directory: " + fileName);
            }
            if (kabEntry.isDir()) {
                Files.createDirectories(filePath);
            } else {
                try (InputStream inputStream = kabFile.getInputStream(fileName)) {
                    Path dir = filePath.getParent();
                    // Parent directories are created even when the archive has no dir entry for
                    // them.
                    if (dir != null && !dir.toFile().isDirectory()) {
                        Files.createDirectories(dir);
                    }
                    Files.copy(inputStream, filePath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    @Data
    public static class Settings {
        private String kabFileName;
        private String publicKeyFileName;
    }
}
