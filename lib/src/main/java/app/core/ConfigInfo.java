package app.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the report's config block from a ReportConfig.
 */
public final class ConfigInfo {
    public final ReportConfig config;

    public ConfigInfo(ReportConfig config) {
        this.config = config;
    }

    /**
     * Extras are left out when null; AppConfig never leaves the aliases null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", config.name);
        json.put("aliases", new JSONArray(config.aliases));
        if (config.extras != null) {
            json.put("extras", new JSONArray(config.extras));
        }
        return json;
    }
}
