package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of the stand-ins for the app's servers (web and chat), kept in memory and loaded from a data file
 * (stubs/standin/data.json): users, classes, groups and circles with their members, notices, banners, apps,
 * public accounts, forbidden words. Callers that change it synchronize on this object.
 */
public class StandInData {

    private final File dir;
    private final JSONObject root;

    private StandInData(File dir, JSONObject root) {
        this.dir = dir;
        this.root = root;
    }

    /** Loads stubs/standin/data.json from the project folder (the working directory). */
    public static StandInData load() throws IOException {
        return load(new File("stubs/standin/data.json"));
    }

    public static StandInData load(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return new StandInData(file.getAbsoluteFile().getParentFile(), JSON.parseObject(text));
    }

    /** The folder of the data file. */
    public File getDir() {
        return dir;
    }

    public JSONObject getRoot() {
        return root;
    }

    /** The named top-level list, made empty when the file has none. */
    public JSONArray list(String name) {
        if (root.getJSONArray(name) == null) {
            root.put(name, new JSONArray());
        }
        return root.getJSONArray(name);
    }

    public List<JSONObject> rows(String name) {
        return rows(list(name));
    }

    public static List<JSONObject> rows(JSONArray array) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (Object row : array) {
            rows.add((JSONObject) row);
        }
        return rows;
    }

    /** The first row of the list whose key has the value, or null. */
    public JSONObject find(String name, String key, String value) {
        for (JSONObject row : rows(name)) {
            if (value != null && value.equals(row.getString(key))) {
                return row;
            }
        }
        return null;
    }

    public JSONObject user(String userId) {
        return find("users", "userId", userId);
    }

    public JSONObject userByTicket(String ticket) {
        return find("users", "ticket", ticket);
    }

    public JSONObject group(String id) {
        return find("groups", "id", id);
    }

    public JSONObject circle(String id) {
        return find("circles", "id", id);
    }
}
