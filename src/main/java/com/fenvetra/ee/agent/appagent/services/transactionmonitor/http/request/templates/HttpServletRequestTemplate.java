package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.templates;

import com.fenvetra.ee.agent.appagent.services.bciengine.templates.ICookie;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public abstract class HttpServletRequestTemplate
{
    private static final String errorMessage;
    
    static {
        final char[] charArray = "".toCharArray();
        for (int length = charArray.length, i = 0; i < length; ++i) {
            charArray[i] ^= (char)((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 'q' : '&') : 'b') : '\u0011') : '\u0001');
        }
        final String intern = new String(charArray).intern();
        errorMessage = intern;
    }
    
    HttpServletRequestTemplate() {
    }
    
    public ICookie[] getCookiesAsICookies() throws RuntimeException {
        // At runtime this instance is an HttpServletRequest.
        final Cookie[] cookies = ((HttpServletRequest)this).getCookies();
        if (cookies != null) {
            final List<ICookie> list = new ArrayList<ICookie>(cookies.length);
            for (final Cookie element : cookies) {
                if (!(element instanceof ICookie)) {
                    throw new RuntimeException(HttpServletRequestTemplate.errorMessage);
                }
                list.add((ICookie)element);
            }
            return list.toArray(new ICookie[list.size()]);
        }
        return null;
    }
}
