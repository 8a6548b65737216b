/*
 * Returns, for each EnumProtocol, the MContentProvider URI whose path names that protocol's table;
 * any other constant reaches the default branch and throws IllegalArgumentException.
 */
package turbo.client;

import android.net.Uri;

import library.turboclient.activities.abstracts.AbstractPreferenceClient;
import library.turboclient.java.EnumProtocol;

public class PreferenceClient extends AbstractPreferenceClient {

    @Override
    public Uri getUri(EnumProtocol protocol) {
        Uri result;
        // A null protocol throws NullPointerException at the switch itself, before the default
        // branch is reached.
        switch (protocol) {
            case FTP:
                result = MContentProvider.FTP_CONTENT_URI;
                break;
            case SFTP:
                result = MContentProvider.SFTP_CONTENT_URI;
                break;

            case SMB:
                result = MContentProvider.SMB_CONTENT_URI;
                break;
            case WEBDAV:
                result = MContentProvider.WEBDAV_CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException("error nel protocollo");
        }
        return result;
    }
}
