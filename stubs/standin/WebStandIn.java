package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Stand-in for the app's web server (the HTTP endpoints under LoginedUser.getWebsiteConfig().getEtohUrl()), on the
 * JDK's com.sun.net.httpserver, with its state in memory from StandInData. Requests are form fields, POSTed or in
 * the query; "ticket" names the acting user. Every answer is
 * {"success": true|false, "code": 0 fine, 1 unknown ticket, 2 no public account bound, 3 refused, "message", "data"};
 * "/upload/..." paths in answers are made absolute with this server's address.
 * The JDK server cannot route "GET http://time.example HTTP/1.1" (no path), so the time look-ups go to a small
 * responder on its own port (the JVM's http.proxyHost/http.proxyPort point at it) that answers any request with a Date.
 *
 * path                                  request fields (besides ticket)            data of the answer
 * /push/bind.htm                        deviceType pversion userId puserId channelId pushType   {}
 * /push/unBind.htm                      deviceType pversion userId puserId channelId pushType   {}
 * /notice/latestNotice.htm              deviceType ownerType mapType               {latestNotice: Notice's fields} or {}
 * /system/notice/modifyNoticeReaded.htm userId categoryId (comma-joined)           {}
 * /carousel/getCarouselPicture.htm      ownerType                                  {pictures: [{imgUrl clickUrl sequence}]}
 * /app/getMyAppList.json                userId ownerType schoolId                  {appList: [StudyBaoFast's fields]}
 * /chat/group/updateIsAddValue.htm      userId groupId isAdd (1/0)                 {}
 * /chat/user/get_notice_setting.json    userId targetId                            {noticeEnable: "1"/"0"}
 * /chat/user/notice_setting.json        userId targetId noticeEnable               {}
 * /chat/group/get_notice_setting.json   userId groupId                             {noticeEnable: "1"/"0"}
 * /chat/group/notice_setting.json       userId groupId noticeEnable                {}
 * /circle/my_circle.json                userId updatestamp                         {circleList: [MyCircle's fields]}
 * /circle/member.json                   circleId (a circle or a group) updatestamp {memberList: [{circleId userId realName avatarUrl updatestamp canWriteTopic}]}, all members
 * /circle/member_remove.json            userId memberId (comma-joined) circleId    {}
 * /circle/member_out.json               userId circleId                            {}
 * /circle/admin_transfer.json           userId newAdminId circleId                 {}
 * /circle/slience.htm                   circleId slienceId normalId (comma-joined) {}
 * /circle/audit_setting.json            auditEnable (0/1/2) circleId               {}
 * /circle/check_notice_enable.json      userId circleId                            {noticeEnable: "1"/"0"}
 * /circle/notice_setting.json           userId circleId noticeSwitch               {}
 * /circle/disband.json                  userId circleId                            {}
 * /public/getPublicInfoById.htm         publicId userId                            {id name iconUrl publicCode publicType isShowInfo isShowAttention cancelEnable}
 * /public/2/bindJudge.json              userId                                     {publicList: [{id name icon}]}; none bound: code 2
 * /public/2/bindPublicJudge.json        userId publicId                            {name icon}
 * /user/queryUsers.json                 userIds (comma-joined)                     {users: [{userId name headIconUrl ownerType}]}
 * /system/checkForbiddenWords.json      userId words                               {forbidden: bool, words: [the words found]}
 * /clazzcircle/share/add.json           id groupId (a class of the user) words pics picsTip sounds timeLength shareType   {}, kept in classShares
 * /learning/share/add.json              id words pics picsTip sounds timeLength shareType   {}, kept in learningShares
 * /file/upload.htm                      query path=/upload/..., the file as body   {url}; no ticket needed
 * GET /upload/...                       -                                          the stored file (seeded from standin/files)
 * A file uploaded under /upload/group/{groupId}/ becomes that group's avatar.
 */
public class WebStandIn {

    private final StandInData data;
    private final Path files;
    private HttpServer server;
    private ServerSocket timeProxy;

    public WebStandIn(StandInData data) throws IOException {
        this.data = data;
        files = Files.createTempDirectory("web-standin");
        Files.createDirectories(files.resolve("upload"));
        File[] seeds = new File(data.getDir(), "files").listFiles();
        for (File seed : seeds == null ? new File[0] : seeds) {
            Files.copy(seed.toPath(), files.resolve("upload").resolve(seed.getName()));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        WebStandIn web = new WebStandIn(StandInData.load());
        String url = web.start(port, args.length > 1 ? Integer.parseInt(args[1]) : port + 1);
        System.out.println("Web stand-in at " + url + "; time look-ups: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="
                + web.getTimeProxyPort());
    }

    /** Starts the server and the time responder (0: a free port) and gives back the base URL. */
    public String start(int port, int timePort) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        timeProxy = new ServerSocket(timePort, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::answerTimeLookups, "time-standin");
        thread.setDaemon(true);
        thread.start();
        return getBaseUrl();
    }

    public void stop() throws IOException {
        server.stop(0);
        timeProxy.close();
        try (Stream<Path> paths = Files.walk(files)) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int getTimeProxyPort() {
        return timeProxy.getLocalPort();
    }

    public StandInData getData() {
        return data;
    }

    private void answerTimeLookups() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        while (!timeProxy.isClosed()) {
            try (Socket socket = timeProxy.accept()) {
                socket.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    // the request and its headers: any host, any path
                }
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: " + format.format(new Date())
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                // closed, or a look-up that broke off
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = read(exchange.getRequestBody());
            Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
            if ("/file/upload.htm".equals(path)) {
                String target = form.containsKey("path") ? form.get("path") : "/upload/" + UUID.randomUUID();
                Path file = files.resolve(target.substring(1)).normalize();
                if (!target.startsWith("/upload/") || !file.startsWith(files)) {
                    reply(exchange, 200, "application/json;charset=UTF-8", fail(3, "路径不正确"));
                    return;
                }
                Files.createDirectories(file.getParent());
                Files.write(file, body);
                String[] parts = target.split("/");
                synchronized (this.data) {
                    JSONObject group = parts.length > 4 && "group".equals(parts[2]) ? this.data.group(parts[3]) : null;
                    if (group != null) {
                        group.put("avatarUrl", target);
                    }
                }
                JSONObject data = new JSONObject();
                data.put("url", target);
                reply(exchange, 200, "application/json;charset=UTF-8", ok("上传成功", data));
            } else if (path.startsWith("/upload/")) {
                Path file = files.resolve(path.substring(1)).normalize();
                if (file.startsWith(files) && Files.isRegularFile(file)) {
                    String type = URLConnection.guessContentTypeFromName(path);
                    reply(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
                } else {
                    reply(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                form.putAll(parse(new String(body, StandardCharsets.UTF_8)));
                JSONObject answer;
                synchronized (data) {
                    answer = answer(path, form);
                }
                if (answer == null) {
                    reply(exchange, 404, "text/plain", "no such path".getBytes(StandardCharsets.UTF_8));
                } else {
                    reply(exchange, 200, "application/json;charset=UTF-8", answer);
                }
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String path, Map<String, String> form) {
        JSONObject me = data.userByTicket(form.get("ticket"));
        if (me == null) {
            return fail(1, "登录已失效，请重新登录");
        }
        String uid = me.getString("userId");
        String ownerType = form.get("ownerType");
        JSONObject answerData = new JSONObject();
        JSONObject space = path.startsWith("/circle/") ? space(form.get("circleId")) : null;
        if (space == null && path.startsWith("/circle/") && !path.equals("/circle/my_circle.json")) {
            return fail(3, "圈子不存在");
        }
        boolean admin = space != null && uid.equals(space.getString("adminId"));
        JSONObject mine = space == null ? null : member(space, uid);
        switch (path) {
            case "/push/bind.htm":
            case "/push/unBind.htm":
                JSONArray bindings = data.list("pushBindings");
                for (JSONObject binding : StandInData.rows(bindings)) {
                    // bind replaces the user's binding of that push type; unBind drops the one with the device's id
                    if (uid.equals(binding.getString("userId")) && binding.getString("pushType").equals(form.get("pushType"))
                            && (path.equals("/push/bind.htm") || binding.getString("puserId").equals(form.get("puserId")))) {
                        bindings.remove(binding);
                    }
                }
                if (path.equals("/push/bind.htm")) {
                    JSONObject binding = new JSONObject(new HashMap<String, Object>(form));
                    binding.remove("ticket");
                    binding.put("userId", uid);
                    bindings.add(binding);
                }
                return ok("", answerData);
            case "/notice/latestNotice.htm":
                long now = System.currentTimeMillis();
                for (JSONObject notice : data.rows("notices")) {
                    if (forOwner(notice, ownerType) && notice.getString("deviceType").equals(form.get("deviceType"))
                            && notice.getLongValue("beginTime") <= now && now <= notice.getLongValue("endTime")
                            && (!answerData.containsKey("latestNotice") || notice.getLongValue("beginTime") > answerData.getJSONObject("latestNotice").getLongValue("beginTime"))) {
                        answerData.put("latestNotice", notice);
                    }
                }
                return ok("", answerData);
            case "/system/notice/modifyNoticeReaded.htm":
                JSONArray read = data.list("readNoticeCategories");
                for (String id : split(form.get("categoryId"))) {
                    JSONObject row = new JSONObject();
                    row.put("userId", uid);
                    row.put("categoryId", id);
                    if (!read.contains(row)) {
                        read.add(row);
                    }
                }
                return ok("", answerData);
            case "/carousel/getCarouselPicture.htm":
                JSONArray pictures = new JSONArray();
                for (JSONObject banner : data.rows("banners")) {
                    if (forOwner(banner, ownerType)) {
                        pictures.add(banner);
                    }
                }
                answerData.put("pictures", pictures);
                return ok("", answerData);
            case "/app/getMyAppList.json":
                JSONArray apps = new JSONArray();
                for (JSONObject app : data.rows("apps")) {
                    if (forOwner(app, ownerType)) {
                        apps.add(app);
                    }
                }
                answerData.put("appList", apps);
                return ok("", answerData);
            case "/chat/group/updateIsAddValue.htm":
                JSONObject group = data.group(form.get("groupId"));
                JSONObject groupMember = group == null ? null : member(group, uid);
                if (groupMember == null) {
                    return fail(3, "你不在该群中");
                }
                groupMember.put("isAdd", "1".equals(form.get("isAdd")) ? 1 : 0);
                return ok("修改成功", answerData);
            case "/chat/user/get_notice_setting.json":
            case "/chat/group/get_notice_setting.json":
            case "/chat/user/notice_setting.json":
            case "/chat/group/notice_setting.json":
                JSONObject settings = data.getRoot().getJSONObject("noticeSettings");
                if (settings == null) {
                    data.getRoot().put("noticeSettings", settings = new JSONObject());
                }
                String key = path.startsWith("/chat/user/") ? "user:" + uid + ":" + form.get("targetId") : "group:" + uid + ":" + form.get("groupId");
                if (path.endsWith("/get_notice_setting.json")) {
                    answerData.put("noticeEnable", settings.containsKey(key) ? settings.getString(key) : "1");
                    return ok("", answerData);
                }
                if (!"1".equals(form.get("noticeEnable")) && !"0".equals(form.get("noticeEnable"))) {
                    return fail(3, "参数不正确");
                }
                settings.put(key, form.get("noticeEnable"));
                return ok("设置成功", answerData);
            case "/circle/my_circle.json":
                JSONArray circles = new JSONArray();
                for (JSONObject circle : data.rows("circles")) {
                    JSONObject member = member(circle, uid);
                    if (member != null && circle.getLongValue("updatestamp") > Long.parseLong(form.get("updatestamp"))) {
                        JSONObject row = (JSONObject) circle.clone();
                        row.remove("members");
                        row.put("owner_id", circle.getString("adminId"));
                        row.put("allowSendTopic", member.getIntValue("canWriteTopic"));
                        circles.add(row);
                    }
                }
                answerData.put("circleList", circles);
                return ok("", answerData);
            case "/circle/member.json":
                JSONArray members = new JSONArray();
                for (JSONObject member : StandInData.rows(space.getJSONArray("members"))) {
                    JSONObject user = data.user(member.getString("userId"));
                    JSONObject row = new JSONObject();
                    row.put("circleId", space.getString("id"));
                    row.put("userId", member.getString("userId"));
                    row.put("realName", user == null ? "" : user.getString("name"));
                    row.put("avatarUrl", user == null ? "" : user.getString("headIconUrl"));
                    row.put("updatestamp", member.getLongValue("updatestamp"));
                    row.put("canWriteTopic", member.getIntValue("canWriteTopic"));
                    members.add(row);
                }
                answerData.put("memberList", members);
                return ok("", answerData);
            case "/circle/member_out.json":
                if (mine == null || admin) {
                    return fail(3, admin ? "圈主不能退出圈子" : "你不在该圈子中");
                }
                space.getJSONArray("members").remove(mine);
                space.put("updatestamp", System.currentTimeMillis());
                return ok("退出成功", answerData);
            case "/circle/check_notice_enable.json":
            case "/circle/notice_setting.json":
                if (mine == null) {
                    return fail(3, "你不在该圈子中");
                }
                if (path.equals("/circle/check_notice_enable.json")) {
                    answerData.put("noticeEnable", "0".equals(mine.getString("noticeSwitch")) ? "0" : "1");
                    return ok("", answerData);
                }
                mine.put("noticeSwitch", "0".equals(form.get("noticeSwitch")) ? "0" : "1");
                return ok("设置成功", answerData);
            default:
                break;
        }
        if (path.startsWith("/circle/") && !admin) {
            return fail(3, "只有圈主可以操作");
        }
        switch (path) {
            case "/circle/member_remove.json":
                List<String> removed = split(form.get("memberId"));
                for (JSONObject member : StandInData.rows(space.getJSONArray("members"))) {
                    if (removed.contains(member.getString("userId")) && member != mine) {
                        space.getJSONArray("members").remove(member);
                    }
                }
                space.put("updatestamp", System.currentTimeMillis());
                return ok("移除成功", answerData);
            case "/circle/admin_transfer.json":
                JSONObject newAdmin = member(space, form.get("newAdminId"));
                if (newAdmin == null) {
                    return fail(3, "新圈主必须是圈子成员");
                }
                space.put("adminId", form.get("newAdminId"));
                newAdmin.put("canWriteTopic", 1);
                space.put("updatestamp", System.currentTimeMillis());
                return ok("转让成功", answerData);
            case "/circle/slience.htm":
                for (JSONObject member : StandInData.rows(space.getJSONArray("members"))) {
                    if (split(form.get("slienceId")).contains(member.getString("userId"))) {
                        member.put("canWriteTopic", 0);
                    } else if (split(form.get("normalId")).contains(member.getString("userId"))) {
                        member.put("canWriteTopic", 1);
                    }
                }
                return ok("设置成功", answerData);
            case "/circle/audit_setting.json":
                if (!Arrays.asList("0", "1", "2").contains(form.get("auditEnable"))) {
                    return fail(3, "参数不正确");
                }
                space.put("auditEnable", Integer.parseInt(form.get("auditEnable")));
                return ok("设置成功", answerData);
            case "/circle/disband.json":
                if (!data.list("circles").remove(space)) {
                    return fail(3, "群空间不能解散");
                }
                return ok("解散成功", answerData);
            case "/public/getPublicInfoById.htm":
                JSONObject info = data.find("publics", "id", form.get("publicId"));
                if (info == null) {
                    return fail(3, "公众号不存在");
                }
                answerData.putAll(info);
                answerData.remove("bindUserIds");
                return ok("", answerData);
            case "/public/2/bindJudge.json":
                JSONArray publicList = new JSONArray();
                for (JSONObject account : data.rows("publics")) {
                    if (account.getJSONArray("bindUserIds").contains(uid)) {
                        publicList.add(publicRow(account));
                    }
                }
                if (publicList.isEmpty()) {
                    return fail(2, "你还没有绑定公众号");
                }
                answerData.put("publicList", publicList);
                return ok("", answerData);
            case "/public/2/bindPublicJudge.json":
                JSONObject account = data.find("publics", "id", form.get("publicId"));
                if (account == null || account.getJSONArray("bindUserIds").contains(uid)) {
                    return fail(3, account == null ? "公众号不存在" : "你已绑定该公众号");
                }
                return ok("", publicRow(account));
            case "/user/queryUsers.json":
                JSONArray users = new JSONArray();
                for (String id : split(form.get("userIds"))) {
                    JSONObject user = data.user(id);
                    if (user != null) {
                        JSONObject row = new JSONObject();
                        for (String field : new String[] {"userId", "name", "headIconUrl", "ownerType"}) {
                            row.put(field, user.get(field));
                        }
                        users.add(row);
                    }
                }
                answerData.put("users", users);
                return ok("", answerData);
            case "/system/checkForbiddenWords.json":
                JSONArray found = new JSONArray();
                for (Object word : data.list("forbiddenWords")) {
                    if (String.valueOf(form.get("words")).contains((String) word)) {
                        found.add(word);
                    }
                }
                answerData.put("forbidden", !found.isEmpty());
                answerData.put("words", found);
                return ok(found.isEmpty() ? "" : "文字中含有敏感词", answerData);
            case "/clazzcircle/share/add.json":
            case "/learning/share/add.json":
                boolean clazz = path.startsWith("/clazzcircle/");
                JSONObject clazzRow = data.find("classes", "id", form.get("groupId"));
                if (clazz && (clazzRow == null || !clazzRow.getJSONArray("userIds").contains(uid))) {
                    return fail(3, "你不在该班级中");
                }
                JSONObject share = new JSONObject(new HashMap<String, Object>(form));
                share.remove("ticket");
                share.put("userId", uid);
                data.list(clazz ? "classShares" : "learningShares").add(share);
                return ok("发布成功", answerData);
            default:
                return null;
        }
    }

    /** A circle, or a group (its space) by the same id; both keep adminId and members. */
    private JSONObject space(String id) {
        return data.circle(id) != null ? data.circle(id) : data.group(id);
    }

    private static JSONObject member(JSONObject space, String userId) {
        for (JSONObject member : StandInData.rows(space.getJSONArray("members"))) {
            if (member.getString("userId").equals(userId)) {
                return member;
            }
        }
        return null;
    }

    /** Rows with ownerType 0 are for everyone. */
    private static boolean forOwner(JSONObject row, String ownerType) {
        return row.getIntValue("ownerType") == 0 || String.valueOf(row.getIntValue("ownerType")).equals(ownerType);
    }

    private static JSONObject publicRow(JSONObject account) {
        JSONObject row = new JSONObject();
        row.put("id", account.getString("id"));
        row.put("name", account.getString("name"));
        row.put("icon", account.getString("iconUrl"));
        return row;
    }

    private static List<String> split(String ids) {
        return ids == null || ids.isEmpty() ? Arrays.<String>asList() : Arrays.asList(ids.split(","));
    }

    private static JSONObject ok(String message, JSONObject data) {
        JSONObject answer = new JSONObject();
        answer.put("success", true);
        answer.put("code", 0);
        answer.put("message", message);
        answer.put("data", data);
        return answer;
    }

    private static JSONObject fail(int code, String message) {
        JSONObject answer = ok(message, new JSONObject());
        answer.put("success", false);
        answer.put("code", code);
        return answer;
    }

    private static Map<String, String> parse(String text) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private void reply(HttpExchange exchange, int status, String type, JSONObject answer) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String text = answer.toJSONString().replace("\"/upload/", "\"" + base + "/upload/");
        reply(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
