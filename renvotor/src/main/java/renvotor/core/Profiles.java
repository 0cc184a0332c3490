package renvotor.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import renvotor.util.Json;
import renvotor.util.Lang;

public final class Profiles {
    private final List<Profile> list = new ArrayList<>();
    private String activeId = "";
    /** El archivo existe pero no se pudo leer. */
    private boolean unreadable;

    public boolean unreadable() { return unreadable; }

    public List<Profile> all() { return list; }

    /** Favoritos primero, luego los mas recientes, luego alfabetico. */
    public List<Profile> sorted() {
        List<Profile> out = new ArrayList<>(list);
        // Favorites sort first because the negated flag puts false before true. Recent play comes
        // next: the timestamp is negated so larger values sort first, and negative values count as
        // 0. For example, lastPlayed 500 precedes 300. Ties fall back to the name, compared
        // case-insensitively.
        out.sort(Comparator.comparing((Profile p) -> !p.favorite)
                .thenComparing(p -> -Math.max(p.lastPlayed, 0))
                .thenComparing(p -> p.name.toLowerCase(Locale.ROOT)));
        return out;
    }

    public Profile active() {
        for (Profile p : list) if (p.id.equals(activeId)) return p;
        return null;
    }

    public void setActive(Profile p) { activeId = p == null ? "" : p.id; save(); }

    public Profile find(String id) {
        for (Profile p : list) if (p.id.equals(id)) return p;
        return null;
    }

    /**
     * Selects the new profile and saves at once. adopt below leaves the selection unchanged.
     */
    public void add(Profile p) { list.add(p); activeId = p.id; save(); }

    /** Alta sin tocar la elegida (reconocimiento silencioso de carpetas). */
    public void adopt(Profile p) { list.add(p); save(); }

    public void remove(Profile p) {
        list.remove(p);
        // Removing the active profile clears the selection.
        if (p.id.equals(activeId)) activeId = "";
        save();
    }

    /**
     * Destino sin colisiones para aislar una libreta: profiles/&lt;carpeta&gt; bajo la raiz.
     * Si otra libreta ya usa esa ruta, añade un sufijo numerico: dos libretas jamas
     * comparten mundos.
     */
    public Path isolatedDirFor(Profile p) {
        Path base = Dirs.root().resolve("profiles");
        Path dir = base.resolve(p.folderName());
        int n = 2;
        // Keeps p's own gameDir if it already points here. It also reuses an existing folder that
        // no other profile claims. Only a folder held by another profile moves to the next suffix:
        // name, name-2, name-3.
        while (Files.exists(dir)
                && !dir.equals(Path.of(p.gameDir == null ? "" : p.gameDir))) {
            boolean mine = false;
            for (Profile o : list)
                if (o != p && dir.toString().equals(o.gameDir)) { mine = true; break; }
            if (!mine) break;
            dir = base.resolve(p.folderName() + "-" + (n++));
        }
        return dir;
    }

    /** Exporta la libreta como archivo compartible (del propio perfil). */
    public void export(Profile p, Path dest) throws IOException {
        Json j = p.toJson();
        j.put("renvotorProfile", 1);
        Dirs.writeString(dest, j.pretty());
    }

    /**
     * Importa un archivo exportado: JAMAS sobrescribe — siempre alta nueva (id
     * propio, nombre desambiguado).
     */
    public Profile importFrom(Path src) throws IOException {
        Profile p = Profile.fromJson(Json.parse(Dirs.readString(src)));
        p.id = UUID.randomUUID().toString();
        if (find(p.id) != null) p.id = UUID.randomUUID().toString();
        // Only the first case-insensitive name match adds the suffix, and only once. The suffixed
        // name is not checked again against the other names.
        for (Profile o : list)
            if (o.name.equalsIgnoreCase(p.name)) { p.name = p.name + Lang.t(" (імпорт)"); break; }
        // add also makes the imported profile active and saves.
        add(p);
        return p;
    }

    public static Profiles load() {
        Profiles ps = new Profiles();
        Path file = Dirs.root().resolve("profiles.json");
        if (Files.isRegularFile(file)) {
            try {
                Json j = Json.parse(Dirs.readString(file));
                ps.activeId = j.get("active").string("");
                for (Json e : j.get("profiles")) ps.list.add(Profile.fromJson(e));
            } catch (IOException | RuntimeException ex) {
                // Se marca como ilegible y no se reconocen carpetas.
                System.err.println(Lang.t("Не вдалося прочитати збірки: ") + ex.getMessage());
                Dirs.keepCopy(file);
                // Folder adoption is skipped on this path, so nothing is added to a list that
                // failed to load. Entries parsed before the error stay in the list.
                ps.unreadable = true;
                return ps;
            }
        }
        FolderImport.adopt(ps);
        return ps;
    }

    /**
     * Every change rewrites the whole file. A write error is only logged, and the in-memory list
     * stays as it is.
     */
    public void save() {
        Json arr = Json.array();
        for (Profile p : list) arr.add(p.toJson());
        Json j = Json.object().put("active", activeId).put("profiles", arr);
        try { Dirs.writeString(Dirs.root().resolve("profiles.json"), j.pretty()); }
        catch (IOException e) { System.err.println(Lang.t("Не вдалося зберегти збірки: ") + e.getMessage()); }
    }

}
