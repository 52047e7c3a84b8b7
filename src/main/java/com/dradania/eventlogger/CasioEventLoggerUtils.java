/*
 * Holds one static helper that strips tab, carriage return and line feed characters from text.
 */
package com.dradania.eventlogger;

class CasioEventLoggerUtils {

    /**
     * Removes tabs, carriage returns and line feeds, so that an entry stays on one line of the
     * log file.
     */
    static String cutTabCr(String text) {
        return text.replace("\t", "").replace("\r", "").replace("\n", "");
    }
}
