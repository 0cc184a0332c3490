package renvotor.core.ai;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.LoaderVersion;
import renvotor.core.loaders.Loaders;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.ModInstall;
import renvotor.core.mods.Modrinth;
import renvotor.core.server.Servers;
import renvotor.util.Hash;
import renvotor.util.Json;
import renvotor.util.Lang;

/// Lets the AI assemble a full build ("a hard medieval pack with a minimap")
/// and turns its proposal into an installed profile: a compatible loader
/// version, the mods, their library dependencies and the resource packs — one
/// profile inside the app, its mods in an isolated folder.
///
/// The assistant decides the composition, but the code decides the
/// mechanics: items are resolved to one exact version with their required
/// libraries, and conflicts are removed by code.
public final class BuildPlanner {
	/// After this many searches every search result tells the model to stop
	/// searching and propose the build.
	private static final int SEARCHES_BEFORE_NUDGE = 10;

	private BuildPlanner() {
	}

	/// One item of the proposal: a mod, resource pack or shader, with why it
	/// is in the build.
	public record Item(String projectId, String title, String type, String reason) {
	}

	/// An installed item and the exact version selected during planning.
	/// Installation consumes this version and does not resolve anything again.
	public record Pinned(String projectId, String title, String type, Modrinth.Version version) {
	}

	/// The resolved proposal: the requested items, the added libraries, the
	/// changes the resolver made, the pinned files to install and the
	/// constraints the files put on the loader version.
	public record Plan(String name, String minecraft, LoaderKind loader, int ramMb,
					   List<Item> items, String summary,
					   List<Item> libraries,
					   List<BuildResolver.Change> changes,
					   List<Pinned> files,
					   List<JarMeta.Dep> loaderNeeds) {
	}

	/// A conversation that designs a build. `propose_build` validates the
	/// plan, resolves it against the catalog and hands it to `onPlan`.
	public static Conversation conversation(Profiles profiles, Servers servers,
											Settings settings, VersionIndex versions,
											Consumer<Plan> onPlan) {
		List<Conversation.Tool> tools = new ArrayList<>();
		tools.add(Tools.launcherState(profiles, servers, settings, versions));
		tools.add(Tools.gameVersions(versions));
		tools.add(Tools.loaderVersions());
		tools.add(focusedSearch(Tools.searchMods("", List.of())));
		tools.add(Tools.modVersion());
		tools.add(proposeTool(onPlan));

		String prompt = """
                You are the build assembler of RenvoTor, a Minecraft Java launcher. The user describes the Minecraft build \
                they want (theme, favourite mods, performance, shaders, etc.). Your job is to design a working build and \
                submit it with the propose_build tool.

                Process:
                1. Call get_launcher_state to see the user's hardware (for memory and how heavy the build can be).
                2. Choose a Minecraft version and a loader (fabric, neoforge, forge or quilt) that fit the request. Prefer a \
                   version where the requested mods exist; when the user doesn't care, prefer a well-supported release \
                   (Fabric for performance/client mods, NeoForge for big content mods, Forge for older content packs). \
                   The newest version usually has few mods yet. Default to 1.21.1 for Fabric and NeoForge and 1.20.1 for \
                   Forge: those have the largest catalogs. Avoid in-between versions like 1.20.2-1.20.6.
                3. The user describes the build in their own language, but the catalog only understands English. Turn every wish \
                   into short English keywords or known mod names (e.g. "мінікарта" -> "minimap", "механізми" -> "create", \
                   "воєнна" -> "guns", then "military", then "vehicles") and search_mods with the game version and loader. \
                   Search one idea per call with 1-2 words: the catalog needs every word to match, so a list of words finds \
                   nothing. Aim for roughly 8-20 mods and don't spend more than ~15 searches. Use the exact project id from the \
                   results; use check_mod_version when unsure. If a search is empty, retry with other English keywords or \
                   another version before giving up — never tell the user that such mods don't exist after one empty search. \
                   Never include a project you didn't find in the catalog for that version and loader. Do NOT list library \
                   dependencies (Fabric API, Architectury, Cloth Config, GeckoLib...): the launcher resolves exact \
                   versions, adds every required library from the dependency graph and removes conflicts by itself.
                4. Keep the build coherent: no two mods doing the same thing (e.g. not Sodium and Embeddium together), include \
                   performance mods unless the user objects, and match the size of the build to the hardware.
                5. Memory: pick ram_mb for the build (multiple of 512) using the hardware; typically 3072-4096 for light \
                   builds, 6144-8192 for heavy ones, never more than total RAM minus 3 GB.
                6. Call propose_build exactly once with the final plan. After that, reply with a short summary.

                If the user asks for changes after a proposal, adjust and call propose_build again with the full updated plan.
                Resource packs (type resourcepack) and shader packs (type shader, needs Iris on Fabric/Quilt or Oculus on Forge) \
                can be included too when requested.
""";
		return new Conversation(() -> prompt + TclAi.rules(), tools).maxTokens(8_192).feature("build");
	}

