package com.albeto;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AlbetoServlet extends HttpServlet {

    /**
     * These counters are plain ints shared by all request threads, so they are not updated
     * atomically.
     */
    public int countProcess = 0;

    public int countExecute = 0;
    public int countRedirect = 0;
    public int countForward = 0;
    public int countInclude = 0;
    public int countWrite = 0;

    public int countErrorIO = 0;
    public int countErrorServlet = 0;
    public int countError = 0;

    private static final long serialVersionUID = 1L;

    //
    // implement HttpServlet
    //
    
    /** Sets up the servlet and registers it with Albeto. */
    @Override
    public void init(ServletConfig config) throws ServletException {
        
    	// throws an exception if there is initialization problem
        super.init(config);
        
        // register this servlet with Albeto
        Albeto.getInstance().registerServlet(this);
        
    }
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	process(request, response);
    }
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        process(request, response);
    }

    /**
     * Albeto framework processes every request in a controller.
     * 
     * Albeto loads and executes the controller, or handles the not found controller.
     * 
     * Runtime errors are passed to handleError().
     * 
     * @param request
     * @param response
     * @throws IOException
     * @throws ServletException
     */
    protected void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        // counter
        countProcess++;

        AlbetoController controller = null;
        
        // The view exceptions must be caught before the generic Throwable handler. Otherwise a
        // deliberate include, forward or redirect would be counted and handled as an error.
        try {
            
            // insert code to modify request, response or validate data here
        	init(request, response);
            
            // validate request
            validate(request, response);
            
            // load the controller
            controller = load(request, response);
            
            // check if the controller was invoked, if not then handle not found controller
            if (controller != null) {
                
                // execute the controller
                execute(request, response, controller);
           
            // if not found controller
            } else {
                handleNotFound(request,response);
            }
            
        } 
        
        // redirect to the url requested by the controller
        catch (RedirectException eRedirect) {
            redirect(request, response, eRedirect.getUrl());
        } 
        
        // forward to the url requested by the controller
        catch (ForwardException eForward) {
            forward(request, response, eForward.getUrl());        	
        } 
        
        // include the url requested by the controller
        catch (IncludeException eInclude) {
            include(request, response, eInclude.getUrl());
        } 

        // Exceptions
        
        catch (IOException eIO) {
            countErrorIO++;
            AlbetoLogger.error (this, "IO Exception: " + eIO, eIO);
            // The exception is rethrown with only its message, so the original cause and stack
            // trace do not reach the container.
            throw new IOException(eIO.getMessage());
        } 
        
        catch (ServletException eSvt) {
            countErrorServlet++;
            AlbetoLogger.error (this, "Servlet Exception: " + eSvt, eSvt);
            throw new ServletException(eSvt.getMessage());
        } 
        
        catch (Throwable t) {
            countError++;
            
            if (controller != null) {
                AlbetoLogger.error (this, "Runtime Error in " + controller.getClass(), t);
                // The metric records errors only when a controller was loaded. Errors from init,
                // validate or load are logged without one.
                Albeto.getInstance().getControllerMetric(controller).error(t);
            } else {
                AlbetoLogger.error (this, "Runtime Error", t);
            }
            
            handleError(request, response, t, controller);
        }
        
    }//process

    // 
    // override these methods
    //
    
    /**
     * Albeto implements init() to prepare the servlet.
     * 
     * @param request
     * @param response
     * @throws Exception
     */
    protected abstract void init(HttpServletRequest request, HttpServletResponse response) throws Exception;

    /**
     * Albeto implements validate() to validate the servlet.
     * 
     * @param request
     * @param response
     * @throws Exception
     */
    protected abstract void validate(HttpServletRequest request, HttpServletResponse response) throws Exception;

    /**
     * Albeto executes handleNotFound() to handle not found controller errors.
     * Typically you log this error in a log file.
     * 
     * @param request
     * @param response
     * @throws Exception
     */
    protected abstract void handleNotFound(HttpServletRequest request, HttpServletResponse response) throws Exception;

    /**
     * Albeto executes handleError() in case a runtime error is thrown by the controller.
     * Typically handleError(.) forwards the client to an error page.
     * 
     * @param request
     * @param response
     * @param t the error
     * @param controller controller or null
     * @throws IOException
     * @throws ServletException
     */
    protected abstract void handleError(HttpServletRequest request, HttpServletResponse response, Throwable t, AlbetoController controller) throws IOException, ServletException;
    
    protected AlbetoController load(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        AlbetoController controller = Albeto.getInstance().loadController(request, response);
        
    	// metric
    	if (controller != null) Albeto.getInstance().getControllerMetric(controller).load(controller.isInvokedByURI());
    	
        return controller;
    }
    
    protected void execute(HttpServletRequest request, HttpServletResponse response, AlbetoController controller) throws Exception {
        
        // counter
        countExecute++;

        // metric start
        long start = System.currentTimeMillis();
        
        // execute controller
        controller.execute();
    	
        // handle output
        output(request, response, controller);
        
        // metric stop
        long stop = System.currentTimeMillis();
        // Time is recorded only when execute and output both succeed, so failed or view-exception
        // runs add no time or count.
        Albeto.getInstance().getControllerMetric(controller).execute(stop - start);
        
    }

    protected void output(HttpServletRequest request, HttpServletResponse response, AlbetoController controller) throws Exception {

        // get the output
    	switch (controller.output) {
            
    	// forward or include
    	case PAGE:
            // A URI-invoked controller owns the whole response and forwards to its view. A
            // controller invoked by url-parameter includes the view into the current response.
            if (controller.isInvokedByURI()) {
                forward(request, response, controller.getView());
            } else include(request, response, controller.getView());
        break;

        // print xml
        case DOCUMENT:
            write(response, controller.getXML());
        break;

        // display already constructed HTML source
        case SOURCE:
            write(response, controller.getSource());
        break;

        // do nothing, developer assumes control of output in custom controller
        case CUSTOM:
        break;

        // default error message
        default:
            // UNDEFINED output reaches this branch, for example when configure was bypassed.
            write(response, "Albeto: No output configured");
        break;
        }

    }

    //
    // discrete methods for forward, include, write and redirect
    //
    
    protected void forward(HttpServletRequest request, HttpServletResponse response, String url) throws IOException, ServletException {

    	// counter
        countForward++;

        // forward
        RequestDispatcher rd = request.getRequestDispatcher(url);
        // No dispatcher for the url gives a 500 instead of a NullPointerException.
        if (rd == null) response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        else rd.forward(request, response);

    }
    
    protected void include(HttpServletRequest request, HttpServletResponse response, String url) throws IOException, ServletException {
       
    	// counter
        countInclude++;

        // include
        RequestDispatcher rd = request.getRequestDispatcher(url);
        if (rd == null) response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        else rd.include(request, response);

    }

    protected void write(HttpServletResponse response, String content) throws IOException {
       
    	// counter
        countWrite++;

        // write content to PrinterWriter
        PrintWriter writer = response.getWriter();
        writer.write(content);
        writer.flush();

    }

    protected void redirect(HttpServletRequest request, HttpServletResponse response, String url) {
        
    	// counter
        ++countRedirect;

        try{
            // An IllegalStateException means the response is already committed. Failures are only
            // logged, never rethrown, so process() ends normally.
            response.sendRedirect(url);
        }catch(java.lang.IllegalStateException e){
            // response was already committed
            AlbetoLogger.error (this, "Redirect on committed response: url =" + url);
        }catch(Exception e){
            AlbetoLogger.error (this, "Redirect failed: url =" + url);
        }
    }
    
    //
    // getters
    //
                
    public int getCountProcess() { return countProcess; }
    
    public int getCountError() { return countError; }
    
    public int getCountErrorIO() { return countErrorIO; }
    
    public int getCountErrorServlet() { return countErrorServlet; }
    
    public int getCountExecute() { return countExecute; }
    
    public int getCountForward() { return countForward; }

    public int getCountInclude() { return countInclude; }

    public int getCountRedirect() { return countRedirect; }
    
    public int getCountWrite() { return countWrite; }
    
}//end AlbetoServlet
