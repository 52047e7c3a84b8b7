/*
 * Passes map render lifecycle events to managed code: one no-argument notification after an
 * animation, and four that carry an int and a GLMapState around frame and label drawing. The
 * static initializer registers all five natives with the runtime, and the constructor activates
 * the managed peer for direct instances. Each callback forwards its arguments unchanged. refList
 * holds the objects kept reachable through this peer, and the two monodroid methods fill and empty
 * it.
 */
package mono.com.autonavi.amap.mapcore.interfaces;

public class IAMapListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.autonavi.amap.mapcore.interfaces.IAMapListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Five entries, one per native below. A signature like
		// (ILcom/autonavi/ae/gmap/GLMapState;)V encodes an int, then a GLMapState, then a void
		// return, so any change to a parameter list must be mirrored here.
		__md_methods = 
			"n_afterAnimation:()V:GetAfterAnimationHandler:Com.Autonavi.Amap.Mapcore.Interfaces.IAMapListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_afterDrawFrame:(ILcom/autonavi/ae/gmap/GLMapState;)V:GetAfterDrawFrame_ILcom_autonavi_ae_gmap_GLMapState_Handler:Com.Autonavi.Amap.Mapcore.Interfaces.IAMapListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_afterDrawLabel:(ILcom/autonavi/ae/gmap/GLMapState;)V:GetAfterDrawLabel_ILcom_autonavi_ae_gmap_GLMapState_Handler:Com.Autonavi.Amap.Mapcore.Interfaces.IAMapListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_afterRendererOver:(ILcom/autonavi/ae/gmap/GLMapState;)V:GetAfterRendererOver_ILcom_autonavi_ae_gmap_GLMapState_Handler:Com.Autonavi.Amap.Mapcore.Interfaces.IAMapListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_beforeDrawLabel:(ILcom/autonavi/ae/gmap/GLMapState;)V:GetBeforeDrawLabel_ILcom_autonavi_ae_gmap_GLMapState_Handler:Com.Autonavi.Amap.Mapcore.Interfaces.IAMapListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Autonavi.Amap.Mapcore.Interfaces.IAMapListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", IAMapListenerImplementor.class, __md_methods);
	}


	public IAMapListenerImplementor ()
	{
		super ();
		// Comparing getClass() with this exact class means that constructing a subclass does not
		// activate this peer type here.
		if (this.getClass () == IAMapListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Autonavi.Amap.Mapcore.Interfaces.IAMapListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void afterAnimation ()
	{
		n_afterAnimation ();
	}

	private native void n_afterAnimation ();


	public void afterDrawFrame (int p0, com.autonavi.ae.gmap.GLMapState p1)
	{
		n_afterDrawFrame (p0, p1);
	}

	private native void n_afterDrawFrame (int p0, com.autonavi.ae.gmap.GLMapState p1);


	public void afterDrawLabel (int p0, com.autonavi.ae.gmap.GLMapState p1)
	{
		n_afterDrawLabel (p0, p1);
	}

	private native void n_afterDrawLabel (int p0, com.autonavi.ae.gmap.GLMapState p1);


	public void afterRendererOver (int p0, com.autonavi.ae.gmap.GLMapState p1)
	{
		n_afterRendererOver (p0, p1);
	}

	private native void n_afterRendererOver (int p0, com.autonavi.ae.gmap.GLMapState p1);


	public void beforeDrawLabel (int p0, com.autonavi.ae.gmap.GLMapState p1)
	{
		n_beforeDrawLabel (p0, p1);
	}

	private native void n_beforeDrawLabel (int p0, com.autonavi.ae.gmap.GLMapState p1);

	private java.util.ArrayList refList;
	/**
	 * Keeps a strong reference to obj in this peer until monodroidClearReferences runs.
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
