/*
 * Forwards four map widget callbacks from Java into managed code: compass, scale view, zoom
 * controller and front view visibility. The native table is registered in the static initializer,
 * so registration finishes before any instance exists. The constructor then activates the managed
 * peer, and each public method passes its arguments unchanged to its native counterpart.
 */
package mono.com.autonavi.ae.gmap.listener;

public class AMapWidgetListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.autonavi.ae.gmap.listener.AMapWidgetListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_invalidateCompassView:()V:GetInvalidateCompassViewHandler:Com.Autonavi.AE.Gmap.Listener.IAMapWidgetListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_invalidateScaleView:()V:GetInvalidateScaleViewHandler:Com.Autonavi.AE.Gmap.Listener.IAMapWidgetListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_invalidateZoomController:(F)V:GetInvalidateZoomController_FHandler:Com.Autonavi.AE.Gmap.Listener.IAMapWidgetListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_setFrontViewVisibility:(Z)V:GetSetFrontViewVisibility_ZHandler:Com.Autonavi.AE.Gmap.Listener.IAMapWidgetListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		// Binds the four n_ natives named in the table to managed handlers. The table's JNI
		// signatures, such as (F)V for a float argument and (Z)V for a boolean, must match the
		// native declarations below.
		mono.android.Runtime.register ("Com.Autonavi.AE.Gmap.Listener.IAMapWidgetListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMapWidgetListenerImplementor.class, __md_methods);
	}


	public AMapWidgetListenerImplementor ()
	{
		super ();
		if (this.getClass () == AMapWidgetListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Autonavi.AE.Gmap.Listener.IAMapWidgetListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void invalidateCompassView ()
	{
		n_invalidateCompassView ();
	}

	private native void n_invalidateCompassView ();


	public void invalidateScaleView ()
	{
		n_invalidateScaleView ();
	}

	private native void n_invalidateScaleView ();


	public void invalidateZoomController (float p0)
	{
		n_invalidateZoomController (p0);
	}

	private native void n_invalidateZoomController (float p0);


	public void setFrontViewVisibility (boolean p0)
	{
		n_setFrontViewVisibility (p0);
	}

	private native void n_setFrontViewVisibility (boolean p0);

	private java.util.ArrayList refList;
	/**
	 * The list is created lazily on the first add, so a peer that never receives a reference
	 * allocates nothing, and a duplicate obj is stored again rather than skipped.
	 */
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
