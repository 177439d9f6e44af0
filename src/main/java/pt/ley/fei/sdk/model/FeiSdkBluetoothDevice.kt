/*
 * Bluetooth device model holding address, names, pairing state, service UUIDs and class, with
 * Android bond codes reduced to a three-value pairing enum.
 */
package pt.ley.fei.sdk.model

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import java.util.UUID

data class FeiSdkBluetoothDevice(
    val address: String,
    val name: String?,
    val alias: String?,
    val pairState: PairState,
    val uuid: List<UUID> = emptyList(),
    val bluetoothClass: BluetoothClass,
) {
    enum class PairState {
        PAIRED,
        PAIRING,
        NONE,
    }

    companion object {
        /**
         * Any code besides bonding or bonded, including BOND_NONE, becomes NONE.
         */
        fun toPairState(androidInt: Int): PairState =
            when (androidInt) {
                BluetoothDevice.BOND_BONDING -> PairState.PAIRING
                BluetoothDevice.BOND_BONDED -> PairState.PAIRED
                else -> PairState.NONE
            }
    }
}
