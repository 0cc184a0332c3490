/*
 * Signs a player in through the device-code flow. It requests a code, shows it through a callback,
 * and polls the token endpoint until the user confirms in the browser, the code expires, or the
 * caller cancels. chain() then turns the Microsoft token into an Xbox Live token, an XSTS token, a
 * Minecraft services token and the player profile, and builds a Microsoft Account from them.
 * refresh() gets a new Microsoft token from the stored refresh token and runs the same chain. The
 * constructor picks either the launcher client with its endpoints, or a given Azure app, which
 * changes the endpoints, the scope and the ticket prefix.
 */
package renvotor.auth;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Вхід через Microsoft за кодом пристрою: код Microsoft → Xbox Live → XSTS → служби Minecraft
 * → профіль гравця. Те саме, крім коду, — при продовженні сесії.
 */
public final class MicrosoftAuth {

    /** Публічний client_id офіційного лаунчера: з ним ходимо на login.live.com. */
    private static final String LAUNCHER_CLIENT = "00000000402b5328";
    private static final String LIVE = "https://login.live.com/";
    private static final String AZURE = "https://login.microsoftonline.com/consumers/oauth2/v2.0/";
    /**
     * Content type for the bodies built by form().
     */
    private static final String FORM = "application/x-www-form-urlencoded";

    /** Що показати користувачеві: код, сторінка для нього і скільки код живе. */
    public record DeviceCode(String userCode, String verificationUri, String openUri, int expiresInSec) {}

    private final String clientId;
    /** Власний застосунок в Azure — інші адреси й область доступу. */
    private final boolean azure;

    /**
     * A null or blank id falls back to the launcher client, with its endpoints and scope. Any
     * other id is trimmed and treated as an Azure app.
     */
    public MicrosoftAuth(String clientId) {
        azure = clientId != null && !clientId.isBlank();
        this.clientId = azure ? clientId.trim() : LAUNCHER_CLIENT;
    }

    private String scope() {
        return azure ? "XboxLive.signin offline_access" : "service::user.auth.xboxlive.com::MBI_SSL";
    }

    private String tokenUrl() {
        return azure ? AZURE + "token" : LIVE + "oauth20_token.srf";
    }

    /**
     * Повний вхід: показати код (show), чекати, доки користувач підтвердить його в браузері,
     * і пройти весь ланцюжок. cancelled перевіряється між опитуваннями.
     */
    public Account login(Consumer<DeviceCode> show, Consumer<String> status, BooleanSupplier cancelled)
            throws IOException, InterruptedException {
        status.accept(Lang.t("Отримуємо код входу Microsoft…"));
        // The response supplies user_code, verification_uri, an optional
        // verification_uri_complete, device_code, expires_in and interval.
        Json code = Json.parse(Http.post(azure ? AZURE + "devicecode" : LIVE + "oauth20_connect.srf", FORM,
                form("client_id", clientId, "scope", scope(), "response_type", "device_code")));
        String uri = code.get("verification_uri").string("");
        // When verification_uri_complete is missing, openUri is the plain verification page. The
        // code's lifetime defaults to 900 s.
        show.accept(new DeviceCode(code.get("user_code").string(""), uri,
                code.get("verification_uri_complete").string(uri), code.get("expires_in").asInt(900)));
        status.accept(Lang.t("Чекаємо, доки ви підтвердите вхід у браузері…"));

        // The deadline comes from the same expires_in; the 900 s default gives 900000 ms.
        long until = System.currentTimeMillis() + code.get("expires_in").asInt(900) * 1000L;
        // The interval is at least 1 s and 5 s by default.
        long interval = Math.max(1, code.get("interval").asInt(5)) * 1000L;
        while (System.currentTimeMillis() < until) {
            // The sleep comes first, so the first poll happens one interval after the code is
            // shown. Cancellation is checked after the sleep, so it can take up to one interval to
            // take effect.
            Thread.sleep(interval);
            if (cancelled.getAsBoolean()) throw new InterruptedException(Lang.t("Вхід скасовано."));
            try {
                // Until the user confirms, the endpoint answers with an HTTP error, which is
                // handled below. The first successful answer goes straight into the chain.
                Json token = Json.parse(Http.post(tokenUrl(), FORM, form(
                        "grant_type", "urn:ietf:params:oauth:grant-type:device_code",
                        "client_id", clientId, "device_code", code.get("device_code").string(""))));
                return chain(token, status);
            } catch (Http.HttpError e) {
                String error = e.json().get("error").string("");
                // slow_down adds 5 s per reply (5 → 10 → 15 s), and authorization_pending just
                // keeps polling. Any other error ends the login, reporting error_description, or
                // else the error code, or else the HTTP status.
                if ("slow_down".equals(error)) interval += 5000;
                else if (!"authorization_pending".equals(error)) {
                    throw new IOException(Lang.t("Microsoft не дав увійти: ")
                            + e.json().get("error_description").string(error.isBlank() ? "HTTP " + e.status : error));
                }
            }
        }
        // Reached only when the deadline passes without a successful token.
        throw new IOException(Lang.t("Код входу застарів — почніть вхід знову."));
    }

