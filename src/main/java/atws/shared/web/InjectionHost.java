/*
 * Supplies the scripts to inject and an error that blocks injection.
 */
package atws.shared.web;

import android.app.Activity;

import java.util.List;

public interface InjectionHost {
    Activity getActivity();

    Integer getError();

    List getScripts();

    boolean isReady();
}
