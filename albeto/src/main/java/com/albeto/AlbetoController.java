package com.albeto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * This class represents the Albeto controller
 * 
 */
public abstract class AlbetoController implements AlbetoTag {

    public HttpServletRequest request;
    public HttpServletResponse response;
    public HashMap<String, String> properties = new HashMap<String, String>();
    public HashMap<String, Object> model = new HashMap<String, Object>();
    public ControllerOutput output = ControllerOutput.UNDEFINED;
    public Document xmlDoc = DEFAULT_DOCUMENT;
    public String htmlSource = DEFAULT_SOURCE;
    public boolean invokedByURI = false;
    public boolean invokedByUrlParameter = false;
    public boolean successful = false;
    
    protected String encoding;

    public static String CONTENTTYPE_HTML = "text/html";
    public static String CONTENTTYPE_XML = "text/xml";
    public static String DEFAULT_CHARSET_HTML = "utf-8";
    public static String DEFAULT_CHARSET_XML = "utf-8";
    
    public static String PK_VIEW;
    public static String PK_VIEW_TYPE;
    public static String PK_URI;
    public static String PK_PARAMNAME;
    public static String PK_PARAMVALUE;
    public static String RAK_CONTROLLER = "controller";
    
    public static Document DEFAULT_DOCUMENT;
    public static String DEFAULT_SOURCE;
        
    static { initialize(); }

    /**
     * This runs once from the static block, so DEFAULT_DOCUMENT and DEFAULT_SOURCE are shared by
     * every controller instance. A controller that never sets its own output delivers these same
     * objects.
     */
    private static void initialize() {

        // initialize property keys
        initializePropertyKeys();

        // initialize default XML document
        Element webapp = new Element("webapp");
        Element document = new Element("document");
        StringBuilder s = new StringBuilder();
        s.append("Default XML document in AlbetoController. ");
        s.append("This document was delivered since there is no document defined in your controller. ");
        s.append("To define an XML document call method setDocument(), or override method createDocument() in your controller.");
        document.setText(s.toString());
        webapp.addContent(document);
        DEFAULT_DOCUMENT = new Document(webapp);

        // initialize default HTML source
        s = new StringBuilder();
        s.append("<html><head>");
        s.append("<title>Default HTML source in AlbetoController</title>");
        s.append("</head><body>");
        s.append("Default HTML source in AlbetoController. ");
        s.append("This page was delivered since there is no html source defined in your controller. ");
        s.append("To define a html source call method setSource(), or override method createSource() in your controller.");
        s.append("</body></html>");
        DEFAULT_SOURCE = s.toString();

    }
    
    private static void initializePropertyKeys() {
                
        // property keys
        PK_URI = "uri";
        PK_VIEW = "view";
        // Attribute keys are formed as "property:attribute", so this key is "view:type". The
        // url-parameter keys are "url-parameter:name" and "url-parameter:value".
        PK_VIEW_TYPE = getPropertyAttributeKey("view", "type");
        PK_PARAMNAME = getPropertyAttributeKey("url-parameter", "name");
        PK_PARAMVALUE = getPropertyAttributeKey("url-parameter", "value");        
    }
    
    /**
     * Albeto initializes the controller before other method are invoked.
     * 
     * The abstract controller uses this method to initialize resources required by the controller.
     * Albeto framework users shall avoid using this method since reserved for controller implementation.
     * 
     * @throws Exception
     */
    protected abstract void init() throws Exception;
    
    /**
     * Albeto executes the validateInput method to validate request parameters.
     * 
     * The abstract controller uses this method to validate request parameters.
     * In case of input validation errors or validation warnings controller 
     * shall store the information on the session or the requests scoped model
     * to be displayed on the view (e.g., JSP). 
     * 
     * When validation fails the view should display the relevant error
     * information to the user.
     * 
     * If a controller does not use the validateInput method then it shall
     * override this method and provide an empty implementation.
     * 
     * @throws Exception
     */
    protected abstract void validateInput() throws Exception;
    
    /**
     * Albeto executes updateModel method after validateInput was executed.
     * 
     * Controllers shall use this method to update their model.
     * Model data is then used to generate the output.
     * 
     * If a controller does not have a model updates to implement
     * then it shall override updateModel method and provide an empty implementation.
     * 
     * @throws Exception
     */
    protected abstract void updateModel() throws Exception;
    
