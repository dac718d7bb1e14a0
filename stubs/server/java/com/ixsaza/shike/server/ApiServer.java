/*
 * Stand-in for the app's API server (Oola.BASE_URL, .../api.php), which can't be had here.
 * A small working replacement on the JDK's own HTTP server, listening on loopback only:
 * - POST {base}?c=..&a=.. with form fields ffapi (JSON, signed) and data (JSON) answers
 *   {"code", "msg", "body"}; meUpImg comes as multipart (ffapi, img).
 * - GET {base}?mid=..&skey=..&c=..&a=ht* answers the HTML pages (see Pages).
 * - GET /img/*, /icon/*, /apk/*, /update.apk serve uploaded avatars, icons, task APKs and the
 *   update file.
 * State lives in Store; every answer is computed from the request and that state.
 *
 *     ApiServer server = ApiServer.start();
 *     System.setProperty("base_url", server.url());
 *     ... server.store().account(mid).balance ... server.lastCode(phone) ... server.stop();
 */
package com.ixsaza.shike.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.ixsaza.shike.server.Store.Account;
import com.ixsaza.shike.server.Store.Cash;
import com.ixsaza.shike.server.Store.Income;
import com.ixsaza.shike.server.Store.Task;

public class ApiServer implements HttpHandler {

    /** The signing key the app holds (Oola.key). */
    public static final String DEFAULT_KEY = "SIGN_KEY_PLACEHOLDER";
    /** Largest accepted gap between a request's time and the server clock, in seconds. */
    public static final long MAX_SKEW = 300;

    static class Refused extends RuntimeException {
        final int code;

        Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final Store store;
    private final String key;

    private ApiServer(HttpServer http, String key) {
        this.http = http;
        this.key = key;
        this.store = new Store("http://127.0.0.1:" + http.getAddress().getPort());
    }

    /** Starts on a free loopback port; the key is the system property sign_key or the app's. */
    public static ApiServer start() {
        return start(System.getProperty("sign_key", DEFAULT_KEY));
    }

    public static ApiServer start(String key) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            ApiServer server = new ApiServer(http, key);
            http.createContext("/", server);
            http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    /** http://127.0.0.1:PORT/api.php, the app's base_url. */
    public String url() {
        return store.host + "/api.php";
    }

    public Store store() {
        return store;
    }

    /** The 4-digit code pVoice last made for this number (null if none). */
    public String lastCode(String phone) {
        synchronized (store) {
            return store.lastCode(phone);
        }
    }

    public void closeAccount(int mid) {
        synchronized (store) {
            store.closeAccount(mid);
        }
    }

    /** Moves the server clock by this many seconds (more than MAX_SKEW forces code 22). */
    public void setClockOffset(long seconds) {
        store.clockOffset = seconds;
    }

