package com.norlenor;

import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Single shared manager that runs Bluetooth inquiries and service searches on a worker thread and
 * receives the DiscoveryListener callbacks itself. The worker and the callbacks coordinate through
 * wait and notifyAll on this object.
 */
public final class BluetoothManager implements Runnable, DiscoveryListener  {
	
	//{{{ Variable Definitions
	
	/**Bluetooth access code for general inquiries */
	private int accessCode = DiscoveryAgent.GIAC;
	
	/**Current operating mode, set in {@link #startInquiry()} and
	 * {@link #startServiceSearch(UUID[], RemoteDevice[])}, and read in {@link #run()} to
	 * determine how to proceed.
	 */
	private byte mode;
	
	/** List of {@link javax.bluetooth.UUID UUID} which are currently queried in service searches. */
	private UUID[] uuids;
	
	/** Attribute ids for service searches; reset to null before each search. */
	private int[] attributeIds;
	
	/**{@link javax.bluetooth.DiscoveryAgent Discovery Agent} to perform Bluetooth operations. */
	private DiscoveryAgent agent;
	
	/** The maximum number of searches. Specified by the Bluetooth Stack. */
	private int maxSearches;
	
	/** Set while active service searches are being cancelled. */
	private boolean searchError;
	
	/** The worker thread which runs inquiries, service searches or the server. */
	private Thread worker;
	
	/** Contains {@link javax.bluetooth.RemoteDevice RemoteDevices} which have not yet been searched for their services. */
	private Vector pendingDevices;
	
	/** Contains search Ids of active searches. Used to cancel searches. */
	private int[] searchIds;
	
	/** Whether the application is busy, or in between operations. */
	public boolean busy;
	
	/** Whether an inquiry is currently being carried out. */
	private boolean inquiring;
	
	/** Number of active service searches. */
	private int activeSearches;
	
	/** Discovered devices from an inquiry are stored here. */
	private Vector devices;
	
	/** Device classes which correspond with {@link #devices}. */
	private Vector deviceClasses;
	
	/** Discovered services are stored here. */
	private Vector services;
		
	//}}}
	
	//{{{ Pool & server
	
	/**{@link ConnectionPool} which manages outgoing connections.  */
	private ConnectionPool connectionPool;

	/**Number of connected services or devices */
	public int connectionCount;

	/**Object which manages incoming connections. */
	private ConnectionAcceptor server;
	
	/**{@link NetworkListener} which is used to report client status. */
	public NetworkListener listener;
	
	//}}}
	
	//{{{ Constructor
	
	/** The singleton instance. */
	private static BluetoothManager instance = null;

	/** Private constructor. */
	private BluetoothManager() {        
		server = new ConnectionAcceptor(this);
		
		busy = false;
		inquiring = false;
		activeSearches = 0;
		
		// terminate active requests
		if ((inquiring)||(activeSearches > 0)) {
			cancelServiceSearches();
		}

		//check ready state of BT
		try {
			// The returned value is not used; the call only probes the local stack, and a failure
			// here is ignored.
			LocalDevice.getLocalDevice().getDiscoverable();
		}	catch (BluetoothStateException bt)	{
		}
		
		try {
			LocalDevice.getLocalDevice().getBluetoothAddress();
			LocalDevice.getLocalDevice().getFriendlyName(); 
		}	catch (BluetoothStateException bt) {
			System.out.println("problem while getting client Bluetooth address and device Name");
		}
		
		try {
			// If no agent is obtained, agent stays null, and a later inquiry or search fails
			// inside run(), which reports it through operationFailed.
			agent	=	LocalDevice.getLocalDevice().getDiscoveryAgent();
		}
		catch (BluetoothStateException bt)	{
			System.out.println("Couldn't get a discovery agent: '" +bt.getMessage()+ "'");		
		}
		try {
			// A missing or non-numeric property, or a stack that cannot start, leaves maxSearches
			// at 0, which makes searchIds an empty array.
			maxSearches = Integer.parseInt(LocalDevice.getProperty("bluetooth.sd.trans.max"));
		}	catch (RuntimeException nf)	{
			System.out.println("Error while getting the maximum number of service searches: '"+nf.getMessage()+"'");
		}
		searchIds = new int[maxSearches];
		
		// -1 marks a free slot; storeSearchId fills the first free slot and serviceSearchCompleted
		// frees it again.
		for (int i=0; i < maxSearches; ++i) {
			searchIds[i] = -1;
		}
		
		devices= new Vector();
		deviceClasses = new Vector();
		pendingDevices = new Vector();
		services = new Vector();
		
		activeSearches = 0;
	}
	/** Get the singleton instance of this class.
	 *  @return {@link BluetoothManager} object
	 */