	/// Keeps the research loop short: repeating an exact search answers with a
	/// reminder instead of hitting the catalog again, and after
	/// SEARCHES_BEFORE_NUDGE searches every result carries a "propose now"
	/// instruction.
	private static Conversation.Tool focusedSearch(Conversation.Tool inner) {
		// This state lives in the closure, so each conversation keeps its own set of past searches
		// and its own count. The int array is the counter the lambda can change.
		var seen = new LinkedHashSet<String>();
		int[] searches = {0};
		return new Conversation.Tool(inner.name(), inner.description(), inner.schema(), args -> {
			// The key ignores case and surrounding spaces. "Minimap" and "minimap " with the same
			// type, version and loader count as one search.
			String key = (args.get("query").string("").trim() + "|" + args.get("type").string("").trim()
					+ "|" + args.get("game_version").string("").trim()
					+ "|" + args.get("loader").string("").trim())
					.toLowerCase(Locale.ROOT).trim();
			// A repeated search returns before the counter moves, so only real catalog calls count
			// toward the nudge.
			if (!seen.add(key)) {
				return "You already searched exactly this — use the results you got earlier "
						+ "(their ids are above). Search something different or call propose_build.";
			}
			String result = inner.run().run(args);
			// The nudge is appended on the tenth search and on every search after it, not just
			// once.
			if (++searches[0] >= SEARCHES_BEFORE_NUDGE) {
				result += "\n\n[" + searches[0] + " searches done: that is enough — "
						+ "call propose_build now with the best mods you found.]";
			}
			return result;
		});
	}

