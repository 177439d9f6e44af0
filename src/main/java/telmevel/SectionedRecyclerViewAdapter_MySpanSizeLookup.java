/*
 * GridLayoutManager span size lookup backed by a managed .NET type. Registration at class load
 * ties getSpanSize to the native method, and getSpanSize returns the managed answer for each
 * position. Of its two constructors, one activates the managed peer with no arguments and the
 * other passes the sectioned adapter and the grid manager through.
 */
package telmevel;

public class SectionedRecyclerViewAdapter_MySpanSizeLookup
	extends androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_getSpanSize:(I)I:GetGetSpanSize_IHandler\n" +
			"";
		mono.android.Runtime.register ("AxioCode.Android.SectionedRecyclerViewAdapter+MySpanSizeLookup, FEIHorseApp_Android", SectionedRecyclerViewAdapter_MySpanSizeLookup.class, __md_methods);
	}


	public SectionedRecyclerViewAdapter_MySpanSizeLookup ()
	{
		super ();
		if (getClass () == SectionedRecyclerViewAdapter_MySpanSizeLookup.class)
			mono.android.TypeManager.Activate ("AxioCode.Android.SectionedRecyclerViewAdapter+MySpanSizeLookup, FEIHorseApp_Android", "", this, new java.lang.Object[] {  });
	}


	public SectionedRecyclerViewAdapter_MySpanSizeLookup (telmevel.SectionedRecyclerViewAdapter adapter, androidx.recyclerview.widget.GridLayoutManager manager)
	{
		super ();
		// The second string lists the managed parameter types separated by a colon, in the same
		// order as the argument array.
		if (getClass () == SectionedRecyclerViewAdapter_MySpanSizeLookup.class)
			mono.android.TypeManager.Activate ("AxioCode.Android.SectionedRecyclerViewAdapter+MySpanSizeLookup, FEIHorseApp_Android", "AxioCode.Android.SectionedRecyclerViewAdapter, FEIHorseApp_Android:AndroidX.RecyclerView.Widget.GridLayoutManager, Xamarin.AndroidX.RecyclerView", this, new java.lang.Object[] { adapter, manager });
	}


	public int getSpanSize (int position)
	{
		// The grid layout reads this as how many of its spans the item at this position takes.
		return n_getSpanSize (position);
	}

	private native int n_getSpanSize (int position);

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
