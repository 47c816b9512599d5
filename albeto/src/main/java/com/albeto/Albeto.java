package com.albeto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 *
 * Master configuration, loads all *.xml files found on the classpath meta-inf
 * folder so that multiple jars may be added to the classpath with their own
 * controller configurations. Albeto files must have a filename that starts
 * with: albeto and ends with .xml. The albeto.xml file is special because it
 * has global configuration properties, all other files related to Albeto are
 * only allowed to hold controller configuration.
 *
 */
public class Albeto implements AlbetoTag {
	
	//Lookup maps
	private HashMap<String, AlbetoController> controllersByParameter = new HashMap<String, AlbetoController>();
	private HashMap<String, AlbetoController> controllersByUri = new HashMap<String, AlbetoController>();
	private HashMap<String, AlbetoControllerMetric> controllerMetrics = new HashMap<String, AlbetoControllerMetric>(); // key is class name
	//Cache
	private ConcurrentHashMap<String, AlbetoController> uriCache = new ConcurrentHashMap<String, AlbetoController>();
	// Request URIs come from clients, so a cache that holds this many is emptied before it grows
	private static final int URI_CACHE_SIZE = 1000;
	
	//Lookup by primary
	private ControllerLookup lookup = ControllerLookup.URLPARAM_URI;

	// Servlet registry
	private ConcurrentHashMap<String, AlbetoServlet> servlets = new ConcurrentHashMap<String, AlbetoServlet>();

	//Singleton
	private static Albeto ALBETO;
	//Master configuration filename
	private static String ROOT_FILE = "albeto.xml";

	//Properties
	//URL parameter used for lookup by parameter
	public static String URL_PARAM_PRIMARY = "action";
	
	public static final String VERSION = "1.2";

	static {
		try {
			initialize();
		} catch (Throwable t) {
			// Any failure in initialize makes the class unusable for the rest of the class
			// loader's life; later uses get NoClassDefFoundError.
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
		// Every META-INF folder the class loader exposes is scanned; a folder inside a jar gives a
		// path that is not a directory, listFiles returns null and it is skipped.
		Enumeration<URL> paths = getClass().getClassLoader().getResources("META-INF");
		while(paths.hasMoreElements()) {
			URL path = paths.nextElement();
			if (path.getFile() != null) {
				// The URL's path is escaped (a space is %20); the URI gives it back decoded.
				File file = new File(path.toURI().getSchemeSpecificPart());
				File[] filesInFolder = file.listFiles();
				if (filesInFolder != null) {
					for(File f : filesInFolder) {
						if (isAlbetoFile(f.getName())) {
							configureFile(f, includes);
						}
					}
				}
			} 
		}
		// This works as a FIFO queue. Includes found in each file are appended and processed in
		// order. A file included twice is loaded twice, and a file that includes itself never
		// ends.
		while (includes.size() > 0) {
			configureFile(includes.remove(0), includes);
		}
	}
	
	private boolean isAlbetoFile(String fileName) throws Exception {
		return fileName != null && fileName.startsWith("albeto") && fileName.endsWith(".xml");
	}
	
	private void configureFile(File file, ArrayList<String> includes) throws Exception {
		try {
			AlbetoLogger.info("Albeto: reading file " + file.getName());
			Document cfg = XMLFactory.string2document(readFile(file.getPath()));
			if (cfg == null) {
				throw new Exception("File could not be parsed");
			}
			Element root = cfg.getRootElement();
			// Only a file named exactly albeto.xml may change lookup mode and primary parameter;
			// any file starting with albeto is still read for controllers.
			if (file.getName().equals(ROOT_FILE)) {
				setGlobalProperties(root);
			}
			addIncludes(root, includes);
			// A parse failure in one file is logged and loading goes on with the next file, so
			// startup never fails on a bad file.
			addControllers(root);
		} catch(Exception e) {
			AlbetoLogger.error(this, "failed loading file " + file.getPath() + ", error: " + e);
		}
	}

	private String readFile(String filePath) throws Exception {
		try {
			StringBuilder buf = new StringBuilder();
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				// Line breaks are kept, so text split across lines stays apart.
				buf.append(inputLine).append('\n');
			}
			in.close();
			return buf.toString();
		} catch(IOException e) {
			throw new Exception("File not found");
		}
	}

