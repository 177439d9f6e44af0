/*
 * Connects an Android activity to its managed .NET counterpart and acts as the receiver for three
 * scanner SDK callback interfaces. When the class loads, its static block registers a table of
 * native method bindings with the Mono runtime. The constructor then creates the managed peer
 * object. Each lifecycle override and each SDK callback passes its arguments unchanged to a
 * private native method, and that method's body is the managed handler bound at registration, so
 * no decision is made on the Java side. A lazily created list keeps Java objects reachable for the
 * managed side until it clears them.
 */
package jalvoria;

public class BluetoothTestPageActivity
	extends android.app.Activity
	implements
		mono.android.IGCUserPeer,
		com.bellavex.v8msdk.ReaderInterface.ReaderInterfaceCallbacks,
		com.melromex.scannersdk.ScanServiceListener,
		pt.ley.fei.sdk.DatamarsScanServiceDelegate
{
/** @hide */
	public static final String __md_methods;
	static {
		// The two n_updateStatus entries share a name and differ only in their JNI signatures,
		// (I)V versus the ConnectionStatus form, so each overload is bound to its own handler.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onRequestPermissionsResult:(I[Ljava/lang/String;[I)V:GetOnRequestPermissionsResult_IarrayLjava_lang_String_arrayIHandler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"n_battery:(I)V:GetBattery_IHandler:Com.Bellavex.V8msdk.ReaderInterface/IReaderInterfaceCallbacksInvoker, V8MAndroidSDK\n" +
			"n_btError:(Lcom/bellavex/v8msdk/V8mBluetoothError;)V:GetBtError_Lcom_bellavex_v8msdk_V8mBluetoothError_Handler:Com.Bellavex.V8msdk.ReaderInterface/IReaderInterfaceCallbacksInvoker, V8MAndroidSDK\n" +
			"n_connected:()V:GetConnectedHandler:Com.Bellavex.V8msdk.ReaderInterface/IReaderInterfaceCallbacksInvoker, V8MAndroidSDK\n" +
			"n_connecting:()V:GetConnectingHandler:Com.Bellavex.V8msdk.ReaderInterface/IReaderInterfaceCallbacksInvoker, V8MAndroidSDK\n" +
			"n_connectionError:(Lcom/bellavex/v8msdk/V8mConnectionError;)V:GetConnectionError_Lcom_bellavex_v8msdk_V8mConnectionError_Handler:Com.Bellavex.V8msdk.ReaderInterface/IReaderInterfaceCallbacksInvoker, V8MAndroidSDK\n" +
			"n_disconnected:(Lcom/bellavex/v8msdk/V8mDisconnectionCause;)V:GetDisconnected_Lcom_bellavex_v8msdk_V8mDisconnectionCause_Handler:Com.Bellavex.V8msdk.ReaderInterface/IReaderInterfaceCallbacksInvoker, V8MAndroidSDK\n" +
			"n_endUpdate:(ZLcom/bellavex/v8msdk/V8mDeviceUpdateStatus;)V:GetEndUpdate_ZLcom_bellavex_v8msdk_V8mDeviceUpdateStatus_Handler:Com.Bellavex.V8msdk.ReaderInterface/IReaderInterfaceCallbacksInvoker, V8MAndroidSDK\n" +
			"n_export:(Lcom/bellavex/v8msdk/ScanResult;I)V:GetExport_Lcom_bellavex_v8msdk_ScanResult_IHandler:Com.Bellavex.V8msdk.ReaderInterface/IReaderInterfaceCallbacksInvoker, V8MAndroidSDK\n" +
			"n_scan:(Lcom/bellavex/v8msdk/ScanResult;Z)V:GetScan_Lcom_bellavex_v8msdk_ScanResult_ZHandler:Com.Bellavex.V8msdk.ReaderInterface/IReaderInterfaceCallbacksInvoker, V8MAndroidSDK\n" +
			"n_scanFailure:()V:GetScanFailureHandler:Com.Bellavex.V8msdk.ReaderInterface/IReaderInterfaceCallbacksInvoker, V8MAndroidSDK\n" +
			"n_scanFeedback:(Z)V:GetScanFeedback_ZHandler:Com.Bellavex.V8msdk.ReaderInterface/IReaderInterfaceCallbacksInvoker, V8MAndroidSDK\n" +
			"n_startUpdate:(I)V:GetStartUpdate_IHandler:Com.Bellavex.V8msdk.ReaderInterface/IReaderInterfaceCallbacksInvoker, V8MAndroidSDK\n" +
			"n_updateStatus:(I)V:GetUpdateStatus_IHandler:Com.Bellavex.V8msdk.ReaderInterface/IReaderInterfaceCallbacksInvoker, V8MAndroidSDK\n" +
			"n_version:(Ljava/lang/String;)V:GetVersion_Ljava_lang_String_Handler:Com.Bellavex.V8msdk.ReaderInterface/IReaderInterfaceCallbacksInvoker, V8MAndroidSDK\n" +
			"n_didReceiveScan:(Lcom/melromex/scannersdk/MicrochipScan;)V:GetDidReceiveScan_Lcom_melromex_scannersdk_MicrochipScan_Handler:Com.Melromex.Scannersdk.IScanServiceListenerInvoker, AllFlexAndroidSDK\n" +
			"n_notifyConnectFailure:()V:GetNotifyConnectFailureHandler:Com.Melromex.Scannersdk.IScanServiceListenerInvoker, AllFlexAndroidSDK\n" +
			"n_notifyDeviceDisconnected:()V:GetNotifyDeviceDisconnectedHandler:Com.Melromex.Scannersdk.IScanServiceListenerInvoker, AllFlexAndroidSDK\n" +
			"n_notifyDeviceNotFound:()V:GetNotifyDeviceNotFoundHandler:Com.Melromex.Scannersdk.IScanServiceListenerInvoker, AllFlexAndroidSDK\n" +
			"n_updateStatus:(Lcom/melromex/scannersdk/ScanServiceListener$ConnectionStatus;)V:GetUpdateStatus_Lcom_melromex_scannersdk_ScanServiceListener_ConnectionStatus_Handler:Com.Melromex.Scannersdk.IScanServiceListenerInvoker, AllFlexAndroidSDK\n" +
			"n_didReceivedMessage:(Lpt/ley/fei/sdk/model/FeiSdkDeviceMessage;)V:GetDidReceivedMessage_Lpt_ley_fei_sdk_model_FeiSdkDeviceMessage_Handler:PT.Ley.Fei.Sdk.IDatamarsScanServiceDelegateInvoker, DatamarsAndroidSDKBinding\n" +
			"n_discoveredDevicesListChanged:(Ljava/util/List;)V:GetDiscoveredDevicesListChanged_Ljava_util_List_Handler:PT.Ley.Fei.Sdk.IDatamarsScanServiceDelegateInvoker, DatamarsAndroidSDKBinding\n" +
			"n_isBlutoothEnabledStateChanged:(Z)V:GetIsBlutoothEnabledStateChanged_ZHandler:PT.Ley.Fei.Sdk.IDatamarsScanServiceDelegateInvoker, DatamarsAndroidSDKBinding\n" +
			"n_isScanningStateChanged:(Z)V:GetIsScanningStateChanged_ZHandler:PT.Ley.Fei.Sdk.IDatamarsScanServiceDelegateInvoker, DatamarsAndroidSDKBinding\n" +
			"n_newDevicesConnections:(Ljava/util/List;)V:GetNewDevicesConnections_Ljava_util_List_Handler:PT.Ley.Fei.Sdk.IDatamarsScanServiceDelegateInvoker, DatamarsAndroidSDKBinding\n" +
			"n_pairedDevicesListChanged:(Ljava/util/List;)V:GetPairedDevicesListChanged_Ljava_util_List_Handler:PT.Ley.Fei.Sdk.IDatamarsScanServiceDelegateInvoker, DatamarsAndroidSDKBinding\n" +
			"";
		// Runs once, during class initialisation, before any instance exists or any native method
		// can be called; it hands the table to the runtime, which binds each n_ method to the
		// managed type named in the first argument.
		mono.android.Runtime.register ("FEIHorseApp_Android.BluetoothTestPageActivity, FEIHorseApp_Android", BluetoothTestPageActivity.class, __md_methods);
	}


	public BluetoothTestPageActivity ()
	{
		super ();
		// Activation happens only when the object's class is exactly this one, so this constructor
		// does not create a peer for a subclass instance; the empty signature string and empty
		// argument array select the managed parameterless constructor.
		if (getClass () == BluetoothTestPageActivity.class)
			mono.android.TypeManager.Activate ("FEIHorseApp_Android.BluetoothTestPageActivity, FEIHorseApp_Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Every public callback below follows this pattern: it forwards its arguments untouched to its
	 * native twin, so any change in behaviour belongs in the managed handler rather than here.
	 */
	public void onCreate (android.os.Bundle p0)
	{
		n_onCreate (p0);
	}

	private native void n_onCreate (android.os.Bundle p0);


	/**
	 * p0 is the request code, and p1 and p2 are parallel arrays of permission names and grant
	 * results; all three reach the managed side as they are, including when the arrays are empty.
	 */
	public void onRequestPermissionsResult (int p0, java.lang.String[] p1, int[] p2)
	{
		n_onRequestPermissionsResult (p0, p1, p2);
	}

	private native void n_onRequestPermissionsResult (int p0, java.lang.String[] p1, int[] p2);


	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();


	/**
	 * From here through version, the methods implement the first SDK's reader callbacks, and each
	 * of their registration entries names that SDK's invoker type.
	 */
	public void battery (int p0)
	{
		n_battery (p0);
	}

	private native void n_battery (int p0);


	public void btError (com.bellavex.v8msdk.V8mBluetoothError p0)
	{
		n_btError (p0);
	}

	private native void n_btError (com.bellavex.v8msdk.V8mBluetoothError p0);


	public void connected ()
	{
		n_connected ();
	}

	private native void n_connected ();


	public void connecting ()
	{
		n_connecting ();
	}

	private native void n_connecting ();


	public void connectionError (com.bellavex.v8msdk.V8mConnectionError p0)
	{
		n_connectionError (p0);
	}

	private native void n_connectionError (com.bellavex.v8msdk.V8mConnectionError p0);


	public void disconnected (com.bellavex.v8msdk.V8mDisconnectionCause p0)
	{
		n_disconnected (p0);
	}

	private native void n_disconnected (com.bellavex.v8msdk.V8mDisconnectionCause p0);


	/**
	 * Both arguments are forwarded together, so the managed handler receives the boolean and the
	 * status object in one call.
	 */
	public void endUpdate (boolean p0, com.bellavex.v8msdk.V8mDeviceUpdateStatus p1)
	{
		n_endUpdate (p0, p1);
	}

	private native void n_endUpdate (boolean p0, com.bellavex.v8msdk.V8mDeviceUpdateStatus p1);


	public void export (com.bellavex.v8msdk.ScanResult p0, int p1)
	{
		n_export (p0, p1);
	}

	private native void n_export (com.bellavex.v8msdk.ScanResult p0, int p1);


	public void scan (com.bellavex.v8msdk.ScanResult p0, boolean p1)
	{
		n_scan (p0, p1);
	}

	private native void n_scan (com.bellavex.v8msdk.ScanResult p0, boolean p1);


	public void scanFailure ()
	{
		n_scanFailure ();
	}

	private native void n_scanFailure ();


	public void scanFeedback (boolean p0)
	{
		n_scanFeedback (p0);
	}

	private native void n_scanFeedback (boolean p0);


	public void startUpdate (int p0)
	{
		n_startUpdate (p0);
	}

	private native void n_startUpdate (int p0);


	/**
	 * This int overload of updateStatus belongs to the first SDK; the ConnectionStatus overload
	 * further down belongs to the second. Java picks between them by argument type, and each one
	 * reaches a separate native method.
	 */
	public void updateStatus (int p0)
	{
		n_updateStatus (p0);
	}

	private native void n_updateStatus (int p0);


	public void version (java.lang.String p0)
	{
		n_version (p0);
	}

	private native void n_version (java.lang.String p0);


	/**
	 * The second SDK's scan-service listener callbacks start here and run through the
	 * ConnectionStatus overload of updateStatus.
	 */
	public void didReceiveScan (com.melromex.scannersdk.MicrochipScan p0)
	{
		n_didReceiveScan (p0);
	}

	private native void n_didReceiveScan (com.melromex.scannersdk.MicrochipScan p0);


	public void notifyConnectFailure ()
	{
		n_notifyConnectFailure ();
	}

	private native void n_notifyConnectFailure ();


	public void notifyDeviceDisconnected ()
	{
		n_notifyDeviceDisconnected ();
	}

	private native void n_notifyDeviceDisconnected ();


	public void notifyDeviceNotFound ()
	{
		n_notifyDeviceNotFound ();
	}

	private native void n_notifyDeviceNotFound ();


	/**
	 * Although it shares a name with the int overload above, this method has its own native method
	 * and its own binding entry, so neither overload's handler can receive the other's calls.
	 */
	public void updateStatus (com.melromex.scannersdk.ScanServiceListener.ConnectionStatus p0)
	{
		n_updateStatus (p0);
	}

	private native void n_updateStatus (com.melromex.scannersdk.ScanServiceListener.ConnectionStatus p0);


	/**
	 * The remaining callbacks implement the third SDK's delegate interface;
	 * isBlutoothEnabledStateChanged keeps the interface's spelling, which has to match for the
	 * override and its binding entry to line up.
	 */
	public void didReceivedMessage (pt.ley.fei.sdk.model.FeiSdkDeviceMessage p0)
	{
		n_didReceivedMessage (p0);
	}

	private native void n_didReceivedMessage (pt.ley.fei.sdk.model.FeiSdkDeviceMessage p0);


	/**
	 * The List parameters are raw types and are passed on unchecked, so their element types are
	 * whatever the SDK supplies.
	 */
	public void discoveredDevicesListChanged (java.util.List p0)
	{
		n_discoveredDevicesListChanged (p0);
	}

	private native void n_discoveredDevicesListChanged (java.util.List p0);


	public void isBlutoothEnabledStateChanged (boolean p0)
	{
		n_isBlutoothEnabledStateChanged (p0);
	}

	private native void n_isBlutoothEnabledStateChanged (boolean p0);


	public void isScanningStateChanged (boolean p0)
	{
		n_isScanningStateChanged (p0);
	}

	private native void n_isScanningStateChanged (boolean p0);


	public void newDevicesConnections (java.util.List p0)
	{
		n_newDevicesConnections (p0);
	}

	private native void n_newDevicesConnections (java.util.List p0);


	public void pairedDevicesListChanged (java.util.List p0)
	{
		n_pairedDevicesListChanged (p0);
	}

	private native void n_pairedDevicesListChanged (java.util.List p0);

	/**
	 * Holds Java references on behalf of the managed side, so each added object stays reachable
	 * for as long as this activity does; it stays null until the first add.
	 */
	private java.util.ArrayList refList;
	/**
	 * Accepts null and duplicate objects as ArrayList does, and each call appends one more entry.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Drops every held reference but keeps the empty list for reuse; before the first add there is
	 * nothing to clear, so it does nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
