package com.ralsario.pda;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * The stand-in UHF module with the given tags in its field, started by stubs/uhf-module.sh at
 * /dev/ttyHS4 and stopped by its process id.
 */
class UhfModuleProcess implements AutoCloseable {
    private final Path field;
    private final Process process;

    UhfModuleProcess(String... tags) throws IOException {
        field = Files.createTempFile("tags", ".txt");
        Files.write(field, Arrays.asList(tags));
        ProcessBuilder builder = new ProcessBuilder(
                System.getProperty("project.basedir") + "/stubs/uhf-module.sh", field.toString());
        // Passes the path of this test JVM's java binary to the script in the JAVA variable.
        builder.environment().put("JAVA", System.getProperty("java.home") + "/bin/java");
        process = builder.start();
        BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        String line;
        do {
            line = err.readLine();
            // A null line means the error stream closed before any ready line came, so the process
            // ended without starting.
            if (line == null) {
                throw new IOException("the UHF stand-in module did not start");
            }
        } while (!line.contains("ready"));
    }

    @Override
    public void close() throws InterruptedException, IOException {
        process.destroy();
        // waitFor makes close return only after the process has exited, not just after it was
        // asked to stop.
        process.waitFor();
        Files.delete(field);
    }
}
