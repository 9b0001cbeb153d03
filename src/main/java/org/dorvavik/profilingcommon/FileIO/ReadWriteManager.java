/*
 * Stores Serializable objects as files directly in the directory named by the netbeans.user system
 * property. Each file is named dot, type, dash, then the uppercase hex MD5 of its serialized
 * bytes, so the name doubles as an integrity check. saveObject writes and renames the file, and
 * filesOfType selects files by the type between the dot and the dash. checkFile recomputes the
 * hash, and listObjects and extractReport deserialize only files that pass it. Size limits read
 * from DorvavikPreferences drive the oldest-first eviction in the fit methods; the class also
 * wraps preference access, zips a directory and filters attachment lists by size.
 */
package org.dorvavik.profilingcommon.FileIO;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.DatatypeConverter;

import org.dorvavik.core.DorvavikPreferences;
import org.dorvavik.profilingcommon.reportobjects.ReportObject;
import org.dorvavik.utilities.system.SystemUtils;

/**
 * This class represents a central place to handle input and output operations
 * concerning reports, statistics and reporter's preferences. The class for
 * reports is <CODE>{@link ReportObject}</CODE>.
 * 
 */
public class ReadWriteManager {

    /**
     * Preference keys whose values are in megabytes; the session volume methods read and write
     * MAX_VOLUME_OF_CACHED_STATISTICS_IN_MB.
     */
    public static final String MAX_VOLUME_OF_CACHED_REPORTS_IN_MB = "VolumeCachedReports";
    public static final String MAX_VOLUME_OF_CACHED_STATISTICS_IN_MB = "VolumeCachedStatistics";
    public static final String MAX_VOLUME_OF_ATTACHED_FILES_IN_MB = "VolumeAttachedFiles";
    public static final String REPORTER_NAME = "ReporterName";
    public static final String REPORTER_EMAIL = "ReporterEmail";

    /**
     * Cache directory used by every file operation here; cached objects sit directly in it, not in
     * subfolders.
     */
    private static final String PARENT_DIRECTORY = System.getProperty("netbeans.user");

    /**
     * Lists all of the objects of familly of <CODE>T</CODE> that have
     * <CODE>String type</CODE> name in the cache.
     *
     * @param type String name that should correspond to the parameter
     * <CODE>T</CODE> (kind of class).
     * @return List<T> of loaded objects of familly of T that have
     * <CODE>String type</CODE> name.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> List<T> listObjects(String type) {
        // Records per file whether deserialization succeeded; it is used only for the diagnostic
        // printout in the finally block.
        Map<File, Boolean> loadedFiles = new HashMap<>();
        List<T> validFiles = new LinkedList<>();
        try {

            for (File file : filesOfType(type)) {
                String fileName = file.getName();
                // Repeats the filesOfType name test and adds checkFile, so files whose content no
                // longer hashes to their name are skipped. checkFile also deletes any file it
                // cannot read.
                if (fileName.indexOf('.') == 0
                        && fileName.contains("-")
                        && type.equals(fileName.substring(fileName.indexOf('.') + 1, fileName.indexOf('-')))
                        && checkFile(file)) {
                    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                        // The cast is unchecked because of erasure: only the type string links the
                        // file to T, so a mismatch shows up as a ClassCastException where the
                        // caller uses the element.
                        validFiles.add((T) in.readObject());
                        loadedFiles.put(file, true);
                    } catch (IOException | ClassNotFoundException ex) {
                        SystemUtils.printStackTrace(ex, true);
                        loadedFiles.put(file, false);

                    }
                }
            }

        } catch (NullPointerException ex) {
            SystemUtils.printStackTrace(ex, true);
        } finally {
            System.out.println("@@@ FILE CHECK @@@");
            System.out.println("===========================================================================");
            loadedFiles.keySet().forEach((File file) -> {
                // checkFile is called again for the printout, so each loaded file is read and
                // hashed a second time.
                System.out.println("File: " + file.getName() + "\t" + loadedFiles.get(file) + "\tcheckFile: " + checkFile(file));
            });
            System.out.println("===========================================================================");
            loadedFiles.entrySet().removeIf(e -> !e.getValue());
        }
        return validFiles;
    }

    /**
     * Returns array of ReportObject objects that were saved to cache.
     *
     * @return ReportObject[] of ReportObject objects that were saved to cache.
     */
    public static ReportObject[] listReports() {
        List<ReportObject> reportObjects = listObjects("report");
        return reportObjects.toArray(new ReportObject[reportObjects.size()]);
    }

