/*
 * Serializable record of a shortcut: the owning package, its intent URI string, the display label
 * and an icon resource name, each exposed through a getter and each possibly null.
 */
package eu.ralvavik.edgesenseplus.sidepanel.widget;

import java.io.Serializable;

public class ShortcutItemSerialized implements Serializable {
    /**
     * A fixed version id keeps stored instances readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private String shortcutPackage = null;
    private String uri = null;
    private String label = null;
    private String resourceName = null;

    public ShortcutItemSerialized(String shortcutPackage, String uri, String label, String resourceName) {
        this.shortcutPackage = shortcutPackage;
        this.uri = uri;
        this.label = label;
        this.resourceName = resourceName;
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