    public String getEncoding() { return encoding; }
    
    /**
     * The content type is reapplied at once, so a new encoding reaches the response header. It has
     * no effect before a response is set or while output is UNDEFINED.
     */
    public void setEncoding(String encoding) { 
        this.encoding = encoding;
        setContentType();
    }

    //
    // manage controller properties
    //
    
    /** Returns the current request used by the controller. */
    public HttpServletRequest getRequest() { return request; }
    
    /** Returns the current response used by the controller. */
    public HttpServletResponse getResponse() { return response; }
            
    /** 
     *  Set the servlet request used by the controller.
     *  This method can be used for testing the controller.
     */
    public void setRequest(HttpServletRequest request) { this.request = request; }            
    
    /** 
     * Set the servlet response used by the controller.
     * This method can be used for testing the controller.
     */
    public void setResponse(HttpServletResponse response) { this.response = response; }            
 
    /** Returns the controller property identified by name. */
    public String getControllerProperty(String name) {
        return properties.get(name);
    }
    
    /** Set the controller property identified by name. */
    public void setControllerProperty(String name, String value) {
        properties.put(name, value);
    }
    
    /** Returns the hash key for a property and attribute. */
    public static String getPropertyAttributeKey(String property, String attribute) {
        return property + ":" + attribute;
    }
    
    /** Returns the controller property attribute identified by the property name and the attribute name. */
    public String getControllerPropertyAttribute(String property, String attribute) {
        return properties.get(getPropertyAttributeKey(property, attribute));
    }
    
    //
    // get controller properties that are defined in the XML configuration file
    //
    
    /** Returns the view property value. */
    public String getView() { return properties.get(PK_VIEW); }
    
    /** Set the view value. The controller has to call this method in
     * case the view has to be configured after the Albeto configuration phase.
     */
    public void setView(String view) {
        setControllerProperty(PK_VIEW, view);
    }

    /** Returns the uri property value. */    
    public String getUri() { return properties.get(PK_URI); }
    
    /** Returns the url parameter name. */
    public String getUrlParameterName() { return properties.get(PK_PARAMNAME); }
    
    /** Returns the url parameter value. */
    public String getUrlParameterValue() { return properties.get(PK_PARAMVALUE); }
    
    /** Returns the type of output that the controller generates. */
    public String getViewType() { return properties.get(PK_VIEW_TYPE); }
            
    /** Returns the controller output type. */
    public ControllerOutput getOutput() { return output; }

    public void setOutput(ControllerOutput output) { 
    	this.output = output; 
    }
    
    /** Returns true if the controller successfully executed. */
    public boolean isSuccessful() { return successful; }

    /** Use this method to inform that the controller was successful. */    
    public void setSuccessful() { successful = true; }
        
    //
    // manage controller document
    //
    
    /** Returns the controller document. */
    public Document getDocument() { return this.xmlDoc; }
    public void setDocument(Document xmlDoc) { this.xmlDoc = xmlDoc; }        
    
    //
    // manage controller model
    //
    
    /** Returns all properties of the controller as defined in the configuration file. */
    public HashMap<String, String> getProperties() { return properties; }
    
    /** Returns the controller model. */
    public HashMap<String, Object> getModel() { return model; }
    
    /** Set the controller model. */
    public void setModel(HashMap<String, Object> model) { this.model = model; }
                
    /** Returns true if the controller was invoked by a request URI.*/
    public boolean isInvokedByURI() { return invokedByURI; }
                
    /** Updates the flag signaling if the controller was invoked by a request URI. */
    public void setInvokedByURI(boolean invokedByURI) {
        this.invokedByURI = invokedByURI;
    }
    
    /** Returns true if the controller was invoked by a url parameter.*/
    public boolean isInvokedByUrlParameter() { return invokedByUrlParameter; }
                
    /** Updates the flag signaling if the controller was invoked by a url parameter. */
    public void setInvokedByUrlParameter(boolean invokedByUrlParameter) {
        this.invokedByUrlParameter = invokedByUrlParameter;
    }
    
    //
    // execution methods
    //
    
    protected void boot() throws Exception {
                
        // validate configuration
        if (request == null) {
            throw new Exception(getClass().getName() + " invoked without request defined (request is null)");
        }
        
        // update current controller, to avoid accumulating in the execute chain
        AlbetoController prior = (AlbetoController) getAttribute(RAK_CONTROLLER);
        if (prior != null) {
            copyModel(prior);
        }
        setAttribute(RAK_CONTROLLER, this);
        
        // headers
        setResponseHeaders();
        
    }
    
