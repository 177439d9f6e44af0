/*
 * Android broadcast receiver whose work is done by a managed .NET type through the Mono runtime.
 * The static block registers the native onReceive under that type's name, the constructor
 * activates the managed peer, and each broadcast goes to n_onReceive unchanged.
 */
package dorsalia;

public class DownloadBroadcast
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
		mono.android.Runtime.register ("DownloadBroadcast, FEIHorseApp_Android", DownloadBroadcast.class, __md_methods);
	}


	public DownloadBroadcast ()
	{
		super ();
		// An instance of a subclass skips activation here.
		if (getClass () == DownloadBroadcast.class)
			mono.android.TypeManager.Activate ("DownloadBroadcast, FEIHorseApp_Android", "", this, new java.lang.Object[] {  });
	}


	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

	/**
	 * Holds objects so they stay reachable from this peer until monodroidClearReferences empties
	 * the list.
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
