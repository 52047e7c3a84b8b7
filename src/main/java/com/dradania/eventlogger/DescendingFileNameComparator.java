package com.dradania.eventlogger;

import java.io.File;
import java.util.Comparator;

class DescendingFileNameComparator implements Comparator {
    final CasioEventLogger eventLogger;

    DescendingFileNameComparator(CasioEventLogger logger) {
        this.eventLogger = logger;
    }

    public int compare(File file, File file2) {
        // Arguments are swapped so names sort in descending order: "b.log" before "a.log".
        return file2.getName().compareTo(file.getName());
    }

    @Override
    public int compare(Object first, Object second) {
        return compare((File) first, (File) second);
    }
}
