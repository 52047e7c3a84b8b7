/*
 * Add callback: onAdd receives the added log, onAddError the error kind.
 */
package com.dradania.eventlogger;

public interface CasioEventLogger$OnAddEventLogListener {
    void onAdd(CasioEventLog eventLog);

    void onAddError(CasioEventLogger$CasioEventLoggerError error);
}
