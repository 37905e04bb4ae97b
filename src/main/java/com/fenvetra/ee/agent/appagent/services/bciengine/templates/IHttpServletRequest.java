/*
 * Single-method view whose getCookiesAsICookies returns the request's cookies already typed as
 * ICookie.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

/**
 * A container's request class as the agent sees it once HttpServletRequestTemplate is mixed into it: the
 * request's cookies without reflection.
 */
public interface IHttpServletRequest {

    ICookie[] getCookiesAsICookies();
}
