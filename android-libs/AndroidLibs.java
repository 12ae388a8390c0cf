/*
 * Build step of the android-libs module: Maven puts no AAR on a class path, so this unpacks each
 * copied AAR's classes.jar (and libs/*.jar) and each plain jar into one class directory, merges the
 * AARs' resources with aapt into a resource APK for Robolectric, and compiles the R classes of every
 * library package against the ids of that APK.
 * Usage: java AndroidLibs.java <dir of copied artifacts> <classes dir> <work dir> <manifest>
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

public class AndroidLibs {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path libs = Paths.get(args[0]), classes = Paths.get(args[1]), work = Paths.get(args[2]);
        Path manifest = Paths.get(args[3]).toAbsolutePath();
        Files.createDirectories(classes);
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> s = Files.newDirectoryStream(libs)) { s.forEach(files::add); }
        Collections.sort(files);
        for (Path file : files) {
            String name = file.getFileName().toString();
            String base = name.substring(0, name.lastIndexOf('.'));
            if (name.endsWith(".jar")) {
                unzipClasses(Files.readAllBytes(file), classes, base);
                continue;
            }
            Path res = work.resolve("res").resolve(base);
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    String entry = e.getName();
                    if (entry.equals("classes.jar") || (entry.startsWith("libs/") && entry.endsWith(".jar"))) {
                        unzipClasses(zip.readAllBytes(), classes, base + "-" + entry.replace('/', '_'));
                    } else if (entry.startsWith("res/") && !e.isDirectory()) {
                        Path out = res.resolve(entry.substring(4));
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.readAllBytes();
                        if (entry.matches("res/values[^/]*/[^/]*\\.xml")) data = forAapt(new String(data, "UTF-8")).getBytes("UTF-8");
                        Files.write(out, data);
                    } else if (entry.equals("AndroidManifest.xml")) {
                        String m = new String(zip.readAllBytes(), "UTF-8");
                        int i = m.indexOf("package=\"") + 9;
                        packages.add(m.substring(i, m.indexOf('"', i)));
                    }
                }
            }
            if (Files.isDirectory(res)) resDirs.add(res.toString());
        }
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "-M", manifest.toString(),
                "-I", FRAMEWORK, "-F", work.resolve("resources.apk").toString(), "-J", work.toString(), "--output-text-symbols", work.toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");
        // Debian's aapt writes every --extra-packages R.java to one file, so each package's R is written here from the
        // merged symbols, with the ids of the resource APK.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            types.computeIfAbsent(f[1], t -> new StringBuilder()).append("    public static ").append(f[0]).append(' ')
                    .append(f[2]).append(" = ").append(f[3]).append(";\n");
        }
        Path gen = work.resolve("gen");
        List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "-nowarn"));
        for (String pkg : new TreeSet<>(packages)) {
            StringBuilder r = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
            types.forEach((type, fields) -> r.append("  public static final class ").append(type).append(" {\n").append(fields).append("  }\n"));
            Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, r.append("}\n"));
            javac.add(file.toString());
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) throw new IllegalStateException("javac failed");
        Path config = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + work.resolve("resources.apk").toAbsolutePath()
                + "\nandroid_custom_package=ai.melrilor.sdk\n");
    }

    // aapt v1 reads neither <id name="x"/> nor the android:lStar attribute that newer AARs declare.
    static String forAapt(String xml) {
        return xml.replaceAll("<id name=", "<item type=\"id\" name=").replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
    }

    // Colliding META-INF/*.kotlin_module files keep distinct names, else top-level functions vanish.
    static void unzipClasses(byte[] jar, Path classes, String origin) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                if (name.startsWith("META-INF/") && name.endsWith(".kotlin_module")) name = "META-INF/" + origin + ".kotlin_module";
                else if (name.startsWith("META-INF/") && !name.startsWith("META-INF/services/")) continue;
                Path out = classes.resolve(name);
                Files.createDirectories(out.getParent());
                if (name.startsWith("META-INF/services/") && Files.exists(out)) {
                    Files.write(out, ("\n" + new String(zip.readAllBytes(), "UTF-8")).getBytes("UTF-8"), StandardOpenOption.APPEND);
                } else {
                    Files.write(out, zip.readAllBytes());
                }
            }
        }
    }
}
