/*
 * Builds a small about screen: it inflates its layout, fills the name from the app_name string
 * resource and asks the package manager for this package's versionName.
 */
package com.belsatec.holiscope;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the app's name and its installed version.
 */
public class FragmentAppInfo extends Fragment {

    TextView textViewAppName, textViewVersion;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_info, container, false);
        textViewAppName = (TextView) view.findViewById(R.id.textViewAppName);
        textViewVersion = (TextView) view.findViewById(R.id.textViewVersion);
        textViewAppName.setText(R.string.app_name);
        try {
            // Looks up the app's own package with no flags; if that lookup fails, the error is
            // only printed and the version view keeps the layout's text.
            textViewVersion.setText(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return view;
    }
}
