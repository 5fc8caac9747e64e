package com.beldario.appid1849.keys;

/***
 * Class for providing API key
 */

public class ApiKeyProvider {
	/**
	 * Always returns the same fixed string; nothing is read at runtime.
	 */
	public String getKey() {
		return "YOUR_API_KEY";
	}
}
