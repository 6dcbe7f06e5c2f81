/*
 * Stand-in for the backend SDK's NCMBObject (com.calralix.cloud.mb): an object of a data store
 * class with its objectId and fields. Written from the callers in this project.
 */
package com.calralix.cloud.mb;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * データストアのオブジェクト。
 */
public class NCMBObject {
    private final String className;
    private String objectId;
    private JSONObject fields = new JSONObject();

    NCMBObject(String className) {
        this.className = className;
    }

    /** 指定クラスの新しいオブジェクトを作成します。 */
    public static NCMBObject create(String className) {
        return new NCMBObject(className);
    }

    /** 指定クラスと objectId のオブジェクトを、フィールドなしで作成します。 */
    public static NCMBObject createWithoutData(String className, String objectId) {
        NCMBObject object = new NCMBObject(className);
        object.objectId = objectId;
        return object;
    }

    /**
     * The data store class name of an SDK class: NCMBUser gives "user", NCMBInstallation
     * "installation" and so on; any other class its simple name.
     */
    static String getClassName(Class subclass) {
        String name = subclass.getSimpleName();
        if (subclass.getName().startsWith("com.calralix.cloud.mb.NCMB")) {
            return name.substring(4).toLowerCase(Locale.ROOT);
        }
        return name;
    }

    /** The class's REST URL: base URL + "/classes/" + class name. */
    String getBaseUrl() {
        return NCMB.baseUrl + "/classes/" + className;
    }

    /**
     * Takes the fields of a fetched object; "objectId" sets the id. With completeData the fields
     * held before are dropped first, otherwise the new ones are laid over them.
     */
    void mergeAfterFetch(JSONObject result, boolean completeData) {
        if (completeData) {
            fields = new JSONObject();
        }
        try {
            for (Iterator it = result.keys(); it.hasNext();) {
                String key = (String) it.next();
                if (key.equals("objectId")) {
                    objectId = result.getString(key);
                } else {
                    fields.put(key, result.get(key));
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public String getClassName() {
        return className;
    }

    public String getObjectId() {
        return objectId;
    }

    /** The field as text, or null when it is missing or JSON null. */
    public String getString(String key) {
        return fields.isNull(key) ? null : fields.optString(key);
    }
}