	public static BluetoothManager getInstance(){

	    if (instance == null){

	        // Created on the first call; every later call returns the same object.
	        instance = new BluetoothManager();
	    }

	    return instance;
	}

	/** Set the {@link NetworkListener} which receives Bluetooth events. 
	 * @param sl New {@link NetworkListener}
	 */
	public static void setListener(NetworkListener sl) {
		// getInstance() must have run first, otherwise instance is null and this throws
		// NullPointerException.
		instance.listener = sl;
	}	

	//}}}

	//{{{ MIDlet Functions
	
	/**Sends status 1 to the active {@link #listener}. */
	final void notifyReady(){
		listener.onRegistrationState( 1 );
	}
	
	/**Sends an exception to the active {@link #listener}.
	 *  @param e {@link Exception} which occured */
	final void notifyError( Exception e ){
		listener.onRegistrationError( e );
	}	
	//}}}
	
	//{{{ Bluetooth Functions
	
	/**Main loop from which service searches and inquiries are performed. */ 
	public final void run() {			
		// Mode 0: the worker starts the inquiry and then blocks on this object until
		// inquiryCompleted calls notifyAll.
		if(mode == 0) {
			try {
				synchronized( this ) {
					// Started under this monitor, so inquiryCompleted's notifyAll can't come
					// before the wait.
					agent.startInquiry( accessCode, this );
					try {
						wait();
					}
					catch( Exception e ){}
				}
			}	catch( Exception bt ) {
				System.out.println( "Unable to find devices to search: '"+bt.getMessage()+"'" );
				inquiring = false;
				if( activeSearches == 0 ) {
					busy = false;
				}
				listener.onDiscoveryError( -1 ,bt );
			}
		}
		else if(mode == 1) {
			try {
				synchronized( this ) {
					// The issuing loop holds this monitor. Once maxSearches searches are running,
					// wait() releases it so serviceSearchCompleted can decrement activeSearches
					// and wake the loop.
					while (pendingDevices.size() > 0) {
						RemoteDevice remoteDevice = (RemoteDevice) pendingDevices.elementAt(0);
						// The device leaves pendingDevices only after searchServices returns, so
						// if it throws, the device stays pending and the loop ends in
						// operationFailed with -3.
						storeSearchId( agent.searchServices(null, uuids, remoteDevice, this) );
						pendingDevices.removeElementAt( 0 );
						activeSearches++;

						if (activeSearches == maxSearches) {
						        try {       
						                this.wait();
						        }
						        catch( Exception e ) {
									}
						}       
					}
				}
				
				// Every search has been issued; wait until the completion callbacks bring
				// activeSearches down to 0.
				synchronized( this ) {
					while (activeSearches > 0) {
						try {
							this.wait();
						}
						catch( Exception e ) {
						}
					}
				}
			} catch( Exception e ) {
				listener.onDiscoveryError( -3, e );
				}
		}
	}

	/**Prepares for an inquiry and starts a thread
	 * which causes {@link #run()} to be called. */
	public final void startInquiry() {
		// Only one inquiry at a time; a call during an inquiry does nothing.
		if( inquiring ) {
			return;
		}
		
		accessCode = DiscoveryAgent.GIAC;
		mode = 0;
		inquiring = true;
		busy = true;
		
		// Cleared under the same locks deviceDiscovered uses, so both lists stay index-aligned.
		synchronized (devices) {
			devices.removeAllElements();
		}				
		synchronized (deviceClasses) {
			deviceClasses.removeAllElements();
		}
		// Each call starts a new worker and overwrites the worker reference.
		worker = new Thread(this);
		worker.start();
	}
	
