/*
 * Launches a child JVM with the built agent jar as its java agent and checks the three lines that
 * AgentInitMain prints. These lines are the wrapped handler's class with the jar it came from, the
 * instrumentation flag, and the greeting response. The child must also exit with code zero.
 */
package com.melravo.trace.lambda.bootstrap;

import com.amazonaws.services.lambda.runtime.Context;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the built agent jar in a JVM whose class path holds no layer: only what the agent unpacks.
 */
public class AgentIT {

    @Test
    public void initExportsTheLayerActivatesTheInstrumentationAndRunsTheHandler() throws Exception {
        // Each entry is the directory or jar the class was loaded from, joined with the platform's
        // path separator.
        String classPath = location(AgentInitMain.class) + File.pathSeparator + location(Context.class);
        // The agent path is relative, so the test must run from the module directory after the jar
        // has been built.
        ProcessBuilder processBuilder = new ProcessBuilder(
                System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.util=ALL-UNNAMED",
                "-javaagent:target/cp-trace-lambda-bootstrap.jar", "-cp", classPath,
                AgentInitMain.class.getName(), "\"Ada\"");
        processBuilder.environment().put("_HANDLER", AgentInitMain.GreetingHandler.class.getName());
        // The one merged stream is read to its end before waitFor, so the child never blocks on a
        // full pipe.
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
            }
        }
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String printed = output.toString("UTF-8");
        // The whole output is the assertion message, so a failing child's own error text shows up
        // in the report.
        assertEquals(printed, 0, process.exitValue());
        // The (?s) flag lets .* span lines, and the jar name must end in a suffix of hex digits
        // and dashes.
        assertTrue(printed, printed.matches(
                "(?s).*handler com\\.melravo\\.trace\\.lambda\\.core\\.handler\\.MelravoLambdaHandler "
                        + "from cp-trace-lambda-layer-[0-9a-f-]+\\.jar\n.*"));
        assertTrue(printed, printed.contains("instrumentation activated true\n"));
        assertTrue(printed, printed.contains("response \"Hello, Ada!\"\n"));
    }

    private static String location(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }
}
