package com.garmedor.webauth;

import java.util.Map;

/**
 * Implementations run on the web server's request thread.
 */
public interface IWebAuthListener {

	/**
	 * Finish authorization process.
	 * @param aParams map for query params
	 * @return user feedback
	 * @throws Exception if validation of token failed
	 */
	String finishAuth(Map<String, String[]> aParams) throws Exception;
}
