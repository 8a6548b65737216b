package library.turboclient.fragments;

import android.util.Log;

/**
 * Stops the current transfer and aborts it on the client.
 */
class StopTransferRunnable implements Runnable {
    final RemoteFragment mFragment;

    StopTransferRunnable(RemoteFragment fragment){
        mFragment = fragment;
    }

    @Override
    public void run() {
        try {
            // This stops the monitor, if a transfer has set one, then aborts.
            if (mFragment.client.getMonitor() != null) mFragment.client.getMonitor().stopTransfer();
            mFragment.client.abort();
        } catch (Exception ex) {
            Log.e("A0A", ex.getMessage(), ex);
        }
    }
}