    public static <T extends Serializable> void saveObject(T objectToSave, String type) {
        // A temporary name with a random suffix from 1 to 300 is needed because the final name
        // depends on the hash of bytes not yet written.
        File fileToSave = new File(PARENT_DIRECTORY + File.separator + "." + type + "-" + (int) ((Math.random() * 300) + 1));

        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileToSave));) {

            out.writeObject(objectToSave);
            // Closing before hashing flushes every serialized byte to disk, so the digest covers
            // the complete file.
            out.close();

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(Files.readAllBytes(fileToSave.toPath()));
            byte[] digest = md.digest();
            // For type "report" the final name is ".report-" followed by 32 uppercase hex digits,
            // the form that checkFile and filesOfType parse.
            String myChecksum = DatatypeConverter.printHexBinary(digest).toUpperCase();

            File newFile = new File(PARENT_DIRECTORY + File.separator + "." + type + "-" + myChecksum);
            // If renameTo returns false, the object stays under its numeric temporary name. That
            // suffix never equals a 32-digit hash, so checkFile rejects the file.
            fileToSave.renameTo(newFile);

            // digest() reset md, so this recomputes the hash from scratch over the renamed file.
            // The assert runs only when assertions are enabled.
            md.update(Files.readAllBytes(newFile.toPath()));
            digest = md.digest();
            assert myChecksum.equals(DatatypeConverter.printHexBinary(digest).toUpperCase());

        } catch (IOException ex) {
            SystemUtils.printStackTrace(ex, true);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(ReadWriteManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Saves a new report to the cache and then calls
     * <CODE>{@link #fitCachedReportsToMax fitCachedReportsToMax()}</CODE>
     *
     * @param objectToSave objectToSave of type
     * <CODE>{@link ReportObject ReportObject}</CODE>
     */
    public static void saveReport(ReportObject objectToSave) {
        saveObject(objectToSave, "report");
        // Eviction runs after every save. The new file counts toward the total and, being the
        // newest, is the last candidate for deletion.
        fitCachedReportsToMax();
    }

    /**
     * Attempts to fit the cached objects to the size of cache defined in
     * reporter's settings.
     *
     * @return Amount of bytes removed.
     */
    public static int fitCachedReportsToMax() {

        // A setting of 10 gives 10 * 1024 * 1024 = 10485760 bytes.
        long maxCacheSize = getVolumeOfCachedReports() * 1024 * 1024;
        long actualCacheSize = 0;
        // The total counts only report files, the same files that are candidates for deletion
        // below.
        for (File f : listOfReportFiles()) {
            actualCacheSize += f.length();
        }
        File[] files = listOfReportFiles();
        // Sorts by ascending modification time, so the oldest reports are evicted first.
        Arrays.sort(files, (x, y) -> Long.compare(x.lastModified(), y.lastModified()));
        boolean fits = false;
        int removedBytes = 0;

        if ((maxCacheSize < actualCacheSize)) {
            // Worked example: limit 10 MB, total 12 MB, oldest files 1.5 MB and 1 MB. After the
            // first file 10.5 MB remain, still over the limit; after the second 9.5 MB remain,
            // fits becomes true and the loop ends. A size is counted whether or not its delete
            // succeeds.
            for (int i = 0; i < files.length && !fits; i++) {
                removedBytes += files[i].length();
                fits = actualCacheSize - removedBytes <= maxCacheSize;
                files[i].delete();
            }
        }
        return removedBytes;
    }

    /**
     * Attempts to fit the cached sessions to the size of cache defined in
     * reporter's settings.
     *
     * @return Amount of bytes removed.
     */
    public static int fitCachedSessionsToMax() {

        // Same algorithm as fitCachedReportsToMax, but it uses the session limit and counts and
        // evicts only session files.
        long maxCacheSize = getVolumeOfCachedSessions() * 1024 * 1024;
        long actualCacheSize = 0;
        for (File f : listOfSessionFiles()) {
            actualCacheSize += f.length();
        }
        File[] files = listOfSessionFiles();
        Arrays.sort(files, (x, y) -> Long.compare(x.lastModified(), y.lastModified()));
        boolean fits = false;
        int removedBytes = 0;
        if ((maxCacheSize < actualCacheSize)) {
            for (int i = 0; i < files.length && !fits; i++) {
                removedBytes += files[i].length();
                fits = actualCacheSize - removedBytes <= maxCacheSize;
                files[i].delete();
            }
        }
        return removedBytes;
    }

    /**
     * Returns a list of files in cache corresponding to a type of a
     * parameterized class.
     *
     * @param type
     * @return ArrayList<File> of files in cache corresponding to a type of a
     * parameterized class.
     */
    public static ArrayList<File> filesOfType(String type) {
        ArrayList<File> files = new ArrayList<>();
        for (File f : new File(PARENT_DIRECTORY).listFiles()) {
            String name = f.getName();
            // The name must start with '.' and contain '-', and the text between the dot and the
            // first dash is the type: ".session-AB12" gives "session". Because index 0 is the dot,
            // the first dash always comes after it, so substring never gets an end before its
            // start.
            if (name.indexOf('.') == 0 && name.contains("-") && type.equals(name.substring(name.indexOf('.') + 1, name.indexOf('-')))) {
                files.add(f);
            }
        }
        return files;
    }

    /**
     * Lists report files in the cache folder.
     *
     * @return File[] of report files in the cache folder.
     */
    public static File[] listOfReportFiles() {
        // Copies the list into an array in the same order; the fit methods then sort that array in
        // place.
        ArrayList<File> reportFiles = filesOfType("report");
        File[] reportFilesArray = new File[reportFiles.size()];
        for (int i = 0; i < reportFiles.size(); i++) {
            reportFilesArray[i] = reportFiles.get(i);
        }
        return reportFilesArray;

    }

    /**
     * Lists session files in the cache folder.
     *
     * @return File[] of session files in the cache folder.
     */
    public static File[] listOfSessionFiles() {
        ArrayList<File> sessionFiles = filesOfType("session");
        File[] sessionFilesArray = new File[sessionFiles.size()];
        for (int i = 0; i < sessionFiles.size(); i++) {
            sessionFilesArray[i] = sessionFiles.get(i);
        }
        return sessionFilesArray;
    }

    /**
     * Attempts to delete all files of type <CODE>String type</CODE>.
     *
     * @param type String type file specifier.
     */
    public static void cleanFiles(String type) {
        // Deletes every name match without running checkFile, and the result of each delete is
        // ignored.
        for (File f : filesOfType(type)) {
            f.delete();
        }

    }

    /**
     * Attempts to find and delete a report from the cache, including zipped
     * project if any.
     *
     * @param report ReportObject specification of the report that should be
     * deleted.
     */
    public static void deleteReport(ReportObject report) {
        // The report's file is named after the MD5 of its serialized bytes, as in saveObject.
        String checksum;
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(report);
            out.flush();
            checksum = DatatypeConverter.printHexBinary(MessageDigest.getInstance("MD5").digest(bytes.toByteArray()));
        } catch (IOException | NoSuchAlgorithmException ex) {
            SystemUtils.printStackTrace(ex, true);
            return;
        }
        for (File f : filesOfType("report")) {
            // Removes the report file with that checksum if it passes checkFile, then the
            // report's zipped project if it has one, and stops.
            if (f.getName().equals(".report-" + checksum) && checkFile(f)) {
                f.delete();
                if (report.getZippedProject() != null) {
                    report.getZippedProject().delete();
                }
                return;
            }
        }
    }

    /**
     * Returns a report stored in a given file.
     *
     * @param f File instance referencing the file that should contain a report.
     * @return ReportObject instance that was obtained from the file or
     * <CODE>null</CODE> if the file is not a file with report or if the file
     * does not exist.
     */
    public static ReportObject extractReport(File f) {
        ReportObject ret = null;
        // checkFile runs first and deletes f on a read error, even when f's name is not a report
        // name.
        if (checkFile(f) && f.getName().contains(".report-")) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {

                ret = (ReportObject) in.readObject();

                in.close();

            } catch (IOException | ClassNotFoundException ex) {
                SystemUtils.printStackTrace(ex, true);
            }
        }
        return ret;
    }

    /**
     * Attempts to remove all of the reports from the cache.
     */
    public static void cleanReports() {
        for (File f : filesOfType("report")) {
            f.delete();
        }
    }

    /**
     *
     * Attempts to check integrity of a <CODE>File f</CODE>
     *
     * @return Returns <CODE>false</CODE> if checksums do not match and
     * <CODE>true</CODE> otherwise.
     *
     */
    public static boolean checkFile(File f) {

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Reads the whole file into memory; the canonical path resolves relative parts and
            // links before reading.
            md.update(Files.readAllBytes(Paths.get(f.getCanonicalPath())));
            byte[] digest = md.digest();

            // Everything after the first '-' must equal the uppercase hex digest. A temporary name
            // such as ".report-137" therefore never passes.
            return DatatypeConverter.printHexBinary(digest).toUpperCase().equals(f.getName().substring(f.getName().indexOf('-') + 1));
        } catch (NoSuchAlgorithmException | IOException ex) {
            Logger.getLogger(ReadWriteManager.class.getName()).log(Level.SEVERE, null, ex);
            // On any read or hash failure the file itself is deleted, so an unreadable entry drops
            // out of the cache.
            f.delete();
            return false;
        }

    }

    /**
     * Sets the default settings for the reporter.
     */
    public static void initializeDefaults() {
        // Uses the same values as the getter defaults below (10, 100 and 10 MB), so an unset
        // setting and an initialized one behave the same.
        DorvavikPreferences.setInteger(MAX_VOLUME_OF_CACHED_REPORTS_IN_MB, 10);
        DorvavikPreferences.setInteger(MAX_VOLUME_OF_CACHED_STATISTICS_IN_MB, 100);
        DorvavikPreferences.setInteger(MAX_VOLUME_OF_ATTACHED_FILES_IN_MB, 10);
    }

    /**
     * Sets the preferences volume of reports cache in megabytes.
     *
     * @param n Amount of megabytes.
     * @return <CODE>true (n > 0)</CODE>.
     */
    public static boolean setVolumeOfCachedReports(int n) {
        // Zero or a negative value returns false and leaves the stored setting unchanged. The two
        // setters below follow the same rule.
        if (n > 0) {
            DorvavikPreferences.setInteger(MAX_VOLUME_OF_CACHED_REPORTS_IN_MB, n);
            return true;
        }
        return false;
    }

    /**
     * Sets the preferences volume of sessions cache in megabytes.
     *
     * @param n Amount of megabytes.
     * @return <CODE>true (n > 0)</CODE>.
     */
    public static boolean setVolumeOfCachedSessions(int n) {
        if (n > 0) {
            DorvavikPreferences.setInteger(MAX_VOLUME_OF_CACHED_STATISTICS_IN_MB, n);
            return true;
        }
        return false;
    }

    /**
     * Sets the preferences volume of maximum files that are attached to a
     * report.
     *
     * @param n Amount of megabytes.
     * @return <CODE>true (n > 0)</CODE>.
     */
    public static boolean setVolumeOfAttachedFiles(int n) {
        if (n > 0) {
            DorvavikPreferences.setInteger(MAX_VOLUME_OF_ATTACHED_FILES_IN_MB, n);
            return true;
        }
        return false;
    }

    /**
     * Returns the preferences volume of reports cache.
     *
     * @return Returns maximum size of reports cache in megabytes.
     */
    public static int getVolumeOfCachedReports() {
        // Falls back to 10 MB when nothing is stored; the session getter falls back to 100 and the
        // attachment getter to 10.
        return DorvavikPreferences.getInteger(MAX_VOLUME_OF_CACHED_REPORTS_IN_MB, 10);
    }

    /**
     * Returns the preferences volume of sessions cache.
     *
     * @return Returns maximum size of sessions cache in megabytes.
     */
    public static int getVolumeOfCachedSessions() {
        return DorvavikPreferences.getInteger(MAX_VOLUME_OF_CACHED_STATISTICS_IN_MB, 100);
    }

    /**
     * Returns the preferences volume of maximum files that can be attached to a
     * report.
     *
     * @return Returns maximum size of attached files cache in megabytes.
     */
    public static int getVolumeOfAttachedFiles() {
        return DorvavikPreferences.getInteger(MAX_VOLUME_OF_ATTACHED_FILES_IN_MB, 10);
    }

    /**
     * Returns a String object stored in a reporters preference file under the
     * given key.
     *
     * @param key Key under which the requested value is stored
     * @param defaultValue The value that should be returned if there is nothing
     * stored under the given key
     * @return Stored String
     */
    public static String getStringFromPreferences(String key, String defaultValue) {
        // These generic accessors pass straight through to DorvavikPreferences under keys the
        // caller chooses, such as REPORTER_NAME or REPORTER_EMAIL.
        return DorvavikPreferences.getString(key, defaultValue);
    }

    /**
     * Stores a String object under a given key.
     *
     * @param key Under this key will be the value stored
     * @param value String that should be stored
     */
    public static void setStringInPreferences(String key, String value) {
        DorvavikPreferences.setString(key, value);
    }

    /**
     * Returns a boolean value stored in reporters preference file under the
     * given key.
     *
     * @param key Key under which the requested value is stored
     * @param defaultValue The value that should be returned if there is nothing
     * stored under the given key
     * @return Stored boolean
     */
    public static boolean getBooleanFromPreferences(String key, boolean defaultValue) {
        return DorvavikPreferences.getBoolean(key, defaultValue);
    }

    /**
     * Stores a boolean value under a given key.
     *
     * @param key Under this key will be the value stored
     * @param value boolean that should be stored
     */
    public static void setBooleanInPreferences(String key, boolean value) {
        DorvavikPreferences.setBoolean(key, value);
    }

    /**
     * Returns a integer value stored in reporters preference file under the
     * given key.
     *
     * @param key Key under which the requested value is stored
     * @param defaultValue The value that should be returned if there is nothing
     * stored under the given key
     * @return Stored integer
     */
    public static int getIntegerFromPreferences(String key, int defaultValue) {
        return DorvavikPreferences.getInteger(key, defaultValue);
    }

    /**
     * Stores a integer value under a given key.
     *
     * @param key Under this key will be the value stored
     * @param value integer that should be stored
     */
    public static void setIntegerInPreferences(String key, int value) {
        DorvavikPreferences.setInteger(key, value);
    }

    /**
     * Returns a byte array stored in reporters preference file under the given
     * key.
     *
     * @param key Key under which the requested value is stored
     * @param defaultValue The value that should be returned if there is nothing
     * stored under the given key
     * @return Stored byte array
     */
    public static byte[] getByteArrayFromPreferences(String key, byte[] defaultValue) {
        return DorvavikPreferences.getByteArray(key, defaultValue);
    }

    /**
     * Stores a array value under a given key.
     *
     * @param key Under this key will be the value stored
     * @param value byte array that should be stored
     */
    public static void setByteArrayInPreferences(String key, byte[] value) {
        DorvavikPreferences.setByteArray(key, value);
    }

    /**
     * Creates .zip archive of a directory located in
     * <CODE>fileLocation</CODE>. The archive is saved next to the directory in
     * the file <CODE>fileLocation</CODE>.zip
     *
     * @param fileLocation Location of a directory that should be compressed.
     * @param zipName Not used.
     * @return Instance of a zip archive, or <CODE>null</CODE> if it cannot be
     * written.
     */
    public static File zipProject(String fileLocation, String zipName) {

        // The archive path is the directory path with ".zip" appended: "/tmp/proj" gives
        // "/tmp/proj.zip". An existing file there is reused and overwritten by the
        // FileOutputStream below.
        File zipTarget = new File(fileLocation + ".zip");
        boolean fileExists = zipTarget.exists();
        if (!fileExists) {

            try {
                // If creating the file fails or returns false, the method returns null.
                fileExists = zipTarget.createNewFile();
            } catch (IOException ex) {

                fileExists = false;
            }
        }

        if (fileExists && zipTarget.canWrite()) {

            Path rootDirectory = new File(fileLocation).toPath();

            try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipTarget));
                    Stream<Path> paths = Files.walk(rootDirectory)) {

                // Files.walk visits the root and all of its descendants. Directories are skipped,
                // so an empty directory leaves no entry in the archive.
                paths.forEach((Path path) -> {
                    if (!path.toFile().isDirectory()) {

                        try (BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(path.toFile()))) {

                            // The entry name is the root folder's name plus the path with the root
                            // prefix removed: "/tmp/proj/src/A.java" becomes "proj/src/A.java"
                            // where '/' is the separator.
                            zipOutputStream.putNextEntry(new ZipEntry(rootDirectory.getFileName() + path.toString().replace(rootDirectory.toString(), "")));

                            byte[] buffer = new byte[1024];
                            int read;

                            // Copies in 1024-byte chunks until read returns -1 at end of file.
                            while ((read = fileInputStream.read(buffer)) > 0) {
                                zipOutputStream.write(buffer, 0, read);

                            }

                        } catch (IOException ioe) {
                            throw new UncheckedIOException(ioe);
                        }

                    }
                });

            } catch (Exception e) {
                // A file that cannot be read or written into the archive fails the whole archive.
                return null;
            }
            return zipTarget;
        }

        return null;
    }

    /**
     * Checks if a list of files is compliant with the parameters regarding the
     * volume of the files.
     *
     * @param files List of files.
     * @return <CODE>true</CODE> if <CODE>files</CODE> is <CODE>null</CODE> or
     * all files exist and are at most the volume of attached files set in
     * reporter's settings, <CODE>false</CODE> otherwise.
     */
    public static boolean verifyFiles(ArrayList<File> files) {
        if (files == null) {
            return true;
        }
        boolean compliant = true;

        for (File f : files) {
            // Integer division floors the size in megabytes, so with a limit of 10 a 10.9 MB file
            // gives 10 and passes, while an 11 MB or missing file fails. Every file is checked,
            // and any single failure makes the result false.
            if (!(f.exists() && (f.length() / (1024 * 1024)) <= getVolumeOfAttachedFiles())) {
                compliant = false;
            }
        }
        return compliant;
    }

    /**
     * Removes files from the list that do not comply to the parameters
     * regarding the volume of the files.
     *
     * @param files List of files.
     * @return <CODE>true</CODE> if <CODE>files</CODE> is <CODE>null</CODE> or
     * nothing was removed, <CODE>false</CODE> otherwise.
     */
    public static boolean verifyAndRemoveFiles(List<File> files) {
        if (files == null) {
            return true;
        }
        boolean unchanged = true;
        // Removing through the iterator keeps the loop valid while it shrinks the caller's list,
        // so that list must support remove. The size rule is the same as in verifyFiles.
        for (Iterator<File> iterator = files.iterator(); iterator.hasNext();) {
            File f = iterator.next();
            if (!(f.exists() && (f.length() / (1024 * 1024)) <= getVolumeOfAttachedFiles())) {
                iterator.remove();
                unchanged = false;
            }
        }
        return unchanged;
    }

}
