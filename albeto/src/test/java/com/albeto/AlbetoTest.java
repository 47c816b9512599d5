package com.albeto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jdom2.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the library does, through an application servlet served by embedded Jetty on localhost
 * and the test configuration in META-INF (read once for this class loader).
 */
class AlbetoTest {

    /** The application's servlet: plain hooks, and the last error it was handed. */
    static class TestServlet extends AlbetoServlet {
        /**
         * Set by handleError so a test can inspect the throwable once the 500 response has come
         * back; never cleared, so it holds whatever failed last.
         */
        Throwable lastError;
        AlbetoController lastController;

        /**
         * The tests need no per-request setup or validation, so both hooks do nothing.
         */
        protected void init(HttpServletRequest request, HttpServletResponse response) { }
        protected void validate(HttpServletRequest request, HttpServletResponse response) { }
        protected void handleNotFound(HttpServletRequest request, HttpServletResponse response) throws Exception {
            // Unrouted requests end as a bare 404, which status() reads back.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        protected void handleError(HttpServletRequest request, HttpServletResponse response, Throwable t, AlbetoController controller) throws IOException {
            // Both fields are written before sendError, so they are set by the time the client
            // sees the 500.
            lastError = t;
            lastController = controller;
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /** The views: tell how they were reached, where to, and the model of the current controller. */
    static class ViewServlet extends HttpServlet {
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // The container sets the include path_info attribute only while a servlet runs inside
            // an include, so a non-null value tells include from forward.
            Object included = request.getAttribute("javax.servlet.include.path_info");
            AlbetoController controller = (AlbetoController) request.getAttribute(AlbetoController.RAK_CONTROLLER);
            // Copying the model into a TreeMap sorts its keys, so the printed map is stable, for
            // example {from=chain, text=hi}, whatever the order of the model's own map.
            response.getWriter().print((included != null ? "include " + included : "forward " + request.getPathInfo())
                    + " " + new TreeMap<String, Object>(controller.getModel()));
        }
    }

