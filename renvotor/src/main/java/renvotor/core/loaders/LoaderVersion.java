package renvotor.core.loaders;

/**
 * Одна збірка завантажувача зі списку. {@code id} — те, що приймає {@link Loaders#install}
 * (для Forge повна версія Maven, напр. "1.20.1-47.2.0"), {@code label} — те, що бачить людина.
 */
public record LoaderVersion(String id, String label, boolean stable, boolean recommended) {}
