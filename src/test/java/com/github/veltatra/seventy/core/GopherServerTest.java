/*
 * Integration tests that run real GopherServer instances on loopback ports and talk to them over
 * raw sockets. start copies the shipped data into a per-server folder, writes a config file
 * pointing at it, runs the server on a background thread and polls until it is listening; stop
 * then shuts every recorded server down after each test. fetch and request send one selector line
 * and read the whole reply. The tests cover public menus and files, the sign-in flow using a
 * session id scraped from the form, one server proxying another, and direct snap execution with an
 * encode/decode round trip.
 */
package com.github.veltatra.seventy.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.github.veltatra.seventy.core.Gopher.Item;
import com.sun.management.UnixOperatingSystemMXBean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GopherServerTest {
    /**
     * Holds each byte value 0 to 255 once, so any charset or line-ending translation on the binary
     * path breaks the exact comparison.
     */
    static final byte[] BINARY = new byte[256];

    static {
        for (int i = 0; i < BINARY.length; i++) {
            BINARY[i] = (byte) i;
        }
    }

    /**
     * JUnit gives each test a fresh directory; each start call takes its own sub-folder, so two
     * servers in one test keep separate data and sessions.
     */
    @TempDir Path dir;

    /**
     * Records every started server so stop can close it even when an assertion fails partway
     * through a test.
     */
    List<GopherServer> servers = new ArrayList<>();

    /** Starts a server on a free loopback port, on a copy of the shipped data with a sub-folder and a binary file. */
    GopherServer start(String name) throws Exception {
        Path home = Files.createDirectories(dir.resolve(name));
        // Files.walk yields the "data" root before its contents, so each directory is created, as
        // an empty copy, before the files inside it are copied.
        try (Stream<Path> files = Files.walk(Path.of("data"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, home.resolve(file.toString()));
            }
        }
        Files.createDirectories(home.resolve("data/public/sub"));
        Files.writeString(home.resolve("data/public/sub/index.txt"), "iThe sub-folder menu\n");
        Files.write(home.resolve("data/public/file.bin"), BINARY);

        int port;
        // Port 0 makes the OS pick a free port, which is read and released for the server to bind.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Path cfg = home.resolve("70.cfg");
        // Every directory points into this server's home; users.cfg is taken from the working
        // directory and shared by all servers.
        Files.writeString(cfg, "server.host=localhost\nserver.port=" + port
                + "\ndata.dir=" + home.resolve("data") + "\nsession.dir=" + home.resolve("sessions")
                + "\ntemp.dir=" + home.resolve("temp") + "\nlogo.file=" + home.resolve("data/logo.txt")
                + "\nsmall.logo.file=" + home.resolve("data/small-logo.txt")
                + "\nusers.file=" + Path.of("users.cfg").toAbsolutePath() + "\n");

        GopherServer server = new GopherServer(new String[] { cfg.toString() });
        // run blocks, so it gets its own thread; the loop waits at most 500 × 10 ms, about 5 s,
        // for serverSocket to become non-null.
        new Thread(server::run).start();
        for (int i = 0; i < 500 && server.serverSocket() == null; i++) {
            Thread.sleep(10);
        }
        servers.add(server);
        return server;
    }

    @AfterEach
    void stop() throws Exception {
        for (GopherServer server : servers) {
            // halted(true) returns the server, whose listening socket is then closed.
            server.halted(true).serverSocket().close();
        }
    }

    static byte[] fetch(GopherServer server, String line) throws Exception {
        try (Socket socket = new Socket("localhost", server.config().serverPort())) {
            OutputStream out = socket.getOutputStream();
            // A request is one selector line ended by CRLF; readAllBytes returns only once the
            // server closes the connection, so each call is one request.
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            return in.readAllBytes();
        }
    }

    static String request(GopherServer server, String line) throws Exception {
        return new String(fetch(server, line), StandardCharsets.UTF_8);
    }

    @Test
    void servesMenusFilesAndUnknownSelectors() throws Exception {
        GopherServer server = start("server");
        int port = server.config().serverPort();

        String home = request(server, "/");
        assertTrue(home.startsWith("iseventy: Home\r\nigopher://localhost:" + port + "/\r\n"), home);
        assertTrue(home.contains("1Sign in\t/e/signin/\tlocalhost\t" + port + "\r\n"), home);

        assertTrue(request(server, "/sub/").contains("iThe sub-folder menu\r\n"));
        assertArrayEquals(BINARY, fetch(server, "/file.bin"));
        assertTrue(request(server, "/nothing/here").startsWith("3Request is not found!"));

        // This server is never started or recorded, so stop does not touch it.
        assertEquals(7070, new GopherServer(new String[0]).config().serverPort(), "no argument reads ./70-jcloud.cfg");
    }

    @Test
    void signsInShowsMembersMenuAndSignsOut() throws Exception {
        GopherServer server = start("server");

        String form = request(server, "/e/signin/");
        // The session id is the text after "\t/e/signin/" up to the next "/username\t"; for
        // "\t/e/signin/abc/username\t" it is "abc".
        int start = form.indexOf("\t/e/signin/") + "\t/e/signin/".length();
        String session = form.substring(start, form.indexOf("/username\t", start));
        String signin = "/e/signin/" + session;

        assertTrue(request(server, signin + "/process").contains("iUsername is required!"));
        // A tab separates the selector from the entered value; each field is sent in its own
        // request and checked only when /process runs.
        String named = request(server, signin + "/username\tguest");
        int port = server.config().serverPort();
        assertTrue(named.contains("Sign In\r\nigopher://localhost:" + port + signin + "/username\r\n"), named);
        assertTrue(request(server, signin + "/process").contains("iPassword is required!"));
        request(server, signin + "/password\twrong");
        assertTrue(request(server, signin + "/process").contains("iUsername and password don't match!"));
        request(server, signin + "/password\tseventy");

        String members = request(server, signin + "/process");
        assertTrue(members.contains("iWelcome, member."), members);
        assertTrue(members.contains("1Sign out\t/" + session + "/e/signout/\t"), members);
        UnixOperatingSystemMXBean system = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // Up to 49 extra descriptors are tolerated for unrelated JVM activity, while a leak of one
        // per load across 100 loads would exceed it; the cast needs a Unix-like JVM.
        long open = system.getOpenFileDescriptorCount();
        for (int i = 0; i < 100; i++) {
            GopherServer.Tool.loadSession(server, session);
        }
        assertTrue(system.getOpenFileDescriptorCount() < open + 50, "sessions are loaded without leaking files");

        // Signed-in selectors carry the session id as their first path segment; signing out
        // returns the public menu and the session file is gone.
        String home = request(server, "/" + session + "/e/signout/");
        assertTrue(home.contains("1Sign in\t/e/signin/\t"), home);
        assertFalse(new File(server.config().sessionDateDir(), session + ".txt").exists());
    }

    @Test
    void proxiesRemoteMenusFilesAndUrlQueries() throws Exception {
        GopherServer proxy = start("proxy");
        GopherServer remote = start("remote");
        int port = proxy.config().serverPort();
        // Proxy selectors take the form /x/g/<type>/<host>/<port><path>, with type 1 for menus and
        // 9 for binary files.
        String via = "/x/g/1/localhost/" + remote.config().serverPort();

        String menu = request(proxy, via + "/");
        // Links in the proxied menu are rewritten to go back through the proxy's own host and port
        // under the same prefix.
        assertTrue(menu.contains("1Sign in\t" + via + "/e/signin/\tlocalhost\t" + port + "\r\n"), menu);
        assertArrayEquals(BINARY, fetch(proxy, "/x/g/9/localhost/" + remote.config().serverPort() + "/file.bin"));
        try (Stream<Path> files = Files.walk(Path.of(proxy.config().tempDir()))) {
            assertFalse(files.anyMatch(Files::isRegularFile), "the fetched file is deleted once sent");
        }
        assertTrue(request(proxy, "/x/g/bogus").contains("3Gopher selector is not found!"));
        // With the remote stopped, the proxy reports the socket error text in its reply.
        remote.halted(true).serverSocket().close();
        assertTrue(request(proxy, "/x/g/9/localhost/" + remote.config().serverPort() + "/file.bin").contains("Connection refused"));

        // A tab followed by a gopher URL is answered with a link rewritten into the /x/g/1 form.
        String query = "/x/g/\tgopher://localhost:" + remote.config().serverPort() + "/";
        assertTrue(request(proxy, query).contains("1Gopher via Proxy\t" + via + "/\tlocalhost\t" + port));
        // Marking the "member" session online makes a /member prefix carry through into the
        // rewritten link.
        GopherServer.Tool.loadSession(proxy, "member").online(true).save();
        assertTrue(request(proxy, "/member" + query).contains("1Gopher via Proxy\t/member" + via + "/\t"));
    }

    @Test
    void runsSnapsByCodeAndEncodesText() throws Exception {
        GopherServer server = start("server");
        // execute is called directly with a hand-built request item, without going through a
        // socket.
        Item requestItem = new Item("1", "");
        requestItem.selector = "/e/signin/";

        Gopher.Doc form = server.snapPublicFactory().execute("public.SignIn", server, requestItem);
        assertTrue(Gopher.Tool.formatDoc(form, 78).contains("7Enter username\t/e/signin/"));

        // Mixes space, tab, slash, underscore and a non-ASCII letter, all of which must survive
        // the round trip unchanged.
        String text = "a b\tc/\u00fc_1";
        assertEquals(text, GopherServer.Tool.decode(GopherServer.Tool.encode(text)));
    }
}
