/*
 * A Gopher server whose run() accepts sockets on the configured port and gives each one to a
 * Connection thread, which reads a single request line, turns it into an Item and asks a
 * SnapFactory for a Doc to write back. The factory is chosen per request: if the selector's first
 * segment names a session file in today's session folder that is marked online, the auth factory
 * is used, otherwise the public one. Each factory tries its Snaps in order and runs the first
 * whose accepted test passes: Snaps serve files from the data folder, run a multi-step sign-in
 * kept in per-day session files, or proxy other Gopher servers. Config, Session and the users file
 * are all property files read through KeyValue.
 */
package com.github.veltatra.seventy.core;

import com.github.veltatra.seventy.core.Gopher.Doc;
import com.github.veltatra.seventy.core.Gopher.Item;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Holds the loaded Config, the listening socket and two lazily built factories that are shared by
 * the Connection threads.
 */
public class GopherServer {
    private String[] _args;
    private Config _config;
    private ServerSocket _serverSocket;
    /**
     * Checked before each accept, so setting it stops the loop only after the next accept returns.
     */
    private boolean _halted = false;

    /**
     * Built on the first call to snapPublicFactory or snapAuthFactory and then reused for later
     * requests.
     */
    private SnapFactory _snapPublicFactory;
    private SnapFactory _snapAuthFactory;

    // ------------------------------------------------------------------------
    //
    // MAIN
    //
    // ------------------------------------------------------------------------
    public GopherServer(String[] args) {
        // The args setter also parses the arguments and loads the Config, so config() is ready
        // once the constructor returns.
        args(args);
    }
    public static void main(String[] args) {
        // The first argument, if any, is the config file path; run blocks until the accept loop
        // ends.
        new GopherServer(args).run();
    }
    // ------------------------------------------------------------------------
    //
    // FACTORY
    //
    // ------------------------------------------------------------------------
    public SnapFactory createPublicSnapFactory() {
        // Overridable hook: a subclass can return a factory with a different Snap list.
        return new BasicSnapFactory(this);
    }
    public SnapFactory createAuthSnapFactory() {
        return new AuthBasicSnapFactory(this);
    }
    /**
     * The SnapFactory constructor registers its Snaps, so the Snap list is fixed from the first
     * call onward.
     */
    public SnapFactory snapPublicFactory() {
        if (_snapPublicFactory == null) {
            _snapPublicFactory = createPublicSnapFactory();
        }
        return _snapPublicFactory;
    }
    public SnapFactory snapAuthFactory() {
        if (_snapAuthFactory == null) {
            _snapAuthFactory = createAuthSnapFactory();
        }
        return _snapAuthFactory;
    }
    /**
     * Tool.isAuth reads the first selector segment as a session id and checks that session's
     * online flag; for example "/abc/docs/" goes to the auth factory only if abc.txt exists in
     * today's session folder with online set to yes.
     */
    public SnapFactory snapFactory(Item requestItem) {
        if (Tool.isAuth(this, requestItem)) {
            return snapAuthFactory();
        }
        return snapPublicFactory();
    }
    // ------------------------------------------------------------------------
    //
    // GETTERS/SETTERS
    //
    // ------------------------------------------------------------------------
    public ServerSocket serverSocket() {return _serverSocket;}
    public boolean halted() {return _halted;}
    public GopherServer halted(boolean halted) {_halted = halted; return this;}
    public String[] args() {return _args;}
    /**
     * Each call replaces the Config with a freshly loaded one.
     */
    public GopherServer args(String[] args) {_args = args; parseArgs(); return this;}
    public Config config() {return _config;}
    public GopherServer config(Config config) {_config = config; return this;}
    /**
     * With no arguments the default file 70-jcloud.cfg in the working folder is used.
     * KeyValue.load only prints errors, so a missing file leaves an empty config in which
     * serverPort falls back to 70 and string settings read as "".
     */
    public void parseArgs() {
        if (args().length > 0) {
            config(new Config(args()[0])).config().load();
        } else {
            config(new Config()).config().load();
        }
    }
    // ------------------------------------------------------------------------
    //
    // RUNNER
    //
    // ------------------------------------------------------------------------
    public GopherServer run() {
        // The try-with-resources closes the socket when the loop ends or accept throws; the
        // chained assignment keeps a reference for serverSocket().
        try (ServerSocket serverSocket = _serverSocket = new ServerSocket(config().serverPort())) {

            while (!halted()) {
                // Each client gets its own thread, so the loop goes straight back to accept.
                new Connection(this, serverSocket.accept()).start();
            }
        } catch (Exception e) {
            // Any exception, such as a failure to bind the port, ends run after it is printed.
            System.err.println(e.toString());
        }
        return this;
    }
    //
    //
    // ========================================================================
    // ########################################################################
    // ========================================================================
    // SNAP FACTORIES
    // ########################################################################
    // ========================================================================
    //
    //
    public static class BasicSnapFactory extends SnapFactory {

        /**
         * The superclass constructor calls registerSnaps, so the Snap list is filled during
         * construction.
         */
        public BasicSnapFactory(GopherServer gopherServer) {
            super(gopherServer);
        }

        /**
         * Order decides which Snap wins: IndexSnap accepts only a selector that maps to an
         * existing file, so "/e/signin/" reaches SignIn unless a matching file exists under
         * data/public.
         */
        @Override
        public void registerSnaps(List<Snap> snapList) {
            
            snapList.add(createIndex());
            
            snapList.add(createSignIn()); 

            snapList.add(createGopherProxy()); 
        }

        @Override
        protected Snap createIndex() {
            return new IndexSnap();
        }
    }

    /**
     * Used for signed-in sessions: it offers sign-out in place of sign-in, and its index Snap is
     * an AuthIndexSnap.
     */
    public static class AuthBasicSnapFactory extends SnapFactory {

        public AuthBasicSnapFactory(GopherServer gopherServer) {
            super(gopherServer);
        }

        @Override
        public void registerSnaps(List<Snap> snapList) {
            snapList.add(createIndex());

            snapList.add(createSignOut());

            snapList.add(createGopherProxy()); 
        }

        @Override
        protected Snap createIndex() { return new AuthIndexSnap(); }
    }

    public static abstract class SnapFactory {
        private GopherServer _gopherServer;
        private List<Snap> _snapList = new ArrayList<>();


