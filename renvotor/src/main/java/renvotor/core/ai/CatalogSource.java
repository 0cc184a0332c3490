package renvotor.core.ai;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import renvotor.core.mods.Modrinth;
import renvotor.util.Hash;
import renvotor.util.Http;
import renvotor.util.Json;

/// Where the build planner reads its facts from: the live Modrinth API with
/// downloaded jars, or a recorded snapshot that is replayed without the
/// network.
public interface CatalogSource {
	/**
	 * Endpoints are appended as given, so they must start with a slash.
	 */
	static final String API = "https://api.modrinth.com/v2";

	/// A Modrinth API answer by endpoint path, e.g. `/search?...` or
	/// `/version/{id}`.
	Json api(String endpoint) throws IOException;

	/// Jar metadata of a version file, or `null` when the jar cannot be
	/// fetched or read.
	JarMeta jar(Modrinth.Version version);

	/// Where the source keeps a version's jar, or `null` when it keeps none.
	default Path cachedJar(Modrinth.Version version) {
		return null;
	}

	static CatalogSource live(Path jarCache) {
		return new Live(jarCache, null);
	}

	/// The live source that also saves everything it reads into `recordDir`,
	/// so it can be replayed later.
	static CatalogSource recording(Path jarCache, Path recordDir) {
		return new Live(jarCache, recordDir);
	}

	static CatalogSource replay(Path recordDir) {
		return new Replay(recordDir);
	}

	final class Live implements CatalogSource {
		private final Path cache;
		private final Path record;
		/**
		 * Answers are kept per instance. A failed request is not stored and is retried on the next
		 * call.
		 */
		private final Map<String, Json> api = new ConcurrentHashMap<>();
		private final Map<String, JarMeta> jars = new ConcurrentHashMap<>();

		Live(Path cache, Path record) {
			this.cache = cache;
			this.record = record;
		}

		@Override
		public Json api(String endpoint) throws IOException {
			Json hit = api.get(endpoint);
			if (hit != null) {
				return hit;
			}
			Json result = Http.getJson(API + endpoint);
			api.put(endpoint, result);
			// Recording happens only after a successful fetch. The "api:" prefix keeps these
			// entries apart from jar entries.
			if (record != null) save(record, "api:" + endpoint, result);
			return result;
		}

		@Override
		public JarMeta jar(Modrinth.Version version) {
			// The key is the file's sha1 when known, otherwise the version id. cachedJar and
			// Replay.jar must build the same key.
			String key = version.file().sha1().isBlank() ? version.id() : version.file().sha1();
			JarMeta hit = jars.get(key);
			if (hit != null) {
				return hit;
			}
			Path target = cachedJar(version);
			try {
				// A jar already on disk is reused without another download.
				if (!Files.exists(target)) {
					Files.createDirectories(cache);
					Http.download(version.file().url(), target, version.file().sha1(),
							progress -> {
							});
				}
				JarMeta meta = JarMeta.read(target);
				jars.put(key, meta);
				if (record != null) save(record, "jar:" + key, meta.toJson());
				return meta;
			} catch (IOException e) {
				// A failed download or read is not remembered, so a later call tries again.
				return null;
			}
		}

		@Override
		public Path cachedJar(Modrinth.Version version) {
			String key = version.file().sha1().isBlank() ? version.id() : version.file().sha1();
			return cache.resolve(key + ".jar");
		}
	}

	final class Replay implements CatalogSource {
		private final Path dir;

		Replay(Path dir) {
			this.dir = dir;
		}

		@Override
		public Json api(String endpoint) throws IOException {
			Path file = dir.resolve(file("api:" + endpoint));
			// A missing recording fails like a network error instead of going to the network.
			if (!Files.exists(file)) {
				throw new IOException("not recorded: " + endpoint);
			}
			return Json.parse(Files.readString(file, StandardCharsets.UTF_8));
		}

		@Override
		public JarMeta jar(Modrinth.Version version) {
			String key = version.file().sha1().isBlank() ? version.id() : version.file().sha1();
			Path file = dir.resolve(file("jar:" + key));
			try {
				return Files.exists(file)
						? JarMeta.fromJson(Json.parse(Files.readString(file, StandardCharsets.UTF_8))) : null;
			} catch (IOException | RuntimeException e) {
				return null;
			}
		}
	}

	static String file(String key) {
		// Endpoints contain slashes and query marks. The first 20 characters of the key's sha1
		// give a flat file name that save and replay both compute the same way.
		return Hash.sha1(key).substring(0, 20) + ".json";
	}

	private static void save(Path dir, String key, Json value) {
		try {
			Files.createDirectories(dir);
			// Save errors are swallowed, so recording never fails a live lookup.
			Files.writeString(dir.resolve(file(key)), value.toString(), StandardCharsets.UTF_8);
		} catch (IOException ignored) {
		}
	}
}
