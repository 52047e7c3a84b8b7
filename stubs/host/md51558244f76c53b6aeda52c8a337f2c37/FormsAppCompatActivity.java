// Stand-in for Xamarin.Forms' FormsAppCompatActivity Java peer, which cannot be had here: an
// AppCompatActivity whose lifecycle callbacks MainActivity overrides and forwards to managed code.
package md51558244f76c53b6aeda52c8a337f2c37;

import android.support.v7.app.AppCompatActivity;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

/**
 * Unlike the Xamarin-generated peer, it registers no __md_methods with Runtime and declares no
 * native callbacks.
 */
public class FormsAppCompatActivity extends AppCompatActivity implements IGCUserPeer {
    private java.util.ArrayList refList;

    public FormsAppCompatActivity() {
        if (getClass() == FormsAppCompatActivity.class) {
            TypeManager.Activate("Xamarin.Forms.Platform.Android.FormsAppCompatActivity, Xamarin.Forms.Platform.Android", "", this, new Object[0]);
        }
    }

    @Override
    public void monodroidAddReference(Object obj) {
        if (refList == null) {
            refList = new java.util.ArrayList();
        }
        refList.add(obj);
    }

    @Override
    public void monodroidClearReferences() {
        if (refList != null) {
            refList.clear();
        }
    }
}
