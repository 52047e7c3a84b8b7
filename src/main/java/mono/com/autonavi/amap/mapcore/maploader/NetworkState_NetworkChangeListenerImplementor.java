/*
 * Carries network state change notifications, together with their Android Context, into managed
 * code. The static block registers the native handler, and the constructor activates the managed
 * peer only for this exact class. networkStateChanged forwards the Context unchanged.
 */
package mono.com.autonavi.amap.mapcore.maploader;

public class NetworkState_NetworkChangeListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.autonavi.amap.mapcore.maploader.NetworkState.NetworkChangeListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The entry holds the native name, a JNI signature taking android.content.Context, the
		// managed handler getter, and the managed invoker type.
		__md_methods = 
			"n_networkStateChanged:(Landroid/content/Context;)V:GetNetworkStateChanged_Landroid_content_Context_Handler:Com.Autonavi.Amap.Mapcore.Maploader.NetworkState/INetworkChangeListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Autonavi.Amap.Mapcore.Maploader.NetworkState+INetworkChangeListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", NetworkState_NetworkChangeListenerImplementor.class, __md_methods);
	}


	public NetworkState_NetworkChangeListenerImplementor ()
	{
		super ();
		if (this.getClass () == NetworkState_NetworkChangeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Autonavi.Amap.Mapcore.Maploader.NetworkState+INetworkChangeListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void networkStateChanged (android.content.Context p0)
	{
		n_networkStateChanged (p0);
	}

	private native void n_networkStateChanged (android.content.Context p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps it, so later adds reuse the same list instead of allocating a new
	 * one.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
