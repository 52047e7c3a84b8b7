/*
 * Callback that decides, for each event log, whether to include it.
 */
package com.dradania.eventlogger;

public interface CasioEventLogger$EventLogFilter {
    boolean isIncludeEventLog(CasioEventLog eventLog);
}
