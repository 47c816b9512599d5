package com.albeto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * The Albeto framework
 * 
 * Usage Notes
 * If a controller is configured with both URI based and URL parameter based
 * invocation, the controller will be added to both the uri and url parameter 
 * controller collection. As a result, the controller will be duplicated in
 * dump.
 * 
 */

public class Albeto implements AlbetoTag {
    
    private HashMap<String, AlbetoController> controllersByParameter = new HashMap<String, AlbetoController>();
    private HashMap<String, AlbetoController> controllersByUri = new HashMap<String, AlbetoController>();
    private HashMap<String, AlbetoControllerMetric> controllerMetrics = new HashMap<String, AlbetoControllerMetric>();
    private ConcurrentHashMap<String, AlbetoController> uriCache = new ConcurrentHashMap<String, AlbetoController>();
    private ControllerLookup lookup = ControllerLookup.URLPARAM_URI;
    private ConcurrentHashMap<String, AlbetoServlet> servlets = new ConcurrentHashMap<String, AlbetoServlet>();
    private static Albeto ALBETO;
    private static String ROOT_FILE = "albeto.xml";
    public static String URL_PARAM_PRIMARY = "action";
    public static final String VERSION = "1.2 beta";
    
    static {
        try {
            initialize();
        }
        catch (Throwable t) {
            // A failure in configure() that escapes makes the Albeto class unusable for the life
            // of the class loader.
            throw new ExceptionInInitializerError(t);
        }
    }
    
    private static void initialize() throws Exception {
        AlbetoLogger.info("Albeto version: " + VERSION);
        ALBETO = new Albeto();
        ALBETO.configure();
        AlbetoLogger.info("--- Albeto initialized! ---");
        ALBETO.logConfiguration();
    }

    public static Albeto getInstance() {
        return ALBETO;
    }
    
    private void configure() throws Exception {
        ArrayList<String> includes = new ArrayList<String>();
        includes.add(ROOT_FILE);
        boolean moreFiles = true;
        // This works as a FIFO queue. Includes found in each file are appended and processed in
        // order. A file included twice is loaded twice, and a file that includes itself never
        // ends.
        while (moreFiles) {
            configureFile(includes.remove(0), includes);
            moreFiles = includes.size() > 0;
        }
    }
    
    private void configureFile(String filePath, ArrayList<String> includes) throws Exception {
        try {
            Document cfg = XMLFactory.string2document(readFile(filePath));
            if (cfg == null) throw new Exception("File could not be parsed");
            Element root = cfg.getRootElement();
            // The lookup and parameter settings are read only from the root file. The same
            // elements in included files are ignored.
            if (filePath.equals(ROOT_FILE)) setGlobalProperties(root);
            addIncludes(root, includes);
            addControllers(root);
        }
        catch (Exception e) {
            AlbetoLogger.error(this, "failed loading file " + filePath + ", error: " + e);
        }
    }
    
    private String readFile(String filePath) throws Exception {
        // prepend a forward slash if necessary
        try {
            String rootPath = filePath.startsWith("/") ? filePath : "/" + filePath;
            InputStream is = getClass().getResourceAsStream(rootPath);
            // The stream comes from the classpath. A missing resource gives a null stream and
            // fails here, not as an IOException.
            BufferedReader in = new BufferedReader(new InputStreamReader(is)); 
            StringBuilder buf = new StringBuilder();  
            String inputLine;
            while ((inputLine = in.readLine()) != null) buf.append(inputLine); 
            return buf.toString();  
        }
        catch (IOException e) {
            throw new Exception("File not found");
        }
    }
    
    private void addControllers(Element root) {
        for (Object elementObject : root.getChildren("controllers")) {
            try {
                createControllers((Element) elementObject);
            }
            catch (Exception e) {
                AlbetoLogger.error(this, "Error in controllers configuration: " + e);
            }
        }
    }
    
    private void createControllers(Element controllers) {
        HashMap<String, String> common = new HashMap<String, String>();
        for (Object attributeObject : controllers.getAttributes()) {
            Attribute attribute = (Attribute) attributeObject;
            // Attributes on the controllers element with empty values are left out of the shared
            // settings passed to each controller's configure().
            if (attribute.getValue().length() > 0) {
                common.put(attribute.getName(), attribute.getValue());
            }
        }
        for (Object elementObject : controllers.getChildren("controller")) {
            try {
                Element element = (Element) elementObject;
                Class<?> cls = Class.forName(element.getChildText("class"));
                AlbetoController controller = (AlbetoController) cls.newInstance();
                for (Object tagObject : element.getChildren()) {
                    Element tag = (Element) tagObject;
                    // Each child tag's trimmed text becomes a property named after the tag. Its
                    // non-empty attributes become properties keyed through
                    // getPropertyAttributeKey.
                    if (tag.getTextTrim().length() > 0) {
                        controller.setControllerProperty(tag.getName(), tag.getTextTrim());
                    }
                    for (Object attributeObject : tag.getAttributes()) {
                        Attribute attribute = (Attribute) attributeObject;
                        if (attribute.getValue().length() > 0) {
                            controller.setControllerProperty(AlbetoController.getPropertyAttributeKey(tag.getName(), attribute.getName()), attribute.getValue());
                        }
                    }
                }
                // configure() runs after all properties are set, so it can rely on them.
                controller.configure(common);
                addController(controller);
            }
            catch (Exception e) {
                AlbetoLogger.error(this, "Error in controller configuration: " + e);
            }
        }
    }

