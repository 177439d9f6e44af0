/*
 * Broadcast receiver backed by a managed .NET type. Class loading registers the native onReceive
 * with the Mono runtime, construction activates the managed instance with no arguments, and every
 * received intent and its context go straight to n_onReceive.
 */
package dorsalia;

public class NavigationControllerBroadcastReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("NavigationControllerBroadcastReceiver, FEIHorseApp_Android", NavigationControllerBroadcastReceiver.class, __md_methods);
	}


	public NavigationControllerBroadcastReceiver ()
	{
		super ();
		// Activation runs only when the object's class is exactly this one; a subclass instance
		// skips this call.
		if (getClass () == NavigationControllerBroadcastReceiver.class)
			mono.android.TypeManager.Activate ("NavigationControllerBroadcastReceiver, FEIHorseApp_Android", "", this, new java.lang.Object[] {  });
	}


	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

	/**
	 * Created on the first add; clearing keeps the list object and only drops the held references.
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
