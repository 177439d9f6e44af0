/*
 * Robolectric tests for Java peer classes that pass Android callbacks to a managed runtime. On
 * construction, each peer asks mono.android.TypeManager to activate its managed type with a
 * constructor signature. Each peer also lists its native methods in a static __md_methods string
 * and registers that string with mono.android.Runtime under the managed type name. The tests
 * compare what TypeManager.activated and Runtime.registered hold against the peer's reflected
 * native methods and the expected names and signatures.
 */
package peers

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import dorsalia.DownloadBroadcast
import dorsalia.NavigationControllerBroadcastReceiver
import jalvoria.BluetoothTestPageActivity
import jalvoria.CropImageActivity
import java.lang.reflect.Modifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import telmevel.BaseViewHolder
import telmevel.SectionedRecyclerViewAdapter
import telmevel.SectionedRecyclerViewAdapter_MySpanSizeLookup
import testsupport.Bluetooth.app

@RunWith(RobolectricTestRunner::class)
class JavaPeersTest {
    /**
     * Builds a JNI type descriptor: int[] gives "[I" and String gives "Ljava/lang/String;".
     * Primitives other than int, boolean, void and long throw on the !! lookup.
     */
    private fun descriptor(type: Class<*>): String = when {
        type.isArray -> "[" + descriptor(type.componentType!!)
        type.isPrimitive -> mapOf(Int::class.javaPrimitiveType to "I", Boolean::class.javaPrimitiveType to "Z",
            Void.TYPE to "V", Long::class.javaPrimitiveType to "J")[type]!!
        else -> "L" + type.name.replace('.', '/') + ";"
    }

    /** Each native method of [peer] is listed once in __md_methods with its JNI signature, and the list is registered. */
    private fun assertRegistered(peer: Class<*>, managedType: String) {
        // Each entry looks like "name:signature:…"; blank lines are dropped, and only the first
        // two fields are compared with the reflected native methods.
        val listed = (peer.getField("__md_methods").get(null) as String).lines().filter { it.isNotEmpty() }
            .map { it.split(":").let { parts -> parts[0] + ":" + parts[1] } }
        val natives = peer.declaredMethods.filter { Modifier.isNative(it.modifiers) }
            .map { m -> m.name + ":(" + m.parameterTypes.joinToString("") { descriptor(it) } + ")" + descriptor(m.returnType) }
        assertEquals(natives.sorted(), listed.sorted())
        // The registered value must be the whole __md_methods string, not just the same methods.
        assertEquals(peer.getField("__md_methods").get(null), mono.android.Runtime.registered[managedType])
    }

    /**
     * Clears earlier activations, so build must record exactly one activation, formatted
     * "type|signature", with an empty signature for a no-argument constructor.
     */
    private fun assertActivated(managedType: String, signature: String, build: () -> Any) {
        mono.android.TypeManager.activated.clear()
        build()
        assertEquals(listOf("$managedType|$signature"), mono.android.TypeManager.activated)
    }

    @Test
    fun bluetoothTestPageTakesTheThreeSdksCallbacksAndRegistersThem() {
        val type = "FEIHorseApp_Android.BluetoothTestPageActivity, FEIHorseApp_Android"
        BluetoothTestPageActivity()
        assertEquals(listOf("$type|"), mono.android.TypeManager.activated.filter { it.startsWith(type) })
        assertRegistered(BluetoothTestPageActivity::class.java, type)
    }

    @Test
    fun cropImageActivityRegistersItsMethodsAndActivatesItsPeer() {
        val type = "FEIHorseApp_Android.CropImageActivity, FEIHorseApp_Android"
        assertActivated(type, "") { CropImageActivity() }
        assertActivated(type, "System.Int32, mscorlib") { CropImageActivity(7) }
        assertRegistered(CropImageActivity::class.java, type)
    }

    @Test
    fun receiversRegisterTheirMethodsAndActivateOnlyForTheirOwnClass() {
        assertActivated("DownloadBroadcast, FEIHorseApp_Android", "") { DownloadBroadcast() }
        assertRegistered(DownloadBroadcast::class.java, "DownloadBroadcast, FEIHorseApp_Android")
        val navigation = "NavigationControllerBroadcastReceiver, FEIHorseApp_Android"
        assertActivated(navigation, "") { NavigationControllerBroadcastReceiver() }
        assertRegistered(NavigationControllerBroadcastReceiver::class.java, navigation)
        mono.android.TypeManager.activated.clear()
        // A subclass records no activation, so a peer constructor activates its managed type only
        // when the object's class is the peer itself.
        object : NavigationControllerBroadcastReceiver() {}
        assertTrue(mono.android.TypeManager.activated.isEmpty())
    }

    @Test
    fun sectionedAdapterAndItsHelpersRegisterAndActivate() {
        val adapterType = "AxioCode.Android.SectionedRecyclerViewAdapter, FEIHorseApp_Android"
        // The abstract onCreateViewHolder must be supplied, so the adapter is an anonymous
        // subclass; because of that, its activation is not checked, only its registration.
        val adapter = object : SectionedRecyclerViewAdapter() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BaseViewHolder(View(parent.context))
        }
        assertRegistered(SectionedRecyclerViewAdapter::class.java, adapterType)
        val lookup = "AxioCode.Android.SectionedRecyclerViewAdapter+MySpanSizeLookup, FEIHorseApp_Android"
        // The signature lists the constructor's parameter types as managed names separated by a
        // colon.
        assertActivated(lookup, "$adapterType:AndroidX.RecyclerView.Widget.GridLayoutManager, Xamarin.AndroidX.RecyclerView") {
            SectionedRecyclerViewAdapter_MySpanSizeLookup(adapter, GridLayoutManager(app, 2))
        }
        assertRegistered(SectionedRecyclerViewAdapter_MySpanSizeLookup::class.java, lookup)
        val holder = "AxioCode.Android.BaseViewHolder, FEIHorseApp_Android"
        assertActivated(holder, "Android.Views.View, Mono.Android") { BaseViewHolder(View(app)) }
        assertRegistered(BaseViewHolder::class.java, holder)
    }
}