    // 
    // runs the controller lifecycle
    //
    public void execute() throws Exception {

    	// initialize resources
    	boot();

        // initialize input and model
    	init();
    	
        // validate and/or sanitize request input, it is implemented by the controller
        validateInput();
        
        // update model
        updateModel();
        
        // create output
        createOutput();
    	
        // release resources
    	exit();
    	
    	// set the controller as successfully executed
    	setSuccessful();
        
    }
                
    //
    // base controller creates the output before invoking exit() implemented in the controller
    //
    protected void createOutput() throws Exception {

        // check if the controller defines an xml document output
        if (hasOutputDocument()) {
            setDocument(createDocument());
        }
        
        // check if the controller defines a source output
        if (hasOutputSource()) {
            setSource(createSource());
        }

    }
    
    protected void setResponseHeaders() {
        setContentType();
    }
    
    /**
     * PAGE, SOURCE and CUSTOM all declare text/html, and DOCUMENT declares text/xml. Each falls
     * back to utf-8 when no encoding is set. With a null response or UNDEFINED output, no header
     * is written.
     */
    protected void setContentType() {
        if (response != null) {
            switch (output) {
            case PAGE:
            case SOURCE:
            case CUSTOM:
                response.setContentType(getContentTypeDeclaration(CONTENTTYPE_HTML, encoding != null ? encoding : DEFAULT_CHARSET_HTML));
                break;
            case DOCUMENT:
                response.setContentType(getContentTypeDeclaration(CONTENTTYPE_XML, encoding != null ? encoding : DEFAULT_CHARSET_XML));
                break;
            // UNDEFINED: no content type is set
            default:
                break;
            }
        }
    }
    
    // empty implementation
    protected void exit() throws Exception {
                
    }
    
    //
    // Utility methods
    //
    public static String getContentTypeDeclaration(String contentType, String charSet) {
        StringBuilder s = new StringBuilder(contentType); s.append(";charset="); s.append(charSet);
        return s.toString();
    }
    
    /**
     * These methods never return normally. The thrown exception carries the URL up to
     * AlbetoServlet.process, which turns it into an include, a forward or a redirect, so any code
     * after the call is skipped.
     */
    protected final void createView() throws Exception {
        throw new IncludeException(getView());
    }

    protected final void createView(String url) throws Exception {
        throw new IncludeException(url);
    }

    protected final void forwardView(String url) throws Exception {
        throw new ForwardException(url);
    }

    protected final void redirect(String url) throws Exception {
        throw new RedirectException(url);
    }
    
    // 
    // methods to create the output of the request
    //
    
    protected Document createDocument() { return getDocument(); }
    
    /**
     * The document is serialized with the controller encoding when one is set, otherwise with the
     * XMLFactory default.
     */
    public String getXML() {
        if (encoding != null) {
            return XMLFactory.document2string(xmlDoc, true, encoding);
        }
        return XMLFactory.document2string(xmlDoc, true);
    }
    
    protected String createSource() { return getSource(); }

    public String getSource() { return htmlSource; }
    
    public void setSource(String htmlSource) { this.htmlSource = htmlSource; }
    
    // storage utility methods
    
    /** Returns request parameter. */    
    public String getParameter(String name) {
    	// A null name gives null without touching the request. Any other name requires that
    	// request is set.
    	return name != null ? request.getParameter(name) : null;
    }
    
    /** Returns request attribute. */    
    public Object getAttribute(String name) {
    	return request.getAttribute(name);
    }
    
    /** Update request attribute. */
    public void setAttribute(String name, Object value) {
    	request.setAttribute(name, value);
    }

    /**
     * Adds the specified cookie to the response.  It can be called 
     * multiple times to set more than one cookie. 
     * @param cookieName
     * @param cookieValue
     */
    public void addCookie (String cookieName, String cookieValue)
    {
        Cookie cookie = new Cookie (cookieName, cookieValue);
        response.addCookie (cookie);
    }

