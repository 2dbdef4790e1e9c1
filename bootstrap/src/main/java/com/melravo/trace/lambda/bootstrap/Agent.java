package com.melravo.trace.lambda.bootstrap;

import com.amazonaws.services.lambda.runtime.RequestStreamHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import sun.misc.Unsafe;

/**
 * This is the Lambda agent entry point. It performs following steps:<br/><br/>
 * <ul>
 *     <li>Switch the handler to the {@link AgentLambdaHandler}</li>
 *     <li>Export the Melravo lambda agent into the user's classpath (current context classloader);</li>
 *     <li>Activate the Java instrumentation agent;</li>
 *     <li>Create the Melravo lambda handler.</li>
 * </ul>
 */
public final class Agent {
    private Agent() {}

    /** The environment variable name that contains the current handler */
    private static final String HANDLER_ENV_VAR_NAME = "_HANDLER";
    /** The name of environment variable, that would contain the current handler, after the handler will be replaced */
    private static final String MELRAVO_HANDLER_ENV_VAR_NAME = "MELRAVO_LAMBDA_HANDLER";
    /** The name of the agent handler that temporary stands now as a handler while the agent is being initialized */
    private static final String AGENT_HANDLER_CLASS_NAME = AgentLambdaHandler.class.getName();
    private static final String INSTRUMENT_SUPPORT_CLASS_NAME = "com.melravo.trace.instrument.agent.InstrumentSupport";
    private static final String MELRAVO_HANDLER_CLASS_NAME = "com.melravo.trace.lambda.core.handler.MelravoLambdaHandler";
    private static final String MELRAVO_LAYER_JAR_NAME_PREFIX = "cp-trace-lambda-layer";
    /** The name of the system property that holds the command line arguments */
    private static final String CMD_LINE_ARGS_SYSTEM_PROP_NAME = "sun.java.command";

    private static volatile String arguments;
    private static volatile Instrumentation instrumentation;

    /**
     * Both attach-time and startup entry points share the same setup.
     */
    public static void agentmain(String arguments, Instrumentation instrumentation) {
        onMain(arguments, instrumentation);
    }

    public static void premain(String arguments, Instrumentation instrumentation) {
        onMain(arguments, instrumentation);
    }

    private static void onMain(String arguments, Instrumentation instrumentation) {
        // The arguments and instrumentation are kept for init, which the agent handler calls
        // later; volatile makes them visible to that thread.
        Agent.arguments = arguments;
        Agent.instrumentation = instrumentation;
        switchHandlers();
    }

    /**
     * Switches the handlers - replaces the user's handler ("_HANDLER" env var), with the agent
     * handler {@link AgentLambdaHandler}, and puts the user's handler into the new environment
     * variable {@link #MELRAVO_HANDLER_ENV_VAR_NAME}.
     */
    private static void switchHandlers() {
        String handler = getEnvVar(HANDLER_ENV_VAR_NAME);
        // Without a "_HANDLER" value nothing is switched, and the command line is left alone.
        if (handler != null) {
            // The user's handler is saved under the new name before "_HANDLER" is overwritten; the
            // reverse order would lose it.
            setEnvVar(MELRAVO_HANDLER_ENV_VAR_NAME, handler);
            setEnvVar(HANDLER_ENV_VAR_NAME, AGENT_HANDLER_CLASS_NAME);
            updateHandlerAtCommandLineArgs(handler);
        }
    }

    /**
     * Puts the agent's handler name right in the command line arguments, in place of the current handler
     *
     * @param handler current handler
     */
    private static void updateHandlerAtCommandLineArgs(String handler) {
        handler = handler.trim();
        // The property holds the main class and its arguments separated by whitespace; each token
        // is compared whole, so only an exact match with the trimmed handler is replaced and the
        // rest are rejoined with single spaces.
        String[] cmdLineArgs = System.getProperty(CMD_LINE_ARGS_SYSTEM_PROP_NAME).split("\\s+");
        StringBuilder processedCmdLineArgs = new StringBuilder();
        boolean updated = false;
        boolean appended = false;
        for (String cmdLineArg : cmdLineArgs) {
            cmdLineArg = cmdLineArg.trim();
            if (handler.equals(cmdLineArg)) {
                cmdLineArg = AGENT_HANDLER_CLASS_NAME;
                updated = true;
            }
            if (appended) {
                processedCmdLineArgs.append(" ");
            }
            processedCmdLineArgs.append(cmdLineArg);
            appended = true;
        }
        // The property is rewritten only when a token matched, so an unmatched handler leaves the
        // original spacing untouched.
        if (updated) {
            System.setProperty(CMD_LINE_ARGS_SYSTEM_PROP_NAME, processedCmdLineArgs.toString());
        }
    }

    /**
     * Returns an environment variable value by the variable's name
     *
     * @param name environment variable name
     * @return the environment variable value or 'null' if doesn't exist
     */
    private static String getEnvVar(String name) {
        return System.getenv(name);
    }

