package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for api.ipify.org (the caller's public IP); not the product's code. Everyone on this
 * machine is behind the stand-in router, so the internet sees its external address.
 */
final class Ipify implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Web.text(ex, 200, Router.EXTERNAL);
    }
}
