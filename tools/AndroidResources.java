/*
 * Turns library archives, committed R sources and resource folders into an aapt run whose ids
 * match the already compiled R classes. main drives everything in a fixed order: it unpacks
 * archives, reads the committed ids with readCommittedR, and gathers defined resource names with
 * collectDefined and add. It then writes a public.xml of pins, calls aapt, copies the R files aapt
 * generated, and writes a test properties file. The steps share plain maps keyed by resource type,
 * so each later step depends on what the earlier ones filled in. Relative paths such as
 * src/main/res resolve against the working directory, so the tool must run from the project root.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (exec-maven-plugin) before compiling: the part of the Android build
 * that Maven has no plug-in for.
 *
 * 1. Unpacks each AAR that maven-dependency-plugin listed (target/aars-main.txt, aars-test.txt):
 *    its classes into target/classes (test-only AARs into target/test-classes), its res kept for aapt
 *    (aapt2's {@code <id name="x"/>} shorthand rewritten for aapt1).
 * 2. Pins every resource that the committed R.java files name, and that is defined, at the id they
 *    give it (a generated values/public.xml), so aapt's package matches the compiled R classes.
 * 3. Runs Debian's aapt on the manifest, the pins, src/main/res and the libraries' res; keeps the
 *    generated R classes of the libraries whose R is not committed.
 * 4. Writes the config by which Robolectric finds the manifest and the resource package.
 *
 * Usage: java tools/AndroidResources.java TARGET_DIR GENERATED_R_DIR
 */
public class AndroidResources {

    static final String APP_PACKAGE = "com.drasaria.app";
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    static final Path MANIFEST = Paths.get("src/main/AndroidManifest.xml").toAbsolutePath();
    static final Path APP_RES = Paths.get("src/main/res");
    static final Path JAVA_SRC = Paths.get("src/main/java");

    /** Free type ids for resource types that the committed R classes do not have. */
    static final Map<String, Integer> EXTRA_TYPE_IDS = new LinkedHashMap<>();
    static {
        EXTRA_TYPE_IDS.put("bool", 0x04);
        EXTRA_TYPE_IDS.put("integer", 0x09);
        EXTRA_TYPE_IDS.put("interpolator", 0x0a);
        EXTRA_TYPE_IDS.put("menu", 0x0c);
        EXTRA_TYPE_IDS.put("plurals", 0x0e);
        EXTRA_TYPE_IDS.put("raw", 0x11);
        EXTRA_TYPE_IDS.put("anim", 0x13);
        EXTRA_TYPE_IDS.put("animator", 0x14);
        EXTRA_TYPE_IDS.put("array", 0x15);
        EXTRA_TYPE_IDS.put("font", 0x16);
        EXTRA_TYPE_IDS.put("fraction", 0x17);
        EXTRA_TYPE_IDS.put("transition", 0x18);
    }

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path generatedR = Paths.get(args[1]).toAbsolutePath();
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Path unpacked = target.resolve("aars");

        List<Path> mainAars = readList(target.resolve("aars-main.txt"));
        List<Path> testAars = readList(target.resolve("aars-test.txt"));
        // An archive named in both lists is handled as a main dependency only, so its classes go
        // to target/classes and are not copied again into test-classes.
        testAars.removeAll(mainAars);

        List<Path> libraryRes = new ArrayList<>();
        Set<String> libraryPackages = new LinkedHashSet<>();
        for (Path aar : mainAars) {
            Path dir = unpack(aar, unpacked, classes);
            Path res = dir.resolve("res-aapt1");
            if (Files.isDirectory(res)) libraryRes.add(res);
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            if (pkg != null) libraryPackages.add(pkg);
        }
        for (Path aar : testAars) unpack(aar, unpacked, testClasses);

