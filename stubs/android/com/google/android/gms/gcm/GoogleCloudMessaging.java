/*
 * Stand-in for Google Cloud Messaging's client (play-services-gcm), which cannot be had here.
 * register() talks to no server: it makes a fresh registration id for the sender ids given.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/**
	 * Returns a new registration id (URL-safe: letters, digits and dashes). The real client
	 * throws IOException when the GCM service cannot be reached.
	 */
	public String register(String... senderIds) throws IOException {
		return "gcm-" + UUID.randomUUID().toString();
	}
}
