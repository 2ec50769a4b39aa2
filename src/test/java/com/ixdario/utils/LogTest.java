/*
 * Checks that Log.init at level 1 drops debug lines but writes info and error to "<name>.log" in
 * the given dir. It then checks that a second init at level 2 on the same dir drops info, while
 * the error still lands in that file.
 */
package com.ixdario.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void levelOneDropsDebugAndKeepsErrorInTheLogFile() throws Exception {
        File dir = Files.createTempDirectory("log").toFile();

        assertTrue(Log.init(true, 1, "meeting", dir.getPath()));
        Log.debug("Test", "debug %d", 1);
        Log.info("Test", "info %s", "kept");
        Log.error("Test", "error %s", "kept");

        String text = new String(Files.readAllBytes(Paths.get(dir.getPath(), "meeting.log")), "UTF-8");
        assertFalse(text.contains("debug 1"));
        // After the first init, with true, lines carry a bracketed part after the tag. After the
        // second init, with false, the error line is plain "E/Test: ...".
        assertTrue(text.contains("I/Test ["));
        assertTrue(text.contains("]: info kept"));
        assertTrue(text.contains("E/Test ["));
        assertTrue(text.contains("]: error kept"));

        // Level 2 keeps only warn and error; error is always written.
        Log.init(false, 2, "meeting", dir.getPath());
        Log.info("Test", "info dropped");
        Log.error("Test", "second error");
        text = new String(Files.readAllBytes(Paths.get(dir.getPath(), "meeting.log")), "UTF-8");
        assertFalse(text.contains("info dropped"));
        assertTrue(text.contains("E/Test: second error"));
    }
}
