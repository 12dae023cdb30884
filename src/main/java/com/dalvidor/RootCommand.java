/*
 * Runs shell commands through su. runCommand writes one command plus exit, drains and logs the
 * output, and returns su's exit status. hasRoot probes with echo test and caches a success in
 * haveRoot. execAll hands each command of a set to its own su process without waiting for it or
 * reading its output.
 */
package com.dalvidor;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;

public class RootCommand
{
    public RootCommand() {
    }
    /**
     * Only ever set to true, so a failed probe is retried on the next hasRoot call.
     */
    private static boolean haveRoot=false;
    /**
     * Returns the exit status of su (0 once su granted root and the command succeeded; the trailing
     * exit passes the command's status on), or -1 if any step threw.
     */
    public static int runCommand(String command) {

        int result = -1;
        Process process = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        String line = null;
        try {
            process = Runtime.getRuntime().exec("su");
            dos = new DataOutputStream(process.getOutputStream());
            dis = new DataInputStream(process.getInputStream());
            dos.writeBytes(command + "\n");
            // The trailing exit ends the su shell, so the read loop reaches end of stream and
            // waitFor can return.
            dos.writeBytes("exit\n");
            dos.flush();

            InputStreamReader inputStreamReader = new InputStreamReader(dis,
                    "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            // Output is drained before waitFor so that a full pipe cannot stall the child process.
            while ((line = reader.readLine()) != null) {
                Log.d("RootCmd", line);
            }
            reader.close();
            inputStreamReader.close();
            result=process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }

    public static void execAll(Set<String> cmdSet) {
        Iterator<String> iter = cmdSet.iterator();
        while (iter.hasNext()) {
            String cmd = iter.next();
            execShell(cmd);
        }
    }

    public static boolean hasRoot() {
        if (!haveRoot) {
            int ret = runCommand("echo test");
            if (ret == 0) {
                Log.i("RootCmd", "have root!");

                haveRoot = true;
            } else {
                Log.i("RootCmd", "not root!");

            }
        } else {
            Log.i("RootCmd", "mHaveRoot = true, have root!");
        }
        return haveRoot;
    }

    private static void execShell(String cmd) {
        try {
            OutputStream os = Runtime.getRuntime().exec("su")
                    .getOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            // cmd is written as given, with no newline or exit added; closing the stream ends su's
            // input, and the process is neither awaited nor read.
            dos.writeBytes(cmd);
            dos.flush();
            dos.close();
            os.close();
        } catch (Throwable e) {
            e.printStackTrace();
            Log.d("RootCmd", "execShell " + cmd + " " + e.getMessage());
        }
    }
}
