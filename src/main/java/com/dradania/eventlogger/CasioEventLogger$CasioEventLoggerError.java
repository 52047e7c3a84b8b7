/*
 * Error kinds reported to the logger's add, load and export callbacks.
 */
package com.dradania.eventlogger;

public enum CasioEventLogger$CasioEventLoggerError {
        Generic,
        NoLogs
}