        /**
         * registerSnaps runs inside this constructor, before any subclass constructor body, so
         * overrides must not depend on subclass instance fields.
         */
        public SnapFactory(GopherServer gopherServer) { 
            _gopherServer = gopherServer;

            registerSnaps(_snapList);
        }

        protected Snap createSignIn() { return new SignIn(); }
        protected Snap createSignOut() { return new SignOut(); }

        public GopherServer gopherServer() { return _gopherServer; }

        protected Snap createIndex() { return new IndexSnap(); }
        
        protected Snap createGopherProxy() { return new GopherProxyGet(); }

        public abstract void registerSnaps(List<Snap> snapList);

        /**
         * Linear scan in registration order; returns null when no Snap accepts, which Connection
         * turns into a "Request is not found!" error item.
         */
        public Doc execute(GopherServer gopherServer, Item requestItem) {
            Doc target = null;

            for (int i = 0; i < _snapList.size(); i++) {
                Snap snap = _snapList.get(i);

                if (snap.accepted(gopherServer, requestItem)) {
                    target = snap.execute(gopherServer, requestItem);
                    break;
                }
            }

            return target;
        }

        /**
         * Looks a Snap up by its code string instead of by the request, for example
         * "share.GopherProxyGet" runs the proxy whatever the selector is; returns null if no code
         * matches.
         */
        public Doc execute(String code, GopherServer gopherServer, Item requestItem) {
            Doc target = null;

            for (int i = 0; i < _snapList.size(); i++) {
                Snap snap = _snapList.get(i);

                if (snap.accepted(code)) {
                    target = snap.execute(gopherServer, requestItem);
                    break;
                }
            }

            return target;
        }
    }
    //
    //
    // ========================================================================
    // ########################################################################
    // ========================================================================
    // SNAPS
    // ########################################################################
    // ========================================================================
    //
    //
    public static class GopherProxyGet extends BasicSnap {
        public GopherProxyGet(String code, String desc) { super(code, desc); }
        public GopherProxyGet() { super("share.GopherProxyGet", "Gopher Proxy Get"); }

        /**
         * selector() strips a session prefix, so both "/SID/x/g/1/srv/70/" and "/x/g/1/srv/70/"
         * match.
         */
        @Override public boolean accepted(GopherServer gopherServer, Item requestItem) {
            String selector = selector(gopherServer, requestItem);

            return selector.startsWith("/x/g/");
        }

