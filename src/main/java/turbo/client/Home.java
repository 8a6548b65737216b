/*
 * Supplies AbstractHome with this app's home layout, the ftp and sftp content URIs of
 * MContentProvider, and PreferenceClient as the preference client class; showInterstial does
 * nothing here.
 */
package turbo.client;

import android.net.Uri;

import library.turboclient.activities.abstracts.AbstractHome;

public class Home extends AbstractHome {

    @Override
    public void showInterstial() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.home;
    }

    @Override
    public Uri getFtpContentUri() {
        return MContentProvider.FTP_CONTENT_URI;
    }

    @Override
    public Uri getSftpContentUri() {
        return MContentProvider.SFTP_CONTENT_URI;
    }

    @Override
    public Class getPrefereceClientClass() {
        return PreferenceClient.class;
    }


}
