/*
 * Prepares Android resources for a Maven build without Gradle. main runs four stages in a fixed
 * order, and they pass their results to each other through files under the target directory.
 * unpackAars writes the per-library resource folders, a package list and a stamp file, and runAapt
 * reads all three. extraFramework produces a small APK that runAapt passes to aapt as a second
 * include. writeTestConfig points Robolectric at runAapt's resources.ap_. The first three stages
 * skip their work when existence or timestamp checks show their outputs are current;
 * writeTestConfig rewrites its files on every run.
 */
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.FileTime;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by the pom (antrun, generate-sources): what the Android Gradle plugin would do.
 *
 * 1. Unpacks the AARs copied by the dependency plugin (target/aar/main, target/aar/all): classes.jar
 *    and libs/*.jar into target/classes (test-only AARs into target/test-classes), res/ aside under
 *    target/aar-res/NAME (aapt v1 rejects {@code <id name="x"/>}: written as
 *    {@code <item type="id" name="x"/>}).
 * 2. Builds target/android-extra.apk: the attributes that android-all's android.R$attr has and the
 *    API 29 framework-res.apk lacks (android:lStar...), each at its real id, for aapt's second -I.
 * 3. Runs aapt once: src/main/res with every AAR's res into target/resources.ap_, R for every
 *    library package into target/generated-r (the app's own generated R.java is deleted: the
 *    committed one keeps its ids, pinned by res/values/public.xml).
 * 4. Writes com/android/tools/test_config.properties into target/test-classes for Robolectric, with
 *    the tests' manifest (the app's plus ui-test-manifest's ComponentActivity).
 *
 * Args: basedir targetDir androidAllJar frameworkResApk
 */
public class AndroidResources {

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        // The target path is made absolute because its paths are handed to aapt processes started
        // in other working directories (android-extra and basedir), where a relative path would
        // resolve against the wrong directory.
        Path target = Paths.get(args[1]).toAbsolutePath();
        Path androidAll = Paths.get(args[2]);
        Path frameworkRes = Paths.get(args[3]);
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");

