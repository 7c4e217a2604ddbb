/*
 * Everything runs in one pass through main. It lists the copied AARs and unpacks each one into
 * target/aar-unpacked. It copies the jar contents into the class folders and collects resource
 * folders and manifest packages, all of which go to a single aapt call. The helpers share no
 * state: aars lists and sorts a folder, unzip and copy stream archive entries to disk, expandJars
 * picks the jars inside an unpacked AAR, and manifestPackage reads a manifest's package. The test
 * config is written only after aapt exits with 0.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by exec-maven-plugin as a single-file source launch (java build/PrepareAndroid.java
 * basedir target framework-res.apk). It does what the Android Gradle plugin would do for this
 * Maven build: expands the classes of every AAR that maven-dependency-plugin copied (test-only AARs
 * into test-classes), runs Debian's aapt over the app's and the libraries' resources to make R and
 * the resource APK, and writes the config through which Robolectric finds them.
 */
public class PrepareAndroid {

    /**
     * Kept out of --extra-packages, and written as android_custom_package in the test config.
     */
    private static final String APP_PACKAGE = "com.zentevan.svane.svaneremote";

    /**
     * args must hold the project base folder, the build target folder and the framework resource
     * APK path, in that order; with fewer, the array access throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        File base = new File(args[0]);
        File target = new File(args[1]);
        String frameworkRes = args[2];
        File unpacked = new File(target, "aar-unpacked");

        List<File> mainAars = aars(new File(target, "aars/main"));
        List<String> mainNames = new ArrayList<>();
        for (File aar : mainAars) {
            mainNames.add(aar.getName());
        }
        List<File> testAars = new ArrayList<>();
        for (File aar : aars(new File(target, "aars/test"))) {
            // A test AAR with the same file name as a main AAR is skipped, since its classes
            // already go to target/classes, which the test classpath also holds.
            if (!mainNames.contains(aar.getName())) {
                testAars.add(aar);
            }
        }

        // Sorted by name, so com.android.support classes overwrite the androidx copies of the
        // same class (android.support.v4.os.ResultReceiver and the like).
        List<String> resDirs = new ArrayList<>();
        // The set drops duplicate packages and keeps first-seen order, which becomes the order of
        // the colon-joined --extra-packages.
        Set<String> packages = new LinkedHashSet<>();
        for (File aar : mainAars) {
            File dir = unzip(aar, new File(unpacked, aar.getName()));
            expandJars(dir, new File(target, "classes"));
            File res = new File(dir, "res");
            String[] content = res.list();
            // list() is null when the AAR has no res folder, so AARs without resources, or with an
            // empty res folder, add no package and get no R.
            if (content != null && content.length > 0) {
                packages.add(manifestPackage(new File(dir, "AndroidManifest.xml")));
                // androidx.core's res clashes with support-compat's: its R still comes from
                // --extra-packages.
                if (!aar.getName().startsWith("androidx.")) {
                    resDirs.add(res.getPath());
                }
            }
        }
        for (File aar : testAars) {
            // Test-only AARs add only classes; their resources and packages never reach aapt.
            expandJars(unzip(aar, new File(unpacked, aar.getName())), new File(target, "test-classes"));
        }

        File rDir = new File(target, "generated-sources/r");
        // Created up front so that -J names an existing folder.
        rDir.mkdirs();
        File manifest = new File(base, "src/main/AndroidManifest.xml");
        File apk = new File(target, "resources.ap_");
        // -f overwrites an existing APK, and -m puts R.java in package folders under -J. With
        // several -S folders the first match wins, so the app's own res, listed first, takes
        // precedence, and --auto-add-overlay accepts resources found only in the later library
        // folders.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.getPath(), "-I", frameworkRes, "-J", rDir.getPath(), "-F", apk.getPath(),
                "-S", new File(base, "src/main/res").getPath()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        cmd.add("-A");
        cmd.add(new File(base, "src/main/assets").getPath());
        packages.remove(APP_PACKAGE);
        cmd.add("--extra-packages");
        // Each listed package also gets an R class with the shared ids, e.g. packages {a.b, c.d}
        // become the single argument "a.b:c.d".
        cmd.add(String.join(":", packages));
        // inheritIO sends aapt's output to the build log. waitFor blocks until aapt exits, and a
        // non-zero exit stops the build with the whole command line in the message.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        }

        // Robolectric looks this file up on the test classpath at
        // com/android/tools/test_config.properties; absolute paths keep it valid whatever folder
        // the tests run from.
        File config = new File(target, "test-classes/com/android/tools/test_config.properties");
        config.getParentFile().mkdirs();
        String text = "android_merged_manifest=" + manifest.getAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.getAbsolutePath() + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n";
        Files.write(config.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static List<File> aars(File dir) {
        List<File> list = new ArrayList<>();
        // listFiles returns null for a missing folder, which yields an empty list rather than an
        // error.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".aar")) {
                    list.add(f);
                }
            }
        }
        // A null comparator sorts by File's natural path order, which within one folder is the
        // order of the names.
        list.sort(null);
        return list;
    }

    private static String manifestPackage(File manifest) throws IOException {
        // The raw text is searched instead of parsing XML, so the first package="..." anywhere in
        // the file wins; a manifest without one stops the build.
        String text = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text);
        if (!m.find()) {
            throw new IllegalStateException("No package in " + manifest);
        }
        return m.group(1);
    }

    /** Expands classes.jar and libs/*.jar of an unpacked AAR into a class folder. */
    private static void expandJars(File aarDir, File classes) throws IOException {
        List<File> jars = new ArrayList<>();
        // classes.jar is expanded first, so a class also present in a libs jar ends up as the libs
        // copy; a missing classes.jar, and anything in libs that is not a .jar file, fail the
        // check below and are skipped.
        jars.add(new File(aarDir, "classes.jar"));
        File[] libs = new File(aarDir, "libs").listFiles();
        if (libs != null) {
            jars.addAll(Arrays.asList(libs));
        }
        for (File jar : jars) {
            if (jar.isFile() && jar.getName().endsWith(".jar")) {
                unzip(jar, classes);
            }
        }
    }

    private static File unzip(File zip, File into) throws IOException {
        // One 64 KiB buffer is reused for every entry of this archive.
        byte[] buffer = new byte[65536];
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Directory entries are skipped, and so is META-INF, so no jar manifests or
                // signature files land in the class folders.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                File out = new File(into, entry.getName());
                // Parents are made per entry because directory entries are skipped and may be
                // absent from the archive.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    // The stream reaches end-of-entry rather than end-of-archive here, so copy
                    // stops after this entry and getNextEntry can continue with the next one.
                    copy(in, os, buffer);
                }
            }
        }
        return into;
    }

    private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int n;
        // read into a non-empty buffer returns at least one byte or -1 at the end of the entry, so
        // testing > 0 ends the loop there.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
