/*
 * Exercises the report cache in the folder named by netbeans.user. It covers saving, listing,
 * reading back and deleting reports and typed objects, the name check that rejects changed files,
 * eviction of the oldest files to fit the volume limits, project zipping and attachment checks.
 * Before each test the folder's files are deleted and initializeDefaults resets the volumes, so
 * limits lowered by one test do not carry into the next. Reports come from newReport, which throws
 * and catches a real exception so each report carries a stack trace.
 */
package org.dorvavik.profilingcommon.FileIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.dorvavik.profilingcommon.reportobjects.CrashReport;
import org.dorvavik.profilingcommon.reportobjects.ReportObject;
import org.junit.Before;
import org.junit.Test;

public class ReadWriteManagerTest {

    /**
     * This is resolved once when the class loads, so netbeans.user must already be set in the test
     * JVM. The tests treat this folder as the cache that the manager lists and reads.
     */
    private static final File CACHE = new File(System.getProperty("netbeans.user"));

    @Before
    public void emptyCache() {
        // mkdirs runs first so that listFiles does not return null on a fresh run.
        CACHE.mkdirs();
        for (File f : CACHE.listFiles()) {
            f.delete();
        }
        // Restores the default volumes, which evictsOldestFilesToFitTheLimits lowers to 1.
        ReadWriteManager.initializeDefaults();
    }

    @Test
    public void savesListsAndDeletesReportWithItsZip() throws Exception {
        File project = new File(CACHE, "project");
        project.mkdir();
        Files.write(new File(project, "Main.java").toPath(), "class Main {}".getBytes());
        CrashReport report = newReport("clicked run");
        // The zip is attached to the report so the test can show that deleting the report also
        // removes the zip.
        File zip = ReadWriteManager.zipProject(project.getPath(), "project");
        report.setZippedProject(zip);

        ReadWriteManager.saveReport(report);
        File[] saved = ReadWriteManager.listOfReportFiles();
        assertEquals(1, saved.length);
        // A saved report is named .report- followed by 32 uppercase hex digits.
        assertTrue(saved[0].getName().matches("\\.report-[0-9A-F]{32}"));

        ReportObject[] listed = ReadWriteManager.listReports();
        assertEquals(1, listed.length);
        // The listed copy is read back from disk, so it is compared by its fields and by toString,
        // not by identity.
        CrashReport read = (CrashReport) listed[0];
        assertEquals(report.getThreadInfo().getName(), read.getThreadInfo().getName());
        assertEquals(report.getVersion(), read.getVersion());
        assertEquals(report.getWorkflow(), read.getWorkflow());
        assertEquals(report.toString(), read.toString());
        assertEquals(report.toString(), ReadWriteManager.extractReport(saved[0]).toString());

        ReadWriteManager.saveReport(newReport("other"));
        listed = ReadWriteManager.listReports();
        // With two reports listed, deleting the second must leave exactly the first.
        ReadWriteManager.deleteReport(listed[1]);
        ReportObject[] left = ReadWriteManager.listReports();
        assertEquals(1, left.length);
        assertEquals(listed[0].toString(), left[0].toString());
        ReadWriteManager.deleteReport(left[0]);
        assertEquals(0, ReadWriteManager.listReports().length);
        // Deleting the last report also removed the zip that was attached at the start.
        assertFalse(zip.exists());
    }

    @Test
    public void savesAndListsObjectsByType() {
        // The second argument is the type. A session is stored beside the reports, but listReports
        // counts only the report.
        ReadWriteManager.saveObject("a session", "session");
        ReadWriteManager.saveReport(newReport("w"));

        assertEquals(Arrays.asList("a session"), ReadWriteManager.listObjects("session"));
        assertEquals(1, ReadWriteManager.listReports().length);
        // extractReport gives null both for a file that holds a non-report object and for a file
        // that does not exist.
        assertNull(ReadWriteManager.extractReport(ReadWriteManager.listOfSessionFiles()[0]));
        assertNull(ReadWriteManager.extractReport(new File(CACHE, ".report-missing")));

        // cleanFiles removes files by type and cleanReports removes the reports; each leaves its
        // list empty.
        ReadWriteManager.cleanFiles("session");
        assertEquals(0, ReadWriteManager.listObjects("session").size());
        ReadWriteManager.cleanReports();
        assertEquals(0, ReadWriteManager.listReports().length);
    }

    @Test
    public void changedFileFailsItsCheckAndIsNotListed() throws Exception {
        ReadWriteManager.saveReport(newReport("w"));
        File saved = ReadWriteManager.listOfReportFiles()[0];
        assertTrue(ReadWriteManager.checkFile(saved));

        // Appending one byte keeps the file name but changes the content, so checkFile now fails
        // and listReports skips the file.
        try (FileOutputStream out = new FileOutputStream(saved, true)) {
            out.write(0);
        }
        assertFalse(ReadWriteManager.checkFile(saved));
        assertEquals(0, ReadWriteManager.listReports().length);
    }

