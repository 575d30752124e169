/*
 * Records which bulletins the client has read and persists that record as a string through an
 * AvailabilityRecord. Regular bulletins share one high-water mark id, so a regular bulletin whose
 * id is at or below it counts as read. Popup bulletins are tracked one by one in a list. The
 * constructor restores both from a serialized string, markAsRead and isUnread consult or update
 * them, and serialize writes them back.
 */
package app.bulletin;

import app.logging.StringSplitter;
import app.logging.StringUtils;

import app.session.Bulletin;

import storage.AvailabilityRecord;
import storage.Persistable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import utils.CommonUtils2;

/** 
 * Keeps information about which messages server sent to client 
 * and client read it.
 * 
 * Supports ser-de.
 */

public class ReadBulletinsData  implements Persistable {

	/**
	 * Keys under which the regular high-water mark and the '|'-joined popup ids are stored in the
	 * record.
	 */
	public static final Integer REGULAR_KEY = new Integer(1);
	public static final Integer POPUP_KEY = new Integer(2);

	public List popupIds = new ArrayList();
	public int regularId = Integer.MIN_VALUE; // means nothing read
	
	public AvailabilityRecord store;

	public ReadBulletinsData(String inputString) {
		store = new AvailabilityRecord(inputString);
		Integer regularID = (Integer) store.get(REGULAR_KEY);
		// A missing key falls back to MIN_VALUE, the marker for nothing read.
		regularId = regularID == null ? Integer.MIN_VALUE : regularID.intValue(); 
		
		String strPopups = store.getString(POPUP_KEY);
		if (StringUtils.isNotEmpty(strPopups)) {
            StringSplitter st = new StringSplitter( strPopups, "|") ;
			while(st.hasMoreTokens()) {
				String popId = st.nextToken();
				try {
					popupIds.add(Integer.valueOf(popId));
				} catch (Exception e) {
					CommonUtils2.logError("Failed to parse popup id "+popId );
				}
			}
		}
		
		// Keeps only the last 200 restored ids: 250 stored ids give subList(50, 250), keeping
		// positions 50 through 249 in their order.
		if (popupIds.size() > 200) {
			popupIds = popupIds.subList(popupIds.size() - 200, popupIds.size());
		}
		CommonUtils2.logDebug("Read bulletins restored :" + inputString  ) ;
	}

	@Override
	public String serialize() {
        // The record is cleared and rebuilt on each call, so no key from an earlier serialize
        // survives.
        if (store == null ) {
            store = new AvailabilityRecord( null);
        } else {
            store.clear();
        }
		StringBuilder allPops = new StringBuilder();
		for (Iterator iterator = popupIds.iterator(); iterator.hasNext();) {
			Integer popId = (Integer) iterator.next();
			allPops.append(popId);
			// Every id, including the last, is followed by '|': ids 3 and 7 give "3|7|".
			allPops.append( "|");
		}
		store.put( POPUP_KEY, allPops.toString());
		// The regular key is written only once something has been read, so a later restore finds
		// it absent and falls back to MIN_VALUE.
		if (regularId != Integer.MIN_VALUE) {
			store.putInt( REGULAR_KEY, regularId);
		}
		String out = store.serialize();
  		CommonUtils2.logDebug("Read bulletins encoded:" + out ) ;
		return out;
	}

	
	public void reset() {
		regularId = Integer.MIN_VALUE;
		popupIds .clear();
	}

	/**
	 * @return true if bulletin state is changed
	 */
	public boolean markAsRead(Bulletin b) {
		boolean changed = false;
		// A bulletin without a valid server id is never recorded, and the call reports no change.
		if (b.hasValidId()) {
			Integer bulletinId = b.getServerId();
			int newId = bulletinId.intValue();
			if (b.isPopup()) {
				if (!popupIds.contains(bulletinId)) {
					changed = true;
					popupIds.add(bulletinId);
				}
			} else {
				// Only a higher id moves the mark: with regularId 10, marking 12 sets it to 12 and
				// returns true, while marking 8 leaves it and returns false.
				if (newId > regularId) {
					changed = true;
					regularId = newId;
				}
			}
		} else {
			CommonUtils2.logError("Bulletins can't mark as read since invalid server ID in " + b );
		}
		return changed;
	}


	/**
	 * Applies the same tests as markAsRead without changing state; a bulletin without a valid id
	 * reports false, as if read.
	 */
	public boolean isUnread(Bulletin b) {
		if (b.hasValidId()) {
			Integer bulletinId = b.getServerId();
			int newId = bulletinId.intValue();
			if (b.isPopup()) {
				if (!popupIds.contains(bulletinId)) {
					return true;
				}
			} else {
				if (newId > regularId) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "ReadBulletinsData [regular:" + (regularId == Integer.MIN_VALUE ? "null" : regularId) + " , popup:" + popupIds;
    }

}
