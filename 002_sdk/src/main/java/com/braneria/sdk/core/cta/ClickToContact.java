/*
 * Turns a contact action URL into an Intent that opens the system contact insert screen, prefilled
 * from the parsed properties. The constructor parses the properties once and builds the postal
 * address from them; perform maps name, email, phone, company, address, fax and URL onto the
 * insert extras and reports a launch failure to the ad model.
 */
package com.braneria.sdk.core.cta;

import android.content.Intent;
import android.provider.ContactsContract;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.core.Log;

public class ClickToContact extends AbstractClickToAction {

    /**
     * The order here is the order of the parts in the built postal address.
     */
    private static final String[] POSTAL_KEYS = new String[] {
                                                              "street",
                                                              "city",
                                                              "state",
                                                              "zip",
                                                              "country" };

    private static final String ADDRESS_DELIM = ", ";

    private PropertiesMap properties;
    private String postal;

    public ClickToContact(String url) throws ParseActionException {
        super(url);
        properties = parseProperties(url);
        postal = parsePostal();
    }

    private String parsePostal() {
        StringBuilder sb = new StringBuilder();
        int n = POSTAL_KEYS.length;
        // Every key but the last is followed by the delimiter when its value is non-empty, and the
        // last key is appended bare; for example street 'S', city 'C' and country 'K' with no
        // state or zip give 'S, C, K'.
        for (int i = 0; i < n - 1; i++) {
            String postalValue = properties.get(POSTAL_KEYS[i]);
            if (!postalValue.isEmpty()) {
                sb.append(postalValue).append(ADDRESS_DELIM);
            }
        }
        if (n - 1 >= 0) {
            String postalValue = properties.get(POSTAL_KEYS[n - 1]);
            if (!postalValue.isEmpty()) {
                sb.append(postalValue);
            }
        }
        return sb.toString();
    }

    public String getFullName() {
        // The last name is appended after a space only when its key is present, so a first name
        // alone gets no trailing space.
        return properties.get("firstName") + (properties.containsKey("lastName") ? " " + properties.get("lastName") : "");
    }

    public String getFirstName() {
        return properties.get("firstName");
    }

    public String getLastName() {
        return properties.get("lastName");
    }

    public String getPhoneNumber() {
        return properties.get("phone");
    }

    public String getEmail() {
        return properties.get("email");
    }

    public String getCompany() {
        return properties.get("company");
    }

    public String getFax() {
        return properties.get("fax");
    }

    public String getWorkUrl() {
        return properties.get("url");
    }

    public String getPostal() {
        return postal;
    }

    @Override
    public void perform(AdModel adModel) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        // Returns without launching anything when the URL carried no properties.
        if (properties.isEmpty()) {
            return;
        }
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, getFullName());
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, getEmail());
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, getPhoneNumber());
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, getCompany());
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, getPostal());
        // The fax number goes into the secondary phone slot, tagged as a work fax.
        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, getFax());
        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
        // No insert extra is used for the web address here; it is placed in the contact notes
        // instead.
        intent.putExtra(ContactsContract.Intents.Insert.NOTES, getWorkUrl());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            adModel.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            Log.e(ClickToContact.class.getSimpleName() + " throws: " + e.getMessage());
            adModel.onClickthroughFailure();
        }
    }

}
