package ru.calleno.platform.buildtools.dexter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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

    @TempDir
    Path tmp;

    private String out;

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

    private Path sampleProject() throws Exception {
        Path project = Files.createDirectory(tmp.resolve("project"));
        Files.copy(getClass().getResourceAsStream("/sample/pom.xml"), project.resolve("pom.xml"));
        return project;
    }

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

        assertEquals(2, run());
    }

    @Test
    void listsRuntimeDependenciesIntoProfile() throws Exception {
        Path project = sampleProject();

        assertEquals(0, run("-p", project.toString(), "-i", "info.picocli"));
        assertTrue(out.contains("Group      | Artifact   | Skipped\n"
                + "commons-io | commons-io | \n"
                + "org.dom4j  | dom4j      | \n"), out);
        assertFalse(out.contains("picocli"), out);
        assertEquals(Arrays.asList("commons-io:commons-io:2.22.0:provided", "org.dom4j:dom4j:2.2.0:provided"),
                profileDependencies(project));

        // A second run replaces the profile's dependencies.
        assertEquals(0, run("-p", project.toString()));
        assertEquals(Arrays.asList("commons-io:commons-io:2.22.0:provided",
                        "info.picocli:picocli:4.7.7:provided", "org.dom4j:dom4j:2.2.0:provided"),
                profileDependencies(project));
        assertTrue(new String(Files.readAllBytes(project.resolve("pom.xml")), StandardCharsets.UTF_8)
                .contains("<scope>test</scope>"));
    }
}
