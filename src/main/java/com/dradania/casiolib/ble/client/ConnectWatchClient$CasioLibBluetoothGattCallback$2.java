/*
 * Runnable that waits for bonding once the GATT link is up and then starts service discovery. It
 * loops while isConnectedOnFW() holds, the state is CONNECTING, and the bonding future it picked
 * up is not cancelled. On each pass it reads the bond state. While pairing is required and the
 * device is unbonded, it sleeps and retries, showing and then extending an overlay. After that
 * wait it either fails the connection, requests a bond through createBond, or calls
 * discoverServices() and stops. Every exit from the loop closes the overlay.
 */
package com.dradania.casiolib.ble.client;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.concurrent.Future;

class ConnectWatchClient$CasioLibBluetoothGattCallback$2 implements Runnable {
    /**
     * Counts waiting passes that saw BOND_NONE. Reaching WAIT_BOND_NONE_COUNT ends the wait, and
     * the count is reset to 0 before a createBond call.
     */
    private int mBondNoneCount;
    /**
     * The bonding future is taken from the callback on the first pass; once it is cancelled, the
     * loop stops.
     */
    private Future mFuture;
    /**
     * Counts waiting passes. The overlay is shown when this count equals OVERLAY_WAITE_COUNT, and
     * its close time is extended on every later pass.
     */
    private int mWaitCount;
    final BluetoothGatt bluetoothGatt;
    final CasioLibUtil$DeviceType deviceType;
    final boolean usePairing;
    final ConnectWatchClient$CasioLibBluetoothGattCallback callback;

    ConnectWatchClient$CasioLibBluetoothGattCallback$2(ConnectWatchClient$CasioLibBluetoothGattCallback callback, boolean usePairing, CasioLibUtil$DeviceType deviceType, BluetoothGatt bluetoothGatt) {
        this.callback = callback;
        this.usePairing = usePairing;
        this.deviceType = deviceType;
        this.bluetoothGatt = bluetoothGatt;
        this.mFuture = null;
        this.mWaitCount = 0;
        this.mBondNoneCount = 0;
    }

    private boolean isEnable() {
        // True only while connected on FW and in the CONNECTING state. A future not yet taken
        // (null) does not stop the loop; a cancelled one does.
        if (this.callback.connectWatchClient.isConnectedOnFW() && this.callback.connectWatchClient.mConnectionState == ConnectWatchClient$ConnectionState.CONNECTING) {
            Future future = this.mFuture;
            return future == null || !future.isCancelled();
        }
        return false;
    }

    @Override
    @SuppressLint({"NewApi"})
    public void run() {
        // -1 means no bond state has been recorded yet, so the first pass stores the state it
        // sees.
        this.callback.mConnectBondState = -1;
        while (isEnable()) {
            if (this.mFuture == null) {
                this.mFuture = this.callback.mWaitBondingFuture;
            }
            int bondState = this.callback.connectWatchClient.mDevice.getBondState();
            Log.d(Log$Tag.BLUETOOTH, "device bond state = " + bondState);
            if (this.callback.mConnectBondState == -1) {
                this.callback.mConnectBondState = bondState;
            }
            // A device that keeps reporting BOND_NONE waits WAIT_BOND_NONE_COUNT passes and then
            // falls through. One that stays in BOND_BONDING never raises that count, so it waits
            // until isEnable() turns false.
            if (this.usePairing && bondState != BluetoothDevice.BOND_BONDED && this.mBondNoneCount < ConnectWatchClient.WAIT_BOND_NONE_COUNT) {
                Log.d(Log$Tag.BLUETOOTH, "wait for bonding...");
                int waitCount = this.mWaitCount;
                if (waitCount == ConnectWatchClient.OVERLAY_WAITE_COUNT) {
                    this.callback.connectWatchClient.mGattClientService.showOverlay();
                } else if (waitCount > ConnectWatchClient.OVERLAY_WAITE_COUNT) {
                    this.callback.connectWatchClient.mGattClientService.updateOverlayCloseTime();
                }
                this.mWaitCount++;
                if (bondState == BluetoothDevice.BOND_NONE) {
                    this.mBondNoneCount++;
                }
                SystemClock.sleep(ConnectWatchClient.WAIT_BONDING_INTERVAl);
                continue;
            }
            // BOND_NONE reaches this point only after the wait has run out. BOND_BONDING,
            // BOND_BONDED, or usePairing false go straight to discovery.
            if (this.usePairing && bondState == BluetoothDevice.BOND_NONE) {
                // Without the create-bond API, a null device type or one without app control fails
                // the connection; a type with app control goes on to discovery.
                if (!CasioLibUtil.isEnableCallCreateBondApi()) {
                    if (this.deviceType == null || !this.deviceType.isEnableAppControl()) {
                        this.callback.failToConnect(true);
                        break;
                    }
                } else if (this.callback.connectWatchClient.mConnectType == ConnectWatchClient$ConnectType.NORMAL && CasioLibUtil.isCallPairingOnConnect(this.callback.connectWatchClient.mGattClientService)) {
                    // Resetting the count gives the new bond request a fresh BOND_NONE waiting
                    // period on the following passes.
                    this.mBondNoneCount = 0;
                    this.callback.connectWatchClient.mGattClientService.closeOverlay();
                    Log.d(Log$Tag.BLUETOOTH, "waiting before create bond...");
                    // Waits 3000 ms less than the configured pairing time: 5000 ms configured
                    // gives a 2000 ms sleep, and 3000 ms or less gives no sleep.
                    long waitTimeForPairing = CasioLibUtil.getWaitTimeForPairing(this.callback.connectWatchClient.mGattClientService) - 3000L;
                    if (waitTimeForPairing > 0) {
                        SystemClock.sleep(waitTimeForPairing);
                    }
                    // The conditions are rechecked after the sleep, because the state or the link
                    // may have changed meanwhile.
                    if (isEnable()) {
                        Log.d(Log$Tag.BLUETOOTH, "create bond from API");
                        this.callback.connectWatchClient.mDevice.createBond();
                        continue;
                    }
                    break;
                }
            }
            // The flag is set before discoverServices() is called. That call's result is only
            // logged, so a refused call is not retried here.
            this.callback.mIsServiceDiscovering = true;
            boolean discoverServices = this.bluetoothGatt.discoverServices();
            Log.d(Log$Tag.BLUETOOTH, "called discoverServices() ret=" + discoverServices);
            break;
        }
        // Reached after every exit from the loop, including a failed connect, so an overlay shown
        // during the wait does not stay up.
        this.callback.connectWatchClient.mGattClientService.closeOverlay();
    }
}
