// Build step (run by exec-maven-plugin in generate-sources): unpacks the classes of the library AARs
// that Maven copied to <build dir>/aars, links the app's and the libraries' resources with aapt v1 into
// R classes and a resource APK, and tells Robolectric where they are.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Unpacks the library AARs under the target directory's aars/all. Each AAR's class jars go to
 * classes, or to test-classes when its file name is not in aars/main, and each main AAR's res/
 * files are rewritten by fix and stored under aar-res. aapt then links the app manifest, res and
 * assets with every collected library res directory into generated R sources and resources.ap_.
 * Last, a properties file in test-classes names the manifest, that APK and the app package; if
 * aapt fails, an exception is thrown before that file is written.
 */
public class AarTool {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = Paths.get(args[1]).toAbsolutePath();
        Set<String> main = new HashSet<>();
        // Only AARs named in aars/main count as main scope; any AAR found only in aars/all is
        // handled as a test dependency.
        for (File f : list(target.resolve("aars/main"))) main.add(f.getName());
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        for (File aar : list(target.resolve("aars/all"))) {
            boolean test = !main.contains(aar.getName());
            Path classes = target.resolve(test ? "test-classes" : "classes");
            Path res = target.resolve("aar-res").resolve(aar.getName().replace(".aar", ""));
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))
                        unjar(zip.getInputStream(e), classes);
                    else if (!test && n.startsWith("res/") && !e.isDirectory())
                        write(res.resolve(n), fix(n, zip.getInputStream(e).readAllBytes()));
                }
                ZipEntry rtxt = zip.getEntry("R.txt");
                // Only main AARs with a nonempty R.txt add their manifest package to
                // --extra-packages, so aapt also emits an R class in that package.
                if (!test && rtxt != null && rtxt.getSize() != 0) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(
                            new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes()));
                    // androidx.cardview keeps the R.java shipped in src/main/java
                    if (m.find() && !m.group(1).equals("androidx.cardview")) packages.add(m.group(1));
                }
            }
            // Entries were written as aar-res/<name>/res/..., so the directory handed to aapt is
            // that inner res.
            if (Files.isDirectory(res.resolve("res"))) resDirs.add(res.resolve("res").toString());
        }
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // -m makes package directories under the -J output; --auto-add-overlay lets a later -S
        // directory add resources that earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString()));
        if (Files.isDirectory(base.resolve("src/main/res"))) { cmd.add("-S"); cmd.add(base.resolve("src/main/res").toString()); }
        for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        cmd.addAll(List.of("-I", FRAMEWORK, "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        write(config, ("android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_custom_package=com.obnevo.puzzlefeedblind\n").getBytes());
    }

    static File[] list(Path dir) {
        // listFiles returns null for a missing directory, so an absent folder counts as holding no
        // AARs; sorting fixes the order in which AARs are processed.
        File[] files = dir.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    static void unjar(InputStream in, Path into) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; )
            if (!e.isDirectory() && !e.getName().startsWith("META-INF/")) write(into.resolve(e.getName()), jar.readAllBytes());
    }

    static void write(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }

    // aapt v1 reads none of three aapt2-era forms that library resources use
    static byte[] fix(String name, byte[] data) {
        // Non-XML resources such as images pass through byte for byte.
        if (!name.endsWith(".xml")) return data;
        String s = new String(data, java.nio.charset.StandardCharsets.UTF_8);
        if (name.startsWith("res/values")) {
            // For example, <id name="x"/> becomes <item type="id" name="x"/>.
            s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            // The lazy match takes each declare-styleable block on its own, and inside it drops
            // format from android: attrs whichever order the attributes come in, so <attr
            // name="android:text" format="string"/> becomes <attr name="android:text"/>.
            Matcher m = Pattern.compile("<declare-styleable[\\s\\S]*?</declare-styleable>").matcher(s);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(
                    m.group().replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                            .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")));
            s = m.appendTail(sb).toString();
        } else {
            // Outside values files, every "@id/foo" becomes "@+id/foo", so the id is created even
            // where no other file declares it.
            s = s.replace("\"@id/", "\"@+id/");
        }
        return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