    /** Нова сесія за refresh-токеном; повертає новий акаунт з тим самим UUID. */
    public Account refresh(Account old, Consumer<String> status) throws IOException {
        status.accept(Lang.t("Продовжуємо сесію Microsoft…"));
        Json token;
        try {
            // Any HTTP error from the refresh grant is reported as an expired session, so the user
            // is sent back to sign in again.
            token = Json.parse(Http.post(tokenUrl(), FORM, form("grant_type", "refresh_token",
                    "client_id", clientId, "refresh_token", old.refreshToken, "scope", scope())));
        } catch (Http.HttpError e) {
            throw new IOException(Lang.t("Сесія Microsoft скінчилась — увійдіть знову у вкладці «Акаунти»."));
        }
        return chain(token, status);
    }

    /** Токен Microsoft → Xbox Live → XSTS → служби Minecraft → профіль. */
    private Account chain(Json msToken, Consumer<String> status) throws IOException {
        // If the answer has no refresh token, an empty string is stored in the account.
        String refresh = msToken.get("refresh_token").string("");
        String ms = msToken.get("access_token").string("");

        status.accept(Lang.t("Входимо в Xbox Live…"));
        // The Azure app's token needs the "d=" prefix in RpsTicket; the launcher client's token is
        // sent as is.
        Json xbl = Json.parse(Http.postJson("https://user.auth.xboxlive.com/user/authenticate", Json.object()
                .put("Properties", Json.object().put("AuthMethod", "RPS")
                        .put("SiteName", "user.auth.xboxlive.com").put("RpsTicket", azure ? "d=" + ms : ms))
                .put("RelyingParty", "http://auth.xboxlive.com").put("TokenType", "JWT").toString(),
                "Accept", "application/json"));
        Json xsts;
        try {
            xsts = Json.parse(Http.postJson("https://xsts.auth.xboxlive.com/xsts/authorize", Json.object()
                    .put("Properties", Json.object().put("SandboxId", "RETAIL")
                            .put("UserTokens", Json.array().add(xbl.get("Token").string(""))))
                    .put("RelyingParty", "rp://api.minecraftservices.com/").put("TokenType", "JWT").toString(),
                    "Accept", "application/json"));
        } catch (Http.HttpError e) {
            // XErr chooses the message. Two known codes get their own messages, and any other
            // value shows the code, or the HTTP status when it is blank.
            String xerr = e.json().get("XErr").string("");
            throw new IOException(switch (xerr) {
                case "2148916233" -> Lang.t("У цього акаунта Microsoft немає профілю Xbox — створіть його на xbox.com.");
                case "2148916238" -> Lang.t("Це дитячий акаунт: додайте його до сім'ї Microsoft, щоб грати.");
                default -> Lang.t("Xbox Live не пустив: ") + (xerr.isBlank() ? "HTTP " + e.status : xerr);
            });
        }

        status.accept(Lang.t("Входимо в служби Minecraft…"));
        // The user hash comes from the first xui claim. It is combined with the XSTS token as
        // "XBL3.0 x=<uhs>;<token>".
        String uhs = xsts.get("DisplayClaims").get("xui").get(0).get("uhs").string("");
        Json mc = Json.parse(Http.postJson("https://api.minecraftservices.com/authentication/login_with_xbox",
                Json.object().put("identityToken", "XBL3.0 x=" + uhs + ";" + xsts.get("Token").string("")).toString(),
                "Accept", "application/json"));
        String access = mc.get("access_token").string("");

        Json profile;
        try {
            profile = Json.parse(Http.get("https://api.minecraftservices.com/minecraft/profile",
                    "Authorization", "Bearer " + access));
        } catch (Http.HttpError e) {
            // A 404 from the profile endpoint means the account has no Java Edition. Other HTTP
            // errors propagate unchanged.
            if (e.status == 404) throw new IOException(Lang.t("На цьому акаунті Microsoft немає Minecraft: Java Edition."));
            throw e;
        }
        String id = profile.get("id").string("");
        Account a = new Account();
        a.microsoft = true;
        a.name = profile.get("name").string("");
        // A 32-character undashed id becomes 8-4-4-4-12 form, for example
        // "0123456789abcdef0123456789abcdef" → "01234567-89ab-cdef-0123-456789abcdef". Ids of any
        // other length are kept as they are.
        a.uuid = id.length() == 32 ? id.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5") : id;
        a.accessToken = access;
        a.refreshToken = refresh;
        // expires_in defaults to 86400 s, one day. Account.tokenExpired() treats the session as
        // expired 5 minutes before this time.
        a.expiresAt = System.currentTimeMillis() + mc.get("expires_in").asLong(86400) * 1000L;
        return a;
    }

    /** Тіло форми з пар ім'я, значення. */
    private static byte[] form(String... pairs) {
        StringBuilder b = new StringBuilder();
        // Reads name and value pairs; a trailing name without a value is ignored, since i + 1 must
        // be in range.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (b.length() > 0) b.append('&');
            // URLEncoder writes spaces as '+', so the Azure scope becomes
            // "XboxLive.signin+offline_access".
            b.append(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }
}
