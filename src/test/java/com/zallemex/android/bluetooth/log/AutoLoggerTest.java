/*
 * Checks that AutoLogger appends messages to VehicleLog/log_file.txt in the app's files directory,
 * each line starting with the GMT date and a time down to milliseconds. logMsg is queued to a
 * background thread, so the test polls the file until that line appears before writing the second
 * message with writeMsgToLog. The file is read back right after that call, so the second line must
 * already be written when the call returns.
 */
package com.zallemex.android.bluetooth.log;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AutoLoggerTest {

    @Test
    public void messagesAreAppendedWithGmtTimestamps() throws Exception {
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "VehicleLog/log_file.txt");
        // The date is formatted in GMT so it matches the logger's stamp whatever the JVM's own
        // zone is.
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        String today = day.format(new Date());

        // logMsg writes on the logger's one background thread, after what was queued before it.
        AutoLogger.logMsg("first");
        String text = "";
        // Polls at most 100 times, 50 ms apart, about 5 s in all, and stops as soon as the first
        // line is in the file.
        for (int i = 0; i < 100 && !text.contains(" first\n"); i++) {
            Thread.sleep(50);
            text = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
        }
        AutoLogger.writeMsgToLog("second");

        // Earlier lines (the app's own start) stay; ours follow, each with its time stamp.
        List<String> lines = Files.readAllLines(log.toPath());
        // More than two lines, because lines written at app start come before the test's two.
        assertTrue(lines.toString(), lines.size() > 2);
        String first = lines.get(lines.size() - 2), second = lines.get(lines.size() - 1);
        // Each line must be the date, a space, hours:minutes:seconds:milliseconds, a space, then
        // the message.
        assertTrue(first, first.matches(today + " \\d\\d:\\d\\d:\\d\\d:\\d{3} first"));
        assertTrue(second, second.matches(today + " \\d\\d:\\d\\d:\\d\\d:\\d{3} second"));
    }
}