        /**
         * Two modes: a bare "/x/g/" with search parameters builds a link to the address that was
         * typed in, and "/x/g/type/host/port/selector" fetches that remote item and returns it
         * with its links rewritten to go back through this proxy.
         */
        @Override public Doc execute(GopherServer gopherServer, Item requestItem) {
            Doc target = new Doc(requestItem);

            String selector = selector(gopherServer, requestItem);

            String prefix = "/x/g/";

            // Remainder after the fixed prefix, e.g. "1/srv/70/docs" from "/x/g/1/srv/70/docs".
            String url = selector.substring(prefix.length());

            // Adds the session root, giving "/SID/x/g/" for a signed-in request or "/x/g/"
            // otherwise, so rewritten links keep the session.
            prefix = rootSelector(gopherServer, requestItem) + prefix;

            boolean notFound = false; 

            Item targetItem = Gopher.Tool.defaultItem();

            // Search mode: the tab-joined parameters of a type 7 query are read as a Gopher URL by
            // Gopher.Tool.parseUrl.
            if (selector.equals("/x/g/") && requestItem.params.size() > 0) {
                try {
                    url = String.join("\t", requestItem.params).trim();
                    
                    targetItem = Gopher.Tool.parseUrl(url);

                    // An empty selector becomes "/" so the built link ends in a path.
                    if (targetItem.selector.trim().length() == 0) {
                        targetItem.selector = "/";
                    }

                    target.response.add(new Item("i", ""));
                    Item item = new Item(requestItem);
                    item.type = "1";
                    item.label = "Gopher via Proxy";
                    // E.g. type 1, host srv, port 70 and selector "/" give prefix + "1/srv/70/".
                    item.selector = prefix + targetItem.type + "/" + targetItem.hostname + "/" + targetItem.port + targetItem.selector;
                    target.response.add(item);
                    target.response.add(new Item("i", ""));
                    target.response.add(new Item("i", ""));
                    target.response.add(new Item("i", ""));
                    // Same trailer layout as SignIn.buildList: blank info lines, a "$" line, then
                    // a type "B" item with etype "t" carrying the label.
                    target.response.add(new Item("i", "$"));
                    item = new Item(requestItem);
                    item.type = "B";
                    item.etype = "t";
                    item.label = "Gopher via Proxy: " + url;
                    target.response.add(item);

                    // The Doc is formatted to 78 columns and parsed again by mergeLogo, which puts
                    // the logo on top.
                    target = mergeLogo(gopherServer, requestItem, Gopher.Tool.formatDoc(target, 78));

                    return target;
                } catch (Exception e) {
                    // On any failure the response becomes a single type 3 item holding the
                    // exception text.
                    target.response.clear();
                    Item item = new Item("3", e.toString());
                    target.response.add(item);

                    return target;
                }
            }

            // Path mode splits the remainder at slashes into type, host, port and selector; e.g.
            // "1/srv/7070/docs/a" yields type "1", host "srv", port 7070 and "docs/a".
            boolean failed = false;
            String tmp = url;
            int idx = tmp.indexOf("/");

            if (idx >= 0) {
                targetItem.type = tmp.substring(0, idx);
                tmp = tmp.substring(idx+1);
            } else {
                failed = true;
            }

            if (!failed) {
                idx = tmp.indexOf("/");

                if (idx >= 0) {
                    targetItem.hostname = tmp.substring(0, idx);

                    tmp = tmp.substring(idx+1);
                } else {
                    failed = true;
                }
            }

            if (!failed) {
                idx = tmp.indexOf("/");

                // When the port is the last segment, as in "1/srv/70", a slash is added so "70/"
                // still parses and the selector becomes "".
                if (idx < 0 && !tmp.endsWith("/")) {
                    tmp = tmp + "/";

                    idx = tmp.indexOf("/");
                }

                if (idx >= 0) {
                    try {
                        // A non-numeric port marks the request as failed.
                        targetItem.port = Integer.parseInt(tmp.substring(0, idx));

                        tmp = tmp.substring(idx+1);

                    } catch (Exception e) {
                        failed = true;
                    }
                } else {
                    failed = true;
                }
            }

            if (!failed) {
                targetItem.selector = tmp;

                // Selectors of types other than "h" get a leading slash, e.g. "docs/a" becomes
                // "/docs/a"; "h" selectors are kept as given.
                if (!targetItem.type.equals("h") && !targetItem.selector.startsWith("/")) {
                    targetItem.selector = "/" + targetItem.selector;
                }

                // Forwards the request's parameters, such as search terms, to the remote server.
                targetItem.params.clear();

                for (int i = 0; i < requestItem.params.size(); i++) {
                    targetItem.params.add(requestItem.params.get(i));
                }
            } else {
                // A malformed path is answered with a not-found menu built on the default item.
                notFound = true;

                targetItem = Gopher.Tool.defaultItem();
            }

            System.out.println(url);
            try {
                System.out.println(targetItem.type + " : " + targetItem.hostname + " : " + targetItem.port + " : " + targetItem.selector + " : " + String.join("\t", targetItem.params));

                if (!notFound) {
                    // Menus (type 1) and search results (type 7) are fetched as text and parsed
                    // into Items; other types are downloaded to a temporary file and sent raw.
                    if ("1".equals(targetItem.type) || "7".equals(targetItem.type)) {
                        String gopherText = Gopher.Tool.fetchText(targetItem);

                        target = Gopher.Tool.parseDoc(gopherText, targetItem);

                        for (int i = 0; i < target.response.size(); i++) {
                            Item item = target.response.get(i);

                            // Links to any other host or port are rewritten to pass through this
                            // proxy: an item "0 /readme srv 70" becomes selector prefix +
                            // "0/srv/70/readme" on this host and port. Items already on this
                            // server and "h" items keep their address.
                            if (!item.hostname.equals(gopherServer.config().serverHost()) || item.port != gopherServer.config().serverPort() ) {
                                if (!item.type.equals("h")) {
                                    item.selector = prefix + item.type + "/" + item.hostname + "/" + item.port + item.selector;
                                    item.hostname = gopherServer.config().serverHost();
                                    item.port = gopherServer.config().serverPort();
                                }
                            }
                        }

                        // When the parsed Doc reports an error, its listing is replaced with a
                        // not-found item; both branches wrap the result with the small logo.
                        if (target.hasError) {
                            target.response.clear();
                            Item item = new Item("3", "Gopher selector is not found!");
                            target.response.add(item);

                            target = mergeSmallLogo(gopherServer, targetItem, Gopher.Tool.formatDoc(target, 78));
                        } else {
                            target = mergeSmallLogo(gopherServer, targetItem, Gopher.Tool.formatDoc(target, 78));
                        }
                    } else {
                        String ext = "";
                        int dotIdx = targetItem.selector.lastIndexOf(".");

                        if (dotIdx >= 0) {
                            // The extension runs from the last dot in the selector and includes
                            // the dot, e.g. ".gif" from "/pics/a.gif".
                            ext = targetItem.selector.substring(dotIdx);
                        }

                        // The download goes to tempDir/yyyyMMdd/UUID+extension, so concurrent
                        // downloads get different names.
                        String filename = new File(new File(gopherServer.config().tempDir(), new SimpleDateFormat("yyyyMMdd").format(new Date())), UUID.randomUUID().toString() + ext).getAbsolutePath();

                        // Creates the dated folder before fetchFile writes into it.
                        new File(filename).getParentFile().mkdirs();

                        Gopher.Tool.fetchFile(targetItem, filename);

                        target = new Doc(requestItem);
                        target.isRawFile = true;
                        target.rawFile = filename;
                        // Tells Connection to delete the temporary file once it has been streamed.
                        target.shouldDelete = true;
                    }
                } else {
                    target.response.clear();
                    Item item = new Item("3", "Gopher selector is not found!");
                    target.response.add(item);

                    target = mergeSmallLogo(gopherServer, targetItem, Gopher.Tool.formatDoc(target, 78));
                }

            } catch (Exception e) {
                // Exceptions from fetching or parsing replace the response with a type 3 item
                // holding the exception text.
                target.response.clear();
                Item item = new Item("3", e.toString());
                target.response.add(item);
            }

            return target;
        }
    }

    public static class SignOut extends BasicSnap {
        public SignOut(String code, String desc) { super(code, desc); }
        public SignOut() { super("auth.SignOut", "Sign Out"); }

        @Override public boolean accepted(GopherServer gopherServer, Item requestItem) {
            String selector = selector(gopherServer, requestItem);

            // Only the exact "/e/signout/" matches once the session prefix is stripped, i.e.
            // "/SID/e/signout/".
            return selector.equals("/e/signout/");
        }

        @Override public Doc execute(GopherServer gopherServer, Item requestItem) {
            Doc target = new Doc(requestItem);

            String sessionId = Tool.readSessionId(gopherServer, requestItem);
            String filename = new File(gopherServer.config().sessionDateDir(), sessionId + ".txt").getAbsolutePath();

            // Deleting today's session file ends the session: after that readSessionId finds no
            // file and isAuth returns false.
            if (new File(filename).exists()) {
                new File(filename).delete();
            }

            // Connection runs the same factory again on this item; with selector "/" isAuth is
            // false, so the index is read from data/public.
            target.redirected = redirectedItem(requestItem);

            return target;
        }

        /**
         * Overridable redirect target after sign-out.
         */
        protected Item redirectedItem(Item requestItem) {
            Item target = new Item(requestItem);
            target.selector = "/";
            return target;
        }
    }

    public static class SignIn extends BasicSnap {
        public SignIn(String code, String desc) { super(code, desc); }
        public SignIn() { super("public.SignIn", "Sign In"); }

        /**
         * Uses the raw selector, not selector(), so no session prefix is stripped and only
         * "/e/signin/..." at the root matches.
         */
        @Override public boolean accepted(GopherServer gopherServer, Item requestItem) {
            String selector = requestItem.selector;

            return selector.startsWith("/e/signin/");
        }

