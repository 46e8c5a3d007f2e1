/*
 * Background service that downloads the offer text from the first reachable address in
 * MainActivity.SPECIAL_OFFER_ADDRESSES, parses it with SpecialOffer and saves it to the app's
 * private preferences. After a successful parse it also stores the current UTC day of the year
 * under dayYear. The work runs on the IntentService worker thread, one intent at a time.
 */
package com.torlelio.labs.et;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class SpecialOfferService extends IntentService {
	
	public static final String RESULT_RECEIVER_KEY = "receiver";

	public SpecialOfferService() {
		super("SpecialOfferService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String result = null;
		// Addresses are tried in order; the first one that returns any text is used, even if that
		// text later fails to parse.
		for (String address : MainActivity.SPECIAL_OFFER_ADDRESSES)
		{
			result = getOfferAsString(address);
			if (result != null)
				break;
		}

		if (result != null) {
			SpecialOffer so = SpecialOffer.parseOffer(result);

			if (so != null) {
				SpecialOffer.updateOfferInPreferences(so, getSharedPreferences("eTeacherPreferences", MODE_PRIVATE));
				Time time = new Time("UTC");
				time.setToNow();
				SharedPreferences.Editor editor = getSharedPreferences("eTeacherPreferences", MODE_PRIVATE).edit();
				// Time.yearDay counts from 0, so 1 January is stored as 0.
				editor.putInt("dayYear", time.yearDay);
				editor.commit();
			}

		}
	}
	
	/**
	 * Returns the whole body with a line feed after each line, or null on any I/O failure, which
	 * includes a malformed address and a 5-second connect or read timeout.
	 */
	private String getOfferAsString(String address) {

		URL url;

		String result = null;

		BufferedReader reader = null;

		try {

			url = new URL(address);

			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);

			connection.connect();

			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			StringBuilder stringBuilder = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line + "\n");
			}
			result = stringBuilder.toString();

		} catch (IOException e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		return result;
	}
}
