// Build step run by Maven (exec-maven-plugin, generate-sources): Maven leaves AAR classes off the class paths and
// makes no R, so this puts each AAR's classes into target/classes (test AARs into target/test-classes) and runs
// Debian's aapt over the app's res and the AARs' res, which writes R for the app and every library package and the
// resources.ap_ that Robolectric loads.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Prepare {
  public static void main(String[] args) throws Exception {
    // Arguments come in a fixed order: the project base directory, the build target directory, and
    // the framework path that aapt receives through -I.
    Path base = Paths.get(args[0]), target = Paths.get(args[1]);
    String framework = args[2];
    // The main AARs are unpacked first so that their names can become the skip set for the test
    // pass. A test AAR with the same file name as a main AAR is neither extracted again nor
    // returned.
    Set<String> mainAars = unpack(target.resolve("aars/main"), target.resolve("classes"), Set.of());
    unpack(target.resolve("aars/test"), target.resolve("test-classes"), mainAars);
    // -f overwrites existing output and -m creates package directories under the -J folder.
    // --auto-add-overlay lets each later -S folder add resources that the earlier ones lack.
    List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", framework,
        "-S", base.resolve("src/main/res").toString()));
    List<String> packages = new ArrayList<>();
    Path resRoot = target.resolve("aar-res");
    // Only main AARs contribute resources. mainAars is a TreeSet, so the -S folders and the
    // package list follow the AARs' file-name order.
    for (String name : mainAars) {
      Path res = resRoot.resolve(name);
      if (Files.isDirectory(res.resolve("res"))) { command.add("-S"); command.add(res.resolve("res").toString()); }
      Path manifest = res.resolve("AndroidManifest.xml");
      if (Files.exists(manifest)) {
        // Only the first package attribute in the manifest is taken. A package already in the list
        // is skipped, so each package appears once in --extra-packages.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
      }
    }
    Path gen = target.resolve("generated-sources/r");
    Files.createDirectories(gen);
    // The packages are joined with colons. aapt then writes an R class for each of them into gen,
    // next to the app's own R.
    command.addAll(List.of("--extra-packages", String.join(":", packages), "-J", gen.toString(),
        "-F", target.resolve("resources.ap_").toString()));
    Process aapt = new ProcessBuilder(command).inheritIO().start();
    // A non-zero exit code from aapt throws here, which fails the build step.
    if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
  }

  /** Unzips classes.jar and libs/*.jar of each AAR in dir into out; returns the AAR names. */
  static Set<String> unpack(Path dir, Path out, Set<String> skip) throws IOException {
    // A TreeSet keeps the returned names sorted and free of duplicates.
    Set<String> names = new TreeSet<>();
    // A missing folder yields an empty set, so a project with no test AARs passes through without
    // error.
    if (!Files.isDirectory(dir)) return names;
    try (DirectoryStream<Path> aars = Files.newDirectoryStream(dir, "*.aar")) {
      for (Path aar : aars) {
        String name = aar.getFileName().toString();
        if (skip.contains(name)) continue;
        names.add(name);
        // The marker is an empty file under out/META-INF/aar/ named after the AAR. When it exists,
        // extraction is skipped, but the name was already added above. Its resources are therefore
        // still passed to aapt from the aar-res copy left by the earlier run.
        Path marker = out.resolve("META-INF/aar/" + name);
        if (Files.exists(marker)) continue;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
          for (ZipEntry entry : Collections.list(zip.entries())) {
            String path = entry.getName();
            if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
              try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(entry))) {
                for (ZipEntry inner; (inner = jar.getNextEntry()) != null; ) {
                  String file = inner.getName();
                  // module-info.class and the classes under META-INF/versions/ are left out.
                  // Kotlin .kotlin_module files under META-INF are kept.
                  boolean wanted = (file.endsWith(".class") && !file.endsWith("module-info.class") && !file.startsWith("META-INF/versions/"))
                      || (file.startsWith("META-INF/") && file.endsWith(".kotlin_module"));
                  if (!inner.isDirectory() && wanted) copy(jar, out.resolve(file));
                }
              }
            } else if (!entry.isDirectory() && (path.startsWith("res/") || path.equals("AndroidManifest.xml"))) {
              // Two levels above dir is the target folder. For target/aars/main, files land in
              // target/aars-res/<name>/ only in name: the actual path is
              // target/aar-res/<name>/<entry path>, which is where main reads them.
              Path copy = dir.getParent().getParent().resolve("aar-res").resolve(name).resolve(path);
              try (InputStream in = zip.getInputStream(entry)) {
                if (path.startsWith("res/values") && path.endsWith(".xml")) {
                  // aapt 1 reads neither <id name="x"/> nor android:lStar (API 31).
                  String xml = new String(in.readAllBytes(), "UTF-8")
                      .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                      .replaceAll("(?m)^.*android:lStar.*$", "");
                  copy(new ByteArrayInputStream(xml.getBytes("UTF-8")), copy);
                } else copy(in, copy);
              }
            }
          }
        }
        // The marker is written only after every entry has been copied. An extraction that throws
        // part-way leaves no marker, so the next run repeats it.
        copy(new ByteArrayInputStream(new byte[0]), marker);
      }
    }
    return names;
  }

  /**
   * Parent folders are created first. REPLACE_EXISTING lets a rerun overwrite earlier copies.
   */
  static void copy(InputStream in, Path to) throws IOException {
    Files.createDirectories(to.getParent());
    Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
  }
}
