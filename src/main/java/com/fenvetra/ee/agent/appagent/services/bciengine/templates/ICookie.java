package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

/**
 * A container's cookie class as the agent sees it once the cookie template is mixed into it.
 */
public interface ICookie {
}
