/*
 * Stand-in for the app's API server: the web pages (the ht* names of M), opened by the app as
 * GET {base}?mid=&appid=&ctid=&ver=&skey=&lang=&c=&a=ht*[&extra]. Plain HTML built from the
 * user's state; the only scripts are the calls into the app's JS bridge (JS.monitorTask, JS.play,
 * JS.getTaskTime on the task list, JS.showLotteryTitle on the lottery page).
 */
package com.ixsaza.shike.server;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.ixsaza.shike.server.Store.Account;
import com.ixsaza.shike.server.Store.Income;
import com.ixsaza.shike.server.Store.Task;

class Pages {

    /**
     * Resolves the session from skey before anything else: an unknown skey or a closed account
     * ends with an error page. Otherwise the a parameter picks one of the ht* pages. Each branch
     * appends its body to b and wraps it with html(). An a that matches no branch gets the
     * not-found page, which shows that value escaped.
     */
    static String page(Store store, String base, Map<String, String> q) {
        String a = ApiServer.nz(q.get("a"));
        // A missing or stale skey finds no session, so acc is null and the login-expired page is
        // returned.
        Account acc = store.sessions.get(ApiServer.nz(q.get("skey")));
        if (acc == null) {
            return html("登录失效", "<p>登录已失效，请重新打开应用。</p>");
        } else if (acc.closed) {
            return html("账号已关闭", "<p>该账号已被关闭。</p>");
        }
        // links to other pages of the same user
        String link = base + "?mid=" + acc.mid + "&skey=" + acc.skey + "&ver=" + ApiServer.nz(q.get("ver"));
        StringBuilder b = new StringBuilder();
        if ("htFreeList".equals(a)) {
            // Store.money turns cents into yuan text, for example 150 becomes 1.50. Store.count
            // adds up the n fields of the chance records rather than counting the records.
            b.append("<p>余额 ").append(Store.money(acc.balance)).append(" 元，抽奖机会 ")
                    .append(Store.count(acc.lotChances)).append(" 次</p>\n<ul>\n");
            for (Task task : store.tasks) {
                b.append("<li id=\"task").append(esc(task.fid)).append("\"><img src=\"").append(esc(task.icon))
                        .append("\" width=\"48\" height=\"48\" alt=\"\"> ").append(esc(task.name))
                        .append(" 奖励 ").append(Store.money(task.reward)).append(" 元，试玩 ").append(task.ptime).append(" 秒");
                // A closed task shows only its ended marker and gets no buttons, whatever the
                // user's progress.
                if (task.closed) {
                    b.append(" [已结束]</li>\n");
                    continue;
                }
                // Done wins over started when a fid is in both sets.
                b.append(acc.doneTasks.contains(task.fid) ? " [已完成]" : acc.startedTasks.contains(task.fid) ? " [进行中]" : "");
                // Backslashes are doubled before quotes are escaped, so the JSON becomes a valid
                // single-quoted JS literal. In the other order the backslash added before a quote
                // would itself be doubled, and the quote would end the literal. The result is then
                // HTML-escaped for the double-quoted onclick attribute. The browser decodes &quot;
                // back to a double quote before the script runs.
                String arg = esc("'" + task.json().toString().replace("\\", "\\\\").replace("'", "\\'") + "'");
                b.append("\n<button onclick=\"JS.monitorTask(").append(arg).append(")\">下载安装</button>")
                        .append(" <button onclick=\"JS.play(").append(arg).append(")\">打开试玩</button>")
                        .append(" <button onclick=\"JS.getTaskTime(").append(arg).append(")\">试玩时长</button></li>\n");
            }
            b.append("</ul>");
            return html("任务列表", b.toString());
        } else if ("htDoLot".equals(a)) {
            b.append("<p>剩余抽奖机会 ").append(Store.count(acc.lotChances)).append(" 次</p>\n<h2>中奖记录</h2>\n<ul>\n");
            // Each win's t is in Unix seconds and is shown as a date only; m is shown as the
            // stored string.
            for (JsonObject win : ApiServer.newest(acc.lotWins, "t")) {
                b.append("<li>").append(date(win.get("t").getAsLong(), "yyyy-MM-dd")).append(" ")
                        .append(esc(win.get("m").getAsString())).append(" 元</li>\n");
            }
            // The title object holds only digits, so it can sit inside the single-quoted script
            // literal without escaping. nowDay comes from store.now(), so a test's clockOffset
            // moves it.
            JsonObject title = new JsonObject();
            title.addProperty("nowDay", date(store.now(), "yyyyMMdd"));
            title.addProperty("startDay", 3);
            title.addProperty("endDay", 3);
            b.append("</ul>\n<script>JS.showLotteryTitle('").append(title.toString()).append("');</script>");
            return html("抽奖", b.toString());
        } else if ("htDiscover".equals(a)) {
            b.append("<ul>\n");
            // Lists every other open account in the order the accounts were added. Each name links
            // to that user's htMyTask page through fmid.
            for (Account other : store.accounts.values()) {
                if (other != acc && !other.closed) {
                    b.append("<li><a href=\"").append(esc(link + "&c=Task&a=htMyTask&fmid=" + other.mid)).append("\">")
                            .append(esc(other.nick)).append("</a> 试客ID:").append(other.mid)
                            .append(acc.follows.contains(other.mid) ? " 已关注" : "").append("</li>\n");
                }
            }
            b.append("</ul>");
            return html("发现", b.toString());
        } else if ("htMTask".equals(a)) {
            // Only income entries of kind task are summed here.
            b.append("<p>任务收入合计 ").append(Store.money(store.sum(acc, "task"))).append(" 元</p>\n<ul>\n");
            for (Income in : ApiServer.newestIncome(acc, "task")) {
                b.append("<li>").append(date(in.t, "yyyy-MM-dd HH:mm")).append(" ").append(esc(in.txt))
                        .append(" ").append(Store.money(in.cents)).append(" 元</li>\n");
            }
            b.append("</ul>");
            return html("任务收入", b.toString());
        } else if ("htMyTask".equals(a)) {
            String fmid = ApiServer.nz(q.get("fmid"));
            // fmid is parsed only when it is 1 to 9 digits, so parseInt cannot overflow. A missing
            // or malformed fmid shows the caller's own page. A well-formed but unknown mid yields
            // null.
            Account user = fmid.matches("\\d{1,9}") ? store.account(Integer.parseInt(fmid)) : acc;
            if (user == null) {
                return html("用户详情", "<p>用户不存在</p>");
            }
            b.append("<p>").append(esc(user.nick)).append(" 试客ID:").append(user.mid).append("</p>\n<p>已完成任务 ")
                    .append(user.doneTasks.size()).append(" 个</p>\n<ul>\n");
            // Walks the catalogue rather than doneTasks, so names come in catalogue order. A done
            // fid with no catalogue task adds no line, although it still counts in the total
            // above.
            for (Task task : store.tasks) {
                if (user.doneTasks.contains(task.fid)) {
                    b.append("<li>").append(esc(task.name)).append("</li>\n");
                }
            }
            b.append("</ul>");
            return html("用户详情", b.toString());
        } else if ("htPubFree".equals(a)) {
            String id = ApiServer.nz(q.get("id"));
            // A matching id returns the detail page at once. No id or an unmatched one falls
            // through to the full list.
            for (JsonObject task : acc.freeTasks) {
                if (task.get("id").getAsString().equals(id)) {
                    b.append("<p>").append(esc(task.get("tit").getAsString())).append("</p>\n<p>完成人数 ")
                            .append(esc(task.get("n").getAsString())).append("</p>\n<p>状态 ")
                            .append(freeTaskState(task.get("sta").getAsInt())).append("</p>");
                    return html("免费任务详情", b.toString());
                }
            }
            b.append("<p>已发布 ").append(acc.freeTasks.size()).append(" 个免费任务</p>\n<ul>\n");
            for (JsonObject task : acc.freeTasks) {
                b.append("<li>").append(esc(task.get("tit").getAsString())).append(" ")
                        .append(freeTaskState(task.get("sta").getAsInt())).append("</li>\n");
            }
            b.append("</ul>");
            return html("发布免费任务", b.toString());
        } else if ("htInvite".equals(a)) {
            int done = 0;
            // Counts the invited friends whose done flag is true.
            for (JsonObject friend : acc.friends) {
                done += friend.get("done").getAsBoolean() ? 1 : 0;
            }
            b.append("<p>你的邀请码 ").append(acc.mid).append("</p>\n<p>已邀请好友 ").append(acc.friends.size())
                    .append(" 人，其中 ").append(done).append(" 人完成任务</p>\n<p>邀请收入 ")
                    .append(Store.money(store.sum(acc, "invite"))).append(" 元</p>");
            return html("邀请好友", b.toString());
        } else if ("htAbout".equals(a)) {
            // ver comes from the query, so it is escaped before being shown.
            b.append("<p>试客 版本 ").append(esc(ApiServer.nz(q.get("ver")))).append("</p>\n<p>你的试客ID ").append(acc.mid)
                    .append("</p>\n<p><a href=\"").append(esc(link + "&c=Com&a=htHelp")).append("\">帮助</a></p>");
            return html("关于我们", b.toString());
        } else if ("htBi".equals(a)) {
            b.append("<p>完成任务、邀请好友和抽奖都能获得收入，满5元可提现。</p>\n<p>当前余额 ")
                    .append(Store.money(acc.balance)).append(" 元，累计收入 ")
                    .append(Store.money(store.sum(acc, null))).append(" 元</p>");
            return html("金币说明", b.toString());
        } else if ("htHelp".equals(a)) {
            b.append("<p>如何赚钱：在任务列表下载应用并试玩到规定时长。</p>\n<p>如何提现：绑定手机号和提现账号，余额满5元即可提现。</p>\n")
                    .append("<p>你已完成 ").append(acc.doneTasks.size()).append(" 个任务。</p>");
            return html("帮助", b.toString());
        } else if ("htLike".equals(a)) {
            // Fans are found by scanning every account's follows for this mid.
            b.append("<p>关注 ").append(acc.follows.size()).append(" 人，粉丝 ").append(store.fans(acc).size()).append(" 人</p>");
            return html("点赞", b.toString());
        }
        return html("页面不存在", "<p>" + esc(a) + "</p>");
    }

    private static String freeTaskState(int sta) {
        // Any state other than 0, 1 or 2 is shown as ended.
        return sta == 0 ? "审核中" : sta == 1 ? "进行中" : sta == 2 ? "审核失败" : "已结束";
    }

    /**
     * The title is escaped in both places, but body goes in unchanged, so each caller escapes its
     * own values.
     */
    private static String html(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>\n<body>\n<h1>"
                + esc(title) + "</h1>\n" + body + "\n</body></html>\n";
    }

    /**
     * Seconds are multiplied by 1000 for Date. Formatting uses the JVM's default time zone: 86400
     * gives 1970-01-02 under UTC.
     */
    private static String date(long seconds, String format) {
        return new SimpleDateFormat(format).format(new Date(seconds * 1000));
    }

    /**
     * Ampersands are replaced first so the entities added afterwards are not escaped again. Single
     * quotes are left as they are, which fits text and double-quoted attributes; for example a<b
     * becomes a&lt;b.
     */
    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
