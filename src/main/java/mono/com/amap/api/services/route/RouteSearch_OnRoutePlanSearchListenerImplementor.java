/*
 * Bridges the route-plan search listener callback of the Java map search library into a managed
 * Mono type. The static block registers the class with its single native callback, and the
 * constructor activates the managed peer. onDriveRoutePlanSearched passes the drive route result
 * and its integer code straight to native code. refList holds strong references to objects added
 * by the runtime until they are cleared.
 */
package mono.com.amap.api.services.route;

public class RouteSearch_OnRoutePlanSearchListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.amap.api.services.route.RouteSearch.OnRoutePlanSearchListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onDriveRoutePlanSearched:(Lcom/amap/api/services/route/DriveRoutePlanResult;I)V:GetOnDriveRoutePlanSearched_Lcom_amap_api_services_route_DriveRoutePlanResult_IHandler:Com.Amap.Api.Services.Route.RouteSearch/IOnRoutePlanSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Services.Route.RouteSearch+IOnRoutePlanSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", RouteSearch_OnRoutePlanSearchListenerImplementor.class, __md_methods);
	}


	public RouteSearch_OnRoutePlanSearchListenerImplementor ()
	{
		super ();
		// Skipped for subclasses, so only an exact instance of this class activates the managed
		// implementor, with no constructor arguments.
		if (getClass () == RouteSearch_OnRoutePlanSearchListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Services.Route.RouteSearch+IOnRoutePlanSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onDriveRoutePlanSearched (com.amap.api.services.route.DriveRoutePlanResult p0, int p1)
	{
		n_onDriveRoutePlanSearched (p0, p1);
	}

	private native void n_onDriveRoutePlanSearched (com.amap.api.services.route.DriveRoutePlanResult p0, int p1);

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
