package com.braneria.sdk.core.cta;

import com.braneria.sdk.core.AdModel;

public class ClickToFacebook extends AbstractClickToAction {

    private static final String SHARE_URL = "https://www.facebook.com/sharer/sharer.php";

    private final PropertiesMap properties;

    public ClickToFacebook(String url) throws ParseActionException {
        super(url);
        properties = parseProperties(url);
    }

    @Override
    public void perform(AdModel adModel) {
        // Each property of the URL, such as "facebook:{u:http://example.com}", becomes a query
        // parameter of Facebook's share page.
        share(adModel, SHARE_URL, properties);
    }

}
