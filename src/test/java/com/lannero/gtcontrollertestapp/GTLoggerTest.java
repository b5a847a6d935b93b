/*
 * Checks GTLogger's output under Robolectric: each call goes to the device log and to a file under
 * gtlogs/ in external storage, where a line starts with level, tag, the caller's tag in brackets,
 * one more bracketed field and process and thread ids. Messages and stack traces are split into
 * one file line each, and the file is written only while storage is mounted. initLogger sets the
 * file name and the device-log tag; writes after it fill the file.
 */
package com.lannero.gtcontrollertestapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GTLoggerTest {
    /**
     * GTLogger's state is static and lives on from test to test in one sandbox, while each test has its own
     * external storage: the file is to be set up again at the next write.
     */
    @Before
    public void forgetTheLogFile() throws Exception {
        // The field name must match GTLogger's private field; renaming it there makes every test
        // here fail with NoSuchFieldException.
        Field initDone = GTLogger.class.getDeclaredField("msInitDone");
        initDone.setAccessible(true);
        initDone.setBoolean(null, false);
        // Each test starts mounted, since one test sets storage to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static File logFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), "gtlogs/" + name);
    }

    private static List<String> lines(String name) throws Exception {
        return Files.readAllLines(logFile(name).toPath());
    }

    @Test
    public void appLogsToTheDeviceLogAndItsFile() throws Exception {
        // Setting up the activity alone makes it log BIND SERVICE at error level under
        // GTControllerTest to both outputs.
        Robolectric.buildActivity(ControllerTest.class).setup();

        // [^]]+ takes whatever the third bracket holds, without checking it.
        assertTrue(lines("GTControllerTest.log").stream().anyMatch(line -> line.matches(
                "E/GTControllerTest \\[GTControllerTest\\] \\[[^]]+\\] \\[PId=\\d+\\] \\[TId=\\d+\\] BIND SERVICE")));
        assertTrue(ShadowLog.getLogsForTag("GTControllerTest").stream().anyMatch(
                log -> log.type == Log.ERROR && log.msg.endsWith("] BIND SERVICE")));
    }

    @Test
    public void eachLevelAndLineGoesToTheFileWithATraceAfterASlash() throws Exception {
        GTLogger.initLogger("rules.log", "Rules", true);

        GTLogger.d("Tag", "first\n\nsecond");
        GTLogger.i("Tag", "info");
        GTLogger.e("Tag", "failed", new IllegalStateException("boom"));
        GTLogger.w("Tag", new IllegalArgumentException("bad"));

        List<String> lines = lines("rules.log");
        // The blank line between first and second gives no file line of its own.
        assertTrue(lines.get(0).startsWith("D/Rules [Tag] [") && lines.get(0).endsWith("] first"));
        assertTrue(lines.get(1).startsWith("D/Rules [Tag] [") && lines.get(1).endsWith("] second"));
        assertTrue(lines.get(2).startsWith("I/Rules [Tag] [") && lines.get(2).endsWith("] info"));
        // The throwable's toString follows the message after a slash; the stack frames follow,
        // each on its own line with the same prefix.
        assertTrue(lines.get(3).startsWith("E/Rules [Tag] [") && lines.get(3).endsWith("] failed/" + IllegalStateException.class.getName() + ": boom"));
        assertTrue(lines.get(4).startsWith("E/Rules [Tag] [") && lines.get(4).contains("] \tat "));
        // Searched for, not indexed, since the stack frames of the error come before it; a warning
        // with only a throwable has just the throwable's toString after the prefix.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("W/Rules [Tag] [")
                && line.endsWith("] " + IllegalArgumentException.class.getName() + ": bad")));
        // One device-log entry per call, four in all, however many file lines each call gave.
        assertEquals(4, ShadowLog.getLogsForTag("Rules").size());
    }

    /** A null message goes to the file as "null", as it goes to the device log. */
    @Test
    public void aNullMessageIsWrittenAsNull() throws Exception {
        GTLogger.initLogger("null.log", "Null", true);

        GTLogger.e("Tag", null);
        GTLogger.e("Tag", null, new IllegalStateException("boom"));

        List<String> lines = lines("null.log");
        assertTrue(lines.get(0).endsWith("] null"));
        // A null message with a throwable still gets the slash and the throwable after "null".
        assertTrue(lines.get(1).endsWith("] null/" + IllegalStateException.class.getName() + ": boom"));
    }

    @Test
    public void nothingIsWrittenWhileStorageIsNotMounted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        GTLogger.initLogger("later.log", "Later", false);

        GTLogger.e("Tag", "lost");
        // The write while removed sets no file up and is not kept for later.
        assertFalse(logFile("later.log").exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GTLogger.e("Tag", "kept");
        List<String> lines = lines("later.log");
        // Once storage is mounted, the next write sets the file up, and only that write is in it.
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).endsWith("] kept"));
    }
}