    /**
     * Adds the specified cookie to the response. It can be called 
     * multiple times to set more than one cookie. 
     * @param cookieName
     * @param cookieValue
     * @param maxAge
     * @param domain  the cookie domain, or null
     * @param path  the cookie path, or null
     */
    public void addCookie (String cookieName, String cookieValue, int maxAge, 
                           String domain, String path)
    {
        Cookie cookie = new Cookie (cookieName, cookieValue);
        cookie.setMaxAge (maxAge);
        if (domain != null)
        {
            cookie.setDomain(domain);
        }
        if (path != null)
        {
            cookie.setPath(path);
        }
        response.addCookie (cookie);
    }
    
    /**
     * Clear/expire a cookie by setting max age = 0
     * @param cookieName
     */
    public void expireCookie (String cookieName)
    {
        // Max age 0 with an empty value tells the browser to delete the cookie. No domain or path
        // is set, so only a cookie stored with the default domain and path is matched.
        addCookie (cookieName, "", 0, null, null);
    }

    /**
     * Returns the content of the cookie with the specified name
     * @param cookieName
     * @return cookieValue
     */
    public String getCookieValue (String cookieName)
    {
        // Null or empty names give null. When several cookies share the name, the first one in
        // request order wins.
        if ( cookieName == null || cookieName.length () <= 0 )
        {
            return null;
        }
        
        Cookie[] cookies = request.getCookies();
        if (cookies != null)
        {       
            for (Cookie cookie : cookies)
            {
                if (cookie.getName().equals(cookieName))
                {
                    return cookie.getValue();
                }
            }
        }
        // cookie not found
        return null;
    }

    /**
     * Utility method to dump the cookies found in the request
     * @return the cookies, one per line
     */
    public String dumpCookies ()
    {
        StringBuilder sb = new StringBuilder ();
                
        Cookie[] cookies = request.getCookies();
        if (cookies != null)
        {       
            for (Cookie cookie : cookies)
            {
                sb.append ("Cookie: name=" + cookie.getName ()
                           + ", domain=" + cookie.getDomain ()
                           + ", path=" + cookie.getPath ()
                           + ", value=" + cookie.getValue ()
                           );
                sb.append (System.getProperty ("line.separator"));
            }
        }
        return sb.toString ();
    }
    
    // model utility methods
    
    /** Set model object identified by name. */
    public void setModelObject(String name, Object value) { model.put(name, value); }
    
    /** Returns model object identified by name. */
    public Object getModelObject(String name) {
    	// getModelData, getModelBoolean and getModelInt cast this result. A value of a different
    	// type throws ClassCastException.
    	return name != null ? model.get(name) : null;
    }

    /** Set data in the model. */
    public void setModelData(String name, String value) { model.put(name, value); }
    
    /** Returns data from the model. */
    public String getModelData(String name) { return (String)getModelObject(name); }

    /** Set boolean in the model. */
    public void setModelBoolean(String name, boolean value) { model.put(name, value); }
            
    /** Returns data from the model. */
    public boolean getModelBoolean(String name) { 
	    // A missing key reads as false.
	    Boolean b = (Boolean)getModelObject(name);
	    return b != null && b; 
    }

    /** Set integer in the model. */
    public void setModelInt(String name, int value) { model.put(name, value); }
    
    /** Returns data from the model. */
    public int getModelInt(String name) { 
	    // A missing key reads as 0.
	    Integer i = (Integer)getModelObject(name);
	    return i != null ? i : 0; 
    }
    
    //
    // helper methods to receive a controller
    //
    
    /** 
     * Returns the request URL inclusive the request parameters.
     *  
     * @see javax.servlet.http.HttpServletRequest#getRequestURL()
     * */
    public String getRequestURL() {
        String query = request.getQueryString(); 
    	String url = request.getRequestURL().toString();
    	return query != null ? url + "?" + query : url;
    }    
               
    /** 
     * Returns the request URI inclusive the request parameters.
     *  
     * @see javax.servlet.http.HttpServletRequest#getRequestURI()
     * */
    public String getRequestURI() {
        String query = request.getQueryString(); 
    	String uri = request.getRequestURI();
    	return query != null ? uri + "?" + query : uri;
    }
    
    /** Returns the session of this request. */
    public HttpSession getSession() { return request.getSession(); }

    /** Returns the attribute from the session. */
    public Object getSessionAttribute(String name) { return getSession().getAttribute(name); }
    
    /** Store data in the session. */
    public void setSessionAttribute(String name, Object value) 
    { 
        getSession().setAttribute(name, value);
    }
      
    public void removeSessionAttribute (String name)
    {
        getSession ().removeAttribute(name);
    }
    
