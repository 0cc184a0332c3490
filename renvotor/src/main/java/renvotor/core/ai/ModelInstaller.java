/*
 * Installs a language model into a local Ollama server. info fetches a JSON manifest and checks
 * that it is complete. install then downloads the model file with resume and a sha256 check,
 * uploads it as a blob, creates the model through the Ollama HTTP API, switches the config to it
 * and deletes the local copy. partial and ollamaRunning are probes for the caller: one gives the
 * byte size of a local part file, the other tells whether the server answers.
 */
package renvotor.core.ai;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import renvotor.core.Dirs;
import renvotor.core.Progress;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Установка модели TCL AI в локальную Ollama.
 */
public final class ModelInstaller {
    public static final String MANIFEST = "https://models.example/ai/tclai/tclai.json";

    public record Info(String name, String file, long size, String sha256, Json raw) {}

    private ModelInstaller() {}

    /** Манифест модели из tclai.json: имя, файл, размер, sha256. */
    public static Info info() throws IOException {
        Json json = Http.getJson(MANIFEST);
        String file = json.get("file").string("");
        long size = json.get("size").asLong(0);
        String sha = json.get("sha256").string("");
        // file подставляется в URL установки: только плоское имя файла, без traversal по серверному манифесту.
        if (file.isBlank() || file.contains("/") || file.contains("\\") || size <= 0 || sha.length() != 64) {
            throw new IOException(Lang.t("Сервер віддав неповний опис моделі"));
        }
        // The model name falls back to the first entry of AiConfig.MODELS. The raw JSON is kept
        // for install.
        return new Info(json.get("name").string(AiConfig.MODELS[0][0]), file, size, sha, json);
    }

    /** Базовый адрес Ollama без суффикса /v1. */
    private static String ollama() {
        String base = AiConfig.url();
        // The native /api endpoints sit at the server root, so a configured base that ends in /v1
        // loses those three characters.
        if (base.endsWith("/v1")) base = base.substring(0, base.length() - 3);
        return base;
    }

    public static boolean ollamaRunning() {
        try {
            Http.get(ollama() + "/api/version");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static long partial(Info info) {
        Path part = dir().resolve(info.file() + ".part");
        try {
            return Files.isRegularFile(part) ? Files.size(part) : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    private static Path dir() {
        return Dirs.root().resolve("ai");
    }

    /**
     * Полный цикл: скачать с докачкой, загрузить блоб в Ollama,
     * создать модель, переключить настройки на неё.
     */
    public static void install(Info info, Progress progress) throws IOException {
        // The digest is lowercased and used in the same form for the existence check, the upload
        // path and the create request.
        String sha = "sha256:" + info.sha256().toLowerCase(Locale.ROOT);
        String ollama = ollama();
        Path local = dir().resolve(info.file());

        // When Ollama already holds the blob, both download and upload are skipped.
        if (!Http.exists(ollama + "/api/blobs/" + sha)) {
            if (!Files.isRegularFile(local)) {
                progress.status(Lang.t("Завантажуємо модель TCL AI…"));
                // The model file is resolved against the manifest address, so it must sit next to
                // tclai.json.
                String modelUrl = URI.create(MANIFEST).resolve(info.file()).toString();
                try {
                    Http.downloadResumable(modelUrl, local, info.sha256(), info.size(),
                        done -> progress.bytes(done, info.size()), progress::cancelled);
                } catch (CancellationException e) {
                    // The download's CancellationException is turned into the Progress
                    // cancellation type.
                    throw new Progress.Cancelled();
                }
            }
            progress.checkCancelled();
            progress.status(Lang.t("Передаємо модель в Ollama…"));
            progress.bytes(0, info.size());
            Http.postFile(ollama + "/api/blobs/" + sha, local,
                done -> progress.bytes(done, info.size()), Duration.ofMinutes(30));
        }

        progress.status(Lang.t("Збираємо модель tclai…"));
        progress.bytes(0, 0);
        // Шаблон, система, лицензия и параметры берутся из манифеста.
        Json raw = info.raw();
        Json create = Json.object()
            .put("model", info.name())
            .put("files", Json.object().put(info.file(), sha))
            .put("stream", false);
        for (String key : new String[]{"template", "system", "license"}) {
            if (raw.has(key)) create.put(key, raw.get(key).string(""));
        }
        if (raw.get("parameters").isObject()) create.put("parameters", raw.get("parameters"));
        Http.postJson(ollama + "/api/create", create.write(false), Duration.ofMinutes(10));
        AiConfig.setModel(info.name());
        // The local copy is deleted only after the create call succeeds, so a failed step keeps it
        // for the next attempt.
        Files.deleteIfExists(local);
        progress.log(Lang.t("Модель TCL AI установлено."));
    }
}
