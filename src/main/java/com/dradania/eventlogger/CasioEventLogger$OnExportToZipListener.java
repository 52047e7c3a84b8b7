/*
 * Export callback: onFinish receives the zip file, onExportError the error kind.
 */
package com.dradania.eventlogger;

import java.io.File;

public interface CasioEventLogger$OnExportToZipListener {
    void onExportError(CasioEventLogger$CasioEventLoggerError error);

    void onFinish(File zipFile);
}
