/*
 * Routes event-log add outcomes from Java into managed code. Class loading registers two natives,
 * one for a successful add carrying the CasioEventLog and one for an add error carrying the error
 * object. Construction pairs the object with a managed peer, and each callback forwards its
 * argument through the native method.
 */
package mono.com.casio.eventlogger;

public class CasioEventLogger_OnAddEventLogListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.eventlogger.CasioEventLogger$OnAddEventLogListener
{
	public static final String __md_methods;
	static {
		// Both entries point at the same invoker type in the CasioEventLoggerBindingLibrary.Droid
		// assembly, which is a different assembly from the BindingLibrary.Droid used by the
		// casiolib listeners.
		__md_methods = 
			"n_onAdd:(Lcom/dradania/eventlogger/CasioEventLog;)V:GetOnAdd_Lcom_dradania_eventlogger_CasioEventLog_Handler:Com.Casio.Eventlogger.CasioEventLogger/IOnAddEventLogListenerInvoker, CasioEventLoggerBindingLibrary.Droid\n" +
			"n_onAddError:(Lcom/dradania/eventlogger/CasioEventLogger$CasioEventLoggerError;)V:GetOnAddError_Lcom_dradania_eventlogger_CasioEventLogger_CasioEventLoggerError_Handler:Com.Casio.Eventlogger.CasioEventLogger/IOnAddEventLogListenerInvoker, CasioEventLoggerBindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Eventlogger.CasioEventLogger+IOnAddEventLogListenerImplementor, CasioEventLoggerBindingLibrary.Droid", CasioEventLogger_OnAddEventLogListenerImplementor.class, __md_methods);
	}


	public CasioEventLogger_OnAddEventLogListenerImplementor ()
	{
		super ();
		// Activation passes an empty signature and argument array, matching the no-argument
		// constructor.
		if (getClass () == CasioEventLogger_OnAddEventLogListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Eventlogger.CasioEventLogger+IOnAddEventLogListenerImplementor, CasioEventLoggerBindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onAdd (com.dradania.eventlogger.CasioEventLog p0)
	{
		n_onAdd (p0);
	}

	private native void n_onAdd (com.dradania.eventlogger.CasioEventLog p0);


	/**
	 * The error type is nested in CasioEventLogger, so the JNI signature in the table writes it
	 * with "$".
	 */
	public void onAddError (com.dradania.eventlogger.CasioEventLogger$CasioEventLoggerError p0)
	{
		n_onAddError (p0);
	}

	private native void n_onAddError (com.dradania.eventlogger.CasioEventLogger$CasioEventLoggerError p0);

	/**
	 * Filled through monodroidAddReference and emptied through monodroidClearReferences; the list
	 * stays null until the first add.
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
