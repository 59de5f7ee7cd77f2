/*
 * Runs Maven's dependency listing for a project, turns each resolved runtime jar into a
 * Dependency, and sends the sorted list through up to three stages. The stages rewrite a profile
 * in pom.xml with provided-scope entries, copy the jars into a module directory with an install
 * script, and pack the jars with a module.xml into a Wildfly module zip. Each stage adds a lazy
 * peek to one shared stream and pushes a finishing action onto one shared stack. Nothing is
 * written until call() consumes the stream, and then the finishing actions run in the order they
 * were pushed.
 */
package ru.calleno.platform.buildtools.dexter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.DefaultNamespace;
import org.xml.sax.SAXException;

import picocli.CommandLine;

@CommandLine.Command(name = "dexter",
        sortOptions = false,
        showDefaultValues = true,
        header = "Анализирует зависимости, необходимые проекту, и экстернализирует их в виде модуля для Wildfly.")
public class DependencyExternalizer implements Callable<Integer> {

    @CommandLine.Option(names = {"-m", "--module"}, showDefaultValue = CommandLine.Help.Visibility.ALWAYS,
            description = "Имя создаваемого модуля.")
    private String moduleName = "ru.calleno.platform.platform-dependencies";

    @CommandLine.Option(names = {"-p", "--projectDir"}, required = true,
            description = "Путь к директории проекта, зависимости которого требуется экстернализировать.")
    private File projectDir;

    @CommandLine.Option(names = "--profile", showDefaultValue = CommandLine.Help.Visibility.ALWAYS,
            description = "Имя профиля в pom.xml, в котором утилита создаст (или обновит) секцию с экстернализируемыми зависимостями, и укажет для них 'scope=provided'. "
                    + "Данный профиль необходимо будет подключать при сборке приложения, "
                    + "это исключит помещение артефактов экстернализированных зависимостей в war-архив.")
    private String profileName = "deployment";

    @CommandLine.Option(names = {"-i", "--internalGroups"},
            description = "Перечисленные через запятую названия групп зависимостей, являющихся внутренними. " +
                    "Это те зависимости, которые не должны экстернализироваться. Если значение параметра не задано, будут экстернализированы все зависимости.")
    private String internalGroups;

    @CommandLine.Option(names = {"-d", "--dependencies"},
            description = "Перечисленные через запятую названия модулей, которые должны быть указаны в качестве зависимостей в создаваемом модуле.")
    private String moduleDependencies;

    @CommandLine.Option(names = "--excludeGroups",
            description = "Перечисленные через запятую названия групп, артефакты которых должны быть исключены из состава ресурсов, " +
                    "включаемых в создаваемый модуль (но не из профиля для деплоя).")
    private String excludeGroups;

    @CommandLine.Option(names = "--moduleDir",
            description = "Путь к директории, в которую будут скопированы все артефакты экстернализированных зависимостей. " +
                    "Также в этой папке будет сгенерирован скрипт для установки модуля в Wildfly. " +
                    "Если значение параметра не задано, директория сформирована не будет.")
    private File moduleDir;

    @CommandLine.Option(names = "--moduleZip",
            description = "Путь к zip-файлу, в который будут запакованы все артефакты экстернализированных зависимостей, а также будет сгенерирован файл module.xml. " +
                    "Содержимое файла будет таким, что его достаточно будет распаковать в папке 'modules' сервера приложений для установки. " +
                    "Такой вариант установки модуля не требует, чтобы сервер приложений был запущен. " +
                    "Если значение параметра не задано, zip-файл сформирован не будет.")
    private File moduleZip;

    @CommandLine.Option(names = "--wildflyDir",
            description = "Путь к каталогу, в котором находится сервер приложений Wildfly. " +
                    "Если этот параметр задан, его значение будет учтено при создании скрипта для установки модуля. " +
                    "В противном случае скрипт будет полагаться на существование переменной окружения 'JBOSS_HOME'.")
    private File wildflyDir;

    @CommandLine.Option(names = "--wildflyUser",
            description = "Имя пользователя для подключения к CLI-интерфейсу администрирования Wildfly. Используется в генерируемом скрипте обновления модуля при использовании опции wildflyDir.")
    private String wildflyUser = "wildfly";

    @CommandLine.Option(names = "--wildflyPassword",
            description = "Пароль пользователя для подключения к CLI-интерфейсу администрирования Wildfly. Используется в генерируемом скрипте обновления модуля при использовании опции wildflyDir.")
    private String wildflyPassword = "wildfly";

    @CommandLine.Option(names = {"-h", "--help"}, usageHelp = true, description = "Вывод справочной информации.")
    private boolean showUsage;

