/*
 * Reads an icon pack's appfilter XML, from either an asset stream or a compiled XML resource, into
 * plain data: a map from lowercased activity class to drawable name, lists of back and front layer
 * drawable names, an optional mask name and a scale factor. Both constructors reset the fields and
 * hand a pull parser to parse, which walks every event once. Callers then read the results through
 * the getters, and should check isParsed first, since a failed read can leave the collections
 * empty or only partly filled.
 */
package eu.ralvavik.edgesenseplus.sidepanel.iconpack;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPackParser {
    /**
     * Keyed by the part of the component after the slash, with any closing brace removed and
     * lowercased; e.g. component "ComponentInfo{com.a/com.a.Main}" gives key "com.a.main". The
     * value is the drawable name as written.
     */
    private Map<String, String> drawableMap;
    private List<String> backNames;
    private List<String> uponNames;
    private String maskName;
    private float scale;
    private boolean parsed;

    public IconPackParser(InputStream appfilterstream) {
        parsed = false;
        drawableMap = new HashMap<>();

        maskName = null;
        scale = 1;
        backNames = new ArrayList<>();
        uponNames = new ArrayList<>();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser appfilter = factory.newPullParser();
            // A null encoding lets the pull parser work the encoding out from the stream itself.
            appfilter.setInput(appfilterstream, null);

            parse(appfilter);
        } catch (Exception e) {
            Log.e("IconPackParser", "Can't read iconpack from assets xml");
            e.printStackTrace();
        }
    }

    public IconPackParser(Resources resources, int id) {
        parsed = false;
        drawableMap = new HashMap<>();

        maskName = null;
        scale = 1;
        backNames = new ArrayList<>();
        uponNames = new ArrayList<>();

        // Try-with-resources closes the resource parser after parse returns, whether or not it
        // failed.
        try (XmlResourceParser appfilter = resources.getXml(id)) {
            parse(appfilter);
        } catch (Exception e) {
            Log.e("IconPackParser", "Can't read iconpack from resource xml");
            e.printStackTrace();
        }
    }

    private void parse(XmlPullParser appfilter) {
        try {
            // Steps past START_DOCUMENT so the loop begins at the first real event.
            appfilter.next();
            int eventType = appfilter.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Errors while reading one element are swallowed, so one bad element does not stop
                // the elements after it.
                try {

                    if (eventType == XmlPullParser.START_TAG) {
                        if (appfilter.getName().equals("item")) {
                            String componentName = appfilter.getAttributeValue(null, "component");
                            String drawableName = appfilter.getAttributeValue(null, "drawable");

                            if (drawableName != null && componentName != null
                                    && !drawableName.equals("") && !componentName.equals("")) {
                                // Only components with exactly one slash are kept, so "a/b/c" or a
                                // value with no slash is dropped. A later item with the same class
                                // overwrites an earlier one.
                                String[] parts = componentName.split("/");
                                if (parts.length == 2) {
                                    drawableMap.put(parts[1].replace("}", "").toLowerCase(Locale.ROOT), drawableName);
                                }
                            }
                        } else if (appfilter.getName().equals("iconback")) {
                            // Every attribute value counts, whatever its name, so <iconback
                            // img1="a" img2="b"/> adds "a" then "b" in attribute order.
                            for (int i = 0; i < appfilter.getAttributeCount(); i++) {
                                backNames.add(appfilter.getAttributeValue(i));
                            }
                        } else if (appfilter.getName().equals("iconupon")) {
                            for (int i = 0; i < appfilter.getAttributeCount(); i++) {
                                uponNames.add(appfilter.getAttributeValue(i));
                            }
                        } else if (appfilter.getName().equals("iconmask")) {
                            try {
                                // Takes the first attribute, whatever its name; an element with no
                                // attributes throws an index error and leaves no mask. A later
                                // iconmask replaces an earlier one.
                                maskName = appfilter.getAttributeValue(0);
                            } catch (Exception e) {
                                maskName = null;
                            }
                        } else if (appfilter.getName().equals("scale")) {
                            // Resetting to 1 first means a scale element with a missing or
                            // non-numeric factor undoes any earlier scale instead of keeping it.
                            scale = 1;
                            try {
                                String value = appfilter.getAttributeValue(null, "factor");
                                if (value != null) {
                                    scale = Float.parseFloat(value);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                }
                // A parse error from next() ends the parse through the outer catch.
                eventType = appfilter.next();
            }
            // Set only when the loop reaches END_DOCUMENT without next() throwing.
            parsed = true;
        } catch (Exception e) {
            Log.e("IconPackParser", "Error parsing iconpack resource: ");
            e.printStackTrace();
        }

    }

    public Map<String, String> getDrawableMap() {
        return drawableMap;
    }

    public String getMaskName() {
        return maskName;
    }

    public List<String> getUponNames() {
        return uponNames;
    }

    public float getScale() {
        return scale;
    }

    public List<String> getBackNames() {
        return backNames;
    }

    public boolean hasMask() {
        // True only when an iconmask element had at least one attribute.
        return (maskName != null);
    }

    public boolean isParsed() {
        return parsed;
    }
}
