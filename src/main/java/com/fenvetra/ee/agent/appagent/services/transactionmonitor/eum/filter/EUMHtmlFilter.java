/*
 * Splices the script into buffered page text at the index EUMHtmlParser reports.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

/** Puts the EUM script into a page at its injection point ({@link EUMHtmlParser}). */
public final class EUMHtmlFilter {

    private EUMHtmlFilter() {
    }

    /** The page with the script in it; the page unchanged when it has no injection point. */
    public static String inject(EUMHtmlParser.MyCharBuffer page, String script) {
        String html = page.toString();
        int index = EUMHtmlParser.findInjectionPoint(page);
        // A null or empty script also returns the page unchanged.
        if (index < 0 || script == null || script.isEmpty()) {
            return html;
        }
        // For example, the page "<head>x" with index 6 and script S gives "<head>Sx".
        return html.substring(0, index) + script + html.substring(index);
    }
}
