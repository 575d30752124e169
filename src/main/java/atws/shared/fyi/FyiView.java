/*
 * Contract that an FYI screen implements so shared code can reach its list, activity and model
 * holder, defer work until a connection exists, and pass Bundle state in and out.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import atws.shared.ui.table.ScrollControlListView;
import atws.shared.util.ObjectCallback;

public interface FyiView {

    ScrollControlListView getScrollListView();

    Activity getActivity7();

    void  runWhenConnected(ObjectCallback newResultCallback);

    void  saveState(Bundle outState);

    FyiModelHolder getModelHolder();

    View getContainer();

    String getScreenName();

    String getLogId();

    void onArgumentsChanged(Bundle arguments);
}