	private static Conversation.Tool proposeTool(Consumer<Plan> onPlan) {
		// Counts proposals that dropped a user wish, so the retry hint below is offered only once
		// per conversation.
		int[] retries = {0};
		Json itemSchema = Json.object()
				.put("type", "object")
				.put("properties", Json.object()
						.put("project_id", Json.object().put("type", "string").put("description", "Modrinth project id from search results"))
						.put("title", Json.object().put("type", "string"))
						.put("type", Json.object().put("type", "string").put("description", "mod | resourcepack | shader"))
						.put("reason", Json.object().put("type", "string").put("description", "Why it is in the build, short, in the user's language")))
				.put("required", Json.array().add("project_id").add("title").add("type").add("reason"));
		Json schema = Json.object()
				.put("type", "object")
				.put("properties", Json.object()
						.put("name", Json.object().put("type", "string").put("description", "Build name, short"))
						.put("minecraft_version", Json.object().put("type", "string"))
						.put("loader", Json.object().put("type", "string").put("description", "fabric | quilt | forge | neoforge"))
						.put("ram_mb", Json.object().put("type", "integer"))
						.put("summary", Json.object().put("type", "string").put("description", "Two or three sentences about the build, in the user's language"))
						.put("items", Json.object().put("type", "array").put("items", itemSchema)))
				.put("required", Json.array().add("name").add("minecraft_version").add("loader").add("ram_mb").add("summary").add("items"));
		return new Conversation.Tool("propose_build",
				"Submit the final build plan. The launcher shows it to the user, who then installs it with one click.", schema, args -> {
			LoaderKind loader = Tools.loaderOf(args.get("loader").string(""));
			if (loader == null || loader == LoaderKind.VANILLA) {
				throw new IllegalArgumentException("loader must be fabric, quilt, forge or neoforge");
			}
			String mc = args.get("minecraft_version").string("").trim();
			if (mc.isBlank()) throw new IllegalArgumentException("minecraft_version is required");
			List<Item> items = new ArrayList<>();
			for (Json j : args.get("items")) {
				String id = j.get("project_id").string("").trim();
				// Items without a project id are skipped silently. If every item is skipped, the
				// plan is rejected below.
				if (id.isBlank()) continue;
				String type = j.get("type").string("mod");
				// Any other type, including a missing one, is treated as a mod.
				if (!"resourcepack".equals(type) && !"shader".equals(type)) type = "mod";
				items.add(new Item(id, j.get("title").string(id), type, j.get("reason").string("")));
			}
			if (items.isEmpty()) throw new IllegalArgumentException("the build has no items");
			// Resolution runs before onPlan. A plan where nothing resolves throws here and never
			// reaches the user.
			Checked checked = checked(items, mc, loader);
			// Rounds to the nearest multiple of 512, ties up, with a floor of 2048. For example,
			// 3000 gives 3072, 3400 gives 3584, and 0 or a negative gives 2048. A value near
			// Integer.MAX_VALUE wraps negative on the +256 and also ends at 2048.
			int ram = Math.max(2 * 1024, (args.get("ram_mb").asInt(4096) + 256) / 512 * 512);
			onPlan.accept(plan(args.get("name").string(Lang.t("Збірка від ШІ")),
					mc, loader, ram, args.get("summary").string(""), checked.result()));
			String reply = "The plan is now shown to the user with an Install button. "
					+ "Reply with a brief summary; do not repeat the full list.";
			if (!checked.notes().isEmpty()) {
				// The model sees what the code changed; one retry is allowed
				// when the user asked for something specific that was dropped.
				boolean userWishDropped = checked.result().changes().stream()
						.anyMatch(c -> c.kind() == BuildResolver.Kind.REMOVED && c.whyUser() != null);
				reply += " The launcher resolved exact versions and dependencies and fixed conflicts. "
						+ "The plan shown already includes these changes:\n- "
						+ String.join("\n- ", checked.notes());
				// The counter moves only when a wish was dropped, because && short-circuits. The
				// post-increment shows the retry hint on the first such proposal only.
				if (userWishDropped && retries[0]++ == 0) {
					reply += "\nIf a removed mod was something the user explicitly asked for, "
							+ "you may call propose_build ONE more time with a compatible alternative "
							+ "(search for it first) - never re-add a removed mod. "
							+ "Otherwise just summarise, mentioning what was removed.";
				} else {
					reply += "\nMention briefly what was removed and why; "
							+ "do not call propose_build again unless the user asks for changes.";
				}
			}
			return reply;
		});
	}

	private record Checked(BuildResolver.Result result, List<String> notes) {
	}

	private static Checked checked(List<Item> items, String mc, LoaderKind loader) throws IOException {
		List<BuildResolver.Request> requests = new ArrayList<>();
		for (Item item : items) {
			requests.add(new BuildResolver.Request(
					item.projectId(), item.title(), item.type(), item.reason()));
		}
		BuildResolver.Result result =
				new BuildResolver(source(), mc, loader, true).resolve(requests);
		// Dependencies alone do not make a build. With no requested entry left, the notes go back
		// to the model so it can pick another version or other mods.
		if (result.requested().isEmpty()) {
			throw new IllegalArgumentException("Nothing from this plan works for "
					+ loader.title + " " + mc + ":\n- "
					+ String.join("\n- ", result.notes())
					+ "\nChoose another game version or other mods and call propose_build again.");
		}
		return new Checked(result, result.notes());
	}

	/// The live catalog, with jars cached in the planner's cache folder.
	private static CatalogSource source() {
		return CatalogSource.live(jarCache());
	}

	private static Path jarCache() {
		return Dirs.cache().resolve("ai-plan");
	}

	/**
	 * Every resolved entry becomes a pinned file, in resolver order. Only the display lists are
	 * split: dependencies go into libraries and the rest into items.
	 */
	static Plan plan(String name, String mc, LoaderKind loader, int ram, String summary,
	                 BuildResolver.Result result) {
		List<Item> items = new ArrayList<>();
		List<Item> libraries = new ArrayList<>();
		List<Pinned> files = new ArrayList<>();
		for (BuildResolver.Entry entry : result.entries()) {
			var item = new Item(entry.projectId, entry.title, entry.type,
					entry.reason == null ? "" : entry.reason);
			(entry.origin == BuildResolver.Origin.DEPENDENCY ? libraries : items).add(item);
			files.add(new Pinned(entry.projectId, entry.title, entry.type, entry.version));
		}
		return new Plan(name, mc, loader, ram, items, summary, libraries, result.changes(),
				files, result.loaderNeeds());
	}

