/*
 * Stand-in for the ad network's SDK, which can't be had here: an "interstitial" is a plain dialog
 * that names its placement, with a Close button.
 */
package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class AdNetwork {

    /** onClosed runs once the dialog closes. */
    public static void showInterstitial(Activity activity, String placement, final Runnable onClosed) {
        new AlertDialog.Builder(activity)
                .setTitle("Ad")
                .setMessage(placement)
                .setPositiveButton("Close", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onClosed.run();
                    }
                })
                .show();
    }
}
