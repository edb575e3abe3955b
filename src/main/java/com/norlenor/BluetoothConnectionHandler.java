package com.norlenor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.bluetooth.DataElement;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

 /**
  * Handles one Bluetooth link. run() reads frames on its own thread while a MessageSender thread
  * drains outgoing. Each frame is a length of 5 ASCII decimal digits followed by that many payload
  * bytes.
  */
 final class BluetoothConnectionHandler
implements Runnable {
	 // 0 = incoming connection, 1 = outgoing connection
	 private byte mode;
	 public RemoteDevice remoteDevice;

	 byte connectionType;
	 // 1=L2CAP; 2 RFCOMM BlueTooth

	 // related to Connections by direct socket connection (via a serverSocket): -------------
	 private StreamConnection streamConnection;

	 L2CAPConnection l2capConnection;

	 // related to OPEN a connection

	 public ServiceRecord serviceRecord = null;

	 // local properties; the 3 strings below contain all the info to open the connection

	 // BluetoothXYZ Protocol; i.e. btspp or btl2cap
	 private String protocolName;

	 // BluetoothAdd of device (as String)
	 private String address;

	 // L2CAP PSM (hex) or RFCOMM channel id, as listed in the service record
	 private String channelId;

	 // String to tail to the communication link string; it's 
	 //usually empty, ";authenticate = false;encrypt = false / true"
	 private String urlTail;

	 // --------------------------------------------------------------------------------------

	 // object who will receive bytes, connection errors, etc.
	 TaskListener listener = null;

	 // messages having to be sent by this connection
	 final Hashtable outgoing = new Hashtable ();

	 // ----------------- status flag ---------------------
	 public volatile boolean closed;	// is the connection terminated? (set asynchronusly)

	 // ----------------- communication streams -----------
	 private InputStream inputStream;
	 OutputStream outputStream;

	 // ----------------- constructors ---------------------
	 public BluetoothConnectionHandler (
			 final StreamConnection conn, final TaskListener list) {

		 // Used for an accepted SPP stream. If the remote device lookup fails, remoteDevice stays
		 // null.
		 mode = 0;
		 streamConnection = conn;
		 l2capConnection = null;
		 listener = list;
		 connectionType = 2;

		 try {
			 remoteDevice = RemoteDevice.getRemoteDevice (conn);
		 }
		 catch (final Exception ex) {
		 }

		 serviceRecord = null;
		 closed = false;

		 inputStream = null;
		 outputStream = null;
	 }

	 public BluetoothConnectionHandler (
			 final L2CAPConnection conn, final TaskListener list) {

		 mode = 0;
		 l2capConnection = conn;
		 streamConnection = null;
		 listener = list;
		 connectionType = 1;

		 try {
			 remoteDevice = RemoteDevice.getRemoteDevice (conn);
		 }
		 catch (final Exception ex) {
		 }

		 serviceRecord = null;
		 closed = false;

		 inputStream = null;
		 outputStream = null;
	 }

	 /**
	  * Used for an outgoing connection. Attribute 4 is the SDP ProtocolDescriptorList, whose first
	  * entry is L2CAP. If RFCOMM follows it, the channel is kept in decimal; otherwise the PSM is
	  * kept in hex. For example, channel 5 gives "5" and PSM 4097 gives "1001".
	  */
	 public BluetoothConnectionHandler (final TaskListener list,
			 final ServiceRecord sr, final String urlTail) {

		 mode = 1;
		 listener = list;
		 serviceRecord = sr;
		 this.urlTail = urlTail;

		 // -- build a url for an (L2)RFCOMM connection to a remote device
		 // using the info from the service record --

		 // get the bluetooth address of the device as String
		 address = sr.getHostDevice ().getBluetoothAddress ();
		 remoteDevice = sr.getHostDevice ();

		 // -- get the protocol stack info for this service & for the rfcomm if it's there --
		 final Enumeration protocols = (Enumeration)sr
				 .getAttributeValue (4).getValue ();
		 final DataElement l2Cap = (DataElement)protocols.nextElement ();

		 Enumeration attributeList;
		 DataElement channel;

		 if (protocols.hasMoreElements ())	
		 { //the stack has something *after* L2CAP: RFCOMM
			 attributeList = (Enumeration)((DataElement)protocols.nextElement ()).getValue ();
			 attributeList.nextElement (); // skip the protocol UUID
			 channel = (DataElement)attributeList.nextElement ();

			 channelId = "" + channel.getLong ();

			 protocolName = "btspp";
			 connectionType = 2;
		 } else { // L2CAP only
			 attributeList = (Enumeration)l2Cap.getValue ();
			 attributeList.nextElement (); // skip the protocol UUID
			 channel = (DataElement)attributeList.nextElement ();

			 channelId = Long.toString(channel.getLong (),16);
			 protocolName = "btl2cap";
			 connectionType = 1;
		 }

		 closed = false;
		 streamConnection = null;
		 l2capConnection = null;
		 outputStream = null;
		 inputStream = null;
	 }


	 public final synchronized void start() {
		 // get a new thread from the system for this
		 new Thread (this)
		 .start (); //execute *this* thread's run method independently from the current thread
	 }

	 // ---------------- method -----------------

	 // close this connection
	 public final void close () {

		 if (!closed) {
			 closed = true;
			 // destroy the MessageSender

			 // wake up the MessageSender so that it can terminate normally
			 synchronized (outgoing) {
				 // wake up the MessageSender !
				 outgoing.notify ();
			 }


			 // close the connection to the BT device
			 try {
				 if (outputStream != null) {
					 outputStream.close ();
					 outputStream = null; 	//to null, to be sure
				 }
			 }
			 catch (final IOException ex) {
			 }
			 try {
				 if (inputStream != null) {
					 inputStream.close ();
					 inputStream = null; 	//to null, to be sure
				 }
			 }
			 catch (final IOException ex) {
			 }
			 try {
				 if (streamConnection != null) {
					 streamConnection.close ();
					 streamConnection = null;
				 }
			 }
			 catch (final IOException ex) {
			 }
			 try {
				 if (l2capConnection != null) {
					 l2capConnection.close ();
					 l2capConnection = null;
				 }
			 }
			 catch (final IOException ex) {
			 }
		 }
	 }

	 public final void run () {

		 byte[] input;
		 int number = 0;

		 if (mode == 0) { //////////////// INCOMING (on the device accepting incoming connection)

			 try {
				 // An accepted L2CAP link has no streams and is read through receive() below.
				 if (connectionType == 2) { //connection established directly to socket : SPP connection established
					 inputStream = streamConnection.openInputStream ();
					 outputStream = streamConnection.openOutputStream ();
				 }

				 //---- launch the new thread for the MessageSender --------
				 final MessageSender ms = new MessageSender (this, this);
				 new Thread (ms)
				 .start (); //execute ms.run method independently from the current thread
			 }
			 catch (final IOException ex) {
				 System.out.println ("MADBluetoothConnectionHandler.run "
						 + ex + ": " + ex.getMessage ());
				 // On failure the reader ends before any sender thread exists.
				 listener.onMessage (this, ex.getMessage ());
				 return; 			//nothing else to do
			 }

			 // ---- loop that listens for input messages arriving from the socket -----

			 while (!closed) {
				 // The handler lock is held while a read blocks, so other synchronized methods of
				 // this handler wait until a frame arrives or the link fails.
				 synchronized (this) {
					 number = 0;
					 try {
						 //---- read an input message --------
						 // LISTEN for a message. THIS CODE BLOCKS WHILE WAITING
						 //            for a message ARRIVING FROM THE SOCKET

						 if (connectionType == 1) { // L2CAP connection established.
							 // One L2CAP packet carries a whole frame. The length is checked
							 // against the buffer size minus the 5-byte header; for example, an
							 // MTU of 672 allows at most 667 payload bytes.
							 final byte[] inputBuffer = new byte[l2capConnection
							                                      .getReceiveMTU ()];
							 // if any message arrives from the socket, it will be read in this array
							 l2capConnection
							 .receive (inputBuffer);
							 number = parseLength (inputBuffer);
							 if (number < 0 || number > inputBuffer.length - 5) {
								 number = 0;
								 throw new IOException ("Invalid message length");
							 }
							 input = new byte[number];
							 for (int k = 0; k < number; k++) {
								 input[k] = inputBuffer[k
								                         + 5];
							 }
							 listener
							 .onBytes (this, input);
						 }
						 else { // SPP connection established
							 input = new byte[5];

							 // The header is read completely before the payload. A length can
							 // reach 99999 and is checked only for being digits.
							 readFully (inputStream, input); //get header
							 number = parseLength (input);
							 if (number < 0) {
								 number = 0;
								 throw new IOException ("Invalid message length");
							 }

							 input = new byte[number];

							 readFully (inputStream, input);	

							 // notify the listener of the incoming message
							 listener.onBytes (this, input);
						 }
					 }
					 catch (final IOException ex) {
						 // number stays 0 when the failure came before a valid length, including a
						 // rejected one, so that case is reported as a cancel. Later failures are
						 // reported with their exception. Notifications are skipped if close()
						 // already ran elsewhere.
						 if (!closed) { // severed connection
							 close ();
							 if (number == 0) {
								 listener.onCancel (this);
							 }
							 else {
								 listener.onCancelFailed (this, ex);
							 }
						 }
					 }
				 } //synchronized

			 }
		 }
		 else if (mode == 1) {
			 ////////////// OUTGOING (on the device sending the request to open the connection)

			 // --------------- setup the I/O streams -------------

			 // ---------------- create a thread object that listens for input messages --------------
			 // I can do it only after the streams are created (can't listen if not open)

			 try {
				 synchronized (this) {
					 final StringBuffer urlStB = new StringBuffer ();
					 urlStB.append (protocolName);
					 urlStB.append ("://");
					 urlStB.append (address);
					 urlStB.append (":");
					 urlStB.append (channelId);

					 urlStB.append (urlTail); //to be followed by nothing, ";authenticate=true", ";encrypt=true" or ";authenticate=true;encrypt=true"

					 final String urlString = urlStB.toString ();

					 if (connectionType == 1) {
						 l2capConnection = (L2CAPConnection)Connector.open (urlString);
					 }
					 else {
						 streamConnection = (StreamConnection)Connector.open (urlString);
						 inputStream = streamConnection.openInputStream ();
						 outputStream = streamConnection.openOutputStream ();
					 }

					 //---- launch the new thread for the MessageSender --------
					 //create the MessageSender
					 final MessageSender ms = new MessageSender (this, this);
					 // Start!
					 new Thread (ms).start (); //execute ms.run method independently from the current thread

					 // -------- notify the listener that the connection succeeded -----------
					 listener.onStart (this);
				 }
			 }
			 catch (final Exception ex) { // JSR82 could fail with another exception than IOException ... for example a SecurityException !
				 // RARE EVENTS: incoming connection refused, or any other streams creation error
				 System.out.println ("MADBluetoothConnectionHandler.run " + "open connections "
						 + ex + ": " + ex.getMessage ());

				 // --------- close and notify failure -----------------
				 close (); //close anyway
				 listener.onStartFailed (this, ex); //notify failure
				 return; //finished with the failure
			 }

			 // ---- loop that listens for input messages arriving from the socket -----
			 

			 while (!closed) {
				 synchronized (this) {
					 number = 0;
					 try {
						 if (connectionType == 1) { // L2CAP connection established.
							 final byte[] inputBuffer = new byte[l2capConnection
							                                      .getReceiveMTU ()];
							 // if any message arrives from the socket, it will be read in this array
							 l2capConnection
							 .receive (inputBuffer);
							 number = parseLength (inputBuffer);
							 if (number < 0 || number > inputBuffer.length - 5) {
								 number = 0;
								 throw new IOException ("Invalid message length");
							 }
							 input = new byte[number];
							 for (int k = 0; k < number; k++) {
								 input[k] = inputBuffer[k
								                         + 5];
							 }
							 listener
							 .onBytes (this, input);
						 }
						 else { // SPP connection established
							 input = new byte[5];

							 readFully (inputStream, input); //get header
							 number = parseLength (input);
							 if (number < 0) {
								 number = 0;
								 throw new IOException ("Invalid message length");
							 }

							 input = new byte[number];

							 readFully (inputStream, input);	

							 // notify the listener of the incoming message
							 listener.onBytes (this, input);


						 }
					 }
					 catch (final IOException ex) { // RARE EVENT: internal error
						 if (!closed) {
							 close ();
							 if (number == 0) {
								 listener.onCancel (this);
							 }
							 else {
								 listener.onCancelFailed (this, ex);
							 }
						 }
					 }
				 } //synchronized
			 }
		 }
	 }

	 // ----------------- auxiliary (static) methods ----------------

	 /**
	  * Reads entirely the data on the stream; if the data isn't completed,
	  * throws an IOException
	  */
	 private static void readFully (final InputStream in, final byte[] data) throws IOException {
		 int offset = 0;
		 int bytesRead;

		 // read() may return fewer bytes than asked for, so the loop repeats. End of stream before
		 // the array is full throws.
		 while (offset < data.length) {
			 bytesRead = in.read (data, offset, data.length - offset);
			 if (bytesRead == -1) {
				 throw new IOException ("Input stream closed"); 
			 }
			 offset += bytesRead;
		 }
	 }

	 // parses the 5-digit decimal length header; returns -1 if it is malformed
	 private static int parseLength (final byte[] l) {
		 int sum = 0;

		 if (l.length < 5) {
			 return -1;
		 }

		 for (int k = 0; k < 5; k++) {
			 final int digit = l[k] - '0';
			 if (digit < 0 || digit > 9) {
				 return -1;
			 }
			 sum = sum * 10 + digit;
		 }

		 return sum;
	 }

	 //---------------------------- send message -----------------------

	 /* SEND MESSAGE */
	 public final void enqueue (final Integer key, final byte[] message) {
		 synchronized (outgoing) {
			 outgoing.put (key, message);
			 outgoing.notify (); //notify the MessageSender
		 }
	 }

	 /**
	  * Writes the length as 5 ASCII digits, most significant first, so 42 becomes "00042". Only
	  * the lowest five digits are written, so callers keep the length at or below 99999.
	  */
	 static void writeLength (int length, final byte[] buffer) {
		 // has to fit in 5 bytes
		 for (int k = 4; k >= 0; k--) {
			 buffer[k] = (byte)('0' + length % 10);
			 length /= 10;
		 }
	 }

 }
