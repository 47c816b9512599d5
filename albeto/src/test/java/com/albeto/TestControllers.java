package com.albeto;

import java.io.PrintWriter;

import org.jdom2.Document;
import org.jdom2.Element;

/** Controllers named by the test configuration files. */
public class TestControllers {

    /** Base with nothing to initialize or validate. */
    public abstract static class Plain extends AlbetoController {
        protected void init() throws Exception { }
        protected void validateInput() throws Exception { }
        protected void updateModel() throws Exception { }
    }

    /** Puts request parameter text into the model, which the page view shows. */
    public static class Page extends Plain {
        protected void updateModel() { setModelData("text", getParameter("text")); }
    }

    /** Answers a document holding request parameter text, in the charset of parameter enc. */
    public static class Xml extends Plain {
        protected void updateModel() {
            // Set in updateModel, before the document is written; it also picks the response
            // charset.
            if (getParameter("enc") != null) setEncoding(getParameter("enc"));
        }
        protected Document createDocument() { return new Document(new Element("echo").setText(getParameter("text"))); }
    }

    /** Answers its configured property name as HTML source. */
    public static class Named extends Plain {
        /**
         * The property name comes from the configuration, for example item or more.
         */
        protected String createSource() { return getControllerProperty("name"); }
    }

    /** Hands the request on as request parameter to says. */
    public static class Flow extends Plain {
        /**
         * Each hand-on call ends this method, so only the first one that applies runs;
         * createView() includes the configured view, createView(path) another.
         */
        protected void updateModel() throws Exception {
            String to = getParameter("to");
            if (to.equals("redirect")) redirect("/elsewhere");
            if (to.equals("forward")) forwardView("/view/forward");
            if (to.equals("include")) createView();
            createView("/view/other");
        }
    }

    /** Forwards to the page controller with a model of its own. */
    public static class Chain extends Plain {
        protected void updateModel() throws Exception {
            setModelData("from", "chain");
            // The model set above goes along to the page controller.
            forwardView("/app/page");
        }
    }

    public static class Fail extends Plain {
        /**
         * Its message, boom, is what the error test checks.
         */
        protected void updateModel() { throw new IllegalStateException("boom"); }
    }

    /** Custom output: writes what the request, response, session and model helpers give. */
    public static class Helpers extends Plain {
        protected void updateModel() throws Exception {
            setAttribute("a", "attr");
            setSessionAttribute("s", "session");
            setModelInt("i", 7);
            setModelBoolean("b", true);
            Document doc = string2document("<a>" + getParameter("p") + "</a>");
            // Reads at most 5 characters of the body, so abcdefgh gives abcde.
            String body = readRequest(5);
            addCookie("out", "v");
            expireCookie("old");
            PrintWriter w = getResponse().getWriter();
            w.println(getAttribute("a") + " " + getSessionAttribute("s") + " " + getModelInt("i") + " " + getModelBoolean("b") + " " + getModelBoolean("none"));
            // Here string2document answers null for the unclosed <a> instead of throwing.
            w.println(getCookieValue("in") + " " + body + " " + document2string(doc).trim() + " " + string2document("<a>"));
            w.print(dumpCookies());
            // After removal, the attribute reads null.
            removeSessionAttribute("s");
            w.println(getSessionAttribute("s"));
        }
    }
}
