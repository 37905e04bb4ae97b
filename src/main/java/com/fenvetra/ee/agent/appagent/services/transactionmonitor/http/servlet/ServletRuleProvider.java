/*
 * The signatures describe methods only by name, return type and parameter type names given as
 * text, so declaring them needs none of the servlet classes. The two methods install the rules
 * that use them and refresh those rules from a match point.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * The servlet API methods the servlet monitor binds its interceptors to (the request and response are the first two
 * arguments of each entry signature: ServletInterceptor.getRequest/getResponse), and the rule updates it offers.
 */
public interface ServletRuleProvider {

    /**
     * Shared by the signatures below, so each type name is spelled out once.
     */
    String SERVLET_REQUEST = "javax.servlet.ServletRequest";
    String SERVLET_RESPONSE = "javax.servlet.ServletResponse";
    String HTTP_REQUEST = "javax.servlet.http.HttpServletRequest";
    String HTTP_RESPONSE = "javax.servlet.http.HttpServletResponse";

    /**
     * Both service overloads are listed: the generic one that takes ServletRequest and
     * ServletResponse, and the HTTP one that takes their HTTP subtypes.
     */
    MethodSignature FIRST_SERVLET_SIGNATURE = new MethodSignature("service", "void", new String[] {SERVLET_REQUEST, SERVLET_RESPONSE});
    MethodSignature SECOND_SERVLET_SIGNATURE = new MethodSignature("service", "void", new String[] {HTTP_REQUEST, HTTP_RESPONSE});
    /**
     * A filter's doFilter takes the chain as a third argument; request and response stay first and
     * second.
     */
    MethodSignature THIRD_SERVLET_SIGNATURE = new MethodSignature("doFilter", "void",
            new String[] {SERVLET_REQUEST, SERVLET_RESPONSE, "javax.servlet.FilterChain"});
    /**
     * Of the HTTP handler methods, only doGet, doPost and doPut have signatures here; the others
     * are reached only through service.
     */
    MethodSignature FOURTH_SERVLET_SIGNATURE = new MethodSignature("doGet", "void", new String[] {HTTP_REQUEST, HTTP_RESPONSE});
    MethodSignature FIFTH_SERVLET_SIGNATURE = new MethodSignature("doPost", "void", new String[] {HTTP_REQUEST, HTTP_RESPONSE});
    MethodSignature SIXTH_SERVLET_SIGNATURE = new MethodSignature("doPut", "void", new String[] {HTTP_REQUEST, HTTP_RESPONSE});

    /** A JSP page's service method, and a request dispatcher's forward. */
    MethodSignature FIRST_URL_SIGNATURE = new MethodSignature("_jspService", "void", new String[] {HTTP_REQUEST, HTTP_RESPONSE});
    MethodSignature SECOND_URL_SIGNATURE = new MethodSignature("forward", "void", new String[] {SERVLET_REQUEST, SERVLET_RESPONSE});

    /** What names a request in the servlet: the dispatch to its handler. */
    MethodSignature NAMING_SIGNATURE = new MethodSignature("include", "void", new String[] {SERVLET_REQUEST, SERVLET_RESPONSE});

    /** The parameter types of the system exit the monitor watches for. */
    String[] EXIT_SIGNATURE = {"int"};

    void addServiceMatchPointRules() throws InstrumentationException;

    /**
     * Takes one match point configuration at a time and can fail with InstrumentationException.
     */
    void updateNamingRules(TransactionMatchPointConfig serviceMatchPoint) throws InstrumentationException;
}