    @Test
    public void unreadableReportIsSkippedWithItsTraceOnStandardError() throws Exception {
        byte[] bytes = "not a serialized object".getBytes();
        // The name carries the MD5 of the bytes as 32 uppercase hex digits, which checkFile
        // accepts, so only deserializing can fail here.
        String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        File file = new File(CACHE, ".report-" + md5);
        Files.write(file.toPath(), bytes);

        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Standard error is swapped for a buffer to capture the printed trace. It is restored in
        // finally even if an assertion fails.
        System.setErr(new PrintStream(captured, true));
        try {
            assertTrue(ReadWriteManager.checkFile(file));
            assertEquals(0, ReadWriteManager.listReports().length);
            assertNull(ReadWriteManager.extractReport(file));
        } finally {
            System.setErr(err);
        }
        // The bytes lack a serialization stream header, so ObjectInputStream throws
        // StreamCorruptedException, and the skipped read printed its trace.
        assertTrue(captured.toString().contains("StreamCorruptedException"));
    }

    @Test
    public void evictsOldestFilesToFitTheLimits() throws Exception {
        // Each report carries over 600 KiB of workflow text, so under a volume of 1 one report
        // fits and two do not.
        String large = "x".repeat(600 * 1024);
        ReadWriteManager.setVolumeOfCachedReports(1);
        ReadWriteManager.saveReport(newReport("first " + large));
        File first = ReadWriteManager.listOfReportFiles()[0];
        // Backdating by a minute makes the first report the older one by modification time, so it
        // is the one evicted.
        first.setLastModified(first.lastModified() - 60000);
        ReadWriteManager.saveReport(newReport("second " + large));
        ReportObject[] left = ReadWriteManager.listReports();
        assertEquals(1, left.length);
        assertTrue(((CrashReport) left[0]).getWorkflow().startsWith("second"));

        ReadWriteManager.cleanReports();
        ReadWriteManager.setVolumeOfCachedSessions(1);
        ReadWriteManager.saveObject("old " + large, "session");
        File old = ReadWriteManager.listOfSessionFiles()[0];
        old.setLastModified(old.lastModified() - 60000);
        long oldSize = old.length();
        ReadWriteManager.saveObject("new " + large, "session");
        // Both sessions were still present after saveObject; fitCachedSessionsToMax evicted the
        // older one and returned the bytes it freed, which equal that file's size.
        assertEquals(oldSize, ReadWriteManager.fitCachedSessionsToMax());
        List<String> sessions = ReadWriteManager.listObjects("session");
        assertEquals(1, sessions.size());
        assertTrue(sessions.get(0).startsWith("new"));
        // cleanReports emptied the report cache, so nothing is freed here and 0 is returned.
        assertEquals(0, ReadWriteManager.fitCachedReportsToMax());

        ReadWriteManager.saveObject("more " + large, "session");
        ReadWriteManager.saveReport(newReport("small"));
        // The small report is expected to stay listed even though the session cache is over its
        // volume again.
        assertEquals(1, ReadWriteManager.listReports().length);
    }

    @Test
    public void zipsFolderUnderItsOwnName() throws Exception {
        File project = new File(CACHE, "demo");
        new File(project, "src").mkdirs();
        Files.write(new File(project, "a.txt").toPath(), "alpha".getBytes());
        Files.write(new File(project, "src/b.txt").toPath(), "beta".getBytes());

        // The name argument has no effect here: the zip is placed beside the folder at the folder
        // path plus .zip, and its entries sit under the folder's own name.
        File zip = ReadWriteManager.zipProject(project.getPath(), "ignored");
        assertEquals(project.getPath() + ".zip", zip.getPath());
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                entries.put(entry.getName(), new String(in.readAllBytes()));
            }
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("demo/a.txt", "alpha");
        expected.put("demo/src/b.txt", "beta");
        assertEquals(expected, entries);

        // A symbolic link to a missing file cannot be read, so zipProject returns null instead of
        // a zip. The link is deleted in finally so that it does not affect later cleanup.
        Path link = Files.createSymbolicLink(new File(project, "gone.txt").toPath(), new File(project, "missing.txt").toPath());
        try {
            assertNull(ReadWriteManager.zipProject(project.getPath(), "ignored"));
        } finally {
            Files.delete(link);
        }
    }

    @Test
    public void dropsMissingAndOversizedAttachments() throws Exception {
        File small = new File(CACHE, "small.txt");
        Files.write(small.toPath(), "small".getBytes());
        File big = new File(CACHE, "big.bin");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // This 11 MiB file is larger than the attached-files volume of 10 that
            // initializeDefaults set.
            raf.setLength(11L * 1024 * 1024);
        }
        ArrayList<File> files = new ArrayList<>(Arrays.asList(small, new File(CACHE, "missing.txt"), big));

        // A null list passes. A list with a missing or oversized file fails, and
        // verifyAndRemoveFiles drops those entries and returns false, leaving only the small file;
        // after that both checks pass.
        assertTrue(ReadWriteManager.verifyFiles(null));
        assertFalse(ReadWriteManager.verifyFiles(files));
        assertFalse(ReadWriteManager.verifyAndRemoveFiles(files));
        assertArrayEquals(new File[]{small}, files.toArray());
        assertTrue(ReadWriteManager.verifyFiles(files));
        assertTrue(ReadWriteManager.verifyAndRemoveFiles(files));
    }

    /**
     * Throwing and then catching gives the exception a real stack trace, as a crash would have.
     */
    private static CrashReport newReport(String workflow) {
        try {
            throw new IllegalArgumentException("bad input");
        } catch (IllegalArgumentException ex) {
            return new CrashReport(Thread.currentThread(), ex, workflow, "1.0");
        }
    }
}