        /**
         * Dispatches by step: "/e/signin/" makes a new id and shows the form,
         * "/e/signin/SID/username" and "/password" store the first parameter, "/process" checks
         * the credentials, and anything else redirects to "/".
         */
        @Override public Doc execute(GopherServer gopherServer, Item requestItem) {
            Doc target = new Doc(requestItem);

            String selector = requestItem.selector;
            String subsel = selector.substring("/e/signin/".length());
            int idx = subsel.indexOf("/");
            String phase = "";
            String session = "";
            if (idx >= 0) {
                session = subsel.substring(0, idx).trim();
                // Dots are removed from the session id, e.g. "a.b" becomes "ab".
                session = session.replaceAll("\\.", "");

                phase = subsel.substring(idx+1).trim();
            }

            if (selector.equals("/e/signin/")) {
                // A new id is generated each time the bare form is shown; no session file is
                // written until a username or password is entered.
                return showList(gopherServer, requestItem, Tool.sessionId());
            } else if (session.length() > 0 && phase.equals("username")) {
                return enterUsername(gopherServer, requestItem, session);
            } else if (session.length() > 0 && phase.equals("password")) {
                return enterPassword(gopherServer, requestItem, session);
            } else if (session.length() > 0 && phase.equals("process")) {
                return doSignIn(gopherServer, requestItem, session);
            } else {
                target.redirected = new Item(requestItem);
                target.redirected.selector = "/";
            }

            return target;
        }

        /**
         * The form is formatted to 78 columns and then merged under the logo.
         */
        protected Doc showList(GopherServer gopherServer, Item requestItem, String sessionId) {
            Doc target = buildList(gopherServer, requestItem, sessionId);

            target = mergeLogo(gopherServer, requestItem, Gopher.Tool.formatDoc(target, 78));

            return target;
        }

        /**
         * Type 7 makes the client prompt for input; the typed text arrives as the first tab
         * parameter of the next request.
         */
        protected Item enterUsernameItem(GopherServer gopherServer, Item requestItem, String sessionId) {
            Item item = new Item(requestItem);
            item.selector = "/e/signin/" + sessionId + "/username";
            item.label = enterUsernameLabel();
            item.type = "7";

            return item;
        }

        protected Item enterPasswordItem(GopherServer gopherServer, Item requestItem, String sessionId) {
            Item item = new Item(requestItem);
            item.selector = "/e/signin/" + sessionId + "/password";
            item.label = enterPasswordLabel();
            item.type = "7";

            return item;
        }

        /**
         * A type 1 link; following it runs the process step that validates the stored credentials.
         */
        protected Item doSignInItem(GopherServer gopherServer, Item requestItem, String sessionId) {
            Item item = new Item(requestItem);
            item.selector = "/e/signin/" + sessionId + "/process";
            item.label = doSignInLabel();
            item.type = "1";

            return item;
        }

        protected Item doCancelItem(GopherServer gopherServer, Item requestItem, String sessionId) {
            Item item = new Item(requestItem);
            item.selector = "/";
            item.label = doCancelLabel();
            item.type = "1";

            return item;
        }

        protected String enterUsernameLabel() { return "Enter username"; }
        protected String enterPasswordLabel() { return "Enter password"; }
        protected String doSignInLabel() { return "Sign in"; }
        protected String doCancelLabel() { return "Cancel"; }
        /**
         * The leading spaces are part of the label placed in the trailing "B" item.
         */
        protected String selectorTitle() { return "                 Sign In"; }

        /**
         * Each step link embeds the same session id, so all steps read and write one session file.
         */
        protected Doc buildList(GopherServer gopherServer, Item requestItem, String sessionId) {
            Doc target = new Doc(requestItem);

            target.response.add(new Item("B", "t:Sign In"));
            target.response.add(new Item("i", ""));

            target.response.add(enterUsernameItem(gopherServer, requestItem, sessionId));
            target.response.add(enterPasswordItem(gopherServer, requestItem, sessionId));

            target.response.add(new Item("i", ""));

            target.response.add(doSignInItem(gopherServer, requestItem, sessionId));
            target.response.add(doCancelItem(gopherServer, requestItem, sessionId));

            target.response.add(new Item("i", ""));
            target.response.add(new Item("i", ""));

            target.response.add(new Item("i", "$"));

            Item item = new Item(requestItem);
            item.type = "B";
            item.etype = "t";
            item.label = selectorTitle();

            target.response.add(item);

            return target;
        }

        /**
         * loadSession binds to today's file even if it does not exist yet, and save creates it;
         * with no parameter the request is redirected to "/".
         */
        protected Doc enterUsername(GopherServer gopherServer, Item requestItem, String sessionId) {
            Doc target = new Doc(requestItem);

            if (requestItem.params.size() > 0) {
                Session session = Tool.loadSession(gopherServer, sessionId);
 
                session.username(requestItem.params.get(0));

                session.save();

                return showList(gopherServer, requestItem, sessionId);
            } else {
                target.redirected = new Item(requestItem);
                target.redirected.selector = "/";
            }

            return target;
        }

        /**
         * Mirrors enterUsername but stores the password in the same session file.
         */
        protected Doc enterPassword(GopherServer gopherServer, Item requestItem, String sessionId) {
            Doc target = new Doc(requestItem);

            if (requestItem.params.size() > 0) {
                Session session = Tool.loadSession(gopherServer, sessionId);

                session.password(requestItem.params.get(0));

                session.save();

                return showList(gopherServer, requestItem, sessionId);
            } else {
                target.redirected = new Item(requestItem);
                target.redirected.selector = "/";
            }

            return target;
        }

        /**
         * Checks run in order and the first failure sets the message; loadSession gives "" for
         * values that were never stored, so a form submitted without a username reports "Username
         * is required!".
         */
        protected Doc doSignIn(GopherServer gopherServer, Item requestItem, String sessionId) {
            Session session = Tool.loadSession(gopherServer, sessionId);
            String username = session.username();
            String password = session.password();

            String message = "";

            if (username.trim().length() == 0) {
                message = "Username is required!";
            }

            if (message.length() == 0 &&
                password.trim().length() == 0) {

                message = "Password is required!";
            }

            if (message.length() == 0 &&
                !validateUser(gopherServer, requestItem, username, password)) {

                message = "Username and password don't match!";
            }

            Doc target = buildList(gopherServer, requestItem, sessionId);

            if (message.trim().length() > 0) {
                Item msgItem = new Item("i", message);
                // The message is put above the form, which is shown again with the same id so the
                // user can retry.
                target.response.add(0, msgItem);

                target = mergeLogo(gopherServer, requestItem, Gopher.Tool.formatDoc(target, 78));
            } else {
                // Marks the session online and clears the stored password before saving, so the
                // file keeps the username and the flag.
                session.online(true);
                session.password("");
                session.save();

                target.redirected = new Item(requestItem);
                // Connection reruns the factory it first chose with this item; for "/SID/" isAuth
                // is now true, so IndexSnap reads from data/auth.
                target.redirected.selector = "/" + sessionId + "/";
                target.request = target.redirected;

                postSignIn(gopherServer, requestItem, session);
            }

            return target;
        }

