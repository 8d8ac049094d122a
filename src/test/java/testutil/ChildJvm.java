package testutil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Runs a program's main class in a new JVM with the test classpath, from a given working folder. */
public class ChildJvm {
    public record Result(int status, String out) {}

    /** Starts java -cp (the test classpath) args... in dir, its output to the file out (null: a pipe). */
    public static Process start(Path dir, Path out, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
        if (out != null) pb.redirectOutput(out.toFile());
        return pb.start();
    }

    /** Runs java -cp (the test classpath) args... (JVM options, main class, arguments) in dir to its end. */
    public static Result run(Path dir, String... args) throws Exception {
        Process p = start(dir, null, args);
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(p.waitFor(), out);
    }
}
