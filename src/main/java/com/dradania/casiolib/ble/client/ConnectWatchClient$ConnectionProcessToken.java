package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

/**
 * One step in the client's sequence of connection processes, identified by its type plus an
 * optional sub-name.
 */
public final class ConnectWatchClient$ConnectionProcessToken {
    final ConnectWatchClient this$0;
    final ConnectWatchClient$ConnectionProcessTokenTask mTask;
    final ConnectWatchClient$ConnectionProcessTokenType mType;
    private final String mSubName;
    boolean mRunning = false;

    ConnectWatchClient$ConnectionProcessToken(ConnectWatchClient connectWatchClient, ConnectWatchClient$ConnectionProcessTokenType connectWatchClient$ConnectionProcessTokenType, String subName, ConnectWatchClient$ConnectionProcessTokenTask connectWatchClient$ConnectionProcessTokenTask) {
        this.this$0 = connectWatchClient;
        this.mType = connectWatchClient$ConnectionProcessTokenType;
        this.mSubName = subName;
        this.mTask = connectWatchClient$ConnectionProcessTokenTask;
    }

    public boolean isEquals(ConnectWatchClient$ConnectionProcessTokenType connectWatchClient$ConnectionProcessTokenType, String subName) {
        String ownSubName;
        // A null sub-name matches only another null sub-name.
        return this.mType == connectWatchClient$ConnectionProcessTokenType && ((ownSubName = this.mSubName) == null ? subName == null : ownSubName.equals(subName));
    }

    public void releaseToken() {
        this.this$0.onConnectionProcessTokenReleased(this);
    }

    final void runTask() {
        Log.d(Log$Tag.OTHER, "ConnectWatchClient - ConnectionProcessToken runTask() post task=" + this);
        // mRunning is set even when there is no task, so a token without a task still prints "_R".
        this.mRunning = true;
        ConnectWatchClient$ConnectionProcessTokenTask connectWatchClient$ConnectionProcessTokenTask = this.mTask;
        if (connectWatchClient$ConnectionProcessTokenTask != null) {
            this.this$0.mGattClientService.getServiceHandler().post(new ConnectWatchClient$ConnectionProcessToken$1(this));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        sb2.append(this.mType.mTag);
        sb2.append(this.mSubName == null ? "" : this.mSubName);
        sb2.append("_token");
        sb.append(sb2.toString());
        sb.append(this.mRunning ? "_R" : "");
        return sb.toString();
    }
}
