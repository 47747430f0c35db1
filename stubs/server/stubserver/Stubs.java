/*
 * Stand-in servers (stubs/): starts, on 127.0.0.1, the replacements of the outside servers that the
 * app talks to. The backend answers at the port that R.string.ddsign_base_server names; port 80
 * answers for the fixed hosts that the code names, which stubs/hosts (given to the JVM as
 * -Djdk.net.hosts.file) sends to 127.0.0.1. Each start begins with fresh state.
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Stubs {
    public static final int BACKEND_PORT = 18080;
    public static final int WEB_PORT = 80;

    private static HttpServer backend;
    private static HttpServer web;
    private static ExecutorService executor;

    private Stubs() {
    }

    /** Stops what runs, then starts every stand-in afresh. */
    public static synchronized void start() throws IOException {
        stop();
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", BACKEND_PORT), 0);
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", WEB_PORT), 0);
        // each stand-in mounts its paths here
        GeoServices.mount(backend, web);
        BackendServer.mount(backend, web);
        WeiboServices.mount(backend, web);
        executor = Executors.newCachedThreadPool();
        backend.setExecutor(executor);
        web.setExecutor(executor);
        backend.start();
        web.start();
    }

    public static synchronized void stop() {
        if (backend != null) {
            backend.stop(0);
            web.stop(0);
            executor.shutdownNow();
            backend = null;
            web = null;
        }
    }
}
