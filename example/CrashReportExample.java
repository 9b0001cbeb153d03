/*
 * A caller's use of profiling-common: builds a crash report from a caught exception, attaches a
 * zipped project, saves it to the cache, lists the cache, deletes the report and lists it again.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.dorvavik.profilingcommon.FileIO.ReadWriteManager;
import org.dorvavik.profilingcommon.reportobjects.CrashReport;

public class CrashReportExample {

    public static void main(String[] args) throws Exception {
        // ReadWriteManager reads netbeans.user when it is first used, so it is set before that.
        File cache = Files.createTempDirectory("profiling-cache").toFile();
        System.setProperty("netbeans.user", cache.getPath());

        CrashReport report;
        try {
            Object[] empty = new Object[0];
            System.out.println(empty[1]);
            return;
        } catch (ArrayIndexOutOfBoundsException ex) {
            report = new CrashReport(Thread.currentThread(), ex, "opened the example", "1.0.0");
        }

        File project = Files.createTempDirectory("example-project").toFile();
        Files.write(new File(project, "Main.java").toPath(), "class Main {}".getBytes());
        report.setZippedProject(ReadWriteManager.zipProject(project.getPath(), project.getName()));

        ReadWriteManager.saveReport(report);
        System.out.println("Saved, the cache lists: " + Arrays.toString(ReadWriteManager.listReports()));
        ReadWriteManager.deleteReport(report);
        System.out.println("Deleted, the cache lists: " + Arrays.toString(ReadWriteManager.listReports()));
    }
}
