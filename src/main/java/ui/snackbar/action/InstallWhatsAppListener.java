/*
 * A click listener that asks the given activity to open WhatsApp's store page through a market:
 * URI; MainActivityTest triggers it as the snackbar action.
 */
package ui.snackbar.action;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class InstallWhatsAppListener implements View.OnClickListener {

    private final Activity activity;

    public InstallWhatsAppListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.whatsapp")));
    }
}
