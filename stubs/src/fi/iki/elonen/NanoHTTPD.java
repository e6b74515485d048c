/*
 * Replacement for the small NanoHTTPD web server in the form this project calls it (no served
 * version has these members). Written from its callers: MyHTTPServer, MyService and
 * HTTPFileManagerFactory. The HTTP work is handed to the JDK's com.sun.net.httpserver; each request
 * becomes an IHTTPSession for serve(), and its temp files, from the factory set with
 * setTempFileManagerFactory, are cleared once serve() has answered it.
 */
package fi.iki.elonen;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class NanoHTTPD {

    public static final String MIME_PLAINTEXT = "text/plain";

    /**
     * NanoHTTPD also lists TRACE, CONNECT and PATCH; in this stub those methods, like any other
     * unlisted name, look up to null.
     */
    public enum Method {
        GET, PUT, POST, DELETE, HEAD, OPTIONS;

        static Method lookup(String method) {
            for (Method m : values()) {
                if (m.name().equalsIgnoreCase(method))
                    return m;
            }
            return null;
        }
    }

    public interface TempFile {
        void delete() throws Exception;
        String getName();
    }

    public interface TempFileManager {
        TempFile createTempFile() throws Exception;
        void clear();
    }

    public interface TempFileManagerFactory {
        TempFileManager create();
    }

    public interface IHTTPSession {
        Method getMethod();
        String getUri();
        Map<String, String> getParms();
        Map<String, String> getHeaders();
        InputStream getInputStream();
        TempFileManager getTempFileManager();
        void parseBody(Map<String, String> files) throws IOException, ResponseException;
    }

    public static class Response {
        public enum Status {
            /**
             * Only these four statuses exist here, whereas NanoHTTPD's Status covers many more
             * HTTP codes.
             */
            OK(200), BAD_REQUEST(400), NOT_FOUND(404), INTERNAL_ERROR(500);

            private final int requestStatus;

            Status(int requestStatus) {
                this.requestStatus = requestStatus;
            }

            public int getRequestStatus() { return requestStatus; }
        }

        private final Status status;
        private final String mimeType;
        private final InputStream data;
        private final Map<String, String> headers = new HashMap<String, String>();

        public Response(Status status, String mimeType, InputStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        public Response(Status status, String mimeType, String txt) {
            this(status, mimeType, new java.io.ByteArrayInputStream(
                    (txt == null ? "" : txt).getBytes(StandardCharsets.UTF_8)));
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }
    }

    public static final class ResponseException extends Exception {
        public ResponseException(String message) {
            super(message);
        }
    }

    private int myPort;
    private HttpServer server = null;
    private ExecutorService executor = null;
    private TempFileManagerFactory tempFileManagerFactory = null;

    public NanoHTTPD(int port) {
        this.myPort = port;
    }

    public abstract Response serve(IHTTPSession session);

    /** Binds the port set last and starts answering; throws when the port is taken. */
    public synchronized void start() throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(myPort), 0);
        executor = Executors.newCachedThreadPool();
        s.setExecutor(executor);
        s.createContext("/", this::handle);
        s.start();
        server = s;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized boolean isAlive() {
        return server != null;
    }

    public int getPort() {
        return myPort;
    }

    public void setPort(int port) {
        this.myPort = port;
    }

    public void setTempFileManagerFactory(TempFileManagerFactory factory) {
        this.tempFileManagerFactory = factory;
    }

    protected static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Session session = new Session(exchange, tempFileManagerFactory.create());
        try {
            Response r;
            try {
                r = serve(session);
            } catch (RuntimeException e) {
                r = new Response(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Internal error");
            } finally {
                session.tempFileManager.clear();
            }
            if (r.mimeType != null)
                exchange.getResponseHeaders().set("Content-Type", r.mimeType);
            for (Map.Entry<String, String> h : r.headers.entrySet())
                exchange.getResponseHeaders().set(h.getKey(), h.getValue());
            boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
            exchange.sendResponseHeaders(r.status.getRequestStatus(), head ? -1 : 0);
            if (!head) {
                try (InputStream in = r.data; OutputStream out = exchange.getResponseBody()) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0)
                        out.write(buf, 0, n);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> decodeParms(String query) {
        Map<String, String> parms = new HashMap<String, String>();
        if (query == null)
            return parms;
        for (String pair : query.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                parms.put(key, value);
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            }
        }
        return parms;
    }

    private static class Session implements IHTTPSession {
        private final HttpExchange exchange;
        private final TempFileManager tempFileManager;
        private final Map<String, String> parms;
        private final Map<String, String> headers = new HashMap<String, String>();

        Session(HttpExchange exchange, TempFileManager tempFileManager) {
            this.exchange = exchange;
            this.tempFileManager = tempFileManager;
            this.parms = decodeParms(exchange.getRequestURI().getRawQuery());
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                if (!h.getValue().isEmpty())
                    headers.put(h.getKey().toLowerCase(Locale.US), h.getValue().get(0));
            }
        }

        @Override public Method getMethod() { return Method.lookup(exchange.getRequestMethod()); }
        @Override public String getUri() { return exchange.getRequestURI().getPath(); }
        @Override public Map<String, String> getParms() { return parms; }
        @Override public Map<String, String> getHeaders() { return headers; }
        @Override public InputStream getInputStream() { return exchange.getRequestBody(); }
        @Override public TempFileManager getTempFileManager() { return tempFileManager; }

        /** A url-encoded form goes into the parameters; any other body is given as "postData". */
        @Override
        public void parseBody(Map<String, String> files) throws IOException, ResponseException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = getInputStream().read(buf)) > 0)
                body.write(buf, 0, n);
            String text = body.toString("UTF-8");
            String type = headers.get("content-type");
            if (type != null && type.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded"))
                parms.putAll(decodeParms(text));
            else
                files.put("postData", text);
        }
    }
}
