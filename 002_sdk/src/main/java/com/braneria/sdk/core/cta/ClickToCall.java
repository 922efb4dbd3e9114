package com.braneria.sdk.core.cta;

import android.content.Intent;
import android.net.Uri;

import com.braneria.sdk.core.AdModel;

public class ClickToCall extends AbstractClickToAction {

    public ClickToCall(String url) throws ParseActionException {
        super(url);
    }

    @Override
    public void perform(AdModel adModel) {
        // The dialer opens with the number of the tel: URL; the user places the call.
        start(adModel, new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
    }

}
