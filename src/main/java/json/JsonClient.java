package json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads JSON reply bodies into the app's classes, with field names as they are declared.
 */
public class JsonClient {

    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Type type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            throw new RequestException(e.getMessage(), e);
        }
    }
}
