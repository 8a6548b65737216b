package library.turboclient.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.android.vending.billing.StoreBillingService;

import library.turboclient.MyApp;
import library.turboclient.R;
import library.turboclient.utils.CroutonHelper;

/**
 * The pro purchase: asked of the store's billing service at start, offered in the upgrade dialog.
 */
public class AInApp {

    /**
     * Must equal the product ID registered in the store; setup and the upgrade dialog both use it.
     */
    static final String SKU_PRO = "turboclient.pro";

    /**
     * The user is pro only when the billing service says the pro purchase is owned.
     */
    public void setup(Activity activity) {
        // Overwrites the flag both ways, so a purchase no longer owned turns pro off.
        MyApp.getApp(activity).setIsPro(StoreBillingService.isPurchased(activity, SKU_PRO));
    }

    public static void upgradeDialogFromOtherActivity(final Activity activity) {
        new AlertDialog.Builder(activity).setTitle(R.string.upgrade_premium).setMessage(R.string.upgrade_premium_summary)
                .setPositiveButton(R.string.upgrade_premium, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pro is granted at once only when purchase returns true; otherwise the
                        // user sees the unavailable message and nothing else changes.
                        if (StoreBillingService.purchase(activity, SKU_PRO))
                            MyApp.getApp(activity).setIsPro(true);
                        else
                            CroutonHelper.showText(activity, activity.getString(R.string.inapp_unavailable));
                    }
                }).setNegativeButton(android.R.string.cancel, null).create().show();
    }
}
