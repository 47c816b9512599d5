/*
 * Servlet for the example: no per-request setup or validation, a plain 404 for unrouted requests
 * and a plain 500 for errors.
 */
package com.albeto.example;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.albeto.AlbetoController;
import com.albeto.AlbetoServlet;

/** The example's servlet: its hooks do the plainest thing. */
public class ExampleServlet extends AlbetoServlet {

    private static final long serialVersionUID = 1L;

    protected void init(HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    protected void validate(HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    protected void handleNotFound(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    protected void handleError(HttpServletRequest request, HttpServletResponse response, Throwable t, AlbetoController controller) throws IOException, ServletException {
        // The throwable and controller are neither logged nor shown, so the client sees only a
        // bare 500.
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
}
