/*
 * Click handler for a dialog button that dismisses the dialog and then opens an app market. If a
 * fixed market package is installed, its splash activity is launched by explicit class name;
 * otherwise marketUrl is opened with a VIEW intent.
 */
package app.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

public final class MarketOpenListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final Context context;
    public final String marketUrl;

    public MarketOpenListener(AlertDialog dialog, Context context, String marketUrl) {
        this.dialog = dialog;
        this.context = context;
        this.marketUrl = marketUrl;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        openMarket(context, this.marketUrl);
    }

    /**
     * 应用市场跳转
     */
    private  void openMarket(Context context, String marketUrl) {

        // Installation is probed through getPackageInfo, which throws NameNotFoundException when
        // the package is absent.
        PackageManager packageManager = context.getPackageManager();
        boolean hasInstalled = false;
        try {
            packageManager.getPackageInfo("com.mitanor.market", PackageManager.GET_ACTIVITIES);
            hasInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            hasInstalled = false;
        }
        if (hasInstalled) {
            Intent intent = new Intent();
            intent.setClassName("com.mitanor.market", "com.mitanor.market.ui.activity.SplashActivity");
            context.startActivity(intent);

        } else {
            // The fallback uses the generic VIEW action, so the system picks whichever app handles
            // this URI.
            Uri uri = Uri.parse(marketUrl);
            context.startActivity(new Intent("android.intent.action.VIEW", uri));
        }
    }
}
