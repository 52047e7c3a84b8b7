/*
 * Routes the finish callback of the watch log receiver into a managed Mono type. The static block
 * registers the class with its one native method, and the constructor activates the managed peer
 * only for exact instances. onFinish forwards its boolean flag unchanged to native code.
 */
package mono.com.casio.casiolib.ble.client;

public class WatchDataForQW3475LogReceiver_IOnFinishListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.WatchDataForQW3475LogReceiver$IOnFinishListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFinish:(Z)V:GetOnFinish_ZHandler:Com.Casio.Casiolib.Ble.Client.WatchDataForQW3475LogReceiver/IOnFinishListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.WatchDataForQW3475LogReceiver+IOnFinishListenerImplementor, BindingLibrary.Droid", WatchDataForQW3475LogReceiver_IOnFinishListenerImplementor.class, __md_methods);
	}


	public WatchDataForQW3475LogReceiver_IOnFinishListenerImplementor ()
	{
		super ();
		if (getClass () == WatchDataForQW3475LogReceiver_IOnFinishListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.WatchDataForQW3475LogReceiver+IOnFinishListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onFinish (boolean p0)
	{
		n_onFinish (p0);
	}

	private native void n_onFinish (boolean p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing drops the held references but keeps the list, and does nothing if no reference
		// was ever added.
		if (refList != null)
			refList.clear ();
	}
}
