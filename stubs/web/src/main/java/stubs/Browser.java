package stubs;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Stand-in for the system web browser; not the product's code. {@code stubs/bin/xdg-open} starts
 * it with the stand's hosts file and trust store: it opens the page, follows every redirect
 * (also to a loopback {@code http://127.0.0.1:<port>/} sign-in address) and prints where it ended.
 */
public final class Browser {

    private Browser() {}

    public static void main(String[] args) throws Exception {
        HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS)
                .connectTimeout(Duration.ofSeconds(10)).build();
        HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(args[0]))
                .header("User-Agent", "stand-in browser").build(), HttpResponse.BodyHandlers.ofString());
        System.out.println("[browser] " + args[0] + " -> " + page.uri() + " " + page.statusCode());
        String text = page.body().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        System.out.println("[browser] " + text.substring(0, Math.min(300, text.length())));
    }
}
