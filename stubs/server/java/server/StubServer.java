package server;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the product's servers, not the real ones: the IM server (TCP, wire format at the top of ImServer)
 * and the web API (HTTP, HttpApi) in one program, bound to 127.0.0.1, answering from one shared in-memory state
 * seeded from stubs/server/seed.json.
 * Run: java -cp <test classes>:<gson jar> server.StubServer [imPort 5771] [httpPort 8002] [seed file]
 * Tests: StubServer s = new StubServer(0, 0).start(); ... s.getImPort(), s.getHttpPort() ... s.stop();
 * (port 0 takes a free port).
 */
public class StubServer {
    final Store store;
    final ImServer im;
    final HttpApi http;
    final int imPort, httpPort;

    public StubServer(int imPort, int httpPort) throws IOException {
        this(imPort, httpPort, defaultSeed());
    }

    public StubServer(int imPort, int httpPort, String seedPath) throws IOException {
        this.imPort = imPort;
        this.httpPort = httpPort;
        store = new Store(seedPath);
        im = new ImServer(store);
        http = new HttpApi(store);
    }

    /** stubs/server/seed.json of the project, found from the working directory or one of its parents. */
    static String defaultSeed() {
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/server/seed.json");
            if (f.isFile()) {
                return f.getPath();
            }
        }
        return "stubs/server/seed.json";
    }

    public StubServer start() throws IOException {
        http.start(httpPort);
        im.httpPort = getHttpPort();
        im.start(imPort);
        return this;
    }

    public void stop() throws IOException {
        im.stop();
        http.stop();
    }

    public int getImPort() {
        return im.ss.getLocalPort();
    }

    public int getHttpPort() {
        return http.srv.getAddress().getPort();
    }

    /** The SMS login code last sent to a mobile number (stand-in only, for tests). */
    public String getSmsCode(String mobile) {
        synchronized (store) {
            return store.smsCodes.get(mobile);
        }
    }

    /** The options of a user's latest login still connected, such as its push id (stand-in only, for tests). */
    public JsonObject getLoginOptions(String uid) {
        synchronized (store) {
            List<ImServer.Conn> l = im.online.get(uid);
            return l == null || l.isEmpty() ? null : l.get(l.size() - 1).options;
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 5771,
                args.length > 1 ? Integer.parseInt(args[1]) : 8002, args.length > 2 ? args[2] : defaultSeed()).start();
        System.out.println("[stub] IM on 127.0.0.1:" + s.getImPort() + ", HTTP on http://127.0.0.1:" + s.getHttpPort() + "/");
    }
}
