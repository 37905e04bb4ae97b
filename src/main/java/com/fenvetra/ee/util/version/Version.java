/*
 * Parses version strings into three ints and orders them part by part, major first; equals and
 * hashCode follow compareTo, so "1.2" and "1.2.0" are equal. Pieces are cut at '.', '-', '_' or
 * space, and only the first three count.
 */
package com.fenvetra.ee.util.version;

/** A dotted version number, major.minor.patch; missing or non-numeric parts count as 0. */
public class Version implements Comparable<Version> {
    private final int major;
    private final int minor;
    private final int patch;

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public Version(String version) {
        int[] parts = new int[3];
        // Example: "2.5-beta" splits to ["2", "5", "beta"], giving 2.5.0.
        String[] pieces = version == null ? new String[0] : version.trim().split("[.\\-_ ]");
        for (int i = 0; i < parts.length && i < pieces.length; i++) {
            parts[i] = leadingNumber(pieces[i]);
        }
        this.major = parts[0];
        this.minor = parts[1];
        this.patch = parts[2];
    }

    private static int leadingNumber(String piece) {
        int end = 0;
        // At most nine leading digits are read, which always fits in an int; "10rc1" gives 10 and
        // "beta" gives 0.
        while (end < piece.length() && end < 9 && Character.isDigit(piece.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(piece.substring(0, end));
    }

    public boolean isAtLeast(Version other) {
        return compareTo(other) >= 0;
    }

    /**
     * Comparing rather than subtracting keeps negative parts from the int constructor from
     * overflowing the result.
     */
    public int compareTo(Version other) {
        if (major != other.major) {
            return major < other.major ? -1 : 1;
        }
        if (minor != other.minor) {
            return minor < other.minor ? -1 : 1;
        }
        return patch == other.patch ? 0 : (patch < other.patch ? -1 : 1);
    }

    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    public int hashCode() {
        return (major * 31 + minor) * 31 + patch;
    }

    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
