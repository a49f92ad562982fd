/*
 * Prints the entries of a zip archive as a two-column listing: each entry name, padded with spaces
 * to a shared width, then its modification time. The constructor opens the archive and reads every
 * entry into a list while tracking the longest name, so list knows the padding width before it
 * prints anything.
 */
package com.lanlaria.solution.common.testing;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ListZip {

    /**
     * Times are formatted in the JVM's default time zone.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private ZipFile zipFile;
    private List<ZipEntry> entries = new ArrayList<ZipEntry>();
    /**
     * Starts at 20, so the name column is never narrower than 21 characters even when every name
     * is short.
     */
    private int maxNameLength = 20;

    
    public ListZip(String fileName) throws IOException {
        zipFile = new ZipFile(fileName);
        
        scanEntries();
    }

    
    private void scanEntries() {
        Enumeration<? extends ZipEntry> entriesEnum = zipFile.entries();
        while (entriesEnum.hasMoreElements()) {
            ZipEntry entry = entriesEnum.nextElement();
            entries.add(entry);
            maxNameLength = Math.max(maxNameLength, entry.getName().length());
        }
    }


    public void list(PrintWriter pw) {

        // The extra space keeps at least one blank between the longest name and its date; e.g.
        // with a 30-character longest name, a 10-character name gets 21 spaces.
        char[] chars = new char[maxNameLength + 1];
        Arrays.fill(chars, ' ');
        String namePadding = new String(chars);
        
        Iterator<ZipEntry> entriesIter = entries.iterator(); 
        while (entriesIter.hasNext()) {
            ZipEntry entry = entriesIter.next();
            pw.println(
                entry.getName()
                + namePadding.substring(entry.getName().length())
                + dateFormat.format(new Date(entry.getTime()))); 
        }
    }
    
    
    public static void main(String[] args) throws Exception {

        if (args.length < 1) {
            System.err.println("Usage: java " + ListZip.class.getName() + " filename.zip");
            System.exit(1);
        }
        
        String fileName = args[0];
        PrintWriter pw = new PrintWriter(System.out);
        try {
            new ListZip(fileName).list(pw);
        } finally {
            // The writer does not flush automatically, so output reaches standard out only here,
            // even when listing throws.
            pw.flush();
        }
    }
}
