// Stand-in for the Facebook SDK (Facebook cannot be reached here): a Graph GET sent to the Graph
// URL of the system property "graph.url", by default the stand-in station server's /graph/.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GraphRequest {
    private static final String GRAPH_URL = System.getProperty("graph.url", "http://localhost:47083/graph/");

    private final AccessToken accessToken;
    private final String graphPath;

    public GraphRequest(AccessToken accessToken, String graphPath) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
    }

    public static GraphResponse executeAndWait(GraphRequest request) {
        StringBuilder url = new StringBuilder(GRAPH_URL);
        try {
            for (String segment : request.graphPath.split("/")) {
                url.append(url.charAt(url.length() - 1) == '/' ? "" : "/").append(URLEncoder.encode(segment, "UTF-8"));
            }
            if (request.accessToken != null) {
                url.append("?access_token=").append(URLEncoder.encode(request.accessToken.getToken(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            boolean ok = connection.getResponseCode() < 400;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[4096];
                for (int read; in != null && (read = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, read);
                }
            }
            // On an HTTP error the message is the status line's reason phrase and the body is
            // dropped; the SDK takes the message from the JSON error object in the body.
            return ok ? new GraphResponse(new JSONObject(body.toString("UTF-8")), null)
                    : new GraphResponse(null, new FacebookRequestError(connection.getResponseMessage()));
        } catch (IOException | JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
    }
}
