/*
 * Callback for bulletin updates, clears and refresh requests, plus a setter that supplies the
 * message handler to use.
 */
package app.bulletin;

import atws.shared.bulletin.BulletinsMessageHandler;

/**
 * Bulletins message handler interface  
 */
public interface BulletinsCallback {

	void onBulletinsUpdated();
	
	void onBulletinsCleared();
	
	void setMessageHandler( BulletinsMessageHandler bulletinsMessageHandler );
	
	void onRefreshRequested();

}
