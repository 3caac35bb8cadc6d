/*
 * Joins path names with forward slashes, copies streams through buffers, copies or deletes
 * directory trees, and unpacks a zip stream into a directory while refusing entries that resolve
 * outside it. copyTo moves the bytes for both copyAllTo and extractFile, and safeClose closes
 * without raising. When any step fails, each tree writer deletes its whole target directory and
 * rethrows as IOException. A failed call therefore leaves no partial output, and nothing that was
 * in the target before.
 */
package com.adobe.csi.internal.extensions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IOUtilities {

	/**
	 * Joins the names with "/", then turns backslashes into "/" and collapses runs of slashes. For
	 * example, ("C:\dir", "/cache/Install") becomes "C:\dir//cache/Install" and then
	 * "C:/dir/cache/Install". An empty last name leaves a trailing slash, so ("a", "") gives "a/".
	 * No names give "".
	 */
	public static String concatFileName(String... names) {
		StringBuilder concatedName = new StringBuilder();

		for (String name : names) {
			concatedName.append(name);
			concatedName.append("/");
		}

		if (concatedName.length() > 0)
			concatedName.deleteCharAt(concatedName.length() - 1);

		String replacedName = concatedName.toString();
		replacedName = replacedName.replaceAll("\\\\","/");
		replacedName = replacedName.replaceAll("/+", "/");
		return replacedName;
	}

	public static void copyAllTo(File fromDirectory, File toDirectory)
			throws IOException {
		if (!fromDirectory.isDirectory()) {
			throw new IOException("FromDirecotry '" + fromDirectory
					+ "' is not an existing directory");
		}
		// Missing target directories are created along with their parents. An existing plain file
		// at that path makes mkdirs fail, and the copy aborts.
		if (!toDirectory.isDirectory()) {
			if (!toDirectory.mkdirs())
				throw new IOException("ToDirectory '" + toDirectory
						+ "' couldn't be created");
		}
		try {
			// Subdirectories are copied depth first. A failure inside one deletes that
			// subdirectory's target and rethrows, and this level then deletes its own target as
			// well.
			for (File fromFile : fromDirectory.listFiles()) {
				if (fromFile.isDirectory()) {
					copyAllTo(fromFile, new File(toDirectory, fromFile.getName()));
				} else {
					InputStream fromIn = new FileInputStream(fromFile);
					try {
						copyTo(fromIn, true,
								new FileOutputStream(new File(toDirectory, fromFile
										.getName())), true);
					} finally {
						safeClose(fromIn);
					}
				}
			}
		} catch (Exception e) {
			try {
				deleteFile(toDirectory);
			} catch (Exception e1) {
				// we don't throw an exception if the cleanUp failed, but we
				// could log it
			}
			// Non-IO failures are rethrown as an IOException that carries only the message. One
			// example is the NullPointerException that a null result from listFiles would cause.
			if (!IOException.class.isAssignableFrom(e.getClass())) {
				throw new IOException(e.getMessage());
			} else {
				throw (IOException) e;
			}
		}
	}

	/**
	 * Copies in 2048-byte chunks until end of stream, and closing a wrapper closes the stream it
	 * wraps. Passing closeInput false lets the caller keep reading, as extractFile does to reach
	 * the next zip entry.
	 */
	public static void copyTo(InputStream in, boolean closeInput,
			OutputStream out, boolean closeOutput) throws IOException {
		BufferedInputStream bufIn = null;
		BufferedOutputStream bufOut = null;

		try {
			bufIn = new BufferedInputStream(in);
			bufOut = new BufferedOutputStream(out);

			int read = 0;
			byte[] buffer = new byte[2048];
			while ((read = bufIn.read(buffer)) > 0) {
				bufOut.write(buffer, 0, read);
			}
		} finally {
			if (closeInput) {
				safeClose(bufIn);
			}
			if (closeOutput) {
				safeClose(bufOut);
			}
		}
	}

	/**
	 * Returns a path without creating the file. A regular file already at that path is deleted,
	 * the path is scheduled for deletion at JVM exit, and its parent directories are created.
	 */
	public static File createTempFile(String parent, String subPart) {
		File tempFile = new File(parent, subPart);
		if (tempFile.isFile()) {
			tempFile.delete();
		}
		tempFile.deleteOnExit();
		tempFile.getParentFile().mkdirs();
		return tempFile;
	}

	/**
	 * Deletes children before their directory, because File.delete fails on a non-empty directory.
	 * Failed deletions are ignored, and null does nothing.
	 */
	public static void deleteFile(final File file) {
		if (file != null) {
			if (file.isDirectory()) {
				for (File childFile : file.listFiles()) {
					deleteFile(childFile);
				}
			}
			file.delete();
		}
	}

	public static void deleteFile(final String file) {
		if (file != null) {
			deleteFile(new File(file));
		}
	}

	/**
	 * Returns the written file paths in entry order, each built as extractionDir + "/" + entry
	 * name. Directory entries are created but not listed, and the zip stream is closed on both
	 * success and failure.
	 */
	public static List<String> extractFile(ZipInputStream file, String extractionDir) throws IOException {
		List<String> extractedFiles = new LinkedList<String>();
		try {
			ZipEntry zipEntry = null;
			while ((zipEntry = file.getNextEntry()) != null) {
				File actualFile = new File(extractionDir + "/" + zipEntry.getName());
				// Checked before anything is created, so an entry such as "../x" throws before any
				// file or directory appears outside extractionDir.
				ensureInsideDirectory(extractionDir, actualFile, zipEntry.getName());
				if (zipEntry.isDirectory()) {
					actualFile.mkdirs();
					continue;
				}
				actualFile.getParentFile().mkdirs();
				String filePath = extractionDir + "/" + zipEntry.getName();
				OutputStream os = new FileOutputStream(filePath);
				// The zip stream stays open so the loop can read the next entry; only this entry's
				// output file is closed.
				copyTo(file, false, os, true);
				extractedFiles.add(filePath);
			}
		} catch (Exception e) {
			try {
				deleteFile(new File(extractionDir));
			} catch (Exception e1) {
				// we don't throw an exception if the cleanUp failed, but we
				// could log it
			}
			if (!IOException.class.isAssignableFrom(e.getClass())) {
				throw new IOException(e.getMessage());
			} else {
				throw (IOException) e;
			}
		} finally {
			safeClose(file);
		}

		return extractedFiles;
	}

	private static void ensureInsideDirectory(String baseDirectory,
			File file, String entryName) throws IOException {
		String basePath = new File(baseDirectory).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator makes the prefix test match whole segments. With base "/tmp/out",
		// the path "/tmp/out/f" passes and "/tmp/outside/f" fails.
		String basePrefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
			throw new IOException("Zip entry '" + entryName
					+ "' is outside of the extraction directory");
		}
	}

	/**
	 * Both paths are made canonical before the base is stripped. For example, parent "/a" and
	 * child "/a/b/c" give "./b/c", and a child equal to the parent gives "./".
	 */
	public static String getRelativePath(String parentDirectory,
			String childDirectory) throws IOException {
		String relativePath = null;
		try {
			String canonicalBase = new File(parentDirectory).getCanonicalPath();
			String canonicalChild = new File(childDirectory)
					.getCanonicalPath();

			// Quoted so that characters in the path are not read as regex syntax; the base only
			// matches whole path segments, so "/a" is not taken off "/ab".
			String quoted = Pattern.quote(canonicalBase);
			relativePath = canonicalChild.replaceAll("^" + quoted + "(?=" + Pattern.quote(File.separator) + "|$)", "");
			if (!relativePath.startsWith(File.separator)) {
				relativePath = File.separator + relativePath;
			}

			relativePath = "." + relativePath;
		} catch (Exception e) {
			throw new IOException("Error while retrieving relative path '"
					+ parentDirectory + "' and '" + childDirectory + "': "
					+ e.getMessage());
		}
		return relativePath;
	}

	public static void safeClose(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// we don't want exceptions on closing, just ignore them
			}
		}
	}

}
