/*
 * Delivers log-load outcomes from Java into managed code. Registration at class load binds two
 * natives: one for the loaded text as a String and one for the load error. Construction activates
 * the managed peer, and both public methods forward their argument unchanged.
 */
package mono.com.casio.eventlogger;

public class CasioEventLogger_OnLoadLogListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.eventlogger.CasioEventLogger$OnLoadLogListener
{
	public static final String __md_methods;
	static {
		// "(Ljava/lang/String;)V" takes one String and returns void; the handler name flattens the
		// slashes and semicolon to underscores.
		__md_methods = 
			"n_onLoad:(Ljava/lang/String;)V:GetOnLoad_Ljava_lang_String_Handler:Com.Casio.Eventlogger.CasioEventLogger/IOnLoadLogListenerInvoker, CasioEventLoggerBindingLibrary.Droid\n" +
			"n_onLoadError:(Lcom/dradania/eventlogger/CasioEventLogger$CasioEventLoggerError;)V:GetOnLoadError_Lcom_dradania_eventlogger_CasioEventLogger_CasioEventLoggerError_Handler:Com.Casio.Eventlogger.CasioEventLogger/IOnLoadLogListenerInvoker, CasioEventLoggerBindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Eventlogger.CasioEventLogger+IOnLoadLogListenerImplementor, CasioEventLoggerBindingLibrary.Droid", CasioEventLogger_OnLoadLogListenerImplementor.class, __md_methods);
	}


	public CasioEventLogger_OnLoadLogListenerImplementor ()
	{
		super ();
		if (getClass () == CasioEventLogger_OnLoadLogListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Eventlogger.CasioEventLogger+IOnLoadLogListenerImplementor, CasioEventLoggerBindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The String passes through as is, so null or empty text reaches the managed handler
	 * unchanged.
	 */
	public void onLoad (java.lang.String p0)
	{
		n_onLoad (p0);
	}

	private native void n_onLoad (java.lang.String p0);


	public void onLoadError (com.dradania.eventlogger.CasioEventLogger$CasioEventLoggerError p0)
	{
		n_onLoadError (p0);
	}

	private native void n_onLoadError (com.dradania.eventlogger.CasioEventLogger$CasioEventLoggerError p0);

	/**
	 * Keeps attached objects alive with this peer; added objects can repeat, since an ArrayList
	 * keeps duplicates.
	 */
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