        /**
         * Empty hook for subclasses, called after a successful sign-in has been saved.
         */
        protected void postSignIn(GopherServer gopherServer, Item requestItem, Session session) {

        }

        /**
         * The users file is loaded on every check; KeyValue.get returns "" for an unknown user,
         * and since an empty password was rejected earlier, an unknown user does not match.
         */
        protected boolean validateUser(GopherServer gopherServer, Item requestItem, String username, String password) {
            return password.equals(new KeyValue(gopherServer.config().usersFile()).load().get(username));
        }
    }

    public static class IndexSnap extends BasicSnap {        
        /**
         * Lets subclasses such as AuthIndexSnap register under their own code and description.
         */
        protected IndexSnap(String code, String desc) { super(code, desc); }
        public IndexSnap() { super("basic.index", "Basic index snap"); }

        /**
         * Maps the selector to a path under the data folder, with a folder resolving to its
         * index.txt; e.g. "/docs/" becomes data/public/docs/index.txt, and the Snap accepts only
         * if that path exists.
         */
        @Override public boolean accepted(GopherServer gopherServer, Item requestItem) {
            String dataDir = dataDir(gopherServer, requestItem);
            String selector = selector(gopherServer, requestItem);

            if (selector.startsWith("/")) {
                selector = selector.substring(1).trim();
            }

            // Strips ".." sequences and collapses "//" before the path is built.
            selector = selector.replaceAll("\\.\\.", "");
            selector = selector.replaceAll("//", "/");
            
            String filename = new File(dataDir, selector).getAbsolutePath();

            if (new File(filename).isDirectory()) {
                filename = new File(filename, "index.txt").getAbsolutePath();
            }

            return new File(filename).exists();
        }

        /**
         * Repeats the path mapping from accepted, so both must change together.
         */
        @Override public Doc execute(GopherServer gopherServer, Item requestItem) {
            String dataDir = dataDir(gopherServer, requestItem);
            String selector = selector(gopherServer, requestItem);

            if (selector.startsWith("/")) {
                selector = selector.substring(1).trim();
            }

            selector = selector.replaceAll("\\.\\.", "");
            selector = selector.replaceAll("//", "/");

            String filename = new File(dataDir, selector).getAbsolutePath();

            if (new File(filename).isDirectory()) {
                filename = new File(filename, "index.txt").getAbsolutePath();
            }

            // .txt files, including folder index.txt files, are Gopher menu text that goes through
            // placeholder replacement and the logo; other files are streamed raw.
            if (filename.endsWith(".txt")) {
                String docText = Tool.readTextFile(filename);

                return mergeLogo(gopherServer, requestItem, docText);
            }

            Doc doc = new Doc(requestItem);
            doc.isRawFile = true;
            doc.rawFile = filename;

            return doc;
        }
    }
    //
    //
    // ========================================================================
    // ########################################################################
    // ========================================================================
    // BASE SNAP
    // ########################################################################
    // ========================================================================
    //
    //
    public static abstract class BasicSnap extends Snap {
        public BasicSnap(String code, String desc) { super(code, desc); }

        /**
         * Signed-in requests read from the "auth" subfolder of the data folder and others from
         * "public".
         */
        public String dataDir(GopherServer gopherServer, Item requestItem) {
            if (Tool.isAuth(gopherServer, requestItem)) {
                return new File(gopherServer.config().dataDir(), "auth").getAbsolutePath();
            }

            return new File(gopherServer.config().dataDir(), "public").getAbsolutePath();
        }

        /**
         * Cleans the selector and, if its first segment names an existing session, removes the
         * "/SID" prefix: "/SID/docs/" becomes "/docs/".
         */
        public String selector(GopherServer gopherServer, Item requestItem) {
            String selector = requestItem.selector;
            selector = selector.replaceAll("\\.\\.", "");
            selector = selector.replaceAll("//", "/");

            String sessionId = Tool.readSessionId(gopherServer, requestItem);

            if (sessionId == null) {
                return selector;
            }

            // The cut length is "/" plus the id, which matches the cleaned selector's prefix
            // because readSessionId read the id from its first segment.
            return selector.substring(("/" + sessionId).length());
        }

        /**
         * "/SID" for a request carrying a live session id, "" otherwise; used as the _R_
         * placeholder so links keep the session.
         */
        public String rootSelector(GopherServer gopherServer, Item requestItem) {
            String sessionId = Tool.readSessionId(gopherServer, requestItem);

            if (sessionId != null) {
                return "/" + sessionId;
            }

            return "";
        }

        /**
         * Replaces the _R_, __SERVER_HOST__ and __SERVER_PORT__ placeholders in the text and
         * parses it. If the logo file exists, it fills the logo's __TITLE__ with the Doc title and
         * __URL__ with the request address, then puts the logo Doc before the content.
         */
        protected Doc mergeLogo(GopherServer gopherServer, Item requestItem, String docText) {
            docText = Tool.replaceAll(docText, "_R_", rootSelector(gopherServer, requestItem));
            docText = Tool.replaceAll(docText, "__SERVER_HOST__", gopherServer.config().serverHost());
            docText = Tool.replaceAll(docText, "__SERVER_PORT__", gopherServer.config().serverPort() + "");

            Doc doc = Gopher.Tool.parseDoc(docText, requestItem);

            if (new File(gopherServer.config().logoFile()).exists()) {
                String logoText = Tool.readTextFile(gopherServer.config().logoFile());

                logoText = Tool.replaceAll(logoText, "__TITLE__", doc.title);

                String url = "gopher://" + requestItem.hostname;

                if (requestItem.port != 70) {
                    url += ":" + requestItem.port;
                }

                // Adds a slash when the selector lacks one, so the host and path stay separated.
                if (!requestItem.selector.startsWith("/")) {
                    url += "/";
                }

                url += requestItem.selector;

                logoText = Tool.replaceAll(logoText, "__URL__", url);

                logoText = Tool.replaceAll(logoText, "_R_", rootSelector(gopherServer, requestItem));
                logoText = Tool.replaceAll(logoText, "__SERVER_HOST__", gopherServer.config().serverHost());
                logoText = Tool.replaceAll(logoText, "__SERVER_PORT__", gopherServer.config().serverPort() + "");

                doc = Gopher.Tool.mergeDoc(new Doc[] { Gopher.Tool.parseDoc(logoText, requestItem), doc }, requestItem);
            }

            return doc;
        }

