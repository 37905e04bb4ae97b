/*
 * Builds a zip archive at a path. Files are copied into it under a byte budget, and each file
 * written adds a line to a text report that finish() stores as the last entry. The constructor
 * opens the stream, any add or write method then fills it, and finish() must come last to append
 * the report and close the archive. The stream, one 8 KiB copy buffer, the caller's report builder
 * and the truncated flag are shared by all methods. A file that exceeds the remaining budget is
 * written tail-only, after a header line.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class ZipBundle implements ArchiveBundle {
    private String path;
    private StringBuilder report;
    /**
     * Set by writeSized once a file does not fit whole within the limit, and never cleared
     * afterwards.
     */
    private boolean truncated = false;

    private AgentLogger logger;
    /**
     * One 8 KiB buffer reused by every copy loop in writeEntries and writeSized.
     */
    private byte[] buffer;

    private ZipOutputStream zipOutput;
    /**
     * Orders directory group keys, and file names within prefix groups.
     */
    private EntryComparator entryComparator = new EntryComparator();


    /**
     * The report is the caller's own builder, so lines appended here are visible to the caller
     * before finish() runs.
     */
    public ZipBundle(String path, StringBuilder report, AgentLogger logger) {
        super();
        this.path = path;
        this.report = report;
        this.logger = logger;
        openArchive();
    }

    public String getPath() {
        return path;
    }

    public StringBuilder getReport() {
        return report;
    }

    public boolean isTruncated() {
        return truncated;
    }

    /**
     * A failure is only logged, so zipOutput stays null.
     */
    private void openArchive() {
        try {
            buffer = new byte[8 * 1024];
            zipOutput = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(
                path)));
        } catch (Throwable e) {
            logger.error("", e);
        }
    }


    /**
     * Null or empty input returns null; otherwise the budget is 5 * 1024 * 1024 = 5,242,880 bytes,
     * and the result lists paths that do not exist.
     */
    public List<String>addFiles(List<String> files) {
        List<String> includeList = null;
        if (files != null && !files.isEmpty()) {
            String [] da = files.toArray(new String[files.size()]);
            includeList = addFilesLimited(da, 5 * 1024 * 1024);
        }
        return includeList;
    }

    public List<String> addFilesLimited(String[] fileList, int maxSize) {
        // b is true whenever AgentFlags.counter is nonzero; the checks on it here and in the other
        // methods stop loops early.
        boolean b = 0 != AgentFlags.counter;
        List<String> includeList = null;
        if (fileList != null && fileList.length != 0) {
            TreeMap<String, File> zipFilesMap = new TreeMap();
            Set<String> zipEntries = new LinkedHashSet();
            String[] f = fileList;
            int count = f.length;

            for (int index = 0; index < count; ++index) {
                String file = f[index];
                // Null paths are skipped while b is false.
                if (null != file || b) {
                    File file1 = new File(file);
                    // Missing files are collected for the caller and left out of the archive;
                    // includeList stays null when every file exists.
                    if (!file1.exists()) {
                        if (includeList == null) {
                            includeList = new ArrayList<String>();
                        }

                        includeList.add(file);
                        if (!b) {
                            continue;
                        }
                    }

                    String entryName = file1.getName();

                    // Make the entry name unique within the archive
                    for (int idx = 0; idx < 100 && zipEntries.contains(entryName); ++idx) {
                        entryName = entryName + "" + idx;
                        if (b) {
                            break;
                        }
                    }

                    zipFilesMap.put(entryName, file1);
                    zipEntries.add(entryName);
                }

                if (b) {
                    break;
                }
            }

            // The budget starts at 0 for this call. writeSized takes the greatest key first and
            // then the rest in ascending name order.
            this.writeSized(maxSize, 0L, zipFilesMap);
            return includeList;
        } else {
            return null;
        }
    }

    /**
     * Copies every map entry in full, with no size limit, naming each zip entry by the map value.
     * Any failure is rethrown as a RuntimeException.
     */
    public void writeEntries(Map<File, String> files) {
        boolean b = 0 != AgentFlags.counter;
        FileInputStream fileStream = null;
        BufferedInputStream buffInStream = null;

        try {
            File file;
            for (Iterator iterator = files.entrySet().iterator(); iterator.hasNext();) {
            	Map.Entry<File, String> entry = (Map.Entry<File, String>)iterator.next();

                file = entry.getKey();
                String entryName = entry.getValue();
                String name = file.getName();
                report.append(String.format("", new Object[] { name,
                        Long.valueOf(file.length()) }));
                report.append(LINE_SEPARATOR);
                fileStream = new FileInputStream(file);
                buffInStream = new BufferedInputStream(fileStream, 8 * 1024);
                ZipEntry zipEntry = new ZipEntry(entryName);
                zipOutput.putNextEntry(zipEntry);

                int len;
                while ((len = buffInStream.read(buffer, 0, 8 * 1024)) != -1) {
                    zipOutput.write(buffer, 0, len);
                    if (b) {
                        break;
                    }
                }

                zipOutput.flush();
                zipOutput.closeEntry();
                // Each file's streams are closed before the next file is opened; finally closes
                // the last pair again if an exception interrupts the loop.
                closeQuietly(fileStream);
                closeQuietly(buffInStream);
                if (b) {
                    return;
                }
            }
        } catch (Throwable t) {
            throw new RuntimeException(t);
        } finally {
            if (buffInStream != null) {
                closeQuietly(buffInStream);
            }

            if (fileStream != null) {
                closeQuietly(fileStream);
            }

        }

    }

    /**
     * A close failure is logged only at debug level and never propagates.
     */
    private void closeQuietly(Closeable stream) {
        try {
            stream.close();
        } catch (IOException e) {
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("", e);
            }
        }

    }

    /**
     * Groups the files by the name segment after filePrefix and writes all groups under one shared
     * maxSize budget. A null or empty array instead gets the trailing report block; with b false,
     * a non-empty array returns before reaching it.
     */
    public void addDirectory(File[] files, int maxSize, String filePrefix) {
        boolean b = 0 != AgentFlags.counter;
        if (files != null && files.length > 0) {
            report.append("").append(LINE_SEPARATOR);
            report.append(filePrefix).append("").append(LINE_SEPARATOR);
            report.append("").append(files.length).append(LINE_SEPARATOR);
            report.append("").append(LINE_SEPARATOR);
            TreeMap<String, TreeMap<String, File>> fileGroups = new TreeMap(this.entryComparator);
            File[] fileArray = files;
            int count = files.length;

            for (int index = 0; index < count; ++index) {
                File file = fileArray[index];
                this.groupByPrefix(file, fileGroups, file.getName(), filePrefix);
                if (b) {
                    break;
                }
            }

            report.append("").append(LINE_SEPARATOR);
            this.writeGroups(fileGroups, maxSize);
            if (!b) {
                return;
            }
        }

        report.append("").append(LINE_SEPARATOR);
        report.append(filePrefix).append(LINE_SEPARATOR);
        report.append("").append("").append(LINE_SEPARATOR);
        report.append("").append(LINE_SEPARATOR);
    }

    /**
     * Same flow as addDirectory, but files are grouped by last-modified time formatted with
     * dateFormatter.
     */
    public void addDirectoryByDate(File[] files, int maxSize, String filePrefix,
                                   SimpleDateFormat dateFormatter) {
        int flag = AgentFlags.counter;
        boolean b = 0 != flag;
        addFiles:
        {
            if (files != null && files.length > 0) {
                report.append("").append(LINE_SEPARATOR);
                report.append(filePrefix).append("").append(LINE_SEPARATOR);
                report.append("").append(files.length).append(LINE_SEPARATOR);
                report.append("").append(LINE_SEPARATOR);
                TreeMap<String, TreeMap<String, File>> fileGroups = new TreeMap(this.entryComparator);
                File[] fileArray = files;
                int count = files.length;

                for (int index = 0; index < count; ++index) {
                    File file = fileArray[index];
                    this.groupByDate(file, fileGroups, dateFormatter);
                    if (b) {
                        break;
                    }
                }

                report.append("").append(LINE_SEPARATOR);
                this.writeGroups(fileGroups, maxSize);
                if (!b) {
                    break addFiles;
                }
            }

            report.append("").append(LINE_SEPARATOR);
            report.append(filePrefix).append(LINE_SEPARATOR);
            report.append("").append("").append(LINE_SEPARATOR);
            report.append("").append(LINE_SEPARATOR);
        }

        // Increments the counter value read at entry and stores it back, which changes b for later
        // calls.
        if (AgentFlags.countEnabled) {
            flag++;
            AgentFlags.counter = flag;
        }
    }

    /**
     * The group key is taken from one character past the prefix (index 4 for a three-letter
     * prefix) up to the next separator. Files with no separator after that point are dropped, so
     * they are never written or reported.
     */
    private void groupByPrefix(File file, Map<String, TreeMap<String, File>> fileGroups,
                               String fileName, String filePrefix) {
        int groupLen = fileName.indexOf("",
            filePrefix.length() + 1);
        if (groupLen == -1) {
            return;
        }
        String groupName = fileName.substring(filePrefix.length() + 1, groupLen);
        TreeMap<String, File> group = fileGroups.get(groupName);
        if (group == null) {
            group = new TreeMap(this.entryComparator);
            fileGroups.put(groupName, group);
        }

        ((Map) group).put(file.getName(), file);
    }

    /**
     * Files whose formatted dates are equal share a group. Within a group, names use natural
     * String order rather than entryComparator.
     */
    private void groupByDate(File file, Map<String, TreeMap<String, File>> fileGroups,
                             SimpleDateFormat dateFormatter) {
        String fileDate = dateFormatter.format(new Date(file.lastModified()));
        TreeMap<String, File> group = fileGroups.get(fileDate);
        if (group == null) {
            group = new TreeMap();
            fileGroups.put(fileDate, group);
        }

        ((Map) group).put(file.getName(), file);
    }

    /**
     * The running total returned by each writeSized call feeds the next one, so sizeLimit caps the
     * whole directory rather than each group. Groups are visited in key order.
     */
    private void writeGroups(Map<String, TreeMap<String, File>> fileGroups,
                             int sizeLimit) {
        boolean b = 0 != AgentFlags.counter;
        long totalProcessed = 0L;
        Iterator iterator = fileGroups.keySet().iterator();

        while (iterator.hasNext()) {
            String fileGroup = (String) iterator.next();
            TreeMap group = fileGroups.get(fileGroup);
            totalProcessed = this.writeSized(sizeLimit, totalProcessed, group);
            if (b) {
                break;
            }
        }

        report.append("").append(LINE_SEPARATOR);
    }

    /**
     * Mutates files: the greatest key is removed and written first, then the remaining keys in
     * ascending order. An empty map returns totalProcessed unchanged. The method returns the
     * updated running total.
     */
    private long writeSized(int sizeLimit, long totalProcessed, TreeMap<String, File> files) {
        boolean b = 0 != AgentFlags.counter;
        if (files.isEmpty()) {
            return totalProcessed;
        } else {
            String entryName = files.lastKey();
            File rafile = files.remove(entryName);
            Iterator<String> remainingNames = files.keySet().iterator();
            FileInputStream fileStream = null;
            BufferedInputStream buffInStream = null;
            RandomAccessFile raf = null;

            long tailSize;
            try {
                while (true) {
                    writeFile:
                    {
                        try {
                            // The comparison is inclusive, so a file that exactly fills the budget
                            // is still written whole.
                            if (totalProcessed + rafile.length() <= sizeLimit) {
                                totalProcessed += rafile.length();
                                fileStream = new FileInputStream(rafile);
                                buffInStream = new BufferedInputStream(fileStream, 8 * 1024);
                                ZipEntry len = new ZipEntry(rafile.getName());
                                zipOutput.putNextEntry(len);

                                int l;
                                while ((l = buffInStream.read(buffer, 0, 8 * 1024)) != -1) {
                                    zipOutput.write(buffer, 0, l);
                                    if (b) {
                                        break;
                                    }
                                }

                                zipOutput.flush();
                                zipOutput.closeEntry();
                                report.append(String.format("", new Object[] {
                                    rafile.getName(), Long.valueOf(rafile.length()) }));
                                report.append(LINE_SEPARATOR);
                                if (!b) {
                                    break writeFile;
                                }
                            }

                            // Size limit reached: only the tail of the file that still fits is written
                            truncated = true;
                            // Example: a limit of 5,242,880 with 5,000,000 already used and a
                            // 1,000,000-byte file gives len1 = 242,880. The read seeks to 757,120,
                            // and the total then equals the limit, so every later file gets len1 =
                            // 0.
                            long len1 = (long) sizeLimit - totalProcessed;
                            if (len1 > 0L) {
                                totalProcessed += len1;
                                raf = new RandomAccessFile(rafile, "");
                                raf.seek(raf.length() - len1);
                                // The tail entry is named by the map key, while a whole-file entry
                                // uses the file's base name.
                                ZipEntry warning = new ZipEntry(entryName);
                                zipOutput.putNextEntry(warning);
                                // tailSize holds the full file length, so the header reports the
                                // bytes kept against the original size.
                                tailSize = raf.length();
                                StringBuilder e = new StringBuilder();
                                e.append(String
                                    .format("", new Object[] { Long.valueOf(len1),
                                            Long.valueOf(tailSize) }));
                                zipOutput.write(e.toString().getBytes());
                                zipOutput.write(LINE_SEPARATOR.getBytes());
                                zipOutput.write("".getBytes());
                                zipOutput.write(LINE_SEPARATOR.getBytes());
                                zipOutput.flush();

                                int l;
                                while ((l = raf.read(buffer, 0, 8 * 1024)) != -1) {
                                    zipOutput.write(buffer, 0, l);
                                    if (b) {
                                        break;
                                    }
                                }

                                zipOutput.flush();
                                zipOutput.closeEntry();
                                report.append(String.format("", new Object[] {
                                    rafile.getName(), Long.valueOf(rafile.length()) }));
                                report.append(LINE_SEPARATOR);
                                if (!b) {
                                    break writeFile;
                                }
                            }

                            // Reached when no budget remains; only the file's name goes into the
                            // report and nothing is added to the archive.
                            report.append("").append(rafile.getName()).append(LINE_SEPARATOR);
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                    }

                    // Closing here releases each file before the next is opened.
                    // IOUtils.closeQuietly tolerates null and already-closed streams, so the
                    // finally block can close them again.
                    IOUtils.closeQuietly(buffInStream);
                    IOUtils.closeQuietly(fileStream);
                    try {
                        if (raf != null) {
                            raf.close();
                            raf = null;
                        }
                    } catch (IOException ioe) {
                        // Ignore
                    }

                    // The iterator was created after the first key was removed, so that file is
                    // not visited twice.
                    if (remainingNames.hasNext()) {
                        entryName = remainingNames.next();
                        rafile = files.get(entryName);
                        if (!b) {
                            continue;
                        }
                    }

                    // The loop ends once no names remain.
                    rafile = null;
                    break;
                }
            } finally {
                IOUtils.closeQuietly(buffInStream);
                IOUtils.closeQuietly(fileStream);
                try {
                    if (raf != null) {
                        raf.close();
                        raf = null;
                    }
                } catch (IOException ioe) {
                    // Ignore
                }
            }

            return totalProcessed;
        }
    }

    /**
     * Stores the report text as the final entry, then finishes and closes the stream, so no add
     * call can follow. Text is encoded with the platform default charset, and an IOException is
     * only printed.
     */
    public void finish() {


        ZipEntry entry = new ZipEntry("");
        try {
            zipOutput.putNextEntry(entry);
            zipOutput.write(report.toString().getBytes());
            zipOutput.write(LINE_SEPARATOR.getBytes());
            zipOutput.write("".getBytes());
            zipOutput.write(LINE_SEPARATOR.getBytes());
            zipOutput.flush();
            zipOutput.finish();
            zipOutput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
