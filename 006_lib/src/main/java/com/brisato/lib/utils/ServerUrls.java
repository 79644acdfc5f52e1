/*
 * Maps numeric request types to endpoint URLs built from a base address, an application path
 * segment and an endpoint name. Types 7, 10 and 11 go to getWebUrl, which uses a separate web base
 * plus an API prefix. Type 3 gives an empty string and unknown types give null. When the config's
 * TEST_SERVER flag is set, each call overwrites the static base addresses with the test ones.
 * Because the fields are static, that switch lasts for the rest of the process, even if the flag
 * is later cleared.
 */
package com.brisato.lib.utils;

public final class ServerUrls implements UrlProvider {
    private static String mainServerUrl;
    private static String appName;
    private static String pushServerUrl;
    private static String testServerUrl;
    private static String webServerUrl;
    private static String testWebServerUrl = "http://203.0.113.10:80/";
    private static String apiPrefix = "Platform/";

    static {
        mainServerUrl = "http://www.portal-one.example:8080/";
        pushServerUrl = "http://push.portal-one.example:8080/";
        testServerUrl = "http://test.portal-two.example:8080/";
        appName = "PushGateway";
        webServerUrl = "http://www.portal-two.example:8080/";
    }

    @Override
    public final String getUrl(int type) {
        if (BrisatoConfig.getInstance().TEST_SERVER) {
            // Both the main and the push base point at the same test address, so every endpoint
            // then shares one host.
            mainServerUrl = testServerUrl;
            pushServerUrl = testServerUrl;
        }
        switch (type) {
            case 0:
                // Type 0 is the only one built on the main base; type 1, for example, yields the
                // push base + "PushGateway/getpushmessage".
                return mainServerUrl + appName + "/checkpushmessage";
            case 1:
                return pushServerUrl + appName + "/getpushmessage";
            case 2:
                return pushServerUrl + appName + "/getpushimg";
            case 3:
                return "";
            case 4:
                return pushServerUrl + appName + "/getpushbigimg";
            case 5:
                return pushServerUrl + appName + "/getCountId";
            case 6:
                return pushServerUrl + appName + "/addOperationRecord";
            case 8:
                return pushServerUrl + appName + "/checkIsOpen";
            case 9:
                return pushServerUrl + appName + "/findPlatformApkURL";
            case 10:
            // Types 10 and 11 fall through to the same web lookup as type 7.
            case 11:
                return getWebUrl(type);
            case 7:
                return getWebUrl(type);
            default:
                return null;
        }
    }

    /**
     * Static, so web endpoints can be built without an instance; unlike getUrl it uses the
     * separate test web address when TEST_SERVER is set.
     */
    public static String getWebUrl(int type) {
        if (BrisatoConfig.getInstance().TEST_SERVER) {
            webServerUrl = testWebServerUrl;
        }
        switch (type) {
            case 7:
                // Example: type 7 yields the web base + "Platform/game/TouchSimulateCheckAction".
                return webServerUrl + apiPrefix + "game/TouchSimulateCheckAction";
            case 10:
                return webServerUrl + apiPrefix + "app/loadControllerKeyMap";
            case 11:
                return webServerUrl + apiPrefix + "app/CheckControllerKeyMapUpdateTimeAction";
            default:
                return null;
        }
    }
}
