/*
 * Each Android lifecycle callback and each public AutoTest_ method here passes its arguments
 * unchanged to a private native counterpart bound to managed code, and returns that counterpart's
 * result. When the class loads, the static block registers the bindings under the managed type
 * name; the constructor then attaches the managed object. Both steps must happen before any native
 * method can be reached. The AutoTest_ methods take event names, serial numbers, adjustment
 * results or integers and return the managed string as is. The reference list keeps Java objects
 * alive on behalf of the runtime through the IGCUserPeer contract.
 */
package com.dradania.edificeconnected;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import md51558244f76c53b6aeda52c8a337f2c37.FormsAppCompatActivity;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

// Java peer of the managed MainActivity; all work is forwarded to the Mono runtime.
public class MainActivity extends FormsAppCompatActivity implements IGCUserPeer {
    /**
     * This is a newline-separated table in which each entry reads native name, JNI signature and
     * handler lookup. The __export__ entries are the AutoTest_ methods, which override nothing in
     * the Java superclass.
     */
    public static final String __md_methods;
    /**
     * This list is created lazily on the first added reference, so an instance the runtime never
     * hands references to allocates no list.
     */
    private ArrayList refList;

    static {
        // Native method bindings registered with the Mono runtime
        __md_methods = "n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\nn_onNewIntent:(Landroid/content/Intent;)V:GetOnNewIntent_Landroid_content_Intent_Handler\nn_onDestroy:()V:GetOnDestroyHandler\nn_onStart:()V:GetOnStartHandler\nn_onResume:()V:GetOnResumeHandler\nn_onRequestPermissionsResult:(I[Ljava/lang/String;[I)V:GetOnRequestPermissionsResult_IarrayLjava_lang_String_arrayIHandler\nn_onActivityResult:(IILandroid/content/Intent;)V:GetOnActivityResult_IILandroid_content_Intent_Handler\nn_AutoTest_RunningMode:(Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_SetRunningMode:(Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_ResetRunningMode:(Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_RegisteredWatch:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_OnNewWatchFound:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_OnNewWatchNotFound:(Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_ConnectNewWatch:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_ConnectNewWatchFailed:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_ConnectNewWatchFailedButRegistered:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_ConnectingWatch:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_ConnectedWatch:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_ConnectedWatchFailed:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_ConnectedWatchFailedAndUnregistered:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_DisconnectWatch:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_ManualSynchroTime:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_AutoSynchroTime:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_FindPhone:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_WriteSettingsFailed:(Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_WriteSettingsMovingHand:(Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_SetTimeAdjustmentHistoriesOnCurrentConnectingWatch:(I)Ljava/lang/String;:__export__\nn_AutoTest_SetCheckBatteryResultChargeWarning:(Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_SetCheckBatteryResultChargeWarningAndSupport:(Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_SetCheckSolarCellResultChargeWarning:(Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_SetCheckSolarCellResultChargeWarningAndSupport:(Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_SetCheckMagneticFieldResult:(Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_SetBatteryLevelOnCurrentConnectingWatch:(I)Ljava/lang/String;:__export__\nn_AutoTest_BleStatus:(Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_BleOff:(Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_BleOn:(Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_CultureInfo:(Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_SetCultureInfo:(Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_SetNextCultureInfo:(Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_SetNextTransmitWatchData:(Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_SetCountryCode:(Ljava/lang/String;)Ljava/lang/String;:__export__\nn_AutoTest_GetCountryCode:(Ljava/lang/String;)Ljava/lang/String;:__export__\n";
        // The first argument ties this class to the managed type in the EDIFICE.Droid assembly.
        // Every native method declared below needs an entry in __md_methods whose name and JNI
        // signature match its declaration, so add or change both together.
        mono.android.Runtime.register("EDIFICE.Droid.MainActivity, EDIFICE.Droid", MainActivity.class, __md_methods);
    }