    private void addIncludes(Element root, ArrayList<String> includes) throws Exception {
        List<Element> elements = root.getChildren("include");
        for (Object elementObject : elements) {
            Element element = (Element) elementObject;
            includes.add(element.getAttributeValue("file"));
        }
    }
    
    private void setGlobalProperties(Element root) {
        setLookupProperties(root);
    }
    
    private void setLookupProperties(Element root) {
        Element lookupElement = root.getChild("lookup");
        if (lookupElement != null) {
            boolean primaryUri = false;
            boolean secondaryUri = false;
            boolean primaryUrlParam = false;
            boolean secondaryUrlParam = false;
            String primary = lookupElement.getChildText("primary");
            if (primary != null) {
                primaryUri = primary.equalsIgnoreCase("uri");
                primaryUrlParam = primary.equalsIgnoreCase("url-parameter");
            }
            String secondaryLookup = lookupElement.getChildText("secondary");
            if (secondaryLookup != null) {
                secondaryUri = secondaryLookup.equalsIgnoreCase("uri");
                secondaryUrlParam = secondaryLookup.equalsIgnoreCase("url-parameter");
            }
            // If primary is missing or unrecognised, lookup keeps its default of url-parameter
            // first, then uri.
            if (primaryUri) {
                lookup = secondaryUrlParam ? ControllerLookup.URI_URLPARAM : ControllerLookup.URI;
            }
            else if (primaryUrlParam) {
                lookup = secondaryUri ? ControllerLookup.URLPARAM_URI : ControllerLookup.URLPARAM;
            }
            String parameter = lookupElement.getChildText("parameter");
            // This changes a static field, so it affects every caller of Albeto. Empty values keep
            // the default "action".
            if (parameter != null && parameter.length() > 0) URL_PARAM_PRIMARY = parameter;
        }
    }
    
    private void addController(AlbetoController controller) {
        // A controller with both a URI and a parameter is registered in both maps. That is why
        // dumpControllers and logConfiguration show it twice.
        if (controller.getUri() != null) {
            controller.setInvokedByURI(true);
            // A later controller with the same URI pattern replaces the earlier one. The same
            // holds for a duplicate parameter key.
            controllersByUri.put(controller.getUri(), controller);
        }
        if (controller.getUrlParameterName() != null && controller.getUrlParameterValue() != null) {
            controller.setInvokedByUrlParameter(true);
            controllersByParameter.put(getControllersByParameterKey(controller.getUrlParameterName(), controller.getUrlParameterValue()), controller);            
        }
        // Metrics are keyed by controller class, so controllers sharing a class share one metric,
        // and it is reset each time that class is registered.
        controllerMetrics.put(controller.getControllerClass(), new AlbetoControllerMetric(controller.getControllerClass()));
    }

    private static String getControllersByParameterKey(String key1, String key2) {
        return key1 + ":" + key2;
    }
    
   /**
    * Loads a controller that corresponds with the URL from the HTTP request.
    * If a controller is not found, null is returned.
    */
    public AlbetoController loadController(HttpServletRequest request, HttpServletResponse response) {
        AlbetoController controller = findController(request.getRequestURI(), getParameterMap(request), true);
        if (controller != null) {
            controller.setRequest(request);
            controller.setResponse(response);
        }
        return controller;
    }
    
    private HashMap<String, String> getParameterMap(HttpServletRequest request) {
    	HashMap<String, String> params = new HashMap<String, String>();
    	Enumeration<String> paramNames = request.getParameterNames();
    	while (paramNames.hasMoreElements()) {
    		String paramName = paramNames.nextElement();
    		String paramValue = request.getParameter(paramName);
    		// Only the first value of a repeated parameter is kept.
    		if (paramValue != null) params.put(paramName, paramValue);
    	}
    	return params;
    }

