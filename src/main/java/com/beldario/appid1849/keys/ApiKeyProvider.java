package com.beldario.appid1849.keys;

/***
 * Class for providing API key
 */

public class ApiKeyProvider {
	public String getKey() {
		String key = "YOUR_API_KEY";
		return key;
	}
}