    public MainActivity() {
        // Because of the exact-class check, a subclass instance is not given a managed
        // MainActivity here. The empty signature string and empty argument array request
        // activation with no constructor arguments.
        if (getClass() == MainActivity.class) {
            TypeManager.Activate("EDIFICE.Droid.MainActivity, EDIFICE.Droid", "", this, new Object[0]);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The Java super method is not called here, so Android's requirement to call through to
        // super.onCreate can only be met inside the native handler.
        n_onCreate(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        n_onNewIntent(intent);
    }

    @Override
    public void onDestroy() {
        // As with every lifecycle override in this class, no Java code runs before or after the
        // native call, including the superclass implementation.
        n_onDestroy();
    }

    @Override
    public void onStart() {
        n_onStart();
    }

    @Override
    public void onResume() {
        n_onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and both arrays go to the native call untouched, so the index pairing
        // between permissions and grantResults is whatever Android delivered.
        n_onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        n_onActivityResult(requestCode, resultCode, data);
    }

    /**
     * No checking of eventName happens in Java; null or empty strings reach the native method
     * unchanged, and its String result, including null, is returned directly.
     */
    public String AutoTest_RunningMode(String eventName) {
        return n_AutoTest_RunningMode(eventName);
    }

    public String AutoTest_SetRunningMode(String eventName) {
        return n_AutoTest_SetRunningMode(eventName);
    }

    public String AutoTest_ResetRunningMode(String eventName) {
        return n_AutoTest_ResetRunningMode(eventName);
    }

    /**
     * The two-argument AutoTest_ methods pass eventName first and serialNumber second, matching
     * the (Ljava/lang/String;Ljava/lang/String;) signatures in __md_methods.
     */
    public String AutoTest_RegisteredWatch(String eventName, String serialNumber) {
        return n_AutoTest_RegisteredWatch(eventName, serialNumber);
    }

    public String AutoTest_OnNewWatchFound(String eventName, String serialNumber) {
        return n_AutoTest_OnNewWatchFound(eventName, serialNumber);
    }

    public String AutoTest_OnNewWatchNotFound(String eventName) {
        return n_AutoTest_OnNewWatchNotFound(eventName);
    }

    public String AutoTest_ConnectNewWatch(String eventName, String serialNumber) {
        return n_AutoTest_ConnectNewWatch(eventName, serialNumber);
    }

    public String AutoTest_ConnectNewWatchFailed(String eventName, String serialNumber) {
        return n_AutoTest_ConnectNewWatchFailed(eventName, serialNumber);
    }

    public String AutoTest_ConnectNewWatchFailedButRegistered(String eventName, String serialNumber) {
        return n_AutoTest_ConnectNewWatchFailedButRegistered(eventName, serialNumber);
    }

    public String AutoTest_ConnectingWatch(String eventName, String serialNumber) {
        return n_AutoTest_ConnectingWatch(eventName, serialNumber);
    }

    public String AutoTest_ConnectedWatch(String eventName, String serialNumber) {
        return n_AutoTest_ConnectedWatch(eventName, serialNumber);
    }

    public String AutoTest_ConnectedWatchFailed(String eventName, String serialNumber) {
        return n_AutoTest_ConnectedWatchFailed(eventName, serialNumber);
    }

    public String AutoTest_ConnectedWatchFailedAndUnregistered(String eventName, String serialNumber) {
        return n_AutoTest_ConnectedWatchFailedAndUnregistered(eventName, serialNumber);
    }

    public String AutoTest_DisconnectWatch(String eventName, String serialNumber) {
        return n_AutoTest_DisconnectWatch(eventName, serialNumber);
    }

    /**
     * Here the second argument is named timeAdjustResult, as it also is for AutoSynchroTime and
     * FindPhone; it is forwarded as the second String, like serialNumber elsewhere.
     */
    public String AutoTest_ManualSynchroTime(String eventName, String timeAdjustResult) {
        return n_AutoTest_ManualSynchroTime(eventName, timeAdjustResult);
    }

    public String AutoTest_AutoSynchroTime(String eventName, String timeAdjustResult) {
        return n_AutoTest_AutoSynchroTime(eventName, timeAdjustResult);
    }

    public String AutoTest_FindPhone(String eventName, String timeAdjustResult) {
        return n_AutoTest_FindPhone(eventName, timeAdjustResult);
    }

    public String AutoTest_WriteSettingsFailed(String eventName) {
        return n_AutoTest_WriteSettingsFailed(eventName);
    }

    public String AutoTest_WriteSettingsMovingHand(String eventName) {
        return n_AutoTest_WriteSettingsMovingHand(eventName);
    }

    /**
     * This takes an int instead of an event name. The value is passed with no range check,
     * matching the (I) signature registered for it.
     */
    public String AutoTest_SetTimeAdjustmentHistoriesOnCurrentConnectingWatch(int timeAdjustmentHistories) {
        return n_AutoTest_SetTimeAdjustmentHistoriesOnCurrentConnectingWatch(timeAdjustmentHistories);
    }

    public String AutoTest_SetCheckBatteryResultChargeWarning(String eventName) {
        return n_AutoTest_SetCheckBatteryResultChargeWarning(eventName);
    }

    public String AutoTest_SetCheckBatteryResultChargeWarningAndSupport(String eventName) {
        return n_AutoTest_SetCheckBatteryResultChargeWarningAndSupport(eventName);
    }

    public String AutoTest_SetCheckSolarCellResultChargeWarning(String eventName) {
        return n_AutoTest_SetCheckSolarCellResultChargeWarning(eventName);
    }

    public String AutoTest_SetCheckSolarCellResultChargeWarningAndSupport(String eventName) {
        return n_AutoTest_SetCheckSolarCellResultChargeWarningAndSupport(eventName);
    }

    public String AutoTest_SetCheckMagneticFieldResult(String eventName) {
        return n_AutoTest_SetCheckMagneticFieldResult(eventName);
    }

    /**
     * As with the time adjustment histories count, the battery level is forwarded as a raw int,
     * and any bounds on it are not enforced in Java.
     */
    public String AutoTest_SetBatteryLevelOnCurrentConnectingWatch(int batteryLevel) {
        return n_AutoTest_SetBatteryLevelOnCurrentConnectingWatch(batteryLevel);
    }

    public String AutoTest_BleStatus(String eventName) {
        return n_AutoTest_BleStatus(eventName);
    }

    public String AutoTest_BleOff(String eventName) {
        return n_AutoTest_BleOff(eventName);
    }

    public String AutoTest_BleOn(String eventName) {
        return n_AutoTest_BleOn(eventName);
    }

    public String AutoTest_CultureInfo(String eventName) {
        return n_AutoTest_CultureInfo(eventName);
    }

    public String AutoTest_SetCultureInfo(String eventName) {
        return n_AutoTest_SetCultureInfo(eventName);
    }

    public String AutoTest_SetNextCultureInfo(String eventName) {
        return n_AutoTest_SetNextCultureInfo(eventName);
    }

    public String AutoTest_SetNextTransmitWatchData(String eventName) {
        return n_AutoTest_SetNextTransmitWatchData(eventName);
    }

    public String AutoTest_SetCountryCode(String eventName) {
        return n_AutoTest_SetCountryCode(eventName);
    }

    public String AutoTest_GetCountryCode(String eventName) {
        return n_AutoTest_GetCountryCode(eventName);
    }

    /**
     * The runtime calls this to keep o reachable from this Java object. Duplicates are stored as
     * separate entries because the list does not check for them.
     */
    @Override
    public void monodroidAddReference(Object o) {
        if (refList == null) {
            refList = new ArrayList<>();
        }
        refList.add(o);
    }

    @Override
    public void monodroidClearReferences() {
        // Clearing empties the list but keeps it for later additions.
        if (refList != null) {
            refList.clear();
        }
    }

    /**
     * These declarations are in alphabetical order, which differs from the order of __md_methods,
     * so keep entries matched by name and signature rather than position when editing either.
     */
    private native String n_AutoTest_AutoSynchroTime(String p0, String p1);

    private native String n_AutoTest_BleOff(String p0);

    private native String n_AutoTest_BleOn(String p0);

    private native String n_AutoTest_BleStatus(String p0);

    private native String n_AutoTest_ConnectNewWatch(String p0, String p1);

    private native String n_AutoTest_ConnectNewWatchFailed(String p0, String p1);

    private native String n_AutoTest_ConnectNewWatchFailedButRegistered(String p0, String p1);

    private native String n_AutoTest_ConnectedWatch(String p0, String p1);

    private native String n_AutoTest_ConnectedWatchFailed(String p0, String p1);

    private native String n_AutoTest_ConnectedWatchFailedAndUnregistered(String p0, String p1);

    private native String n_AutoTest_ConnectingWatch(String p0, String p1);

    private native String n_AutoTest_CultureInfo(String p0);

    private native String n_AutoTest_DisconnectWatch(String p0, String p1);

    private native String n_AutoTest_FindPhone(String p0, String p1);

    private native String n_AutoTest_GetCountryCode(String p0);

    private native String n_AutoTest_ManualSynchroTime(String p0, String p1);

    private native String n_AutoTest_OnNewWatchFound(String p0, String p1);

    private native String n_AutoTest_OnNewWatchNotFound(String p0);

    private native String n_AutoTest_RegisteredWatch(String p0, String p1);

    private native String n_AutoTest_ResetRunningMode(String p0);

    private native String n_AutoTest_RunningMode(String p0);

    private native String n_AutoTest_SetBatteryLevelOnCurrentConnectingWatch(int p0);

    private native String n_AutoTest_SetCheckBatteryResultChargeWarning(String p0);

    private native String n_AutoTest_SetCheckBatteryResultChargeWarningAndSupport(String p0);

    private native String n_AutoTest_SetCheckMagneticFieldResult(String p0);

    private native String n_AutoTest_SetCheckSolarCellResultChargeWarning(String p0);

    private native String n_AutoTest_SetCheckSolarCellResultChargeWarningAndSupport(String p0);

    private native String n_AutoTest_SetCountryCode(String p0);

    private native String n_AutoTest_SetCultureInfo(String p0);

    private native String n_AutoTest_SetNextCultureInfo(String p0);

    private native String n_AutoTest_SetNextTransmitWatchData(String p0);

    private native String n_AutoTest_SetRunningMode(String p0);

    private native String n_AutoTest_SetTimeAdjustmentHistoriesOnCurrentConnectingWatch(int p0);

    private native String n_AutoTest_WriteSettingsFailed(String p0);

    private native String n_AutoTest_WriteSettingsMovingHand(String p0);

    /**
     * The lifecycle natives return void and take the Java callback parameters in order; for
     * example, n_onActivityResult matches the registered signature (IILandroid/content/Intent;)V.
     */
    private native void n_onActivityResult(int p0, int p1, Intent p2);

    private native void n_onCreate(Bundle p0);

    private native void n_onDestroy();

    private native void n_onNewIntent(Intent p0);

    private native void n_onRequestPermissionsResult(int p0, String[] p1, int[] p2);

    private native void n_onResume();

    private native void n_onStart();
}