    private String parseURI(String url) {
        String s = url.startsWith("http://") ? url.substring(7) : url;
        int slash = s.indexOf('/');
        if (slash == -1) slash = 0;
        int qm = s.indexOf('?');
        if (qm == -1) qm = s.length();
        return qm > slash ? s.substring(slash, qm) : "";
    }
    
    private AlbetoController findController(String url) {
        int separator = url.indexOf("?");
        String sUrl;
        HashMap<String, String> parameters;
        if (separator != -1) {
            sUrl = url.substring(0, separator);
            // The substring still begins with '?'. mapParameters strips that leading question mark
            // itself.
            parameters = mapParameters(url.substring(separator));
        }
        else {
            sUrl = url;
            parameters = new HashMap<String, String>();
        }
        return findController(parseURI(sUrl), parameters, false);
    }

    private AlbetoController findController(String uri, HashMap<String, String> parameters, boolean clone) {
        AlbetoController controller = null;
        if (lookup == ControllerLookup.URI) {
            controller = findControllerByURI(uri);
        }
        else if (lookup == ControllerLookup.URLPARAM) {
            controller = findControllerByParameter(parameters);
        }
        else if (lookup == ControllerLookup.URI_URLPARAM) {
            controller = findControllerByURI(uri);
            if (controller == null) controller = findControllerByParameter(parameters);
        }
        else if (lookup == ControllerLookup.URLPARAM_URI) {
            controller = findControllerByParameter(parameters);
            if (controller == null) controller = findControllerByURI(uri);
        }
        if (controller != null) {
            // Requests get a fresh instance filled by copy(), so per-request state set by
            // setRequest and setResponse never lands on the shared registered controller. Queries
            // through findController(String) pass false and get the registered instance itself.
            if (clone) {
		        try {
		            AlbetoController mvcCopy = (AlbetoController) controller.getClass().newInstance();
		            mvcCopy.copy(controller);
		            return mvcCopy;
		        }
		        catch (Exception e) {
		            AlbetoLogger.error(this, "Failed to create controller for class " + controller.getClass().getName() + ": " + e);
		            return null;
		        }
            }
            return controller;
        }
        return null;
    }
    
    private AlbetoController findControllerByParameter(HashMap<String, String> parameters) {
        // When the primary parameter is present, only its value is tried. Other parameters are
        // never consulted, even if this lookup misses.
        if (parameters.get(URL_PARAM_PRIMARY) != null) {
            // Keys have the form name:value, for example action=save gives "action:save". It must
            // match how addController builds keys.
            AlbetoController controller = (AlbetoController) controllersByParameter.get(getControllersByParameterKey(URL_PARAM_PRIMARY, parameters.get(URL_PARAM_PRIMARY)));
            if (controller != null) return controller;
        }
        else {    // primary url param not found
            // Without the primary parameter, every name:value pair is tried. HashMap order decides
            // the winner when several pairs map to controllers.
            for (String key : parameters.keySet()) {
                AlbetoController controller = (AlbetoController) controllersByParameter.get(getControllersByParameterKey(key, parameters.get(key)));
                if (controller != null) return controller;
            }
        }
        return null;
    }
    
    private AlbetoController findControllerByURI(String uri) {
        AlbetoController controller = (AlbetoController) uriCache.get(uri);
        if (controller != null) return controller;
        for (String uriexp : controllersByUri.keySet()) {
            // Each key of controllersByUri is used as a regular expression against the whole URI.
            // HashMap order is unspecified, so if two patterns match one URI, which controller
            // wins is not fixed.
            if (uri.matches(uriexp)) {
                controller = (AlbetoController) controllersByUri.get(uriexp);
                // The result is cached under the literal URI, not the pattern. Later calls for the
                // same URI skip the regex scan. Misses are not cached, so an unmatched URI is
                // scanned on every call.
                uriCache.put(uri, controller);
                return controller;
            }
        }
        return null;
    }

