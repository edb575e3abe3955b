/*
 * Runs as a thread that opens a Bluetooth service notifier at serviceUrl, as L2CAP when
 * protocolType is 1 and as a stream otherwise. It reports readiness or failure to manager, then
 * blocks in acceptAndOpen until stopped is set. serviceUrl, protocolType, connections and stopped
 * are set from outside before run. Because the constructor leaves stopped true, run opens the
 * notifier and returns unless stopped is cleared first. Handler callbacks arrive through
 * TaskListener and become numeric codes for manager.listener, and manager.connectionCount follows
 * additions and removals.
 */
package com.norlenor;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Accepts incoming Bluetooth connections, wraps each in a BluetoothConnectionHandler and reports
 * events to manager.listener.
 */
final class ConnectionAcceptor
    implements TaskListener, Runnable
{

    String serviceUrl;
    int protocolType;
    StreamConnectionNotifier streamNotifier;
    L2CAPConnectionNotifier l2capNotifier;
    public boolean stopped;
    int packetCount;
    Vector connections;
    final BluetoothManager manager;

    ConnectionAcceptor(BluetoothManager manager)
    {
        this.manager = manager;
        // The acceptor starts stopped, so the accept loop runs only if a caller clears this before
        // run.
        stopped = true;
        packetCount = 0;
    }

    /**
     * Finds the handler whose remoteDevice is the same object as remotedevice, closes it, removes
     * it and reports -21 for that device. An unknown device changes nothing. If close throws, the
     * handler stays in connections and -21 goes through onEventCode instead.
     */
    final void closeDevice(RemoteDevice remotedevice)
    {
        int index = -1;
        for(int i = 0; i < connections.size(); i++)
            if(((BluetoothConnectionHandler)connections.elementAt(i)).remoteDevice == remotedevice)
            {
                index = i;
                break;
            }

        if(index != -1)
        {
            try
            {
                BluetoothConnectionHandler handler = (BluetoothConnectionHandler)connections.elementAt(index);
                handler.close();
                removeConnection(handler);
                manager.listener.onDeviceEvent(remotedevice, -21);
            }
            catch(Exception ex)
            {
                manager.listener.onEventCode(-21);
            }
            return;
        } else
        {
            return;
        }
    }

    public final void run()
    {
        try
        {
            if(protocolType == 1)
                l2capNotifier = (L2CAPConnectionNotifier)Connector.open(serviceUrl);
            else
                streamNotifier = (StreamConnectionNotifier)Connector.open(serviceUrl);
            manager.notifyReady();
        }
        catch(SecurityException e)
        {
            manager.notifyError(e);
            // Setting stopped skips the accept loop, since no notifier was opened.
            stopped = true;
            System.out.println("SecurityException while starting Service registration: " + e.getMessage());
        }
        catch(Exception e)
        {
            manager.notifyError(e);
            stopped = true;
            System.out.println("Error while starting Service registration: " + e.getMessage());
        }
        while(!stopped)
        {
            // acceptAndOpen blocks while this object's monitor is held.
            synchronized(this)
            {
                try
                {
                    if(protocolType == 1)
                    {
                        L2CAPConnection conn = l2capNotifier.acceptAndOpen();
                        // stopped is checked again because it may have been set while
                        // acceptAndOpen was blocked; a connection accepted then is not registered.
                        if(!stopped)
                            addConnection(new BluetoothConnectionHandler(conn, this));
                    } else
                    {
                        StreamConnection conn = streamNotifier.acceptAndOpen();
                        if(!stopped)
                            addConnection(new BluetoothConnectionHandler(conn, this));
                    }
                }
                catch(IOException e)
                {
                    System.out.println("IOException occurred during accept and open: " + e.getMessage());
                }
                catch(SecurityException e)
                {
                    System.out.println("IOException occurred during accept and open: " + e.getMessage());
                }
            }
        }
    }

    /**
     * connections and manager.connectionCount change together here and in addConnection.
     */
    private void removeConnection(BluetoothConnectionHandler handler)
    {
        connections.removeElement(handler);
        manager.connectionCount--;
    }

    private void addConnection(BluetoothConnectionHandler handler)
    {
        connections.addElement(handler);
        // The handler is started before it is counted and before -20 is reported to the listener.
        handler.start();
        manager.connectionCount++;
        manager.listener.onDeviceEvent(handler.remoteDevice, -20);
    }

    public final void onStart(BluetoothConnectionHandler handler)
    {
    }

    public final void onStartFailed(BluetoothConnectionHandler handler, Exception exception)
    {
    }

    public final void onMessage(BluetoothConnectionHandler handler, String s)
    {
        // A message from a handler is treated as a failure to open its streams, and the handler is
        // dropped from connections.
        removeConnection(handler);
        System.out.println("Error opening I/O streams: " + s);
    }

    public final void onBytes(BluetoothConnectionHandler handler, byte data[])
    {
        manager.listener.onDeviceData(handler.remoteDevice, -41, data);
    }

    public final void onFinish(BluetoothConnectionHandler handler)
    {
        manager.listener.onDeviceData(handler.remoteDevice, -40, null);
    }

    public final void onFinishFailed(BluetoothConnectionHandler handler, Exception exception)
    {
        manager.listener.onSendError(handler.remoteDevice, exception);
    }

    public final void onCancel(BluetoothConnectionHandler handler)
    {
        // The device is read first and reported with -22 after close and removal.
        RemoteDevice remdev = handler.remoteDevice;
        handler.close();
        removeConnection(handler);
        manager.listener.onDeviceEvent(remdev, -22);
    }

    public final void onCancelFailed(BluetoothConnectionHandler handler, Exception exception)
    {
        manager.listener.onEventCode(-22);
    }
}
