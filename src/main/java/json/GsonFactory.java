package json;

/**
 * Hands out the JSON reader the tasks parse replies with.
 */
public class GsonFactory {

    public JsonClient create() {
        return new JsonClient();
    }
}
