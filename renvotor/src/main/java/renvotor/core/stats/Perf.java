package renvotor.core.stats;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renvotor.core.Dirs;
import renvotor.util.Json;

/**
 * Підсумок замірів однієї сесії: їх друкує агент у JVM гри рядками {@code [TCLPERF] …}.
 *
 * @param avgFps     середній FPS
 * @param lowFps     просідання: FPS, нижче якого було 5% замірів
 * @param peakHeapMb найбільше зайнятої пам'яті, МБ
 * @param heapMaxMb  виділено пам'яті (-Xmx), МБ
 * @param avgCpu     середнє навантаження процесора 0..1, або -1, коли невідомо
 * @param gcMs       сумарний час збирання сміття
 * @param samples    скільки замірів пішло в підсумок
 */
public record Perf(int avgFps, int lowFps, int peakHeapMb, int heapMaxMb, double avgCpu, long gcMs, int samples) {

    public Json toJson() {
        return Json.object().put("fps", avgFps).put("low", lowFps).put("heap", peakHeapMb)
                .put("heapMax", heapMaxMb).put("cpu", avgCpu).put("gc", gcMs).put("n", samples);
    }

    /** Null для відсутнього чи не-об'єктного вузла: старі сесії замірів не мають. */
    public static Perf fromJson(Json node) {
        if (node == null || !node.isObject()) return null;
        return new Perf(node.get("fps").asInt(0), node.get("low").asInt(0), node.get("heap").asInt(0),
                node.get("heapMax").asInt(0), node.get("cpu").asDouble(-1), node.get("gc").asLong(0),
                node.get("n").asInt(0));
    }

    /** Збирає рядки агента під час гри (потік виводу гри), підсумок — після виходу. */
    public static final class Recorder {
        private final List<Integer> fps = new ArrayList<>();
        private int peakHeap, heapMax, cpuCount;
        private double cpuSum;
        private long gc;

        public synchronized void feed(String line) {
            if (line == null || !line.startsWith("[TCLPERF]")) return;
            int f = -1, heap = -1, max = -1;
            double cpu = -1;
            long g = 0;
            for (String token : line.substring(9).trim().split("\\s+")) {
                int eq = token.indexOf('=');
                if (eq <= 0) continue;
                String key = token.substring(0, eq), value = token.substring(eq + 1);
                try {
                    switch (key) {
                        case "fps" -> f = (int) Math.round(Double.parseDouble(value));
                        case "heapUsed" -> heap = Integer.parseInt(value);
                        case "heapMax" -> max = Integer.parseInt(value);
                        case "cpu" -> cpu = Double.parseDouble(value);
                        case "gcMs" -> g = Long.parseLong(value);
                        default -> { }
                    }
                } catch (NumberFormatException ignored) {
                    // битий токен пропускаємо, решта рядка йде в облік
                }
            }
            // Без кадрів (завантаження, гра не дала їх порахувати) замір не рахується.
            if (f <= 0) return;
            fps.add(f);
            peakHeap = Math.max(peakHeap, heap);
            heapMax = Math.max(heapMax, max);
            if (cpu >= 0 && cpu <= 1) {
                cpuSum += cpu;
                cpuCount++;
            }
            gc += Math.max(0, g);
        }

        /** Null, коли жодного придатного заміру не надійшло. */
        public synchronized Perf result() {
            if (fps.isEmpty()) return null;
            int[] sorted = fps.stream().mapToInt(Integer::intValue).sorted().toArray();
            int avg = (int) Math.round(Arrays.stream(sorted).average().orElse(0));
            int low = sorted[(int) Math.floor((sorted.length - 1) * 0.05)];
            return new Perf(avg, low, peakHeap, heapMax, cpuCount == 0 ? -1 : cpuSum / cpuCount, gc, sorted.length);
        }
    }

    private static volatile Path agent;

    /**
     * Jar агента замірів, розпакований із ресурсів лаунчера в {@code <root>/agent}.
     * Null, коли ресурсу немає чи записати не вдалося, — тоді гра йде без агента.
     */
    public static Path agent() {
        Path ready = agent;
        if (ready != null && Files.isRegularFile(ready)) return ready;
        try (InputStream in = Perf.class.getResourceAsStream("/renvotor/perf-agent.jar")) {
            if (in == null) return null;
            byte[] bytes = in.readAllBytes();
            Path file = Dirs.root().resolve("agent").resolve("perf-agent.jar");
            // Переписуємо лише інший вміст: jar може бути відкритий грою, що ще йде.
            if (!Files.isRegularFile(file) || !Arrays.equals(Files.readAllBytes(file), bytes)) {
                Files.createDirectories(file.getParent());
                Path part = file.resolveSibling(file.getFileName() + ".part");
                Files.write(part, bytes);
                Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
            }
            agent = file;
            return file;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
