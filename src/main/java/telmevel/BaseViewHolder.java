/*
 * RecyclerView view holder backed by a managed .NET type. It overrides no methods, so its method
 * table is empty; the constructor hands the view to the base holder and, for an exact instance, to
 * the managed constructor.
 */
package telmevel;

public class BaseViewHolder
	extends androidx.recyclerview.widget.RecyclerView.ViewHolder
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("AxioCode.Android.BaseViewHolder, FEIHorseApp_Android", BaseViewHolder.class, __md_methods);
	}


	public BaseViewHolder (android.view.View view)
	{
		super (view);
		// The signature string names the managed parameter type, matching the single view
		// argument.
		if (getClass () == BaseViewHolder.class)
			mono.android.TypeManager.Activate ("AxioCode.Android.BaseViewHolder, FEIHorseApp_Android", "Android.Views.View, Mono.Android", this, new java.lang.Object[] { view });
	}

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
