/*
 * Holds one user's account data and keeps it in MIDP record stores. saveUser writes name,
 * nickname, validity and warning date as length-prefixed UTF-8, then five single-byte fields, into
 * the "norleNorUser" store. It writes each profile to its own numbered "norlenorProfil" store.
 * loadUser reads them back in the same order, then calls loadProfiles and updateEnabledMask.
 * Profiles also feed three cached blobs (behaviour, search, type) built by packLengthPrefixed, and
 * a bit mask of profiles that accept incoming cards. The date checks parse accountValidity and
 * warningDate as millisecond timestamps and compare them with the current time.
 */
package com.norlenor;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final public class UserAccount 
{
	/**
	 * Saved as one byte. isTrialNearlyEnded only looks at accounts whose type is 0.
	 */
	private int accountType = -1;
	/**
	 * getUrl puts this in front of any stored URL that does not contain "http".
	 */
	private static String PATH_SEPARATOR = "/";
    private String name = null;
    private String nickname = null;
    private Vector profiles = null;
    private Vector urls = null;
    private Hashtable settings = null;
    private Hashtable options = null;
    private Hashtable parameters = null;
    /**
     * Set only by loadProfiles, from the nickname. saveUser calls save on it, so it must be loaded
     * before saving.
     */
    private RecordList profileStore = null;
    private int trialDaysLeft = 0;

	/**
	 * Cached blobs. updateEnabledMask rebuilds behaviourBytes and searchBytes; typeBytes is built
	 * once by getTypeBytes and nothing here clears it.
	 */
	private byte[] behaviourBytes = null;
	private byte[] searchBytes = null;
	private byte[] typeBytes = null;
	private int enabledMask = 0;

	/**
	 * Field initializers run before the constructor body, so this is false on entry and the
	 * collections are made on every construction.
	 */
	private boolean initialized = false;

	private int language = -1;

	private int level = 0;
	
	private int status = 0;
	
	private int attempts = 0;
	private boolean notificationsEnabled = true;
	private boolean pushEnabled = true;

	/**
	 * Millisecond timestamp as decimal text, read with Long.parseLong by the date checks.
	 */
	private String accountValidity = null;
	/**
	 * Millisecond timestamp text; the default "0" makes isWarningDue false.
	 */
	private String warningDate = "0";
	
	public UserAccount(String name, int language)
	{
		this.name = name;
		this.language = language;
		if (!initialized)
		{
			parameters = new Hashtable();
			settings = new Hashtable();
			options = new Hashtable();
			urls = new Vector();
			profiles = new Vector();
			initialized = true;
		}
	}

	public final void setNickname(String nickname) 
	{
		this.nickname = nickname;
	}
	
    public final void putSetting(String key, String value) 
    {
        settings.put(key, value);
    }
    public final void putOption(String key, String value) 
    {
        options.put(key, value);
    }

    public final void putParameter(String key, String value) 
    {
        parameters.put(key, value);
    }

    public final void addProfile(BehaviourRecord newProfile) 
    {
        profiles.addElement(newProfile);
    }

    public final void addUrl(String url) 
    {
        urls.addElement(url);
    }
	
    public final String getNickname()
    {
    	return nickname;
    }

    /**
     * Returns -1 when there are no profiles.
     */
    public final int getLastProfileIndex()
    {
    	return profiles.size() - 1;
	}

    public final int getProfileCount()
    {
    	return profiles.size();
	}

    public final int getUrlCount()
    {
    	return urls.size();
	}
    
    /**
     * Returns null for an index past the end, but a negative index reaches elementAt and throws.
     */
    public final BehaviourRecord getProfile(int idx)
    {
    	if (idx < profiles.size())
    		return (BehaviourRecord) profiles.elementAt(idx);
    	return null;
	}

    
	public final String getProfileName(int idx)
	{
		String result = null;
    	if (idx < profiles.size())
    	{
			BehaviourRecord br = (BehaviourRecord) profiles.elementAt(idx);
			result = br.name;
		}
		return result;
	}

	public final String getProfileCard(int idx)
	{
		String result = null;
    	if (idx < profiles.size())
    	{
			BehaviourRecord br = (BehaviourRecord) profiles.elementAt(idx);
			result = br.card;
		}
		return result;
	}

    public final String getUrl(int idx)
    {
    	String result = null;
    	// Any URL containing "http" anywhere is returned unchanged; "cards/1" becomes "/cards/1".
    	if (idx < urls.size())
    	{
	    	result = (String) urls.elementAt(idx);
	    	if (result.indexOf("http") == -1)
	    	{
	    		result = PATH_SEPARATOR + result;
	    	}
	    }
    	return result;
    }

	// Each entry is written as a 2-byte big-endian length followed by its bytes.
	private static byte[] packLengthPrefixed(final byte[][] objs)
	{
		byte[] result = null;
		int i;
		// Returns null for a null or empty array.
		if (objs == null || (i = objs.length) == 0)
		{
			return result;
		}
		int ln = 0;
		int k;
		// Each entry takes its length plus two bytes: entries of 3 and 1 bytes give 8 bytes, 00 03
		// a b c 00 01 d.
		for (int j = 0; j < i; ++j)
		{
			ln += objs[j].length + 2;
		}
		int pos = 0;
		result = new byte[ln];
		for (k = 0; k < i; ++k)
		{
			// Only the low 16 bits of a length are kept, so each entry must be under 65536 bytes.
			result[pos++] = (byte) (objs[k].length >> 8);
			result[pos++] = (byte) objs[k].length;
			System.arraycopy(objs[k], 0, result, pos, objs[k].length);
			pos += objs[k].length;
		}
		return result;
	}

    public final boolean isComplete() 
    {
        return nickname != null && !urls.isEmpty();
    }

	public final void loadProfiles() 
	{
		// Each call replaces the list with a new one bound to the current nickname, so the
		// nickname must be set first.
		profileStore = new RecordList(nickname);
		try {
			if (profileStore.items.size() > 0)
			{
				// Drops any items the new list already holds, so only the records read below
				// remain.
				profileStore.items.removeAllElements();
			}
		
			RecordStore store  = null;
			RecordEnumeration iter  = null;
			try 
			{
				store = RecordStore.openRecordStore(profileStore.storeName, true);
				iter = store.enumerateRecords(null, null, false);
				iter.reset();
				if (iter.numRecords() > 0)
				{
					while (iter.hasNextElement())
					{
						// Record: 8-byte date, 1-byte length + name, 1-byte length + place, 2-byte length + card
						byte[] rec = iter.nextRecord();
						// The first 8 bytes give the date.
						long lDate = RecordStoreUtil.bytesToLong(rec);
						Date d = new Date(lDate);
						// The mask reads the one-byte lengths as 0 to 255 instead of as signed
						// values.
						int l = rec[8] & 0xFF;
						byte[] infoBytes = new byte[l];
						int start = 9;
						int end = l + start;
						for (int i = start; i < end; i++)
						{
							infoBytes[i - start] = rec[i];
						}
						String name = new String(infoBytes, "UTF-8");
						l = rec[end] & 0xFF;
						infoBytes = new byte[l];
						start = end + 1;
						end = start + l;
						for (int i = start; i < end; i++)
						{
							infoBytes[i - start] = rec[i];
						}
						String place = new String(infoBytes, "UTF-8");
						// The card length is two bytes, big-endian: 0x01 0x2C gives 300.
						int version = ((rec[end++] & 0xFF) << 8) + (rec[end++] & 0xFF);
						byte[] biscardBytes = new byte[version];
						start = end;
						end = start + version;
						for (int i = start; i < end; i++)
						{
							biscardBytes[i - start] = rec[i];
						}
						String businesscard = new String(biscardBytes, "UTF-8");
								
						RecordStoreUtil item = new RecordStoreUtil(name, place, businesscard, d); 	
						profileStore.items.addElement(item);
					}
				}
			} 
			catch (UnsupportedEncodingException e) 
			{
			}
			finally
			{
				// The enumeration and the store are released even when decoding stops part way. A
				// RecordStoreException from opening or closing is printed, and the items read so
				// far stay in the list.
				if (iter != null)
				{
					iter.destroy();
				}
				if (store != null)
				{
					store.closeRecordStore();
				}
			}
		}
		catch (RecordStoreException e1) {
			e1.printStackTrace();
			return;
		}
	}

    public final RecordList getProfileStore()
    {
    	return profileStore;
	}

	private void buildBehaviourBytes()
	{
		int i;
		int n = 0;
		// One UTF-8 entry per profile, in profile order, so entry i belongs to profile i.
		byte[][] objs = new byte[profiles.size()][];
		for (i = 0; i < profiles.size(); i++)
		{
			BehaviourRecord pr = (BehaviourRecord) profiles.elementAt(i);
			try
			{
				objs[n++] = pr.myBehaviour.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
			}
		}
		behaviourBytes = packLengthPrefixed(objs);
	}

	private void buildSearchBytes()
	{
		int i;
		int n = 0;
		byte[][] objs = new byte[profiles.size()][];
		for (i = 0; i < profiles.size(); i++)
		{
			BehaviourRecord pr = (BehaviourRecord) profiles.elementAt(i);
			try
			{
				objs[n++] = pr.searchBehaviour.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
			}
		}
		searchBytes = packLengthPrefixed(objs);
	}
    
    public final void updateEnabledMask() 
    {
    	int i;
        int result = 0;
        // Both blobs are rebuilt here, so call this after profiles change; getTypeBytes is not
        // refreshed.
        buildBehaviourBytes();
		buildSearchBytes();
        for (i = 0; i < profiles.size(); i++) 
        {
            BehaviourRecord b = (BehaviourRecord) profiles.elementAt(i);
            if (b.allowIncomingCard) 
            {
                // Bit i marks profile i as taking incoming cards; profiles 0 and 2 give a mask of 5.
                result |= (1 << i);
            } 
        }
        enabledMask = result;
    }

	public final byte[] getBehaviourBytes() 
	{
		// Built on first use only; a later profile change needs updateEnabledMask to show up here.
		if (behaviourBytes == null) buildBehaviourBytes();
		return behaviourBytes;
	}

	public final byte[] getSearchBytes() 
	{
		if (searchBytes == null) buildSearchBytes();
		return searchBytes;
	}

    public final byte[] getTypeBytes() 
    {
		int i;
		int n = 0;
    	if (typeBytes == null)
		{
			byte[][] objs = new byte[profiles.size()][];
			for (i = 0; i < profiles.size(); i++)
			{
				BehaviourRecord pr = (BehaviourRecord) profiles.elementAt(i);
				try
				{
					objs[n++] = pr.type.getBytes("UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
				}
			}
			typeBytes = packLengthPrefixed(objs);
		}
		return typeBytes;
	}

	public final int getEnabledMask() 
	{
		return enabledMask;
	}

    public final void saveUser() 
    {
		// Nothing is written unless name, nickname and accountValidity are all set; warningDate
		// defaults to "0".
		if (name == null || nickname == null || accountValidity == null) 
		{
			return;
		}
		int i;
		int n = 0;
		int totalLength = 0;
		byte[] nameBytesRs = null;
		byte[] nicknameBytes = null;
		byte[] accountValidityBytes = null;
		byte[] warningDateBytes = null;
		try
		{
			nameBytesRs = name.getBytes("UTF-8");
			totalLength += nameBytesRs.length;
			nicknameBytes = nickname.getBytes("UTF-8");
			totalLength += nicknameBytes.length;
			accountValidityBytes = accountValidity.getBytes("UTF-8");
			totalLength += accountValidityBytes.length;
			warningDateBytes = warningDate.getBytes("UTF-8");
			totalLength += warningDateBytes.length;
		}
		catch (UnsupportedEncodingException e)
		{
		}
		// Four length bytes for the strings, then five single-byte fields
		totalLength += 5;
        totalLength += 4;   

		// Example: name "Al", nickname "B", a 13-digit validity and warning "0" give 2+1+13+1+4+5
		// = 26 bytes.
		byte[] rec = new byte[totalLength];

		n = 0;
        // Each length is one byte, and loadUser reads it signed, so each string's UTF-8 form must
        // stay within 127 bytes to load back.
        rec[n] = (byte) nameBytesRs.length;
		n++;
        for (i = 0; i < nameBytesRs.length; i++)
        {
			rec[n] =  nameBytesRs[i];
			n++;
		}
        rec[n] = (byte) nicknameBytes.length;
		n++;
        for (i = 0; i < nicknameBytes.length; i++) 
        {
			rec[n] =  nicknameBytes[i];
			n++;
		}
        rec[n] = (byte) accountValidityBytes.length;
		n++;
        for (i = 0; i < accountValidityBytes.length; i++) 
        {
			rec[n] =  accountValidityBytes[i];
			n++;
		}
        rec[n] = (byte) warningDateBytes.length;
		n++;
        for (i = 0; i < warningDateBytes.length; i++) 
        {
			rec[n] =  warningDateBytes[i];
			n++;
		}
		// Each of these keeps only its low 8 bits; accountType -1 is stored as 0xFF and read back
		// as -1.
		rec[n] = (byte) accountType;
		n++;
		rec[n] = (byte) level;
		n++;
		rec[n] = (byte) status;
		n++;
		rec[n] = (byte) attempts;
		n++;
		rec[n] = (byte) language;

        // The store is created only if missing, sized from this record.
        if (!RecordStoreUtil.recordStoreExists("norleNorUser"))
        {
			RecordStoreUtil.createRecordStore("norleNorUser", rec.length);
		}
        RecordStoreUtil.writeRecordStore("norleNorUser", rec);

        // Deletes the numbered stores from 0 up to the first missing index, then writes one per
        // current profile, so no store remains beyond the profile count.
        for (i = 0; RecordStoreUtil.recordStoreExists("norlenorProfil" + i); i++) 
        {
            RecordStoreUtil.deleteRecordStore("norlenorProfil" + i);
        }

        for (i = 0; i < profiles.size(); i++) 
        {
            BehaviourRecord b = (BehaviourRecord) profiles.elementAt(i);
            b.save("norlenorProfil" + i);
        }
		try
		{
			// A RecordStoreException here is printed and does not undo the user or profile writes
			// above.
			profileStore.save();
		}
		catch (RecordStoreException e1)
		{
			e1.printStackTrace();
		}
    }

    public final void loadUser() 
    {
    	int i = 0;
    	int j = 0;
        if (!RecordStoreUtil.recordStoreExists("norleNorUser"))
        {
        	System.out.println("No user in RMS");
            return;
        }


        byte[] rec = RecordStoreUtil.readRecordStore("norleNorUser");
        if (rec == null) 
        {
        	System.out.println("No user loaded");
            return;
        }

		try
			{
			// The length byte is read signed, matching the byte written by saveUser.
			j = rec[i];
			byte[] tmpbyte = new byte[j];
			i++;
			for (int k = 0; k < j; k++)
			{
				tmpbyte[k] = rec[i];
				i++;
			}
			name = new String(tmpbyte, "UTF-8");
			j = rec[i];
			tmpbyte = new byte[j];
			i++;
			for (int k = 0; k < j; k++)
			{
				tmpbyte[k] = rec[i];
				i++;
			}
			nickname = new String(tmpbyte, "UTF-8");
			j = rec[i];
			tmpbyte = new byte[j];
			i++;
			for (int k = 0; k < j; k++)
			{
				tmpbyte[k] = rec[i];
				i++;
			}
			accountValidity = new String(tmpbyte, "UTF-8");
			j = rec[i];
			tmpbyte = new byte[j];
			i++;
			for (int k = 0; k < j; k++)
			{
				tmpbyte[k] = rec[i];
				i++;
			}
			warningDate = new String(tmpbyte, "UTF-8");
			// accountType is always present in a saved record; the fields after it are optional.
			accountType = rec[i];
			i++;
		}
		catch (UnsupportedEncodingException e)
		{
		}
		// If the record ends after accountType, level, status, attempts and language keep their
		// current values.
		if (i < rec.length)
		{
			level = rec[i];
			i++;
			status = rec[i];
			i++;
			attempts = rec[i];
			i++;
			language = rec[i];
		}

        // Reads norlenorProfil0, 1, and so on until the first missing index, the same numbering
        // saveUser writes.
        for (j = 0; RecordStoreUtil.recordStoreExists("norlenorProfil" + j); j++) 
        {
            BehaviourRecord b = new BehaviourRecord();
            b.load("norlenorProfil" + j);
            // addProfile appends, so profiles already in the list stay and a second load adds the
            // stored ones again.
            addProfile(b);
        }

		// loadProfiles needs the nickname decoded above, and updateEnabledMask needs the profiles
		// just added.
		loadProfiles();
        updateEnabledMask();
    }
	
	public final void resetAttempts()
	{
		attempts = 0;
	}
		
	public final void setStatus(int newStatus)
	{
		status = newStatus;
	}
		
	public final int getStatus()
	{
		return status;
	} 

	public final void setLevel(int newLevel)
	{
		level = newLevel;
	}
		
	public final int getLevel()
	{
		return level;
	} 

	public final boolean isNotificationsEnabled()
	{
		return notificationsEnabled;
	}
	
	public final boolean isPushEnabled()
	{
		return pushEnabled;
	} 

	public final void setLanguage(int newLanguage)
	{
		language = newLanguage;
	} 

	public final int getLanguage()
	{
		return language;
	} 

	public final void setName(String newName)
	{
		name = newName;
	}

	public final String getName()
	{
		return name;
	}
	
	public final void setAccountValidity(String accountValidity)
	{
		this.accountValidity = accountValidity;
	}
		
	/**
	 * True while the current time is before the validity timestamp. Unlike isAccountClosed, a null
	 * or non-numeric accountValidity throws NumberFormatException out of this method.
	 */
	public final boolean isAccountNotStarted()
	{
		long currentMiliTps = Long.parseLong(accountValidity);
		Date tmpdate = new Date(currentMiliTps);
		Calendar tmpc = Calendar.getInstance();
		tmpc.setTime(tmpdate);

		Calendar c = Calendar.getInstance();
		if (c.before(tmpc))
		{
			return true;
		}
		return false;
	}
	
	public final boolean isAccountClosed()
	{
		try
		{
			// Five days of grace: 5 * 86400 * 1000 = 432,000,000 ms, which fits in an int before
			// it widens to long.
			long additionalTps = 5 * 86400 * 1000;
			long currentMiliTps = Long.parseLong(accountValidity) + additionalTps;
			Date tmpdate = new Date(currentMiliTps);
			Calendar tmpc = Calendar.getInstance();
			tmpc.setTime(tmpdate);

			Calendar c = Calendar.getInstance();
			if (c.after(tmpc))
			{
				return true;
			}
			return false;
		}
		catch (Exception e)
		{
			System.out.println("isAccountClosed exception=" + e.toString());
			System.out.println("isAccountClosed accountValidity=" + accountValidity);
			return false;
		}
	}

	public final void setAccountType(int accountType)
	{
		this.accountType = accountType;
	} 

	public final int getAccountType()
	{
		return accountType;
	} 

	public final void setWarningDate(String warningDate)
	{
		this.warningDate = warningDate;
	}
	
	public final boolean isWarningDue()
	{
		// True only while now is more than one day before warningDate; with the default "0" that
		// day lies in 1970, so the result is false.
		long currentMiliTps = Long.parseLong(warningDate);
		long additionalTps = 24 * 60 * 60 * 1000;
		currentMiliTps -= additionalTps;
		Date tmpdate = new Date(currentMiliTps);
		Calendar tmpc = Calendar.getInstance();
		tmpc.setTime(tmpdate);

		Calendar c = Calendar.getInstance();
		if (c.before(tmpc))
		{
			return true;
		}
		return false;
	}
	
	public final boolean isTrialNearlyEnded(int daysLimit)
	{
		// Returns before trialDaysLeft is touched, so the field keeps its last value for other
		// account types or a bad validity.
		if (accountType != 0)
		{
			return false;
		}
		long currentMiliTps = 0;
		try 
		{
			currentMiliTps = Long.parseLong(accountValidity);
		} 
		catch (Exception e) 
		{
			System.out.println("isAccountTrialNearlyEnded exception=" + e.toString());
			System.out.println("isAccountTrialNearlyEnded accountValidity=" + accountValidity);
			return false;
		}
		Date tmpdate = new Date(currentMiliTps);
		Calendar c = Calendar.getInstance();
		// Setting the time zone does not change the instant getTime returns, so diff is in
		// absolute milliseconds.
		c.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		long diff = tmpdate.getTime() - c.getTime().getTime();
		long Ndays = 86400000;
		// Division truncates toward zero: 2.5 days left gives 2, and 12 hours past expiry gives 0.
		// Both count as nearly ended for any daysLimit of 2 or more.
		trialDaysLeft = (int)(diff/Ndays);
		
		if (trialDaysLeft <= daysLimit)
		{
			return true;
		}
		return false;
	}
    
	/**
	 * The value from the last isTrialNearlyEnded call that got past its checks, or 0 before any
	 * such call.
	 */
	public final int getTrialDaysLeft()
	{
		return trialDaysLeft;
	} 
}
