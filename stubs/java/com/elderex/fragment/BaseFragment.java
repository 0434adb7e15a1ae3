// Stand-in for the Elderex indoor-location engine's base fragment (closed SDK, not available here):
// a support Fragment that talks to its activity through ViewController when the activity is one.
package com.elderex.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    /** What the engine's screens ask of their activity (MainActivity and MapActivity implement it). */
    public interface ViewController {
        void onProgressDialogShowRequested(String message);

        void onProgressDialogHideRequested();

        void onMapFragmentRequested();

        void onScanQrCodeFragmentRequested();

        void onRadarFragmentRequested();

        void onSettingsFragmentRequested();

        void onDialogShowRequested(String title, String message, DialogResponseListener dialogResponseListener, boolean showNegativeButton);

        void onNamespaceChanged(String currentNamespace);

        void mapFragmentResumed();

        void radarFragmentResumed();

        void scanQrCodeFragmentResumed();

        void scanQrCodeFragmentPaused();

        void onNoQrCodeScannedOrAccepted();
    }

    /** The answer to a dialog asked for through onDialogShowRequested; the app only passes it on. */
    public interface DialogResponseListener {
    }

    protected ViewController viewController;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        viewController = context instanceof ViewController ? (ViewController) context : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        viewController = null;
    }
}
