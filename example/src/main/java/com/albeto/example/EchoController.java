/*
 * Controller whose only output is an XML document, a root echo element holding request parameter
 * text; its init, validation and model steps do nothing.
 */
package com.albeto.example;

import org.jdom2.Document;
import org.jdom2.Element;

import com.albeto.AlbetoController;

/** Answers an XML document that echoes request parameter text. */
public class EchoController extends AlbetoController {

    protected void init() throws Exception {
    }

    protected void validateInput() throws Exception {
    }

    protected void updateModel() throws Exception {
    }

    protected Document createDocument() {
        return new Document(new Element("echo").setText(getParameter("text")));
    }
}
