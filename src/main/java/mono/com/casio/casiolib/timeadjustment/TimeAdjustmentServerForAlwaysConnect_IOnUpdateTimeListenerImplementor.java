/*
 * Carries three time-adjustment callbacks from Java into managed code. The static block registers
 * all three native methods in one table, the constructor activates a managed peer for each new
 * object, and every public method passes its arguments unchanged to its native twin. The reference
 * list keeps runtime-attached objects reachable while this peer is alive.
 */
package mono.com.casio.casiolib.timeadjustment;

public class TimeAdjustmentServerForAlwaysConnect_IOnUpdateTimeListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener
{
	public static final String __md_methods;
	static {
		// One entry per listener method: "(ZZ)V" takes two booleans, "()V" takes nothing, and the
		// third signature names the nested UpdateTimeResult with "$", which the handler name turns
		// into underscores.
		__md_methods = 
			"n_onModifiedWatchStatus:(ZZ)V:GetOnModifiedWatchStatus_ZZHandler:Com.Casio.Casiolib.Timeadjustment.TimeAdjustmentServerForAlwaysConnect/IOnUpdateTimeListenerInvoker, BindingLibrary.Droid\n" +
			"n_onReadWatchConditionAfterUpdateTime:()V:GetOnReadWatchConditionAfterUpdateTimeHandler:Com.Casio.Casiolib.Timeadjustment.TimeAdjustmentServerForAlwaysConnect/IOnUpdateTimeListenerInvoker, BindingLibrary.Droid\n" +
			"n_onUpdateTime:(ZLcom/dradania/casiolib/timeadjustment/TimeAdjustmentServerForAlwaysConnect$UpdateTimeResult;)V:GetOnUpdateTime_ZLcom_dradania_casiolib_timeadjustment_TimeAdjustmentServerForAlwaysConnect_UpdateTimeResult_Handler:Com.Casio.Casiolib.Timeadjustment.TimeAdjustmentServerForAlwaysConnect/IOnUpdateTimeListenerInvoker, BindingLibrary.Droid\n" +
			"";
		// The string before the comma names the managed type, and the one after it names the
		// assembly that holds it; both must match the managed side for the natives to bind.
		mono.android.Runtime.register ("Com.Casio.Casiolib.Timeadjustment.TimeAdjustmentServerForAlwaysConnect+IOnUpdateTimeListenerImplementor, BindingLibrary.Droid", TimeAdjustmentServerForAlwaysConnect_IOnUpdateTimeListenerImplementor.class, __md_methods);
	}


	public TimeAdjustmentServerForAlwaysConnect_IOnUpdateTimeListenerImplementor ()
	{
		super ();
		// Only an object of exactly this class is activated here; a subclass instance is left to
		// its own constructor.
		if (getClass () == TimeAdjustmentServerForAlwaysConnect_IOnUpdateTimeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Timeadjustment.TimeAdjustmentServerForAlwaysConnect+IOnUpdateTimeListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onModifiedWatchStatus (boolean p0, boolean p1)
	{
		n_onModifiedWatchStatus (p0, p1);
	}

	private native void n_onModifiedWatchStatus (boolean p0, boolean p1);


	public void onReadWatchConditionAfterUpdateTime ()
	{
		n_onReadWatchConditionAfterUpdateTime ();
	}

	private native void n_onReadWatchConditionAfterUpdateTime ();


	/**
	 * The result object is handed over as is, with no null check, so a null from the caller
	 * reaches the managed handler as null.
	 */
	public void onUpdateTime (boolean p0, com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult p1)
	{
		n_onUpdateTime (p0, p1);
	}

	private native void n_onUpdateTime (boolean p0, com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult p1);

	/**
	 * Holds objects the runtime attaches to this peer so they stay reachable as long as it does;
	 * clearing empties the list but keeps it allocated.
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
