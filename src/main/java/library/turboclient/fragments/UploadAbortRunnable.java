package library.turboclient.fragments;

import android.util.Log;

/**
 * A {@link Runnable} that stops the current transfer and aborts it on the client.
 */
class UploadAbortRunnable implements Runnable {
    final RemoteFragment mFragment;

    public UploadAbortRunnable(RemoteFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void run() {
        try {
            // This stops the monitor first so no new transfer starts, then aborts the current one.
            // Any failure is only logged.
            mFragment.client.getMonitor().stopTransfer();
            mFragment.client.abort();
        } catch (Exception ex) {
            Log.e("A0A", ex.getMessage(), ex);
        }
    }
}
