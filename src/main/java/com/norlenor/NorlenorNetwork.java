/*
 * Runs a Bluetooth discovery, handshake and chat engine that reacts to callbacks from the shared
 * BluetoothManager and to periodic poll calls. Each discovery round collects up to five nearby
 * devices, searches them for SERVICE_UUID, and handshakes with one service record at a time. The
 * handshake has three steps: version (0/1), meetcard (2/3) and cards (4/5). After the last step
 * the peer joins the client list and the canvas is told. Clients then use the same framed signals
 * for chat requests, accept, decline and busy replies, text with acknowledgements, and
 * disconnects. Every frame starts with a four-byte big-endian signal number. poll resends a
 * stalled handshake step once and then drops the peer.
 */
package com.norlenor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Plays both sides of the handshake: frames that arrive with a service record belong to the
 * initiating side, and frames that arrive with a device belong to the answering side.
 */
public final class NorlenorNetwork implements NetworkListener {
	
    /**
     * Advertised by the server that the constructor starts and searched for on discovered devices;
     * the false flag makes it a 128-bit UUID.
     */
    public static final UUID SERVICE_UUID = 
               new UUID("4a000000000004d65657470686f6e65", false);

	/**
	 * Devices handled in an earlier round; onDeviceFound skips them until an inquiry ends with
	 * fewer than five new candidates, which clears this list.
	 */
	private Vector seenDevices;
	/**
	 * Candidates of the current round, capped at five by onDeviceFound; service searches run over
	 * all of them at once.
	 */
	private Vector discoveredDevices;
	/**
	 * Service records found while another handshake holds currentRecord; poll connects them one at
	 * a time, oldest first.
	 */
	private Vector pendingServices;
	/**
	 * Peers that finished the card exchange; findClient matches them by Bluetooth address.
	 */
	private Vector clients;
	/**
	 * Host addresses already counted as meetcard mismatches, so each one adds to failureCount only
	 * once per round; disconnectAll clears the list.
	 */
	private Vector failedAddresses;
	private boolean running;
	/**
	 * The single outbound handshake in progress; while this is non-null, newly found records are
	 * queued instead of connected.
	 */
	private ServiceRecord currentRecord;
	/**
	 * Version from the last 0/1 signal; it selects the card layout in readCard and is passed to
	 * buildCards.
	 */
	private String remoteVersion;
	/**
	 * Each handshake step has a pending flag and a retried flag; poll resends a pending step once
	 * and drops the peer on the next timeout.
	 */
	private boolean helloSent;
	private boolean helloRetried;
	private boolean queryPending;
	private boolean queryRetried;
	private boolean keyPending;
	private boolean keyRetried;
	/**
	 * Time of the last handshake step or chat request; both timeouts in poll measure from this one
	 * shared value.
	 */
	private long lastActivityTime;
	/**
	 * Start of the current idle spell in poll, or -1 when no spell is being timed.
	 */
	private long idleSince;
	private boolean discoveryCancelled;
	/**
	 * True while any client is available in a chat; version signals are then ignored and chat
	 * requests are answered busy (13).
	 */
	private boolean hasActiveClient;
	/**
	 * Peer whose chat request (6) waits for acceptPending or cancelPending.
	 */
	private BluetoothPeer pendingClient;
	private NorlenorCanvas callback;
	private CardFrameCodec codec;
	/**
	 * remoteName comes from the peer's meetcard and deviceName from the token of its last card
	 * entry; both go into the BluetoothPeer created after the card exchange.
	 */
	private String remoteName;
	private String deviceName;
	/**
	 * Counts mismatched or dropped peers; read through getFailureCount.
	 */
	private int failureCount;
	/**
	 * Set when the inquiry was cut off at five candidates; poll holds back the service search
	 * until the inquiry's event 2 clears it.
	 */
	private boolean discoveryFull;
	/**
	 * Marks a targeted service search for serviceTarget, started by connectTo for a peer known
	 * only by its device; poll starts that search once the manager is free.
	 */
	private boolean serviceSearching;
	/**
	 * Set while a chat request sent by startSession waits for a 7, 8 or 13 reply; poll reports
	 * chat error 3 after 15 s.
	 */
	private boolean meetcardPending;
	private BluetoothPeer serviceTarget;
	/**
	 * Card mask read from the peer's meetcard and passed to buildCards.
	 */
	private int peerCardMask;
	/**
	 * Set when the constructor's Bluetooth setup failed; disconnectAll then does nothing.
	 */
	private boolean initFailed;
	
	public NorlenorNetwork(NorlenorCanvas cb) {
		seenDevices = new Vector();
		discoveredDevices = new Vector();
		pendingServices = new Vector();
		clients = new Vector();
		failedAddresses = new Vector();
		running = false;
		currentRecord = null;
		remoteName = "undefined";
		remoteVersion = null;
		helloSent = false;
		helloRetried = false;
		queryPending = false;
		queryRetried = false;
		keyPending = false;
		keyRetried = false;
		lastActivityTime = 0L;
		idleSince = -1L;
		discoveryCancelled = false;
		hasActiveClient = false;
		pendingClient = null;
		deviceName = "Unknown";
		failureCount = 0;
		discoveryFull = false;
		serviceSearching = false;
		meetcardPending = false;
		serviceTarget = null;
		peerCardMask = 0;
		initFailed = false;
		
		callback = cb;
		codec = new CardFrameCodec(callback);
		
		// Makes the local device generally discoverable, registers this object for manager
		// callbacks, and starts the server. A BluetoothStateException from either the discoverable
		// or the listener step sets initFailed and reports error 0.
		try {
			(LocalDevice.getLocalDevice()).
					setDiscoverable(DiscoveryAgent.GIAC);

			(BluetoothManager.getInstance()).setListener(this);
			(BluetoothManager.getInstance()).
					startServer(SERVICE_UUID, "NorleNor");
		} catch (BluetoothStateException e) {
			initFailed = true;
			callback.onNetworkError(0);
		}
    }
	
