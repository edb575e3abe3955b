/*
 * Stores and restores the record's five text fields as one byte record. save encodes each field as
 * UTF-8 and writes it after a length prefix, in the order name, type, card, myBehaviour,
 * searchBehaviour. It then hands the bytes to RecordStoreUtil under the given record name. load
 * reads the bytes back through RecordStoreUtil and parses them in that same order, so both methods
 * must change together. allowIncomingCard and the three hashtables are not written by save.
 */
package com.norlenor;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class BehaviourRecord
{
    public String card;
    public String name;
    public String type;
    public String myBehaviour;
    public String searchBehaviour;
	boolean allowIncomingCard;
    Hashtable attributes;
    Hashtable extras;
    Hashtable options;
    
    /**
     * Starts with empty card and name and type "standard", but leaves myBehaviour and
     * searchBehaviour null; both must be assigned before save, which calls getBytes on them.
     */
    public BehaviourRecord()
    {
    	card = null;
    	name = null;
    	type = null;
    	this.myBehaviour = null;
    	this.searchBehaviour = null;
    	this.card = "";
        this.name = "";
        this.type = "standard";
        this.allowIncomingCard = true;
        attributes = null;
        extras = null;
        options = null;
    	
        attributes = new Hashtable();
        extras = new Hashtable();
        options = new Hashtable();
    	
    }

    public final void save( String recordName)
    {
    	byte[] storeNameBytes = null;
    	byte[] storeTypeBytes = null;
    	byte[] storeCardBytes = null;
    	byte[] storeMyBehaviourBytes = null;
    	byte[] storeSearchBehaviourBytes = null;

    	// Sums only the encoded payload bytes here; the prefix bytes are added after the try
    	// block.
    	int length = 0;
    	
        try {
        	storeNameBytes = name.getBytes("UTF-8");
        	length += storeNameBytes.length;
        	storeTypeBytes = this.type.getBytes("UTF-8");
        	length += storeTypeBytes.length;
        	storeCardBytes = this.card.getBytes("UTF-8");
        	length += storeCardBytes.length;
    		storeMyBehaviourBytes = this.myBehaviour.getBytes("UTF-8");
        	length += storeMyBehaviourBytes.length;
        	storeSearchBehaviourBytes = this.searchBehaviour.getBytes("UTF-8");
        	length += storeSearchBehaviourBytes.length;
        	
        	
        	
        } catch (UnsupportedEncodingException e) { }

        length += 3*2;// length prefixes: one byte each for name, type, card and myBehaviour, two for searchBehaviour
        
        byte[] storeData = new byte[length];

        int count = 0;

        // A one-byte length keeps only the low 8 bits, and load reads it unsigned. These fields
        // therefore round-trip up to 255 bytes.
        storeData[count++] = (byte)storeNameBytes.length;
        for (int i = 0; i < storeNameBytes.length; i++)
        	storeData[count++] = storeNameBytes[i];
        
        storeData[count++] = (byte)storeTypeBytes.length;
        for (int i = 0; i < storeTypeBytes.length; i++)
        	storeData[count++] = storeTypeBytes[i];
        
        storeData[count++] = (byte)storeCardBytes.length;
        for (int i = 0; i < storeCardBytes.length; i++)
        	storeData[count++] = storeCardBytes[i];
        
        storeData[count++] = (byte)storeMyBehaviourBytes.length;
        for (int i = 0; i < storeMyBehaviourBytes.length; i++)
        	storeData[count++] = storeMyBehaviourBytes[i];
        
        // Writes a two-byte big-endian length, high byte first, so this field can hold up to 65535
        // bytes; for example a 300-byte value writes 0x01 then 0x2C.
        storeData[count++] = (byte)(storeSearchBehaviourBytes.length >> 8);
        storeData[count++] = (byte)(storeSearchBehaviourBytes.length);
        for (int i = 0; i < storeSearchBehaviourBytes.length; i++)
        	storeData[count++] = storeSearchBehaviourBytes[i];
        
        //create and store the new record
        if( !RecordStoreUtil.recordStoreExists( recordName ) ) {
        	RecordStoreUtil.createRecordStore(recordName, storeData.length );
        }
        RecordStoreUtil.writeRecordStore( recordName, storeData);
    }

    public final void load(String recordLabel)
    {
    	int count = 0;
    	byte bytesData[] = RecordStoreUtil.readRecordStore(recordLabel);

        // The general catch also swallows errors such as reading past the end of short data, so
        // fields parsed before the failure keep their new values and later ones keep their
        // previous values.
        try
        {

        	// The one-byte lengths are unsigned, 0 to 255.
        	int nameDataSize = bytesData[count++] & 0xff;
            byte nameData[] = new byte[nameDataSize];
            for (int i = 0; i < nameDataSize; i++)
            	nameData[ i ] = bytesData[ count++ ];
            this.name = new String( nameData, "UTF-8" );
            
        	int typeDataSize = bytesData[count++] & 0xff;
            byte typeData[] = new byte[typeDataSize];
            for (int i = 0; i < typeDataSize; i++)
            	typeData[ i ] = bytesData[ count++ ];
            this.type = new String( typeData, "UTF-8" );
            
        	int cardDataSize = bytesData[count++] & 0xff;
            byte cardData[] = new byte[cardDataSize];
            for (int i = 0; i < cardDataSize; i++)
            	cardData[ i ] = bytesData[ count++ ];
            this.card = new String( cardData, "UTF-8" );

            int behaviourDataSize = bytesData[count++] & 0xff;
            byte behaviourData[] = new byte[behaviourDataSize];
            for (int i = 0; i < behaviourDataSize; i++)
            	behaviourData[ i ] = bytesData[ count++ ];
            this.myBehaviour = new String( behaviourData, "UTF-8" );
            
            
            // Rebuilds the big-endian length; the bytes 0x01 and 0x2C give (1 << 8) + 44 = 300.
            int searchDataSize = ((bytesData[count++] & 0xff) << 8) + (bytesData[count++] & 0xff);

            byte searchData[] = new byte[searchDataSize];
            for (int i = 0; i < searchDataSize; i++)
            	searchData[ i ] = bytesData[ count++ ];
            this.searchBehaviour = new String( searchData, "UTF-8" );
            
        } catch (UnsupportedEncodingException e)
        { } catch (Exception e)
        { }
    }
}
