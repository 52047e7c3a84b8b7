/*
 * Passes zip-export outcomes from Java to managed code. The static block registers the two
 * natives, the constructor activates the managed peer, and onExportError or onFinish forward their
 * single argument unchanged. These are separate paths for an error object and for the resulting
 * File.
 */
package mono.com.casio.eventlogger;

public class CasioEventLogger_OnExportToZipListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.eventlogger.CasioEventLogger$OnExportToZipListener
{
	public static final String __md_methods;
	static {
		// This onFinish takes a File, "(Ljava/io/File;)V", so its handler is distinct from the
		// boolean onFinish of the BLE finish listener despite the shared method name.
		__md_methods = 
			"n_onExportError:(Lcom/dradania/eventlogger/CasioEventLogger$CasioEventLoggerError;)V:GetOnExportError_Lcom_dradania_eventlogger_CasioEventLogger_CasioEventLoggerError_Handler:Com.Casio.Eventlogger.CasioEventLogger/IOnExportToZipListenerInvoker, CasioEventLoggerBindingLibrary.Droid\n" +
			"n_onFinish:(Ljava/io/File;)V:GetOnFinish_Ljava_io_File_Handler:Com.Casio.Eventlogger.CasioEventLogger/IOnExportToZipListenerInvoker, CasioEventLoggerBindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Eventlogger.CasioEventLogger+IOnExportToZipListenerImplementor, CasioEventLoggerBindingLibrary.Droid", CasioEventLogger_OnExportToZipListenerImplementor.class, __md_methods);
	}


	public CasioEventLogger_OnExportToZipListenerImplementor ()
	{
		super ();
		// The check against the exact class keeps a subclass instance from being activated under
		// this type's managed name.
		if (getClass () == CasioEventLogger_OnExportToZipListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Eventlogger.CasioEventLogger+IOnExportToZipListenerImplementor, CasioEventLoggerBindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onExportError (com.dradania.eventlogger.CasioEventLogger$CasioEventLoggerError p0)
	{
		n_onExportError (p0);
	}

	private native void n_onExportError (com.dradania.eventlogger.CasioEventLogger$CasioEventLoggerError p0);


	/**
	 * The File is forwarded without any existence or null check.
	 */
	public void onFinish (java.io.File p0)
	{
		n_onFinish (p0);
	}

	private native void n_onFinish (java.io.File p0);

	/**
	 * Created lazily; monodroidClearReferences on a list that was never created does nothing.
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
