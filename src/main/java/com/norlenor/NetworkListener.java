/*
 * Callbacks grouped by subject: registration state, device discovery, per-service events and data,
 * per-device events and data, and send errors. Service callbacks name the ServiceRecord and device
 * callbacks the RemoteDevice, each with an int type code that the interface does not define.
 */
package com.norlenor;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Receives the Bluetooth events of BluetoothManager, its ConnectionAcceptor (incoming devices) and
 * its ConnectionPool (outgoing service connections).
 */
public interface NetworkListener {

	void onRegistrationState(int state);

	void onRegistrationError(Exception exception);

	void onDeviceFound(RemoteDevice remoteDevice);

	void onDiscoveryEvent(int agentType, int event);

	void onDiscoveryError(int agentType, Exception exception);

	void onServiceFound(ServiceRecord serviceRecord);

	void onServiceEvent(ServiceRecord serviceRecord, int type, int errorCode);

	void onServiceError(ServiceRecord serviceRecord, int type, Exception exception);

	void onServiceData(ServiceRecord serviceRecord, int type, byte[] data);

	void onDeviceEvent(RemoteDevice remoteDevice, int type);

	/**
	 * Carries only a type code, with no device or service record attached.
	 */
	void onEventCode(int type);

	void onDeviceData(RemoteDevice remoteDevice, int type, byte[] data);

	void onSendError(RemoteDevice remoteDevice, Exception exception);
}
