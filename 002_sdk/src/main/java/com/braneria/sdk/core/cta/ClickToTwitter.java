package com.braneria.sdk.core.cta;

import com.braneria.sdk.core.AdModel;

public class ClickToTwitter extends AbstractClickToAction {

    private static final String SHARE_URL = "https://twitter.com/intent/tweet";

    private final PropertiesMap properties;

    public ClickToTwitter(String url) throws ParseActionException {
        super(url);
        properties = parseProperties(url);
    }

    @Override
    public void perform(AdModel adModel) {
        // Each property of the URL, such as "twitter:{text:Hello|url:http://example.com}",
        // becomes a query parameter of Twitter's share page.
        share(adModel, SHARE_URL, properties);
    }

}
