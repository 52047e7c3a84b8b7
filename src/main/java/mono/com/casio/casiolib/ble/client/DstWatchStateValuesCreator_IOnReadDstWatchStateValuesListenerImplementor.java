/*
 * Lets a managed Mono type receive the onReadDstWatchStateValues callback. Registration in the
 * static block ties the native method to its managed handler, and the constructor activates the
 * peer for exact instances. Each callback passes its integer argument unchanged to native code.
 */
package mono.com.casio.casiolib.ble.client;

public class DstWatchStateValuesCreator_IOnReadDstWatchStateValuesListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReadDstWatchStateValues:(I)V:GetOnReadDstWatchStateValues_IHandler:Com.Casio.Casiolib.Ble.Client.DstWatchStateValuesCreator/IOnReadDstWatchStateValuesListenerInvoker, BindingLibrary.Droid\n" +
			"";
		// Uses the same managed type name as the Activate call in the constructor.
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.DstWatchStateValuesCreator+IOnReadDstWatchStateValuesListenerImplementor, BindingLibrary.Droid", DstWatchStateValuesCreator_IOnReadDstWatchStateValuesListenerImplementor.class, __md_methods);
	}


	public DstWatchStateValuesCreator_IOnReadDstWatchStateValuesListenerImplementor ()
	{
		super ();
		if (getClass () == DstWatchStateValuesCreator_IOnReadDstWatchStateValuesListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.DstWatchStateValuesCreator+IOnReadDstWatchStateValuesListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onReadDstWatchStateValues (int p0)
	{
		n_onReadDstWatchStateValues (p0);
	}

	private native void n_onReadDstWatchStateValues (int p0);

	private java.util.ArrayList refList;
	/**
	 * Creates the list lazily on first use and keeps every added object, duplicates included,
	 * strongly referenced until monodroidClearReferences empties it.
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
