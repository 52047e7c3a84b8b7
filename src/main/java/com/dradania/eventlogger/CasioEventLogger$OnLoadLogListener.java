/*
 * Load callback: onLoad receives the log text, onLoadError the error kind.
 */
package com.dradania.eventlogger;

public interface CasioEventLogger$OnLoadLogListener {
    void onLoad(String log);

    void onLoadError(CasioEventLogger$CasioEventLoggerError error);
}
