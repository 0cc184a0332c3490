package renvotor.core;

import java.util.regex.Pattern;

/** Номер хмарного профілю, напр. {@code #G73821}: «#», літера й п'ять цифр. */
public final class ProfileId {

    private static final Pattern CODE = Pattern.compile("#[A-Za-z][0-9]{5}");

    private ProfileId() {}

    public static boolean valid(String code) {
        return code != null && CODE.matcher(code.trim()).matches();
    }

    /** Номер профілю, в який увійдено, або {@code ""}. */
    public static String current(Settings s) {
        return valid(s.profileId) ? s.profileId : "";
    }

    /** Ігри без входу не записуються. */
    public static boolean tracksStats(Settings s) {
        return valid(s.profileId);
    }
}
