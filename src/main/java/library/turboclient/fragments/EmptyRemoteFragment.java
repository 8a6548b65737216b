/*
 * Shows the fixed layout R.layout.fragment_noaccountselected and holds no state of its own.
 */
package library.turboclient.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import library.turboclient.R;

/**
 * The remote panel while no account is open.
 */
public class EmptyRemoteFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_noaccountselected, container, false);
    }
}
