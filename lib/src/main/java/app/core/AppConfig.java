/*
 * Immutable holder for one configuration entry (name, path, label, extras, aliases and tags), set
 * once in the constructor and read back through getters that return the stored array references.
 */
package app.core;

public class AppConfig {
  public final String[] extras;
  public final String path;
  public final String name;
  public final String primaryAlias;

  public final String[] aliases;
  public final String[] tags;
  public final String label;

  public AppConfig(String name, String[] alias, String[] extras, String[] tags, String label, String path) {
    this.name = name;
    this.extras = extras;
    this.label = label;
    // A null alias array becomes a one-element array holding the name, and null tags become an
    // empty array, so neither getter returns null.
    this.aliases = alias != null ? alias : new String[]{name};
    this.tags = tags != null ? tags : new String[0];
    this.path = path;
    // Falls back to name only when the caller passes an empty, non-null alias array.
    this.primaryAlias = aliases.length > 0 ? aliases[0] : name;
  }

  public String[] getExtras() {
    return extras;
  }

  public String[] getAliases() {
    return aliases;
  }

  public String[] getTags() {
    return tags;
  }

  public String getPath() {
    return path;
  }

  public String getName() {
    return name;
  }

  public String getPrimaryAlias() {
    return primaryAlias;
  }

  public String getLabel() {
    return label;
  }
}
