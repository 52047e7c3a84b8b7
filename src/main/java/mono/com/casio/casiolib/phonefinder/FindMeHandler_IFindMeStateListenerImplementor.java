/*
 * Lets managed code receive find-me state changes as a Java listener. Class loading registers the
 * one native method with the Mono runtime, construction activates the matching managed peer, and
 * each onChangedFindMeState call crosses to that peer through n_onChangedFindMeState.
 */
package mono.com.casio.casiolib.phonefinder;

public class FindMeHandler_IFindMeStateListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.phonefinder.FindMeHandler$IFindMeStateListener
{
	public static final String __md_methods;
	static {
		// The newline ends the single entry and the empty string closes the table; the invoker
		// name separates the nested type with "/", while the registered type name below uses "+".
		__md_methods = 
			"n_onChangedFindMeState:(Z)V:GetOnChangedFindMeState_ZHandler:Com.Casio.Casiolib.Phonefinder.FindMeHandler/IFindMeStateListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Phonefinder.FindMeHandler+IFindMeStateListenerImplementor, BindingLibrary.Droid", FindMeHandler_IFindMeStateListenerImplementor.class, __md_methods);
	}


	public FindMeHandler_IFindMeStateListenerImplementor ()
	{
		super ();
		// The test is on the runtime class, so a subclass instance skips activation under this
		// type's name.
		if (getClass () == FindMeHandler_IFindMeStateListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Phonefinder.FindMeHandler+IFindMeStateListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onChangedFindMeState (boolean p0)
	{
		n_onChangedFindMeState (p0);
	}

	private native void n_onChangedFindMeState (boolean p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first added reference, so an object that never gets one
		// allocates nothing.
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
