package app.config;

import app.core.AppConfig;

/**
 * What the app hands to Guard.getInstance: the app configuration the checks compare against.
 */
public class ServiceConfig extends AppConfig {

    public ServiceConfig(String name, String[] alias, String[] extras, String[] tags, String label, String path) {
        super(name, alias, extras, tags, label, path);
    }
}
