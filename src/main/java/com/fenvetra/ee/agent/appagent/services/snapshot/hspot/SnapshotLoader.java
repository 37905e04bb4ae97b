/*
 * Reads saved snapshot XML files from the hotspot service's output directory and replays them into
 * its HotspotSnapshotManager. load keeps the files in that directory that a SnapshotFileFilter
 * built from the component path accepts, and hands each one to parseFile. parseFile works through
 * three kinds of child elements of the document root in turn. Method entries become generic or
 * plain method registrations, class entries add class methods, and pending entries supply ids that
 * become pending requests after the transaction tracker is reset. When AgentFlags.singlePass is
 * set, each of these loops stops after its first item.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

public class SnapshotLoader
{
    private static final Logger log;

    /**
     * Element names, attribute names and log message prefixes, used by position in load and
     * parseFile.
     */
    private static final String[] names;

    static {
        names = new String[] {
                unscramble(scramble("")),
                unscramble(scramble("")),
                unscramble(scramble("")),
				unscramble(scramble("")),
                unscramble(scramble("")),
                unscramble(scramble("")),
                unscramble(scramble("")),
                unscramble(scramble("")),
                unscramble(scramble("")),
                unscramble(scramble("")),
                unscramble(scramble("")),
                unscramble(scramble("")),
                unscramble(scramble("")),
                unscramble(scramble("")),
        };

        log = Logger.getLogger(unscramble(scramble("")));
    }

    private static char[] scramble(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= 0x25;
        }
        return charArray;
    }

    /**
     * XORs each character in place with one of five fixed keys chosen by position modulo 5, then
     * interns the result; scramble alters only one-character strings first.
     */
    private static String unscramble(final char[] chars) {
        int i = 0;
        char[] buffer = chars;
        int length = chars.length;
        while (i < length) {
            buffer[i] ^= (char)((i % 5 == 0) ? 3 : ((i % 5 == 1) ? 28 : ((i % 5 == 2) ? 110 : ((i % 5 == 3) ? 99 : 37))));
            ++i;
        }
        return new String(buffer).intern();
    }

    /**
     * Returns false only when there is no output path or it is not an existing, readable
     * directory; a directory with no matching files still returns true.
     */
    public boolean load(final HotspotService hotspotService) {
        boolean singlePass = AgentFlags.singlePass;
        final String outputPath = hotspotService.getOutputPath();
        if (outputPath == null) {
            return false;
        }
        final File file = new File(outputPath);
        File[] snapshotFiles = null;
        final String componentPath = hotspotService.getComponentPath();
        if (file.exists() && file.canRead() && file.isDirectory()) {
            // listFiles returns null on an I/O error, which is handled the same as finding no
            // matching files.
            final File[] matchingFiles = file.listFiles(new SnapshotFileFilter(componentPath));
            if (matchingFiles != null && matchingFiles.length > 0) {
                snapshotFiles = matchingFiles;
            }
            if (snapshotFiles != null && snapshotFiles.length > 0) {
                int i = 0;
                File[] files;
                for (int length = (files = snapshotFiles).length; i < length; ++i) {
                    final File snapshotFile = files[i];
                    SnapshotLoader.log.info(SnapshotLoader.names[13] + snapshotFile.getAbsolutePath());
                    // Each file is parsed into the exit recorder; a file that fails to parse is
                    // logged and skipped inside parseFile, so later files are still read.
                    this.parseFile(snapshotFile, hotspotService.getExitRecorder());
                    if (singlePass) {
                        break;
                    }
                }
            }
            return true;
        }
        return false;
    }

    private void parseFile(final File file, final HotspotSnapshotManager hotspotSnapshotManager) {
        boolean singlePass = AgentFlags.singlePass;
        Document document = null;
        try {
            document = com.fenvetra.ee.util.XmlUtil.parse(file);
        }
        catch (Exception ex) {
            SnapshotLoader.log.error(String.valueOf(SnapshotLoader.names[12]) + file.getAbsolutePath(), ex);
            // A parse failure ends the method before any registration or tracker reset happens.
            return;
        }
        final Collection methodEntries = com.fenvetra.ee.util.XmlUtil.getChildElements(document.getDocumentElement(), SnapshotLoader.names[5]);
        if (methodEntries != null && methodEntries.size() > 0) {
            final Iterator<Element> iterator = methodEntries.iterator();
            while (iterator.hasNext()) {
                final Element element = iterator.next();
                final String attribute = element.getAttribute(SnapshotLoader.names[11]);
                final boolean flag = StringUtils.parseBoolean(element.getAttribute(SnapshotLoader.names[9]), false);
                // DOM getAttribute yields an empty string rather than null for an absent
                // attribute, so these lists are built from whatever value the element carries.
                final String attribute2 = element.getAttribute(SnapshotLoader.names[0]);
                final String attribute3 = element.getAttribute(SnapshotLoader.names[4]);
                // A name containing either of two markers is registered as generic, under the part
                // before the first occurrence of names[7]; other names are registered as plain
                // methods, and under singlePass a generic entry is registered both ways.
                boolean matched = attribute.contains(SnapshotLoader.names[6]) || attribute.contains(SnapshotLoader.names[1]);
                if (matched) {
                    hotspotSnapshotManager.registerGenericMethods(attribute.substring(0, attribute.indexOf(SnapshotLoader.names[7])), StringUtils.splitToList(element.getAttribute(SnapshotLoader.names[10])), flag, (attribute2 != null) ? StringUtils.splitToList(attribute2) : null);
                }
                if (!matched || singlePass) {
                    hotspotSnapshotManager.registerMethods(element.getAttribute(SnapshotLoader.names[11]), StringUtils.splitToList(element.getAttribute(SnapshotLoader.names[10])), flag, (attribute2 != null) ? StringUtils.splitToList(attribute2) : null, (attribute3 != null) ? StringUtils.splitToList(attribute3, "") : null);
                }
                // Activation is set once for each processed entry, so it happens only when at
                // least one method entry exists.
                hotspotSnapshotManager.setActivated(true);
                if (singlePass) {
                    break;
                }
            }
        }
        // Class entries pass their name and their raw, unsplit method list to addClassMethods.
        final Collection classEntries = com.fenvetra.ee.util.XmlUtil.getChildElements(document.getDocumentElement(), SnapshotLoader.names[3]);
        if (classEntries != null && classEntries.size() > 0) {
            final Iterator<Element> iterator2 = classEntries.iterator();
            while (iterator2.hasNext()) {
                final Element element2 = iterator2.next();
                hotspotSnapshotManager.addClassMethods(element2.getAttribute(SnapshotLoader.names[11]), element2.getAttribute(SnapshotLoader.names[10]));
                if (singlePass) {
                    break;
                }
            }
        }
        final Collection pendingEntries = com.fenvetra.ee.util.XmlUtil.getChildElements(document.getDocumentElement(), SnapshotLoader.names[8]);
        // The tracker is reset whenever the pending collection is non-null, even if it holds no
        // elements, and before any pending id is added.
        if (pendingEntries != null) {
            TransactionMonitorService3.getTransactionMonitor().getTransactionTracker().reset();
            final Iterator<Element> iterator3 = pendingEntries.iterator();
            while (iterator3.hasNext()) {
                // Long.valueOf throws NumberFormatException for an empty or non-numeric id, and
                // nothing in this method catches it, so it escapes to load's caller.
                hotspotSnapshotManager.addPendingRequest(Long.valueOf(iterator3.next().getAttribute(SnapshotLoader.names[2])));
                if (singlePass) {
                    break;
                }
            }
        }
    }
}
