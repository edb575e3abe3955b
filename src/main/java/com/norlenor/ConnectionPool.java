/*
 * Tracks open Bluetooth connection handlers and passes their lifecycle callbacks on to the owner's
 * listener. A handler joins the connections vector and activeCount in onStart, and leaves both in
 * onCancel after it is closed. hasDevice searches that vector by host address. Each callback
 * reports to owner.listener with a fixed code: -20 for start, -22 for cancel, -41 for received
 * bytes and -40 for finish. maxConnections is read once, at construction, from a local device
 * property.
 */
package com.norlenor;

import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;

final class ConnectionPool implements TaskListener {
    int packetCount;
    Vector connections;
    int activeCount;
    /**
     * The local stack's limit on connected devices, or 0 when the property is missing or not a
     * number; Integer.parseInt throws NumberFormatException in both cases.
     */
    int maxConnections;
    final BluetoothManager owner;

    ConnectionPool(final BluetoothManager owner) {
        this.owner = owner;
        this.packetCount = 0;
        this.activeCount = 0;
        this.maxConnections = 0;
        this.connections = new Vector();

        final String prop = LocalDevice.getProperty("bluetooth.connected.devices.max");
        try {
            this.maxConnections = Integer.parseInt(prop);
        } catch (NumberFormatException nfe) {
            this.maxConnections = 0;
            System.out.println("problem while getting maximum number of connections");
        }
    }

    /**
     * Matches on the host device's Bluetooth address, not on the service, so any record from an
     * already pooled device counts as found. Returns false for an empty pool.
     */
    boolean hasDevice(final ServiceRecord service) {
        boolean found = false;
        if (connections != null && connections.size() > 0) {
            int i = 0;
            BluetoothConnectionHandler conn = null;
            while (i < connections.size()) {
                conn = (BluetoothConnectionHandler) connections.elementAt(i);

                if (conn.serviceRecord.getHostDevice().getBluetoothAddress()
                        .equals(service.getHostDevice().getBluetoothAddress())) {
                    found = true;
                    break;
                }
                i++;
            }
        }
        return found;
    }

    /**
     * activeCount drops by one on every call, so each handler must be removed exactly once to keep
     * it equal to connections.size().
     */
    void removeConnection(final BluetoothConnectionHandler connection) {
        connections.removeElement(connection);
        --activeCount;
    }

    public final void onStart(final BluetoothConnectionHandler ch) {
        connections.addElement(ch);
        activeCount++;
        // Reports after the handler is pooled, so hasDevice already sees it when the listener
        // runs.
        owner.listener.onServiceEvent(ch.serviceRecord, -20, 1);
    }

    public final void onStartFailed(final BluetoothConnectionHandler ch, final Exception e) {
        owner.listener.onServiceError(ch.serviceRecord, -20, e);
    }

    public final void onMessage(final BluetoothConnectionHandler ch,
                                final String payload) {
    }

    public final void onBytes(final BluetoothConnectionHandler ch, final byte[] payload) {
        owner.listener.onServiceData(ch.serviceRecord, -41, payload);
    }

    public final void onFinishFailed(final BluetoothConnectionHandler ch, final Exception e) {
    }

    public final void onFinish(final BluetoothConnectionHandler connection) {
        // Reports code -40 with a null payload; the handler stays in the pool until it is
        // cancelled.
        owner.listener.onServiceData(connection.serviceRecord, -40, null);
    }

    public final void onCancel(final BluetoothConnectionHandler ch) {
        // The record is read first so that the event can still name the service after the handler
        // is closed and dropped from the pool.
        final ServiceRecord serviceRecord = ch.serviceRecord;
        ch.close();
        removeConnection(ch);
        owner.listener.onServiceEvent(serviceRecord, -22, 1);
    }

    public final void onCancelFailed(final BluetoothConnectionHandler ch, final Exception e) {
        owner.listener.onServiceError(ch.serviceRecord, -22, e);
    }
}
