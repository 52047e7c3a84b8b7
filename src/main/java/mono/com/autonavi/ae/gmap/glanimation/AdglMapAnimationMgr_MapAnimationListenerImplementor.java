/*
 * Relays the map-animation-finished callback from the Java map engine into managed .NET code. The
 * static block registers the native method table with the Mono runtime, and the constructor
 * creates the managed peer. onMapAnimationFinish then hands its callback argument straight to the
 * native side, and the reference list lets the runtime tie objects to this peer.
 */
package mono.com.autonavi.ae.gmap.glanimation;

public class AdglMapAnimationMgr_MapAnimationListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.autonavi.ae.gmap.glanimation.AdglMapAnimationMgr.MapAnimationListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-ended entry has four colon-separated fields: the native method name, its
		// JNI signature, the name of the managed handler getter, and the managed type that holds
		// that getter.
		__md_methods = 
			"n_onMapAnimationFinish:(Lcom/amap/api/maps/AMap$CancelableCallback;)V:GetOnMapAnimationFinish_Lcom_amap_api_maps_AMap_CancelableCallback_Handler:Com.Autonavi.AE.Gmap.Glanimation.AdglMapAnimationMgr/IMapAnimationListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Autonavi.AE.Gmap.Glanimation.AdglMapAnimationMgr+IMapAnimationListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AdglMapAnimationMgr_MapAnimationListenerImplementor.class, __md_methods);
	}


	public AdglMapAnimationMgr_MapAnimationListenerImplementor ()
	{
		super ();
		// Only a direct instance of this class activates the managed peer here; a subclass
		// instance skips this step.
		if (this.getClass () == AdglMapAnimationMgr_MapAnimationListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Autonavi.AE.Gmap.Glanimation.AdglMapAnimationMgr+IMapAnimationListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onMapAnimationFinish (com.amap.api.maps.AMap.CancelableCallback p0)
	{
		n_onMapAnimationFinish (p0);
	}

	private native void n_onMapAnimationFinish (com.amap.api.maps.AMap.CancelableCallback p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
