package com.albeto.example;

import com.albeto.AlbetoController;

/** Puts request parameter name into the model; its page view greets it. */
public class HelloController extends AlbetoController {

    protected void init() throws Exception {
    }

    protected void validateInput() throws Exception {
    }

    protected void updateModel() throws Exception {
        String name = getParameter("name");
        // A missing name falls back to world, so the view always has one.
        setModelData("name", name != null ? name : "world");
    }
}
