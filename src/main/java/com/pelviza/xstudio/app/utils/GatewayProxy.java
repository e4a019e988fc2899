/*
 * Runs one local Jetty HTTP server per gateway that forwards each browser request over HTTPS to
 * the gateway's main IP address, attaching an auth session cookie obtained by posting the
 * gateway's credentials to its login form. getProxy creates, starts and caches a proxy in the
 * shared static map, and removeProxy takes it out and stops it. The handler logs in on first use
 * and retries a request once after a login redirect. It also answers /assets/login.js itself,
 * logging in again and sending the browser back to the last directory-style path. The login cookie
 * is read from the process-wide CookieManager installed as the default cookie handler.
 */
package com.pelviza.xstudio.app.utils;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.models.Gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class GatewayProxy {
    /**
     * Connect and read timeout in milliseconds (80 s), used for both the login post and every
     * forwarded request.
     */
    private static final int TIMEOUT = 80000;

    /**
     * Running proxies keyed by gateway, so repeated getProxy calls for one gateway share a single
     * server, port and session.
     */
    private static final Map<Gateway, GatewayProxy> PROXIES = new ConcurrentHashMap<>();

    private static final CookieManager COOKIE_MANAGER =  new CookieManager();

    private final Gateway gateway;
    private final Server server;
    private final String gatewayIp;

    /**
     * Value of the gateway's auth cookie: null until the first successful login, and replaced on
     * every re-login. It is volatile so all handler threads see the latest session.
     */
    private volatile String sessionCookie;
    private volatile int listenPort;
    /**
     * Last requested path ending in '/', used as the page to return to after a re-login through
     * /assets/login.js.
     */
    private volatile String lastTarget;
    private SSLSocketFactory sslSocketFactory;
    private boolean running;

    static {
        // Installing the manager as the JVM default makes every HttpURLConnection in the process
        // record Set-Cookie headers into it, which is how login() finds the auth cookie after its
        // post.
        CookieHandler.setDefault(COOKIE_MANAGER);
    }

    private GatewayProxy(Gateway gateway) throws KeyManagementException, NoSuchAlgorithmException {
        this.gateway = gateway;
        this.gatewayIp = gateway.getMainIPAddress().getHostAddress();
        this.running = false;

        allowAllSSLCertificates();

        // Jetty pool of at most 100 and at least 10 threads, named after the gateway IP so its
        // threads can be told apart from other proxies' threads.
        QueuedThreadPool threadPool = new QueuedThreadPool(100, 10);
        threadPool.setName(String.format("Gateway Proxy %s", gatewayIp));

        server = new Server(threadPool);
        ServerConnector connector = new ServerConnector(server);
        // Port 0 lets the operating system pick a free port; start() reads back the port actually
        // bound.
        connector.setPort(0);
        server.addConnector(connector);

        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target,
                               Request baseRequest,
                               HttpServletRequest request,
                               HttpServletResponse response) {
                AppLogger.logInfo(String.format("Request %s", target), this.getClass());

                Instant start = Instant.now();

                try {
                    // Only directory-style paths are remembered, so requests for scripts, images
                    // and other assets never become the redirect target.
                    if (target.endsWith("/"))
                        lastTarget = target;

                    // This script is answered locally and never forwarded. After logging in again,
                    // it returns JavaScript that moves the browser: after a visit to /devices/ it
                    // writes window.location.replace('/devices/'); with no remembered path or only
                    // "/", it uses '/dashboard/'.
                    if ("/assets/login.js".equals(target)) {
                        AppLogger.logInfo("Session expired. Trying to re-log...", this.getClass());
                        sessionCookie = login();
                        if (sessionCookie == null) {
                            response.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Re-login failed");
                            return;
                        }
                        response.setHeader("Cache-Control", "no-store");
                        response.setContentType("application/javascript");
                        response.setStatus(HttpServletResponse.SC_OK);
                        String redirect = (lastTarget == null || lastTarget.equals("/")) ? "/dashboard/" : lastTarget;
                        response.getWriter().write(String.format("window.location.replace('%s');", redirect));
                        return;
                    }

                    // Double-checked on the proxy's monitor, which login() also holds, so only the
                    // first waiting thread performs the initial login and the others find the
                    // cookie already set.
                    if (sessionCookie == null) {
                        synchronized (GatewayProxy.this) {
                            if (sessionCookie == null)
                                sessionCookie = login();
                        }
                        if (sessionCookie == null) {
                            response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
                            response.getWriter().write("Login failed.");
                            return;
                        }
                    }

                    // At most two round trips. A first response of 401, or of 302 with a login
                    // Location, means the session expired: it triggers one re-login and a retry.
                    // The second response is passed through whatever its status.
                    for (int attempt = 0; attempt < 2; attempt++) {
                        HttpURLConnection conn = openConnection(request, target, sessionCookie);
                        int code = conn.getResponseCode();
                        if (attempt == 0 && (code == HttpURLConnection.HTTP_UNAUTHORIZED
                                || code == HttpURLConnection.HTTP_MOVED_TEMP) && isLoginRedirect(conn)) {
                            conn.disconnect();
                            AppLogger.logInfo("Session expired, re-logging in.", this.getClass());
                            sessionCookie = login();
                            if (sessionCookie == null) {
                                response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
                                response.getWriter().write("Re-login failed");
                                return;
                            }
                            continue;
                        }
                        copyResponse(conn, response, code);
                        return;
                    }
                } catch (IOException | URISyntaxException ex) {
                    AppLogger.logError("I/O or URI error in proxy handler", ex, this.getClass());
                    try {
                        response.sendError(HttpServletResponse.SC_BAD_GATEWAY, String.format("Communication error: %s",
                                ex.getMessage()));
                    } catch (IOException e) {
                        AppLogger.logError("Error sending HTTP error response", e, this.getClass());
                    }
                } catch (RuntimeException ex) {
                    AppLogger.logError("Unexpected runtime error in proxy handler", ex, this.getClass());
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                } finally {
                    // Marks the request handled on every path, errors included, so Jetty does not
                    // process it further.
                    baseRequest.setHandled(true);
                    long elapsedMillis = Duration.between(start, Instant.now()).toMillis();
                    AppLogger.logInfo(String.format("Completed %s in %dms", target, elapsedMillis), this.getClass());

                }
            }
        });

    }

    /**
     * Returns the cached proxy, or creates and starts one on first request for that gateway;
     * getOrDefault with a null default acts as a plain get.
     */
    public static GatewayProxy getProxy(Gateway gateway) {
        GatewayProxy proxy = PROXIES.getOrDefault(gateway, null);
        if (proxy == null) {
            proxy = createProxy(gateway);
            PROXIES.put(gateway, proxy);
        }

        return proxy;
    }

    private boolean start() {
        if (this.server == null) {
            AppLogger.logError("Trying to start a null server", this.getClass());
            return false;
        }

        try {
            this.server.start();
        } catch (Exception e) {
            AppLogger.logError("Initialization failed", e, this.getClass());
            return false;
        }

        // The server has exactly one connector, added in the constructor; after start it reports
        // the port the operating system assigned.
        this.listenPort = ((ServerConnector) this.server.getConnectors()[0]).getLocalPort();
        AppLogger.logInfo(String.format("Proxy listening on http://localhost:%d", this.listenPort), this.getClass());
        running = true;
        return true;
    }

    private boolean stop() {
        if (this.server == null) {
            AppLogger.logError("Trying to stop a null server", this.getClass());
            return false;
        }

        try {
            this.server.stop();
            running = false;
            return true;
        } catch (Exception e) {
            AppLogger.logError("Error stopping proxy", e, this.getClass());
        }

        return false;
    }

    public boolean isRunning() {
        return running;
    }

    public int getPort() {
        return this.listenPort;
    }

    /**
     * Returns null only when the constructor's SSL setup throws. A proxy whose server failed to
     * start is still returned, with isRunning false and port 0.
     */
    private static GatewayProxy createProxy(Gateway gateway) {
        GatewayProxy proxy = null;

        try {
            proxy = new GatewayProxy(gateway);
            if (proxy != null)
                proxy.start();
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            proxy = null;
            AppLogger.logError("Could not start proxy.", e, GatewayProxy.class);
        }

        return proxy;
    }

    /**
     * Removing before stopping means later getProxy calls for this gateway build a fresh proxy on
     * a new port.
     */
    public static void removeProxy(Gateway gateway) {
        GatewayProxy proxy = PROXIES.remove(gateway);
        if (proxy != null)
            proxy.stop();
    }

    private void allowAllSSLCertificates() throws NoSuchAlgorithmException, KeyManagementException {
        TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] c, String a) {}
            @Override public void checkServerTrusted(X509Certificate[] c, String a) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }};
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, trustAll, new SecureRandom());
        sslSocketFactory = ctx.getSocketFactory();
    }

    private void trustGateway(HttpURLConnection conn) {
        if (conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
            ((HttpsURLConnection) conn).setHostnameVerifier((h, s) -> true);
        }
    }

    /**
     * Posts the form without following redirects, then looks up the cookie named auth that the
     * default cookie manager stored for the gateway. Returns null when no such cookie is present.
     * Synchronized on the same monitor as the handler's initial-login block.
     */
    private synchronized String login() throws IOException, URISyntaxException {
        URL loginUrl = new URL(String.format("https://%s/login/", gatewayIp));
        HttpURLConnection conn = (HttpURLConnection) loginUrl.openConnection();
        trustGateway(conn);
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        // Both values are URL-encoded, so for example a username "a b&c" is sent as "a+b%26c".
        String form = "username=" + URLEncoder.encode(gateway.credentialsProperty().get().getUsername(), "UTF-8") + "&password=" + URLEncoder.encode(gateway.credentialsProperty().get().getPassword(), "UTF-8");
        try (OutputStream os = conn.getOutputStream()) {
            os.write(form.getBytes(StandardCharsets.UTF_8));
        }

        int code = conn.getResponseCode();
        AppLogger.logInfo(String.format("Login response status code: %d", code), this.getClass());
        conn.getHeaderFields();
        conn.disconnect();

        // The lookup URI uses the same scheme and host as the login post, so the store returns the
        // cookies the gateway set for that host.
        URI gatewayUri = new URI("https", gatewayIp, "/", null);
        CookieStore store = COOKIE_MANAGER.getCookieStore();

        for (HttpCookie c : store.get(gatewayUri))
            if ("auth".equals(c.getName())) {
                String val = c.getValue();
                // Mask the whole session value before logging it
                String mask = val.replaceAll(".", "*");
                AppLogger.logInfo(String.format("Got auth=%s", mask), this.getClass());
                return c.getValue();
            }

        return null;
    }

    private HttpURLConnection openConnection(
            HttpServletRequest request,
            String path,
            String sessionValue
    ) throws IOException {
        String relativeTarget = path.startsWith("/") ? path.substring(1) : path;
        String query = request.getQueryString();
        URL url = new URL(
                "https",
                gatewayIp,
                "/" + relativeTarget + (query != null ? "?" + query : "")
        );
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        trustGateway(conn);
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(request.getMethod());
        // The auth cookie is set before the client's headers are copied below.
        conn.setRequestProperty("Cookie", "auth=" + sessionValue);
        conn.setDoInput(true);

        Enumeration<String> hdrs = request.getHeaderNames();
        while (hdrs.hasMoreElements()) {
            String h = hdrs.nextElement();
            // Host is dropped so the connection names the gateway itself. Content-Length is left
            // for HttpURLConnection to work out from the body written below.
            if (!h.equalsIgnoreCase("host") && !h.equalsIgnoreCase("content-length"))
                conn.setRequestProperty(h, request.getHeader(h));
        }

        // Only POST and PUT bodies are forwarded; all other methods are sent without a body.
        if ("POST".equalsIgnoreCase(request.getMethod()) || "PUT".equalsIgnoreCase(request.getMethod())) {
            conn.setDoOutput(true);
            try (InputStream is = request.getInputStream();
                 OutputStream os = conn.getOutputStream()) {
                copyStream(is, os);
            }
        }

        return conn;
    }

    private boolean isLoginRedirect(HttpURLConnection conn) {
        String location = conn.getHeaderField("Location");
        // Any Location containing "/login" counts, whether relative such as "/login/?next=/" or an
        // absolute URL.
        if (location != null && location.contains("/login")) {
            return true;
        }

        return false;
    }

    private void copyResponse(
            HttpURLConnection conn,
            HttpServletResponse response,
            int status
    ) throws IOException {
        response.setStatus(status);
        // HttpURLConnection keys the status line under null, so that entry is skipped and only
        // real headers are copied.
        for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
            String key = e.getKey();
            if (key != null)
                for (String v : e.getValue())
                    response.addHeader(key, v);
        }
        // Set after the copy, these replace any values sent by the gateway, so the browser accepts
        // credentialed responses for the proxy's own localhost origin.
        response.setHeader("Access-Control-Allow-Origin", "http://localhost:" + this.listenPort);
        response.setHeader("Access-Control-Allow-Credentials", "true");

        // From status 400 upward, getInputStream throws, so the body is read from the error stream
        // instead.
        try (InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
             OutputStream os = response.getOutputStream()) {
            // The error stream is null when the error response has no body
            if (is != null)
                copyStream(is, os);
        }
    }

    /**
     * Copies in 8 KiB chunks until read returns -1; neither stream is closed here, because both
     * callers close them with try-with-resources.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
    }
}
