/*
 * Delivers the local entry list requested by requestRemoteList; onRemoteList uses only its first
 * element.
 */
package ixrivik;

import java.util.List;

public interface ListResultCallback {
    void onListReceived(List data);
}
