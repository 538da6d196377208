/*
 * Immutable holder of the action, title and icon strings for one push message action;
 * PushMessage.fromJson builds these from its actions array, and toJson writes each string back
 * under the same key name.
 */
package info.quavilor.predefined;

import com.google.gson.JsonObject;

public class PushMessageAction {

    private final String action;
    private final String title;
    private final String icon;

    public PushMessageAction(String action, String title, String icon) {
        this.action = action;
        this.title = title;
        this.icon = icon;
    }

    public String getAction() {
        return action;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("action", getAction());
        jsonObject.addProperty("title", getTitle());
        jsonObject.addProperty("icon", getIcon());
        return jsonObject;
    }
}
