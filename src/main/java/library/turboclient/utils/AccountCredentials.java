/*
 * Holds one account's fields and lets them travel in a Bundle or Intent as a Parcelable.
 * writeToParcel writes the ten strings as one array, then the port, then the passphrase flag as 1
 * or 0. CREATOR reads them back in the same order, so any added field must go into both at
 * matching positions.
 */
package library.turboclient.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One stored account, as AbstractHome reads it; it travels in RemoteFragment's arguments.
 */
public class AccountCredentials implements Parcelable {

    public String tag;
    public String username;
    public String password;
    public String host;
    public int port;
    public String root;
    public String localFolder;
    public String connectionType;
    public String protocolType;
    public String privateKey;
    public String passphrase;
    public boolean usePassphrase;

    public AccountCredentials(String tag, String username, String password, String host, int port, String root,
                              String localFolder, String connectionType, String protocolType, String privateKey,
                              String passphrase, boolean usePassphrase) {
        this.tag = tag;
        this.username = username;
        this.password = password;
        this.host = host;
        this.port = port;
        this.root = root;
        this.localFolder = localFolder;
        this.connectionType = connectionType;
        this.protocolType = protocolType;
        this.privateKey = privateKey;
        this.passphrase = passphrase;
        this.usePassphrase = usePassphrase;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The port is left out of the array because it is an int; the order of this array must
        // match the indexes used in createFromParcel.
        out.writeStringArray(new String[]{tag, username, password, host, root, localFolder, connectionType,
                protocolType, privateKey, passphrase});
        out.writeInt(port);
        out.writeInt(usePassphrase ? 1 : 0);
    }

    public static final Parcelable.Creator<AccountCredentials> CREATOR = new Parcelable.Creator<AccountCredentials>() {
        @Override
        public AccountCredentials createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            // The port is read before the flag because it was written first; in the array, s[4] is
            // root, not port.
            int port = in.readInt();
            // Any stored value other than 1 reads back as false.
            return new AccountCredentials(s[0], s[1], s[2], s[3], port, s[4], s[5], s[6], s[7], s[8], s[9], in.readInt() == 1);
        }

        @Override
        public AccountCredentials[] newArray(int size) {
            return new AccountCredentials[size];
        }
    };
}