	/**Causes the current inquiry to stop. 
	 * @return true if the inquiry has been queued for
	 *         cancellation, false otherwise
	 */
	public final boolean cancelInquiry() {
		// Also true when no inquiry is running.
		boolean success = true;

		if( inquiring ) {

			if (agent.cancelInquiry( this )) {
				inquiring = false;
				
				// busy stays set while service searches are still active.
				if( activeSearches == 0 ) {
					busy = false;
				}
			}	else {
				success = false;
			}
		}
		
		return success;
	}
	
	/**Prepares service searches, then starts a thread
	 * {@link #run()} where service searches are performed. Waits until
	 * running service searches have ended.
	 * @param newUuids UUIDs to search for.
	 * @param devicesToSearch Devices to search. 
	 */
	public final void startServiceSearch(UUID[] newUuids, RemoteDevice[] devicesToSearch){
		// Blocks the caller until every earlier search has completed; serviceSearchCompleted's
		// notifyAll ends each wait. devicesToSearch must not be null. With an empty array the
		// worker issues no search, so no completion reaches the listener.
		synchronized( this ) {
			while (activeSearches != 0) {
				try {
					this.wait();
				}
				catch( Exception e ) {}
			}
		}

		busy = true;
		searchError = false;
		pendingDevices.removeAllElements();
		
		for( int i = 0; i < devicesToSearch.length; ++i ) {
			pendingDevices.addElement( devicesToSearch[i] );
		}
		
		attributeIds = null;
		uuids = newUuids;
		// Set before the worker starts, so run() takes the service search branch.
		mode = 1;
		services.removeAllElements();
		
		
		worker = new Thread(this);
		worker.start();
	}
	
	/**Stops running inquiries and service searches. 
	 * @return true if all searches initiated were successfully queued for
	 *         cancellation, false otherwise
	 */
	public final boolean cancelServiceSearches(){		
		// Returns false if the inquiry or any search could not be queued for cancellation.
		boolean success = true;
		
		// terminate active inquiry
		if( inquiring ) {
			if( !cancelInquiry() ) {
				success = false;
			}
		}
				
		// terminate active searches
		if( activeSearches != 0 ) {
			// terminate all active searches
			searchError = true;
			
			// searchError starts true and is cleared by any failed cancel; while it stays true,
			// serviceSearchCompleted reports status 2.
			for( int i = 0; i < searchIds.length; ++i ) {
				if( searchIds[ i ] != -1 ) {
					int transId = searchIds[ i ];
					
					if( !agent.cancelServiceSearch( transId ) ) {
						searchError = false;
					}
				}
			}
			
			if( activeSearches == 0 && !inquiring ) {
				busy = false;
			}	
		
			if( !searchError ) {
				success = false;
			}
		}
		
		// busy is cleared once every cancellation is queued, even though completion callbacks may
		// still follow.
		if( success ) {
			busy = false;
		}
		
		return success;
	}
	
	
	//}}}
	
	//{{{ Discovery Listener

	
	/**Called to notify this {@link DiscoveryListener DiscoveryListner} that a 
	 * remote device has been discovered. 
	 * Notifies {@link #listener} of the device.
	 *  @param rd The {@link javax.bluetooth.RemoteDevice RemoteDevice} which was discovered.
	 *  @param dc The {@link javax.bluetooth.DeviceClass DeviceClass} which was discovered.*/
	public final void deviceDiscovered( RemoteDevice rd, DeviceClass dc ) {
		// Added before the device, so both vectors share one index per discovery.
		synchronized (deviceClasses) {
			deviceClasses.addElement( dc );
		}				
		
		synchronized (devices) {
			devices.addElement( rd );
		}		
		
		listener.onDeviceFound( rd );
	}
	