        // Committed R classes: type -> name -> id, and the packages they cover.
        Map<String, Map<String, Integer>> committed = new TreeMap<>();
        Set<String> committedPackages = new LinkedHashSet<>();
        try (Stream<Path> s = Files.walk(JAVA_SRC)) {
            // Walks the whole source tree and merges every R.java found into one map, so a type
            // that appears in several packages collects all their field names.
            for (Path r : (Iterable<Path>) s.filter(p -> p.getFileName().toString().equals("R.java"))::iterator) {
                String src = Files.readString(r);
                Matcher pm = Pattern.compile("package\\s+([\\w.]+);").matcher(src);
                if (pm.find()) committedPackages.add(pm.group(1));
                readCommittedR(src, committed);
            }
        }

        // What is defined: type -> R field name -> resource name as written.
        List<Path> allRes = new ArrayList<>();
        allRes.add(APP_RES);
        allRes.addAll(libraryRes);
        Map<String, Map<String, String>> defined = new TreeMap<>();
        for (Path res : allRes) collectDefined(res, defined);

        // Ids created by @+id in our layouts must be declared to be pinned.
        Set<String> layoutIds = new TreeSet<>();
        try (Stream<Path> s = Files.walk(APP_RES)) {
            for (Path f : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".xml"))::iterator) {
                Matcher m = Pattern.compile("@\\+id/(\\w+)").matcher(Files.readString(f));
                while (m.find()) layoutIds.add(m.group(1));
            }
        }
        // Creates the "id" map inside defined if it is absent, so the puts below write into
        // defined itself and the pinning loop sees those ids.
        Map<String, String> definedIds = defined.computeIfAbsent("id", k -> new TreeMap<>());

        StringBuilder pins = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : layoutIds) {
            // Declares only ids that the committed R knows but that no values file defines; an id
            // that is declared gets pinned as public below, while one missing from committed is
            // left for aapt to number.
            if (committed.getOrDefault("id", Map.of()).containsKey(id) && !definedIds.containsKey(id)) {
                pins.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
                definedIds.put(id, id);
            }
        }
        // Every type must be pinned at least once, or aapt numbers it from 0x01 ("First type is not attr!").
        Set<Integer> usedTypeIds = new LinkedHashSet<>();
        for (Map.Entry<String, Map<String, Integer>> type : committed.entrySet()) {
            Map<String, String> names = defined.getOrDefault(type.getKey(), Map.of());
            Set<Integer> entries = new TreeSet<>();
            int typeId = 0;
            for (Map.Entry<String, Integer> e : type.getValue().entrySet()) {
                // Splits a packed id: 0x7f040012 gives type byte 0x04 and entry 0x0012; typeId
                // keeps the byte of the last field read.
                typeId = (e.getValue() >> 16) & 0xff;
                entries.add(e.getValue() & 0xffff);
                // Committed keys are R field names while names maps them back to the written form,
                // so field Theme_App pins resource Theme.App.
                String name = names.get(e.getKey());
                if (name == null) continue;
                pins.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n",
                        type.getKey(), name, e.getValue()));
            }
            usedTypeIds.add(typeId);
            // If none of the defined names of this type is in the committed R, one defined name is
            // still pinned at the lowest entry the committed R leaves unused, which keeps the
            // committed type byte. Example: entries {0, 1, 3} give free = 2, so type 0x05 pins
            // 0x7f050002.
            boolean anyPinned = names.keySet().stream().anyMatch(type.getValue()::containsKey);
            if (!anyPinned && !names.isEmpty()) {
                int free = 0;
                while (entries.contains(free)) free++;
                pins.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x7f%02x%04x\"/>%n",
                        type.getKey(), names.values().iterator().next(), typeId, free));
            }
        }
        // Types that are defined but have no committed R class take their byte from EXTRA_TYPE_IDS
        // at entry 0; for example menu gives 0x7f0c0000. An unknown type, or a byte already used
        // by a committed type, stops the build.
        for (Map.Entry<String, Map<String, String>> type : defined.entrySet()) {
            if (committed.containsKey(type.getKey()) || type.getValue().isEmpty()) continue;
            Integer typeId = EXTRA_TYPE_IDS.get(type.getKey());
            if (typeId == null || usedTypeIds.contains(typeId)) {
                throw new IllegalStateException("No free type id for resource type " + type.getKey());
            }
            String first = type.getValue().values().iterator().next();
            pins.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>%n",
                    type.getKey(), first, typeId));
        }
        pins.append("</resources>\n");
        Path pinDir = target.resolve("res-pins");
        Files.createDirectories(pinDir.resolve("values"));
        Files.writeString(pinDir.resolve("values/public.xml"), pins.toString());

        // aapt
        Path gen = target.resolve("aapt-gen");
        // Clears old output first, so a stale R.java left in gen cannot be copied below.
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m writes each R.java under a folder tree for its package inside gen, which is the
        // layout the copy loop expects; the pins directory is passed as the first -S.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", MANIFEST.toString(), "-I", FRAMEWORK_RES, "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "-S", pinDir.toString(), "-S", APP_RES.toString()));
        for (Path res : libraryRes) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // Only library packages that are neither the app package nor covered by a committed R get
        // an R generated; for example, a library whose R.java is committed under src/main/java is
        // left out.
        Set<String> extra = new LinkedHashSet<>(libraryPackages);
        extra.remove(APP_PACKAGE);
        extra.removeAll(committedPackages);
        if (!extra.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", extra));
        }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        deleteTree(generatedR);
        // Each extra package must have an R.java in gen, otherwise Files.copy throws and the build
        // fails.
        for (String pkg : extra) {
            Path rel = Paths.get(pkg.replace('.', '/'), "R.java");
            Files.createDirectories(generatedR.resolve(rel).getParent());
            Files.copy(gen.resolve(rel), generatedR.resolve(rel), StandardCopyOption.REPLACE_EXISTING);
        }

        // Placed under test-classes so it is read from the test classpath; it names the app
        // manifest, the packaged resources and the app package.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + MANIFEST + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static List<Path> readList(Path file) throws IOException {
        List<Path> list = new ArrayList<>();
        if (!Files.exists(file)) return list;
        // The file holds one line of paths joined by the platform path separator (":" on Unix).
        // Blank pieces are skipped, and a missing file yields an empty list.
        for (String s : Files.readString(file).trim().split(java.io.File.pathSeparator)) {
            if (!s.isBlank()) list.add(Paths.get(s.trim()));
        }
        return list;
    }

    /** Unzips one AAR once; copies its jars' contents into classesDir every time. */
    static Path unpack(Path aar, Path unpacked, Path classesDir) throws IOException {
        // Archive foo-1.0.aar is unpacked into unpacked/foo-1.0.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = unpacked.resolve(name);
        // The .done marker is written only after every file is extracted, so an interrupted unpack
        // is wiped and done again on the next run.
        if (!Files.exists(dir.resolve(".done"))) {
            deleteTree(dir);
            unzip(Files.newInputStream(aar), dir);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                try (Stream<Path> s = Files.walk(res)) {
                    for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                        // res-aapt1 mirrors the folder layout of res; XML files get the id rewrite
                        // and all other files are copied byte for byte.
                        Path out = dir.resolve("res-aapt1").resolve(res.relativize(f).toString());
                        Files.createDirectories(out.getParent());
                        if (f.toString().endsWith(".xml")) {
                            String xml = Files.readString(f).replaceAll("<id\\s+name=", "<item type=\"id\" name=");
                            Files.writeString(out, xml);
                        } else {
                            Files.copy(f, out);
                        }
                    }
                }
            }
            Files.writeString(dir.resolve(".done"), "");
        }
        List<Path> jars = new ArrayList<>();
        // classes.jar is unzipped first and the libs jars follow in sorted order, so when two jars
        // hold the same entry the later one overwrites it.
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(f -> f.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        }
        for (Path jar : jars) unzip(Files.newInputStream(jar), classesDir);
        return dir;
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                // Entry names that normalize to a path outside dir, for example through "../", are
                // skipped.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // Copies only the current entry, because the stream ends at the entry boundary
                    // until getNextEntry is called.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // Takes the first package="..." attribute in the text; returns null if there is none.
        Matcher m = Pattern.compile("package=\"([\\w.]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /** Reads {@code name = value} pairs of each resource type class (styleable arrays are not ids). */
    static void readCommittedR(String src, Map<String, Map<String, Integer>> out) {
        // A class body is taken to run from its header to the next class header, so every field
        // found between them is counted for that type.
        Matcher classes = Pattern.compile("static final class (\\w+) \\{").matcher(src);
        List<Integer> bodyStarts = new ArrayList<>();
        List<String> types = new ArrayList<>();
        while (classes.find()) {
            types.add(classes.group(1));
            bodyStarts.add(classes.end());
        }
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).equals("styleable")) continue;
            int end = i + 1 < bodyStarts.size() ? bodyStarts.get(i + 1) : src.length();
            // Only decimal literals match; parsing as long then casting keeps values above
            // Integer.MAX_VALUE as the same 32 bits.
            Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(\\d+)\\s*;").matcher(src.substring(bodyStarts.get(i), end));
            Map<String, Integer> names = out.computeIfAbsent(types.get(i), k -> new TreeMap<>());
            while (m.find()) names.put(m.group(1), (int) Long.parseLong(m.group(2)));
        }
    }

    /**
     * Group 1 is the tag name and group 2 is the name attribute; the lazy [^>]*? keeps the match
     * inside one tag.
     */
    static final Pattern VALUE = Pattern.compile(
            "<(string|color|dimen|style|attr|bool|integer|array|string-array|integer-array|plurals|drawable|fraction)\\s[^>]*?name=\"([^\"]+)\"");
    /**
     * The two alternatives cover the two attribute orders: type before name fills groups 1 and 2,
     * and name before type fills groups 3 and 4.
     */
    static final Pattern ITEM = Pattern.compile("<item\\s[^>]*?type=\"(\\w+)\"[^>]*?name=\"([^\"]+)\"|<item\\s[^>]*?name=\"([^\"]+)\"[^>]*?type=\"(\\w+)\"");

    static void collectDefined(Path res, Map<String, Map<String, String>> defined) throws IOException {
        try (Stream<Path> dirs = Files.list(res)) {
            for (Path dir : (Iterable<Path>) dirs.sorted()::iterator) {
                // A folder name's qualifiers are dropped: values-v21 gives values and
                // drawable-hdpi gives drawable.
                String type = dir.getFileName().toString().split("-")[0];
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                        if (type.equals("values")) {
                            String xml = Files.readString(f, StandardCharsets.UTF_8);
                            Matcher m = VALUE.matcher(xml);
                            while (m.find()) {
                                String t = m.group(1);
                                if (t.endsWith("-array")) t = "array";
                                // Names with the android: prefix refer to framework resources and
                                // are not added.
                                if (m.group(2).startsWith("android:")) continue;
                                add(defined, t, m.group(2));
                            }
                            Matcher items = ITEM.matcher(xml);
                            while (items.find()) {
                                if (items.group(1) != null) add(defined, items.group(1), items.group(2));
                                else add(defined, items.group(4), items.group(3));
                            }
                        } else {
                            // The extension is removed, along with a nine-patch .9: bg.9.png gives
                            // bg and main.xml gives main.
                            String name = f.getFileName().toString().replaceAll("(\\.9)?\\.\\w+$", "");
                            add(defined, type, name);
                        }
                    }
                }
            }
        }
    }

    static void add(Map<String, Map<String, String>> defined, String type, String name) {
        // The key uses the R field form, with dots replaced by underscores. putIfAbsent keeps the
        // first spelling seen, and the app folder is scanned before the libraries, so the app's
        // spelling wins.
        defined.computeIfAbsent(type, k -> new TreeMap<>()).putIfAbsent(name.replace('.', '_'), name);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order visits children before their parent, so each directory is already
            // empty when it is deleted.
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