    private HashMap<String, String> mapParameters(String url) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (url != null) {
            String query = "";
            int qmark = url.indexOf('?');
            if (qmark < 0) {
                query = url;
            }
            else if (qmark < url.length() - 1) {
                // A lone trailing '?' leaves the query empty, so the map stays empty.
                query = url.substring(qmark + 1);
            }
            StringTokenizer st = new StringTokenizer(query, "&");
            while (st.hasMoreTokens()) {
                String nvp = st.nextToken();
                int separator = nvp.indexOf('=');
                // Pairs with no '=', an empty name, or an empty value are dropped. For example
                // "a=", "=b" and "c" are all ignored. Values are not URL-decoded.
                if (separator != -1 && separator  != 0 && separator != nvp.length() - 1) {
                    String name = nvp.substring(0, separator);
                    String value = nvp.substring(separator + 1, nvp.length());
                    map.put(name, value);
                }
            }
        }
        return map;
    }
    
    public String queryControllerProperty(String url, String property) {
        AlbetoController controller = findController(url);
        return controller != null ? controller.getControllerProperty(property) : null;
    }
    
    public String queryControllerView(String url) {
        AlbetoController controller = findController(url);
        return controller != null ? controller.getView() : null;
    }
    public HashMap<String, AlbetoControllerMetric> getControllerMetrics() {
        return controllerMetrics;
    }
    
    private ArrayList<AlbetoController> sort(HashMap<String, AlbetoController> map) {
        ArrayList<AlbetoController> list = new ArrayList<AlbetoController>();
        for (AlbetoController controller : map.values()) {
        	list.add(controller);
        }
        boolean moved = true;
        while (moved) {
            moved = false;
            // This is a bubble sort by controller class name. Ties keep their relative order.
            for (int i = 0; i < list.size() - 1; i++) {
                if (list.get(i + 1).getControllerClass().compareTo(list.get(i).getControllerClass()) < 0) {
                    AlbetoController mvc = list.get(i);
                    list.set(i, list.get(i + 1));
                    list.set(i + 1, mvc);
                    moved = true;
                }
            }
        }
        return list;
    }
    
    private int getUniqueControllerCount(HashMap<String, AlbetoController> map) {
        HashMap<String, String> unique = new HashMap<String, String>();
        for (AlbetoController controller : map.values()) {
        	// Only the count of distinct class names matters. The null values are placeholders.
        	unique.put(controller.getControllerClass(), null);
        }
        return unique.size();
    }

    public ArrayList<AlbetoController> dumpControllers() throws Exception {
        ArrayList<AlbetoController> dump = new ArrayList<AlbetoController>(); 
        for (AlbetoController controller : controllersByParameter.values()) {
            // Each entry is copied into a fresh instance, so callers cannot alter the registered
            // controllers. A class without an accessible no-arg constructor makes the whole dump
            // throw.
            AlbetoController controllerCopy = (AlbetoController) controller.getClass().newInstance();
            controllerCopy.copy(controller);
            dump.add(controllerCopy);
        }
        for (AlbetoController controller : controllersByUri.values()) {
            AlbetoController controllerCopy = (AlbetoController) controller.getClass().newInstance();
            controllerCopy.copy(controller);
            dump.add(controllerCopy);
        }
        return dump;
    }

    public void registerServlet(AlbetoServlet servlet) {
    	// Servlets are keyed by class name, so registering a second servlet of the same class
    	// replaces the first.
    	if (servlet != null) servlets.put(servlet.getClass().getName(), (AlbetoServlet) servlet);
    }

    public AlbetoControllerMetric getControllerMetric(AlbetoController controller) {
        return controller != null ? (AlbetoControllerMetric) controllerMetrics.get(controller.getControllerClass()) : null;
    }
    
    private String getControllerLookupMode() {
        String lookupBy = "Controller lookup is by ";
        if (lookup == ControllerLookup.URI) {
            return lookupBy + "uri only";
        }
        else if (lookup == ControllerLookup.URI_URLPARAM) {
            return lookupBy + "uri first and by url-parameter second";
        }
        else if (lookup == ControllerLookup.URLPARAM) {
            return lookupBy + "url-parameter only";
        }
        else if (lookup == ControllerLookup.URLPARAM_URI) {
            return lookupBy + "url-parameter first and by uri second";
        }
        return "Controller lookup is undefined";
    }
    
    public void logConfiguration() {
        AlbetoLogger.info("Albeto : " + getControllerLookupMode());
        if (lookup == ControllerLookup.URLPARAM || lookup == ControllerLookup.URLPARAM_URI) AlbetoLogger.info("Albeto: Primary url parameter = " + Albeto.URL_PARAM_PRIMARY);
        // Since URI keys are patterns, this reports the number of patterns, not the number of
        // concrete URLs.
        AlbetoLogger.info("=== Albeto: " + getUniqueControllerCount(controllersByUri) + " unique controllers matching " + controllersByUri.size() + " URLs by URI");
        for (AlbetoController controller : sort(controllersByUri)) AlbetoLogger.info(controller.toString());
        AlbetoLogger.info("=== Albeto: " + getUniqueControllerCount(controllersByParameter) + " unique controllers matching " + controllersByParameter.size() + " URLs by parameter");
        for (AlbetoController controller : sort(controllersByParameter)) AlbetoLogger.info(controller.toString());
    }

    /**
	 * Tests the Albeto class
	 */
	public static void main(String[] args) {
	    try {
	        Albeto.getInstance().dumpControllers();
	    }
	    catch (Exception e) {
	        System.out.println("Error: " + e);
	    }
	}
}
