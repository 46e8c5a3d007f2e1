/*
 * Sets up the process before any activity runs. attachBaseContext installs MultiDex and then
 * starts ACRA crash reporting, which sends JSON reports by HTTP PUT with basic authentication to a
 * form URI built from a form name. onCreate then preloads the AsyncTask class.
 */
package com.torlelio.labs.et;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import java.util.Locale;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

public class ETApp extends Application {
	
		@Override
		protected void attachBaseContext(Context base) {
			super.attachBaseContext(base);
			// MultiDex is installed before initACRA, so classes held in secondary dex files can be
			// loaded when ACRA starts.
			MultiDex.install(this);
			initACRA();
		}
	
		@Override
		public void onCreate() {
			super.onCreate();
			// Runs after ACRA was already initialized in attachBaseContext, so a failure here can
			// still be reported.
			asyncTaskNoClassDefFoundWorkaround();
		}
	
		/**
		 * Loads the AsyncTask class early, ignoring any failure.
		 */
		private void asyncTaskNoClassDefFoundWorkaround() {
			try {
				Class.forName("android.os.AsyncTask");
			} catch (Throwable t) {
			}
		}
	
	protected void initACRA() {
		ACRA.init(this, configureACRA());
	}
	
	/**
	 * Configures ACRA reporting.
	 * Cannot be static - it uses context Getters.
	 */
	protected CoreConfigurationBuilder configureACRA() {
		return configureACRAlyzer(
			getACRAlyzerFormUri("acra-eteacher"), "<acra-login>", "<acra-password>");
	}
	
	protected CoreConfigurationBuilder configureACRAlyzer(String uri, String login, String password) {
		CoreConfigurationBuilder config = new CoreConfigurationBuilder(this)
			.setReportFormat(StringFormat.JSON);
		
		config.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
			.setUri(uri)
			.setHttpMethod(HttpSender.Method.PUT)
			.setBasicAuthLogin(login)
			.setBasicAuthPassword(password)
			.setEnabled(true);
		return config;
	}
	
	public static String getACRAlyzerFormUri(String formName) {
		// Locale.US keeps the formatting independent of the device locale; the form name, e.g.
		// acra-eteacher, becomes the path segment before the design-document path.
		return String.format(Locale.US, "https://reports.example/acralyzer/%s/_design/acra-storage/_update/report", formName);
	}
}
