package com.braneria.sdk.core.cta;

import android.content.Intent;
import android.net.Uri;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.core.Log;

public class ClickToDefault extends AbstractClickToAction {

    public ClickToDefault(String url) throws ParseActionException {
        super(url);
    }

    @Override
    public void perform(AdModel adModel) {
        // Any other URL opens in the app that handles it, usually the browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the activity is started from the application context rather than from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            adModel.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            Log.e(ClickToDefault.class.getSimpleName() + " throws: " + e.getMessage());
            adModel.onClickthroughFailure();
        }
    }

}
