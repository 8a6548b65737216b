/*
 * Holds app-wide state for the activities: a tablet flag read from a string resource, a pro flag,
 * and the protocol currently chosen. At startup it starts crash reporting unless the version name
 * ends with "test". It then swaps the temp folder on the SD card for an empty one and stores the
 * path of a known_hosts file under the app's private files directory in ServerClient. Activities
 * reach this instance through getApp, and getTempDir returns the folder that onCreate recreated.
 */
package library.turboclient;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import library.turboclient.java.EnumProtocol;
import library.turboclient.utils.FileHelper;
import library.turboclient.utils.StringHelper;
import library.turboclient.utils.compat.ServerClient;

import org.apache.commons.io.FileUtils;

public class MyApp extends Application {
	public static final String TAG = "A0A";
	
	boolean isTablet;
	boolean isPro;
	
	public final boolean getIsTablet() {
		return isTablet;
	}
	
	public final boolean getIsPro() {
		return isPro;
	}
	
	public final void setIsPro(boolean value) {
		isPro = value;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// crash reporting is skipped for test builds
		if (getCurrentVersion(this).endsWith("test") == false) {
			BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		}

		String screenType = getString(R.string.screen_type);
		
		// Any value other than "phone", such as "tablet", sets isTablet to true.
		isTablet = screenType.equals("phone") == false;
		
		// move the old temp folder aside, delete it and recreate an empty one
		File folder = new File(StringHelper.join(FileHelper.SD_CARD_ROOT, "Turbo Client", "temp"));
		// The millisecond suffix gives each run its own name, such as "temp123456". If the rename
		// fails, the old folder stays in place with its contents.
		File tempFolder = new File(folder.getAbsolutePath() + System.currentTimeMillis());

		folder.renameTo(tempFolder);
		
		try {
			FileUtils.deleteDirectory(tempFolder);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		// made whether or not the old folder could be deleted, so that getTempDir finds it
		folder.mkdirs();

		// Application.onCreate runs before any activity, so this static path is set before
		// activities reach ServerClient.
		ServerClient.knownHosts = new File(getFilesDir(), "known_hosts").getAbsolutePath();
	}		
	
    /**
     * Returns "" when the package lookup fails, so the check in onCreate treats that case as a
     * non-test build.
     */
    String getCurrentVersion(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        return version;
    }	

    /**
     * Starts as NONE, and resetCurrentProtocol puts it back to NONE.
     */
    EnumProtocol currentProtocol = EnumProtocol.NONE;
    
    public final void resetCurrentProtocol() {
    	currentProtocol = EnumProtocol.NONE;
    }
    
    /**
     * The cast holds only when the manifest names MyApp as the application class.
     */
    public static MyApp getApp(Activity activity) {
    	return (MyApp) activity.getApplication();
    }
    
    public final EnumProtocol getCurrentProtocol() {
    	return currentProtocol;
    }
    
    public final void setCurrentProtocol(EnumProtocol val) {
    	currentProtocol = val;
    }
    
    public final String getTempDir() throws FileNotFoundException {
    	final File folder = new File(StringHelper.join(FileHelper.SD_CARD_ROOT, "Turbo Client", "temp"));
    	// The check fails when mkdirs in onCreate could not create the folder, for example when
    	// the SD card is missing.
    	if(folder.exists() == false)
    		throw new FileNotFoundException(getString(R.string.err_temp_folder_doesnt_exist));
    	
    	return folder.getAbsolutePath();
    }
}
