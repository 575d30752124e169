/*
 * Holds a timestamp and a random long as a single-step challenge and serializes them as JSON.
 * create takes the current wall-clock milliseconds and a SecureRandom long. toJsonString writes t
 * as a number and rnd as hex, and returns null if building the JSON throws.
 */
package com.connection.auth2;

import app.logging.LogBridge;
import java.security.SecureRandom;
import org.json.JSONObject;

public class SingleStepStChallenge {
	public final long timestamp;
	public final long random;

	public SingleStepStChallenge(long timestamp, long random) {
		this.timestamp = timestamp;
		this.random = random;
	}

	public static SingleStepStChallenge create() {
		long timestamp = System.currentTimeMillis();
		return new SingleStepStChallenge(timestamp, new SecureRandom().nextLong());
	}

	public String toJsonString() {
		String json = null;
		JSONObject jsonObject = null;

		try {
			jsonObject = new JSONObject();
			jsonObject.put("t", this.timestamp);
			// Long.toHexString treats the value as unsigned, so -1 becomes ffffffffffffffff.
			jsonObject.put("rnd", Long.toHexString(this.random));
		} catch (Exception ex) {
			LogBridge.logError("failed to hash rejoin auth parameters", ex);
			jsonObject = null;
		}

		if(jsonObject != null) {
			json = jsonObject.toString();
		}

		return json;
	}

	public long getRandom() {
		return this.random;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	@Override
	public String toString() {
		return "SingleStepStChallenge=[timestamp=" + this.timestamp + ", rand=" + this.random + "]";
	}
}
