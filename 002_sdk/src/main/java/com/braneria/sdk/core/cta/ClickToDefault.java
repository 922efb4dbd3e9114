package com.braneria.sdk.core.cta;

import android.content.Intent;
import android.net.Uri;

import com.braneria.sdk.core.AdModel;

public class ClickToDefault extends AbstractClickToAction {

    public ClickToDefault(String url) throws ParseActionException {
        super(url);
    }

    @Override
    public void perform(AdModel adModel) {
        // Any other URL opens in the app that handles it, usually the browser.
        start(adModel, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

}
