/*
 * Finds files and archive entries that match a wildcard path and passes each one's content to an
 * InputStreamHandler. discoverFiles splits the path into components and matches them level by
 * level with FileUtils.list. It records plain files that match the last component, and archives
 * that match any earlier component together with the rest of the path. search then opens each
 * recorded file, or each matching entry inside a recorded archive, in discovery order, and reports
 * every failure to the handler instead of throwing.
 */
package com.lanlaria.solution.common.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileSearch {
	private static final String FILE_SEPARATOR = System.getProperty("file.separator");
	private static final List<String> ZIP_EXTENSIONS = Collections.unmodifiableList(
			Arrays.asList(".zip", ".jar", ".war", ".ear"));
	private Map<File, String> filesToSearch = new LinkedHashMap<File, String>();
	
	public FileSearch () {}

	public FileSearch(String filePattern) {
		discoverFiles(filePattern);
	}
	
	public void discoverFiles(String filePattern) {
		List<File> parents = new ArrayList<File>();
		File parent = new File(filePattern);
		
		for (; parent != null && !parent.getName().startsWith("."); parent = parent.getParentFile()) {
			parents.add(0, parent);
		}
		
		File firstPattern = parents.get(0);
		// Without a dot component, an absolute path runs up to its root, which becomes the base; a
		// relative path leaves the base null, so matching starts from the current directory.
		if (parent == null && firstPattern.isAbsolute()) {
			parent = firstPattern;
			parents.remove(0);
		}
		discoverFiles(parent, parents);
	}

	private void discoverFiles(File directory, List<File> patterns) {
		File parentPattern = patterns.remove(0);
		String pattern;
		if (directory != null) {
			pattern = directory + FILE_SEPARATOR + parentPattern.getName();
		} else {
			pattern = parentPattern.getName();
		}
		// The listing is recursive, so a component can match at any depth below the directory, not
		// only directly inside it.
		File[] files = FileUtils.list(pattern, null, true, true);
		String remainingPattern = remainingPattern(patterns);
		for (File file : files) {
			if (file.isFile() && (patterns.isEmpty() || isZip(file))) {
				filesToSearch.put(file, remainingPattern);
			}
			if (file.isDirectory() && !patterns.isEmpty()) {
				// Copied because the callee removes its first element, and each sibling directory
				// needs the full remaining list.
				discoverFiles(file, new ArrayList<File>(patterns));
			}
		}
	}
	
	private String remainingPattern(List<File> files) {
		StringBuilder buf = null;
		for (File file : files) {
			if (buf == null) {
				buf = new StringBuilder();
			} else {
				buf.append(FILE_SEPARATOR);
			}
			buf.append(file.getName());
		}
		return buf != null ? buf.toString() : null;
	}
	
	public static boolean isZip(File file) {
		String name = file.getName().toLowerCase();
		for (String ext : ZIP_EXTENSIONS) {
			if (name.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}
	
	public int fileCount() {
		return filesToSearch.size();
	}
	
	public void search(InputStreamHandler inputStreamHandler) {
		for (Map.Entry<File, String> entry : filesToSearch.entrySet()) {
			InputStream inputStream = null;
			URL url;
			try {
				url = entry.getKey().toURL();
			} catch (MalformedURLException ex) {
				// No URL could be built, so the failure is reported with a null URL and the file
				// is skipped.
				inputStreamHandler.exception(null, ex);
				continue;
			}
			if (entry.getValue() == null) {
				try {
					inputStream = new FileInputStream(entry.getKey());
					inputStreamHandler.handleInput(url, inputStream);
				} catch (Exception ex) {
					inputStreamHandler.exception(url, ex);
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (Exception ex) {
							inputStreamHandler.exception(url, ex);
						}
					}
				}
			} else {
				ZipFile zipFile = null;
				try {
					zipFile = new ZipFile(entry.getKey());
					ZipEntry[] matchingEntries = 
						FileUtils.matchingZipEntries(zipFile, entry.getValue());
					for (ZipEntry zipEntry : matchingEntries) {
						// For example jar:file:/lib/a.jar!/META-INF/x.xml.
						URL entryUrl = new URL("jar:" + url.toExternalForm() + "!/" + zipEntry.getName());
						try {
							inputStream = zipFile.getInputStream(zipEntry);
							inputStreamHandler.handleInput(entryUrl, inputStream);
						} catch (Exception ex) {
							inputStreamHandler.exception(entryUrl, ex);
						} finally {
							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (Exception ex) {
									inputStreamHandler.exception(entryUrl, ex);
								}
							}
						}
					}
				} catch (Exception ex) {
					inputStreamHandler.exception(url, ex);
				} finally {
					if (zipFile != null) {
						try {
							zipFile.close();
						} catch (Exception ex) {
							inputStreamHandler.exception(url, ex);
						}
					}
				}
			}
		}
	}
}
