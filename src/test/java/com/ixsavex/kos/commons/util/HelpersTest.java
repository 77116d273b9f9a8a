/*
 * Covers small utilities: command line parsing, string and file name helpers, qualifier and
 * selector matching, node ids, time-of-day scheduling, byte-order output, listener and list
 * wrappers, and stream copying with its failure results. Each test builds its inputs inline and
 * checks return values; the tests share no state.
 */
package com.ixsavex.kos.commons.util;

import static org.junit.jupiter.api.Assertions.*;

import com.ixsavex.kos.commons.util.misc.FileNameUtil;
import com.ixsavex.kos.commons.util.misc.StringUtil;
import com.ixsavex.kos.commons.util.misc.ToStringBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HelpersTest {

    @Test
    void cmdLineArgsAndStrings() {
        CmdLineArgs args = new CmdLineArgs(new String[] {"--port=8080", "--debug", "file.txt"});
        // The argument is the default returned when no port is given.
        assertEquals(8080, args.getPort(1));
        assertTrue(args.remove("debug"));
        // Removing the flag leaves the other arguments in their original order.
        assertArrayEquals(new String[] {"--port=8080", "file.txt"}, args.getArgs());
        assertEquals("d", args.getStrVal("missing", "d"));

        assertTrue(StringUtil.isBlank(" \t"));
        assertNull(StringUtil.notBlank(" "));
        // The parent keeps its trailing slash.
        assertEquals("/a/b/", StringUtil.calcParentDir("/a/b/c.txt"));
        // Two separators in a row give an empty field rather than being merged.
        assertArrayEquals(new String[] {"a", "", "b"}, StringUtil.split("a..b", "."));
        assertEquals("String", StringUtil.getClassName(String.class));
        // Output uses the simple class name, lists int arrays by element and prints null values.
        assertEquals("Inner[a=1, b=[1, 2], c=null]",
                new ToStringBuilder(new Inner()).append("a", 1).append("b", new int[] {1, 2}).append("c", null).toString());
    }

    static class Inner {
    }

    @Test
    void fileNames() {
        // Backslashes become forward slashes, and the trailing separator marks a directory but is
        // dropped by get().
        FileNameUtil dir = FileNameUtil.of("app\\lib\\");
        assertTrue(dir.isDirectory());
        assertEquals("app/lib", dir.get());
        // The parent is returned with a trailing slash.
        assertEquals("app/", dir.getParent());
        assertTrue(FileNameUtil.of("/").isRootDir());
        assertTrue(FileNameUtil.of("x/__MACOSX").isMacOsJunk());
        assertEquals("run.sh", FileNameUtil.of("/opt/run.sh").getFileName());
        assertEquals("a", FileNameUtil.removeTrailingSlash("a/"));
    }

    @Test
    void qualifiersSelectorsAndNodeIds() {
        // Normalizing trims, drops empty items, removes the duplicate b and sorts, giving "a,b";
        // input with no items gives null.
        assertEquals("a,b", QualifierUtil.normalize(" b, a,,b "));
        assertNull(QualifierUtil.normalize(" , "));
        SelectorBuilder builder = new SelectorBuilder();
        builder.add("a", "b");
        // A pair with a null value adds nothing to the selector.
        builder.add("a", null);
        builder.add("c");
        assertEquals(List.of("a-b", "c"), builder.getSelector());
        // A comma list matches when any of its qualifiers is in the selector; an empty string
        // matches too.
        assertTrue(SelectorUtil.match(builder.getSelector(), "x,c"));
        assertFalse(SelectorUtil.match(builder.getSelector(), "x"));
        assertTrue(SelectorUtil.match(builder.getSelector(), ""));

        NodeId id = new NodeId("dispenser-main");
        assertEquals("dispenser-main", new NodeId("dispenser", "main").getId());
        assertEquals(id.toString(), new NodeId("dispenser", "main").toString());
        // An id joins two parts with a hyphen, so three parts or a hyphen inside a part throws.
        assertThrows(NodeIdException.class, () -> new NodeId("a-b-c"));
        assertThrows(NodeIdException.class, () -> new NodeId("a-b", "c"));
    }

    @Test
    void nextOccurrenceIsOnAWholeSecondWithinADay() {
        // Seconds since midnight; the modulo wraps a time past midnight back into the 0..86399
        // range.
        int inOneHour = (DayRelativeTime.getDayRelativeTime(Calendar.getInstance()) + 3600) % 86400;
        Calendar next = DayRelativeTime.getNextOccurrenceCalendar(inOneHour);
        assertEquals(0, next.get(Calendar.MILLISECOND));
        assertEquals(inOneHour, DayRelativeTime.getDayRelativeTime(next));
        long ms = DayRelativeTime.getNextOccurrenceMs(inOneHour);
        // The next occurrence falls on a whole second, so the remaining time can be up to a second
        // short of an hour, less the time spent between the calls.
        assertTrue(ms > 3598_000 && ms <= 3600_000, "ms: " + ms);
    }

    @Test
    void byteOrderStreamsListsAndStreams() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ByteOrderOutputStream little = new ByteOrderOutputStream(ByteOrder.LITTLE_ENDIAN, bytes);
        little.writeShort(0x1234);
        little.writeInt(0x01020304);
        // Little-endian order puts the low byte first: 0x1234 becomes 0x34, 0x12.
        assertArrayEquals(new byte[] {0x34, 0x12, 4, 3, 2, 1}, bytes.toByteArray());
        // size counts bytes written, two for the short and four for the int.
        assertEquals(6, little.size());

        List<String> calls = new ArrayList<>();
        ListenerList<Object> listeners = new ListenerList<>();
        listeners.add("text");
        listeners.add(42);
        // The typed form only reaches listeners of that class, so 42 is skipped.
        listeners.fireEvent(String.class, s -> calls.add(s));
        // A listener that throws does not stop the call from returning.
        listeners.fireEvent(o -> { throw new IllegalStateException(); });
        assertEquals(List.of("text"), calls);

        Object kept = new Object();
        WeakList<Object> weak = new WeakList<>(List.of(kept, "s"));
        assertEquals(List.of("s"), weak.getList(String.class));
        weak.remove(kept);
        assertEquals(List.of("s"), weak.getList());

        AutowiredList<String> autowired = new AutowiredList<>();
        autowired.setOnAdd(s -> calls.add("+" + s));
        autowired.setOnRemove(s -> calls.add("-" + s));
        autowired.add("a");
        autowired.remove("a");
        // Removing an item no longer present does not fire the remove callback.
        autowired.remove("a");
        assertEquals(List.of("text", "+a", "-a"), calls);

        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        assertTrue(StreamUtil.copy(new java.io.ByteArrayInputStream(new byte[] {1, 2}), copy));
        assertArrayEquals(new byte[] {1, 2}, copy.toByteArray());
        // A null input is reported as a false result rather than an exception.
        assertFalse(StreamUtil.copy((java.io.InputStream) null, copy));
    }

    /** A file that can't be opened still closes the streams the flags hand over; a failed write says so. */
    @Test
    void streamUtilFailures(@TempDir File dir) throws Exception {
        boolean[] closed = {false};
        InputStream in = new ByteArrayInputStream(new byte[] {1}) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The destination directory does not exist, so the copy fails; the true flag still makes
        // it close the input stream.
        assertFalse(StreamUtil.copy(in, new File(dir, "missing/dst"), true));
        assertTrue(closed[0]);

        File dst = new File(dir, "dst");
        assertFalse(StreamUtil.copy(new File(dir, "missing"), dst));
        List<Path> open = new ArrayList<>();
        // Reads the process's open descriptors from /proc, which exists only on Linux, to check
        // the failed copy left no handle open on the destination.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                open.add(Files.readSymbolicLink(fd.toPath()));
            } catch (IOException gone) {
            }
        }
        assertFalse(open.contains(dst.toPath().toRealPath()));

        // A write that throws is reported as false.
        assertFalse(StreamUtil.write(new byte[] {1}, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("full");
            }
        }));
    }
}
