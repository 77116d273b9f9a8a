/*
 * Builds a plain-text report of a KAB file: header fields, then one line per entry sorted by path.
 * view() replaces the shared buf field, and println appends lines to it, so buf must be set before
 * any println call, and each report holds only the latest call's output.
 */
package com.ixsavex.kos.studio.commons.localtools;

import com.ixsavex.kos.commons.kab.KabEntry;
import com.ixsavex.kos.commons.kab.KabFile;
import com.ixsavex.kos.commons.util.misc.FileNameUtil;
import com.ixsavex.kos.commons.util.misc.StringUtil;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class KabFileViewer {
    private final Settings settings;

    public String view() throws IOException {
        // A missing filename fails here with this message, before any file is opened.
        Objects.requireNonNull(settings.getKabFileName(), "The kab filename must be specified");
        File kabFile = new File(settings.getKabFileName());

        KabFile kab = new KabFile(kabFile);

        // A fresh buffer per call keeps a second view() from repeating the first report.
        buf = new StringBuilder(1024);

        println("");

        println("Contents of '" + FileNameUtil.of(settings.getKabFileName()).
                                                     getFileName() + "'");
        println("----------------------------------------------------------------------------------------------------");
        println("HEADER FIELDS");
        println(" Identifier : " + kab.getIdentifier());
        println(" Type       : " + kab.getType());
        println(" Tag        : " + kab.getTag());
        println(" Name       : " + kab.getName());
        println(" Version    : " + kab.getVersion());
        // The create time is read as epoch milliseconds and shown in the system zone, then as the
        // raw number; 0 in UTC prints 1970-01-01T00:00:0.
        Instant instant = Instant.ofEpochMilli(kab.getCreateTime());
        println(" Created    : " +  LocalDateTime.ofInstant(instant,
                ZoneId.systemDefault()) + ":" + kab.getCreateTime());
        println(" Vendor auth: " + kab.getVendorAuthority());
        // Without this check, a null manufacturer authority would print as the word null; here it
        // prints as an empty field.
        println(" Mfg auth   : " + (kab.getMfgAuthority() != null ? kab.getMfgAuthority() : ""));
        println(" Mode       : " + kab.getMode());
        println(" Encryption : " + (kab.hasEncrypted() ? "Yes" : "No"));
        if (settings.isDisplayCertPath()) {
            println(" CertPath   : " + kab.getCertPath());
        }
        println("");

        Collection<KabEntry> entries = kab.getEntries();
        List<KabEntry> sorted = entries.stream().sorted(Comparator.comparing(KabEntry::getPath)).toList();
        println("name                                                             length  perm:user:group");
        println("----------------------------------------------------------------------------------------");
        for (KabEntry e : sorted) {
            // keep only the last 60 characters of long paths
            int nameLen = e.getPath().length();
            // For a 75-character path the offset is 15, so the last 60 characters remain; shorter
            // paths use offset 0.
            int offset = nameLen > 60 ? nameLen - 60 : 0;
            // The name is left-justified in 60 columns and the length right-justified in 9. A star
            // marks encrypted entries, and permissions print in octal, so 420 shows as 644. The
            // slash is added after trimming, so a long directory name takes 61 characters and
            // shifts the later columns.
            String str = String.format("%-60s %9d%s  %4s:%s:%s",
                    e.getPath().substring(offset) + (e.isDir() ? "/" : ""),
                    e.getLen(),
                    (e.isEncrypted() ? "*" : " "),
                    Integer.toString(e.getPermissions(), 8),
                    StringUtil.notNull(e.getUser()),
                    StringUtil.notNull(e.getGroup())
            );
            println(str);
        }

        return buf.toString();
    }

    private void println(final String s) {
        buf.append(s).append("\n");
    }

    private StringBuilder buf;

    @Data
    public static class Settings {
        private String kabFileName;
        private boolean displayCertPath;
    }
}
