/*
 * Builds a snapshot XML document in memory and writes it to the node's file under the service's
 * output directory. open must run first: it fixes the target path and creates the document with
 * its root element. addEntry and addSimpleEntry then append one element per bucket. save can add
 * id elements, writes the document to a temporary file and replaces the target file with it. save
 * drops the document, so another open is needed before more entries are added.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.DomUtil;
import com.fenvetra.ee.util.XmlException;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SnapshotWriter {
    private static final Logger log;

    /**
     * Appended to the target path to name the temporary file that save writes before replacing the
     * target.
     */
    private static final String TEMP_SUFFIX;

    private static final String[] names;

    static {
        TEMP_SUFFIX = unscramble(scramble(""));
        names = new String[]{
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

    /**
     * Document under construction; it is null before open and after save, and the add and save
     * methods dereference it.
     */
    DomUtil document;

    private final HotspotService config;

    /**
     * Target file set by open: the output path, the platform separator, then the node output path.
     */
    private String filePath;

    public SnapshotWriter(final HotspotService config) {
        this.config = config;
    }

    private static char[] scramble(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= 56;
        }
        return charArray;
    }

    /**
     * XORs each character in place with one of five fixed keys chosen by position modulo 5 and
     * interns the result; scramble changes only one-character strings beforehand.
     */
    private static String unscramble(final char[] chars) {
        int length = chars.length;
        char[] buffer = chars;

        for (int i = 0; i < length; ++i) {
            buffer[i] ^= (char) ((i % 5 == 0) ? 111 : ((i % 5 == 1) ? 93 : ((i % 5 == 2) ? 89 : ((i % 5 == 3) ? 25 : 56))));
        }
        return new String(buffer).intern();
    }

    public boolean open() {
        final String outputPath = this.config.getOutputPath();
        // Without an output path no document is created and false is returned, so callers must not
        // add entries afterwards.
        if (outputPath == null) {
            return false;
        }
        this.filePath = (outputPath + File.separator + this.config.getNodeOutputPath());
        try {
            (this.document = new DomUtil()).getDocument().appendChild(this.document.getDocument().createElement(SnapshotWriter.names[8]));
            return true;
        } catch (ParserConfigurationException ex) {
            SnapshotWriter.log.error(SnapshotWriter.names[7], ex);
            return false;
        }
    }

    /**
     * Also records the flag when set, plus per-entry activity and id/value details read from the
     * service's thresholds.
     */
    public void addEntry(final String bucketName, final String[] entryNames, final boolean flagged) {
        this.appendEntry(SnapshotWriter.names[6], bucketName, entryNames, flagged, true);
    }

    /**
     * Writes only the bucket name and joined entry names, with no flag attribute and no details.
     */
    public void addSimpleEntry(final String bucketName, final String[] entryNames) {
        this.appendEntry(SnapshotWriter.names[10], bucketName, entryNames, false, false);
    }

    public void save(final Set<Long> set) {
        boolean singlePass = AgentFlags.singlePass;
        try {
            // Id elements are written only in diagnostic mode: first the service's tracked ids,
            // then those in the given set, which may be null.
            if (DiagnosticMode.enabled) {
                final Iterator<Long> iterator = this.config.getTrackedIds().iterator();
                while (iterator.hasNext()) {
                    this.addIdElement(SnapshotWriter.names[19], iterator.next());
                    if (singlePass) {
                        break;
                    }
                }
                if (set != null) {
                    final Iterator<Long> iterSet = set.iterator();
                    while (iterSet.hasNext()) {
                        this.addIdElement(SnapshotWriter.names[19], iterSet.next());
                        if (singlePass) {
                            break;
                        }
                    }
                }
            }
            final String tempPath = this.filePath + SnapshotWriter.TEMP_SUFFIX;

            SnapshotWriter.log.info(SnapshotWriter.names[20] + tempPath);

            boolean originalCleared = true;
            final File originalFile = new File(this.filePath);
            final File tempFile = new File(tempPath);

            // Written to a temporary file first, then moved over the original.
            DomUtil.writeToFile(this.document.getDocument().getDocumentElement(), tempPath);
            this.document = null;
            // If the old file exists and cannot be deleted, a warning names both files and the
            // rename is skipped, leaving the new snapshot only in the temporary file.
            if (originalFile.exists() && !originalFile.delete()) {
                originalCleared = false;
                SnapshotWriter.log.warn(SnapshotWriter.names[18] + originalFile.getAbsolutePath() + SnapshotWriter.names[16] + tempFile.getAbsolutePath() + SnapshotWriter.names[17]);
            }

            if (originalCleared) {
                // File.renameTo signals failure by returning false rather than throwing; outside
                // singlePass a failed rename returns before the completion message is logged.
                if (!tempFile.renameTo(originalFile)) {
                    SnapshotWriter.log.warn(SnapshotWriter.names[13] + tempFile.getAbsolutePath() + SnapshotWriter.names[14] + originalFile.getAbsolutePath());
                    if (!singlePass) {
                        return;
                    }
                }
                SnapshotWriter.log.info(SnapshotWriter.names[11] + originalFile.getAbsolutePath() + SnapshotWriter.names[15]);
            }
        } catch (XmlException ex) {
            // XmlException from writing is logged and not rethrown, so callers get no sign that
            // saving failed.
            SnapshotWriter.log.error(SnapshotWriter.names[12], ex);
        }
    }

    /**
     * Appends an element with the given tag under the root, carrying the id as a decimal string
     * attribute.
     */
    private void addIdElement(final String tagName, final Long id) {
        final Element element = this.document.getDocument().createElement(tagName);
        element.setAttribute(SnapshotWriter.names[9], id.toString());
        this.document.getDocument().getDocumentElement().appendChild(element);
    }

    /**
     * Builds one element with the bucket name and the joined entry names as attributes, adds the
     * flag attribute only when flagged, and with includeDetails adds two more attributes assembled
     * entry by entry.
     */
    private void appendEntry(final String tagName, final String bucketName, final String[] entryNames, final boolean flagged, final boolean includeDetails) {
        boolean singlePass = AgentFlags.singlePass;
        final Element element = this.document.getDocument().createElement(tagName);
        element.setAttribute(SnapshotWriter.names[4], bucketName);
        element.setAttribute(SnapshotWriter.names[3], StringUtils.join(entryNames));
        if (flagged) {
            element.setAttribute(SnapshotWriter.names[2], SnapshotWriter.names[1]);
        }
        if (includeDetails) {
            final StringBuilder sb = new StringBuilder();
            final StringBuilder sb2 = new StringBuilder();
            final String separator = "";
            final String detailSeparator = "";
            String[] names = entryNames;
            int j = 0;
            int length = entryNames.length;
            while (j < length) {
                final String entryName = names[j];
                // The threshold comes from the service for each entry; an entry without one adds
                // no id/value pairs to the second attribute.
                final HotspotThreshold threshold = this.config.lookupFrame(bucketName, entryName);
                // Both builders get their separators together, decided by whether the first
                // builder already holds text.
                if (sb.length() > 0) {
                    sb.append(separator);
                    sb2.append(detailSeparator);
                }
                // Both arms of the active/inactive choice and the missing-threshold case append a
                // literal chosen by this expression.
                sb.append((threshold != null) ? ((threshold.isActive() ? 1 : 0) != 0 ? "" : "") : "");
                if (threshold != null) {
                    sb2.append("");
                    // Each id/value pair of the threshold is written key first, with a separator
                    // between pairs but none after the last.
                    final Iterator<Map.Entry<Long, Long>> iterator = threshold.getValuesById().entrySet().iterator();
                    while (iterator.hasNext()) {
                        final Map.Entry<Long, Long> entry = iterator.next();
                        final Long key = entry.getKey();
                        final Long value = entry.getValue();
                        sb2.append(key.toString()).append("").append(value.toString());
                        if (iterator.hasNext()) {
                            sb2.append("");
                        }
                        if (singlePass) {
                            break;
                        }
                    }
                    sb2.append("");
                }
                ++j;
                // Under singlePass the loop stops after the first entry, so only that entry's
                // details are written.
                if (singlePass) {
                    break;
                }
            }
            element.setAttribute(SnapshotWriter.names[5], sb.toString());
            element.setAttribute(SnapshotWriter.names[0], sb2.toString());
        }
        // The element joins the root only after all its attributes are set.
        this.document.getDocument().getDocumentElement().appendChild(element);
    }
}
