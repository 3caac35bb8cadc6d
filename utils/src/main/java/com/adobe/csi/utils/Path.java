package com.adobe.csi.utils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * This class represents an immutable filesystem path.
 * <p>
 * A path is a sequence of path segments separated by forward slashes ('/'). A path may be relative or absolute. A
 * relative path consists of zero, one, or more segments, e.g. <code>cd bin</code>. An absolute path is a relative path
 * with a leading forward slash, e.g. <code>cd /bin</code>. Some of the path arithmetic used to manipulate paths
 * consists of adding and removing path segments or aspects of the path, such as path separators and references to
 * parent paths.
 * </p>
 * <p>
 * The following diagram illustrates the various parts of a file path.
 * 
 * <pre>
 *    /folder/folder/name..ext/
 *    | segment  |      segment |
 *    | path |                  |
 *    | trailing path separator |
 *    |leading path separator   |
 * </pre>
 * 
 * <ul>
 * <li><b>leading path separator:</b> The first character in a path. Indicates if the path is absolute.</li>
 * <li><b>path:</b> A container for file or directory segments.</li>
 * <li><b>segment:</b> A single portion (typically a file or directory name) of a path.</li>
 * <li><b>trailing path separator:</b> The last character in a path. Some segments don't require a trailing path
 * separator, but if present, this indicates the path represents a container.</li>
 * </ul>
 * </p>
 * <p>
 * To obtain an absolute path use the {@link #forceAbsolute()} method. To obtain
 * a relative path use the {@link #forceRelative()} method.
 * </p>
 * <p>
 * This class is not thread-safe, but its immutable. As such, instances of this class can be safely shared amongst
 * threads. 
 * </p>
 */
public final class Path implements Serializable {
private static final int HAS_LEADING = 1;
private static final int HAS_TRAILING = 2;
private static final String[] NO_SEGMENTS = new String[0];
private static final String EMPTY_STRING = "";
private static final String ROOT_STRING = "/";
private static final char LEVEL_SAME_CHAR = '.';
private static final long serialVersionUID = -4772622716659473878L;
public static final char SEPARATOR = '/';
public static final Path ROOT = new Path(ROOT_STRING);
public static final String LEVEL_UP = "..";
public static final String LEVEL_SAME = ".";
public static final String UTF8 = "UTF-8";
private String[] segments;
private int hashCode;
private int separators;

/**
* Creates a path from the given string. The various segments of the path should be
* separated by forward slashes. A leading forward slash indicates the path is absolute.
* A trailing forward slash indicates the path represents an existing directory.
* 
* @param path
*            the string representing a path
*/
public static Path newInstance(String path) {
    return newInstance(path, true);
}

/**
* Creates a path from an escaped path string. The various segments of the path
* should be separated by forward slashes. A leading forward slash indicates the
* path is absolute. A trailing forward slash indicates the path represents an
* existing directory.
* 
* @param path
*            the string representing a path
* @param doUnescape
*            boolean which determines whether or not to unescape the path
*            string.
*/
public static Path newInstance(String path, boolean doUnescape) {
    // Unescaping happens before NFC normalization, so escaped sequences are normalized in their
    // decoded form.
    return new Path(Unicode.normalized(doUnescape ? Escaper.getInstance().unescape(path) : path));
}

/**
     * Creates a path from an escaped path string. The various segments of the path
     * should be separated by forward slashes. A leading forward slash indicates the
     * path is absolute. A trailing forward slash indicates the path represents an
     * existing directory.
     * 
     * @param path
     *            the string representing a path
     * @param doUnescape
     *            boolean which determines whether or not to unescape the path
     *            string.
     * @param normalize
     *            whether or not to normalize the path string.
     */
public static Path newInstance(String path, boolean doUnescape, boolean normalize) {
	if (normalize)
		return new Path(Unicode.normalized(doUnescape ? Escaper.getInstance().unescape(path) : path));
	else
		return new Path(doUnescape ? Escaper.getInstance().unescape(path) : path);
}

public static Path newInstance(String path, String encoding) throws UnsupportedEncodingException {
    assert encoding != null : "encoding may not be null";
    return new Path(Unicode.normalized(Unicode.decode(path, encoding, true)));
}

public static Path newInstance(String path, boolean doUnescape, String encoding)
    throws UnsupportedEncodingException {
    assert encoding != null : "encoding may not be null";
    // Decoding also unescapes when doUnescape is true, so the other newInstance overloads with an
    // encoding always unescape.
    path = Unicode.decode(path, encoding, doUnescape);
    return new Path(Unicode.normalized(path));
}

public static Path newInstance(String path, String encoding, boolean normalize)
    throws UnsupportedEncodingException {
    assert encoding != null : "encoding may not be null";
    path = Unicode.decode(path, encoding, true);
    return new Path(normalize ? Unicode.normalized(path) : path);
}

/**
* Directly create a new absolute path from an array of segments without copying the array first.
* The given segments are gotten from unknown sources, their strings must not contain
* non-legal characters. In addition, the empty string is treated as an illegal value and
* the behavior is undefined.
*/
public static Path newInstance(String[] segments) {
    // Paths built from segments are always absolute and never have a trailing separator.
    return new Path(segments, HAS_LEADING);
}

/**
* Creates a path from the given string. The various segments of the path should be
* separated by forward slashes. A leading forward slash indicates the path is absolute.
* A trailing forward slash indicates the path represents an existing directory.
* 
* @param path
*            the string representing a path
*/
private Path(String path) {
    initialize(path);
    // The hash is fixed at construction; every later change to segments has to recompute it, as
    // optimize does.
    hashCode = computeHashCode();
}

/**
* Directly create a new path from an array of segments without copying the array first
* The given segments are gotten from unknown sources, their strings must not contain
* non-legal characters. In addition, the empty string is treated as an illegal value and
* the behavior is undefined.
*/
private Path(String[] segments, int separators) {
    assert segments != null : "segments may not be null";
    // The array is stored without copying, so callers must not change it later; the operations
    // here always pass fresh or shared unmodified arrays.
    this.segments = segments;
    this.separators = separators;
    hashCode = computeHashCode();
}

/**
* Indicates whether the last path reference represents a folder or file.
* 
* @return <code>true</code> if path represents a folder.
*/
public boolean isPathToFolder() {
    if ((separators & HAS_TRAILING) != 0) {
        return true;
    }
    return false;
}

/**
* Force the last path reference to be interpreted as a folder.
* @return a new {@link Path} instance that represents a folder.  If the current
* instance already represents a folder, then <code>this</code> is returned.
*/
public Path forcePathToFolder() {
    if (isPathToFolder()) {
        return this;
    }
    return new Path(segments, separators | HAS_TRAILING);
}

/**
* Indicates whether the last path reference represents a folder or file.
* 
* @return <code>true</code> if path represents a file.
*/
public boolean isPathToFile() {
    // The root has no trailing flag but is still a folder, so it is left out here.
    if (((separators & HAS_TRAILING) == 0) && !isRoot()) {
        return true;
    }
    return false;
}

/**
* Force the last path reference to be interpreted as a file.
* @return a new {@link Path} instance that represents a file.  If the current
* instance already represents a file, then <code>this</code> is returned.
*/
public Path forcePathToFile() {
    if (isPathToFile()) {
        return this;
    }
    return new Path(segments, separators & ~HAS_TRAILING);
}

/**
* Whether or not the path is absolute.
* 
* @return <code>true</code> if path is absolute
*/
public boolean isAbsolute() {
    if ((separators & HAS_LEADING) != 0) {
        return true;
    }
    return false;
}

/**
* Force this path to be absolute.
* 
* @return a new {@link Path} instance that is absolute.  If the current instance 
* is already absolute, then the current instance is returned.
*/
public Path forceAbsolute() {
    if (isAbsolute()) {
        return this;
    }
    return new Path(segments, separators | HAS_LEADING);
}

/**
* Force this path to be relative.
* 
* @return a new {@link Path} instance that is relative.  If the current instance 
* is already relative, then the current instance is returned.
*/
public Path forceRelative() {
    if (!isAbsolute()) {
        return this;
    }
    return new Path(segments, separators & ~HAS_LEADING);
}

/**
* Whether or not the path is the root.
* 
* @return <code>true</code> if the path is the root.
*/
public boolean isRoot() {
    if (this == ROOT) {
        return true;
    }
    // An empty-segment path counts as root only when the flags are exactly HAS_LEADING; a parsed
    // "//" has HAS_TRAILING too and is not root.
    if (segments.length == 0 && separators == HAS_LEADING) {
        return true;
    }
    return false;
}

/**
* Whether or not the path is empty (no segments and not absolute).
* 
* @return <code>true</code> if the path is empty
*/
public boolean isEmpty() {
    return segments.length == 0 && (separators & HAS_LEADING) == 0;
}

/**
* Returns a new path whose segments are the concatenation of the segments in
* this path with those in the given path. If a trailing separator was present
* in the specified path, then the returned path will include a trailing separator,
* otherwise the returned path has no trailing separator.
* 
* @param pathString string path to append
* @return a new appended <code>Path</code>
*/
public Path append(String pathString) {
    return append(newInstance(pathString));
}

/**
* Returns a new path whose segments are the concatenation of the segments in
* this path with those in the given path. If a trailing separator was present
* in the specified path, then the returned path will include a trailing separator,
* otherwise the returned path has no trailing separator.
* 
* @param pathString string path to append
* @param doEscape boolean which identifies if the path should be unescaped
* @return a new appended <code>Path</code>
*/
public Path append(String pathString, boolean doEscape) {
    return append(newInstance(pathString, doEscape));
}

/**
* Returns a new path whose segments are the concatenation of the segments in
* this path with those in the given path. If a trailing separator was present
* in the specified path, then the returned path will include a trailing separator,
* otherwise the returned path has no trailing separator.
* 
* @param otherPath other path to append
* @return a new appended <code>Path</code>
*/
public Path append(Path otherPath) {
    // A null, empty or root argument leaves this path unchanged, including its trailing flag.
    if (otherPath == null || otherPath.isEmpty() || otherPath.isRoot()) {
        return this;
    }
    if (isRoot()) {
        // Appending to the root just makes the other path absolute, keeping its segments and
        // trailing flag.
        return otherPath.forceAbsolute();
    }
    int length = segments.length;
    int otherLength = otherPath.segmentCount();
    String[] otherSegments = otherPath.segments();
    String[] newSegments = new String[length + otherLength];
    System.arraycopy(segments, 0, newSegments, 0, length);
    System.arraycopy(otherSegments, 0, newSegments, length, otherLength);
    // The leading flag comes from this path and the trailing flag from the other path; & binds
    // tighter than |, so the two masks apply before combining.
    return new Path(newSegments, separators & HAS_LEADING | otherPath.separators & HAS_TRAILING);
}

/**
* Returns the number of segments that match in this path and the given other path,
* counting from the first segment to the last.  Returns zero if there is no
* common leading path.
*/
public int matchingFirstSegments(Path otherPath) {
    // Only the other path's emptiness is checked, so an absolute path and a relative one with the
    // same first segments still match.
    if (otherPath == null || otherPath.isEmpty()) {
        return 0;
    }
    int otherLength = otherPath.segmentCount();
    int length = Math.min(segments.length, otherLength);
    int count = 0;
    for (int i = 0; i < length; i++) {
        if (!segments[i].equals(otherPath.segment(i))) {
            return count;
        }
        count++;
    }
    return count;
}

/**
* Returns whether this path begins with the segments of the given other path.
* @param otherPath path to check
* @return <code>true</code> if the path begins with the given path.
*/
public boolean startsWith(Path otherPath) {
    int count = matchingFirstSegments(otherPath);
    // A null argument makes matchingFirstSegments return 0, but this line then throws
    // NullPointerException.
    if (otherPath.segmentCount() == count) {
        return true;
    }
    return false;
}

/**
* Returns the index of this first occurrence of the given string in this path, or -1 if
* there is no segment matching the search string.
* 
* @param segment the string to look for
* @return the segment index of the first occurrence, or -1.
*/
public int indexOf(String segment) {
    if (segment == null) {
        return -1;
    }
    for (int i = 0; i < segments.length; i++) {
        if (segments[i].equals(segment)) {
            return i;
        }
    }
    return -1;
}

/**
* Returns the first segment in this path, or <code>null</code> if this path is the root
* path or empty.
*/
public String firstSegment() {
    int length = segments.length;
    return length == 0 ? null : segments[0];
}

/**
* Returns the last segment in this path, or <code>null</code> if this path is the root
* path or empty.
*/
public String lastSegment() {
    int length = segments.length;
    return length == 0 ? null : segments[length - 1];
}

/**
* Returns a path comprised of the first <code>count</code> segments of this path.
*
* @return the first segments of the path
*/
public Path returnFirstSegments(int count) {
    assert count >= 0 : "count may not be negative";
    if (count == 0) {
        // Zero segments keep only the leading flag: "/a/b" gives "/" (the root) and "a/b" gives
        // the empty path.
        return new Path(NO_SEGMENTS, separators & HAS_LEADING);
    }
    if (count >= segments.length) {
        return this;
    }
    String[] newSegments = new String[count];
    System.arraycopy(segments, 0, newSegments, 0, count);
    // A proper prefix keeps this path's flags and always adds HAS_TRAILING, since its last segment
    // had a child: "/a/b/c" with 2 gives "/a/b/".
    return new Path(newSegments, separators | HAS_TRAILING);
}

/**
* Returns a path with the first <code>count</code> segments of this path removed.
*
* @return a new path with the first segments removed
*/
public Path removeFirstSegments(int count) {
    assert count >= 0 : "count may not be negative";
    if (count == 0) {
        return this;
    }
    if (count >= segments.length) {
        // Removing all segments gives the empty relative path, even from an absolute path.
        return new Path(NO_SEGMENTS, 0);
    }
    int newSize = segments.length - count;
    String[] newSegments = new String[newSize];
    System.arraycopy(segments, count, newSegments, 0, newSize);
    // After removing leading segments the result is always relative; only the trailing flag is
    // kept: "/a/b/c/" with 1 gives "b/c/".
    return new Path(newSegments, separators & HAS_TRAILING);
}

/**
* Returns a path with the first segment of this path removed.
*
* @return a new path with the first segment removed
*/
public Path removeFirstSegment() {
    return removeFirstSegments(1);
}

/**
* Returns a path with the last <code>count</code> segments of this path removed.
*
* @return a new path with the last segments removed
*/
public Path removeLastSegments(int count) {
    assert count >= 0 : "count may not be negative";
    if (count == 0) {
        return this;
    }
    if (count >= segments.length) {
        // Removing every segment keeps absoluteness, so "/a/b" gives the root and "a/b" gives the
        // empty path.
        return new Path(NO_SEGMENTS, separators & HAS_LEADING);
    }
    int newSize = segments.length - count;
    String[] newSegments = new String[newSize];
    System.arraycopy(segments, 0, newSegments, 0, newSize);
    // Flags are kept unchanged, so "/a/b" without the last segment gives "/a", still a file path.
    return new Path(newSegments, separators);
}

/**
* Returns a path with the last segment of this path removed.
*
* @return a new path with the last segment removed
*/
public Path removeLastSegment() {
    return removeLastSegments(1);
}

/**
* Returns a new path that is equivalent to this path, but with any "." and ".." segments removed.
*/
public Path optimize() {
    for (int i = 0; i < segments.length; i++) {
        // Only segments that start with '.' can be "." or ".."; other segments skip the equals
        // checks.
        if (segments[i].length() > 0 && segments[i].charAt(0) == LEVEL_SAME_CHAR) {
            if (segments[i].equals(LEVEL_SAME) || segments[i].equals(LEVEL_UP)) {
                // The new Path shares the segments array; collapseParentReferences replaces it
                // instead of writing into it, so this path is left unchanged.
                Path result = new Path(segments, separators);
                result.collapseParentReferences();
                // The hash is computed again because the constructor ran before the segments were
                // collapsed.
                result.hashCode = result.computeHashCode();
                return result;
            }
        }
    }
    return this;
}

/**
* Returns the relative path from this path to <code>toPath</code>.
* @param toPath ending path
* @return the new relative path
*/
public Path calculateRelativePath(Path toPath) {
    assert toPath != null : "toPath may not be null";
    Path fromPath = optimize();
    toPath = toPath.optimize();
    int matchingSegments = fromPath.matchingFirstSegments(toPath);
    // For a file path the last segment is a name and not a directory, so it is not counted as a
    // level to climb out of or go into.
    int fromPathSegmentCount = fromPath.isPathToFile() ? fromPath.segmentCount() - 1 : fromPath.segmentCount();
    int toPathSegmentCount = toPath.isPathToFile() ? toPath.segmentCount() - 1 : toPath.segmentCount();
    StringBuffer resultPathBuffer = new StringBuffer();
    // One ".." for each directory of the source below the common prefix: from "/a/b/x" to "/a/c/y"
    // there is one match and one "..", giving "../c/y".
    for (int i = matchingSegments; i < fromPathSegmentCount; i++) {
        resultPathBuffer.append(LEVEL_UP).append(SEPARATOR);
    }
    for (int i = matchingSegments; i < toPathSegmentCount; i++) {
        resultPathBuffer.append(toPath.segment(i)).append(SEPARATOR);
    }
    if (toPath.isPathToFile()) {
        resultPathBuffer.append(toPath.lastSegment());
    }
    String resultPathString;
    if (resultPathBuffer.length() != 0) {
        resultPathString = resultPathBuffer.toString();
    } 
    else {
        // Identical directories give an empty buffer; "./" is used in its place so the result
        // reads as the current folder.
        resultPathString = LEVEL_SAME + SEPARATOR;
    }
    // The final optimize drops a "." placed after "..", but a leading "./" stays, because
    // collapseParentReferences keeps a first "." in a relative path.
    return new Path(resultPathString).optimize();
}

/**
* Returns the absolute path represented by the current path concatenated with the given relative path.
* @param relativePath path to append
* @return absolute path
*/
public Path calculateAbsolutePath(Path relativePath) {
    return append(relativePath).optimize().forceAbsolute();
}

/**
* Returns the number of segments in this path.
* @return the number of segments
*/
public int segmentCount() {
    return segments.length;
}

/**
* Returns the specific segment of this path, or <code>null</code> if the index is 
* out of range.
*
* @param index the index of the desired segment
* @return the requested segment or <code>null</code>
*/
public String segment(int index) {
    assert index >= 0 : "index may not be negative";
    if (index >= segments.length) {
        return null;
    }
    return segments[index];
}

/**
* Returns a copy of the segments that make up this path.
* @return array of string segments
*/
public String[] segments() {
    String[] result = new String[segments.length];
    System.arraycopy(segments, 0, result, 0, segments.length);
    return result;
}

/**
* Returns a copy of the segments from the requested index.
* @return array of string segments
*/
public String[] segments(int i) {
    String[] result = new String[0];
    // there is at least one segment requested
    if (i < segments.length) {
        result = new String[segments.length - i];
        System.arraycopy(segments, i, result, 0, segments.length - i);
    }
    return result;
}

/**
* Returns a path with a segment replaced.
*
* @return a new path with a segment replaced
*/
public Path replaceSegment(int index, String segment) {
    assert index >= 0 : "index may not be negative";
    assert segment != null : "segment may not be null";
    if (index >= segments.length) {
        return this;
    }
    String[] newSegments = new String[segments.length];
    System.arraycopy(segments, 0, newSegments, 0, segments.length);
    newSegments[index] = segment;
    return new Path(newSegments, separators);
}

/**
* Computes the length of this path in characters and returns it. This is faster
* than creating a String for the segment and calling length() on it, because
* this method doesn't force string creation.
*
* @return the length of this file path
*/
public int length() {
    // One character for each segment plus its following slash, minus one when there is no trailing
    // slash: "/a/bc" is 1 + 2 + 3 - 1 = 5. The root gives 1, because it is not a file path. A path
    // without segments is its separators alone, so "" gives 0.
    if (segments.length == 0) {
        return computeLength();
    }
    int length = isAbsolute() ? 1 : 0;
    for (int i = 0; i < segments.length; i++) {
        length += segments[i].length() + 1;
    }
    if (isPathToFile()) {
        length--;
    }
    return length;
}

/**
* Returns the canonical portable string representation of the path.
* Like {@link #toString(String, boolean)}
*/
public String toString() {
    /* see how much room to reserve for the result */
    int resultSize = computeLength();
    // An empty relative path prints as "" and not as "/".
    if (resultSize == 0) {
        return EMPTY_STRING;
    }
    char[] result = new char[resultSize];
    int offset = 0;
    /* copy in leading '/' */
    if ((separators & HAS_LEADING) != 0) {
        result[offset++] = SEPARATOR;
    }
    /* append segments */
    int length = segments.length;
    for (int i = 0; i < length; i++) {
        int size = segments[i].length();
        // Segments are copied straight into a char buffer sized by computeLength, so both methods
        // must agree on the separator layout.
        segments[i].getChars(0, size, result, offset);
        offset += size;
        if (i < length - 1) {
            result[offset++] = SEPARATOR;
        }
    }
    /* copy in trailing '/' */
    if ((separators & HAS_TRAILING) != 0) {
        result[offset++] = SEPARATOR;
    }
    return new String(result);
}

/**
* Like {@link #toString()}, with optional escaping of reserved characters
* @param escape if <tt>true</tt>, the reserved characters in the Path will be escaped
* @return the canonical escaped string representation of the path, or the canonical unescaped string
* representation of the path
*/
public String toString(boolean escape) {
    return escape ? Escaper.getInstance().escape(this.toString()) : this.toString();
}

/**
* Like {@link #toString(boolean)} but explicitly specifies the encoding and whether to escape the path or not.
* 
* @param encoding Character set encoding
* @param escape if <tt>true</tt>, the reserved characters in the Path will be escaped
* @return The path in the specified encoding
* @throws UnsupportedEncodingException
*/
public String toString(String encoding, boolean escape) throws UnsupportedEncodingException {
    assert encoding != null : "encoding may not be null";
    return Unicode.encode(this.toString(), encoding, escape);
}

public boolean equals(Object obj) {
    if (obj == null) {
        return false;
    }
    if (this == obj) {
        return true;
    }
    if (!(obj instanceof Path)) {
        return false;
    }
    Path other = (Path)obj;
    /* compare resolved state */
    if (separators != other.separators) {
        return false;
    }
    /* shortcut - compare segment counts first */
    if (segments.length != other.segments.length) {
        return false;
    }
    /* compare segments, starting with the last one */
    for (int i = segments.length; --i >= 0; ) {
        if (!segments[i].equals(other.segments[i])) {
            return false;
        }
    }
    return true;
}

public int hashCode() {
    return hashCode;
}

/*
* Sets the separators and segments from the given path string.
*/
private void initialize(String path) {
    // Paths shorter than two characters are handled apart because the first and last character
    // coincide; a lone "/" sets only HAS_LEADING, so it matches isRoot() rather than claiming a
    // trailing separator too.
    int length = path.length();
    if (length < 2) {
        if (length == 1 && path.charAt(0) == SEPARATOR) {
            /*one character long path, that character is '/' */
            separators = HAS_LEADING;
        } 
        else {
            /* the path is empty or a single non-separator character */
            separators = 0;
        }
    } 
    else {
        // For two or more characters both ends are tested on their own, so "/a/" gets HAS_LEADING
        // | HAS_TRAILING = 3 and "//" gets 3 with no segments.
        separators |= path.charAt(0) == SEPARATOR ? HAS_LEADING : 0;
        separators |= path.charAt(length - 1) == SEPARATOR ? HAS_TRAILING : 0;
    }
    segments = splitIntoSegments(path);
}

/*
* Returns the number of segments in the given path string.
*/
private int computeSegmentCount(String path) {
    int length = path.length();
    if (length == 0 || length == 1 && path.charAt(0) == SEPARATOR) {
        return 0;
    }
    int result = 1;
    int pos;
    // Counts one segment per separator that is not directly after the previous one, so runs of
    // slashes add nothing: "a//b" yields 2 and "/a/b" yields 2.
    for (int prevPos = -1; (pos = path.indexOf(SEPARATOR, prevPos + 1)) != -1; prevPos = pos) {
        if (pos != prevPos + 1 && pos != length) {
            result++;
        }
    }
    // A trailing separator was counted as starting one more segment, so it is taken back here:
    // "a/b/" counts 3 and ends as 2.
    if (path.charAt(length - 1) == SEPARATOR) {
        result--;
    }
    assert result >= 0 : "result may not be negative";
    return result;
}

/*
* Splits a path string into its constituent segments and returns them.
*/
private String[] splitIntoSegments(String path) {
    int count = computeSegmentCount(path);
    if (count == 0) {
        return NO_SEGMENTS;
    }
    String[] result = new String[count];
    int length = path.length();
    // Start and end skip one leading and one trailing separator; empty segments between doubled
    // slashes are dropped in the loop.
    int firstPos = path.charAt(0) == SEPARATOR ? 1 : 0;
    int lastPos = path.charAt(length - 1) == SEPARATOR ? length - 2 : length - 1;
    int nextPos = firstPos;
    for (int i = 0; i < count; i++) {
        int endIndex = path.indexOf(SEPARATOR, nextPos);
        if (endIndex == -1) {
            // Only the last segment has no following separator; its end is lastPos + 1, just
            // before any trailing slash.
            endIndex = lastPos + 1;
        } 
        else if (endIndex == nextPos) {
            /* empty segment */
            i--;
            nextPos++;
            continue;
        }
        result[i] = path.substring(nextPos, endIndex);
        nextPos = endIndex + 1;
    }
    return result;
}

/*
* Returns the length of the String representation of this path
*/
private int computeLength() {
    int result = 0;
    /* add the leading separator */
    if ((separators & HAS_LEADING) != 0) {
        result++;
    }
    int length = segments.length;
    if (length > 0) {
        /* add the lengths of the segments */
        for (int i = 0; i < length; i++) {
            result += segments[i].length();
        }
        /*an extra slash for every segment except the last one */
        result += length - 1;
    }
    if ((separators & HAS_TRAILING) != 0) {
        result++;
    }
    assert result >= 0 : "result may not be negative";
    return result;
}

/*
* Removes dot and parent reference segments from this path's segments.
* Leaves the segments unchanged if there was nothing to remove.
*/
private void collapseParentReferences() {
    int length = segments.length;
    // The stack can never outgrow the input because each segment pushes at most once.
    String[] stack = new String[length];
    int sp = 0;
    for (int i = 0; i < length; i++) {
        String segment = segments[i];
        if (LEVEL_UP.equals(segment)) {
            // For an absolute path a ".." above the root is dropped, so "/../a" becomes "/a"; for
            // a relative path it is kept, so "../a" stays.
            if (sp == 0) {
                /* stack is empty - if this path is relative, 
                 * keep this reference, otherwise skip it */
                if (!isAbsolute()) {
                    stack[sp++] = segment;
                }
            } 
            /* if the last ref was unresolvable, or the kept leading ".", keep this one */
            else if (LEVEL_UP.equals(stack[sp - 1]) || LEVEL_SAME.equals(stack[sp - 1])) {
                stack[sp++] = LEVEL_UP;
            } 
            else {
                sp--;
            }
        } 
        else if (!LEVEL_SAME.equals(segment) || i == 0 && !isAbsolute()) {
            stack[sp++] = segment;
        }
    }
    // An unchanged count means nothing was removed, so the original array is kept and not replaced
    // by a copy.
    if (sp == length) {
        return;
    }
    String[] newSegments = new String[sp];
    System.arraycopy(stack, 0, newSegments, 0, sp);
    segments = newSegments;
}

/*
* Returns the hash code after initialization
*/
private int computeHashCode() {
    int result = separators;
    int length = segments.length;
    for (int i = 0; i < length; i++) {
        // Combines separator flags with segment hashes in order, so "a/b" and "b/a", and "/a" and
        // "a", usually hash differently; equals compares the same fields.
        result = result * 42 + segments[i].hashCode();
    }
    return result;
}
}
