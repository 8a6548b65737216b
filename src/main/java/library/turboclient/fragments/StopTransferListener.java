package library.turboclient.fragments;

import android.content.DialogInterface;

/**
 * A {@link android.content.DialogInterface.OnClickListener} that marks the transfer as stopped
 * and aborts it on a background thread.
 */
class StopTransferListener implements DialogInterface.OnClickListener {
    final RemoteFragment mFragment;
    boolean stopTranfer;

    public StopTransferListener(RemoteFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This flag is set but not read in this class.
        stopTranfer = true;
        // The abort runs on a thread of its own because it does network work, which cannot run on
        // the UI thread.
        new Thread(new StopTransferRunnable(mFragment)).start();
    }
}
