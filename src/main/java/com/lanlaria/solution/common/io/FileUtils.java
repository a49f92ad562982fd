package com.lanlaria.solution.common.io;

import axiom.safe.utils.Logger;

import com.lanlaria.solution.common.Wildcards;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {
	static int testBufLen2 = -1;

	private FileUtils() {
		assert false : "Should never be called";
	}

	public static String read(File file, String encoding) throws IOException {
		InputStream is = null;

		try {
			is = new FileInputStream(file);
			Reader reader = new InputStreamReader(is, encoding);

			return readerContent(reader);
		} finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (Exception ex) {
					Logger.log(ex);
				}
			}
		}
	}
	
	public static String readerContent(Reader reader) throws IOException {
		char[] chars = new char[4096];
		StringBuilder buf = new StringBuilder(chars.length);
		
		int read;
		while((read = reader.read(chars)) >= 0) {
			buf.append(chars, 0, read);
		}
		
		return buf.toString();
	}

	public static void deleteDirectoryRecursive(File dir) throws IOException {
		if (!dir.exists()) {
			return; //nothing to delete
		}
		if (!dir.isDirectory()) {
			throw new FileNotFoundException(dir.getAbsolutePath() + " is not a directory");
		}
		File[] files = dir.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				deleteDirectoryRecursive(file);
			} else {
				if (!file.delete()) {
					throw new IOException("Failed to delete file: " + file.getAbsolutePath());
				}
			}
		}
		if (!dir.delete()) {
			throw new IOException("Failed to delete directory: " + dir.getAbsolutePath());
		}
	}
	
    public static File[] list(String pattern) {
    	return list(pattern, null, false, false);
    }

	/**
	 * Emulates part of File.list returning all files matching a particular
	 * name pattern.
	 * <p>
	 * The directory part of the path may not contain wildcards.  The file
	 * part of the path may contain two wildcards:
	 * <ul>
	 * <li>?: matches a single character</li>
	 * <li>*: matches any number of characters (0 or more)</li>
	 * </ul>
	 * </p>
	 * <p>
	 * The order of the values returned by File.list is undefined whereas
	 * this method sorts them using a supplied comparator.  This method
	 * also extends File.list's behaviour to list directories - it is not
	 * possible with File.list to search for all files OR all directories
	 * matching a particular pattern.
	 * </p>
	 * 
	 * @param pattern the "filename" to search for
	 * @param comparator used to sort the list of files
	 * @param includeDirectories true to include directories, false to 
	 * return only files
	 * @return the matching files - could be an empty array.  Possibly not 
	 * returning null is useful when using with the for-each iterator. 
	 */
    public static File[] list(String pattern, 
    		Comparator<File> comparator, 
			boolean includeDirectories,
    		boolean recursive) {
		File patternFile = new File(pattern);
		File directory = patternFile.getParentFile();
		if (directory == null) {
			directory = new File(".");
		}
		if (directory.getPath().indexOf('?') >= 0) {
			throw new IllegalArgumentException("Wildcards not supported in directory name: " + pattern);
		}
		if (directory.getPath().indexOf('*') >= 0) {
			throw new IllegalArgumentException("Wildcards not supported in directory name: " + pattern);
		}
		
		String filenamePattern = patternFile.getName();
		FilenameFilter filter = new FilenameMatch(filenamePattern);
		
		List<File> files = new ArrayList<File>();
		list(directory, comparator, 
				filter, includeDirectories, recursive,
				files);
		File[] result = new File[files.size()];
		files.toArray(result);
		if (comparator != null) {
			Arrays.sort(result, comparator);
		}
		
		return result;
    }
    
    private static void list(File directory, 
			Comparator<File> comparator, 
			FilenameFilter filter,
			boolean includeDirectories,
    		boolean recursive,
			List<File> files) {
		File[] matches = directory.listFiles(filter);
		if (matches == null) {
			matches = new File[0];
		}
		for (int i = 0; i < matches.length; i++) {
			if (includeDirectories || matches[i].isFile()) {
				files.add(matches[i]);
			}
		}
		// Every subdirectory is searched, whether or not its own name matches the pattern
		File[] subdirectories = recursive ? directory.listFiles(File::isDirectory) : null;
		for (int i = 0; subdirectories != null && i < subdirectories.length; i++) {
			list(subdirectories[i], comparator, 
					filter, includeDirectories,
					recursive, files);
		}
    }
    
	public static ZipEntry[] matchingZipEntries(ZipFile zipFile, String pattern) {
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		List<ZipEntry> matchingEntries = new ArrayList<ZipEntry>();

		while (entries.hasMoreElements()) {
			ZipEntry zipEntry = entries.nextElement();
			if (Wildcards.match(pattern, zipEntry.getName())) {
				matchingEntries.add(zipEntry);
			}
		}
		return matchingEntries.toArray(new ZipEntry[matchingEntries.size()]);
	}

	/**
	 * Tests two files for equality.  Files equal if both exist and have same length and same content,
	 * or aren't present.
	 * @param encoding the encoding used to convert the file content to chars
	 * @return true if both of the above, false otherwise
	 */
	public static boolean compare(String filename1, String filename2, String encoding) 
	throws IOException {
		boolean result = true;
		File file1 = new File(filename1);
		File file2 = new File(filename2);
		boolean exists1 = file1.exists();
		boolean exists2 = file2.exists();
		if (exists1 != exists2) { //one exists whilst other doesnt => mismatch
			return false;
		}
		if (!exists1) { //doesnt exist, ergo equal
			return true;
		}
		long len1 = file1.length();
		long len2 = file2.length();
		if (len1 != len2) { //lengths differ => mismatch
			return false;
		}
		Reader reader1 = null;
		Reader reader2 = null;
		try {
			//bufLen 4K
			reader1 = new InputStreamReader(new FileInputStream(filename1), encoding);
			reader2 = new InputStreamReader(new FileInputStream(filename2), encoding);
			char[] chars1 = new char[4096];
			char[] chars2 = new char[testBufLen2 > 0 ? testBufLen2 : chars1.length];
			char[] comp1 = new char[chars1.length];
			char[] comp2 = new char[comp1.length];
			int offset1 = 0;
			int offset2 = 0;
			int read1 = reader1.read(chars1);
			int read2 = reader2.read(chars2);
			while (read1 >= 0 || read2 >= 0) {
				if (read1 >= 0) {
					offset1 += read1;
				}
				if (read2 >= 0) {
					offset2 += read2;
				}
				int range = Math.min(offset1, offset2);
				//Following accounts for differing buffer lengths, and checks for equality over common range
				Arrays.fill(comp1, '\u0000');
				System.arraycopy(chars1, 0, comp1, 0, range);
				Arrays.fill(comp2, '\u0000');
				System.arraycopy(chars2, 0, comp2, 0, range);
				if (!Arrays.equals(comp1, comp2)) {
					return false;
				}
				System.arraycopy(chars1, range, chars1, 0, chars1.length - range);
				offset1 -= range;
				System.arraycopy(chars2, range, chars2, 0, chars2.length - range);
				offset2 -= range;
				if (read1 >= 0) {
					read1 = reader1.read(chars1, offset1, chars1.length - offset1);
				}
				if (read2 >= 0) {
					read2 = reader2.read(chars2, offset2, chars2.length - offset2);
				}
			}
		} finally {
			if (reader1 != null) {
				try {
					reader1.close();
				} catch (Exception ex) {
					Logger.log(ex);
				}
			}
			if (reader2 != null) {
				try {
					reader2.close();
				} catch (Exception ex) {
					Logger.log(ex);
				}
			}
		}
		return result;
	}

	private static class FilenameMatch implements FilenameFilter {
		private String pattern;
		
		private FilenameMatch(String pattern) {
			this.pattern = pattern;
		}

		public boolean accept(File dir, String name) {
			return Wildcards.match(pattern, name);
		}
	}
	
	/**
	 * Convenience class to help with supporting both ascending and descending sorts
	 */
    public static abstract class FileComparator implements Comparator<File> {
    	private boolean descending = false;
    	
    	public boolean isDescending() {
			return descending;
		}

		public void setDescending(boolean descending) {
			this.descending = descending;
		}
		
		int compareLongs(long val1, long val2) {
			int diff;
			if (val1 < val2) {
				diff = -1;
			} else if (val1 == val2) {
				diff = 0;
			} else {
				diff = 1;
			}
			
			return diff * (isDescending() ? -1 : 1);
		}
    }
    
    /**
	 * Sorts Java File objects by their filename as reported by <code>File.compareTo</code>
     */
    public static class FilenameComparator extends FileComparator {
		public int compare(File object1, File object2) {
			return object1.compareTo(object2) * (isDescending() ? -1 : 1);
		}
    }
    
    /**
	 * Sorts Java File objects by their last modified date as reported by <code>File.lastModified()</code>
     */
    public static class LastModifiedComparator extends FileComparator {
		public int compare(File object1, File object2) {
			long lastModified1 = object1.lastModified();
			long lastModified2 = object2.lastModified();

			return compareLongs(lastModified1, lastModified2);
		}
    }

    /**
	 * Sorts Java File objects by their size as reported by <code>File.length()</code>
     */
    public static class SizeComparator extends FileComparator {
		public int compare(File object1, File object2) {
			long size1 = object1.length();
			long size2 = object2.length();
			
			return compareLongs(size1, size2);
		}
    }
}
