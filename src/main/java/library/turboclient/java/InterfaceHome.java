/*
 * Declares what a home screen must provide: listing the accounts and starting the creation of a
 * new one, and tasks to edit, duplicate and delete an account or upload a file. The concrete app
 * also supplies the layout, the FTP and SFTP content URIs and the class of the account settings
 * screen.
 */
package library.turboclient.java;

import android.net.Uri;
import android.os.AsyncTask;

import library.turboclient.utils.AccountCredentials;

/**
 * The home screen: the accounts in the drawer and what the concrete app supplies.
 */
public interface InterfaceHome {

    void launchNewAccountCreation(EnumProtocol protocol);

    void updateAccountsList();

    AccountCredentials getAccount(EnumProtocol protocol, int row);

    AsyncTask<Void, Void, Void> getAsyncEditAccount(EnumProtocol protocol, int row);

    AsyncTask<Void, Void, Void> getAsyncDuplicateAccount(EnumProtocol protocol, int row);

    AsyncTask<Void, Void, Void> getAsyncDeleteAccount(EnumProtocol protocol, String tag);

    AsyncTask<Void, Void, Boolean> getAsyncUploadFile(String filePath, String fileName);

    void showInterstial();

    int getLayoutId();

    Uri getFtpContentUri();

    Uri getSftpContentUri();

    Class getPrefereceClientClass();
}