    //
    // control the output of the controller
    //

    /** Returns true if the controller defines the output view. */
    public boolean hasOutputPage() { return output == ControllerOutput.PAGE; } 

    /** Returns true if the controller defines an xml document output. */
    public boolean hasOutputDocument() { return output == ControllerOutput.DOCUMENT; } 

    /** Returns true if the controller defines the output source. */
    public boolean hasOutputSource() { return output == ControllerOutput.SOURCE; } 

    /** Returns true if the controller defines a custom output. */
    public boolean hasOutputCustom() { return output == ControllerOutput.CUSTOM; }
        
    /**
     * This copies configuration (properties, output type and invocation flags) but not the model,
     * request, response or document. The properties are copied entry by entry, so the two maps
     * stay separate.
     */
    public void copy(AlbetoController template) {
        
        // copy also URL information
        this.copyProperties(template);
        this.setOutput(template.getOutput());
        this.setInvokedByURI(template.isInvokedByURI());
        this.setInvokedByUrlParameter(template.isInvokedByUrlParameter());

    }
        
    //
    // utility methods
    //
    
    public void copyProperties(AlbetoController controller) {        
        for (String key : controller.getProperties().keySet()) {
            this.setControllerProperty(key, controller.getProperties().get(key));
        }
    }

    /**
     * Entries are copied into the existing model. Keys already present are overwritten by the
     * source values, and other keys are kept.
     */
    public void copyModel(AlbetoController controller) {        
        for (String key : controller.getModel().keySet()) {
            this.setModelObject(key, controller.getModel().get(key));
        }
    }

    //
    // validation
    //
    
    public void configure(HashMap<String, String> common) throws Exception {
        
        setCommonProperties(common);
        
        setOutputType();
        
        // some validation
        verify();
    }

    //
    // utility methods
    //
    
    private void setCommonProperties(HashMap<String, String> common) {

        // append root URI
        if (common.get("uri-root") != null) {
            String uri = properties.get(AlbetoController.PK_URI);
            if (uri != null) {
                // The root is prepended only when a uri is configured, so parameter-only
                // controllers stay without a uri.
                properties.put(AlbetoController.PK_URI, common.get("uri-root") + uri);
            }
        }

        // append root view
        if (common.get("view-root") != null) {
            String view = properties.get(AlbetoController.PK_VIEW);
            // A view starting with "." is left relative and does not receive view-root. For
            // example, view-root "/WEB-INF/jsp/" and view "a.jsp" give "/WEB-INF/jsp/a.jsp".
            if (view != null && !view.startsWith(".")) {
                properties.put(AlbetoController.PK_VIEW, common.get("view-root") + view);
            }
        }
        
    }
        
    /**
     * With no view type, the output defaults to PAGE. An unknown non-empty type gives UNDEFINED,
     * while an empty type keeps PAGE. PAGE without a non-empty view then falls back to UNDEFINED,
     * which verify() rejects.
     */
    private void setOutputType() {

    	// view controller
    	output = ControllerOutput.PAGE;
        String viewtype = getViewType();

        // getViewType() is always String
        if (viewtype != null) {
            if (viewtype.equalsIgnoreCase("page")) output = ControllerOutput.PAGE; else
            if (viewtype.equalsIgnoreCase("xml")) output = ControllerOutput.DOCUMENT; else 
            if (viewtype.equalsIgnoreCase("html")) output = ControllerOutput.SOURCE; else 
            if (viewtype.equalsIgnoreCase("custom")) output = ControllerOutput.CUSTOM; else
            if (viewtype.length() > 0) output = ControllerOutput.UNDEFINED;
        }
        
        // additional validation of view
        if (output == ControllerOutput.PAGE) {
            String view = getView();
            if (view == null || view.length() == 0) {
                output = ControllerOutput.UNDEFINED;
            }
        }
        

    }

    /**
     * A controller must be reachable either by a uri or by a complete url-parameter name and value
     * pair. Only then is the output checked. Either failure stops configuration with an exception.
     */
    private void verify() throws Exception {
        
    	// check if this is controller
        if ((getUrlParameterName() == null || getUrlParameterValue() == null) && getUri() == null) {
            throw new Exception(getClass().getName() + " failed verification: could not be matched against a request URL");
        }

        // test if controller has output
        else if (output == ControllerOutput.UNDEFINED) {
            throw new Exception(getClass().getName() + " failed verification: output is not defined or not recognized");
        }
        
    }
    