        /**
         * Same steps as mergeLogo, but uses the small logo file.
         */
        protected Doc mergeSmallLogo(GopherServer gopherServer, Item requestItem, String docText) {
            docText = Tool.replaceAll(docText, "_R_", rootSelector(gopherServer, requestItem));
            docText = Tool.replaceAll(docText, "__SERVER_HOST__", gopherServer.config().serverHost());
            docText = Tool.replaceAll(docText, "__SERVER_PORT__", gopherServer.config().serverPort() + "");

            Doc doc = Gopher.Tool.parseDoc(docText, requestItem);

            if (new File(gopherServer.config().smallLogoFile()).exists()) {
                String logoText = Tool.readTextFile(gopherServer.config().smallLogoFile());

                logoText = Tool.replaceAll(logoText, "__TITLE__", doc.title);

                String url = "gopher://" + requestItem.hostname;

                if (requestItem.port != 70) {
                    url += ":" + requestItem.port;
                }

                if (!requestItem.selector.startsWith("/")) {
                    url += "/";
                }

                url += requestItem.selector;

                logoText = Tool.replaceAll(logoText, "__URL__", url);

                logoText = Tool.replaceAll(logoText, "_R_", rootSelector(gopherServer, requestItem));
                logoText = Tool.replaceAll(logoText, "__SERVER_HOST__", gopherServer.config().serverHost());
                logoText = Tool.replaceAll(logoText, "__SERVER_PORT__", gopherServer.config().serverPort() + "");

                doc = Gopher.Tool.mergeDoc(new Doc[] { Gopher.Tool.parseDoc(logoText, requestItem), doc }, requestItem);
            }

            return doc;
        }
    }
    //
    //
    // ========================================================================
    // ########################################################################
    // ========================================================================
    // AUTH SNAPS
    // ########################################################################
    // ========================================================================
    //
    //
    public static class AuthIndexSnap extends IndexSnap {
        /**
         * Differs from IndexSnap only in code and description; which folder it reads from is still
         * decided per request by isAuth.
         */
        public AuthIndexSnap() { super("auth.basic.index", "Auth basic index snap"); }
    }
    //
    //
    // ========================================================================
    // ########################################################################
    // ========================================================================
    // BASE SNAP
    // ########################################################################
    // ========================================================================
    //
    //
    public static abstract class Snap {
        private String _code;
        private String _desc;

        public Snap(String code, String desc) { _code = code; _desc = desc; }

        public String code() { return _code; }
        public String desc() { return _desc; }

        /**
         * Exact, case-sensitive match used by SnapFactory.execute(code, ...).
         */
        public boolean accepted(String code) {
            return _code.equals(code);
        }

        /**
         * Request-based test; the factory calls execute only after this returns true.
         */
        public abstract boolean accepted(GopherServer gopherServer, Item requestItem);

        public abstract Doc execute(GopherServer gopherServer, Item requestItem);
    }
    //
    //
    // ========================================================================
    // ########################################################################
    // ========================================================================
    // HELPERS
    // ########################################################################
    // ========================================================================
    //
    //
    public static class Connection extends Thread {
        private GopherServer _gopherServer;
        private Socket _socket;

        public Connection(GopherServer gopherServer, Socket socket) {
            _gopherServer = gopherServer;
            _socket = socket;
        }

        public GopherServer gopherServer() { return _gopherServer; }

        public Socket socket() { return _socket; }

        /**
         * Reads only the first line of the request, then writes one response and closes the
         * socket.
         */
        @Override
        public void run() {
            InputStream in = null;
            OutputStream out = null;

            try {
                in = _socket.getInputStream();
                out = _socket.getOutputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(in));

                String request = "";
                String line = "";

                if ((line = br.readLine()) != null) {
                    line = line.trim();
                    String selector = "";
                    String params = "";
                    // Splits at the first tab: the selector comes before it and the parameters
                    // after it, keeping their leading tab.
                    int idx = line.indexOf("\t"); 

                    if (idx < 0) {
                        selector = line;
                    } else {
                        selector = line.substring(0, idx);
                        params = line.substring(idx);
                    }

                    // Builds a menu line "1Request\t<selector>\t<host>\t<port><params>" so
                    // Gopher.Tool.parseItem can read the request as an Item; if the client sends
                    // no line, request stays "" and parsing falls back to defaultItem.
                    request = "1Request\t" + selector + "\t" + _gopherServer.config().serverHost() + "\t" + _gopherServer.config().serverPort() + params;
                }

                System.out.println(request);

                Item defaultItem = new Item("1", "");
                defaultItem.hostname = _gopherServer.config().serverHost();
                defaultItem.port = _gopherServer.config().serverPort();

                Item ci = Gopher.Tool.parseItem(request, defaultItem);
                ci.type = "B";

                // The factory is chosen once per connection, and redirects below run with this
                // same factory.
                SnapFactory snapFactory = _gopherServer.snapFactory(ci);

                System.out.println("Request: " + ci.selector + "\t" + String.join("\t", ci.params));
                
                
                
                Doc doc = snapFactory.execute(_gopherServer, ci);

                // A null Doc means no Snap accepted the request.
                if (doc == null) {
                    Item errorItem = new Item("3", "Request is not found!");
                    String output = Gopher.Tool.formatItem(errorItem, 78);

                    out.write(output.getBytes("UTF-8"));
                } else {
                    // Follows redirects until the result has none or is null.
                    while (doc != null && doc.redirected != null) {
                        doc = snapFactory.execute(_gopherServer, doc.redirected);
                    }

                    if (doc == null) {
                        Item errorItem = new Item("3", "Request is not found!");
                        String output = Gopher.Tool.formatItem(errorItem, 78);

                        out.write(output.getBytes("UTF-8"));
                    } else if (doc.isRawFile) {
                        // Copies the file in 1024-byte chunks; temporary proxy downloads are
                        // deleted after the copy.
                        try (FileInputStream fis = new FileInputStream(doc.rawFile)) {
                            byte[] buffer = new byte[1024];
                            int read = fis.read(buffer, 0, buffer.length);

                            while (read > 0) {
                                out.write(buffer, 0, read);

                                read = fis.read(buffer, 0, buffer.length);
                            }

                            fis.close();

                            if (doc.shouldDelete) {
                                new File(doc.rawFile).delete();
                            }
                        } catch (Exception e) {
                            Item errorItem = new Item("3", "Exception: " + e.toString());
                            String output = Gopher.Tool.formatItem(errorItem, 78);

                            out.write(output.getBytes("UTF-8"));
                        }
                    } else if (doc.isRawArray) {
                        try {
                            out.write(doc.rawArray);
                        } catch (Exception e) {
                            Item errorItem = new Item("3", "Exception: " + e.toString());
                            String output = Gopher.Tool.formatItem(errorItem, 78);

                            out.write(output.getBytes("UTF-8"));
                        }
                    } else {
                        // A normal Doc is formatted as a 78-column menu and sent as UTF-8.
                        String output = Gopher.Tool.formatDoc(doc, 78);

                        out.write(output.getBytes("UTF-8"));
                    }
                }
            } catch (Exception e) {
                System.err.println(e.toString());
            } finally {
                // Each close has its own try, so a failure in one does not skip the others.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                    System.err.println(e.toString());
                }

                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                    System.err.println(e.toString());
                }

