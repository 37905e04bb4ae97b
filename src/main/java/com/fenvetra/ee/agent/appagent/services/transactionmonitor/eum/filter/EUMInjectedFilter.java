/*
 * Servlet filter that holds back a response so the script can be placed inside the page. When the
 * response is an HttpServletResponse and injection is active, doFilter hands the chain a wrapper
 * whose writer and stream fill an OutputDelegate instead of the real response. Once the chain
 * returns, the delegate writes the held output to the real response, splicing in the script when
 * the content type is HTML. Output stays in memory for the whole request, and the wrapper drops
 * length and flush requests so nothing reaches the client early. Any other response, or inactive
 * injection, passes straight through.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumConfigManager;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * The servlet filter the agent installs in a web application (EUMFilterInstaller, EumInjector, EUMLoaderHook) for
 * automatic injection: it buffers the response, and when the response is an HTML page it writes it out with the
 * EUM script (EumConfigManager.getInjectedScript()) after its opening head tag.
 */
public class EUMInjectedFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
        // the filter has no configuration of its own
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        EumConfigManager config = EumConfigManager.getInstance();
        // Injection state is read once per request, so a change affects only later requests.
        if (!(response instanceof HttpServletResponse) || !config.isInjectionActive()) {
            chain.doFilter(request, response);
            return;
        }
        // The wrapper replaces the response for the rest of the chain, so the application's output
        // lands in the wrapper's delegate.
        MyServletResponseWrapper wrapper = new MyServletResponseWrapper((HttpServletResponse) response);
        chain.doFilter(request, wrapper);
        // Reached only when the chain returns normally; an exception from the chain propagates,
        // and the held output is not written. The content type is read from the real response,
        // because the wrapper passes setContentType through.
        wrapper.getDelegate().writeTo((HttpServletResponse) response, config.getInjectedScript());
    }

    @Override
    public void destroy() {
        // nothing held between requests
    }

    /** A response whose output the filter holds back. */
    public interface MyHttpServletResponse {
        OutputDelegate getDelegate();
    }

    /** What the application wrote, as characters (through the writer) or bytes (through the stream). */
    public static final class OutputDelegate {

        /**
         * Characters and bytes are held apart. writeTo checks characters first, so if both were
         * written, only the character output goes out.
         */
        private final EUMHtmlParser.MyCharBuffer chars = new EUMHtmlParser.MyCharBuffer();
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        /** Writes the held output to the response, with the script in it when it is an HTML page. */
        void writeTo(HttpServletResponse response, String script) throws IOException {
            boolean html = EUMHtmlParserHelper.isHtml(response.getContentType());
            // When both buffers are empty, nothing is written to the response.
            if (chars.length() > 0) {
                String page = html ? EUMHtmlFilter.inject(chars, script) : chars.toString();
                // The encoded byte length of the page is not computed on the character path, so -1
                // is set in place of any length the application gave.
                response.setContentLength(-1);
                response.getWriter().write(page);
                response.getWriter().flush();
            } else if (bytes.size() > 0) {
                // With no encoding on the response, ISO-8859-1 is used to decode and re-encode. An
                // encoding name that Charset.forName does not know makes it throw out of writeTo.
                Charset charset = Charset.forName(response.getCharacterEncoding() == null ? "ISO-8859-1" : response.getCharacterEncoding());
                if (html) {
                    EUMHtmlParser.MyCharBuffer page = new EUMHtmlParser.MyCharBuffer();
                    // The whole byte buffer is decoded into a fresh char buffer so that the parser
                    // can search it as text.
                    page.append(new String(bytes.toByteArray(), charset));
                    byte[] out = EUMHtmlFilter.inject(page, script).getBytes(charset);
                    // The exact length is known here: the encoded page including the script.
                    response.setContentLength(out.length);
                    response.getOutputStream().write(out);
                } else {
                    // Non-HTML bytes are copied out exactly as written.
                    bytes.writeTo(response.getOutputStream());
                }
                response.getOutputStream().flush();
            }
        }
    }

    /** The writer the application gets: it writes into the held characters. */
    public static final class MyPrintWriter extends PrintWriter {

        MyPrintWriter(final OutputDelegate delegate) {
            // Writer's default methods route to write(char[], int, int), so every print call ends
            // up in the held characters.
            super(new Writer() {
                @Override
                public void write(char[] buffer, int offset, int length) {
                    delegate.chars.append(buffer, offset, length);
                }

                @Override
                public void flush() {
                    // held until the filter writes the page
                }

                @Override
                public void close() {
                    // held until the filter writes the page
                }
            });
        }
    }

    /** The stream the application gets: it writes into the held bytes. */
    public static final class MyServletOutputStream extends ServletOutputStream {

        private final OutputDelegate delegate;

        MyServletOutputStream(OutputDelegate delegate) {
            this.delegate = delegate;
        }

        @Override
        public void write(int b) {
            // Only the single-byte write is overridden. OutputStream's array writes fall back to
            // calling it for each byte, so they also land in the held bytes.
            delegate.bytes.write(b);
        }

        @Override
        public boolean isReady() {
            // Always ready, since writes go to memory.
            return true;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
            throw new IllegalStateException("the EUM filter buffers the response: no asynchronous output");
        }
    }

    /** The response the application gets: its output is held; its length is the filter's to set. */
    public static final class MyServletResponseWrapper extends HttpServletResponseWrapper implements MyHttpServletResponse {

        /**
         * One delegate per wrapper, and so per request. doFilter reads it after the chain returns.
         */
        private final OutputDelegate delegate = new OutputDelegate();
        private MyPrintWriter writer;
        private MyServletOutputStream stream;

        public MyServletResponseWrapper(HttpServletResponse response) {
            super(response);
        }

        @Override
        public OutputDelegate getDelegate() {
            return delegate;
        }

        @Override
        public PrintWriter getWriter() {
            // Created on first use and then reused, so repeated calls share one sink. Taking both
            // the writer and the stream is not refused here.
            if (writer == null) {
                writer = new MyPrintWriter(delegate);
            }
            return writer;
        }

        @Override
        public ServletOutputStream getOutputStream() {
            // Same lazy reuse as the writer; all stream writes go to the same byte buffer.
            if (stream == null) {
                stream = new MyServletOutputStream(delegate);
            }
            return stream;
        }

        @Override
        public void setContentLength(int length) {
            // the page grows by the script: the filter sets the length
        }

        @Override
        public void setContentLengthLong(long length) {
            // the page grows by the script: the filter sets the length
        }

        @Override
        public void flushBuffer() {
            // held until the filter writes the page
        }
    }
}
