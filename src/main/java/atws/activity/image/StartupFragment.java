/*
 * Inflates the startup layout without attaching it to the container and fills its three views: the
 * launch-logo text with the app version name from AppBuildConfig, the logo image with the default
 * notification icon id, and the version text with a fixed string literal.
 */
package atws.activity.image;

import app.buildinfo.AppBuildConfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import atws.app.R;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.NotificationIconIds;

public class StartupFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView;

        rootView = inflater.inflate(R.layout.startup, container, false);

        TextView textView = (TextView) rootView.findViewById(R.id.text_launch_logo);
        textView.setText(AppBuildConfig.getAppVersionName());

        ImageView imageView = (ImageView) rootView.findViewById(R.id.image_launch_logo);
        imageView.setImageResource(NotificationIconIds.getDefaultIconId());

        TextView version = (TextView) rootView.findViewById(R.id.text_version);
        // The shown text is the literal followed by whatever BaseUIUtil.getEmptyString() returns.
        version.setText("8.4.918" + BaseUIUtil.getEmptyString());

        return rootView;
    }
}
