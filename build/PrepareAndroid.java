/*
 * Prepares the Android side of a Maven build in one pass. main unpacks the app's and the tests'
 * AARs under target, copies their classes (jetified where listed) into the two output folders,
 * runs aapt over the app's and the AARs' resources, copies only the changed generated sources into
 * generated-sources/r, and writes the properties file the tests read. unpackAars, putClasses and
 * unzip share no state except the target folder on disk. Per-AAR folders and a stamp file let a
 * repeat run skip work already done, and deleting target makes everything run again.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step that maven-antrun-plugin runs before javac: jetifies the AARs built on the old
 * support library, puts the classes of every unpacked AAR on the class path (the output folder),
 * makes R with Debian's aapt and tells Robolectric where the app's resources are.
 *
 * Arguments: the project folder, framework-res.apk, the folder of the app's AARs, the folder of the
 * tests' AARs, the AARs to jetify (comma-separated), the package of the app's R and the packages
 * whose R is committed.
 */
public class PrepareAndroid {

    /**
     * Finds the first package attribute in an AAR's manifest; group 1 holds the bare name, so
     * package="a.b" gives a.b.
     */
    private static final Pattern MANIFEST_PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        // Arguments are positional and all seven are read, so fewer makes this throw
        // ArrayIndexOutOfBoundsException. The project path is made absolute so that every path
        // built from it, including those written to the properties file at the end, is absolute.
        Path project = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        // Compared with unpacked folder names, which are the AAR file names without .aar; for
        // example lib-1.0.aar is matched by lib-1.0.
        Set<String> jetify = new TreeSet<>(Arrays.asList(args[4].split(",")));
        String rPackage = args[5];
        // Packages listed here are left out of aapt's --extra-packages below, so this run
        // generates no sources for them.
        Set<String> committedR = new TreeSet<>(Arrays.asList(args[6].split(",")));
        Path target = project.resolve("target");
        // Both calls return folders sorted by AAR file name, which keeps the order of the -S
        // options below, and of class copying, the same from run to run.
        List<Path> aarDirs = unpackAars(Paths.get(args[2]), target.resolve("aar"));
        List<Path> testAarDirs = unpackAars(Paths.get(args[3]), target.resolve("test-aar"));

        // Classes are copied only when the stamp is missing; an AAR added later is unpacked, but
        // its classes are not copied until the stamp is deleted.
        Path stamp = target.resolve("aar-classes.stamp");
        if (!Files.exists(stamp)) {
            putClasses(aarDirs, jetify, target.resolve("classes"));
            putClasses(testAarDirs, jetify, target.resolve("test-classes"));
            // Written only after both copies succeed, so an exception during copying leaves no
            // stamp and the next run copies again.
            Files.writeString(stamp, "");
        }


