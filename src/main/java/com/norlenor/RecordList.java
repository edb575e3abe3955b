package com.norlenor;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * RecordStoreUtils held in memory and written to the record store named storeName.
 */
public final class RecordList
{
	public Vector items;
	String storeName;

	public final RecordStoreUtil getItem(int index)
	{
		RecordStoreUtil item = null;
		// An index past the end returns null. A negative index throws.
		if (index < items.size())
			item = (RecordStoreUtil)items.elementAt(index);
		return item;
	}

	public final void addContact(RecordStoreUtil item)
	{
		items.addElement(item);
	}

	public final void removeItem(int index)
	{
		RecordStoreUtil item = (RecordStoreUtil)items.elementAt(index);
		// Removes the first element equal to the one at index, which can be an earlier duplicate.
		items.removeElement(item);
	}

	/**
	 * Deletes every existing record first, then writes one record per item in list order.
	 */
	public final void save()
		throws RecordStoreException
	{
		RecordStore rs = null;
		RecordEnumeration re = null;
		try
		{
			rs = RecordStore.openRecordStore(storeName, true);
			re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) 
				rs.deleteRecord(re.nextRecordId());
			for (int i = 0; i < items.size(); i++)
			{
				// record: 8-byte timestamp, name length + name, label length + label, 2-byte address length + address
				byte nb[] = ((RecordStoreUtil)items.elementAt(i)).name.getBytes("UTF-8");
				// Name and label lengths are unsigned single bytes, so each keeps at most its first
				// 255 bytes. The address allows up to 65535 bytes in two bytes, high byte first.
				int nl = Math.min(nb.length, 255);
				byte lb[] = ((RecordStoreUtil)items.elementAt(i)).label.getBytes("UTF-8");
				int tb = Math.min(lb.length, 255);
				byte vb[] = ((RecordStoreUtil)items.elementAt(i)).address.getBytes("UTF-8");
				int r = 0;
				byte rd[] = new byte[(8 + 1 + nl) + 1 + tb + 2 + vb.length];
				long d = ((RecordStoreUtil)items.elementAt(i)).timestamp.getTime();
				// Timestamp is written most significant byte first.
				for (int x = 0; x < 8; x++)
				{
					int s = (7 - x) << 3;
					rd[r++] = (byte)(int)((d & (0xffL << s)) >> s);
				}

				rd[r++] = (byte)nl;
				System.arraycopy(nb, 0, rd, r, nl);
				r += nl;
				rd[r++] = (byte)tb;
				System.arraycopy(lb, 0, rd, r, tb);
				r += tb;
				rd[r++] = (byte)(vb.length >> 8);
				rd[r++] = (byte)vb.length;
				System.arraycopy(vb, 0, rd, r, vb.length);
				rs.addRecord(rd, 0, rd.length);
			}

		}
		catch (UnsupportedEncodingException e)
		{
		}
		finally
		{
			// The enumeration is released and the store closed even when a write throws.
			if (re != null)
				re.destroy();
			if (rs != null)
				rs.closeRecordStore();
		}
	}

	RecordList(String storename)
	{
		storeName = storename;
		// With a null name, items is never created.
		if (storename != null)
			items = new Vector();
	}
}