	/**Called when an inquiry is completed. The inquiry proces may be completed because
	 * the user cancelled, an error occured, or all devices were found. Notifies listener
	 * of inquiry completion.
	 * @param inquiryCompletedType The reason for the completion.
	 * @see javax.bluetooth.DiscoveryListener#inquiryCompleted(int) inquiryCompleted
	 */
	public final void inquiryCompleted( int inquiryCompletedType ) {
		// Wakes the worker blocked in run() mode 0 before the result is reported.
		synchronized( this ) {
			try {
				this.notifyAll();
			}
			catch( Exception e ) {	
				System.out.println( "inquiryCompleted: "+e+": '"+e.getMessage()+"'" );
				listener.onDiscoveryError( -1, e );
			}
		}
		
		boolean hasDevices;
		
		synchronized( devices ) {
			hasDevices = devices.size() > 0;
		}
				
		inquiring = false;
		
		if( activeSearches == 0 ) {
			busy = false;
		}
		
		// Operation -1 is the inquiry. Status 2 means terminated, 1 completed with at least one
		// device, and 0 an error or no device found.
		if( inquiryCompletedType == DiscoveryListener.INQUIRY_TERMINATED ) {
			listener.onDiscoveryEvent( -1, 2 );
		}	else	{
			if( inquiryCompletedType == DiscoveryListener.INQUIRY_COMPLETED && hasDevices ) {
				listener.onDiscoveryEvent( -1, 1 );
			}	else	{
				listener.onDiscoveryEvent( -1, 0 );
			}
		}
	}
	
	/**Called when services of devices are being searched.
	 * Adds the discovered service to {@link #services}.
	 * Notifies {@link #listener} of the new service.
	 * @param transId The transaction ID of the search request.
	 * @param servRecord The service record discoverd by the search.
	 * @see javax.bluetooth.DiscoveryListener#servicesDiscovered(int, javax.bluetooth.ServiceRecord[]) servicesDiscovered
	 */
	public final void servicesDiscovered( int transId, ServiceRecord[] servRecord ) {
		// The listener is called while this monitor is held, so the worker cannot resume until the
		// listener returns.
		synchronized( this ) {
			// store the serviceRecords
			if (servRecord != null && servRecord.length > 0) {
				for (int i=0; i < servRecord.length; i++) {
					services.addElement(servRecord[i]);
					listener.onServiceFound(servRecord[i]);
				}
			}
		}
	}
	
	/**Called to notify this DiscoveryListener that service searching has ended.
	 * The process may be ended because a search completed normally, the search
	 * was canceled by a call to {@link javax.bluetooth.DiscoveryAgent#cancelServiceSearch(int)
	 * cancelServiceSearch}, or an error occured.
	 * When all devices have been queried, the {@link #listener} is told the result.
	 * @param transId The ID, assigned by the discovery agent, of the service search.
	 * @param respCode The response code that indicates the status of the transaction.
	 * @see javax.bluetooth.DiscoveryListener#serviceSearchCompleted(int, int) serviceSearchCompleted
	 */
	public final void serviceSearchCompleted( int transId, int respCode ) {
						
		synchronized( this ) {
			// reset transid
			// Frees the slot of this transaction; an unknown ID leaves the table unchanged but
			// still counts as a finished search.
			for( int i = 0; i < searchIds.length; ++i ) {
				if( searchIds[ i ] == transId ) {
					searchIds[ i ] = -1;
					break;
				}
			}
			
			// Once this reaches 0 with no device pending, the listener gets operation -3. The
			// status is 2 after cancellation, 1 if any service was found, and 0 otherwise.
			activeSearches--;
			
			// if all devices are queried
			if( pendingDevices.size() == 0 && activeSearches == 0 ) {
				if( !inquiring ) {
					busy = false;
				}
				
				if( searchError ) {
					listener.onDiscoveryEvent( -3, 2 );
				}	else if( services.size() > 0 ) {
					listener.onDiscoveryEvent( -3, 1 );
				}	else	{
					listener.onDiscoveryEvent( -3, 0 );
				}
			}
				
			try {
				// Wakes both the waits in run() mode 1 and the one in startServiceSearch.
				this.notifyAll();
			}
			catch( Exception e ) {
				System.out.println( "serviceSearchCompleted: '"+e.getMessage()+"'" );
				listener.onDiscoveryError( -3, e );
			}
		}	
	}
	
