package unnamed;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * HTTP requests.
 */
public final class Http {

    /**
     * GETs the URL and parses the answer's body; null when no answer comes or it is not JSON.
     */
    public static JSONObject getJson(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
