/*
 * Forwards broadcast intents received by Android into a managed Mono counterpart. The static
 * initializer registers the class and its native method, the constructor activates the paired
 * managed object, and onReceive hands each broadcast to native code. A reference list keeps
 * objects added by the runtime alive until it is cleared.
 */
package com.dradania.edificeconnected;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class NotificationBroadcastReceiver
	extends BroadcastReceiver
	implements
		IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("EDIFICE.Droid.NotificationBroadcastReceiver, EDIFICE.Droid", NotificationBroadcastReceiver.class, __md_methods);
	}


	public NotificationBroadcastReceiver ()
	{
		super ();
		// Activation runs only for this exact class, so a subclass constructor does not activate
		// this managed type here.
		if (getClass () == NotificationBroadcastReceiver.class)
			TypeManager.Activate ("EDIFICE.Droid.NotificationBroadcastReceiver, EDIFICE.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onReceive (Context p0, Intent p1)
	{
		n_onReceive (p0, p1);
	}

	private native void n_onReceive (Context p0, Intent p1);

	private ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
