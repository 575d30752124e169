/*
 * Gives callers a single View through one accessor method.
 */
package atws.util;

import android.view.View;

public interface ViewProvider {
    View getView();
}
