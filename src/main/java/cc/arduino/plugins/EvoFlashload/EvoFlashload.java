/*
 * Adds an editor tool menu entry that runs an external flashload program to load an FPGA image
 * onto a board. When triggered, it builds the command from editor preferences: serial port, image
 * path, tool folder and a bossac path. It then starts the program on a background thread and
 * copies its output to standard output.
 */
package cc.arduino.plugins.EvoFlashload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import processing.app.Editor;
import processing.app.PreferencesData;
import processing.app.tools.Tool;

public class EvoFlashload implements Tool {
    Editor editor;

    public void init(Editor editor) {
        this.editor = editor;
    }

    public String getMenuTitle() {
        return "Evo Flashload";
    }

    public synchronized void run() {
        // The work runs on a new thread, so run returns right away and the editor stays responsive
        // while the external tool runs.
        new Thread() {
            public void run() {
                String serial = PreferencesData.get("serial.port");
                // Drops the "alorium_evo_" prefix and adds ".evo_img". For example, custom_fpga
                // "alorium_evo_x" gives "<platform>/fpga_images/x.evo_img".
                String fpga = PreferencesData.get("runtime.platform.path") + "/fpga_images/" + PreferencesData.get("custom_fpga", "").replace("alorium_evo_", "") + ".evo_img";
                String toolpath = PreferencesData.get("runtime.tools.evo_flashload.path");
                String cmd = "";
                String bossac = "";

                // Any OS other than macosx or windows gets the Python script name.
                if (PreferencesData.get("runtime.os").equals("macosx")) {
                    cmd = "evo_flashload";
                    bossac = PreferencesData.get("runtime.tools.bossac.path") + "/bossac";
                } else if (PreferencesData.get("runtime.os").equals("windows")) {
                    cmd = "evo_flashload.exe";
                    bossac = PreferencesData.get("runtime.tools.bossac.path") + "/bossac.exe";
                } else {
                    cmd = "evo_flashload.py";
                    bossac = PreferencesData.get("runtime.tools.bossac.path") + "/bossac";
                }

                // Echo the command line being run
                System.out.println(toolpath + "/" + cmd + " --device " + serial + " --inputfile " + fpga + " --bossac " + bossac + " --sketch " + toolpath + "/");
                try {
                    // Standard error is merged into standard output, so the single reader below
                    // drains both streams. Each argument is passed separately, so spaces in a path
                    // stay inside that argument.
                    Process process = new ProcessBuilder(toolpath + "/" + cmd, "--device", serial, "--inputfile", fpga, "--bossac", bossac, "--sketch", toolpath + "/").redirectErrorStream(true).start();
                    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    // Copies the tool's output and errors line by line until the process closes it.
                    while ((line = br.readLine()) != null) {
                        System.out.println(line);
                        System.out.flush();
                    }
                } catch (IOException e) {
                    // Errors from starting the tool or reading its output are printed, and then
                    // the thread ends.
                    e.printStackTrace();
                }
            }
        }.start();
    }

}
