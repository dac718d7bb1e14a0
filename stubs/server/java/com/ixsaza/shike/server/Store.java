/*
 * Stand-in for the app's API server (Oola.BASE_URL, api.php): its state, kept in memory.
 * The task catalogue and the records only the server side makes (lottery wins, invited friends,
 * messages, other income, points, free tasks ...) come from the seed file shike-seed.json; every
 * new account gets a copy of the seed records as its own. Money is kept in cents, times in Unix
 * seconds. Tests read and change this state directly (fields are public).
 */
package com.ixsaza.shike.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Store {

    public static class Task {
        public String fid, pkg, name, icon, durl;
        public long reward; // cents
        public int ptime;   // seconds the app must stay in front
        public boolean closed;

        /** What the task list page hands to JS.monitorTask / play / getTaskTime. */
        public JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("pkg", pkg);
            o.addProperty("icon", icon);
            o.addProperty("t", name);
            o.addProperty("fid", fid);
            o.addProperty("durl", durl);
            o.addProperty("ptime", ptime);
            return o;
        }
    }

    /** One income ledger entry; kind is task, invite, lot or other. */
    public static class Income {
        public String kind, txt;
        public long t, cents;
        public String id, tit, con, url; // other income with an id has a detail
    }

    /** One withdrawal; type 1 Alipay, 2 WeChat red packet; sta 1 in progress, 2 paid, 3 failed. */
    public static class Cash {
        public int id, type, sta;
        public long time, cents;
        public String ai;
    }

    public static class Account {
        public final int mid;
        public String devid, skey;
        public String nick, area = "", icon = "";
        public int sex = 1;
        public String phone, alipay, alipayName, password, wxnick;
        /** 0 not bound, 1 bound, 3 bound and following the public account. */
        public int wx;
        public boolean closed;
        public long balance; // cents
        public int unread;
        public final List<Income> income = new ArrayList<Income>();
        public final List<Cash> cash = new ArrayList<Cash>();
        public final List<JsonObject> lotWins = new ArrayList<JsonObject>();    // {t, m, r, sta}
        public final List<JsonObject> lotChances = new ArrayList<JsonObject>(); // {date, txt, n}
        public final List<JsonObject> points = new ArrayList<JsonObject>();     // {date, txt, n}
        public final List<JsonObject> friends = new ArrayList<JsonObject>();    // {id, nick, t, m, done, timeline}
        public final List<JsonObject> messages = new ArrayList<JsonObject>();   // {t, time, con, j, url?, id?, dt?}
        public final List<JsonObject> freeTasks = new ArrayList<JsonObject>();  // {id, tit, n, sta, icon}
        public final Set<String> startedTasks = new HashSet<String>();
        public final Set<String> doneTasks = new HashSet<String>();
        public final Set<Integer> follows = new LinkedHashSet<Integer>();

        Account(int mid) {
            this.mid = mid;
        }
    }

    static class Code {
        String fid, phone, code;
        int tp;
    }

    /** http://127.0.0.1:PORT */
    public final String host;
    public final List<Task> tasks = new ArrayList<Task>();
    public final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
    /** WeChat users who follow the public account (wxBind answers gzh 1 for them). */
    public final Set<String> wxFollowers = new HashSet<String>();
    /** The ff flags handed out at login. */
    public boolean ffWx, ffPc, ffInv;
    /** Seconds added to the real clock (a test sets it to force the code 22 resync). */
    public volatile long clockOffset;
    /** A newer app version offered at login when set (see ApiServer.setUpdate). */
    public String updateVersion, updateDesc;
    public int updateType;
    public byte[] updateApk;

    final Map<String, Account> sessions = new HashMap<String, Account>();
    /** skeys taken over by pLogin on another device -> the msg of code 43. */
    final Map<String, String> replaced = new HashMap<String, String>();
    final List<Code> codes = new ArrayList<Code>();
    final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private final JsonObject seed;
    private final Random random = new Random();
    private int nextMid = 100000, nextFid = 1, nextCashId = 1, nextImage = 1;

    Store(String host) {
        this.host = host;
        seed = JsonParser.parseString(readSeed().replace("{host}", host)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("tasks")) {
            JsonObject o = e.getAsJsonObject();
            Task task = new Task();
            task.fid = o.get("fid").getAsString();
            task.pkg = o.get("pkg").getAsString();
            task.name = o.get("name").getAsString();
            task.icon = o.get("icon").getAsString();
            task.durl = o.get("durl").getAsString();
            task.reward = cents(o.get("reward").getAsString());
            task.ptime = o.get("ptime").getAsInt();
            task.closed = o.has("closed") && o.get("closed").getAsBoolean();
            tasks.add(task);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            Account user = new Account(o.get("mid").getAsInt());
            user.nick = o.get("nick").getAsString();
            user.icon = o.get("icon").getAsString();
            accounts.put(user.mid, user);
            nextMid = Math.max(nextMid, user.mid + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("wxFollowers")) {
            wxFollowers.add(e.getAsString());
        }
        JsonObject ff = seed.getAsJsonObject("ff");
        ffWx = ff.get("wx").getAsBoolean();
        ffPc = ff.get("pc").getAsBoolean();
        ffInv = ff.get("inv").getAsBoolean();
    }

    private static String readSeed() {
        try {
            InputStream in = Store.class.getResourceAsStream("/shike-seed.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("shike-seed.json not readable", e);
        }
    }

    public long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    public static String money(long cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    public static long cents(String money) {
        return new BigDecimal(money).movePointRight(2).longValue();
    }

    public Account account(int mid) {
        return accounts.get(mid);
    }

    public Account accountByPhone(String phone) {
        for (Account acc : accounts.values()) {
            if (phone.equals(acc.phone)) {
                return acc;
            }
        }
        return null;
    }

    Account accountByDevid(String devid) {
        for (Account acc : accounts.values()) {
            if (devid.equals(acc.devid)) {
                return acc;
            }
        }
        return null;
    }

    Account accountByWx(String wxnick) {
        for (Account acc : accounts.values()) {
            if (wxnick.equals(acc.wxnick)) {
                return acc;
            }
        }
        return null;
    }

    public Task task(String fid) {
        for (Task task : tasks) {
            if (task.fid.equals(fid)) {
                return task;
            }
        }
        return null;
    }

    /** The json string the task list page passes to JS.monitorTask / play / getTaskTime. */
    public String taskJson(String fid) {
        return task(fid).json().toString();
    }

    /** A new account holding its own copy of the seed records. */
    Account newAccount(String devid) {
        Account acc = new Account(nextMid++);
        acc.devid = devid;
        acc.nick = "试客" + acc.mid;
        for (JsonElement e : seed.getAsJsonArray("lotWins")) {
            JsonObject win = e.getAsJsonObject().deepCopy();
            acc.lotWins.add(win);
            if (win.get("sta").getAsInt() == 1) {
                String prize = win.get("r").getAsInt() == 1 ? "一等奖" : win.get("r").getAsInt() == 2 ? "二等奖" : "三等奖";
                income(acc, "lot", win.get("t").getAsLong(), "抽奖" + prize, cents(win.get("m").getAsString()));
            }
        }
        for (JsonElement e : seed.getAsJsonArray("friends")) {
            JsonObject friend = e.getAsJsonObject().deepCopy();
            acc.friends.add(friend);
            long m = cents(friend.get("m").getAsString());
            if (m > 0) {
                income(acc, "invite", friend.get("t").getAsLong(), "邀请好友" + friend.get("nick").getAsString(), m);
            }
        }
        for (JsonElement e : seed.getAsJsonArray("other")) {
            JsonObject o = e.getAsJsonObject();
            Income in = income(acc, "other", o.get("t").getAsLong(), o.get("txt").getAsString(), cents(o.get("m").getAsString()));
            if (o.has("id")) {
                in.id = o.get("id").getAsString();
                in.tit = o.get("tit").getAsString();
                in.con = o.get("con").getAsString();
                in.url = o.has("url") ? o.get("url").getAsString() : null;
            }
        }
        for (JsonElement e : seed.getAsJsonArray("cash")) {
            JsonObject o = e.getAsJsonObject();
            Cash cash = addCash(acc, o.get("time").getAsLong(), o.get("type").getAsInt(),
                    cents(o.get("m").getAsString()), o.get("ai").getAsString());
            cash.sta = o.get("sta").getAsInt();
            if (cash.sta == 3) {
                acc.balance += cash.cents; // a failed withdrawal is given back
            }
        }
        copy(seed.getAsJsonArray("lotChances"), acc.lotChances);
        copy(seed.getAsJsonArray("points"), acc.points);
        copy(seed.getAsJsonArray("messages"), acc.messages);
        copy(seed.getAsJsonArray("freeTasks"), acc.freeTasks);
        acc.unread = acc.messages.size();
        for (JsonElement e : seed.getAsJsonArray("fans")) {
            accounts.get(e.getAsInt()).follows.add(acc.mid);
        }
        for (JsonElement e : seed.getAsJsonArray("follows")) {
            acc.follows.add(e.getAsInt());
        }
        accounts.put(acc.mid, acc);
        return acc;
    }

    private static void copy(JsonArray from, List<JsonObject> to) {
        for (JsonElement e : from) {
            to.add(e.getAsJsonObject().deepCopy());
        }
    }

    private Income income(Account acc, String kind, long t, String txt, long cents) {
        Income in = new Income();
        in.kind = kind;
        in.t = t;
        in.txt = txt;
        in.cents = cents;
        acc.income.add(in);
        acc.balance += cents;
        return in;
    }

    /** Credits money to an account (kind task, invite, lot or other); money like "1.50". */
    public Income addIncome(int mid, String kind, String txt, String money) {
        return income(accounts.get(mid), kind, now(), txt, cents(money));
    }

    /** A withdrawal in progress; takes the money off the balance. */
    Cash addCash(Account acc, long time, int type, long cents, String ai) {
        Cash cash = new Cash();
        cash.id = nextCashId++;
        cash.time = time;
        cash.type = type;
        cash.cents = cents;
        cash.sta = 1;
        cash.ai = ai;
        acc.cash.add(cash);
        acc.balance -= cents;
        return cash;
    }

    /** An unread message; j as MsgActivity routes it (url is the page query for j 7, 8, 10). */
    public JsonObject addMessage(int mid, String t, String con, int j, String url) {
        Account acc = accounts.get(mid);
        JsonObject msg = new JsonObject();
        msg.addProperty("t", t);
        msg.addProperty("time", now());
        msg.addProperty("con", con);
        msg.addProperty("j", j);
        if (url != null) {
            msg.addProperty("url", url);
        }
        acc.messages.add(msg);
        acc.unread++;
        return msg;
    }

    public JsonObject addRecord(List<JsonObject> records, String txt, int n) {
        JsonObject o = new JsonObject();
        o.addProperty("date", now());
        o.addProperty("txt", txt);
        o.addProperty("n", n);
        records.add(o);
        return o;
    }

    /** Marks an account closed: its calls answer code 44 from then on. */
    public void closeAccount(int mid) {
        accounts.get(mid).closed = true;
    }

    public long sum(Account acc, String kind) {
        long s = 0;
        for (Income in : acc.income) {
            if (kind == null || kind.equals(in.kind)) {
                s += in.cents;
            }
        }
        return s;
    }

    public static int count(List<JsonObject> records) {
        int n = 0;
        for (JsonObject o : records) {
            n += o.get("n").getAsInt();
        }
        return n;
    }

    public List<Account> fans(Account acc) {
        List<Account> list = new ArrayList<Account>();
        for (Account other : accounts.values()) {
            if (other.follows.contains(acc.mid)) {
                list.add(other);
            }
        }
        return list;
    }

    String newSession(Account acc) {
        if (acc.skey != null) {
            sessions.remove(acc.skey);
        }
        acc.skey = Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
        sessions.put(acc.skey, acc);
        return acc.skey;
    }

    Code newCode(String phone, int tp) {
        Code code = new Code();
        code.fid = String.valueOf(nextFid++);
        code.phone = phone;
        code.tp = tp;
        code.code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        codes.add(code);
        return code;
    }

    /** True (and the code used up) when c is the code sent for fid to that phone for tp. */
    boolean useCode(String fid, String phone, String c, int tp) {
        for (Code code : codes) {
            if (code.fid.equals(fid) && code.phone.equals(phone) && code.tp == tp && code.code.equals(c)) {
                codes.remove(code);
                return true;
            }
        }
        return false;
    }

    /** The code pVoice last made for this number, or null. */
    public String lastCode(String phone) {
        for (int i = codes.size() - 1; i >= 0; i--) {
            if (codes.get(i).phone.equals(phone)) {
                return codes.get(i).code;
            }
        }
        return null;
    }

    String addImage(byte[] bytes) {
        String path = "/img/" + nextImage++ + ".jpg";
        images.put(path, bytes);
        return host + path;
    }
}
