/*
 * Parses a plain-text special offer made of key=value lines into a show flag and a map of
 * localized offer texts, and copies them to and from SharedPreferences. parseOffer builds the
 * object and updateOfferInPreferences stores it. The static readers fetch the flag and text again
 * later, falling back to the English entry when a language has none.
 */
package com.torlelio.labs.et;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class SpecialOffer {

    private boolean show;
    private HashMap<String, String> offers;

    /**
     * A leading byte-order mark would otherwise become part of the first key.
     */
    private final static String UTF8_BOM = "\uFEFF";
    private final static String SHOW_KEY = "show";
    private final static String OFFERS_PREFIX = "SpecialOffer";

    public SpecialOffer(boolean show, HashMap<String, String> offers) {
        this.show = show;
        this.offers = offers;

    }

    public static SpecialOffer parseOffer(String unparsedOffer) {

        if (unparsedOffer.startsWith(UTF8_BOM)) {
            unparsedOffer = unparsedOffer.substring(1);
        }

        boolean show = false;
        HashMap<String, String> parsedOffers = new HashMap<String, String>();
        // Blank lines are skipped, because a run of line breaks counts as one separator.
        String[] lines = unparsedOffer.split("[\r?\n]+");
        try {
            for (String line : lines) {

                Scanner scanner = new Scanner(line);
                scanner.useDelimiter("=");
                // Each line needs a key and a value around '='. A line without them makes next
                // throw and the whole parse returns null, as it does for empty input.
                String key = scanner.next().trim();
                String value = scanner.next().trim();
                // "show" is matched case-sensitively and only the value 1 sets the flag; any other
                // key is stored upper-cased with the prefix, so "en=Hi" becomes SpecialOfferEN ->
                // Hi.
                if (key.equals(SHOW_KEY))
                    show = value.equals("1");
                else {
                    parsedOffers.put(OFFERS_PREFIX + key.toUpperCase(), value);
                }

            }
        }
        catch (Exception ex)
        {
            Log.d("SO parse catch", ""+ex);
            return null;
        }

        return new SpecialOffer(show, parsedOffers);


    }

    public boolean getShowFlag() {
        return show;
    }


    /**
     * Keys are upper-cased when parsed, so the language must be upper-case, e.g. "DE". A miss
     * falls back to the English entry, and null is returned when that is missing too.
     */
    public String getLocalizedOffer(String language) {
        String offer = offers.get(OFFERS_PREFIX + language);
        if (offer == null) {
            offer = offers.get(OFFERS_PREFIX + "EN");
        }
        return offer;
    }

    public HashMap<String, String> getOffers() {
        return offers;
    }

    public static boolean getShowOfferFlagFromPreferences(SharedPreferences preferences) {
        return preferences.getBoolean(SHOW_KEY, false);
    }

    public static String getLocalizedOfferFromPreferences(String language, SharedPreferences preferences) {
        String offer = preferences.getString(OFFERS_PREFIX + language, null);
        if (offer != null)
            return offer;
        offer = preferences.getString(OFFERS_PREFIX + "EN", null);
        if (offer != null)
            return offer;
        return null;
    }

    /**
     * Writes every parsed offer and the flag in one synchronous commit; keys absent from this
     * offer keep whatever value they had before.
     */
    public static void updateOfferInPreferences(SpecialOffer offer, SharedPreferences pref) {
        SharedPreferences.Editor ed = pref.edit();
        if (offer.getOffers() != null) {
        for (Map.Entry<String, String> entry : offer.getOffers().entrySet()) {
            ed.putString(entry.getKey(), entry.getValue());
        }
        }
        ed.putBoolean(SHOW_KEY, offer.getShowFlag());
        ed.commit();
    }


}
