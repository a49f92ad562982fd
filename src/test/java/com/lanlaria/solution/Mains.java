package com.lanlaria.solution;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a program's main in its own JVM, as a user would from the README, and returns what it
 * printed (standard output, then standard error) and its exit code.
 */
public class Mains {

    public final int exitCode;
    public final String out;

    private Mains(int exitCode, String out) {
        this.exitCode = exitCode;
        this.out = out;
    }

    public static Mains run(File dir, Class<?> mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        // Uses the same java and class path as the test, so the child sees the test classes too.
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass.getName());
        command.addAll(Arrays.asList(args));
        // Standard error is merged into the one stream read here. All output is read before
        // waitFor, so the child never blocks on a full pipe.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        InputStream is = process.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        is.transferTo(buf);
        return new Mains(process.waitFor(), buf.toString("UTF-8"));
    }
}