	/// What installing a plan produced: the new profile and the titles of
	/// the files that could not be installed (the build installs without them).
	public record Result(Profile profile, List<String> missed) {
	}

	/// Installs the loader, creates the profile and its folder, then installs
	/// every pinned file. A file that fails is reported as missed and does not
	/// undo the rest of the build; a cancelled install removes the folder.
	public static Result install(Plan plan, Profiles profiles, Settings settings,
								 VersionIndex versions, Progress progress) throws IOException {
		progress.status(Lang.t("Шукаємо версію ") + plan.loader().title
				+ Lang.t(" для ") + plan.minecraft());
		// An empty list fails before anything is installed or any folder is created.
		List<LoaderVersion> found = Loaders.list(plan.loader(), plan.minecraft());
		if (found.isEmpty()) {
			throw new IOException(plan.loader().title + Lang.t(" не має збірок для Minecraft ") + plan.minecraft());
		}
		// chooseLoader needs a non-empty list, which the check above guarantees.
		LoaderVersion version = chooseLoader(found, plan.loader(), plan.loaderNeeds());

		// A cancel here or right after the loader install throws before the profile folder exists,
		// so there is nothing to remove yet.
		progress.checkCancelled();
		progress.status(Lang.t("Ставимо ") + plan.loader().title + " " + version.label());
		String versionId = Loaders.install(plan.loader(), plan.minecraft(), version.id(), versions, settings, progress);
		progress.checkCancelled();

		Profile profile = new Profile();
		profile.name = plan.name().isBlank() ? Lang.t("Збірка від ШІ") : plan.name().trim();
		for (Profile existing : profiles.all()) {
			if (existing.name.equalsIgnoreCase(profile.name)) profile.name = profile.name + " 2";
		}
		profile.versionId = versionId;
		profile.loader = plan.loader().name();
		profile.loaderVersion = version.id();
		profile.ramMb = plan.ramMb();
		// The note keeps at most 200 characters of the summary, plus an ellipsis.
		profile.note = plan.summary().length() > 200
				? plan.summary().substring(0, 200) + "…" : plan.summary();
		// The hue is computed from the final name, so the same name always gets the same colour.
		profile.hue = Math.abs(profile.name.hashCode()) % 360;
		Path dir = profiles.isolatedDirFor(profile);
		profile.gameDir = dir.toAbsolutePath().toString();
		// The folders exist before any file is copied, so fill writes into a ready layout.
		Files.createDirectories(dir.resolve("mods"));
		Files.createDirectories(dir.resolve("saves"));
		Files.createDirectories(dir.resolve("resourcepacks"));

		List<String> missed = new ArrayList<>();
		// Only cancellation escapes fill; per-file failures are already collected in missed.
		try {
			fill(plan, dir, missed, progress);
		} catch (Progress.Cancelled cancelled) {
			// a cancelled install leaves no half-filled folder behind
			removeTree(dir);
			throw cancelled;
		}
		// fill reports one file short of the total, so this marks the bar complete.
		progress.bytes(plan.files().size(), plan.files().size());
		progress.log(Lang.t("Збірку «") + profile.name + Lang.t("» зібрано у ") + dir);
		return new Result(profile, missed);
	}

	/// Picks the loader build: recommended builds first, then stable ones,
	/// then the rest; the first that satisfies every constraint wins. When
	/// none does, the first build in that order is used.
	static LoaderVersion chooseLoader(List<LoaderVersion> found, LoaderKind kind,
			                          List<JarMeta.Dep> constraints) {
		// Three passes build the preference order. The contains check keeps a build that is both
		// recommended and stable from appearing twice.
		List<LoaderVersion> ordered = new ArrayList<>();
		for (LoaderVersion v : found) if (v.recommended()) ordered.add(v);
		for (LoaderVersion v : found) if (v.stable() && !ordered.contains(v)) ordered.add(v);
		for (LoaderVersion v : found) if (!ordered.contains(v)) ordered.add(v);
		for (LoaderVersion v : ordered) {
			String number = loaderNumber(kind, v);
			boolean ok = true;
			// A null constraint list means no constraints, so the first build in order wins.
			for (var need : constraints == null ? List.<JarMeta.Dep>of() : constraints) {
				if (!JarMeta.satisfies(need, number)) {
					ok = false;
					break;
				}
			}
			if (ok) return v;
		}
		// Falls back to the most preferred build even though it breaks a constraint.
		return ordered.get(0);
	}

