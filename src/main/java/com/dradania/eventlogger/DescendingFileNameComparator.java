/*
 * Sorts files by name in reverse order, so "b.log" precedes "a.log".
 */
package com.dradania.eventlogger;

import java.io.File;
import java.util.Comparator;

class DescendingFileNameComparator implements Comparator<File> {

    @Override
    public int compare(File file, File file2) {
        // Swapped arguments reverse String.compareTo, which is case-sensitive.
        return file2.getName().compareTo(file.getName());
    }
}