    /**
     * Sets the provided value into the environment variable. Reflection is used, as
     * {@link System#getenv()} returns an unmodifiable map.
     *
     * @param name environment variable name
     * @param value environment variable value
     */
    private static void setEnvVar(String name, String value) {
        try {
            Map<String, String> env = System.getenv();
            // Reads the private field "m" that backs the map returned by System.getenv(); any
            // failure, including an access refusal, is rethrown as IllegalStateException.
            Field field = env.getClass().getDeclaredField("m");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, String> map = (Map<String, String>) field.get(env);
            try {
                map.put(name, value);
            } finally {
                // Accessibility is reset whether or not the put succeeds.
                field.setAccessible(false);
            }
        } catch (Throwable t) {
            throw new IllegalStateException("[MELRAVO] Unable to set environment variable", t);
        }
    }

    /**
     * The agent entry point used by the agent lambda handler, {@link AgentLambdaHandler}.
     * It does following:
     * <ul>
     *     <li>Exports necessary classes so they become available in the user's classpath;</li>
     *     <li>Activates the instrumentation agent - enables AOP instrumentation;</li>
     *     <li>Creates the original Melravo lambda handler.</li>
     * </ul>
     *
     * @return the Melravo lambda handler.
     */
    static RequestStreamHandler init(ClassLoader userClassLoader) {
        // A null context loader falls back to the system loader, which later selects the
        // Instrumentation search-path branch in exportAgent.
        if (userClassLoader == null) {
            userClassLoader = ClassLoader.getSystemClassLoader();
        }
        // The steps run in order: export the jar so its classes become loadable, then activate
        // instrumentation, then create the handler; each failure becomes IllegalStateException
        // carrying only the cause's message.
        try {
            exportAgent(userClassLoader, instrumentation);
        } catch (Throwable t) {
            throw new IllegalStateException("[MELRAVO] Couldn't export Melravo agent: " + t.getMessage());
        }
        try {
            initAgent(userClassLoader, arguments, instrumentation);
        } catch (Throwable t) {
            throw new IllegalStateException("[MELRAVO] Couldn't init Melravo agent: " + t.getMessage());
        }
        try {
            return createMelravoHandler(userClassLoader);
        } catch (Throwable t) {
            throw new IllegalStateException("[MELRAVO] Unable to create Melravo handler: " + t.getMessage());
        }
    }

    /**
     * Exports Melravo lambda agent into the user's classpath. For the system class loader the agent jar
     * is added through the {@link Instrumentation} API, for other class loaders by modifying their classpath URLs.<br/><br/>
     *
     * ⚠️ WARNING, Class reflection is involved into this process!
     *
     * @param classLoader user's class loader (context classloader)
     * @param instrumentation JVM {@link Instrumentation} instance
     * @throws Exception if something goes wrong
     */
    private static void exportAgent(ClassLoader classLoader, Instrumentation instrumentation) throws Exception {
        // there is no way to inject a new JAR into the system class loader from the URLs
        // we can add them to the search path using Instrumentation API

        // get the agent JAR URL
        URL agentUrl = exportAndGetAgentUrl();

        // this is the system class loader, just add a new jar to the search path
        ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
        // Identity comparison; only the exact system loader uses appendToSystemClassLoaderSearch.
        if (systemClassLoader == classLoader) {
            instrumentation.appendToSystemClassLoaderSearch(new JarFile(agentUrl.getFile()));
        } else if (classLoader instanceof URLClassLoader) {
            try {
                // addURL is protected, so reflection with setAccessible is needed to call it.
                Method addURLMethod = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
                addURLMethod.setAccessible(true);
                addURLMethod.invoke(classLoader, agentUrl);
            } catch (Exception e) {
                throw new IllegalStateException("[MELRAVO] Unable to add Melravo agent jar into classpath URLs", e);
            }
        } else {
            // a trick to get the URLClassPath for the new class loaders like Java 9+ jdk.internal.loader.ClassLoaders.AppClassLoader
            Object urlClassPath = getURLClassPath(classLoader);
            if (urlClassPath == null)
                throw new IllegalStateException("[MELRAVO] Couldn't get URLClassPath in the classloader");
            try {
                Method addURLMethod = urlClassPath.getClass().getMethod("addURL", URL.class);
                addURLMethod.invoke(urlClassPath, agentUrl);
            } catch (Exception e) {
                throw new IllegalStateException("[MELRAVO] Unable to add Melravo agent jar into classpath URLs", e);
            }
        }
    }

    /**
     * Activates the instrumentation agent, by looking for a
     * {@link #INSTRUMENT_SUPPORT_CLASS_NAME} class loading it and invoking its
     * {@code activate(Instrumentation, String)} method.
     *
     * ⚠️ WARNING, Reflection is involved into this process!
     *
     * @param classLoader user's classloader (context classloader)
     * @param arguments agent arguments
     * @param instrumentation JVM {@link Instrumentation} instance
     * @return true if the agent was loaded, otherwise false
     */
    private static boolean initAgent(ClassLoader classLoader, String arguments, Instrumentation instrumentation) {
        // A missing support class means the agent is skipped and false is returned; other failures
        // are printed to stderr and also give false, so init continues either way.
        try {
            Class<?> instrumentSupportClass = classLoader.loadClass(INSTRUMENT_SUPPORT_CLASS_NAME);
            Method activateMethod = instrumentSupportClass.getMethod("activate", Instrumentation.class, String.class);
            activateMethod.invoke(null, instrumentation, arguments);
        } catch (ClassNotFoundException e) {
            return false;
        } catch (Throwable t) {
            System.err.println("[MELRAVO] Couldn't init agent: " + t.getMessage());
            return false;
        }

        return true;
    }

