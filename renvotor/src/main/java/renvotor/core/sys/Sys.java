package renvotor.core.sys;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renvotor.util.OS;

/**
 * Live system load in numeric terms.
 */
public final class Sys {

    /**
     * One instant of machine load.
     *
     * @param cpu         load 0..1, or less than 0 if this platform can't measure CPU
     * @param totalRamMb  the machine's physical memory
     * @param freeRamMb   memory not in use right now
     * @param cores       logical processors
     * @param diskFreeMb  free space on the drive holding the given path
     * @param diskTotalMb size of that drive
     */
    public record Snapshot(double cpu, int totalRamMb, int freeRamMb, int cores,
                           long diskFreeMb, long diskTotalMb) {
        public int usedRamMb() { return totalRamMb > 0 && freeRamMb > 0 ? totalRamMb - freeRamMb : 0; }
        public double ramLoad() {
            return totalRamMb > 0 && freeRamMb > 0 ? (double) usedRamMb() / totalRamMb : -1;
        }
        public double diskLoad() { return diskTotalMb <= 0 ? -1 : 1.0 - (double) diskFreeMb / diskTotalMb; }
    }

    private Sys() {}

    /**
     * Instant readings only, without CPU load. {@code path} picks which
     * drive's free space is reported.
     */
    public static Snapshot quick(Path path) {
        return new Snapshot(-1, OS.totalRamMb(), freeRamMb(),
                Runtime.getRuntime().availableProcessors(),
                diskFreeMb(path), diskTotalMb(path));
    }

    /** Instant readings plus a CPU load reading. */
    public static Snapshot sample(Path path) {
        return new Snapshot(cpuLoad(), OS.totalRamMb(), freeRamMb(),
                Runtime.getRuntime().availableProcessors(), diskFreeMb(path), diskTotalMb(path));
    }

    /** Whether {@link #cpuLoad()} can ever return a value here. */
    private static volatile boolean cpuUsable = true;
    private static int cpuFailures;

    /**
     * False once CPU load has failed to read three times in a row; from then
     * on {@link #cpuLoad()} returns -1 immediately for the rest of the session.
     */
    public static boolean cpuMeasurable() { return cpuUsable; }

    /**
     * System CPU load 0..1, or -1 when it can't be read. Three out-of-range
     * readings in a row disable CPU measurement for the session.
     */
    public static double cpuLoad() {
        if (!cpuUsable) return -1;
        double v = OS.osNumber("getCpuLoad", "getSystemCpuLoad");
        // <0 when the counter is unavailable.
        if (v < 0 || v > 1) {
            // Three failures in a row: stop trying.
            if (++cpuFailures >= 3) cpuUsable = false;
            return -1;
        }
        cpuFailures = 0;
        return v;
    }

    /** Free physical memory, megabytes (0 when it can't be read). */
    public static int freeRamMb() {
        double bytes = OS.osNumber("getFreeMemorySize", "getFreePhysicalMemorySize");
        return bytes < 0 ? 0 : (int) (bytes / (1024.0 * 1024.0));
    }

    /**
     * Free space, in MB, on the drive containing {@code path} (or its nearest
     * existing ancestor). Returns 0 rather than throwing if the path can't be
     * stat'd.
     */
    public static long diskFreeMb(Path path) {
        try {
            File f = existing(path);
            return f == null ? 0 : f.getUsableSpace() / (1024L * 1024L);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Total drive capacity, in MB. See {@link #diskFreeMb(Path)}. */
    public static long diskTotalMb(Path path) {
        try {
            File f = existing(path);
            return f == null ? 0 : f.getTotalSpace() / (1024L * 1024L);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Nearest existing ancestor of {@code path} — walks up until one exists. */
    private static File existing(Path path) {
        Path p = path == null ? Path.of(".") : path.toAbsolutePath();
        while (p != null && !Files.exists(p)) p = p.getParent();
        return p == null ? null : p.toFile();
    }

    /** Cached "Name\nMHz" readout. */
    private static volatile String cpuModel;

    /** Human-readable CPU identity with clock — queried once, then cached. */
    public static String cpuModel() {
        if (cpuModel != null) return cpuModel;
        String name = "";
        int mhz = 0;
        try {
            if (OS.WINDOWS) {
                String reg = run("reg", "query",
                        "HKLM\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0");
                Matcher n = Pattern.compile("ProcessorNameString\\s+REG_SZ\\s+(.+)").matcher(reg);
                if (n.find()) name = n.group(1).trim();
                Matcher m = Pattern.compile("~MHz\\s+REG_DWORD\\s+0x([0-9a-fA-F]+)").matcher(reg);
                if (m.find()) mhz = Integer.parseInt(m.group(1), 16);
            } else if (OS.MAC) {
                name = run("sysctl", "-n", "machdep.cpu.brand_string").trim();
            } else {
                for (String ln : java.nio.file.Files.readAllLines(Path.of("/proc/cpuinfo"))) {
                    int i = ln.indexOf(':');
                    if (i < 0) continue;
                    String key = ln.substring(0, i).trim(), val = ln.substring(i + 1).trim();
                    if (name.isEmpty() && (key.equals("model name") || key.equals("Hardware"))) name = val;
                    if (mhz == 0 && key.equals("cpu MHz")) mhz = (int) Double.parseDouble(val);
                }
            }
        } catch (Exception ignored) {}
        name = name.replaceAll("\\((R|TM)\\)", "").replaceAll("\\s+", " ").trim();
        cpuModel = name + (mhz > 0 ? "\n" + mhz : "");
        return cpuModel;
    }

    private static String run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        p.waitFor(5, TimeUnit.SECONDS);
        return new String(out, Charset.defaultCharset());
    }
}
