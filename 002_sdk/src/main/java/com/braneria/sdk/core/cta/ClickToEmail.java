package com.braneria.sdk.core.cta;

import android.content.Intent;
import android.net.Uri;

import com.braneria.sdk.core.AdModel;

public class ClickToEmail extends AbstractClickToAction {

    public ClickToEmail(String url) throws ParseActionException {
        super(url);
    }

    @Override
    public void perform(AdModel adModel) {
        // The mail app writes to the mailto: address, with the subject and body the URL carries.
        start(adModel, new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
    }

}