    // 
    // API to extract information about controllers outside the controller instance
    //
        
    public String getControllerClass() { return getControllerProperty("class"); }
    
    /**
     * Returns the controller property for a given controller URL.
     * 
     * @param url
     * @param property The property to check.
     * @return The property value, or null if the controller doesn't define this property.
     * @throws Exception 
     */
    public static String queryControllerProperty(String url, String property) throws Exception {
        if (url == null) throw new Exception("The parameter url can not be null in controller query");
        return Albeto.getInstance().queryControllerProperty(url, property);
    }

    /** 
     * Returns the view property from a controller.
     * 
     * @param url
     * @return The view property value, or null if the controller doesn't define this property.
     * @throws Exception In case the url is null.
     */
    public static String queryControllerView(String url) throws Exception {
        if (url == null) throw new Exception("The parameter url can not be null in controller query");        
        return Albeto.getInstance().queryControllerView(url);
    }
    
    // Utility methods to manage the web data
    
    /**
     * Get a stream reader on the servlet request.
     * @return The input stream reader on the servlet request.
     * @throws IOException
     */
    public InputStreamReader getInputStreamReader () throws IOException {
        // set correct encoding from HTTP request
        String encoding = request.getCharacterEncoding();
        // When the declared charset is unknown, reading falls back to the platform default charset
        // instead of failing.
        InputStreamReader inputStream = null;
        boolean useEncoding = (encoding != null);
        if (useEncoding) {
            try {
                inputStream = new InputStreamReader (request.getInputStream(), encoding);
            }
            // Potential error with the wrong encoding set in the HTML header
            catch (UnsupportedEncodingException use) {
                AlbetoLogger.error (this, "readRequest():  unsupported encoding = " + encoding + " , error = " + use);
                useEncoding = false;
            }//catch
        }   
        if (!useEncoding) {
            inputStream = new InputStreamReader (request.getInputStream());
        }
        return inputStream; 
    }//getInputStreamReader
            
    /** 
     * Read request content and returns it as string;
     * Typically used for receive Ajax requests. 
     * @return request content
     * @throws IOException
     */    
    public String readRequest (int maxchar) throws IOException {
        BufferedReader reader = new BufferedReader (getInputStreamReader());

        //
        // read data, at most maxchar characters
        //
        StringBuilder content = new StringBuilder();
        int index = 0;
        int c;
        // The read happens before the count check, so one extra character is consumed and dropped
        // once maxchar is reached. A maxchar of 0 or less returns an empty string. The reader is
        // closed only when no exception occurs.
        while ( (c = reader.read()) != -1 && index++ < maxchar )
        {
            content.append((char) c);
        }
        reader.close();
        return content.toString();
    }
    
    /** 
     * Parse string into XML document;
     * Typically used to parse controller document. 
     * @return xml or null if there was a parse error
     */
    public Document string2document(String xml) {
    	// Any parse failure returns null, so callers must check for null rather than catch an
    	// exception.
    	try{
            return XMLFactory.string2document(xml);
    	} catch(Exception e) { }
        return null;
    }
    
    /** 
     * Serialize XML document into string. 
     * @return xml
     */
    public String document2string(Document xml) {
        if (encoding != null) {
            return XMLFactory.document2string(xml, encoding);
        }
        return XMLFactory.document2string(xml);
    }
    
    //
    // debugging methods
    //
    
    @Override
    public String toString() {
    	StringBuilder s = new StringBuilder();
    	s.append("* Albeto: ").append(getClass().getName());
    	if (getUri() != null) { s.append(", uri ="+getUri()); }
        if (getUrlParameterName() != null && getUrlParameterValue() != null) { s.append(", url-param: "+getUrlParameterName()+"="+getUrlParameterValue()); }    	
    	s.append(", output="+getOutput());
    	if (hasOutputPage()) { s.append(", view="+getView()); }
    	return s.toString();
    }

    public void print() {
    	System.out.println(toString());
    }

    public void printProperties() {
        StringBuilder sb = new StringBuilder("Controller properties:\n");
    	for (String name : properties.keySet()) {
            sb.append("property = ").append(name).append(", value = ").append(getControllerProperty(name)).append("\n");
        }        
        System.out.println(sb.toString());
    }

}//end AlbetoController