	private void configureFile(String filePath, ArrayList<String> includes) throws Exception {
		try {
			Document cfg = XMLFactory.string2document(readResource(filePath));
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

	private String readResource(String filePath) throws Exception {
		// prepend a forward slash if necessary
		try {
			String rootPath = filePath.startsWith("/") ? filePath : "/" + filePath;
			InputStream is = getClass().getResourceAsStream(rootPath);
			// The stream comes from the classpath. A missing resource gives a null stream and
			// fails here, not as an IOException.
			BufferedReader in = new BufferedReader(new InputStreamReader(is)); 
			StringBuilder buf = new StringBuilder();  
			String inputLine;
			while ((inputLine = in.readLine()) != null) buf.append(inputLine).append('\n'); 
			in.close();
			return buf.toString();  
		}
		catch (IOException e) {
			throw new Exception("File not found");
		}
	}

	private void addIncludes(Element root, ArrayList<String> includes) throws Exception {
		for (Element element : root.getChildren("include")) {
			includes.add(element.getAttributeValue("file"));
		}
	}

	private void addControllers(Element root) {
		for (Element controllers : root.getChildren("controllers")) { 
			try {
				createControllers(controllers);
			} catch(Exception e) {
				AlbetoLogger.error(this, "Error in controllers configuration: " + e);
			}
		}
	}
	
	private void createControllers(Element controllers) {
		//See if any "common" parameters are set in <controllers> tag
		HashMap<String, String> common = new HashMap<String, String>();
		for (Attribute attribute : controllers.getAttributes()) {
			// Empty attribute values are ignored, so they never override a value with "".
			if (attribute.getValue().length() > 0) {
				common.put(attribute.getName(), attribute.getValue());
			}
		}
		
		//Populate controller configurations 
		for (Element controllerElement : controllers.getChildren("controller")) {
			try {
				//Process a controller
				Class<?> cls = Class.forName(controllerElement.getChildText("class"));
				AlbetoController controller = (AlbetoController)cls.newInstance();
				
				//set attributes of controller element as controller parameters
				for (Attribute attribute : controllerElement.getAttributes()) {
					if (attribute.getValue().length() > 0) {
						controller.setControllerProperty(attribute.getName(), attribute.getValue());
					}
				}
				
				//set value and attributes of controller parameters
				//This is where dynamic properties for custom implementations can be set
				for (Element e : controllerElement.getChildren()) {
					
					//Set values
					if (e.getTextTrim().length() > 0) {
						// Child text is trimmed; an element with only whitespace sets no property
						// of its own, though its attributes still apply.
						controller.setControllerProperty(e.getName(), e.getTextTrim());
					}
					
					//Set attributes
					for (Attribute attribute : e.getAttributes()) {
						if (attribute.getValue().length() > 0) {
							//Stored under a key combining the property name and the attribute name
							controller.setControllerProperty(AlbetoController.getPropertyAttributeKey(e.getName(), attribute.getName()), attribute.getValue());
						}
					}
				}
				
				//Configure controller
				controller.configure(common);
				//Add to list to lookup by url
				addController(controller);
			} catch(Exception e) {
				// One bad controller is logged and skipped; the rest of the group still loads.
				AlbetoLogger.error(this, "Error in controller configuration: " + e);
			}
		}		
	}
	
	private void setGlobalProperties(Element root) {
		//Get ControllerLookup behavior and primary url parameter
		setLookupProperties(root);
	}
	
	private void setLookupProperties(Element root) {
		//Looking for Controller lookup element
		Element lookupElement = root.getChild("lookup");
		if (lookupElement != null) {
			boolean primaryUri = false;
			boolean secondaryUri = false;
			boolean primaryUrlParam = false;
			boolean secondaryUrlParam = false;
			
			//Find lookup
			String primary = lookupElement.getChildText("primary");
			if (primary != null) {
				primaryUri =  primary.equalsIgnoreCase("uri");
				primaryUrlParam = primary.equalsIgnoreCase("url-parameter");
			}
			String secondaryLookup = lookupElement.getChildText("secondary");
			if (secondaryLookup != null) {
				secondaryUri =  secondaryLookup.equalsIgnoreCase("uri");
				secondaryUrlParam = secondaryLookup.equalsIgnoreCase("url-parameter");
			}
			// Unrecognised primary text leaves the default URLPARAM_URI; secondary only matters
			// when it names the other mode.
			if (primaryUri) {
				lookup = secondaryUrlParam ? ControllerLookup.URI_URLPARAM : ControllerLookup.URI;
			} else if (primaryUrlParam) {
				lookup = secondaryUri ? ControllerLookup.URLPARAM_URI : ControllerLookup.URLPARAM;
			}
			
			//Find primary parameter
			// <parameter> when lookup includes url-parameter
			String parameter = lookupElement.getChildText("parameter");
			if (parameter != null && parameter.length() > 0) {
				// The parameter name is static, so it applies to all lookups once the root file is
				// read.
				URL_PARAM_PRIMARY = parameter;
			}
		}
	}
	
	/**
	 * Collect controller for matching either by URI or a primary url-parameter and value
	 */
	private void addController(AlbetoController controller) {
		if (controller.getUri() != null) {
			controller.setInvokedByURI(true);
			// A later controller with the same uri replaces the earlier one in the map, but both
			// still count as configured and get a metric entry.
			controllersByUri.put(controller.getUri(), controller);
		}
		if (controller.getUrlParameterName() != null && controller.getUrlParameterValue() != null) {
			controller.setInvokedByUrlParameter(true);
			controllersByParameter.put(getControllersByParameterKey(controller.getUrlParameterName(), controller.getUrlParameterValue()), controller);
		}
		// Metrics are keyed by class name, so controllers sharing a class share one metric, and a
		// re-registered class resets its counter object.
		controllerMetrics.put(controller.getControllerClass(), new AlbetoControllerMetric(controller.getControllerClass()));
	}
	
	private static String getControllersByParameterKey(String name, String value) {
		// A name or value that itself contains ':' can collide with another pair, e.g. "a:b" + "c"
		// and "a" + "b:c" both give "a:b:c".
		return name + ":" + value;
	}
	
	/**
	 * Match a controller for the request, returns a copy bound to the request and response or null if no match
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
		//Parameters are taken from the request, already decoded, not from an encoded query string.
		HashMap<String, String> params = new HashMap<String, String>();
		Enumeration<String> paramNames = request.getParameterNames();
		while(paramNames.hasMoreElements()) {
			String paramName = paramNames.nextElement();
			String paramValue = request.getParameter(paramName);
			// getParameter gives only the first value of a repeated parameter.
			if (paramValue != null) {
				params.put(paramName, paramValue);
			}
		}
		return params;
	}

	/**
	 * Method to parse out the URI.
	 * An Example: http://host.example/test.htm , the function would return /test.htm
	 * A leading "http://" or "https://" is stripped, then the part from the first slash up to the question mark is returned.
	 */
	private String parseURI(String url) {
		String s = url;
		if (url.startsWith("http://") || url.startsWith("https://")) {
			//Strip the scheme
			s = url.substring(url.indexOf("//") + 2);
		}
		int slash = s.indexOf('/');
		// With no slash the string from index 0 is used; a question mark at index 0 gives "".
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
			// The substring keeps the '?', which mapParameters strips again.
			parameters = mapParameters(url.substring(separator));
		} else {
			sUrl = url;
			parameters = new HashMap<String, String>();
		}
		// Without cloning the shared configured instance is returned, so callers must only read
		// from it.
		return findController(parseURI(sUrl), parameters, false);
	}
	

	private AlbetoController findController(String uri, HashMap<String, String> parameters, boolean clone) {
		AlbetoController controller = null;
		//Try lookup
		if (lookup == ControllerLookup.URI) {
			controller = findControllerByURI(uri);
		} else if (lookup == ControllerLookup.URLPARAM) {
			controller = findControllerByParameter(parameters);
		} else if (lookup == ControllerLookup.URI_URLPARAM) {
			controller = findControllerByURI(uri);
			if (controller == null) {
				controller = findControllerByParameter(parameters);
			}
		} else if (lookup == ControllerLookup.URLPARAM_URI) {
			controller = findControllerByParameter(parameters);
			if (controller == null) {
				controller = findControllerByURI(uri);
			}
		}

		//When cloning, return a copy so the shared configured instance is not bound to a request
		if (controller != null) {
			// Requests get a new instance filled by copy() so request and response are set on the
			// copy, never on the instance kept in the lookup maps.
			if (clone) {
				try {
					// The controller class needs a public no-argument constructor; if it fails the
					// request is treated as having no controller.
					AlbetoController mvcCopy = controller.getClass().newInstance();
					mvcCopy.copy(controller);
					return mvcCopy;
				} catch(Exception e) {
					AlbetoLogger.error(this, "Failed to create controller for class " + controller.getClass().getName() + ": " + e);
					return null;
				}
			} else {
				return controller;
			}
		}
		
		return null;
	}

	private AlbetoController findControllerByParameter(HashMap<String, String> parameters) {
		// When the primary parameter is present only its own name:value pair is tried, with no
		// fallback to other parameters. Example: action=save looks up key "action:save".
		if (parameters.get(URL_PARAM_PRIMARY) != null) {
			AlbetoController controller = controllersByParameter.get(getControllersByParameterKey(URL_PARAM_PRIMARY, parameters.get(URL_PARAM_PRIMARY)));
			if (controller != null) {
				return controller;
			}
		} else {
			// Without the primary parameter every request parameter is tried, and which match wins
			// depends on HashMap order.
			for (String key : parameters.keySet()) {
				AlbetoController controller = controllersByParameter.get(getControllersByParameterKey(key, parameters.get(key)));
				if (controller != null) {
					return controller;
				}
			}
		}

		return null;
	}

	private AlbetoController findControllerByURI(String uri) {
		//Check cache
		AlbetoController controller = uriCache.get(uri);
		if (controller != null) {
			return controller;
		}

		//Try to match
		for (String uriexp : controllersByUri.keySet()) {
			// Keys of controllersByUri are regular expressions matched against the whole URI, and
			// HashMap iteration order is unspecified, so when two patterns match the same URI
			// either may win.
			if (uri.matches(uriexp)) {
				controller = controllersByUri.get(uriexp);
				//Store match, before returning controller
				if (uriCache.size() >= URI_CACHE_SIZE) uriCache.clear();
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
				query = url; //no qmark
			} else if (qmark < url.length()-1) { //qmark not last char
				query = url.substring(qmark + 1);
			}

			//Tokenize parameter string
			StringTokenizer st = new StringTokenizer(query, "&");
			while (st.hasMoreTokens()) {
				String nvp = st.nextToken();

				//Parse name value pair
				int separator = nvp.indexOf('=');
				// Pairs with no '=', an empty name or an empty value are dropped; values are not
				// URL-decoded, and a repeated name keeps the last value.
				if (separator != -1 && separator != 0 && separator != nvp.length()-1) {
					String name = nvp.substring(0, separator);
					String value = nvp.substring(separator + 1, nvp.length());
					map.put(name, value);
				}
			}
		}
		return map;
	}

	/**
	 * Query a controller by url for a property value, returns null if no match
	 */
	public String queryControllerProperty(String url, String property) {
		AlbetoController controller = findController(url);
		return controller != null ? controller.getControllerProperty(property) : null;
	}
	
	/**
	 * Get a view for a url, does not instantiate a controller
	 */
	public String queryControllerView(String url) {
		AlbetoController controller = findController(url);
		return controller != null ? controller.getView() : null;
	}
	
	/**
	 * Metrics for reporting controller usage
	 */
	public HashMap<String, AlbetoControllerMetric> getControllerMetrics() {
		return controllerMetrics;
	}
	
    /**
     * Quick and dirty bubble sort on controller class name
     * @param map controllers to sort
     * @return controllers ordered by class name
     */
    private ArrayList<AlbetoController> sort(HashMap<String, AlbetoController> map) {
		ArrayList<AlbetoController> list = new ArrayList<AlbetoController>();
		for (AlbetoController controller : map.values()) {
			list.add(controller);
		}
		boolean moved = true;
		while(moved) {
			moved = false;
			for(int i=0; i<list.size()-1; i++) {
				//Comparing names of controller classes, order by name
				if (list.get(i+1).getControllerClass().compareTo(list.get(i).getControllerClass()) < 0) {
					AlbetoController mvc = list.get(i);
					list.set(i, list.get(i+1));
					list.set(i+1, mvc);
					moved = true;
				}
			}
		}
		return list;
	}
    
    private int getUniqueControllerCount(HashMap<String, AlbetoController> map) {
		HashMap<String, String> unique = new HashMap<String, String>();
		for (AlbetoController controller : map.values()) {
			// Only keys count, so the size is the number of distinct controller classes.
			unique.put(controller.getControllerClass(), null);
		}
    	return unique.size();
    }
    
    /**
     * Returns copies of all configured controllers
     */
	public ArrayList<AlbetoController> dumpControllers() throws Exception {
		ArrayList<AlbetoController> dump = new ArrayList<AlbetoController>();
		// A controller reachable both by uri and by parameter appears twice in the result.
		for (AlbetoController controller : controllersByParameter.values()) {
			AlbetoController controllerCopy = controller.getClass().newInstance();
			controllerCopy.copy(controller);
			dump.add(controllerCopy);
		}
		for (AlbetoController controller : controllersByUri.values()) {
			AlbetoController controllerCopy = controller.getClass().newInstance();
			controllerCopy.copy(controller);
			dump.add(controllerCopy);
		}
		return dump;
	}
	
	public void registerServlet(AlbetoServlet servlet) {
		if (servlet != null) {
			// Keyed by class name, so registering a second servlet of the same class replaces the
			// first.
			servlets.put(servlet.getClass().getName(), servlet);
		}
	}
	
	public AlbetoControllerMetric getControllerMetric(AlbetoController controller) {
		return controller != null ? controllerMetrics.get(controller.getControllerClass()) : null;
	}
	
	private String getControllerLookupMode() {
		String lookupBy = "Controller lookup is by ";
		if (lookup == ControllerLookup.URI) {
			return lookupBy + "uri only";
		} else if (lookup == ControllerLookup.URI_URLPARAM) {
			return lookupBy + "uri first and by url-parameter second";
		} else if (lookup == ControllerLookup.URLPARAM) {
			return lookupBy + "url-parameter only";
		} else if (lookup == ControllerLookup.URLPARAM_URI) {
			return lookupBy + "url-parameter first and by uri second";
		}
		return "Controller lookup is undefined";
	}
	
	public void logConfiguration() {
		AlbetoLogger.info("Albeto : " + getControllerLookupMode());
		if (lookup == ControllerLookup.URLPARAM || lookup == ControllerLookup.URLPARAM_URI) {
			AlbetoLogger.info("Albeto: Primary url parameter = " + URL_PARAM_PRIMARY);
		}
		if (getUniqueControllerCount(controllersByUri) > 0) {
			AlbetoLogger.info("=== Albeto: " + getUniqueControllerCount(controllersByUri) + " unique controllers matching " + controllersByUri.size() + " URLs by URI");
			for (AlbetoController controller : sort(controllersByUri)) {
				AlbetoLogger.info(controller.toString());
			}
		}
		if (getUniqueControllerCount(controllersByParameter) > 0) {
			AlbetoLogger.info("=== Albeto: " + getUniqueControllerCount(controllersByParameter) + " unique controllers matching " + controllersByParameter.size() + " URLs by parameter");
			for (AlbetoController controller : sort(controllersByParameter)) {
				AlbetoLogger.info(controller.toString());
			}
		}
	}
	
	public static void main(String[] args) {
		try {
			// Loading this class runs the static initializer, which reads all configuration before
			// the dump.
			Albeto.getInstance().dumpControllers();
		} catch(Exception e) {
			System.out.println("Error: " + e);
		}
	}
}
