// Stand-in for the Xposed framework API (not served by any registry). Reads another app's
// shared_prefs XML file under the data dir (system property "xposed.data.dir", default /data/data).
package de.robv.android.xposed;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class XSharedPreferences {
    private final File file;
    private final Map<String, String> strings = new HashMap<>();
    private final Map<String, Long> longs = new HashMap<>();

    public XSharedPreferences(String packageName, String prefFileName) {
        file = new File(System.getProperty("xposed.data.dir", "/data/data"),
                packageName + "/shared_prefs/" + prefFileName + ".xml");
        reload();
    }

    public synchronized void reload() {
        strings.clear();
        longs.clear();
        if (!file.canRead()) return;
        try {
            org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            // Only string and long entries are read, so int, boolean, float or set values are
            // absent here, while Xposed's XSharedPreferences reads every shared-prefs type.
            NodeList nodes = doc.getElementsByTagName("string");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                strings.put(e.getAttribute("name"), e.getTextContent());
            }
            nodes = doc.getElementsByTagName("long");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                longs.put(e.getAttribute("name"), Long.parseLong(e.getAttribute("value")));
            }
        } catch (Exception e) {
            XposedBridge.log(e);
        }
    }

    public synchronized String getString(String key, String defValue) {
        String v = strings.get(key);
        return v != null ? v : defValue;
    }

    public synchronized long getLong(String key, long defValue) {
        Long v = longs.get(key);
        return v != null ? v : defValue;
    }
}
