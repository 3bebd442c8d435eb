package eu.ralvavik.edgesenseplus.sidepanel.widget;

import java.io.Serializable;

/**
 * Plain string holder for a shortcut so it can be serialized; changing serialVersionUID makes
 * previously serialized instances unreadable.
 */
public class ShortcutItemSerialized implements Serializable {
    private static final long serialVersionUID = 1L;
    private String shortcutPackage = null;
    private String uri = null;
    private String label = null;
    private String resourceName = null;

    public ShortcutItemSerialized(String p, String u, String l, String r) {
        shortcutPackage = p;
        uri = u;
        label = l;
        resourceName = r;
    }

    public String getLabel() {
        return this.label;
    }

    public String getPackage() {
        return this.shortcutPackage;
    }

    public String getResourceName() {
        return this.resourceName;
    }

    public String getUri() {
        return this.uri;
    }
}
