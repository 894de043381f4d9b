/*
 * Checks the app log. Entries are written only in testing mode, each followed by a blank line and
 * kept in order. cleanLog(false) deletes a log file at offset -32 while keeping one at -31 and the
 * current one.
 */
package cz.rennetro.android.anita;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class LogJobTest extends AppTest {

    static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    @Test
    public void testingModeLogsAndOldLogsAreCleaned() throws Exception {
        start();
        // Outside testing mode, nothing reaches the log file.
        AppActivity.logIt("production line");
        assertFalse(read(AppActivity.getLogFile()).contains("production line"));

        AppActivity.app_mode = AppActivity.tst_mode;
        AppActivity.logIt("ping: one");
        AppActivity.logIt("ping: two");
        String log = read(AppActivity.getLogFile());
        assertTrue(log.contains("ping: one\n\n"));
        assertTrue(log.indexOf("ping: one") < log.indexOf("ping: two"));

        // Empty files are enough, since the test checks only which of them survive cleanLog.
        File old = AppActivity.getLogFile(-32);
        File kept = AppActivity.getLogFile(-31);
        new FileWriter(old).close();
        new FileWriter(kept).close();
        AppActivity.cleanLog(false);
        assertFalse(old.exists());
        assertTrue(kept.exists());
        assertTrue(AppActivity.getLogFile().exists());
    }
}
