package eu.ralvavik.edgesenseplus.utils;

import android.util.Log;

import java.io.File;

public class RootShellHelper {

    /**
     * Runs the command in a root shell and waits for it to end. Its output is discarded, so a
     * talkative command cannot fill the pipe and block the wait.
     */
    public static void runRootCommand(String command) {
        try {
            // Merging stderr into stdout sends both streams to /dev/null, so neither can fill up.
            new ProcessBuilder("su", "-c", command).redirectErrorStream(true)
                    .redirectOutput(new File("/dev/null")).start().waitFor();
        } catch (Exception e) {
            // The command's exit code is never read, and a failed start or an interrupted wait is
            // only logged.
            Log.e("RootShellHelper", "runRootCommand: " + e.getMessage());
        }
    }
}