        // The app's own manifest, framework-res.apk and res folder come first; the AARs' res
        // folders, assets and output options are appended below.
        List<String> command = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes,
                "-S", project.resolve("src/main/res").toString()));
        Set<String> extraPackages = new TreeSet<>();
        for (Path aar : aarDirs) {
            Path res = aar.resolve("res");
            // A missing or empty res folder adds no -S option.
            if (Files.isDirectory(res) && !isEmpty(res)) {
                command.add("-S");
                command.add(res.toString());
            }
            Path rTxt = aar.resolve("R.txt");
            // Only AARs with a non-empty R.txt get sources for their package. The package comes
            // from the AAR's manifest, and one that cannot be found or is listed as committed is
            // skipped; the sorted set adds a package shared by two AARs once.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher matcher = MANIFEST_PACKAGE.matcher(Files.readString(aar.resolve("AndroidManifest.xml")));
                if (matcher.find() && !committedR.contains(matcher.group(1))) {
                    extraPackages.add(matcher.group(1));
                }
            }
        }
        Path assets = project.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            command.add("-A");
            command.add(assets.toString());
        }
        Path rOut = target.resolve("aapt-r");
        Path apk = target.resolve("resources.ap_");
        // Old output is removed first so sources from a package no longer requested do not stay in
        // aapt-r and get copied on below.
        deleteTree(rOut);
        Files.createDirectories(rOut);
        // The extra packages are joined with colons, so {a.b, c.d} becomes a.b:c.d.
        command.addAll(Arrays.asList("-J", rOut.toString(), "-F", apk.toString(),
                "--custom-package", rPackage, "--extra-packages", String.join(":", extraPackages)));
        // inheritIO sends aapt's output to this build's console and waitFor blocks until it exits;
        // any non-zero exit code stops the build with an exception.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // R sources are only rewritten when they change, so javac is not made to rebuild for nothing.
        Path rSources = target.resolve("generated-sources/r");
        try (Stream<Path> walk = Files.walk(rOut)) {
            for (Path r : walk.filter(Files::isRegularFile).toList()) {
                Path dest = rSources.resolve(rOut.relativize(r).toString());
                // Files.mismatch returns -1 only when both files hold the same bytes, so a file is
                // copied only when it is new or changed, and an unchanged one keeps its timestamp.
                if (!Files.exists(dest) || Files.mismatch(r, dest) != -1) {
                    Files.createDirectories(dest.getParent());
                    Files.copy(r, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }

        // Robolectric reads the app's resources through the file the Android Gradle plugin writes.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The assets path is written whether or not that folder exists, while aapt above was given
        // it only when it does.
        Files.writeString(config, "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_custom_package=" + rPackage + "\n");
    }

    /** Unpacks each AAR of the folder into a folder of its own name, once. */
    private static List<Path> unpackAars(Path aarFiles, Path into) throws IOException {
        // Takes every entry whose name ends in .aar, sorted so the order is stable; a folder that
        // already exists is reused without being compared with its AAR.
        List<Path> dirs = new ArrayList<>();
        try (Stream<Path> list = Files.list(aarFiles)) {
            for (Path aar : list.filter(p -> p.toString().endsWith(".aar")).sorted().toList()) {
                // For example lib-1.0.aar unpacks into into/lib-1.0; the $ anchor strips only the
                // final .aar.
                Path dir = into.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
                if (!Files.exists(dir)) {
                    unzip(aar, dir);
                }
                dirs.add(dir);
            }
        }
        return dirs;
    }

    /** Puts the classes of the AARs (jetified where asked) and of their libs/ into the folder. */
    private static void putClasses(List<Path> aarDirs, Set<String> jetify, Path classes) throws IOException {
        for (Path aar : aarDirs) {
            Path jar = aar.resolve("classes.jar");
            // Matched by unpacked folder name, so the jetify list names AARs without their .aar
            // suffix.
            if (jetify.contains(aar.getFileName().toString())) {
                Path jetified = aar.resolve("classes-jetified.jar");
                // Jetifier's default config is loaded for each listed AAR; the boolean flags are
                // passed through unchanged, and the output goes beside the input as
                // classes-jetified.jar.
                Processor processor = Processor.Companion.createProcessor3(
                        ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, true, null);
                // From here on jar points at the jetified copy, so only that one is unpacked into
                // the class folder.
                processor.transform2(Set.of(new FileMapping(jar.toFile(), jetified.toFile())), true, false);
                jar = jetified;
            }
            // An AAR without classes.jar still contributes the jars in its libs folder.
            if (Files.exists(jar)) {
                // Entries overwrite files of the same name already there, so on a clash the AAR
                // later in sorted order wins.
                unzip(jar, classes);
            }
            Path libs = aar.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (Stream<Path> list = Files.list(libs)) {
                    for (Path lib : list.filter(p -> p.toString().endsWith(".jar")).toList()) {
                        unzip(lib, classes);
                    }
                }
            }
        }
    }

    private static boolean isEmpty(Path dir) throws IOException {
        try (Stream<Path> list = Files.list(dir)) {
            // True only when the folder has no entries at all.
            return list.findAny().isEmpty();
        }
    }

    private static void unzip(Path jar, Path into) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // After normalizing, entries that resolve outside into are skipped, as are
                // directories and META-INF/MANIFEST.MF, so no jar's manifest lands in the shared
                // folder. Parent folders are made as each file needs them.
                Path dest = into.resolve(entry.getName()).normalize();
                if (entry.isDirectory() || !dest.startsWith(into) || entry.getName().equals("META-INF/MANIFEST.MF")) {
                    continue;
                }
                Files.createDirectories(dest.getParent());
                // Copying from the ZipInputStream reads only the current entry's bytes; the cast
                // picks the InputStream overload of Files.copy.
                Files.copy((InputStream) zip, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> walk = Files.walk(dir)) {
                // Reverse order puts each child before its parent, so every folder is already
                // empty when it is deleted.
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
    }
}
