package com.braneria.sdk.core.cta;

import android.content.Intent;
import android.net.Uri;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.core.Log;

public class ClickToEmail extends AbstractClickToAction {

    public ClickToEmail(String url) throws ParseActionException {
        super(url);
    }

    @Override
    public void perform(AdModel adModel) {
        // The mail app writes to the mailto: address, with the subject and body the URL carries.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
        // Needed because the activity is started from the application context rather than from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            adModel.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            Log.e(ClickToEmail.class.getSimpleName() + " throws: " + e.getMessage());
            adModel.onClickthroughFailure();
        }
    }

}