    private static URL exportAndGetAgentUrl() throws IOException {
        URL agentLocation = Agent.class.getProtectionDomain().getCodeSource().getLocation();
        try (JarFile jarFile = new JarFile(agentLocation.getFile())) {
            Enumeration<JarEntry> jarEntries = jarFile.entries();
            JarEntry agentJarEntry = null;
            while (jarEntries.hasMoreElements()) {
                JarEntry jarEntry = jarEntries.nextElement();
                // The first entry whose path starts with the prefix is used, so a nested path such as
                // "lib/..." does not match.
                if (jarEntry.getName().startsWith(MELRAVO_LAYER_JAR_NAME_PREFIX)) {
                    agentJarEntry = jarEntry;
                    break;
                }
            }

            if (agentJarEntry == null) {
                throw new IllegalStateException("[MELRAVO] Couldn't find Melravo layer in the agent!");
            }

            String name = agentJarEntry.getName();
            if (name.lastIndexOf('/') != -1) {
                name = name.substring(name.lastIndexOf('/') + 1);
            }
            // A random UUID goes before the extension, e.g. "x.jar" becomes "x-<uuid>.jar", so each
            // start gets its own file in the temp folder.
            name = generateNewName(name);
            File unpackFolder = getTempUnpackFolder();
            File file = new File(unpackFolder, name);
            // Deletion is registered before writing, so the file is removed at JVM exit even if
            // unpacking fails.
            file.deleteOnExit();
            // With a fresh UUID name the file normally does not exist yet; the size check also
            // rewrites a partial file. getSize() may be -1 when unknown, which forces an unpack.
            if (!file.exists() || file.length() != agentJarEntry.getSize()) {
                unpack(jarFile, agentJarEntry, file);
            }

            return file.toURL();
        }
    }

    private static String generateNewName(String name) {
        int extIdx = name.lastIndexOf(".");
        // A dot at index 0 or no dot leaves the name unchanged, so no UUID is added.
        if (extIdx > 0) {
            String nameWithoutExt = name.substring(0, extIdx);
            String ext = name.substring(extIdx + 1);
            name = nameWithoutExt + "-" + UUID.randomUUID().toString() + "." + ext;
        }

        return name;
    }

    private static File getTempUnpackFolder() {
        String tempDir = System.getProperty("java.io.tmpdir");
        if (tempDir == null)
            throw new IllegalStateException("[MELRAVO] Unable to detect tmp directory");
        return new File(tempDir);
    }

    private static void unpack(JarFile jarFile, JarEntry entry, File file) throws IOException {
        try (InputStream inputStream = jarFile.getInputStream(entry);
             OutputStream outputStream = new FileOutputStream(file)) {
            // Copies through a 1 MiB buffer until read returns -1.
            byte[] buffer = new byte[1024 * 1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        }
    }

    private static Object getURLClassPath(ClassLoader classLoader) {
        // Try to get the Unsafe instance
        Unsafe unsafe;
        try {
            // The "theUnsafe" singleton is read reflectively because Unsafe has no public accessor
            // for ordinary code.
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            unsafe = (Unsafe) f.get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            System.err.println("[MELRAVO] Unable to get unsafe: " + e.getMessage());
            return null;
        }

        Class<?> cls = classLoader.getClass();
        // Walks up the class hierarchy because "ucp" may be declared on a superclass of the
        // loader's class; the result is null if no class up to Object declares it.
        while (!cls.equals(Object.class)) {
            try {
                Field ucpField = cls.getDeclaredField("ucp");
                // The field is read through its offset via Unsafe rather than Field.get.
                long ucpFieldOffset = unsafe.objectFieldOffset(ucpField);
                return unsafe.getObject(classLoader, ucpFieldOffset);
            } catch (NoSuchFieldException ignore) {
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    /**
     * Creates a new {@link RequestStreamHandler} instance and returns it
     *
     * @return the original Melravo handler
     */
    private static RequestStreamHandler createMelravoHandler(ClassLoader classLoader) throws Exception {
        // Unchecked cast; if the loaded class does not implement RequestStreamHandler, the failure
        // appears only where the instance is used.
        Class<? extends RequestStreamHandler> melravoHandlerClass =
                (Class<? extends RequestStreamHandler>) classLoader.loadClass(MELRAVO_HANDLER_CLASS_NAME);
        // Requires a public no-argument constructor.
        return melravoHandlerClass.newInstance();
    }
}
