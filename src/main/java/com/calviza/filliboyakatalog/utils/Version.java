/*
 * Holds an immutable three-part version number that parses leniently from text, orders part by
 * part and prints in full or short form. Equality and hashing follow the ordering, so two versions
 * that compare as 0 are equal and hash alike.
 */
package com.calviza.filliboyakatalog.utils;

import java.io.Serializable;

/**
 * A version number of up to three parts, major.minor.revision; missing parts are 0. Stored in the
 * database as a serialized value.
 */
public class Version implements Comparable<Version>, Serializable {

    /**
     * Values are stored serialized, so changing this number or the fields makes older stored
     * values fail to read.
     */
    private static final long serialVersionUID = 1L;

    private final int _major;
    private final int _minor;
    private final int _revision;

    public Version(int major, int minor, int revision) {
        _major = major;
        _minor = minor;
        _revision = revision;
    }

    public Version(int major, int minor) {
        this(major, minor, 0);
    }

    /**
     * Parses "major[.minor[.revision]]". Each part is read up to its first non-digit, so "30.1.2b"
     * is 30.1.2.
     * @throws IllegalArgumentException if the text is null or its major part holds no digits
     */
    public static Version fromString(String text) {
        if (text == null) {
            throw new IllegalArgumentException("A version needs a text");
        }
        String[] parts = text.trim().split("\\.");
        int[] numbers = new int[3];
        for (int i = 0; i < numbers.length && i < parts.length; i++) {
            String digits = parts[i].replaceFirst("^(\\d*).*$", "$1");
            // A later part with no leading digits ends parsing and leaves the rest at 0, so
            // "30.x.2" is 30.0.0. An empty text or ".5" fails at the major part.
            if (digits.isEmpty()) {
                if (i == 0) {
                    throw new IllegalArgumentException("Not a version: " + text);
                }
                break;
            }
            // A part with too many digits to fit an int throws NumberFormatException, which is an
            // IllegalArgumentException.
            numbers[i] = Integer.parseInt(digits);
        }
        return new Version(numbers[0], numbers[1], numbers[2]);
    }

    public int getMajor() {
        return _major;
    }

    public int getMinor() {
        return _minor;
    }

    public int getRevision() {
        return _revision;
    }

    @Override
    public int compareTo(Version other) {
        // Parts are compared rather than subtracted, so no difference can overflow.
        if (_major != other._major) {
            return _major < other._major ? -1 : 1;
        }
        if (_minor != other._minor) {
            return _minor < other._minor ? -1 : 1;
        }
        return _revision == other._revision ? 0 : (_revision < other._revision ? -1 : 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        return (_major * 31 + _minor) * 31 + _revision;
    }

    /**
     * All three parts: "30.1.0".
     */
    @Override
    public String toString() {
        return _major + "." + _minor + "." + _revision;
    }

    /**
     * Without a trailing zero revision: "30.1" for 30.1.0, "30.1.2" for 30.1.2.
     */
    public String toCompactString() {
        // A zero revision is dropped even when the minor part is 0: 30.0.0 gives "30.0".
        return _revision == 0 ? _major + "." + _minor : toString();
    }
}
