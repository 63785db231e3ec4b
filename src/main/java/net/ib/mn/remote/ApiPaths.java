package net.ib.mn.remote;

/**
 * Where the app's servers are. Both are settings, read from System properties when the class is
 * loaded; tests and the start command may also assign the fields before the first request.
 */
public class ApiPaths {

    /** Talk (socket.io) server, "idol.talk.host". */
    public static String HOST = System.getProperty("idol.talk.host", "http://127.0.0.1:3000");

    /** Base URL of the REST API, ending in "/", "idol.api.url". Resource URIs are relative to its host. */
    public static String API_BASE_URL = System.getProperty("idol.api.url", "http://127.0.0.1:8080/api/v1/");
}