    /**
     * Returns a lazy, sorted stream; the plugin has written the whole list to depFile before the
     * lines are read.
     */
    private Stream<Dependency> dependencyStream() throws IOException, InterruptedException {
        System.out.println("Executing Maven to get dependency list...\n");

        // The plugin's output goes to this file instead of stdout, so the console log does not mix
        // with the parsed lines; the file is removed when the JVM exits.
        File depFile = File.createTempFile("dependencies_", ".txt");
        depFile.deleteOnExit();

        List<String> command = new ArrayList<>();
        command.add("mvn.cmd");
        command.add("org.apache.maven.plugins:maven-dependency-plugin:3.1.1:list");
        command.add("-DincludeScope=runtime");
        if (internalGroups != null && !internalGroups.trim().isEmpty()) {
            command.add("-DexcludeGroupIds="+internalGroups.trim());
        }
        command.add("-DoutputFile="+depFile.getAbsolutePath());
        command.add("-DincludeTypes=jar");
        // Absolute artifact paths give the sixth field of each line, which becomes
        // Dependency.m2File once the plugin's " -- module NAME" suffix is cut off.
        command.add("-DoutputAbsoluteArtifactFilename=true");

        Process process = new ProcessBuilder(command)
                .directory(projectDir)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .start();
        // Blocks until Maven finishes, so depFile is complete before readLines runs.
        process.waitFor();

        if (process.exitValue() != 0) {
            System.out.println("MVN execution failed!");
            // Ends the JVM directly with status 1, so no stage runs and nothing is written.
            System.exit(1);
        }

        return FileUtils.readLines(depFile, StandardCharsets.UTF_8).stream()
                // Maven's ANSI colour codes and the " -- module NAME" suffix follow the jar's path.
                .map(str -> str.replaceAll("\u001B\\[[;\\d]*m", "").replaceFirst(" -- module .*$", ""))
                .map(str -> str.split(":(?!\\\\)"))
                .filter(frags -> frags.length == 6)
                .map(frags -> new Dependency(
                        frags[0].trim(),
                        frags[1],
                        /*frags[2] is 'jar' */
                        frags[3],
                        /*frags[4] is the scope */
                        frags[5]))
                .sorted();
    }

    /**
     * Reads pom.xml immediately, but adds dependency elements only as the returned stream is
     * consumed, and saves the file only when the pushed finish action runs.
     */
    private Stream<Dependency> pomProcessing(Stream<Dependency> depStream, Stack<Runnable> finish) throws DocumentException {
        File pomFile = new File(projectDir, "pom.xml");
        SAXReader reader = new SAXReader();
        // external entities are not resolved while reading pom.xml
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        Document document = reader.read(pomFile);

        // A missing profiles section is created under the project root, so the later lookups
        // always have a parent to work with.
        Element profilesElement = Optional.ofNullable(document.getRootElement().element("profiles"))
                .orElseGet(() -> document.getRootElement().addElement("profiles"));

        // Matches the first profile whose id text equals profileName; if none matches, a new
        // profile with that id is appended.
        Element profileElement = profilesElement.elements("profile").stream()
                .filter(profile -> profileName.equals(profile.elementText("id")))
                .findFirst()
                .orElseGet(() -> {
                    Element element = profilesElement.addElement("profile");
                    element.addElement("id").setText(profileName);
                    return element;
                });

        Element dependenciesElement = Optional.ofNullable(profileElement.element("dependencies"))
                .map(dependencies -> {
                    // Only dependency children are removed, so other content in an existing
                    // dependencies section of the profile is kept while its dependency list is
                    // rebuilt from scratch each run.
                    dependencies.elements("dependency").forEach(dependencies::remove);
                    return dependencies;
                }).orElseGet(() -> profileElement.addElement("dependencies"));

        depStream = depStream
                .peek(dependency -> {
                    Element dependencyElement = dependenciesElement.addElement("dependency");
                    dependencyElement.addElement("groupId").setText(dependency.groupId);
                    dependencyElement.addElement("artifactId").setText(dependency.artifactId);
                    dependencyElement.addElement("version").setText(dependency.version);
                    dependencyElement.addElement("scope").setText("provided");
                });

        // Saving is deferred so the document already holds every dependency added by the peek
        // above; the XMLWriter uses its default format, not pretty printing.
        finish.push(() -> {
            System.out.println("Фиксация изменений в pom.mxl");
            try (FileOutputStream fos = new FileOutputStream(pomFile)) {
                XMLWriter writer = new XMLWriter(fos);
                writer.write(document);
                writer.flush();
            } catch (IOException e) {
                // Checked I/O errors are wrapped because Runnable.run cannot throw them; they are
                // not caught by call()'s catch clause.
                throw new RuntimeException(e);
            }
        });

        return depStream;
    }

