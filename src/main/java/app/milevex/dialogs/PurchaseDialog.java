/*
 * Shows an AlertDialog list of three product labels. Tapping one starts the purchase of the
 * product at the same position in PurchaseManager.PRODUCTS. A toast appears when billing is not
 * connected or the flow does not start.
 */
package app.milevex.dialogs;

import aab.descargarmusica.R;
import app.milevex.billing.PurchaseManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

/** Lists the premium products; a tap starts the purchase flow of that product. */
public class PurchaseDialog {
    private final Activity activity;

    public PurchaseDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        String[] labels = {
                activity.getString(R.string.ads_product_monthly),
                activity.getString(R.string.ads_product_weekly),
                activity.getString(R.string.ads_product_one_time)
        };
        new AlertDialog.Builder(activity)
                .setTitle(R.string.ads_purchase_title)
                .setItems(labels, (d, which) -> {
                    // which is the tapped row, 0 to 2, so the label order must match PRODUCTS: row
                    // 1, the weekly label, buys "weekly_premium".
                    if (!PurchaseManager.purchase(activity, PurchaseManager.PRODUCTS.get(which))) {
                        Toast.makeText(activity, R.string.ads_purchase_unavailable, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.ads_purchase_cancel, null)
                .show();
    }
}
