/*
 * Connects a FragmentActivity to its managed counterpart in the same way. The static block
 * registers five native bindings, for creation, permission results, configuration changes, resume
 * and view inflation, and each override forwards its arguments to its native twin. Both
 * constructors create the managed peer only for this exact class, and a reference list keeps
 * objects reachable for the managed side.
 */
package jalvoria;

public class CropImageActivity
	extends androidx.fragment.app.FragmentActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onRequestPermissionsResult:(I[Ljava/lang/String;[I)V:GetOnRequestPermissionsResult_IarrayLjava_lang_String_arrayIHandler\n" +
			"n_onConfigurationChanged:(Landroid/content/res/Configuration;)V:GetOnConfigurationChanged_Landroid_content_res_Configuration_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onCreateView:(Ljava/lang/String;Landroid/content/Context;Landroid/util/AttributeSet;)Landroid/view/View;:GetOnCreateView_Ljava_lang_String_Landroid_content_Context_Landroid_util_AttributeSet_Handler\n" +
			"";
		mono.android.Runtime.register ("FEIHorseApp_Android.CropImageActivity, FEIHorseApp_Android", CropImageActivity.class, __md_methods);
	}


	public CropImageActivity ()
	{
		super ();
		// As in the int constructor below, a subclass instance skips activation here; the empty
		// signature string selects the managed parameterless constructor.
		if (getClass () == CropImageActivity.class)
			mono.android.TypeManager.Activate ("FEIHorseApp_Android.CropImageActivity, FEIHorseApp_Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Passes the layout resource id to FragmentActivity's int constructor, then activates the peer
	 * with the System.Int32 signature and the same value, so the managed constructor that takes an
	 * int runs.
	 */
	public CropImageActivity (int p0)
	{
		super (p0);
		if (getClass () == CropImageActivity.class)
			mono.android.TypeManager.Activate ("FEIHorseApp_Android.CropImageActivity, FEIHorseApp_Android", "System.Int32, mscorlib", this, new java.lang.Object[] { p0 });
	}


	public void onCreate (android.os.Bundle p0)
	{
		n_onCreate (p0);
	}

	private native void n_onCreate (android.os.Bundle p0);


	public void onRequestPermissionsResult (int p0, java.lang.String[] p1, int[] p2)
	{
		n_onRequestPermissionsResult (p0, p1, p2);
	}

	private native void n_onRequestPermissionsResult (int p0, java.lang.String[] p1, int[] p2);


	public void onConfigurationChanged (android.content.res.Configuration p0)
	{
		n_onConfigurationChanged (p0);
	}

	private native void n_onConfigurationChanged (android.content.res.Configuration p0);


	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	/**
	 * The only forwarder that returns a value: whatever View the managed handler produces, null
	 * included, goes straight back to the caller.
	 */
	public android.view.View onCreateView (java.lang.String p0, android.content.Context p1, android.util.AttributeSet p2)
	{
		return n_onCreateView (p0, p1, p2);
	}

	private native android.view.View n_onCreateView (java.lang.String p0, android.content.Context p1, android.util.AttributeSet p2);

	/**
	 * Starts as null, is created on the first add and only emptied by a clear, as in the Bluetooth
	 * activity.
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
