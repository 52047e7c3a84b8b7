/*
 * Forwards only onResume and onPause to native methods bound to the managed SplashActivity; every
 * other callback keeps AppCompatActivity's Java behaviour. Registration in the static block and
 * activation in the constructor follow the same order as MainActivity, using a two-entry binding
 * table.
 */
package com.dradania.edificeconnected;

import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

// Java peer of the managed SplashActivity; lifecycle calls are forwarded to the Mono runtime.
public class SplashActivity extends AppCompatActivity implements IGCUserPeer {
    public static final String __md_methods;
    private ArrayList refList;

    static {
        // Native method bindings registered with the Mono runtime
        __md_methods = "n_onResume:()V:GetOnResumeHandler\nn_onPause:()V:GetOnPauseHandler\n";
        mono.android.Runtime.register("EDIFICE.Droid.SplashActivity, EDIFICE.Droid", SplashActivity.class, __md_methods);
    }

    public SplashActivity() {
        // Only the exact class attaches the managed SplashActivity; a subclass instance skips
        // activation here.
        if (getClass() == SplashActivity.class) {
            TypeManager.Activate("EDIFICE.Droid.SplashActivity, EDIFICE.Droid", "", this, new Object[0]);
        }
    }

    @Override
    public void onResume() {
        // No Java super call is made, so Android's call-through requirement for onResume and
        // onPause rests on the native handlers.
        n_onResume();
    }

    @Override
    public void onPause() {
        n_onPause();
    }

    @Override
    public void monodroidAddReference(Object o) {
        // The list is created lazily on the first reference, and duplicate references are kept as
        // separate entries.
        if (refList == null) {
            refList = new ArrayList<>();
        }
        refList.add(o);
    }

    @Override
    public void monodroidClearReferences() {
        if (refList != null) {
            refList.clear();
        }
    }

    private native void n_onPause();

    private native void n_onResume();
}
