/*
 * Builds the server URL for a numeric task ID, choosing the base host from configuration flags and
 * returning an empty string for 501 and 502 and null for unknown IDs.
 */
package com.brisato.lib.utils;

public final class ServerUrls2 implements UrlProvider
{
	private static String baseUrl = "http://service.example:8080/";
	private static String overseaBaseUrl = "http://serviceos.example:8080/";
	private static String testBaseUrl = "http://203.0.113.10:8080/";
	private static String dataPath = "ServiceData";
	
	@Override
	public final String getUrl(int taskId)
	{
		// The flags overwrite the static baseUrl, so once a mode is applied it persists for later
		// calls; when both flags are set, TEST_SERVER wins because it is checked last.
		if (BrisatoConfig.getInstance().OVERSEA)
		{
			baseUrl = overseaBaseUrl;
		}
		
		if (BrisatoConfig.getInstance().TEST_SERVER)
		{
			baseUrl = testBaseUrl;
		}
		
		switch (taskId)
		{
			// get ad info
			case 500:
				return new StringBuilder().append(baseUrl).append(dataPath).append("/FindData").toString();
			// show download
			case 501:
			case 502:
				return "";
			// notify server
			case 503:
				return new StringBuilder().append(baseUrl).append(dataPath).append("/AdCallback").toString();
			default:
				break;
		}
		
		return null;
	}

}