	/**
	 * If every slot is taken, the ID is not stored and cancelServiceSearches cannot cancel that
	 * search.
	 */
	private final void storeSearchId( int searchId ) {
		for( int i = 0; i < searchIds.length; ++i ) {
			if( searchIds[ i ] == -1 ) {
				searchIds[ i ] = searchId;
				return;
			}
		}
	}
			
	//}}}
		
	//{{{ Server Protocol
	
	/**Starts a {@link java.lang.Thread Thread} for the {@link ConnectionAcceptor}
	 * which listens for incoming Bluetooth connections on a btspp URL built
	 * from the given UUID and name. If the server is already running,
	 * status 0 is sent to the {@link #listener}.
	 * @param serviceUuid UUID of this service, used by attached clients.
	 * @param name The service name used to identify the service.
	 */
	public final void startServer(UUID serviceUuid, String name) {
		// A running server is left as is; the listener gets status 0.
		if( !server.stopped ) {		
			listener.onRegistrationState( 0 );
			return;
		}
	
		String URL;
		
		URL = "";
		URL = URL + "btspp";
		URL = URL + "://localhost:";	
		
		URL = URL + serviceUuid;
		URL = URL + ";name=" + name;

		// add other general attributes
		URL = URL + ";master=" + false;
		URL = URL + ";encrypt=" + true;
		URL = URL + ";authorize=" + true;
		URL = URL + ";authenticate=" + true;
		
		System.out.println("MADBluetoothServer.init(url = " + URL + " )");
		server.serviceUrl = URL;
		// Any value other than 1 makes stopServer close streamNotifier rather than l2capNotifier.
		server.protocolType = 2;
		server.connections = new Vector();
		connectionCount = 0;
		// Cleared before the thread starts, so a second call now only reports status 0.
		server.stopped = false;
		// The server thread is stored in worker, replacing the reference to any inquiry or search
		// thread.
		worker = new Thread(server);
		worker.start();
	}
	
	/**Stops a previously started Bluetooth server.
	 * Closes every device connected to the {@link #server}, resets
	 * {@link #connectionCount} and closes the notifier of the server's protocol. */
	public final void stopServer() {
		
		if(!server.stopped) {
			try {	
				// Set first, so a repeated call, or one after a failure below, does nothing;
				// closing errors are only logged.
				server.stopped = true;
				
				for( int j=0; j < server.connections.size(); ++j ) {
					BluetoothConnectionHandler connection;
					connection = ( BluetoothConnectionHandler) server.connections.elementAt( j );
					server.closeDevice(connection.remoteDevice);
				}
				
				connectionCount = 0;
				
				if (server.protocolType==1)	
					server.l2capNotifier.close();
				else
					server.streamNotifier.close();
				
			}	catch (Exception bt)	{
				System.out.println("MADBluetoothServer.close: '"+bt.getMessage()+"'");
			}
		}
	}
	
	public final void disconnectDevice(RemoteDevice remoteDevice ) {
		server.closeDevice( remoteDevice );
	}
	
	//}}}

	//{{{ Insecure Methods
	
