package com.braneria.sdk.core.cta;

import android.content.Intent;
import android.net.Uri;

import com.braneria.sdk.core.AdModel;

import java.util.Map;

public class ClickToTwitter extends AbstractClickToAction {

    private static final String SHARE_URL = "https://twitter.com/intent/tweet";

    private final PropertiesMap properties;

    public ClickToTwitter(String url) throws ParseActionException {
        super(url);
        properties = parseProperties(url);
    }

    @Override
    public void perform(AdModel adModel) {
        // Opens Twitter's public share page in the browser; each property of the URL, such as
        // "twitter:{text:Hello|url:http://example.com}", becomes a query parameter of the page.
        Uri.Builder builder = Uri.parse(SHARE_URL).buildUpon();
        for (Map.Entry<String, String> property : properties.entrySet()) {
            builder.appendQueryParameter(property.getKey(), property.getValue());
        }
        start(adModel, new Intent(Intent.ACTION_VIEW, builder.build()));
    }

}
