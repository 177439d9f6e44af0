/*
 * Abstract RecyclerView adapter whose item count, view types and binding are answered by a managed
 * .NET type. The static block registers those three native methods with the Mono runtime; each
 * Java override forwards its arguments and returns the native result. onCreateViewHolder is not
 * overridden here, so a concrete subclass must supply it.
 */
package telmevel;

public abstract class SectionedRecyclerViewAdapter
	extends androidx.recyclerview.widget.RecyclerView.Adapter
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_getItemCount:()I:GetGetItemCountHandler\n" +
			"n_getItemViewType:(I)I:GetGetItemViewType_IHandler\n" +
			"n_onBindViewHolder:(Landroidx/recyclerview/widget/RecyclerView$ViewHolder;I)V:GetOnBindViewHolder_Landroidx_recyclerview_widget_RecyclerView_ViewHolder_IHandler\n" +
			"";
		mono.android.Runtime.register ("AxioCode.Android.SectionedRecyclerViewAdapter, FEIHorseApp_Android", SectionedRecyclerViewAdapter.class, __md_methods);
	}


	public SectionedRecyclerViewAdapter ()
	{
		super ();
		if (getClass () == SectionedRecyclerViewAdapter.class)
			mono.android.TypeManager.Activate ("AxioCode.Android.SectionedRecyclerViewAdapter, FEIHorseApp_Android", "", this, new java.lang.Object[] {  });
	}


	public int getItemCount ()
	{
		// RecyclerView uses this count to size the list, so positions passed to the two calls
		// below range from 0 to this value minus one.
		return n_getItemCount ();
	}

	private native int n_getItemCount ();


	public int getItemViewType (int position)
	{
		// The returned type is what RecyclerView passes to onCreateViewHolder when it needs a
		// holder for this position.
		return n_getItemViewType (position);
	}

	private native int n_getItemViewType (int position);


	public void onBindViewHolder (androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position)
	{
		// The holder is one created by the subclass's onCreateViewHolder for this position's view
		// type.
		n_onBindViewHolder (holder, position);
	}

	private native void n_onBindViewHolder (androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position);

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
