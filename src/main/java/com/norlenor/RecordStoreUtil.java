package com.norlenor;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;

/**
 * Holds one saved service entry, plus static helpers for record stores that keep all their data in
 * the record with ID 1.
 */
public final class RecordStoreUtil {
	//{{{ Variable definitions
	/** The date of insertion. */
	public Date timestamp;
	
	public String name;
	public String label;
	public String address;
	
	//}}}
	
	//{{{ Constructor
	/** Basic constructor. 
	 * @param device The Name of the Device.
	 * @param serviceName The name of the service.
	 * @param serviceAddress The URL Address of the service.
	 * @param deviceTimestamp The time of insertion.*/
	public RecordStoreUtil(String device, String serviceName, String serviceAddress, Date deviceTimestamp) {
		name = device;
		label = serviceName;
		address = serviceAddress;
		timestamp = deviceTimestamp;
	}
	//}}}

	//{{{ UI Methods
	/** Formats the Date and Time.
	 *  @param date The date displayed.
	 *  @param type 0 for YY/MM/DD hh:mm, otherwise
	 * DD/MM/YY hh:mm
	 * @return String of formatted Date and Time:
	 */
	public static String formatDate(Date date, int type) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		String day;
		String month;
		String hour;
		String minute;
		String year = "";
		
		// Each field is padded to two digits; for example, 5 becomes "05".
		if (cal.get(Calendar.DAY_OF_MONTH) < 10) {
			day = "0"+cal.get(Calendar.DAY_OF_MONTH);
		} else day = ""+cal.get(Calendar.DAY_OF_MONTH);
		
		if (cal.get(Calendar.HOUR_OF_DAY) < 10) {
			hour = "0"+cal.get(Calendar.HOUR_OF_DAY);
		} else hour = ""+cal.get(Calendar.HOUR_OF_DAY);
		
		if (cal.get(Calendar.MINUTE) < 10) {
			minute = "0"+cal.get(Calendar.MINUTE);
		} else minute = ""+cal.get(Calendar.MINUTE);

		// Calendar.MONTH is zero-based, hence the +1.
		if (cal.get(Calendar.MONTH)+1 < 10) {
			month = "0"+(cal.get(Calendar.MONTH)+1);
		} else month = ""+(cal.get(Calendar.MONTH)+1);		
		
		// Not padded: years 2000 to 2009 give a single digit, and earlier years a negative number.
		year = ""+(cal.get(Calendar.YEAR)-2000);
		
		if (type==0) {
			return year+"/"+month+"/"+day+" "+hour+":"+minute;
		} else {
			return day+"/"+month+"/"+year+" "+hour+":"+minute;
		}
	}
	
	//}}}
	
	//{{{ Record Store Operations
	
	public RecordStoreUtil() {	
	}	
	
	/** Creates a {@link RecordStore} holding one empty record of the given size.
	 * @param name The name of the {@link RecordStore}.
	 * @param size The size of the record.
	 * @return 1 if createRecordStore is successful. If the size is 
	 * zero or an Exception occurs, -1 is returned. If the record store already exists, 0 is
	 * returned.
	 */
	public static int createRecordStore(String name, int size ) {
		
		// A size of 0 is refused; a negative size throws NegativeArraySizeException at the
		// allocation below, which is outside the try.
		if( size == 0 ) {
			return -1;
		}
		
		// A store that exists but holds no records counts as missing and is opened and filled
		// here.
		if( recordStoreExists( name ) ) {
			return 0;
		}
		
		byte[] data = new byte[ size ];
		
		try { 
			RecordStore rs = RecordStore.openRecordStore( name, true );

			// In a new store this record gets ID 1, the ID that read and write use.
			rs.addRecord( data, 0, data.length );
			rs.closeRecordStore();
			return 1;
		}	catch(Exception e) {
		}
		return -1;
	}
	/** 
	 * @param name The name of the {@link RecordStore}.
	 * @return 0 if the {@link RecordStore} does not exist, or 1 if the 
	 * deleteRecordStore is successful. If an Exception occurs, -1 is returned.  */
	public static int deleteRecordStore(String name) {
		// A store with no records also returns 0 and is not deleted.
		if( !recordStoreExists( name ) ) {
			return 0;
		}
		
		try {
			RecordStore.deleteRecordStore( name );
			return 1;
		}	catch(Exception e) {
		}			
		
		return -1;
	}
	/** Checks if the Record Store exists and holds records.
	 * @param name The name of the {@link RecordStore}.
	 * @return true if the record store exists, else return false. */
	public static boolean recordStoreExists( String name ) {
		boolean exists = true;		

		try {
			// false means a missing store is not created; the exception it raises yields false.
			RecordStore rs = RecordStore.openRecordStore( name, false );

			if( rs.getNumRecords() == 0 ) {
				exists = false;
			}
			
			rs.closeRecordStore();
		}	catch(Exception e) {
			return false;
		}
		
		if( !exists ) {
			return false;	
		}	else return true;
	}
	/** Write data to a {@link RecordStore} only if it exists. 
	 * @param name The name of the {@link RecordStore}
	 * @param data Data to be written in the {@link RecordStore}.
	 * @return true if write is successful, else return false. */
	public static boolean writeRecordStore(String name, byte[] data) {
		if( !recordStoreExists( name ) ) {
			return false;
		}
		
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore( name, false );					
			// Replaces record 1 completely; data need not match the size given at creation.
			rs.setRecord( 1, data, 0, data.length );
			rs.closeRecordStore();
			
			return true;
		}	catch(Exception e) {
			try {
				if( rs != null ) {
					rs.closeRecordStore();
				}
			}	catch(Exception e2) {
			}
			return false;
		}		
	}
	/** Read data from a {@link RecordStore} only if it exists.
	 * @param name The name of the Record Store.
	 * @return byte[] containing data from the Record Store if successful,
	 * else null. */
	public static byte[] readRecordStore( String name ) {
		if( !recordStoreExists( name ) ) {
			return null;
		}
		
		try { 
			RecordStore rs = RecordStore.openRecordStore( name, false );					
			byte[] data = rs.getRecord( 1 );
			rs.closeRecordStore();
			return data;
		}	catch(Exception e) {
		}
		return null;
	}
	/** Reads the first eight bytes of the array as a big-endian long. */
	public static long bytesToLong( byte[] array ) {		
		// Needs at least eight bytes. Example: {0,0,0,0,0,0,1,2} gives 258. The 0xff mask turns a
		// byte of -1 into 255 rather than sign-extending it.
		long toReturn = 0;
		
		for( int i=0; i<8; ++i ) {
			toReturn += ((long)array[ i ] & 0xffL) << (8*(7-i));
		}
		return toReturn;
	}
	//}}}
}