    /** Offers this version at devLogin to apps of an older ver; the update URL serves apk. */
    public void setUpdate(String version, int type, String desc, byte[] apk) {
        synchronized (store) {
            store.updateVersion = version;
            store.updateType = type;
            store.updateDesc = desc;
            store.updateApk = apk;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            byte[] body = read(ex.getRequestBody());
            synchronized (store) {
                if (path.equals("/api.php") && "POST".equals(ex.getRequestMethod())) {
                    JsonObject answer = api(query, ex.getRequestHeaders().getFirst("Content-Type"), body);
                    send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/api.php")) {
                    String page = Pages.page(store, url(), query);
                    send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                } else {
                    file(ex, path);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void file(HttpExchange ex, String path) throws IOException {
        if (store.images.containsKey(path)) {
            send(ex, 200, "image/jpeg", store.images.get(path));
        } else if (path.startsWith("/icon/")) {
            send(ex, 200, "image/png", icon(path));
        } else if (path.startsWith("/apk/") && store.task(path.substring(5).replace(".apk", "")) != null) {
            Task task = store.task(path.substring(5).replace(".apk", ""));
            // The body is the text "APK " plus the package name, not an installable package.
            send(ex, 200, "application/vnd.android.package-archive", ("APK " + task.pkg).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/update.apk") && store.updateApk != null) {
            send(ex, 200, "application/vnd.android.package-archive", store.updateApk);
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A plain square PNG whose colour depends on the name. */
    private static byte[] icon(String path) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(path.hashCode() & 0xffffff).getRGB();
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // ---- wire format, signature, sessions

    private JsonObject api(Map<String, String> query, String contentType, byte[] body) {
        String c = query.get("c"), a = query.get("a");
        Map<String, String> form;
        byte[] img = null;
        if (contentType != null && contentType.startsWith("multipart/")) {
            Map<String, byte[]> parts = multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""));
            form = new HashMap<String, String>();
            for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                form.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
            }
            img = parts.get("img");
        } else {
            form = form(new String(body, StandardCharsets.UTF_8));
        }
        JsonObject ffapi = json(form.get("ffapi"));
        JsonObject data = json(form.get("data"));
        long now = store.now();
        if (!signed(ffapi, c, a, now)) {
            JsonObject answer = answer(22, "时间校验失败", null);
            answer.addProperty("time", now);
            return answer;
        }
        String skey = str(ffapi, "skey");
        try {
            if ("devLogin".equals(a)) {
                return answer(1, "成功", devLogin(ffapi, data));
            }
            Account acc = store.sessions.get(skey);
            if ("pLogin".equals(a)) {
                return answer(1, "成功", pLogin(acc, data));
            }
            if (acc == null) {
                String msg = store.replaced.get(skey);
                return msg != null ? answer(43, msg, null) : answer(42, "请重新登录", null);
            }
            if (acc.closed) {
                return answer(44, "账号已关闭", null);
            }
            return answer(1, "成功", call(a, acc, data, img));
        } catch (Refused r) {
            return answer(r.code, r.getMessage(), null);
        }
    }

    private boolean signed(JsonObject ffapi, String c, String a, long now) {
        try {
            String time = ffapi.get("time").getAsString();
            JsonElement skey = ffapi.get("skey");
            String sig = md5(key + (skey == null || skey.isJsonNull() ? "null" : skey.getAsString()) + c + a
                    + time.substring(0, Math.min(8, time.length())));
            return sig.equals(str(ffapi, "sig")) && Math.abs(Long.parseLong(time) - now) <= MAX_SKEW;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject answer(int code, String msg, JsonElement body) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (body != null) {
            o.add("body", body);
        }
        return o;
    }

    private static Refused refuse(String msg) {
        return new Refused(0, msg);
    }

    // ---- the calls

    private JsonElement call(String a, Account acc, JsonObject data, byte[] img) {
        switch (a) {
            case "pVoice":
                return pVoice(acc, data);
            case "pBind":
                return pBind(acc, data);
            case "wxBind":
                return wxBind(acc, data);
            case "me":
                return me(acc);
            case "meUpBinfo":
                return meUpBinfo(acc, data);
            case "meUpImg":
                if (img == null || img.length == 0) {
                    throw refuse("请选择图片");
                }
                acc.icon = store.addImage(img);
                JsonObject up = new JsonObject();
                up.addProperty("url", acc.icon);
                return up;
            case "wdInfo":
                return wdInfo(acc);
            case "wdZfb":
                if (str(data, "ac").isEmpty() || str(data, "pn").isEmpty()) {
                    throw refuse("请填写支付宝账号和姓名");
                }
                acc.alipay = str(data, "ac");
                acc.alipayName = str(data, "pn");
                return new JsonObject();
            case "wdPwdAdd":
            case "wdPwdUp":
            case "wdPwdDel":
            case "wdPwdPcode":
                return password(a, acc, data);
            case "wdShow":
                return wdShow(acc);
            case "wdSubmit":
                return wdSubmit(acc, data);
            case "wdLog":
                return wdLog(acc);
            case "mAll":
                return mAll(acc);
            case "mLot":
            case "mOther":
                return incomeList(acc, "mLot".equals(a) ? "lot" : "other");
            case "mOtherDt":
                return mOtherDt(acc, data);
            case "mInvite":
                return mInvite(acc, data);
            case "mInviteDt":
                for (JsonObject friend : acc.friends) {
                    if (friend.get("id").getAsString().equals(str(data, "id"))) {
                        return friend.get("timeline").deepCopy();
                    }
                }
                throw refuse("好友不存在");
            case "lot":
                return records(acc, acc.lotChances, "date", Store.count(acc.lotChances));
            case "lotOk":
                return records(acc, acc.lotWins, "t", Store.count(acc.lotChances));
            case "score":
                return records(acc, acc.points, "date", Store.count(acc.points));
            case "mes":
                acc.unread = 0;
                return array(newest(acc.messages, "time"));
            case "flist":
            case "glist":
                return relations(acc, "flist".equals(a));
            case "follow":
                return follow(acc, data);
            case "meFreePub":
                return meFreePub(acc);
            case "appReport":
                return appReport(acc, data);
            default:
                throw refuse("未知的接口:" + a);
        }
    }

    private JsonObject devLogin(JsonObject ffapi, JsonObject data) {
        String mid = str(data, "mid"), devid = str(data, "devid");
        Account acc = mid.matches("\\d{1,9}") ? store.account(Integer.parseInt(mid)) : null;
        if (acc != null && !devid.isEmpty() && acc.devid != null && !devid.equals(acc.devid)) {
            throw new Refused(43, "你的账号已在其他设备登录");
        }
        if (acc == null && !devid.isEmpty()) {
            acc = store.accountByDevid(devid);
        }
        if (acc == null) {
            acc = store.newAccount(devid.isEmpty() ? null : devid);
        }
        if (acc.closed) {
            throw new Refused(44, "账号已关闭");
        }
        if (acc.devid == null && !devid.isEmpty()) {
            acc.devid = devid;
        }
        store.newSession(acc);
        JsonObject body = new JsonObject();
        body.addProperty("mid", acc.mid);
        body.addProperty("skey", acc.skey);
        JsonObject ff = new JsonObject();
        ff.addProperty("wx", store.ffWx);
        ff.addProperty("pc", store.ffPc);
        ff.addProperty("inv", store.ffInv);
        body.add("ff", ff);
        if (store.updateVersion != null && newer(store.updateVersion, str(ffapi, "ver"))) {
            JsonObject update = new JsonObject();
            update.addProperty("url", store.host + "/update.apk");
            update.addProperty("type", store.updateType);
            update.addProperty("desc", store.updateDesc);
            body.add("update", update);
        }
        return body;
    }

    static boolean newer(String version, String than) {
        String[] a = version.split("\\."), b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0, y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int number(String s) {
        return s.matches("\\d{1,9}") ? Integer.parseInt(s) : 0;
    }

    private JsonObject pVoice(Account acc, JsonObject data) {
        String p = str(data, "p");
        int tp = data.has("tp") ? data.get("tp").getAsInt() : 0;
        if (!p.matches("1[3-9]\\d{9}")) {
            throw refuse("手机号码格式不正确");
        }
        Account owner = store.accountByPhone(p);
        if (tp == 1 && owner != null && owner != acc) {
            throw refuse("该手机号已绑定其他账号");
        } else if (tp == 2 && owner == null) {
            throw refuse("该手机号未绑定试客账号");
        } else if (tp == 3 && !p.equals(acc.phone)) {
            throw refuse("请使用本账号绑定的手机号");
        } else if (tp < 1 || tp > 3) {
            throw refuse("参数错误");
        }
        Store.Code code = store.newCode(p, tp);
        // The code goes only to standard output, so no call or message reaches the phone.
        System.out.println("ApiServer pVoice: code " + code.code + " for " + p + " (fid " + code.fid + ")");
        JsonObject body = new JsonObject();
        body.addProperty("fid", code.fid);
        return body;
    }

    private JsonObject pBind(Account acc, JsonObject data) {
        String p = str(data, "p");
        Account owner = store.accountByPhone(p);
        if (owner != null && owner != acc) {
            throw refuse("该手机号已绑定其他账号");
        }
        if (!store.useCode(str(data, "fid"), p, str(data, "c"), 1)) {
            throw refuse("验证码错误");
        }
        acc.phone = p;
        return new JsonObject();
    }

    /** This device (acc, may be null) now uses the account of the number. */
    private JsonObject pLogin(Account acc, JsonObject data) {
        String p = str(data, "p");
        Account target = store.accountByPhone(p);
        if (target == null) {
            throw refuse("该手机号未绑定试客账号");
        }
        if (!store.useCode(str(data, "fid"), p, str(data, "c"), 2)) {
            throw refuse("验证码错误");
        }
        if (target.closed) {
            throw new Refused(44, "账号已关闭");
        }
        if (acc != target) {
            if (target.skey != null) {
                store.replaced.put(target.skey, "你的账号已在其他设备登录");
            }
            if (acc != null) {
                target.devid = acc.devid;
                acc.devid = null;
                store.sessions.remove(acc.skey);
                acc.skey = null;
            }
        }
        store.newSession(target);
        JsonObject body = me(target);
        body.addProperty("skey", target.skey);
        return body;
    }

    private JsonObject wxBind(Account acc, JsonObject data) {
        // Takes the WeChat name straight from a code of the form wxcode:NAME, as WXApiStandIn
        // makes it, without asking WeChat to exchange the code.
        String code = str(data, "code");
        if (!code.startsWith("wxcode:") || code.length() == 7) {
            throw refuse("微信授权失败");
        }
        String name = code.substring(7);
        Account owner = store.accountByWx(name);
        if (owner != null && owner != acc) {
            throw refuse("该微信已绑定其他账号");
        }
        int gzh = store.wxFollowers.contains(name) ? 1 : 0;
        acc.wxnick = name;
        acc.wx = gzh == 1 ? 3 : 1;
        JsonObject body = new JsonObject();
        body.addProperty("wxnick", name);
        body.addProperty("gzh", gzh);
        return body;
    }

    private JsonObject me(Account acc) {
        JsonObject o = new JsonObject();
        o.addProperty("icon", acc.icon);
        o.addProperty("nick", acc.nick);
        o.addProperty("sex", acc.sex);
        o.addProperty("area", acc.area);
        o.addProperty("mid", acc.mid);
        o.addProperty("phone", nz(acc.phone));
        o.addProperty("pt_m", Store.money(acc.balance));
        o.addProperty("pt_m_all", Store.money(store.sum(acc, null)));
        o.addProperty("pt_lot", String.valueOf(Store.count(acc.lotChances)));
        o.addProperty("gnum", acc.follows.size());
        o.addProperty("fnum", store.fans(acc).size());
        long pending = 0;
        for (Cash cash : acc.cash) {
            if (cash.sta == 1) {
                pending += cash.cents;
            }
        }
        o.addProperty("wdinfo", pending > 0 ? "提现中" + Store.money(pending) + "元" : "满5元可提现");
        o.addProperty("mesunum", acc.unread);
        o.addProperty("wx", acc.wx);
        o.addProperty("wxnick", nz(acc.wxnick));
        return o;
    }

    private JsonObject meUpBinfo(Account acc, JsonObject data) {
        if (data.has("nick")) {
            if (str(data, "nick").length() < 2) {
                throw refuse("昵称长度不能小于2");
            }
            acc.nick = str(data, "nick");
        }
        if (data.has("sex")) {
            acc.sex = data.get("sex").getAsInt();
        }
        if (data.has("area")) {
            acc.area = str(data, "area");
        }
        return new JsonObject();
    }

    private JsonObject wdInfo(Account acc) {
        JsonObject o = new JsonObject();
        o.addProperty("wx", acc.wx);
        o.addProperty("zfbac", nz(acc.alipay));
        o.addProperty("zfbpn", nz(acc.alipayName));
        o.addProperty("pwd", acc.password != null ? 1 : 0);
        return o;
    }

    private JsonObject password(String a, Account acc, JsonObject data) {
        if ("wdPwdAdd".equals(a)) {
            if (nz(acc.phone).isEmpty()) {
                throw refuse("请先绑定手机号");
            } else if (acc.password != null) {
                throw refuse("已设置过提现密码");
            } else if (!str(data, "pwd").matches("\\d{6}")) {
                throw refuse("提现密码须为6位数字");
            }
            acc.password = str(data, "pwd");
            return new JsonObject();
        }
        if (acc.password == null) {
            throw refuse("还没有设置提现密码");
        }
        if ("wdPwdPcode".equals(a)) {
            if (!store.useCode(str(data, "fid"), nz(acc.phone), str(data, "code"), 3)) {
                throw refuse("验证码错误");
            }
        } else if (!acc.password.equals(str(data, "old"))) {
            throw refuse("原提现密码错误");
        }
        if ("wdPwdUp".equals(a)) {
            if (!str(data, "new").matches("\\d{6}")) {
                throw refuse("提现密码须为6位数字");
            }
            acc.password = str(data, "new");
        } else {
            acc.password = null;
        }
        return new JsonObject();
    }

    private JsonObject wdShow(Account acc) {
        JsonObject o = new JsonObject();
        o.addProperty("p", nz(acc.phone));
        JsonArray list = new JsonArray();
        if (!nz(acc.alipay).isEmpty()) {
            list.add(cashAccount(1, acc.alipay, "1-3个工作日到账"));
        }
        if (acc.wx != 0) {
            list.add(cashAccount(2, acc.wxnick, "24小时内以微信红包发放"));
        }
        o.add("list", list);
        o.addProperty("pwd", acc.password != null ? 1 : 0);
        o.addProperty("pt_m", Store.money(acc.balance));
        return o;
    }

    private static JsonObject cashAccount(int tp, String ai, String tip) {
        JsonObject o = new JsonObject();
        o.addProperty("tp", tp);
        o.addProperty("ai", ai);
        o.addProperty("tip", tip);
        return o;
    }

    private JsonObject wdSubmit(Account acc, JsonObject data) {
        long cents = data.has("m") ? Math.round(data.get("m").getAsDouble() * 100) : 0;
        int tp = data.has("tp") ? data.get("tp").getAsInt() : 0;
        String ai = tp == 1 ? acc.alipay : tp == 2 && acc.wx != 0 ? acc.wxnick : null;
        if (cents <= 0) {
            throw refuse("提现金额不正确");
        } else if (cents > acc.balance) {
            throw refuse("余额不足");
        } else if (nz(ai).isEmpty()) {
            throw refuse("未绑定该提现账号");
        } else if (acc.password != null && !acc.password.equals(str(data, "p"))) {
            throw refuse("提现密码错误");
        }
        store.addCash(acc, store.now(), tp, cents, ai);
        return new JsonObject();
    }

    private JsonArray wdLog(Account acc) {
        List<Cash> list = new ArrayList<Cash>(acc.cash);
        Collections.sort(list, new Comparator<Cash>() {
            @Override
            public int compare(Cash x, Cash y) {
                return x.time != y.time ? Long.compare(y.time, x.time) : y.id - x.id;
            }
        });
        JsonArray array = new JsonArray();
        for (Cash cash : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", cash.id);
            o.addProperty("time", cash.time);
            o.addProperty("type", cash.type);
            o.addProperty("m", Store.money(cash.cents));
            o.addProperty("sta", cash.sta);
            o.addProperty("ai", cash.ai);
            array.add(o);
        }
        return array;
    }

    private JsonObject mAll(Account acc) {
        long con = 0;
        for (Cash cash : acc.cash) {
            if (cash.sta != 3) {
                con += cash.cents;
            }
        }
        List<Income> income = newestIncome(acc, null);
        JsonObject o = new JsonObject();
        o.addProperty("last", Store.money(income.isEmpty() ? 0 : income.get(0).cents));
        o.addProperty("pt_m", Store.money(acc.balance));
        o.addProperty("pt_m_con", Store.money(con));
        o.addProperty("pt_m_all", Store.money(store.sum(acc, null)));
        o.addProperty("task", Store.money(store.sum(acc, "task")));
        o.addProperty("invite", Store.money(store.sum(acc, "invite")));
        o.addProperty("lot", Store.money(store.sum(acc, "lot")));
        o.addProperty("other", Store.money(store.sum(acc, "other")));
        return o;
    }

    static List<Income> newestIncome(Account acc, String kind) {
        List<Income> list = new ArrayList<Income>();
        for (Income in : acc.income) {
            if (kind == null || kind.equals(in.kind)) {
                list.add(in);
            }
        }
        Collections.sort(list, new Comparator<Income>() {
            @Override
            public int compare(Income x, Income y) {
                return Long.compare(y.t, x.t);
            }
        });
        return list;
    }

    private JsonArray incomeList(Account acc, String kind) {
        JsonArray array = new JsonArray();
        for (Income in : newestIncome(acc, kind)) {
            JsonObject o = new JsonObject();
            o.addProperty("t", in.t);
            o.addProperty("txt", in.txt);
            o.addProperty("m", Store.money(in.cents));
            if (in.id != null) {
                o.addProperty("id", in.id);
            }
            array.add(o);
        }
        return array;
    }

    private JsonObject mOtherDt(Account acc, JsonObject data) {
        for (Income in : acc.income) {
            if (in.id != null && in.id.equals(str(data, "id"))) {
                JsonObject o = new JsonObject();
                o.addProperty("tit", in.tit);
                o.addProperty("time", in.t);
                o.addProperty("con", in.con);
                if (in.url != null) {
                    o.addProperty("url", in.url);
                }
                return o;
            }
        }
        throw refuse("记录不存在");
    }

    private JsonObject mInvite(Account acc, JsonObject data) {
        boolean done = data.has("tp") && data.get("tp").getAsInt() == 1;
        JsonArray list = new JsonArray();
        for (JsonObject friend : newest(acc.friends, "t")) {
            if (friend.get("done").getAsBoolean() == done) {
                JsonObject o = new JsonObject();
                o.addProperty("t", friend.get("t").getAsLong());
                o.addProperty("nick", friend.get("nick").getAsString());
                o.addProperty("m", friend.get("m").getAsString());
                o.addProperty("id", friend.get("id").getAsString());
                list.add(o);
            }
        }
        JsonObject body = new JsonObject();
        body.add("list", list);
        return body;
    }

    /** lot, lotOk, score: {num, tit, list} with the list newest first. */
    private JsonObject records(Account acc, List<JsonObject> records, String timeField, int num) {
        JsonObject body = new JsonObject();
        body.addProperty("num", num);
        body.addProperty("tit", records == acc.points ? "当前积分" : "剩余抽奖机会");
        body.add("list", array(newest(records, timeField)));
        return body;
    }

    private JsonArray relations(Account acc, boolean fans) {
        JsonArray array = new JsonArray();
        List<Account> list = new ArrayList<Account>();
        if (fans) {
            list.addAll(store.fans(acc));
        } else {
            for (Integer mid : acc.follows) {
                list.add(store.account(mid));
            }
        }
        for (Account other : list) {
            JsonObject o = new JsonObject();
            o.addProperty("mid", other.mid);
            o.addProperty("nick", other.nick);
            o.addProperty("uimg", other.icon);
            o.addProperty("g", acc.follows.contains(other.mid) ? 1 : 0);
            array.add(o);
        }
        return array;
    }

    private JsonObject follow(Account acc, JsonObject data) {
        int tp = data.has("tp") ? data.get("tp").getAsInt() : 0;
        Account target = data.has("tmid") ? store.account(data.get("tmid").getAsInt()) : null;
        if (target == null || target == acc) {
            throw refuse("用户不存在");
        } else if (tp == 1) {
            acc.follows.add(target.mid);
        } else if (tp == 2) {
            acc.follows.remove(target.mid);
        } else {
            throw refuse("参数错误");
        }
        return new JsonObject();
    }

    private JsonArray meFreePub(Account acc) {
        JsonArray array = new JsonArray();
        for (JsonObject task : acc.freeTasks) {
            JsonObject o = new JsonObject();
            o.addProperty("tit", task.get("tit").getAsString());
            o.addProperty("n", task.get("n").getAsString());
            o.addProperty("sta", task.get("sta").getAsInt());
            o.addProperty("icon", task.get("icon").getAsString());
            o.addProperty("url", url() + "?mid=" + acc.mid + "&skey=" + acc.skey + "&c=Task&a=htPubFree&id="
                    + task.get("id").getAsString());
            array.add(o);
        }
        return array;
    }

    /** tp 1 started, 3 opened, 2 done: the reward is credited once. */
    private JsonObject appReport(Account acc, JsonObject data) {
        int tp = data.has("tp") ? data.get("tp").getAsInt() : 0;
        Task task = store.task(str(data, "fid"));
        if (task == null) {
            throw new Refused(1461, "任务不存在");
        } else if (task.closed) {
            throw new Refused(1463, "任务已结束");
        } else if (tp != 3 && acc.doneTasks.contains(task.fid)) {
            throw new Refused(1462, "你已完成过该任务");
        }
        if (tp == 1) {
            acc.startedTasks.add(task.fid);
        } else if (tp == 2) {
            acc.doneTasks.add(task.fid);
            store.addIncome(acc.mid, "task", "完成任务:" + task.name, Store.money(task.reward));
            store.addRecord(acc.lotChances, "完成任务:" + task.name, 1);
            store.addMessage(acc.mid, "任务完成", "完成任务「" + task.name + "」获得" + Store.money(task.reward)
                    + "元和1次抽奖机会", 7, "c=Pt&a=htMTask");
        } else if (tp != 3) {
            throw refuse("参数错误");
        }
        return new JsonObject();
    }

    // ---- helpers

    static List<JsonObject> newest(List<JsonObject> records, final String field) {
        List<JsonObject> list = new ArrayList<JsonObject>(records);
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject x, JsonObject y) {
                return Long.compare(y.get(field).getAsLong(), x.get(field).getAsLong());
            }
        });
        return list;
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject o : list) {
            array.add(o.deepCopy());
        }
        return array;
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    private static JsonObject json(String s) {
        try {
            JsonElement e = JsonParser.parseString(s == null ? "" : s);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static Map<String, String> form(String s) {
        Map<String, String> map = new HashMap<String, String>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        try {
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                } else if (!pair.isEmpty()) {
                    map.put(URLDecoder.decode(pair, "UTF-8"), "");
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int headers = pos + delimiter.length + 2;
            int start = indexOf(body, blank, headers);
            int next = start < 0 ? -1 : indexOf(body, delimiter, start + 4);
            if (next < 0) {
                break;
            }
            String head = new String(body, headers, start - headers, StandardCharsets.UTF_8);
            int name = head.indexOf("name=\"");
            if (name >= 0) {
                parts.put(head.substring(name + 6, head.indexOf('"', name + 6)), Arrays.copyOfRange(body, start + 4, next - 2));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
