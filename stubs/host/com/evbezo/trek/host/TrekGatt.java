package com.evbezo.trek.host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Part of the stand-in Trek: the phone's GATT client (Robolectric's BluetoothGatt shadow, registered
 * in robolectric.properties) hands every request of the app to the stand-in Trek it is connected to,
 * which answers later on its own thread, as a phone's Bluetooth stack does.
 */
@Implements(BluetoothGatt.class)
public class TrekGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    private TrekStandIn trek() {
        return TrekStandIn.of(gatt);
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (trek() == null) {
            return false;
        }
        trek().later(() -> super.discoverServices());
        return true;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return trek() != null;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return trek() != null && trek().read(gatt, characteristic);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return trek() != null && trek().write(gatt, characteristic);
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return trek() != null && trek().writeDescriptor(gatt, descriptor);
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (trek() != null) {
            trek().dropLink(gatt, BluetoothGatt.GATT_SUCCESS);
        }
    }
}
