package com.braneria.sdk.core.cta;

import android.content.Intent;
import android.net.Uri;

import com.braneria.sdk.core.AdModel;

public class ClickToSms extends AbstractClickToAction {

    public ClickToSms(String url) throws ParseActionException {
        super(url);
    }

    @Override
    public void perform(AdModel adModel) {
        // The messaging app writes to the sms: number, with the body the URL carries.
        start(adModel, new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
    }

}