	/**
	 * Despite the name, this starts a discovery round. It closes the links of linked clients,
	 * clears the candidates and the per-round failure tracking, and starts an inquiry. It does
	 * nothing while the manager is busy or setup failed.
	 */
	public final void disconnectAll() {
		BluetoothPeer peer;
		
		if (!BluetoothManager.getInstance().busy &&
				!initFailed) {
			for (int i = 0; i < clients.size(); i++) {
				peer = (BluetoothPeer) clients.elementAt(i);
								
				if (peer.isLinked()) {
					NorlenorNetwork.closeClient(peer);
				}
			}
			
			idleSince = -1L;
			running = true;
			discoveredDevices.removeAllElements();
			failureCount = 0;
			failedAddresses.removeAllElements();
						
			// A pending cancellation means an earlier search has not ended yet, so no inquiry
			// starts here; running is set, so poll resumes discovery once the flag is cleared.
			if (!discoveryCancelled) {
				(BluetoothManager.getInstance()).startInquiry();
			}
		}
	}
	
	/**
	 * Stops new rounds. If a search is underway it is cancelled, and discoveryCancelled makes the
	 * end-of-search events skip their follow-up step.
	 */
	public final void stopDiscovery() {
		running = false;
		
		if ((BluetoothManager.getInstance()).busy) {
			discoveryCancelled = true;
			(BluetoothManager.getInstance()).cancelServiceSearches();
		}
	}
	
	/**
	 * Appends a length-prefixed version to oStream, which already holds the signal number, and
	 * sends the whole buffer. For example, "1.0.46" is six bytes, so 00 00 00 06 and the six
	 * characters follow the signal.
	 */
	private void sendVersion(ServiceRecord record, RemoteDevice device,
			ByteArrayOutputStream oStream) {
		byte[] signal, versionBytes;
		
		signal = NorlenorNetwork.intToBytes("1.0.46".getBytes().length);
		oStream.write(signal, 0, signal.length);
		
		try {
			versionBytes = "1.0.46".getBytes("UTF-8");
			oStream.write(versionBytes, 0, "1.0.46".getBytes().length);
		} catch (UnsupportedEncodingException e) {
			callback.onNetworkError(4);
		}
			
		sendBytes(record, device, oStream.toByteArray());
	}
	
	/**
	 * Appends the meetcard after the signal already in oStream, in this order: nickname with its
	 * length, profile count, the behaviour, search and type blocks each with a four-byte length,
	 * the enabled mask, and a zero word. handleSignal cases 2 and 3 read the fields back in this
	 * order. Without an account it reports error 4 and sends nothing.
	 */
	private void sendMeetcard(ServiceRecord record, RemoteDevice device,
			ByteArrayOutputStream oStream) {
		byte[] signal;
		UserAccount acc;
		String nn;
		byte[] nbs;
		
		if ((acc = callback.getAccount()) == null) {
			callback.onNetworkError(4);
			return;
		}
		
		nn = acc.getNickname();
		signal = NorlenorNetwork.intToBytes(nn.getBytes().length);
		oStream.write(signal, 0, signal.length);
		oStream.write(nn.getBytes(), 0, nn.getBytes().length);
		
		signal = NorlenorNetwork.intToBytes(acc.getProfileCount());
		oStream.write(signal, 0, signal.length);
		
		nbs = acc.getBehaviourBytes();
		signal = NorlenorNetwork.intToBytes(nbs.length);
		oStream.write(signal, 0, signal.length);
		oStream.write(nbs, 0, nbs.length);
		
		nbs = acc.getSearchBytes();
		signal = NorlenorNetwork.intToBytes(nbs.length);
		oStream.write(signal, 0, signal.length);
		oStream.write(nbs, 0, nbs.length);
		
		nbs = acc.getTypeBytes();
		signal = NorlenorNetwork.intToBytes(nbs.length);
		oStream.write(signal, 0, signal.length);
		oStream.write(nbs, 0, nbs.length);
		
		signal = NorlenorNetwork.intToBytes(acc.getEnabledMask());
		oStream.write(signal, 0, signal.length);
		
		// handleSignal reads this trailing word and discards it, but it must be present to keep
		// the layout.
		signal = NorlenorNetwork.intToBytes(0);
		oStream.write(signal, 0, signal.length);
		
		sendBytes(record, device, oStream.toByteArray());
	}
	
	/**
	 * A service record takes precedence over a device; with neither, the data is not sent and
	 * error 4 is reported.
	 */
	private void sendBytes(ServiceRecord record, RemoteDevice device,
			byte[] data) {
		if (record != null) {
			(BluetoothManager.getInstance()).sendToService(record, data);
		} else if (device != null) {
			(BluetoothManager.getInstance()).sendToDevice(device, data);
		} else {
			callback.onNetworkError(4);
		}
	}
	
	/**
	 * A client with both a device link and a record link receives the data on each link.
	 */
	private void sendTo(BluetoothPeer client, byte[] data) {
		if (client.deviceSet) {
			sendBytes(null, client.device, data);
		}
		if (client.recordSet) {
			sendBytes(client.serviceRecord, null, data);
		}
	}
	
	/**
	 * Closes only one link, preferring the device link over the record link.
	 */
	private static void closeClient(BluetoothPeer client) {
		if (client.deviceSet) {
			(BluetoothManager.getInstance()).disconnectDevice(
					client.device);
		} else if (client.recordSet) {
			(BluetoothManager.getInstance()).disconnectService(
					client.serviceRecord);
		}
	}
	
