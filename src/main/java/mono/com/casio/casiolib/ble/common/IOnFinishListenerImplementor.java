/*
 * Relays a Java finish callback into managed .NET code. The static block registers the class and
 * its one native method with the Mono runtime, the constructor pairs the new object with a managed
 * peer, and onFinish passes its boolean to that peer unchanged.
 */
package mono.com.casio.casiolib.ble.common;

public class IOnFinishListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.common.IOnFinishListener
{
	public static final String __md_methods;
	static {
		// Each entry is native name, JNI signature, handler getter and invoker type with its
		// assembly; "(Z)V" means one boolean argument and a void return.
		__md_methods = 
			"n_onFinish:(Z)V:GetOnFinish_ZHandler:Com.Casio.Casiolib.Ble.Common.IOnFinishListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Common.IOnFinishListenerImplementor, BindingLibrary.Droid", IOnFinishListenerImplementor.class, __md_methods);
	}


	public IOnFinishListenerImplementor ()
	{
		super ();
		if (getClass () == IOnFinishListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Common.IOnFinishListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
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
		if (refList != null)
			refList.clear ();
	}
}
