/*
 * Returns the text of tag library descriptors as one string, read either from a single .tld file
 * or from the .tld entries inside a jar or zip archive. readTLD picks the reader by the path's
 * extension and turns any thrown exception into an ERROR markup string, so callers get a string
 * back rather than an exception. main prints that string for the path given as the first argument.
 */
package com.Lanvadex.Taglib;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TLDReader {

	public TLDReader() {
	}

	public static void main(String argv[]) {

		TLDReader aReader = new TLDReader();
		String data = aReader.readTLD(argv[0]);

		System.out.println(data);
		System.exit(0);
	}

	public String readTLD(String filePath) {

		String tldData = "";

		if (filePath == null) {
			return "";
		}

		// The extension is taken from the last dot, so "lib/tags.jar" gives "jar". The match is
		// case sensitive, and a path with any other extension or with no dot returns an empty
		// string.
		int extIndex = filePath.lastIndexOf(".");

		if (extIndex == -1) {
			return "";
		}

		String ext = filePath.substring(extIndex + 1);

		try {
			if (ext.equals("tld")) {
				tldData = readTLDFile(filePath);
			} else if (ext.equals("jar") || ext.equals("zip")) {
				tldData = readTLDFromJar(filePath);
			}
		} catch (Exception e) {
			tldData = "<ERROR";
			tldData += " Description=" + '"';
			String eMessage = e.getMessage() != null ? e.getMessage() : e.toString();
			// Double quotes become single quotes so the message cannot end the quoted Description
			// value early.
			eMessage = eMessage.replace('"', '\'');
			tldData += eMessage;
			tldData += '"';
			tldData += " Source=\"\"";
			tldData += " Identification=\"\"";
			tldData += " HelpFile=\"\"";
			tldData += " HelpContext=\"\"";
			tldData += "></ERROR>";
			tldData += "</ERRORS>";
		}

		return tldData;
	}

	public String readTLDFile(String filePath) throws Exception {

		BufferedReader fs = null;
		String fileData = "";

		try {
			fs = new BufferedReader(new FileReader(filePath));
			if (fs != null) {
				for (String aLine = fs.readLine(); aLine != null; aLine = fs
						.readLine()) {
					// Lines are joined with no separator, so the line breaks in the file are lost.
					fileData += aLine;
				}
				fs.close();
				return fileData;
			} else {
				return "";
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (fs != null)
				fs.close();
		}

	}

	public String readTLDFromJar(String filePath) throws Exception {

		BufferedReader fs;
		ZipFile zip = null;
		String fileData = "";

		try {
			zip = new ZipFile(filePath);

			if (zip != null) {

				Enumeration e = zip.entries();
				while (e.hasMoreElements()) {

					ZipEntry ze = (ZipEntry) e.nextElement();
					// Any entry whose name contains ".tld" anywhere, not only at the end, is read.
					// Entries are read in the archive's entry order.
					String fileName = ze.getName();

					// concatenate the lines of every .tld entry in the archive
					if (fileName.indexOf(".tld") != -1) {

						fs = new BufferedReader(new InputStreamReader(
								zip.getInputStream(ze)));
						if (fs != null) {
							for (String aLine = fs.readLine(); aLine != null; aLine = fs
									.readLine()) {
								fileData += aLine;
							}
							fs.close();
						}
					}
				}
			}

			zip.close();

		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// Closing the archive also closes the entry streams still open after a read error.
			if (zip != null)
				zip.close();
		}

		return fileData;
	}
}
