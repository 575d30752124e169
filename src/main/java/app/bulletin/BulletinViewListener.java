/*
 * Callback for a view that is told when the shown bulletin or the loading state changes.
 */
package app.bulletin;

import app.session.Bulletin;

public interface BulletinViewListener {

	void onBulletinChanged(Bulletin bulletin);

	void onLoadingChanged(boolean isLoading);
}
