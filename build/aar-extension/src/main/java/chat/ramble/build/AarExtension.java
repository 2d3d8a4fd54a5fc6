/*
 * Rewrites each read project's in-memory dependency list in place of a normal dependency step.
 * afterProjectsRead runs addAars for each project. addAars resolves each aar artifact through the
 * injected repositorySystem and unpacks it with unzip and fixResources only when no earlier run
 * left an AndroidManifest.xml. It then swaps the aar entry for system-scope jar entries.
 * repositorySystem must be set before afterProjectsRead runs, and aars.txt is rewritten on every
 * run.
 */
package chat.ramble.build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.MavenExecutionException;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Dependency;
import org.apache.maven.project.MavenProject;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.resolution.ArtifactRequest;

/**
 * After the project is read, resolves each dependency of type aar, unpacks it under
 * target/aar/group_artifact_version/, and puts its classes.jar and libs/*.jar on the class path as
 * system-scope dependencies. target/aar/aars.txt lists each AAR's folder and package for aapt.
 */
public class AarExtension extends AbstractMavenLifecycleParticipant {
    /**
     * Captures the manifest's package value, so package="com.example.lib" yields com.example.lib.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Matches a self-closing id tag, which fixResources rewrites from <id name="x"/> to <item
     * type="id" name="x"/>.
     */
    private static final Pattern ID_TAG = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
    /**
     * Matches only the self-closing lStar declaration, which fixResources deletes outright.
     */
    private static final Pattern LSTAR = Pattern.compile("<attr name=\"android:lStar\"\\s*/>");

    /** Set by Plexus, which META-INF/plexus/components.xml tells to. */
    private RepositorySystem repositorySystem;

    @Override
    public void afterProjectsRead(MavenSession session) throws MavenExecutionException {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The system loader stays in place for every project, and the finally block restores the
        // caller's loader even after a failure.
        thread.setContextClassLoader(ClassLoader.getSystemClassLoader());
        try {
            for (MavenProject project : session.getProjects()) {
                addAars(session, project);
            }
        } catch (Exception e) {
            // The first failure in any project stops the remaining projects and surfaces with its
            // cause attached.
            throw new MavenExecutionException("AAR unpacking failed: " + e.getMessage(), e);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private void addAars(MavenSession session, MavenProject project) throws Exception {
        File root = new File(project.getBuild().getDirectory(), "aar");
        List<String> listing = new ArrayList<>();
        List<Dependency> dependencies = project.getModel().getDependencies();
        // The loop walks a copy because it removes and adds entries in the live model list while
        // iterating.
        for (Dependency dependency : new ArrayList<>(dependencies)) {
            if (!"aar".equals(dependency.getType())) {
                continue;
            }
            ArtifactRequest request = new ArtifactRequest(
                    new DefaultArtifact(dependency.getGroupId(), dependency.getArtifactId(), "aar", dependency.getVersion()),
                    project.getRemoteProjectRepositories(), null);
            File aar = repositorySystem.resolveArtifact(session.getRepositorySession(), request).getArtifact().getFile();
            // For example, com.example:lib:1.2 unpacks into target/aar/com.example_lib_1.2.
            String name = dependency.getGroupId() + "_" + dependency.getArtifactId() + "_" + dependency.getVersion();
            File dir = new File(root, name);
            // A present manifest marks a finished unpack, so fixResources runs only on freshly
            // unzipped files.
            if (!new File(dir, "AndroidManifest.xml").exists()) {
                unzip(aar, dir);
                fixResources(new File(dir, "res").toPath());
            }
            dependencies.remove(dependency);
            List<File> jars = new ArrayList<>();
            // classes.jar is listed without a check and is skipped below if the AAR lacks it.
            jars.add(new File(dir, "classes.jar"));
            File[] libs = new File(dir, "libs").listFiles((d, n) -> n.endsWith(".jar"));
            if (libs != null) {
                jars.addAll(List.of(libs));
            }
            for (File jar : jars) {
                if (!jar.exists()) {
                    continue;
                }
                Dependency system = new Dependency();
                system.setGroupId(dependency.getGroupId());
                // The jar name is appended so each jar becomes a distinct dependency: classes.jar
                // gives lib-classes and libs/foo.jar gives lib-foo.
                system.setArtifactId(dependency.getArtifactId() + "-" + jar.getName().replace(".jar", ""));
                system.setVersion(dependency.getVersion());
                system.setScope("system");
                system.setSystemPath(jar.getAbsolutePath());
                dependencies.add(system);
            }
            // The manifest is read even when unzipping was skipped, and an AAR without
            // AndroidManifest.xml makes this read throw.
            String manifest = new String(Files.readAllBytes(new File(dir, "AndroidManifest.xml").toPath()), StandardCharsets.UTF_8);
            Matcher matcher = PACKAGE.matcher(manifest);
            // Only the first package attribute counts, and a manifest without one adds no listing
            // line.
            if (matcher.find()) {
                listing.add(dir.getAbsolutePath() + " " + matcher.group(1));
            }
        }
        // The folder is created here so projects with no aar dependencies still get an empty
        // aars.txt.
        root.mkdirs();
        Files.write(new File(root, "aars.txt").toPath(), listing, StandardCharsets.UTF_8);
    }

    private static void unzip(File aar, File dir) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                Path target = dir.toPath().resolve(entry.getName()).normalize();
                // Entries whose normalized path leaves dir, such as ../x, are skipped rather than
                // written outside it.
                if (!target.startsWith(dir.toPath())) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parent folders are made for each file because a zip need not list its
                    // directory entries first.
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /** Debian's aapt rejects bare id tags and the API 31 attribute android:lStar. */
    private static void fixResources(Path res) throws IOException {
        if (!Files.isDirectory(res)) {
            return;
        }
        try (Stream<Path> files = Files.walk(res)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".xml"))::iterator) {
                // Only XML directly inside a values folder (values, values-v21 and so on) is
                // edited, so layouts and drawables are untouched.
                if (!file.getParent().getFileName().toString().startsWith("values")) {
                    continue;
                }
                String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                // Ids are rewritten first, then lStar is removed, and the file is written back
                // only if either step changed the text.
                String fixed = LSTAR.matcher(ID_TAG.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>")).replaceAll("");
                if (!fixed.equals(text)) {
                    Files.write(file, fixed.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }
}
