/*
 * Checks that EvoFlashload prints the expected flashing commands for each operating system, using
 * a package tree under stubs/arduino15. The flash helper sets the preference keys the plug-in
 * reads, redirects System.out into a buffer, runs the plug-in and polls the buffer.
 */
package cc.arduino.plugins.EvoFlashload;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

import processing.app.PreferencesData;

public class EvoFlashloadTest {
    /**
     * Absolute, so command lines in the output can be matched by this prefix.
     */
    static final String PACKAGE = new File("stubs/arduino15/packages/alorium").getAbsolutePath();

    // Runs the plug-in with the stand-in board chosen; returns the console once it shows expected.
    static String flash(String os, String image, String expected) throws InterruptedException {
        PreferencesData.set("serial.port", "/dev/ttyACM0");
        PreferencesData.set("custom_fpga", "alorium_evo_" + image);
        PreferencesData.set("runtime.platform.path", PACKAGE + "/hardware/evo/1.0.0");
        PreferencesData.set("runtime.tools.evo_flashload.path", PACKAGE + "/tools/evo_flashload/1.0.0");
        PreferencesData.set("runtime.tools.bossac.path", PACKAGE + "/tools/bossac/1.0.0");
        PreferencesData.set("runtime.os", os);
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer that the loop below polls.
        System.setOut(new PrintStream(out, true));
        try {
            new EvoFlashload().run();
            // At most 100 polls of 100 ms, about ten seconds; on timeout the captured text is
            // still returned and becomes the assertion message.
            for (int i = 0; i < 100 && !out.toString().contains(expected); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Restores the console even if run throws or sleep is interrupted.
            System.setOut(console);
        }
        return out.toString();
    }

    @Test
    public void flashesTheChosenImageWithTheTool() throws Exception {
        String line = "servo.evo_img: 27 bytes to /dev/ttyACM0 with " + PACKAGE;
        String out = flash("linux", "servo", line);
        assertTrue(out, out.contains("evo_flashload.py --device /dev/ttyACM0 --inputfile " + PACKAGE) && out.contains(line));
        // Image "none" must make the plug-in report "not found:" followed by a path under the
        // package.
        out = flash("linux", "none", "not found: " + PACKAGE);
        assertTrue(out, out.contains("not found: " + PACKAGE));
    }

    @Test
    public void windowsAndMacosRunTheirOwnToolAndBossac() throws Exception {
        String out = flash("windows", "servo", "bossac.exe --sketch");
        assertTrue(out, out.contains("1.0.0/evo_flashload.exe --device") && out.contains("1.0.0/bossac.exe --sketch"));
        out = flash("macosx", "servo", "bossac --sketch");
        assertTrue(out, out.contains("1.0.0/evo_flashload --device") && out.contains("1.0.0/bossac --sketch"));
    }
}
