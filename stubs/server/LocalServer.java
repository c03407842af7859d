/*
 * Stand-in for the servers that the app talks to and that cannot be had here: the fulfillment
 * server (issue list, cover previews, entitlement check, manifests, article metadata, article
 * downloads, the download-complete call, and the content viewer's sign-in and ticket renewal), the
 * entitlement server (device ticket, sign-in, sign-out, entitlements, receipts), the direct
 * entitlement sign-in, the configuration service, and the web pages that the settings link to.
 * One small HTTP server on 127.0.0.1:18642, the address that every endpoint of the app's settings
 * file (res/raw/application_settings) names:
 *   /edge         Endpoints/FulfillmentEdge
 *   /origin       Endpoints/FulfillmentOrigin
 *   /entitlement  Endpoints/EntitlementOrigin
 *   /direct       Endpoints/DirectEntitlement
 *   /config       Endpoints/ConfigurationServiceOrigin
 *   /privacy, /learnmore, /signin/...   small HTML pages
 * The issue list, previews, manifests, metadata and article zips are computed from the folder of
 * sample folios that it is given (see SampleFolios), read again on each request. Sign-in, tickets,
 * device registration, entitlements and receipts are a plain stand-in: there are no accounts, any
 * non-empty credentials sign in, nothing is kept beyond the running server's memory, nothing is
 * ever bought, and every receipt is refused, so only free folios can be downloaded. Every answer is
 * in the XML that the app's own parsers read (DistributionXmlParser, EntitlementXmlParser,
 * DirectEntitlementParser, ConfigService).
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class LocalServer
{
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18642;
    /** This server's root, which the configuration service gives for every viewer-role endpoint. */
    static final String ROOT = "http://" + HOST + ":" + PORT;

    private static final String XML = "application/xml; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final String ARTICLE_ZIP = "application/vnd.adobe.article+zip";
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private final SampleFolios _samples;
    private final HttpServer _server;
    private final ExecutorService _executor;

    /** Download-complete nonces handed out by the entitlement check, to their folio id. */
    private final Map<String, String> _nonces = new ConcurrentHashMap<String, String>();
    /** Content-viewer tickets handed out by /origin/signInWithCredentials and /renewTicket. */
    private final Set<String> _viewerTickets = ConcurrentHashMap.newKeySet();
    /** Entitlement tickets, to whether a user is signed in with them. */
    private final Map<String, Boolean> _tickets = new ConcurrentHashMap<String, Boolean>();
    /** Auth tokens handed out by the direct sign-in and not yet exchanged for a ticket. */
    private final Set<String> _authTokens = ConcurrentHashMap.newKeySet();
    /** The root that the configuration service gives now: ROOT unless a test moved it. */
    private volatile String _viewerRoleRoot = ROOT;
    /** The path of every request, oldest first. */
    private final List<String> _requests = new CopyOnWriteArrayList<String>();
    /** While a test holds the article zips, each waits on this before it is answered. */
    private volatile CountDownLatch _partsHeld = null;
    /** While set, article zips are answered whole, as by a server without range support. */
    private volatile boolean _ignoreRanges = false;

    private LocalServer(File samplesDir) throws IOException
    {
        _samples = new SampleFolios(samplesDir);
        _server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        _executor = Executors.newCachedThreadPool(new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable runnable)
            {
                Thread thread = new Thread(runnable, "local-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        _server.setExecutor(_executor);
        _server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                LocalServer.this.handle(exchange);
            }
        });
    }

    /**
     * Binds 127.0.0.1:18642 and serves on the server's own threads.
     *
     * @param samplesDir the folder of sample folios (stubs/server/samples, or a copy of it)
     */
    public static LocalServer start(File samplesDir) throws IOException
    {
        LocalServer server = new LocalServer(samplesDir);
        server._server.start();
        return server;
    }

    /**
     * Moves the root that the configuration service gives for every viewer-role endpoint.
     */
    public void setViewerRoleRoot(String root)
    {
        _viewerRoleRoot = root;
    }

    /**
     * @return the path of every request so far, oldest first
     */
    public List<String> getRequests()
    {
        return new ArrayList<String>(_requests);
    }

    /**
     * Holds every article zip request until releaseParts(), so a test can act on a running download.
     */
    public void holdParts()
    {
        _partsHeld = new CountDownLatch(1);
    }

    public void releaseParts()
    {
        CountDownLatch held = _partsHeld;
        _partsHeld = null;
        if (held != null)
        {
            held.countDown();
        }
    }

    /**
     * Answers every article zip whole (200) from now on, whatever Range its request asks for.
     */
    public void ignoreRanges()
    {
        _ignoreRanges = true;
    }

    public void stop()
    {
        _server.stop(0);
        _executor.shutdownNow();
    }

    /**
     * One answer: status, content type, body (null for none) and extra headers.
     */
    private static final class Answer
    {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new HashMap<String, String>();

        Answer(int status, String contentType, byte[] body)
        {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        Answer(int status, String contentType, String body)
        {
            this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        Answer answer;
        try
        {
            String path = exchange.getRequestURI().getPath();
            _requests.add(path);
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded")
                    ? parseForm(new String(body, StandardCharsets.UTF_8)) : new HashMap<String, String>();

            if (path.startsWith("/edge/"))
            {
                answer = edge(path.substring("/edge".length()), query, exchange.getRequestHeaders());
            }
            else if (path.startsWith("/origin/"))
            {
                answer = origin(path.substring("/origin".length()), query, form);
            }
            else if (path.startsWith("/entitlement/"))
            {
                answer = entitlement(path.substring("/entitlement".length()), query, form);
            }
            else if (path.equals("/direct/SignInWithCredentials"))
            {
                answer = directSignIn(body);
            }
            else if (path.equals("/config/viewerRole"))
            {
                answer = viewerRole();
            }
            else if (path.equals("/privacy"))
            {
                answer = page("Privacy policy", "This local library keeps no personal data.");
            }
            else if (path.equals("/learnmore"))
            {
                answer = page("About this library", "A library of sample issues served by a local stand-in server.");
            }
            else if (path.startsWith("/signin/"))
            {
                answer = page("Account", "There are no accounts here: any e-mail address and password sign in.");
            }
            else
            {
                answer = notFound();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            answer = new Answer(500, "text/plain; charset=utf-8", "Server error: " + e);
        }
        send(exchange, answer);
    }

    private static void send(HttpExchange exchange, Answer answer) throws IOException
    {
        Headers headers = exchange.getResponseHeaders();
        if (answer.contentType != null)
        {
            headers.set("Content-Type", answer.contentType);
        }
        for (Map.Entry<String, String> header : answer.headers.entrySet())
        {
            headers.set(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(answer.status, answer.body != null ? answer.body.length : -1);
        if (answer.body != null)
        {
            OutputStream out = exchange.getResponseBody();
            out.write(answer.body);
            out.close();
        }
        exchange.close();
    }

    // ********************************** fulfillment edge **********************************

    private Answer edge(String path, Map<String, String> query, Headers requestHeaders) throws IOException
    {
        if (path.equals("/issues"))
        {
            return issues(query, requestHeaders.getFirst("If-Modified-Since"));
        }
        // {subpath}/issues/{folioId}/...
        int at = path.indexOf("/issues/");
        if (at < 0)
        {
            return notFound();
        }
        String[] segments = path.substring(at + "/issues/".length()).split("/", -1);
        SampleFolios.Folio folio = _samples.read(segments[0]);
        if (folio == null)
        {
            return notFound();
        }
        if (segments.length == 4 && segments[1].equals("libraryPreview"))
        {
            File preview = new File(folio.dir, "preview_" + segments[2] + ".png");
            return preview.isFile() ? new Answer(200, "image/png", Files.readAllBytes(preview.toPath())) : notFound();
        }
        if (segments.length == 3 && segments[1].equals("manifest"))
        {
            return new Answer(200, XML, folio.manifestXml());
        }
        if (segments.length == 4 && segments[2].equals("articles") && segments[3].equals("metadata"))
        {
            return new Answer(200, XML, folio.metadataXml());
        }
        if (segments.length == 4 && segments[1].equals("articles"))
        {
            SampleFolios.Article article = folio.article(segments[2]);
            CountDownLatch held = _partsHeld;
            try
            {
                if (held != null)
                {
                    held.await();
                }
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            return article == null ? notFound() : part(article.part.zip, _ignoreRanges ? null : requestHeaders.getFirst("Range"));
        }
        return notFound();
    }

    /**
     * The complete issue list, or 304 when If-Modified-Since is the Last-Modified it would send.
     */
    private Answer issues(Map<String, String> query, String ifModifiedSince) throws IOException
    {
        String lastModified = HTTP_DATE.format(Instant.ofEpochMilli(_samples.lastModified()));
        if (lastModified.equals(ifModifiedSince))
        {
            Answer answer = new Answer(304, null, (byte[]) null);
            answer.headers.put("Last-Modified", lastModified);
            return answer;
        }

        String magazineTitle = query.get("magazineTitle");
        String targetDimension = query.get("targetDimension");
        List<String> dimensions = targetDimension == null || targetDimension.equals("all") ? null
                : Arrays.asList(targetDimension.split(","));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<folios>\n");
        for (SampleFolios.Folio folio : _samples.readAll())
        {
            String dimension = folio.fields.get("targetDimensions");
            if (magazineTitle != null && !magazineTitle.equals(folio.fields.get("magazineTitle"))
                    || dimensions != null && dimension != null && !dimensions.contains(dimension))
            {
                continue;
            }
            xml.append("<folio>\n");
            folio.appendFields(xml);
            xml.append("</folio>\n");
        }
        xml.append("</folios>\n");
        Answer answer = new Answer(200, XML, xml.toString());
        answer.headers.put("Last-Modified", lastModified);
        return answer;
    }

    /**
     * An article zip, from the offset of a "Range: bytes=N-" header (206), or whole (200).
     */
    private static Answer part(byte[] zip, String range)
    {
        if (range == null || !range.startsWith("bytes=") || !range.endsWith("-"))
        {
            return new Answer(200, ARTICLE_ZIP, zip);
        }
        int offset;
        try
        {
            offset = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1).trim());
        }
        catch (NumberFormatException e)
        {
            return new Answer(200, ARTICLE_ZIP, zip);
        }
        if (offset >= zip.length)
        {
            Answer answer = new Answer(416, ARTICLE_ZIP, (byte[]) null);
            answer.headers.put("Content-Range", "bytes */" + zip.length);
            return answer;
        }
        Answer answer = new Answer(206, ARTICLE_ZIP, Arrays.copyOfRange(zip, offset, zip.length));
        answer.headers.put("Content-Range", "bytes " + offset + "-" + (zip.length - 1) + "/" + zip.length);
        return answer;
    }

    // ********************************** fulfillment origin **********************************

    private Answer origin(String path, Map<String, String> query, Map<String, String> form) throws IOException
    {
        if (path.equals("/verifyPurchaseAllowed"))
        {
            return status(true);
        }
        if (path.equals("/signInWithCredentials"))
        {
            boolean valid = !value(query, "emailAddress").isEmpty() && !value(query, "password").isEmpty();
            return viewerTicket(valid);
        }
        if (path.equals("/renewTicket"))
        {
            return viewerTicket(_viewerTickets.remove(value(query, "ticket")));
        }
        // {subpath}/issues/{folioId}/...
        int at = path.indexOf("/issues/");
        if (at < 0)
        {
            return notFound();
        }
        String[] segments = path.substring(at + "/issues/".length()).split("/", -1);
        SampleFolios.Folio folio = _samples.read(segments[0]);
        if (folio == null)
        {
            return notFound();
        }
        if (segments.length == 4 && segments[1].equals("catalog") && segments[2].equals("v2"))
        {
            return verifyEntitlement(folio, form);
        }
        if (segments.length == 2 && segments[1].equals("issueDownloadComplete"))
        {
            return status(folio.id.equals(_nonces.get(value(query, "nonce"))));
        }
        return notFound();
    }

    /**
     * A free folio asked for with broker=noChargeStore is entitled. A priced one would need an
     * entitlement ticket whose receipt was accepted, and receipts are always refused here.
     */
    private Answer verifyEntitlement(SampleFolios.Folio folio, Map<String, String> form)
    {
        if (!folio.isFree() || !"noChargeStore".equals(form.get("broker")))
        {
            return new Answer(403, "text/plain; charset=utf-8", "Not entitled to " + folio.id);
        }
        String nonce = UUID.randomUUID().toString();
        _nonces.put(nonce, folio.id);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<entitlement>\n");
        SampleFolios.element(xml, "downloadCompleteNonce", nonce);
        xml.append("<folio>\n");
        folio.appendFields(xml);
        xml.append("</folio>\n</entitlement>\n");
        return new Answer(200, XML, xml.toString());
    }

    /**
     * A new content-viewer ticket, or an empty one when refused.
     */
    private Answer viewerTicket(boolean granted)
    {
        String ticket = "";
        if (granted)
        {
            ticket = UUID.randomUUID().toString();
            _viewerTickets.add(ticket);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        SampleFolios.element(xml, "ticket", ticket);
        return new Answer(200, XML, xml.toString());
    }

    private static Answer status(boolean value)
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        SampleFolios.element(xml, "status", Boolean.toString(value));
        return new Answer(200, XML, xml.toString());
    }

    // ********************************** entitlement **********************************

    private Answer entitlement(String path, Map<String, String> query, Map<String, String> form)
    {
        String ticket = value(query, "ticket");
        if (path.equals("/ticket"))
        {
            // Registers the device: a new ticket, with no one signed in.
            String newTicket = UUID.randomUUID().toString();
            _tickets.put(newTicket, false);
            return ticketResponse(newTicket, false);
        }
        if (path.equals("/user/logout"))
        {
            if (_tickets.containsKey(ticket))
            {
                _tickets.put(ticket, false);
            }
            return ticketResponse(ticket, false);
        }
        String[] segments = path.substring(1).split("/", -1);
        if (segments.length == 5 && segments[0].equals("integrators") && segments[2].equals("accounts")
                && segments[4].equals("tickets"))
        {
            // Sign-in, step 2: an auth token from the direct sign-in for a signed-in ticket.
            if (!_authTokens.remove(value(form, "authToken")))
            {
                return entitlementError(401, "INVALID_TOKEN", "The auth token is not valid.");
            }
            if (!_tickets.containsKey(ticket))
            {
                ticket = UUID.randomUUID().toString();
            }
            _tickets.put(ticket, true);
            return ticketResponse(ticket, true);
        }
        if (segments.length == 2 && segments[0].equals("accounts"))
        {
            // Nothing is ever bought, so there are no entitlements.
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<entitlementsDetailsResponse>\n");
            if (_tickets.containsKey(ticket))
            {
                SampleFolios.element(xml, "ticket", ticket);
            }
            SampleFolios.element(xml, "isLoggedIn", Boolean.toString(Boolean.TRUE.equals(_tickets.get(ticket))));
            xml.append("<entitlements/>\n</entitlementsDetailsResponse>\n");
            return new Answer(200, XML, xml.toString());
        }
        if (segments.length == 3 && segments[0].equals("accounts") && segments[2].equals("receipt")
                || segments.length == 5 && segments[0].equals("accounts") && segments[2].equals("issues")
                        && segments[4].equals("receipt"))
        {
            // The store never pays, so no receipt is valid.
            return entitlementError(400, "INVALID_PURCHASE", "The receipt is not valid.");
        }
        return entitlementError(404, "NOT_FOUND", "No such resource.");
    }

    /**
     * A ticket response; an empty ticket is left out, so that the app keeps its own.
     */
    private static Answer ticketResponse(String ticket, boolean isLoggedIn)
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n");
        if (!ticket.isEmpty())
        {
            SampleFolios.element(xml, "ticket", ticket);
        }
        SampleFolios.element(xml, "isLoggedIn", Boolean.toString(isLoggedIn));
        xml.append("</response>\n");
        return new Answer(200, XML, xml.toString());
    }

    private static Answer entitlementError(int httpStatus, String errorCode, String errorMessage)
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<error>\n");
        SampleFolios.element(xml, "httpStatus", Integer.toString(httpStatus));
        SampleFolios.element(xml, "errorCode", errorCode);
        SampleFolios.element(xml, "errorMessage", errorMessage);
        xml.append("</error>\n");
        return new Answer(httpStatus, XML, xml.toString());
    }

    /**
     * Sign-in, step 1: an auth token for any non-empty e-mail address and password in the
     * credentials document.
     */
    private Answer directSignIn(byte[] body)
    {
        String emailAddress = "";
        String password = "";
        try
        {
            for (Element child : SampleFolios.children(SampleFolios.parse(new ByteArrayInputStream(body))))
            {
                if (child.getTagName().equals("emailAddress"))
                {
                    emailAddress = child.getTextContent();
                }
                else if (child.getTagName().equals("password"))
                {
                    password = child.getTextContent();
                }
            }
        }
        catch (IOException e)
        {
            // unreadable credentials sign in no one
        }
        if (emailAddress.isEmpty() || password.isEmpty())
        {
            return new Answer(401, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<result httpResponseCode=\"401\" errorCode=\"INVALID_CREDENTIALS\"/>\n");
        }
        String token = UUID.randomUUID().toString();
        _authTokens.add(token);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result httpResponseCode=\"200\">\n");
        SampleFolios.element(xml, "authToken", token);
        xml.append("</result>\n");
        return new Answer(200, XML, xml.toString());
    }

    // ********************************** configuration and pages **********************************

    /**
     * The viewer role's endpoints: this server's root for each (unless a test moved it), so the app
     * keeps its local paths.
     */
    private Answer viewerRole()
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<viewerRoleResponse>\n");
        for (String name : new String[] { "edge", "origin", "entitlement", "external_signin" })
        {
            xml.append("<endpoint name=\"").append(name).append("\">").append(_viewerRoleRoot).append("</endpoint>\n");
        }
        xml.append("</viewerRoleResponse>\n");
        return new Answer(200, XML, xml.toString());
    }

    private static Answer page(String title, String text)
    {
        return new Answer(200, HTML, "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head>\n<body><h1>" + title + "</h1><p>" + text + "</p></body></html>\n");
    }

    private static Answer notFound()
    {
        return new Answer(404, "text/plain; charset=utf-8", "Not found");
    }

    // ********************************** helpers **********************************

    /**
     * Reads an application/x-www-form-urlencoded text (a query or a form body); a name without
     * "=" has the value "".
     */
    private static Map<String, String> parseForm(String text)
    {
        Map<String, String> values = new HashMap<String, String>();
        if (text == null || text.isEmpty())
        {
            return values;
        }
        for (String pair : text.split("&"))
        {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        try
        {
            return in.readAllBytes();
        }
        finally
        {
            in.close();
        }
    }

    /**
     * @return the named value, or "" if there is none
     */
    private static String value(Map<String, String> values, String name)
    {
        String value = values.get(name);
        return value == null ? "" : value;
    }
}
