/* Stand-in for the case server: a small HTTPS server on localhost (login, create, read and update a case record under /networking/rest), its records in memory. */
package caseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.wm.app.b2b.server.Server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Requests, with XML bodies {@code <platform>...</platform>}: POST /networking/rest/login with
 * login/userName and login/password (both not empty) sets a session cookie; with that cookie, POST
 * /networking/rest/record/{case} with a record creates a record of the case (its fields the
 * record's child elements) and answers it with its id, POST /networking/rest/record/{case}/{id}
 * updates the record's fields (as a case worker does), GET /networking/rest/record/{case}/{id}
 * reads it. Without a session: 401; an unknown record or request: 404.
 */
public class CaseServer {
    private static final String BASE = "/networking/rest";
    private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();
    private static final Map<String, Map<String, String>> RECORDS = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static long lastId;

    /** Starts the server when the host setting caseserver.port names a port (0: a free one); points watt.prt.AACase.domain at it unless set. */
    public static void startFromSetting() {
        String port = Server.getSetting("caseserver.port");
        if (port == null || port.isBlank()) return;
        try {
            String domain = start(Integer.parseInt(port.trim()));
            if (System.getProperty("watt.prt.AACase.domain") == null) System.setProperty("watt.prt.AACase.domain", domain);
        } catch (IOException | RuntimeException e) {
            Server.log("Error", "case server not started on port " + port + ": " + e);
        }
    }

    /** Starts the server (once) on localhost at the port (0: a free one), over TLS; returns its domain, localhost:port. */
    public static synchronized String start(int port) throws IOException {
        if (server == null) {
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            s.createContext(BASE + "/", CaseServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "case server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
            Server.log("Info", "case server listening on localhost:" + s.getAddress().getPort());
        }
        return "localhost:" + server.getAddress().getPort();
    }

    /**
     * A key for localhost, made by the JDK's keytool in a new keystore with a random password; the
     * host's clients trust that keystore (javax.net.ssl.trustStore) unless a trust store is set.
     */
    private static SSLContext sslContext() throws IOException {
        Path folder = Files.createTempDirectory("caseserver"), store = folder.resolve("caseserver.p12");
        folder.toFile().deleteOnExit();
        store.toFile().deleteOnExit();
        String password = UUID.randomUUID().toString();
        try {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-alias", "caseserver", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", password).redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) throw new IOException("keytool: " + output);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, password.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            if (System.getProperty("javax.net.ssl.trustStore") == null) {
                System.setProperty("javax.net.ssl.trustStore", store.toString());
                System.setProperty("javax.net.ssl.trustStorePassword", password);
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            }
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String[] path = ex.getRequestURI().getPath().substring(BASE.length() + 1).split("/");
            boolean post = "POST".equals(ex.getRequestMethod());
            Element body = post ? parse(ex.getRequestBody().readAllBytes()) : null;
            if (post && path.length == 1 && path[0].equals("login")) {
                Element login = child(body, "login");
                if (text(login, "userName").isEmpty() || text(login, "password").isEmpty()) {
                    reply(ex, 401, "<platform><message><code>-1</code><description>login failed</description></message></platform>");
                    return;
                }
                String session = UUID.randomUUID().toString();
                SESSIONS.add(session);
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
                reply(ex, 200, "<platform><message><code>0</code><description>Success</description></message></platform>");
                return;
            }
            String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
            boolean known = false;
            for (String part : cookie.split(";")) known |= part.trim().startsWith("JSESSIONID=") && SESSIONS.contains(part.trim().substring(11));
            if (!known) {
                reply(ex, 401, "<platform><message><code>-1</code><description>not logged in</description></message></platform>");
                return;
            }
            if (path.length < 2 || path.length > 3 || !path[0].equals("record") || !post && path.length == 2) {
                reply(ex, 404, "<platform><message><code>-1</code><description>no such request</description></message></platform>");
                return;
            }
            Map<String, String> record;
            if (path.length == 2) {
                synchronized (CaseServer.class) {
                    record = new LinkedHashMap<>();
                    record.put("id", String.valueOf(++lastId));
                }
                RECORDS.put(path[1] + "/" + record.get("id"), record);
                Server.log("Info", "case server: record " + record.get("id") + " of case " + path[1] + " created");
            } else if ((record = RECORDS.get(path[1] + "/" + path[2])) == null) {
                reply(ex, 404, "<platform><message><code>-1</code><description>no record " + path[2] + " of case " + path[1] + "</description></message></platform>");
                return;
            }
            StringBuilder xml = new StringBuilder("<platform><message><code>0</code><description>Success</description></message><record>");
            synchronized (record) {
                Element fields = post ? child(body, "record") : null;
                for (Node n = fields == null ? null : fields.getFirstChild(); n != null; n = n.getNextSibling())
                    if (n instanceof Element && !"id".equals(n.getNodeName())) record.put(n.getNodeName(), n.getTextContent());
                record.forEach((k, v) -> xml.append('<').append(k).append('>').append(escape(v)).append("</").append(k).append('>'));
            }
            reply(ex, 200, xml.append("</record></platform>").toString());
        } catch (Exception e) {
            reply(ex, 400, "<platform><message><code>-1</code><description>" + escape(String.valueOf(e.getMessage())) + "</description></message></platform>");
        } finally {
            ex.close();
        }
    }

    private static Element parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(name)) return (Element) n;
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange ex, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
