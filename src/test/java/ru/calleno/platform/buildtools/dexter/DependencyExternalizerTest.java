/*
 * Drives the command through picocli the way main() does, capturing its console output, and checks
 * the results. Each test copies the sample POM into a fresh temporary project, runs the tool one
 * or more times, and then inspects the printed table, the rewritten deployment profile, or the
 * module directory or zip it produced. The field out holds the output of the most recent run, so
 * assertions on it must come after that call.
 */
package ru.calleno.platform.buildtools.dexter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/**
 * Runs dexter as main() does, on a copy of src/test/resources/sample/pom.xml. The Maven runs need
 * stubs/mvn.cmd on PATH, which the Surefire configuration provides.
 */
class DependencyExternalizerTest {

    /**
     * JUnit gives each test its own directory, so the fixed names "project", "module" and
     * "module.zip" never clash between tests.
     */
    @TempDir
    Path tmp;

    /**
     * Overwritten by every run call.
     */
    private String out;

    /**
     * Returns picocli's exit code, because execute reports errors as a code rather than throwing.
     * System.out is restored in finally so that a failing run cannot leave later tests writing
     * into the buffer. The captured text is echoed so it still shows in the test log.
     */
    private int run(String... args) {
        PrintStream systemOut = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            return new CommandLine(new DependencyExternalizer()).execute(args);
        } finally {
            System.setOut(systemOut);
            out = new String(buffer.toByteArray());
            System.out.print(out);
        }
    }

    /**
     * createDirectory fails if the directory already exists, so this can be called only once per
     * test.
     */
    private Path sampleProject() throws Exception {
        Path project = Files.createDirectory(tmp.resolve("project"));
        Files.copy(getClass().getResourceAsStream("/sample/pom.xml"), project.resolve("pom.xml"));
        return project;
    }

    /**
     * Returns the first profile's dependencies in file order as group:artifact:version:scope
     * strings, after asserting that this profile is the deployment one.
     */
    private static List<String> profileDependencies(Path project) throws Exception {
        Element profile = new SAXReader().read(project.resolve("pom.xml").toFile()).getRootElement()
                .element("profiles").element("profile");
        assertEquals("deployment", profile.elementText("id"));
        return profile.element("dependencies").elements("dependency").stream()
                .map(d -> d.elementText("groupId") + ":" + d.elementText("artifactId") + ":"
                        + d.elementText("version") + ":" + d.elementText("scope"))
                .collect(Collectors.toList());
    }

    @Test
    void usage() {
        assertEquals(0, run("-h"));
        assertTrue(out.contains("-p, --projectDir=<projectDir>"), out);
        assertTrue(out.contains("--moduleZip=<moduleZip>"), out);

        // With no arguments picocli rejects the command line with its usage-error code 2.
        assertEquals(2, run());
    }

    @Test
    void listsRuntimeDependenciesIntoProfile() throws Exception {
        Path project = sampleProject();

        assertEquals(0, run("-p", project.toString(), "-i", "info.picocli"));
        // "commons-io" sets the first two columns to 10 characters, so "Group" gets 5 spaces of
        // padding. The empty Skipped cell leaves "| " before the line break.
        assertTrue(out.contains("Group      | Artifact   | Skipped\n"
                + "commons-io | commons-io | \n"
                + "org.dom4j  | dom4j      | \n"), out);
        // With -i info.picocli, picocli is absent from both the table and the profile.
        assertFalse(out.contains("picocli"), out);
        assertEquals(Arrays.asList("commons-io:commons-io:2.22.0:provided", "org.dom4j:dom4j:2.2.0:provided"),
                profileDependencies(project));

        // A second run replaces the profile's dependencies.
        assertEquals(0, run("-p", project.toString()));
        // Without -i the profile holds all three runtime dependencies, in groupId order.
        assertEquals(Arrays.asList("commons-io:commons-io:2.22.0:provided",
                        "info.picocli:picocli:4.7.7:provided", "org.dom4j:dom4j:2.2.0:provided"),
                profileDependencies(project));
        // The rewrite leaves a test-scoped dependency in the file.
        assertTrue(new String(Files.readAllBytes(project.resolve("pom.xml")), StandardCharsets.UTF_8)
                .contains("<scope>test</scope>"));
    }

    /** The jar that the build itself resolved for picocli, the one the module must hold. */
    private static byte[] picocliJar() throws Exception {
        // The location of the jar on the test class path that CommandLine was loaded from.
        return Files.readAllBytes(Paths.get(CommandLine.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    }

    @Test
    void moduleDirHoldsJarsAndUpdateScript() throws Exception {
        Path project = sampleProject();
        Path moduleDir = Files.createDirectory(tmp.resolve("module"));
        // This file must be gone after the run, because the expected listing below contains only
        // the new files.
        Files.write(moduleDir.resolve("stale.jar"), new byte[]{1});

        assertEquals(0, run("-p", project.toString(), "-m", "org.example.deps", "-d", "javax.api",
                "--excludeGroups", "commons-io", "--moduleDir", moduleDir.toString(),
                "--wildflyDir", "/opt/wildfly", "--wildflyUser", "admin", "--wildflyPassword", "secret"));

        // An excluded group still appears in the table, marked as skipped.
        assertTrue(out.contains("commons-io   | commons-io | <-- skipped\n"
                + "info.picocli | picocli    | \n"), out);
        // The profile still lists all three dependencies, so the exclusion only affects what goes
        // into the module.
        assertEquals(3, profileDependencies(project).size());
        try (Stream<Path> files = Files.list(moduleDir)) {
            assertEquals(Arrays.asList("dom4j-2.2.0.jar", "picocli-4.7.7.jar", "update-module.sh"),
                    files.map(file -> file.getFileName().toString()).sorted().collect(Collectors.toList()));
        }
        assertArrayEquals(picocliJar(), Files.readAllBytes(moduleDir.resolve("picocli-4.7.7.jar")));

        String cli = "$JBOSS_HOME/bin/jboss-cli.sh --connect --echo-command --user=admin --password=secret";
        // The script exports the WildFly directory, removes the module, adds it with picocli
        // before dom4j and the -d dependencies, then reloads. No newline follows the last command.
        assertEquals("#!/bin/sh\n\nexport JBOSS_HOME=/opt/wildfly\n\n"
                        + cli + " --command='module remove --name=org.example.deps'\n"
                        + cli + " --command='module add    --name=org.example.deps"
                        + " --resources=picocli-4.7.7.jar:dom4j-2.2.0.jar --dependencies=javax.api'\n"
                        + cli + " --command='reload'",
                new String(Files.readAllBytes(moduleDir.resolve("update-module.sh")), StandardCharsets.ISO_8859_1));
    }

    @Test
    void moduleZipHoldsJarsAndModuleXml() throws Exception {
        Path project = sampleProject();
        Path moduleZip = tmp.resolve("module.zip");
        // A one-byte file that is not a zip; reading entries below succeeds only if the run
        // replaced it.
        Files.write(moduleZip, new byte[]{1});

        assertEquals(0, run("-p", project.toString(), "-m", "org.example.deps", "-d", "javax.api,org.slf4j",
                "--excludeGroups", "commons-io", "--moduleZip", moduleZip.toString()));

        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(moduleZip))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // toByteArray reads to the end of the current entry only, so each entry gets its
                // own bytes.
                entries.put(entry.getName(), IOUtils.toByteArray(zip));
            }
        }
        // The module name with dots turned into slashes, then the main slot.
        String prefix = "org/example/deps/main/";
        assertEquals(Arrays.asList(prefix + "dom4j-2.2.0.jar", prefix + "module.xml", prefix + "picocli-4.7.7.jar"),
                entries.keySet().stream().sorted().collect(Collectors.toList()));
        assertArrayEquals(picocliJar(), entries.get(prefix + "picocli-4.7.7.jar"));

        Element module = DocumentHelper.parseText(new String(entries.get(prefix + "module.xml"), StandardCharsets.UTF_8))
                .getRootElement();
        assertEquals("urn:jboss:module:1.1", module.getNamespaceURI());
        assertEquals("org.example.deps", module.attributeValue("name"));
        assertEquals(Arrays.asList("picocli-4.7.7.jar", "dom4j-2.2.0.jar"),
                module.element("resources").elements("resource-root").stream()
                        .map(root -> root.attributeValue("path")).collect(Collectors.toList()));
        // The comma-separated -d value becomes one module element per name, in the given order.
        assertEquals(Arrays.asList("javax.api", "org.slf4j"),
                module.element("dependencies").elements("module").stream()
                        .map(dependency -> dependency.attributeValue("name")).collect(Collectors.toList()));
    }
}
