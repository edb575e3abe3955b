/*
 * Describes a remote Bluetooth peer built from either a RemoteDevice or a ServiceRecord; in both
 * cases the device supplies the address. isLinked reports whether either constructor's flag is
 * still set.
 */
package com.norlenor;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class BluetoothPeer
{
    public String name = "unknown";
    RemoteDevice device = null;
    ServiceRecord serviceRecord = null;
    public String address = "unknown";
    public boolean available = false;
    boolean deviceSet = false;
    boolean recordSet = false;
    public String description;

    public BluetoothPeer(String name, String description, RemoteDevice remoteDevice)
    {
        this.name = name;
        device = remoteDevice;
        this.description = description;
        address = device.getBluetoothAddress();
        deviceSet = true;
    }

    /**
     * serviceRecord must not be null, since its host device is read at once.
     */
    public BluetoothPeer(String name, String description, ServiceRecord serviceRecord)
    {
        this.name = name;
        this.description = description;
        this.serviceRecord = serviceRecord;
        device = serviceRecord.getHostDevice();
        address = device.getBluetoothAddress();
        recordSet = true;
    }

    public final boolean isLinked()
    {
        return deviceSet || recordSet;
    }

    /**
     * Clears only the two flags; device, serviceRecord and address keep their values.
     */
    public final void unlink()
    {
        deviceSet = false;
        recordSet = false;
    }
}