    /**
     * One instance serves every request, so tests can read its fields and counters straight from
     * this reference.
     */
    static final TestServlet servlet = new TestServlet();
    static final HttpClient client = HttpClient.newHttpClient();
    static Server server;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port; the chosen port is read back from the first
        // connector once the server has started.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // SESSIONS turns on HttpSession support, which the helpers test needs for its session
        // attribute.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(servlet), "/app/*");
        context.addServlet(new ServletHolder(new ViewServlet()), "/view/*");
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static HttpResponse<String> send(String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        // Headers come as name, value pairs; HttpRequest.Builder.headers rejects an odd count.
        if (headers.length > 0) request.headers(headers);
        // A null body means GET with no body, anything else POST with that string.
        request.method(body == null ? "GET" : "POST", body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
    }

    static String body(String path) throws Exception {
        HttpResponse<String> response = send(path, null);
        // The path is the assertion message, so a failure names the request.
        assertEquals(200, response.statusCode(), path);
        return response.body();
    }

    static int status(String path) throws Exception {
        return send(path, null).statusCode();
    }

    /** Runs com.albeto.Albeto's main with the class path, and gives what it printed. */
    static String main(String classPath) throws Exception {
        // Uses the java binary of the running JDK; merging stderr into stdout captures log output
        // whichever stream it goes to.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "com.albeto.Albeto").redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot stall on a full pipe; a nonzero
        // exit fails the test.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor());
        return out;
    }

    // every albeto*.xml in META-INF; lookup only from albeto.xml; bad files and controllers skipped
    @Test
    void configurationIsReadFromEveryAlbetoFileInMetaInf(@TempDir Path dir) throws Exception {
        assertEquals("item", body("/app/item/1"));
        assertEquals("more", body("/app/more"));
        assertEquals(404, status("/app/missing"));
        // cmd is the primary parameter name that the routing tests below rely on.
        assertEquals("cmd", Albeto.URL_PARAM_PRIMARY);

        // a class-path folder whose path has a space
        Path folder = dir.resolve("a b");
        Files.createDirectories(folder.resolve("META-INF"));
        Files.write(folder.resolve("META-INF/albeto-space.xml"), ("<albeto><controllers><controller><class>com.albeto.TestControllers$Named</class>"
                + "<uri>/space</uri><view type=\"html\"/></controller></controllers></albeto>").getBytes(StandardCharsets.UTF_8));
        // The temp folder comes first on the class path, so its META-INF/albeto-space.xml is read
        // along with the test configuration.
        String out = main(folder + File.pathSeparator + System.getProperty("java.class.path"));
        // The printed route shows the file in the folder whose name has a space was loaded.
        assertTrue(out.contains("uri =/space"), out);
    }

    @Test
    void includedFilesAndTheirIncludesAreLoaded() throws Exception {
        assertEquals("first", body("/app/first"));
        assertEquals("second", body("/app/second"));
    }

    @Test
    void requestsAreRoutedByUriOrParameter() throws Exception {
        assertEquals("item", body("/app/item/42"));
        // cmd=include selects by parameter a controller whose view is included at /show, with
        // text=hi in its model.
        assertEquals("include /show {text=hi}", body("/app/other?cmd=include&text=hi"));
        // A different parameter, lang, also routes when cmd is absent.
        assertEquals("lang", body("/app/other?lang=en"));
        // A segment that does not fit the item URI gets no controller and so a 404.
        assertEquals(404, status("/app/item/x"));

        // the cache of matched URIs stays bounded, however many distinct URIs match
        for (int i = 0; i < 1500; i++) AlbetoController.queryControllerProperty("/app/item/" + i, "name");
        // uriCache is private, so reflection reads it from the singleton.
        Field cache = Albeto.class.getDeclaredField("uriCache");
        cache.setAccessible(true);
        assertTrue(((Map<?, ?>) cache.get(Albeto.getInstance())).size() <= 1000);
    }

    @Test
    void lookupTriesUriFirstAndOnlyThePrimaryParameterWhenPresent() throws Exception {
        // Both the URI and cmd=order match; the answer shows the URI route wins.
        assertEquals("uri-order", body("/app/order?cmd=order"));
        assertEquals("param-order", body("/app/other?cmd=order"));
        // cmd is present but matches nothing, and lang=en is not tried, so the request ends in
        // 404.
        assertEquals(404, status("/app/other?cmd=none&lang=en"));
    }

    @Test
    void outputFollowsTheViewType() throws Exception {
        assertEquals("forward /show {text=hi}", body("/app/page?text=hi"));
        HttpResponse<String> xml = send("/app/xml?text=hi", null);
        // The charset in Content-Type is lower case, utf-8 here.
        assertEquals("text/xml;charset=utf-8", xml.headers().firstValue("Content-Type").get());
        assertTrue(xml.body().startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"), xml.body());
        assertTrue(xml.body().contains("<echo>hi</echo>"), xml.body());
        HttpResponse<String> html = send("/app/item/1", null);
        assertEquals("text/html;charset=utf-8", html.headers().firstValue("Content-Type").get());
        // %C3%A9 is é in UTF-8; enc switches the document's encoding, so the header, the XML
        // declaration and the body bytes all become ISO-8859-1.
        HttpResponse<String> latin = send("/app/xml?text=%C3%A9&enc=ISO-8859-1", null);
        assertEquals("text/xml;charset=iso-8859-1", latin.headers().firstValue("Content-Type").get());
        assertTrue(latin.body().contains("encoding=\"ISO-8859-1\""), latin.body());
        assertTrue(latin.body().contains("<echo>\u00e9</echo>"), latin.body());
    }

    @Test
    void controllersRedirectForwardAndInclude() throws Exception {
        // HttpClient does not follow redirects by default, so the 302 and its Location header stay
        // visible.
        HttpResponse<String> redirect = send("/app/flow?to=redirect", null);
        assertEquals(302, redirect.statusCode());
        assertTrue(redirect.headers().firstValue("Location").get().endsWith("/elsewhere"));
        // The test expects one outcome per to value: redirect, forwardView and createView each end
        // updateModel, so the later createView("/view/other") does not also run.
        assertEquals("forward /forward {}", body("/app/flow?to=forward"));
        assertEquals("include /show {}", body("/app/flow?to=include"));
        assertEquals("include /other {}", body("/app/flow?to=other"));
    }

    @Test
    void controllerErrorsReachHandleErrorAndAreCounted() throws Exception {
        // The error counter is shared with earlier tests, so only the increase is checked.
        int errors = servlet.getCountError();
        assertEquals(500, status("/app/fail"));
        assertEquals("boom", servlet.lastError.getMessage());
        assertTrue(servlet.lastController instanceof TestControllers.Fail);
        assertEquals(errors + 1, servlet.getCountError());
        AlbetoControllerMetric metric = Albeto.getInstance().getControllerMetric(servlet.lastController);
        // Fail is requested only in this test, so its own metric counts exactly one error and
        // keeps the same throwable.
        assertEquals(1, metric.getCountError());
        assertSame(servlet.lastError, metric.getLastError());
    }

    // each request has its own controller: the chain's model is not left behind
    @Test
    void aForwardedControllerStartsWithTheEarlierModel() throws Exception {
        // Chain adds from=chain and forwards to /app/page, whose controller adds text; the view
        // shows both, so the model travels with the forward.
        assertEquals("forward /show {from=chain, text=hi}", body("/app/chain?text=hi"));
        // A fresh request to the page does not carry from, so the chain's model is not left on a
        // shared controller.
        assertEquals("forward /show {text=hi}", body("/app/page?text=hi"));
    }

    // including the parsing of the query string
    @Test
    void queriesAnswerFromTheConfiguration() throws Exception {
        assertEquals("item", AlbetoController.queryControllerProperty("/app/item/7", "name"));
        // A full URL with scheme and host is matched by its path.
        assertEquals("/view/show", AlbetoController.queryControllerView("http://localhost/app/page"));
        // Pairs without a name, without a value or without =, and a repeated cmd, still let the
        // lookup reach the include route.
        assertEquals("/view/show", AlbetoController.queryControllerView("/app/other?x&=y&z=&cmd=none&cmd=include"));
        // cmd with no value matches no route, so the view is null.
        assertNull(AlbetoController.queryControllerView("/app/other?cmd"));
        assertThrows(Exception.class, () -> AlbetoController.queryControllerView(null));
    }

    @Test
    void metricsCountLoadsExecutionsAndTime() throws Exception {
        // Metrics are keyed by the controller's class name.
        AlbetoControllerMetric metric = Albeto.getInstance().getControllerMetrics().get("com.albeto.TestControllers$Page");
        // Baselines, since earlier tests have already sent requests to this controller.
        int byUri = metric.getCountLoadByUri(), byParameter = metric.getCountLoadByParameter(), executed = metric.getCountExecute();
        int forwards = servlet.getCountForward(), includes = servlet.getCountInclude(), processed = servlet.getCountProcess();
        body("/app/page");
        // The same Page controller is reached once by URI above and once by parameter here, two
        // executions in all.
        body("/app/other?cmd=include");
        assertEquals(byUri + 1, metric.getCountLoadByUri());
        assertEquals(byParameter + 1, metric.getCountLoadByParameter());
        assertEquals(executed + 2, metric.getCountExecute());
        // The average is total execute time over the execute count, rounded; with 10 time units
        // over 4 executions it is 3.
        assertEquals(Math.round((double) metric.getTimeExecute() / metric.getCountExecute()), metric.getAverageExecuteTime());
        assertEquals(forwards + 1, servlet.getCountForward());
        assertEquals(includes + 1, servlet.getCountInclude());
        assertEquals(processed + 2, servlet.getCountProcess());
    }

    @Test
    void controllerHelpersReachRequestResponseSessionAndModel() throws Exception {
        // readRequest(5) reads the first five characters of the body abcdefgh, giving abcde; the
        // Cookie header supplies in=cookie.
        HttpResponse<String> response = send("/app/custom?p=x", "abcdefgh", "Cookie", "in=cookie", "Content-Type", "text/plain");
        // The last line is null because the session attribute was removed before it was read
        // again.
        assertEquals("attr session 7 true false\n"
                + "cookie abcde <a>x</a> null\n"
                + "Cookie: name=in, domain=null, path=null, value=cookie\n"
                + "null\n", response.body());
        String cookies = String.join("|", response.headers().allValues("Set-Cookie"));
        assertTrue(cookies.contains("out=v"), cookies);
        // The expired cookie is sent with an empty value and Max-Age=0.
        assertTrue(cookies.contains("old=") && cookies.contains("Max-Age=0"), cookies);
    }

    @Test
    void mainLoadsAndLogsTheConfigurationAndDumpGivesCopies() throws Exception {
        String out = main(System.getProperty("java.class.path"));
        assertTrue(out.contains("Controller lookup is by uri first and by url-parameter second"), out);
        assertTrue(out.contains("* Albeto: com.albeto.TestControllers$Named, uri =/app/second, output=SOURCE"), out);
        // A bad configuration file is logged and skipped rather than stopping main.
        assertTrue(out.contains("failed loading file"), out);

        // dumpControllers hands out copies, so changing their views leaves the configured lookup
        // below at /view/show.
        for (AlbetoController controller : Albeto.getInstance().dumpControllers()) {
            controller.setView("/changed");
        }
        assertEquals("/view/show", AlbetoController.queryControllerView("/app/page"));
    }

    @Test
    void xmlFactoryConvertsWithoutExternalEntities(@TempDir Path dir) throws Exception {
        Path secret = Files.write(dir.resolve("entity.txt"), "CONFIDENTIAL".getBytes(StandardCharsets.UTF_8));
        Document entity = XMLFactory.string2document("<!DOCTYPE a [<!ENTITY x SYSTEM \"" + secret.toUri() + "\">]><a>&x;</a>");
        // The external entity is not resolved, so the file's contents never reach the document.
        assertFalse(XMLFactory.document2string(entity).contains("CONFIDENTIAL"));
        String text = XMLFactory.document2string(XMLFactory.string2document("<a>&amp;#169;</a>"), true, "ISO-8859-1");
        // The three-argument form writes a declaration in the encoding it is given.
        assertTrue(text.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"), text);
        assertTrue(text.contains("<a>&#169;</a>"), text);
        // An unclosed element throws rather than yielding a partial document.
        assertThrows(Exception.class, () -> XMLFactory.string2document("<a>"));

        // parses from several threads at once, as request threads make them
        String many = "<a>" + "<b>x</b>".repeat(2000) + "</a>";
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Document>> parses = new ArrayList<Future<Document>>();
        // 40 parses run on four threads at once; each must still see all 2000 children.
        for (int i = 0; i < 40; i++) parses.add(pool.submit(() -> XMLFactory.string2document(many)));
        for (Future<Document> parse : parses) assertEquals(2000, parse.get().getRootElement().getChildren().size());
        pool.shutdown();
    }

    /**
     * Properties come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
     */
    static TestControllers.Named controller(String... properties) {
        TestControllers.Named controller = new TestControllers.Named();
        for (int i = 0; i < properties.length; i += 2) {
            controller.setControllerProperty(properties[i], properties[i + 1]);
        }
        return controller;
    }

    @Test
    void configureAddsRootsSetsOutputAndRejectsUnusableControllers() throws Exception {
        HashMap<String, String> roots = new HashMap<String, String>();
        roots.put("uri-root", "/r");
        roots.put("view-root", "/v/");
        AlbetoController page = controller("uri", "/a", "view", "p.jsp", "view:type", "");
        page.configure(roots);
        // The uri root is joined in front of the uri: /r with /a gives /r/a.
        assertEquals("/r/a", page.getUri());
        assertEquals("/v/p.jsp", page.getView());
        // An empty view type gives PAGE output.
        assertEquals(ControllerOutput.PAGE, page.getOutput());
        AlbetoController relative = controller("url-parameter:name", "a", "url-parameter:value", "b", "view", "./p.jsp");
        relative.configure(roots);
        // A view starting with ./ keeps no view-root prefix.
        assertEquals("./p.jsp", relative.getView());
        // A controller found only by parameter has no uri.
        assertNull(relative.getUri());

        // Rejected in turn: neither uri nor parameter, a parameter name without a value, no view,
        // and the unknown view type pdf.
        assertThrows(Exception.class, () -> controller("view", "p").configure(roots));
        assertThrows(Exception.class, () -> controller("url-parameter:name", "a", "view", "p").configure(roots));
        assertThrows(Exception.class, () -> controller("uri", "/a").configure(roots));
        assertThrows(Exception.class, () -> controller("uri", "/a", "view", "p", "view:type", "pdf").configure(roots));
    }
}