	/**
	 * If the record is known, this connects at once. With only a device, it sets serviceSearching
	 * and searches that device, leaving the search to poll while the manager is busy.
	 * onServiceFound then stores the record in serviceTarget and calls this again, which connects.
	 */
	private void connectTo(BluetoothPeer peer) {
		serviceTarget = peer;
		RemoteDevice dev = peer.device;
		ServiceRecord srec = peer.serviceRecord;
		
		if (srec != null) {
			(BluetoothManager.getInstance()).connectService(srec);
		} else if (dev != null) {
			serviceSearching = true;
			if (!(BluetoothManager.getInstance()).busy) {
				(BluetoothManager.getInstance()).startServiceSearch(
						new UUID[] {NorlenorNetwork.SERVICE_UUID}, 
						new RemoteDevice [] {dev});
			}
		} else {
			callback.onNetworkError(4);
		}
	}
	
	/**
	 * Sends a chat request (6) to a linked client, or connects first when the client has no link.
	 * meetcardPending and the timestamp start the 15 s wait in poll. Once a record link comes up,
	 * onServiceEvent sees meetcardPending and calls this method again. A null peer reports error
	 * 4.
	 */
	public final void startSession(BluetoothPeer peer) {
		ByteArrayOutputStream oStream;
		byte[] data;
		
		if (peer != null) {
			meetcardPending = true;
			lastActivityTime = System.currentTimeMillis();
			
			if (peer.isLinked()) {
				oStream = new ByteArrayOutputStream();
				data = NorlenorNetwork.intToBytes(6);
				oStream.write(data, 0, data.length);
				// The request is just the four signal bytes, so those bytes are sent directly.
				this.sendTo(peer, data);
			} else {
				connectTo(peer);
			}
		} else {
			callback.onNetworkError(4);
		}
		
	}
	
	/**
	 * Marks the client unavailable, sends signal 12, then recomputes hasActiveClient so handshakes
	 * and chat requests are accepted again.
	 */
	public final void sendDisconnect(BluetoothPeer client) {
		byte[] signal;
		ByteArrayOutputStream oStream;
		
		client.available = false;
		oStream = new ByteArrayOutputStream();
		
		signal = NorlenorNetwork.intToBytes(12);
		oStream.write(signal, 0, signal.length);
		sendTo(client, signal);
		
		updateConnectedFlag();
	}
	
	/**
	 * The frame is signal 10 followed by the UTF-8 text with no length field; the receiver reads
	 * every remaining byte as text and replies with 11.
	 */
	public final void sendText(BluetoothPeer client, String text) {
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		byte[] signal = 
				NorlenorNetwork.intToBytes(10);
		oStream.write(signal, 0, signal.length);
		byte[] textBytes = null;
		
		try {
			textBytes = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			callback.onNetworkError(4);
		}
			
		oStream.write(textBytes, 0, textBytes.length);
		sendTo(client, oStream.toByteArray());
	}
	
	/**
	 * Appends the codec's cards to oStream and sends the buffer. A dev argument means this is the
	 * answering side, and the peer becomes a client here; on the initiating side readCard does
	 * that. Any exception from building or sending reports error 4.
	 */
	private void sendCard(RemoteDevice dev, ServiceRecord srec,
			ByteArrayOutputStream oStream) {
		try {
			oStream.write(codec.buildCards(peerCardMask,
					remoteVersion));
			sendBytes(srec, dev, oStream.toByteArray());
			
			if (dev != null) {
				BluetoothPeer peer = 
						new BluetoothPeer(remoteName, deviceName, dev);
				clients.addElement(peer);
				discoveredDevices.removeElement(peer.device);
				callback.setContact(peer);
			}
		} catch (Exception e) {
			callback.onNetworkError(4);
		}
		
	}
	
	/**
	 * Stores each received card entry as a contact in the account's profile store. Entries split
	 * at their last semicolon: "a;b;c" gives token "c" and rest "a;b". Without a semicolon the
	 * whole string is the token and the rest is empty, because Math.max turns -1 into 0. The last
	 * entry's token becomes deviceName.
	 */
	private void readCard(ServiceRecord srec,
			ByteArrayInputStream iStream) {
		byte[] tempInt = new byte[4];
		int profileCount, profNameCount;
		
		// A card reply completes the key step, so poll must not resend it.
		keyPending = false;
		keyRetried = false;
		
		if ("1.0.35".equals(remoteVersion) ||
				"1.0.36".equals(remoteVersion)) {
			int i, temp;
			byte[] msgBytes;
			String msgString, msgTokens;
			RecordStoreUtil theContact;
			Date currentTime;
			Calendar cal;
			
			// older versions send single-byte counts and lengths
			temp = iStream.read();
			
			if (temp != -1) {
				// A count of 0xff means there are no entries: nothing is stored, but the peer is
				// not dropped.
				if (temp != 0xff) {
					profileCount = temp;

					for (i = 0; i < profileCount; i++) {
						temp = iStream.read();

						if (temp != -1) {
							msgBytes = new byte[temp];

							try {
								if (iStream.read(msgBytes) == -1) {
									this.dropCurrent();
								} else {
									msgString = new String(msgBytes, "UTF-8");
									temp = msgString.lastIndexOf(';');
									msgTokens = msgString.substring(temp + 1);
									if (i == (profileCount - 1)) {
										deviceName = msgTokens;
									}

									cal = Calendar.getInstance();
									cal.setTimeZone(TimeZone.getTimeZone("GMT"));

									currentTime = cal.getTime();
									theContact = new RecordStoreUtil(
											remoteName, msgTokens,
											msgString.substring(0, Math.max(temp, 0)),
											currentTime);
									(callback.getAccount()
											).getProfileStore(
													).addContact(theContact);
								}

							} catch (IOException e) {
								this.dropCurrent();
							}
						} else {
							this.dropCurrent();
						}
					}
				}
			} else {
				this.dropCurrent();
			}
		} else {
			int i;
			byte[] msgBytes;
			String msgString, msgTokens;
			RecordStoreUtil theContact;
			Date currentTime;
			
			// Current layout: a four-byte entry count, then each entry as a four-byte length and
			// its bytes; a count of zero drops the peer.
			iStream.read(tempInt, 0, tempInt.length);
			profNameCount = NorlenorNetwork.bytesToInt(tempInt);
			
			if (profNameCount == 0) {
				this.dropCurrent();
			} else {
				
				for (i = 0; i < profNameCount; i++) {
					iStream.read(tempInt, 0, tempInt.length);
					// The clamp keeps a corrupt length from allocating more than the frame still
					// holds.
					profileCount = NorlenorNetwork.boundedLength(
							NorlenorNetwork.bytesToInt(tempInt), iStream);
					
					try {
						msgBytes = new byte[profileCount];
						
						if (iStream.read(msgBytes) == -1) {
							this.dropCurrent();
						} else {
							msgString = new String(msgBytes, "UTF-8");
							profileCount = msgString.lastIndexOf(';');
							msgTokens = msgString.substring(profileCount + 1);
							if (i == (profNameCount - 1)) {
								deviceName = msgTokens;
							}

							currentTime = Calendar.getInstance().getTime();
							theContact = new RecordStoreUtil(
									remoteName, msgTokens,
									msgString.substring(0, Math.max(profileCount, 0)),
									currentTime);

							(callback.getAccount()
									).getProfileStore(
											).addContact(theContact);
						}

					} catch (IOException e) {
						this.dropCurrent();
					}
				}
			}
		}
		
		// Only the initiating side passes a record. It registers the peer and clears currentRecord
		// and remoteVersion, which ends this handshake so poll can connect the next queued record.
		if (srec != null) {
			BluetoothPeer peer = 
					new BluetoothPeer(remoteName, deviceName, srec);
			clients.addElement(peer);
			discoveredDevices.removeElement(peer.device);
			callback.setContact(peer);
			currentRecord = null;
			remoteVersion = null;
		}
	}
	