                try {
                    if (_socket != null) {
                        _socket.close();
                    }
                } catch (Exception e) {
                    System.err.println(e.toString());
                }
            }
        }
    }

    /**
     * Settings read from a property file; every getter goes through KeyValue.get, so a missing key
     * reads as "".
     */
    public static class Config extends KeyValue {
        public static final String SESSION_DIR_KEY = "session.dir";
        public static final String DATA_DIR_KEY = "data.dir";
        public static final String TEMP_DIR_KEY = "temp.dir";
        public static final String LOGO_FILE_KEY = "logo.file";
        public static final String SMALL_LOGO_FILE_KEY = "small.logo.file";
        public static final String SERVER_HOST_KEY = "server.host";
        public static final String SERVER_PORT_KEY = "server.port";
        public static final String USERS_FILE_KEY = "users.file";

        /**
         * The default file is 70-jcloud.cfg in the working folder.
         */
        public Config() {
            super(new File(System.getProperty("user.dir"), "70-jcloud.cfg").getAbsolutePath());
        }

        public Config(String filename) { super(filename); }

        /**
         * Sessions are kept in a yyyyMMdd subfolder that is created on each call, so a session is
         * found only on the day its file was written.
         */
        public String sessionDateDir() {
            String sessionDir = sessionDir();

            sessionDir = new File(sessionDir, new SimpleDateFormat("yyyyMMdd").format(new Date())).getAbsolutePath();

            new File(sessionDir).mkdirs();

            return sessionDir;
        }

        public String sessionDir() { return get(SESSION_DIR_KEY); }
        public Config sessionDir(String sessionDir) { put(SESSION_DIR_KEY, sessionDir); return this; }

        public String dataDir() { return get(DATA_DIR_KEY); }
        public Config dataDir(String dataDir) { put(DATA_DIR_KEY, dataDir); return this; }

        public String tempDir() { return get(TEMP_DIR_KEY); }
        public Config tempDir(String tempDir) { put(TEMP_DIR_KEY, tempDir); return this; }

        public String logoFile() { return get(LOGO_FILE_KEY); }
        public Config logoFile(String logoFile) { put(LOGO_FILE_KEY, logoFile); return this; }
        public String smallLogoFile() { return get(SMALL_LOGO_FILE_KEY); }
        public Config smallLogoFile(String smallLogoFile) { put(SMALL_LOGO_FILE_KEY, smallLogoFile); return this; }

        public String usersFile() { return get(USERS_FILE_KEY); }

        public String serverHost() { return get(SERVER_HOST_KEY); }
        public Config serverHost(String serverHost) { put(SERVER_HOST_KEY, serverHost); return this; }

        /**
         * Parsed with Tool.parseInt: "7070.5" gives 7070, and a missing or non-numeric value gives
         * 70.
         */
        public int serverPort() { return Tool.parseInt(get(SERVER_PORT_KEY), 70); }
        public Config serverPort(int serverPort) { put(SERVER_PORT_KEY, serverPort + ""); return this; }
    }

    /**
     * One property file per session in the dated session folder, holding the username, the
     * password during sign-in, and the online flag.
     */
    public static class Session extends KeyValue {
        public static final String SESSION_DIR_KEY = "session.dir";
        public static final String USERNAME_KEY = "username.dir";
        public static final String PASSWORD_KEY = "password.dir";
        public static final String ONLINE_KEY = "online";

        public Session(String filename) { super(filename); }

        /**
         * Only "yes", in any case, counts as online; a missing key gives "" and so false.
         */
        public boolean online() { return "yes".equalsIgnoreCase(get(ONLINE_KEY)); }
        public Session online(boolean online) { put(ONLINE_KEY, online ? "yes" : "no"); return this; }
        public String username() { return get(USERNAME_KEY); }
        public Session username(String username) { put(USERNAME_KEY, username); return this; }
        public String password() { return get(PASSWORD_KEY); }
        public Session password(String password) { put(PASSWORD_KEY, password); return this; }
    }

    public static class KeyValue {
        /**
         * Replaced as a whole by a successful load; put and get work on it in memory until save is
         * called.
         */
        private Map<String, String> _data = new HashMap<>();
        private String _filename;

        public KeyValue(String filename) { _filename = filename; }

        public KeyValue filename(String filename) { _filename = filename; return this; }

        public List<String> keyList() {
            List<String> target = new ArrayList<>();

            for (String key : _data.keySet()) {
                target.add(key);
            }

            return target;
        }
        public String filename() { return _filename; }

        /**
         * The map is replaced only after Properties.load succeeds; a missing or unreadable file
         * leaves the current data and prints the error.
         */
        public KeyValue load() {
            try (FileInputStream in = new FileInputStream(_filename)) {
                Properties props = new Properties();

                props.load(in);

                _data = new HashMap<>();

                for (Object key : props.keySet()) {
                    _data.put(key + "", props.getProperty(key + ""));
                }
            } catch (Exception e) {
                System.err.println(e.toString());
            }

            return this;
        }
        /**
         * Writes every entry to the file, overwriting it; errors are printed and not thrown.
         */
        public KeyValue save() {
            try (FileOutputStream out = new FileOutputStream(_filename)) {
                Properties props = new Properties();

                for (String key: _data.keySet()) {
                    props.put(key, _data.get(key));
                }

                props.save(out, "");
            } catch (Exception e) {
                System.err.println(e.toString());
            }

            return this;
        }

        /**
         * Returns "" for a missing key, so callers can call trim or equals on the result without a
         * null check.
         */
        public String get(String key) {
            if (_data.containsKey(key)) {
                return _data.get(key);
            }
            return "";
        }

        public KeyValue put(String key, String value) {
            _data.put(key, value);
            return this;
        }
    }

    public static class Tool {
        /**
         * Literal, non-regex replacement: replaceAll("a_R_b_R_", "_R_", "/S") gives "a/Sb/S".
         */
        public static String replaceAll(String source, String find, String replacement) {
            String target = "";

            int begin = 0;

            int idx = source.indexOf(find, begin);

            while (idx >= 0) {
                target += source.substring(begin, idx) + replacement;
                begin = idx + find.length();

                idx = source.indexOf(find, begin);
            }

            target += source.substring(begin);

            return target;
        }

        /**
         * Takes the first segment after a leading slash and returns it only if that id has a file
         * in today's session folder; "/abc" has no second slash and gives null, while "/abc/"
         * gives "abc" when abc.txt exists.
         */
        public static String readSessionId(GopherServer gopherServer, Item requestItem) {
            String selector = requestItem.selector;

            if (selector.startsWith("/")) {
                selector = selector.substring(1);
            }

            int idx = selector.indexOf("/");

            if (idx < 0) {
                return null;
            }

            // Strips ".." from the id before it is used in a file name.
            String sessionId = selector.substring(0, idx).replaceAll("\\.\\.", "");
            String filename = new File(gopherServer.config().sessionDateDir(), sessionId + ".txt").getAbsolutePath();

            if (new File(filename).exists()) {
                return sessionId;
            }

            return null;
        }

        /**
         * Returns a Session bound to the file even when the file is missing, so a later save
         * creates it; values stay "" until then.
         */
        public static Session loadSession(GopherServer gopherServer, String sessionId) {
            sessionId = sessionId.replaceAll("\\.\\.", "");
            sessionId = sessionId.replaceAll("//", "/");
            String filename = new File(gopherServer.config().sessionDateDir(), sessionId + ".txt").getAbsolutePath();

            Session target = new Session(filename);

            if (new File(filename).exists()) {
                target.load();
            }

            return target;
        }

        /**
         * The id is the 32 hex digits of a random UUID without dashes, followed by four letters
         * picked from the table by month, day of month, hour mod 45 and minute mod 45.
         */
        public static String sessionId() {
            Date today = new Date();
            String[] charArray = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o",
                    "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z",
                    "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
                    "P", "Q", "R", "S", "T", "w", "X", "Y", "Z"};

            String code = charArray[today.getMonth()] + charArray[today.getDate()] + charArray[today.getHours() % 45] + charArray[today.getMinutes() % 45];
            code = UUID.randomUUID().toString().replace("-", "") + code;

            return code;
        }

        /**
         * A request is signed in only if its session file exists today and its online flag reads
         * yes.
         */
        public static boolean isAuth(GopherServer gopherServer, Item requestItem) {
            String sessionId = readSessionId(gopherServer, requestItem);

            if (sessionId == null) {
                return false;
            }

            Session session = loadSession(gopherServer, sessionId);

            return session.online();
        }

        /**
         * Cuts at the first dot before parsing, so "70.0" gives 70; text that still fails to parse
         * gives defVal.
         */
        public static int parseInt(String src, int defVal) {
            int idx = src.indexOf(".");

            if (idx >= 0) {
                src = src.substring(0, idx);
            }

            try { return Integer.parseInt(src); } catch (Exception e) {
                return defVal;
            }
        }

        /**
         * Reads the whole file as UTF-8; any error is printed and "" is returned.
         */
        public static String readTextFile(String filename) {
            String target = "";

            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                FileInputStream fis = new FileInputStream(filename);

                byte[] buffer = new byte[1024];
                int read = fis.read(buffer, 0, buffer.length);

                while (read > 0) {
                    baos.write(buffer, 0, read);

                    read = fis.read(buffer, 0, buffer.length);
                }

                fis.close();

                target = new String(baos.toByteArray(), "UTF-8");
            } catch (Exception e) {
                System.err.println(e.toString());
            }

            return target;
        }

        /**
         * Reverses encode: letters are kept and "_NN_" becomes the character with code NN, so
         * "a_32_b" gives "a b". Other characters, and an underscore with no numeric pair, are
         * dropped.
         */
        public static String decode(String src) {
            String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
            String tag = "";

            for (int i = 0; i < src.length(); i++) {
                String c = src.substring(i, i+1);

                if (chars.indexOf(c) >= 0) {
                    tag += c;
                } else if ("_".equals(c)) {
                    int idx = src.indexOf("_", i + 1);

                    if (idx >= 0) {
                        String tmp = src.substring(i+1, idx);

                        try {
                            int charCode = Integer.parseInt(tmp);

                            tag += Character.toString((char) charCode);

                            // Moves past the closing underscore; the loop's i++ then resumes after
                            // it.
                            i = idx;
                        } catch (Exception e) {}
                    }
                }
            }

            return tag;
        }

        /**
         * Keeps ASCII letters and writes anything else as "_code_": "a b" gives "a_32_b" and "1"
         * gives "_49_".
         */
        public static String encode(String src) {
            String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
            String tag = "";

            for (int i = 0; i < src.length(); i++) {
                String c = src.substring(i, i+1);

                if (chars.indexOf(c) >= 0) {
                    tag += c;
                } else {
                    tag += "_" + ((int) c.charAt(0)) + "_";
                }
            }

            return tag;
        }
    }
}