	/** Connects to a service returned by a service search if it is not already
	 * connected, and the {@link #connectionPool}
	 * has an open slot.
	 * @param serviceRecord The {@link javax.bluetooth.ServiceRecord
	 * ServiceRecord} which has the address of the Bluetooth device to
	 * connect to. 
	 */
	public final void connectService(ServiceRecord serviceRecord) {					
 
		// The pool is created on the first connection attempt.
		if (connectionPool == null) {
			connectionPool = new ConnectionPool( this );
		}
		
		String urlChoice = "";
		ConnectionPool pool = connectionPool;
		
		// Example: with maxConnections 3 and connectedCount 3, the request is refused with no
		// listener event.
		if (pool.activeCount + 1 > pool.maxConnections) {
			System.out.println("Too many selected. This device can connect to at most " + pool.maxConnections + " other devices");
			return;
		}
		
		// A second connection to the same record is refused and reported with
		// connectionChanged(-20, 0).
		if (pool.hasDevice(serviceRecord)) {
			System.out.println("problem while connecting to service: already connected");
			pool.owner.listener.onServiceEvent(serviceRecord, -20, 0);
			return;
		}
		
		// create & start the connection handler
		new BluetoothConnectionHandler(pool, serviceRecord, urlChoice).start();
	}
	
	/**Disconnects from a Service specified.
	 * @param s The {@link javax.bluetooth.ServiceRecord ServiceRecord} to close the connection to.
	 */
	public final void disconnectService(ServiceRecord s ) {
		int i;
		ConnectionPool pool = connectionPool;
		
		if( pool == null || pool.connections == null ||
			pool.connections.size() == 0 ) {
			return;
		}
		
		for( i=0; i < pool.connections.size(); ++i ) {
			BluetoothConnectionHandler c;
			c = ( BluetoothConnectionHandler) pool.connections.elementAt( i );
			
			ServiceRecord r = c.serviceRecord;
			
			// Matches by host Bluetooth address, so any record of the same device matches; only
			// the first matching connection is closed.
			if( r.getHostDevice().getBluetoothAddress().equals(
				s.getHostDevice().getBluetoothAddress() ) ) {
				
				c.close();
				pool.removeConnection( c );				
				pool.owner.listener.onServiceEvent( s, -21, 1 );
				
				return;
			}
		}
	}
	
	/**Queues data on the outgoing connection which belongs to the given
	 * {@link ServiceRecord}. Nothing is sent if there is no such connection.
	 *@param serviceRecord The {@link ServiceRecord} whose connection receives the data.
	 * @param data The data to send.
	 * @see #sendToDevice(RemoteDevice, byte[])
	 */
	public final void sendToService(ServiceRecord serviceRecord, byte[] data) {
		ConnectionPool connectionPool = this.connectionPool;
		
		// connectService must have run first, since the pool is null before that. The packet
		// counter advances even when no connection matches.
		Integer packetid = new Integer(connectionPool.packetCount++);
		
		int index = -1;
		
		for( int i=0; i < connectionPool.connections.size(); ++i ) {
			// Compared by reference, so the caller must pass the same ServiceRecord object the
			// connection was made with.
			if(((BluetoothConnectionHandler)connectionPool.connections.elementAt(i)).serviceRecord == serviceRecord) {
				index = i;
				break;
			}
		}
		if (index == -1) return;
		
		BluetoothConnectionHandler connection = (BluetoothConnectionHandler)connectionPool.connections.elementAt(index);
		
		connection.enqueue(packetid, data);
	}
	
	/**Queues data on the incoming connection which belongs to the given device.
	 * Nothing is sent if there is no such connection. */
	public final void sendToDevice( RemoteDevice remDevice, byte[] packet ) {
		
		ConnectionAcceptor server = this.server;
		// The packet counter advances even when no connection matches.
		Integer packetid = new Integer(server.packetCount++);
		
		int index = -1;

		
		for( int i=0; i < server.connections.size(); ++i ) {
			// Compared by reference, so the same RemoteDevice object the server holds must be
			// passed.
			if(((BluetoothConnectionHandler)server.connections.elementAt(i)).remoteDevice == remDevice) {
				index = i;
				break;
			}
		}
		if (index == -1) return;

		BluetoothConnectionHandler connection = (BluetoothConnectionHandler)server.connections.elementAt(index);
		connection.enqueue(packetid, packet);
		
	}
	
	//}}}
}