	/**
	 * Dispatches one frame by its leading signal number. The initiator, holding a record, sends 0,
	 * answers 1 with 2, answers 3 with 4, and finishes on 5. The answering side replies 1, 3 and 5
	 * to 0, 2 and 4.
	 */
	private void handleSignal(ServiceRecord rec, 
			RemoteDevice dev, byte[] data) {
		int signal;
		ByteArrayInputStream iStream = 
			new ByteArrayInputStream(data);
		byte[] tempInt = new byte[4];
		iStream.read(tempInt, 0, 4);
		ByteArrayOutputStream oStream, request;
		int numBytes;
		byte[] signalBytes, versionBytes, bytes, peerBehaviours, peerSearches, peerTypes;
		int peerProfileCount;
		BluetoothPeer peer;
		
		signal = NorlenorNetwork.bytesToInt(tempInt);
		
		oStream = new ByteArrayOutputStream();
		
		switch (signal) {
			// version exchange; 0 expects a version in return
			case 0:
				;
			case 1:
				// During a chat, version signals are ignored, so no new handshake can start.
				if (hasActiveClient) break;
				
				this.helloSent = false;
				this.helloRetried = false;
				iStream.read(tempInt, 0, 4);
				numBytes = NorlenorNetwork.boundedLength(
						NorlenorNetwork.bytesToInt(tempInt), iStream);
				versionBytes = new byte[numBytes];
				iStream.read(versionBytes, 0, numBytes);
				
				try {
					remoteVersion = new String(versionBytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					callback.onNetworkError(4);
				}
				
				// remoteVersion stays null only if no version has ever been decoded; the peer is
				// then dropped.
				if (remoteVersion == null) {
					callback.onNetworkError(4);
					this.dropCurrent();
				} else if ((rec != null) && running) {
					request = new ByteArrayOutputStream();
					signalBytes = 
						NorlenorNetwork.intToBytes(2);
					request.write(signalBytes, 0, signalBytes.length);
					this.sendMeetcard(rec, null, request);
					this.queryPending = true;
					
					lastActivityTime = System.currentTimeMillis();
				} 
				
				if (signal == 0) {
					signalBytes = NorlenorNetwork.intToBytes(1);
					oStream.write(signalBytes, 0, signalBytes.length);
					
					this.sendVersion(rec, dev, oStream);
				}
				
				break;
			// meetcard exchange; 2 expects the own meetcard in return
			case 2:
				;
			case 3:
				// The answering side sends its own meetcard before parsing the incoming one, so
				// both sides see each other's profile data.
				if (signal == 2) {
					signalBytes = NorlenorNetwork.intToBytes(3);
					oStream.write(signalBytes, 0, signalBytes.length);
					this.sendMeetcard(rec, dev, oStream);
				}
				
				this.queryPending = false;
				this.queryRetried = false;
				
				iStream.read(tempInt, 0, 4);
				numBytes = NorlenorNetwork.boundedLength(
						NorlenorNetwork.bytesToInt(tempInt), iStream);
				
				try {
					bytes = new byte[numBytes];
					iStream.read(bytes, 0, numBytes);
					remoteName = new String(bytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					callback.onNetworkError(4);
				}
				
				// The fields come back in the order sendMeetcard writes them: profile count,
				// behaviour, search and type blocks, then the card mask.
				iStream.read(tempInt, 0, 4);
				peerProfileCount = NorlenorNetwork.bytesToInt(tempInt);
				iStream.read(tempInt, 0, 4);
				numBytes = NorlenorNetwork.boundedLength(
						NorlenorNetwork.bytesToInt(tempInt), iStream);
				peerBehaviours = new byte[numBytes];
				iStream.read(peerBehaviours, 0, numBytes);
				
				iStream.read(tempInt, 0, 4);
				numBytes = NorlenorNetwork.boundedLength(
						NorlenorNetwork.bytesToInt(tempInt), iStream);
				peerSearches = new byte[numBytes];
				iStream.read(peerSearches, 0, numBytes);
				
				iStream.read(tempInt, 0, 4);
				numBytes = NorlenorNetwork.boundedLength(
						NorlenorNetwork.bytesToInt(tempInt), iStream);
				peerTypes = new byte[numBytes];
				iStream.read(peerTypes, 0, numBytes);
				
				iStream.read(tempInt, 0, 4);
				peerCardMask = NorlenorNetwork.bytesToInt(tempInt);
				// trailing field, not used
				iStream.read(tempInt, 0, 4);
				
				// On a mismatch the initiator counts the host once per round, notifies event 0,
				// disconnects and frees currentRecord; the answering side takes no action.
				if (!codec.matchProfiles(peerProfileCount, peerBehaviours, 
						peerSearches, peerTypes)) {
					if (rec != null) {
						String address = rec.getHostDevice(
								).getBluetoothAddress();
						if (!failedAddresses.contains(address)) {
							failureCount++;
							callback.onNetworkEvent(0);
							failedAddresses.addElement(address);
						}
						
						(BluetoothManager.getInstance()).disconnectService(rec);
						currentRecord = null;
						remoteVersion = null;
					} else if (dev == null) {
						callback.onNetworkError(4);
					}
					
				} else if ((rec != null) && running) {
					
					// On a match the initiator sends 4 with its cards, then waits for 5 under the
					// key timeout.
					request = new ByteArrayOutputStream();
					signalBytes = 
						NorlenorNetwork.intToBytes(4);
					request.write(signalBytes, 0, signalBytes.length);
					
					this.sendCard(null, rec, request);
					this.keyPending = true;
					lastActivityTime = System.currentTimeMillis();
				}
				
				break;
			// card exchange; 4 expects the own cards in return
			case 4:
				;
			case 5:
				// readCard registers the peer only when a record is present, that is, on the
				// initiator.
				this.readCard(rec, iStream);
				
				if (signal == 4) {
					signalBytes = NorlenorNetwork.intToBytes(5);
					oStream.write(signalBytes, 0, signalBytes.length);
					
					this.sendCard(dev, rec, oStream);
				}
				
				break;
			case 6:
				// While already chatting, the reply is busy (13) and no state changes.
				if (hasActiveClient) {
					request = new ByteArrayOutputStream();
					signalBytes = NorlenorNetwork.intToBytes(13);
					request.write(signalBytes, 0, signalBytes.length);
					sendBytes(rec, dev, signalBytes);
					break;
				}
				
				// Only known clients can ask for a chat; the request waits in pendingClient until
				// the user accepts or declines.
				peer = findClient(rec, dev);
				
				if (peer != null) {
					callback.suspendChat();
					pendingClient = peer;
				} else {
					callback.onNetworkError(4);
				}
				
				break;
			// Replies 13, 7 and 8 all clear meetcardPending and so end poll's 15 s wait; only 7
			// opens the chat.
			case 13:
				callback.onChatEvent(1);
				meetcardPending = false;
				
				break;
			case 7:
				callback.startChat(findClient(rec, dev));
				hasActiveClient = true;
				meetcardPending = false;
				
				break;
			case 8:
				callback.onChatEvent(0);
				meetcardPending = false;
				
				break;
			// text message; 10 asks for an acknowledgement
			case 9:
				;
			case 10:
				if (signal == 10) {
					request = new ByteArrayOutputStream();
					signalBytes = NorlenorNetwork.intToBytes(11);
					request.write(signalBytes, 0, signalBytes.length);

					// The acknowledgement goes back over the same kind of link the text arrived
					// on.
					if (rec != null) {
						(BluetoothManager.getInstance()).sendToService(rec, 
								request.toByteArray());
					} else if (dev != null) {
						(BluetoothManager.getInstance()).sendToDevice(dev,
								request.toByteArray());
					} else {
						callback.onNetworkError(4);
					}
				}
				
				// Everything after the signal number is the message text.
				bytes = new byte[iStream.available()];
				iStream.read(bytes, 0, iStream.available());
				
				if (dev != null) {
					dev.getBluetoothAddress();
				} else if (rec != null) {
					rec.getHostDevice().getBluetoothAddress();
				} else {
					callback.onNetworkError(4);
				}
				
				String textMessage = "";
				
				try {
					textMessage = new String(bytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					callback.onNetworkError(4);
				}
				
				callback.addChatLine(textMessage);
				break;
			case 11:
				callback.onChatEvent(2);
				
				break;
			case 12:
				// The remote side ended the session: it is marked unavailable as in
				// sendDisconnect, the canvas is told, and the link is closed; senders that are not
				// clients are ignored.
				peer = findClient(rec, dev);
				if (peer != null) {
					peer.available = false;
					callback.onSessionLost();
					this.updateConnectedFlag();
					NorlenorNetwork.closeClient(peer);
				}
				
				break;
			default:
				callback.onNetworkError(4);
				break;
		}
		
	}
	
	/**
	 * Big-endian encoding, for example 258 becomes {0,0,1,2} and -1 becomes four 0xFF bytes.
	 */
	public static byte[] intToBytes(int value) {
		byte[] bytes = new byte[4];
		
		bytes[0] = (byte )(value >> 24);
		bytes[1] = (byte )(value >> 16);
		bytes[2] = (byte )(value >> 8);
		bytes[3] = (byte )value;
		
		return bytes;
	}
	
	/**
	 * Inverse of intToBytes. Each byte is masked to 0..255 before shifting so its sign bit does
	 * not spread, for example {0,0,1,2} becomes 258.
	 */
	private static int bytesToInt(byte[] values) {
		int i;
		i = 0;
		
		i += (values[0] & 0x000000FF) << 24;
		i += (values[1] & 0x000000FF) << 16;
		i += (values[2] & 0x000000FF) << 8;
		i += (values[3] & 0x000000FF);
		
		return i;
	}
	
	/**
	 * Clamps a received length to 0..available(): 100 with 7 bytes left gives 7, and -5 gives 0.
	 */
	private static int boundedLength(int length, ByteArrayInputStream in) {
		int remaining = in.available();
		
		if (length < 0) {
			return 0;
		}
		
		return (length > remaining) ? remaining : length;
	}
	
	/**
	 * Link events for device links; only known clients are touched. -20 attaches the device to the
	 * client. -21 and -22 unlink it and, if it was chatting, report chat error 0 and recompute
	 * hasActiveClient.
	 */
	public final void onDeviceEvent(RemoteDevice remoteDevice, int type) {
		BluetoothPeer peer = findClient(null, remoteDevice);
		
		switch (type) {
			case -20:
				if (peer != null) {
					peer.deviceSet = true;
					peer.device = remoteDevice;
				}
				
				break;
			case -21:
				;
			case -22:
				if (peer != null) {
					peer.unlink();
					
					if (peer.available) {
						callback.onChatError(0);
						peer.available = false;
						this.updateConnectedFlag();
					}
				}
				
				break;
			default:
				callback.onNetworkError(4);
				break;
		}
	}
	
	/**
	 * Codes -20, -21 and -22 are accepted without action; any other code reports error 4.
	 */
	public final void onEventCode(int type) {
		switch (type) {
			case -20:
				break;
			case -21:
				break;
			case -22:
				break;
			default:
				callback.onNetworkError(4);
				break;
		}
	}
	
	/**
	 * Type -41 carries a frame for handleSignal, -40 is ignored, and any other type reports error
	 * 4.
	 */
	public final void onDeviceData(RemoteDevice rd, int type, byte[] data) {
		findClient(null, rd);
		switch (type) {
			case -41:
				handleSignal(null, rd, data);
				break;
			case -40:
				break;
			default:
				callback.onNetworkError(4);
				break;
		}
		return;
	}

	
	/**
	 * Send failures are reported only for known clients.
	 */
	public final void onSendError(RemoteDevice remoteDevice, 
			Exception exception) {
		BluetoothPeer peer = findClient(null, remoteDevice);
		
		if (peer != null) {
			callback.onChatError(2);
		}
	}
	
	public final void onServiceEvent(ServiceRecord serviceRecord, int type,
			int errorCode) {
		BluetoothPeer peer = findClient(serviceRecord, null);
		
		switch (type) {
			case -20:
				// For errorCode 1, a known client gets the record attached; any other record
				// leaves the queue and, while running, opens the handshake.
				switch (errorCode) {
					case 1:
						if (peer != null) {
							peer.recordSet = true;
							peer.serviceRecord = serviceRecord;
						}
						
						// A link made for a pending chat request goes back to startSession instead
						// of into the discovery handshake.
						if (peer != null && meetcardPending) {
							startSession(peer);
							break;
						}
						
						pendingServices.removeElement(serviceRecord);
						
						// Opens the initiator side with signal 0; currentRecord claims the
						// handshake slot, and helloSent starts poll's timeout.
						if (running) {
							ByteArrayOutputStream oStream = 
									new ByteArrayOutputStream();
							byte[] signal = NorlenorNetwork.intToBytes(0);
							oStream.write(signal, 0, signal.length);

							this.sendVersion(serviceRecord, null, oStream);
							this.currentRecord = serviceRecord;
							this.helloSent = true;
							lastActivityTime = System.currentTimeMillis();
						} 
						
						break;
					// For a client this reports error 3; otherwise the handshake slot is freed and
					// the host is dropped from the queue and the candidates.
					case 0:
						if (peer != null) {
							callback.onNetworkError(3);
						} else {
							currentRecord = null;
							remoteVersion = null;
							pendingServices.removeElement(serviceRecord);
							discoveredDevices.removeElement(
									serviceRecord.getHostDevice());
						}
						
						break;
					case 2:
						break;
					default:
						callback.onNetworkError(4);
						break;
				}
				
				break;
			case -21:
				;
			case -22:
				switch (errorCode) {
					case 0:
						break;
					case 1:
						if (peer != null) {
							peer.unlink();
							
							if (peer.available) {
								callback.onChatError(0);
								peer.available = false;
								this.updateConnectedFlag();
							}
						}
						
						break;
					case 2:
						break;

					default:
						callback.onNetworkError(4);
						break;
				}
				
				break;
			default:
				callback.onNetworkError(4);
				break;
		}
	}
	
	/**
	 * ORs available over all clients, so the result is false for an empty list.
	 */
	private void updateConnectedFlag() {
		BluetoothPeer p;
		boolean b = false;
		
		for (int i = 0; i < clients.size(); i++) {
			p = (BluetoothPeer) clients.elementAt(i);
			b = b || p.available;
		}
		
		hasActiveClient = b;
	}
	
	/**
	 * Errors of type -20 are handled like errorCode 0 in onServiceEvent.
	 */
	public final void onServiceError(ServiceRecord serviceRecord, int type,
			Exception exception) {
		BluetoothPeer peer = findClient(serviceRecord, null);
		
		switch (type) {
			case -20:
				if (peer != null) {
					callback.onNetworkError(3);
				} else {
					currentRecord = null;
					remoteVersion = null;
					pendingServices.removeElement(serviceRecord);
					discoveredDevices.removeElement(
							serviceRecord.getHostDevice());
				}
				
				break;
			case -21:
				;
			case -22:
				break;
			default:
				callback.onNetworkError(4);
				break;
		}
	}
	
	/**
	 * Adds a found device to the candidates unless it is a client, the host of the current
	 * handshake, or a device seen earlier. The fifth candidate cancels the inquiry and sets
	 * discoveryFull.
	 */
	public final void onDeviceFound(RemoteDevice remoteDevice) {
		String friendlyName;
		
		try {
			friendlyName = remoteDevice.getFriendlyName(true);
		} catch (IOException e) {
			friendlyName = "Unknown name";
		}
		
		BluetoothPeer peer = this.findClient(null, remoteDevice);
		
		if (peer != null) {
			// already a client
		} else if (peer != null && peer.isLinked()) {
			// already linked
		} else if (currentRecord != null &&
				currentRecord.getHostDevice().equals(remoteDevice)) {
			// currently being handled
		} else if (seenDevices.contains(remoteDevice)) {
			// seen in an earlier round
		} else {
			discoveredDevices.addElement(remoteDevice);
			
			if (discoveredDevices.size() == 5) {
				discoveryFull = true;
				(BluetoothManager.getInstance()).cancelInquiry();
			}
		}
		
		return;
	}

	
	public final void onDiscoveryEvent(int agentType, int event) {
		// -1: device inquiry, -3: service search
		if (agentType == -1) {
			switch (event) {
				// Clearing seenDevices after a short round lets earlier devices count as new in
				// the next inquiry.
				case 1:
					if (discoveredDevices.isEmpty() ||
							discoveredDevices.size() < 5) {
						seenDevices.removeAllElements();
					}
					
					break;
				case 0:
					break;
				case 2:
					// After a cancellation the candidates are discarded; after a cut-off at five
					// they are kept for the service search.
					if (discoveryCancelled) {
						discoveredDevices.removeAllElements();
						discoveryCancelled = false;
					} else if (discoveryFull) {
						discoveryFull = false;
					}
					
					break;	
				default:
					callback.onNetworkError(4);
					break;
			}
		} else if (agentType == -3) {
			switch (event) {
				case 0:
					// A targeted search from connectTo reports error 3 and ends. Otherwise the
					// round's candidates move to seenDevices so later inquiries skip them.
					if (serviceSearching) {
						callback.onNetworkError(3);
						serviceSearching = false;
					} else {
						for (int i = 0; i < discoveredDevices.size(); i++) {
							seenDevices.addElement(
									discoveredDevices.elementAt(i));
						}
						
						discoveredDevices.removeAllElements();
					}
					
					break;
				case 1:
					for (int i = 0; i < discoveredDevices.size(); i++) {
						seenDevices.addElement(
								discoveredDevices.elementAt(i));
					}
					
					discoveredDevices.removeAllElements();
					
					break;
				case 2:
					// After a cancellation only the flag is cleared; otherwise, while running, all
					// candidates are searched for the service.
					if (discoveryCancelled) {
						discoveryCancelled = false;
					} else if (running){
						RemoteDevice [] devs = 
								new RemoteDevice [discoveredDevices.size()];
						discoveredDevices.copyInto(devs);
						(BluetoothManager.getInstance()).startServiceSearch(
								new UUID [] {SERVICE_UUID},
								devs);
					}
					
					break;
				default:
					callback.onNetworkError(4);
					break;
			}
		} else {
			callback.onNetworkError(4);
		}
	}

	
	/**
	 * Either kind of failure resets the round: inquiry failures report error 1 and service search
	 * failures error 2; other agent types are ignored.
	 */
	public final void onDiscoveryError(int agentType, Exception exception) {
		if (agentType == -1) {
			this.reset();
			callback.onNetworkError(1);
		} else if (agentType == -3) {
			this.reset();
			callback.onNetworkError(2);
		}
	}

	
	/**
	 * A result of a targeted search completes connectTo. A discovery result connects at once if no
	 * handshake holds currentRecord, and is queued for poll otherwise.
	 */
	public final void onServiceFound(ServiceRecord serviceRecord) {
		if (serviceSearching) {
			serviceTarget.serviceRecord = serviceRecord;
			serviceSearching = false;
			connectTo(serviceTarget);
		} else {		
			if (currentRecord == null) {
				currentRecord = serviceRecord;
				(BluetoothManager.getInstance()).connectService(serviceRecord);
			} else {
				pendingServices.addElement(serviceRecord);
			}
		}
	}

	
	public final void onServiceData(ServiceRecord serviceRecord, int type,
			byte[] data) {
		findClient(serviceRecord, null);
		
		switch (type) {
			case -41:
				handleSignal(serviceRecord, null, data);
				break;
			case -40:
				break;
			default:
				callback.onNetworkError(4);
				break;
		}
		
		return;
	}

	
	/**
	 * State 0 reports error 0, states 1 and 2 are accepted, and any other state reports error 4.
	 */
	public final void onRegistrationState(int state) {
		switch (state) {
			case 0:
				callback.onNetworkError(0);
				break;
			case 1:
				break;
			case 2:
				break;
			default:
				callback.onNetworkError(4);
				break;
		}
		
	}

	
	public final void onRegistrationError(Exception exception) {
		callback.onNetworkError(0);
	}

	public final int getFailureCount() {
		return failureCount;
	}
	
	/**
	 * Declines the waiting chat request with 8 and forgets the requester.
	 */
	public final void cancelPending() {
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		byte[] signal = NorlenorNetwork.intToBytes(8);
		oStream.write(signal, 0, signal.length);
		sendTo(pendingClient, signal);
		pendingClient = null;
	}
	
	/**
	 * Accepts with 7 and opens the chat; pendingClient stays set.
	 */
	public final void acceptPending() {
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		byte[] signal = NorlenorNetwork.intToBytes(7);
		oStream.write(signal, 0, signal.length);
		sendTo(pendingClient, signal);
		callback.startChat(pendingClient);
		hasActiveClient = true;
	}

	/**
	 * Compares address strings. For each client the device address is checked before the record's
	 * host address; returns null when both arguments are null or nothing matches.
	 */
	private BluetoothPeer findClient(ServiceRecord srec, RemoteDevice dev) {
		BluetoothPeer p = null;

		if (srec != null || dev != null) {
			for (int i = 0; i < clients.size(); i++) {
				p = (BluetoothPeer) clients.elementAt(i);

				if (dev != null) {
					if (p.address.equals(dev.getBluetoothAddress())) {
						return p;
					}
				}
					
				if (srec != null) {
					if (p.address.equals(srec.getHostDevice().
							getBluetoothAddress())) {
						return p;
					}
				}
			}
		} 
		
		return null;
	}
	
	/**
	 * Called periodically. A waiting targeted search takes this whole call and skips discovery
	 * scheduling. Then the round advances, the handshake timeouts are checked, and the chat
	 * request wait is checked.
	 */
	public final void poll() {
		long currTime;
		
		if (serviceSearching && !(BluetoothManager.getInstance()).busy) {
			(BluetoothManager.getInstance()).startServiceSearch(
					new UUID[] {NorlenorNetwork.SERVICE_UUID}, 
					new RemoteDevice [] {serviceTarget.device});
		} else {
			if (running && !discoveryCancelled) {
				if ((BluetoothManager.getInstance()).busy
						|| discoveryFull ||!pendingServices.isEmpty()) {
					// While the manager is busy, the inquiry was cut off, or records are queued,
					// this only connects the oldest queued record, and only when no handshake
					// holds currentRecord.
					if (!pendingServices.isEmpty() && currentRecord == null) {
						ServiceRecord serviceRecord = 
								(ServiceRecord) pendingServices.firstElement();
						currentRecord = serviceRecord;
						(BluetoothManager.getInstance()).
								connectService(serviceRecord);
						pendingServices.removeElementAt(0);
					}
				} else {
					if (discoveredDevices.isEmpty()) {
						// Idle with no candidates, the first call stores the time and a later call
						// starts an inquiry after more than 20 s. For example, idleSince = t and a
						// poll at t + 20001 ms starts it.
						if (idleSince == -1L) {
							idleSince = System.currentTimeMillis();
						} else {
							if ((System.currentTimeMillis() - idleSince) >
								20000L) {
								(BluetoothManager.getInstance()).startInquiry();
								idleSince = -1L;
							}
						}
					} else {
						// With candidates and a free manager, queued records are discarded and all
						// candidates are searched together.
						pendingServices.removeAllElements();
						RemoteDevice [] devs = 
								new RemoteDevice [discoveredDevices.size()];
						discoveredDevices.copyInto(devs);
						(BluetoothManager.getInstance()).startServiceSearch(
								new UUID [] {SERVICE_UUID},
								devs);
					}
				}
			}
		}
		
		// an unanswered handshake step is resent once, then the peer is dropped
		if (running && (helloSent || queryPending || keyPending) &&
				(System.currentTimeMillis() - lastActivityTime) >
				10000L) {
			
			// For example, hello sent at t = 0: a poll after 10 s resends 0 with the version and
			// sets helloRetried. After another 10 s without a reply the peer is dropped and all
			// six flags are cleared.
			if (helloSent && !helloRetried) {
				ByteArrayOutputStream oStream = 
						new ByteArrayOutputStream();
				byte[] signal = NorlenorNetwork.intToBytes(0);
				oStream.write(signal, 0, signal.length);
				
				if (currentRecord != null) {
					this.sendVersion(currentRecord, null, oStream);
				} else {
					callback.onNetworkError(4);
				}
				
				helloRetried = true;
				
			} else if (queryPending && !queryRetried) {
				ByteArrayOutputStream oStream = 
						new ByteArrayOutputStream();
				byte[] signal = NorlenorNetwork.intToBytes(2);
				oStream.write(signal, 0, signal.length);
				
				if (currentRecord != null) {
					sendMeetcard(currentRecord, null, oStream);
				} else {
					callback.onNetworkError(4);
				}
				
				queryRetried = true;
				
			} else if (keyPending && !keyRetried) {
				ByteArrayOutputStream oStream = 
						new ByteArrayOutputStream();
				byte[] signal = NorlenorNetwork.intToBytes(4);
				oStream.write(signal, 0, signal.length);
				
				if (currentRecord != null) {
					sendCard(null, currentRecord, oStream);
				} else {
					callback.onNetworkError(4);
				}
				
				keyRetried = true;
				
			} else if (helloRetried || queryRetried || keyRetried) {
				this.dropCurrent();
				helloSent = false;
				helloRetried = false;
				queryPending = false;
				queryRetried = false;
				keyPending = false;
				keyRetried = false;
			}
			
			// Resetting the time here spaces each retry or drop 10 s apart.
			lastActivityTime = System.currentTimeMillis();
		}
		
		if (meetcardPending) {
			currTime = System.currentTimeMillis();
			
			// lastActivityTime is shared, so handshake activity also pushes back this 15 s limit.
			if ((currTime - lastActivityTime) > 15000L) {
				meetcardPending = false;
				callback.onChatError(3);
			}
		}
	}
	
	/**
	 * Gives up on the current handshake: counts a failure, removes the host from the candidates,
	 * disconnects the record and notifies event 1. The pending-step flags are left alone; poll
	 * clears them.
	 */
	private void dropCurrent() {
		failureCount++;
		if (currentRecord != null) {
			discoveredDevices.removeElement(currentRecord.getHostDevice());
			(BluetoothManager.getInstance()).disconnectService(currentRecord);
		}
		currentRecord = null;
		callback.onNetworkEvent(1);
	}
	
	/**
	 * Returns to idle after a discovery error. It cancels searches, closes links of clients not in
	 * a chat, and clears round state and handshake flags; seenDevices, failedAddresses and
	 * failureCount are kept.
	 */
	private void reset() {
		BluetoothPeer tempPeer;
		
		(BluetoothManager.getInstance()).cancelServiceSearches();
		
		for (int i = 0; i < clients.size(); i++) {
			tempPeer = (BluetoothPeer) clients.elementAt(i);
			
			if (tempPeer.isLinked() && !tempPeer.available) {
				NorlenorNetwork.closeClient(tempPeer);
			}
		}
		
		discoveredDevices.removeAllElements();
		pendingServices.removeAllElements();
		idleSince = -1L;
		running = false;
		discoveryCancelled = false;
		currentRecord = null;
		helloSent = false;
		helloRetried = false;
		queryPending = false;
		queryRetried = false;
		keyPending = false;
		keyRetried = false;
		discoveryFull = false;
	}

	public final boolean isRunning() {
		return this.running;
	}
}
