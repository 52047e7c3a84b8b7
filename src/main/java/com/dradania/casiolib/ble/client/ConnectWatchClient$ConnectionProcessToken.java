/*
 * Token that the client hands out for one step of its connection process, identified by a type and
 * an optional sub-name. The client starts it with runTask(), which marks it running and posts its
 * task to the service handler with the token passed in. releaseToken() reports the token back
 * through onConnectionProcessTokenReleased.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

public final class ConnectWatchClient$ConnectionProcessToken {
    final ConnectWatchClient client;
    final ConnectWatchClient$ConnectionProcessTokenTask mTask;
    final ConnectWatchClient$ConnectionProcessTokenType mType;
    private final String mSubName;
    /**
     * Set by runTask() and not cleared in this class; it appears as the _R suffix in toString().
     */
    boolean mRunning = false;

    ConnectWatchClient$ConnectionProcessToken(ConnectWatchClient client, ConnectWatchClient$ConnectionProcessTokenType type, String subName, ConnectWatchClient$ConnectionProcessTokenTask task) {
        this.client = client;
        this.mType = type;
        this.mSubName = subName;
        this.mTask = task;
    }

    public boolean isEquals(ConnectWatchClient$ConnectionProcessTokenType type, String subName) {
        // Types are compared by enum identity, and sub-names match only if both are null or equal.
        // So (WATCH_DATA_WRITER, null) does not match a token whose sub-name is "x".
        return this.mType == type && (this.mSubName == null ? subName == null : this.mSubName.equals(subName));
    }

    public void releaseToken() {
        this.client.onConnectionProcessTokenReleased(this);
    }

    final void runTask() {
        Log.d(Log$Tag.OTHER, "ConnectWatchClient - ConnectionProcessToken runTask() post task=" + this);
        this.mRunning = true;
        // A null task still marks the token running but posts nothing, so nothing here releases
        // it.
        if (this.mTask != null) {
            // Posting makes the task run later on the handler's thread, not inside runTask().
            this.client.mGattClientService.getServiceHandler().post(new Runnable() {
                @Override
                public void run() {
                    Log.d(Log$Tag.OTHER, "ConnectWatchClient - ConnectionProcessToken run task=" + ConnectWatchClient$ConnectionProcessToken.this);
                    mTask.run(ConnectWatchClient$ConnectionProcessToken.this);
                }
            });
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Example: WATCH_DATA_WRITER_FOR_TIDE with a null sub-name, once running, prints
        // WatchDataWriter_token_R.
        sb.append(this.mType.mTag);
        sb.append(this.mSubName == null ? "" : this.mSubName);
        sb.append("_token");
        sb.append(this.mRunning ? "_R" : "");
        return sb.toString();
    }
}