    private Stream<Dependency> moduleDirProcessing(Stream<Dependency> depStream,
                                                   Stack<Runnable> finish,
                                                   Set<String> excludeSet) throws IOException {
        // The commands rely on JBOSS_HOME, which the script exports only when wildflyDir is given
        // and otherwise expects from the environment.
        String commandPrefix = "$JBOSS_HOME/bin/jboss-cli.sh --connect --echo-command --user=" + wildflyUser + " --password=" + wildflyPassword;

        if (moduleDir.exists()) {
            // Any earlier module directory is deleted recursively so jars from a previous run
            // cannot remain.
            FileUtils.deleteDirectory(moduleDir);
        }

        // mkdir creates only the last path element, so the parent of moduleDir must already exist.
        if (!moduleDir.mkdir()) {
            throw new RuntimeException("Не удалось создать каталог для модуля!\n    " + moduleDir);
        }

        //build the script to update the module
        StringBuilder moduleScript = new StringBuilder("#!/bin/sh\n\n");
        if (wildflyDir != null) {
            moduleScript.append("export JBOSS_HOME=").append(wildflyDir.getPath()).append("\n\n");
        }
        moduleScript
                .append(commandPrefix).append(" --command='module remove --name=").append(moduleName).append("'\n")
                .append(commandPrefix).append(" --command='module add    --name=").append(moduleName).append(" --resources=");

        depStream = depStream
                .peek(dependency -> {
                    // Skipped groups get neither a copied jar nor a resource name in the script.
                    if (!excludeSet.contains(dependency.groupId)) {
                        try {
                            FileUtils.copyFile(dependency.m2File, new File(moduleDir, dependency.m2File.getName()));
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        // Each name is followed by a colon, e.g. "a.jar:b.jar:", and the finish
                        // action drops the last one.
                        moduleScript.append(dependency.m2File.getName()).append(":");
                    }
                });

        finish.push(() -> {
            System.out.println("Фиксация изменений в директории модуля");
            try {
                // When no jar was copied, the last character is '=' rather than ':', so nothing is
                // removed and the script ends up with an empty --resources= value.
                if (moduleScript.charAt(moduleScript.length()-1) == ':') {
                    moduleScript.deleteCharAt(moduleScript.length()-1);
                }
                if (moduleDependencies != null && !moduleDependencies.trim().isEmpty()) {
                    // Whitespace around commas is removed, so " a , b " becomes "a,b".
                    moduleScript.append(" --dependencies=").append(moduleDependencies.trim().replaceAll("\\s*,\\s*", ","));
                }
                moduleScript.append("'\n")
                        .append(commandPrefix).append(" --command='reload'");

                // The script is written last, after the stream has appended every resource name.
                FileUtils.writeStringToFile(new File(moduleDir, "update-module.sh"),
                        moduleScript.toString(),
                        StandardCharsets.ISO_8859_1);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });

        return depStream;
    }

    private Stream<Dependency> moduleZipProcessing(Stream<Dependency> depStream,
                                                   Stack<Runnable> finish,
                                                   Set<String> excludeSet) throws FileNotFoundException {
        // An old zip is removed first; if deletion fails, the run stops before the stream is
        // consumed.
        if (moduleZip.exists()) {
            if (!moduleZip.delete()) {
                throw new RuntimeException("Не удалось удалить старый файл " + moduleZip);
            } else{
                System.out.println("Удаление старого файла " + moduleZip);
            }
        }

        // The stream is opened now and stays open across the whole stream iteration; only the
        // finish action below closes it, so the zip is incomplete until that action runs.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(moduleZip));

        // For example, "ru.calleno.platform.platform-dependencies" becomes
        // "ru/calleno/platform/platform-dependencies/main/", which is the modules/ layout Wildfly
        // expects.
        final String entryPrefix = moduleName.replace('.', '/') + "/main/";

        // The root module element carries the default namespace urn:jboss:module:1.1, which
        // Wildfly reads from module.xml.
        Document document = DocumentHelper.createDocument(DocumentHelper.createElement(
                new QName("module", new DefaultNamespace(null, "urn:jboss:module:1.1"))));

        Element moduleElement = document.getRootElement();
        moduleElement.addAttribute("name", moduleName);

        Element resourcesElement = moduleElement.addElement("resources");

        depStream = depStream
                .peek(dependency -> {
                    if (!excludeSet.contains(dependency.groupId)) {
                        try {
                            // Each jar is stored flat under entryPrefix, so the resource-root path
                            // added below, the bare file name, resolves relative to module.xml in
                            // the same directory.
                            zos.putNextEntry(new ZipEntry(entryPrefix + dependency.m2File.getName()));
                            zos.write(
                                    FileUtils.readFileToByteArray(dependency.m2File));
                            zos.closeEntry();

                            resourcesElement.addElement("resource-root")
                                    .addAttribute("path", dependency.m2File.getName());
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });

        finish.push(() -> {
            System.out.println("Фиксация изменений в zip-файле модуля");
            try {
                //Если указаны зависимости создаваемого модуля,
                //то добавляем их в module.xml.
                if (moduleDependencies!=null && !moduleDependencies.trim().isEmpty()) {
                    // The dependencies element is added after all resource elements, so in
                    // module.xml it follows resources.
                    Element dependenciesElement = moduleElement.addElement("dependencies");
                    // Names are split on commas, and the spaces around each comma are dropped.
                    Stream.of(moduleDependencies.trim().split("\\s*,\\s*"))
                            .forEach(dependency ->
                                    dependenciesElement.addElement("module").addAttribute("name", dependency));
                }

                //записываем файл module.xml в zip
                zos.putNextEntry(new ZipEntry(entryPrefix + "module.xml"));
                // Unlike the pom, module.xml is pretty-printed.
                XMLWriter writer = new XMLWriter(zos, OutputFormat.createPrettyPrint());
                writer.write(document);
                writer.flush();
                zos.closeEntry();

                // Closing writes the zip's central directory; before this point the file cannot be
                // read as an archive.
                zos.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });

        return depStream;
    }

    @Override
    public Integer call() throws Exception {
        try {
            System.out.println("\n--- DEXTER Будет работать ------");

            // Null excludeGroups gives an empty set; " a, b " gives {"a", "b"}.
            Set<String> excludeSet = Optional.ofNullable(excludeGroups).map(String::trim)
                    .map(str -> Stream.of(str.split("\\s*,\\s*"))).orElseGet(Stream::empty)
                    .collect(Collectors.toSet());

            // Stack.forEach walks from bottom to top, so the finish actions run in push order:
            // pom, then directory, then zip.
            final Stack<Runnable> finish = new Stack<>();

            Stream<Dependency> depStream = dependencyStream();
            // Each stage only wraps the stream, so the order of these calls is the order in which
            // each dependency passes through the stages.
            depStream = pomProcessing(depStream, finish);
            if (moduleDir != null) {
                depStream = moduleDirProcessing(depStream, finish, excludeSet);
            }
            if (moduleZip != null) {
                depStream = moduleZipProcessing(depStream, finish, excludeSet);
            }

            ConsoleTable ct = new ConsoleTable();
            ct.setHeaders(new String[]{"Group", "Artifact", "Skipped"});
            // This is the only terminal operation on the stream, so it is what triggers Maven
            // output parsing, the pom edits, jar copying and zip writing; a RuntimeException from
            // any peek stops it before any finish action runs.
            depStream.forEach(dependency -> {
                ct.addValue(dependency.groupId);
                ct.addValue(dependency.artifactId);
                ct.addValue(excludeSet.contains(dependency.groupId) ? "<-- skipped" : null);
            });
            System.out.println();
            System.out.println(ct);

            // Runs only after every dependency has passed all stages, so the pom, the script and
            // module.xml see the complete list.
            finish.forEach(Runnable::run);

            System.out.println("\n--- DEXTER Закончил ------");
            return 0;
        } catch (IOException | InterruptedException | DocumentException e) {
            // Only these checked exceptions are wrapped; RuntimeExceptions raised inside the
            // stream or the finish actions pass through unwrapped.
            throw new Exception(e);
        }

    }

    public static void main(String... args) {
        // picocli parses the options into the fields, then calls call(); its return value, or an
        // error code on failure, becomes the exit code.
        int exitCode = new CommandLine(new DependencyExternalizer()).execute(args);
        //execute() only returns the exit code
        System.exit(exitCode);
    }


    /**
     * Holds one resolved artifact; m2File is its absolute path in the local repository as reported
     * by the dependency plugin.
     */
    public static class Dependency implements Comparable<Dependency> {

        public final String groupId;
        public final String artifactId;
        public final String version;
        public final File m2File;

        public Dependency(String groupId, String artifactId, String version, String m2File) {
            this.groupId = groupId;
            this.artifactId = artifactId;
            this.version = version;
            this.m2File = new File(m2File);
        }

        @Override
        public int compareTo(Dependency o) {
            int result = groupId.compareTo(o.groupId);
            if (result != 0) {
                return result;
            }
            return artifactId.compareTo(o.artifactId);
        }
    }
}
