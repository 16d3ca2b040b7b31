/*
 * End-to-end test. It packs the compiled demo classes into a jar, runs the packaged builder on
 * that jar, then starts demo.app.App in a new JVM with the packaged starter as its agent. Each
 * test checks the exit code and output of the child process, then analyses the exec files the app
 * saved against the builder's copy of Target to get the names of the covered methods. All
 * processes share one temporary folder, so files written by one test stay visible to the next.
 */
package com.callarel.jacoco.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServlet;

import org.h2.Driver;
import org.jacoco.core.analysis.Analyzer;
import org.jacoco.core.analysis.CoverageBuilder;
import org.jacoco.core.analysis.IMethodCoverage;
import org.jacoco.core.tools.ExecFileLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged agent on demo.app, instrumented by the packaged builder, as a user runs them.
 */
class AgentIT {

    @TempDir
    static Path dir;

    /**
     * Path of the running JVM's java launcher; build derives the jar tool from it.
     */
    static String java = System.getProperty("java.home") + "/bin/java";

    @BeforeAll
    static void build() throws Exception {
        Path app = dir.resolve("app.jar");
        // Relative paths resolve against the module folder, but the child runs in the temp folder,
        // so they are made absolute first.
        exec(java.replace("bin/java", "bin/jar"), "cf", app.toString(), "-C", new File("target/test-classes").getAbsolutePath(), "demo");
        String out = exec(java, "-jar", new File("../001_builder/target/callarel-jacoco-builder.jar").getAbsolutePath(),
                app.toString(), "includes=demo.app.*");
        // The builder is expected to write instrumented classes under jacoco-classes, named by
        // dotted class name; out carries its exit code and output for the failure message.
        assertTrue(new File(dir.toFile(), "jacoco-classes/demo.app.Target").exists(), out);
    }

    static String exec(String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(readAll(process), StandardCharsets.UTF_8);
        // The output is read to its end before waitFor, so a child that fills the pipe cannot
        // block. The result starts with the exit code and a newline, which the tests check with
        // startsWith("0\n").
        return process.waitFor() + "\n" + out;
    }

    static byte[] readAll(Process process) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = process.getInputStream().read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    static String runApp(String options, String... args) throws Exception {
        // A tmpdir inside the temp folder keeps the agent's data cache within this test; the
        // servlet API and H2 jars are taken from the test's own classpath.
        List<String> command = new ArrayList<>(Arrays.asList(java, "-Djava.io.tmpdir=" + dir.resolve("tmp"),
                "-javaagent:" + new File("target/callarel-jacoco-starter.jar").getAbsolutePath() + "=" + options,
                "-cp", "app.jar" + File.pathSeparator + jarOf(HttpServlet.class) + File.pathSeparator + jarOf(Driver.class),
                "demo.app.App"));
        command.addAll(Arrays.asList(args));
        return exec(command.toArray(new String[0]));
    }

    static String jarOf(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /**
     * Methods of demo.app.Target that the exec file records as run.
     */
    static Set<String> covered(String execFile) throws Exception {
        ExecFileLoader loader = new ExecFileLoader();
        loader.load(dir.resolve(execFile).toFile());
        CoverageBuilder builder = new CoverageBuilder();
        new Analyzer(loader.getExecutionDataStore(), builder)
                .analyzeClass(Files.readAllBytes(dir.resolve("source-classes/demo.app.Target.class")), "Target");
        Set<String> methods = new TreeSet<>();
        for (IMethodCoverage method : builder.getClasses().iterator().next().getMethods()) {
            // Constructors are skipped, so only the methods the app called count.
            if (method.getMethodCounter().getCoveredCount() > 0 && !"<init>".equals(method.getName())) {
                methods.add(method.getName());
            }
        }
        return methods;
    }

    @Test
    void coverageIsKeptPerUserAcrossPluginsAndReset() throws Exception {
        String out = runApp("plugins=request:threadPool:http:https:sql", "users");
        assertTrue(out.startsWith("0\n"), out);
        // request and threadPool: the task given to the executor counts for its caller
        assertEquals(new TreeSet<>(Arrays.asList("a", "c")), covered("alice.exec"));
        assertEquals(new TreeSet<>(Arrays.asList("b")), covered("bob.exec"));
        // a request without the header on the same thread is not counted for the last user
        assertEquals(new TreeSet<>(Arrays.asList("d")), covered("default.exec"));
        // all.exec, asked for with a null user, holds the union of every user's methods.
        assertEquals(new TreeSet<>(Arrays.asList("a", "b", "c", "d")), covered("all.exec"));
        // After resetExecutionData("alice"), alice's data is empty.
        assertEquals(new TreeSet<>(), covered("alice-reset.exec"));
        assertTrue(out.contains("http header -> carol"), out);
        assertTrue(out.contains("https header -> carol"), out);
        assertTrue(out.contains("我看到sql -> select 1"), out);
    }

    @Test
    void dataCacheIsWrittenAtExitAndMergedAfterRestart() throws Exception {
        // The first run writes one cache file at exit into the shared tmp folder.
        String first = runApp("supportDataCache=true", "cacheA");
        assertTrue(first.startsWith("0\n"), first);
        assertEquals(1, dir.resolve("tmp/.callarel-jacoco-data").toFile().list().length);
        String second = runApp("supportDataCache=true", "cacheB");
        // The second run merges the first run's cached history, so a from the first run appears
        // alongside b from the second.
        assertEquals(new TreeSet<>(Arrays.asList("a", "b")), covered("all.exec"));
        assertTrue(second.contains("cache files after reset -> 0"), second);
    }

    @Test
    void stopsWithThePathWhenClassesFolderIsMissing() throws Exception {
        String out = runApp("classesFolder=missing-classes", "users");
        // The exit code is the text before the first newline; any value but 0 is the expected
        // stop, and the output must name the missing folder's absolute path.
        assertNotEquals("0", out.substring(0, out.indexOf('\n')), out);
        assertTrue(out.contains(dir.resolve("missing-classes").toString()), out);
    }
}
