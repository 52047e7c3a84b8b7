/*
 * Relays a zip-compress progress-finished notification, with its long value, to managed code. The
 * static block registers the single native method, and the constructor activates the managed peer
 * for direct instances. onFinishProgress forwards the value unchanged.
 */
package mono.com.autonavi.amap.mapcore;

public class AeUtil_ZipCompressProgressListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.autonavi.amap.mapcore.AeUtil.ZipCompressProgressListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFinishProgress:(J)V:GetOnFinishProgress_JHandler:Com.Autonavi.Amap.Mapcore.AeUtil/IZipCompressProgressListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Autonavi.Amap.Mapcore.AeUtil+IZipCompressProgressListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AeUtil_ZipCompressProgressListenerImplementor.class, __md_methods);
	}


	public AeUtil_ZipCompressProgressListenerImplementor ()
	{
		super ();
		if (this.getClass () == AeUtil_ZipCompressProgressListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Autonavi.Amap.Mapcore.AeUtil+IZipCompressProgressListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The J in the registered signature (J)V marks this long argument, so changing the parameter
	 * type means changing that signature as well.
	 */
	public void onFinishProgress (long p0)
	{
		n_onFinishProgress (p0);
	}

	private native void n_onFinishProgress (long p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Does nothing if no reference was ever added, because the list is only created on the first
	 * add.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
