/*
 * Shares one booted host and one output buffer across a test class's static methods, so boot must
 * run before run. run returns only the bytes printed since that call began. runProcess stands
 * apart and starts a fresh JVM on the same class path to run a script file.
 */
package org.braretec.questory;

import org.braretec.questory.example.HostExample;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Base of the tests that drive the mod through the host example: one host (server, client, player Steve with
 * operator level 4) for each test class, which surefire runs in its own JVM. A subclass boots it from its own
 * {@code @BeforeAll}, after preparing the game folder if it needs to.
 */
public abstract class HostTest {
    @TempDir
    protected static Path game;
    protected static HostExample host;
    /**
     * Never reset; it holds all output since boot, and run cuts out its own part.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    protected static void boot() throws Exception {
        boot(dir -> { });
    }

    /** Runs {@code prepare} on the empty game folder, then loads the mod, starts the server and joins Steve. */
    protected static void boot(Consumer<Path> prepare) throws Exception {
        prepare.accept(game);
        host = new HostExample(game, new PrintStream(OUT, true, StandardCharsets.UTF_8));
        host.join("Steve", 4);
        host.printMessages();
    }

    /** Runs the lines as typed into the example and returns what they printed. */
    protected static String run(String... lines) {
        // If 500 bytes were buffered before and the lines print 40 more, bytes 500 to 539 are
        // returned.
        int from = OUT.size();
        for (String line : lines) host.run(line);
        byte[] all = OUT.toByteArray();
        return new String(all, from, all.length - from, StandardCharsets.UTF_8);
    }

    /** Runs the example with the script as a host process of its own in the game folder; what it printed. */
    public static String runProcess(Path game, String script) throws Exception {
        Path file = Files.writeString(Files.createTempFile(game.getParent(), "script", ".txt"), script);
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        // Adds the loader's URLs when tests run under a class loader that extends the JVM class
        // path.
        if (HostTest.class.getClassLoader() instanceof URLClassLoader loader) { // a launcher's own class path
            for (URL url : loader.getURLs()) cp.append(File.pathSeparator).append(Path.of(url.toURI()));
        }
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp.toString(), HostExample.class.getName(), game.toString(), file.toString())
            .redirectErrorStream(true).start();
        // Output is read to the end before waiting, so a child that prints a lot cannot stall on a
        // full pipe, and that output becomes the message of any failed assertion.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
        assertEquals(0, p.exitValue(), out);
        return out;
    }
}