	/// The number a loader constraint is matched against: the build's label,
	/// for Forge and NeoForge cut at the first dash unless a beta or alpha
	/// tag follows it.
	private static String loaderNumber(LoaderKind kind, LoaderVersion v) {
		String id = v.label();
		if (kind == LoaderKind.FORGE || kind == LoaderKind.NEOFORGE) {
			int dash = id.indexOf('-');
			// For example, "47.2.0-rc" becomes "47.2.0", while "20.4.80-beta" stays whole so its
			// tag takes part in the match. A dash at index 0 leaves the label untouched.
			if (dash > 0 && !id.substring(dash + 1).matches("(beta|alpha).*")) {
				id = id.substring(0, dash);
			}
		}
		return id;
	}

	private static void fill(Plan plan, Path dir, List<String> missed, Progress progress) {
		// Mod jars already downloaded during planning are copied from the
		// cache after a hash check; everything else is installed normally.
		Path shared = jarCache();
		// done counts files started, so bytes reports done-1: the files finished before this one.
		int total = plan.files().size(), done = 0;
		for (Pinned file : plan.files()) {
			progress.checkCancelled();
			done++;
			progress.status(Lang.t("Ставимо ") + file.title() + "  (" + done + "/" + total + ")");
			progress.bytes(done - 1, total);
			try {
				var version = file.version();
				// This path must match CatalogSource.Live.cachedJar for the same folder: the sha1
				// when known, otherwise the version id, plus ".jar".
				Path cached = shared.resolve((version.file().sha1().isBlank()
						? version.id() : version.file().sha1()) + ".jar");
				// Only mods use the cache. With a known sha1 the cached jar must match it; with no
				// sha1 the cached jar is used unchecked.
				if ("mod".equals(file.type()) && Files.isRegularFile(cached)
						&& (version.file().sha1().isBlank()
							|| version.file().sha1().equalsIgnoreCase(Hash.sha1(cached)))) {
					Path target = dir.resolve(InstalledMods.folderFor(file.type()));
					Files.createDirectories(target);
					// The catalog file name is cut to its last path segment before it is joined to
					// the target folder.
					Files.copy(cached, target.resolve(safeName(version.file().name())),
							StandardCopyOption.REPLACE_EXISTING);
				} else {
					ModInstall.install(dir, file.type(), version);
				}
			} catch (IOException | RuntimeException e) {
				// The broad catch also takes Progress.Cancelled. Rethrowing it stops the loop
				// instead of recording the cancel as a missed file.
				if (e instanceof Progress.Cancelled cancelled) {
					throw cancelled;
				}
				// A failed file is only recorded; the remaining files still install.
				missed.add(file.title());
				progress.log(Lang.t("Не вдалося поставити ") + file.title() + ": " + e.getMessage());
			}
		}
	}

	private static String safeName(String name) {
		// Backslashes count as separators too, so "a\b.jar" and "a/b.jar" both become "b.jar". An
		// empty last segment becomes "mod.jar".
		String n = name.replace('\\', '/');
		int slash = n.lastIndexOf('/');
		String base = slash < 0 ? n : n.substring(slash + 1);
		return base.isBlank() ? "mod.jar" : base;
	}

	/// Removes files a cancelled install already wrote into its folder.
	private static void removeTree(Path dir) {
		try (var s = Files.walk(dir)) {
			// Reverse order visits children before their parent, so each directory is empty when
			// it is deleted. Errors are ignored so cleanup never replaces the Cancelled being
			// rethrown.
			for (Path p : s.sorted(Comparator.reverseOrder()).toList()) {
				Files.deleteIfExists(p);
			}
		} catch (IOException ignored) {
		}
	}
}