        // unpackAars must run before runAapt: runAapt reads the aar-res folders and the .unpacked
        // stamp, and takes the returned package list for --extra-packages.
        List<String> packages = unpackAars(target, base.resolve("pom.xml"));
        Path extra = extraFramework(target, androidAll, frameworkRes);
        runAapt(base, target, manifest, appRes, frameworkRes, extra, packages);
        writeTestConfig(target, manifest);
    }

    // ---- 1. AARs ----------------------------------------------------------------------------

    static List<String> unpackAars(Path target, Path pom) throws IOException {
        Path mainDir = target.resolve("aar/main");
        Path allDir = target.resolve("aar/all");
        Path resRoot = target.resolve("aar-res");
        Path stamp = target.resolve("aar-res/.unpacked");
        Path pkgFile = target.resolve("aar-res/.packages");
        // The cached result is reused only if the stamp is strictly newer than pom.xml, so editing
        // the dependencies forces a re-unpack. The classes/androidx check re-runs the unpack when
        // the extracted classes are gone but the stamp survives.
        boolean fresh = Files.exists(stamp) && Files.exists(pkgFile)
                && Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(pom)) > 0
                && Files.exists(target.resolve("classes/androidx"));
        if (fresh) {
            return Files.readAllLines(pkgFile).stream().filter(s -> !s.isBlank()).collect(Collectors.toList());
        }
        // An AAR's file name appearing in aar/main decides where its jars go. An AAR found only in
        // aar/all is treated as test-only. A missing aar/main makes every AAR test-only.
        Set<String> mainNames = new HashSet<>();
        if (Files.isDirectory(mainDir)) {
            try (Stream<Path> s = Files.list(mainDir)) {
                s.forEach(p -> mainNames.add(p.getFileName().toString()));
            }
        }
        // Clearing aar-res first stops resources of a library dropped from the pom from still
        // reaching aapt. This also deletes the old stamp, so an interrupted run is redone.
        deleteTree(resRoot);
        Files.createDirectories(resRoot);
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        // The TreeSet sorts the packages and merges duplicates, so two AARs declaring the same
        // package yield one entry.
        Set<String> packages = new TreeSet<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(allDir)) {
            // Sorting makes the unpack order, and so which jar wins when two contain the same
            // class file, the same on every run.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            String file = aar.getFileName().toString();
            // This strips the 4-character ".aar" suffix, e.g. "core-1.0.aar" becomes the folder
            // name "core-1.0".
            String name = file.substring(0, file.length() - 4);
            Path out = mainNames.contains(file) ? classes : testClasses;
            Path res = resRoot.resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            unzipJar(in, out);
                        }
                    } else if (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                        Path dest = res.resolve(n);
                        Files.createDirectories(dest.getParent());
                        byte[] bytes;
                        try (InputStream in = zip.getInputStream(e)) {
                            bytes = in.readAllBytes();
                        }
                        // The rewrite applies only to values XML and matches only a self-closing
                        // id element whose sole attribute is name, e.g. <id name="foo" /> becomes
                        // <item type="id" name="foo"/>. An element like <id name="x"></id> is left
                        // unchanged.
                        if (n.startsWith("res/values") && n.endsWith(".xml")) {
                            String xml = new String(bytes, StandardCharsets.UTF_8);
                            xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                            bytes = xml.getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(dest, bytes);
                    }
                }
            }
            Path m = res.resolve("AndroidManifest.xml");
            if (Files.exists(m)) {
                // The package is taken from the first package="..." occurrence in the manifest. A
                // manifest without one adds nothing to the list.
                Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(m));
                if (pm.find()) packages.add(pm.group(1));
            }
        }
        // The stamp is written after the package list, so a run that fails midway leaves no stamp
        // and is redone in full.
        Files.write(pkgFile, packages);
        Files.writeString(stamp, "");
        return new ArrayList<>(packages);
    }

    static void unzipJar(InputStream in, Path out) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            if (e.isDirectory()) continue;
            Path dest = out.resolve(e.getName()).normalize();
            // After normalisation, an entry whose path would land outside the output directory
            // (e.g. "../x") is skipped.
            if (!dest.startsWith(out)) continue;
            Files.createDirectories(dest.getParent());
            // Copying from the ZipInputStream reads only the current entry's bytes.
            // REPLACE_EXISTING lets a later jar overwrite a class file written by an earlier one.
            Files.copy(z, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ---- 2. the attributes API 29 lacks -----------------------------------------------------

    static Path extraFramework(Path target, Path androidAll, Path frameworkRes) throws Exception {
        Path apk = target.resolve("android-extra.apk");
        // Only existence is checked: a built android-extra.apk is reused even if android-all or
        // framework-res change, until it is deleted.
        if (Files.exists(apk)) return apk;
        Map<String, Integer> attrs = new TreeMap<>();
        // A null parent means the loader sees only the android-all jar, so android.R$attr comes
        // from that jar and not from the build's own classpath.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            Class<?> c = Class.forName("android.R$attr", false, cl);
            for (Field f : c.getDeclaredFields()) {
                // Only static int fields are collected. The TreeMap orders them by name, so
                // attrs.xml and public.xml come out in the same order each run.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
                    f.setAccessible(true);
                    attrs.put(f.getName(), f.getInt(null));
                }
            }
        }
        Set<String> known = new HashSet<>();
        Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkRes.toString())
                .redirectErrorStream(true).start();
        // This captures the attribute name between "android:attr/" and the next colon on each spec
        // line of aapt's dump.
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\S+?):");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = spec.matcher(line);
                if (m.find()) known.add(m.group(1));
            }
        }
        p.waitFor();
        // The dump's exit code is not checked, so an empty result is the sign that it failed.
        // Without this check every attribute would be treated as missing and written to the extra
        // APK.
        if (known.isEmpty()) throw new IllegalStateException("no attributes read from " + frameworkRes);
        Path dir = target.resolve("android-extra");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        StringBuilder decl = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, Integer> e : attrs.entrySet()) {
            // only the attr type (0x0101xxxx); flagged attributes of newer types are left out
            if (known.contains(e.getKey()) || (e.getValue() >>> 16) != 0x0101) continue;
            // Only lStar gets a declared format. Every other attribute is declared without one.
            String format = e.getKey().equals("lStar") ? " format=\"float\"" : "";
            decl.append("  <attr name=\"").append(e.getKey()).append("\"").append(format).append("/>\n");
            // %08x pads the id to eight hex digits. Pinning each name to android-all's id keeps
            // references compiled against this APK matching the runtime framework.
            pub.append("  <public type=\"attr\" name=\"").append(e.getKey())
                    .append("\" id=\"0x").append(String.format("%08x", e.getValue())).append("\"/>\n");
        }
        Files.writeString(dir.resolve("res/values/attrs.xml"), decl + "</resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), pub + "</resources>\n");
        // Declaring package "android" puts the generated attributes in the framework namespace, so
        // app and library XML can reference them as android:name.
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        run(dir, "aapt", "package", "-f", "-x", "-M", "AndroidManifest.xml", "-S", "res", "-F", apk.toString());
        return apk;
    }

    // ---- 3. aapt ----------------------------------------------------------------------------

    static void runAapt(Path base, Path target, Path manifest, Path appRes, Path frameworkRes, Path extra,
                        List<String> packages) throws Exception {
        Path apk = target.resolve("resources.ap_");
        Path gen = target.resolve("generated-r");
        // The newest modification time across app resources, manifest, unpack stamp and extra APK
        // is the baseline. resources.ap_ must be strictly newer than it for aapt to be skipped.
        FileTime newest = newest(appRes, manifest, target.resolve("aar-res/.unpacked"), extra);
        if (Files.exists(apk) && Files.isDirectory(gen)
                && Files.getLastModifiedTime(apk).compareTo(newest) > 0) {
            return;
        }
        // generated-r is emptied so R sources of libraries no longer present do not remain.
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "--no-version-vectors",
                "-M", manifest.toString(), "-I", frameworkRes.toString(), "-I", extra.toString(),
                "-F", apk.toString(), "-J", gen.toString(), "-S", appRes.toString()));
        try (Stream<Path> s = Files.list(target.resolve("aar-res"))) {
            // The library -S folders are added in sorted name order after the app's own res, so
            // the resource set aapt receives is the same from run to run.
            for (Path d : s.sorted().collect(Collectors.toList())) {
                if (Files.isDirectory(d.resolve("res"))) {
                    cmd.add("-S");
                    cmd.add(d.resolve("res").toString());
                }
            }
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            // Library packages are joined with colons, e.g. "a.b" and "c.d" become "a.b:c.d", so
            // aapt writes an R class for each of them.
            cmd.add(String.join(":", packages));
        }
        // Deleting the old APK first means a failed aapt run leaves none behind, so the next
        // freshness check cannot pass on stale output.
        Files.deleteIfExists(apk);
        run(base, cmd.toArray(new String[0]));
        Files.deleteIfExists(gen.resolve("com/norremex/app/R.java"));
    }

    static FileTime newest(Path... paths) throws IOException {
        // The scan starts at epoch zero, so if none of the paths exist the result is epoch zero,
        // and any existing APK counts as up to date.
        FileTime max = FileTime.fromMillis(0);
        for (Path p : paths) {
            if (!Files.exists(p)) continue;
            try (Stream<Path> s = Files.walk(p)) {
                for (Path f : s.collect(Collectors.toList())) {
                    FileTime t = Files.getLastModifiedTime(f);
                    if (t.compareTo(max) > 0) max = t;
                }
            }
        }
        return max;
    }

    // ---- 4. Robolectric ---------------------------------------------------------------------

    static void writeTestConfig(Path target, Path manifest) throws IOException {
        // The tests' merged manifest: the app's plus what ui-test-manifest adds (the empty
        // ComponentActivity that createComposeRule() launches).
        Path testManifest = target.resolve("test-manifest/AndroidManifest.xml");
        Files.createDirectories(testManifest.getParent());
        // Every </application> gets the activity inserted before it. A manifest without that
        // closing tag is copied unchanged.
        String xml = Files.readString(manifest).replace("</application>",
                "    <activity android:name=\"androidx.activity.ComponentActivity\" android:exported=\"true\" />\n"
                        + "    </application>");
        Files.writeString(testManifest, xml);
        Path f = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(f.getParent());
        Files.writeString(f,
                "android_merged_manifest=" + testManifest + "\n"
                        + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                        + "android_custom_package=com.norremex.app\n");
    }

    // ---- helpers ----------------------------------------------------------------------------

    static void run(Path dir, String... cmd) throws Exception {
        // The whole output is read before waitFor, so a chatty process cannot block on a full pipe
        // while this thread waits for it to exit.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        // aapt's "entry count" notes on the sparse extra package are harmless
        String shown = Arrays.stream(out.split("\n"))
                .filter(l -> !l.isBlank() && !l.contains("entry count") && !l.contains("does not have an entry"))
                .collect(Collectors.joining("\n"));
        // The filtered output is printed only when the exit code is non-zero. On success all
        // output is discarded. The message names the tool and its first argument, e.g. "aapt
        // package failed (1)".
        if (rc != 0) {
            System.err.println(shown);
            throw new IllegalStateException(cmd[0] + " " + cmd[1] + " failed (" + rc + ")");
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Files.walk yields a directory before its contents. Reverse order puts children
            // first, so each directory is already empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(f);
            }
        }
    }
}
