package com.braneria.sdk.core.cta;

import android.content.Intent;
import android.net.Uri;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.core.Log;

public class ClickToCall extends AbstractClickToAction {

    public ClickToCall(String url) throws ParseActionException {
        super(url);
    }

    @Override
    public void perform(AdModel adModel) {
        // The dialer opens with the number of the tel: URL; the user places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        // Needed because the activity is started from the application context rather than from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            adModel.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            Log.e(ClickToCall.class.getSimpleName() + " throws: " + e.getMessage());
            adModel.onClickthroughFailure();
        }
    }

}
