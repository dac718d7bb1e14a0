/*
 * Lists the user's messages in a RecyclerView with pull-to-refresh and routes a tapped message to
 * another screen according to its "j" field. init shows the last list saved in Prefs at once, then
 * loadData fetches M.mes. A successful reply replaces the list, saves it back to Prefs and posts a
 * zero MessageCountTipsEvent. ContentStatusView shows empty, success or failure, and failure only
 * when no items are shown. While started, the activity also closes itself on a DoLotEvent.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixsaza.shike.R;
import com.ixsaza.shike.adapters.RecyclerAdapter;
import com.ixsaza.shike.adapters.ViewHolder;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaCode;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.DoLotEvent;
import com.ixsaza.shike.event.MessageCountTipsEvent;
import com.ixsaza.shike.models.CashRecordBean;
import com.ixsaza.shike.utils.Prefs;
import com.ixsaza.shike.views.ContentStatusView;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MsgActivity extends BaseActivity {

    private RecyclerView mRvMsg;
    private ContentStatusView mCsv;
    SwipeRefreshLayout swip;
    /**
     * Formats message times to the minute; the server sends seconds, which are multiplied by 1000
     * before formatting.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    protected int getLayoutId() {

        return R.layout.activity_msg;
    }

    @Override
    protected void findViews() {
        mRvMsg = (RecyclerView) findViewById(R.id.rv_msg);
        mCsv = (ContentStatusView) findViewById(R.id.csv);

        swip = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swip.setEnabled(true);
        swip.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEvent(DoLotEvent lotEvent) {
        finish();
    }

    /**
     * Holds the message objects as received; fillData clears and refills its list.
     */
    RecyclerAdapter<JsonObject> adapter;

    @Override
    protected void init() {
        setTitle(R.string.msg_title);

        adapter = new RecyclerAdapter<JsonObject>(context, new int[]{R.layout.item_msg}) {
            @Override
            public void onBindViewHolder(ViewHolder holder, int position, JsonObject json) {
                holder.text(R.id.tv_title, json.get("t").getAsString());
                // A "time" of 60 seconds becomes 60000 ms, one minute after the epoch, before
                // formatting.
                String time = sdf.format(new Date(json.get("time").getAsLong() * 1000));
                holder.text(R.id.tv_time, time);
                // Each distinct "con" string gets a stable background colour derived from its hash
                // by genColor.
                holder.get(R.id.v_background).setBackgroundColor(genColor(json.get("con").getAsString()));
                // The arrow view appears only when "j" is non-zero, which matches the click
                // handler doing nothing for 0.
                holder.get(R.id.v_go).setVisibility(json.get("j").getAsInt() == 0 ? View.GONE : View.VISIBLE);
            }
        };


        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JsonObject json = adapter.list.get(position);
                // "j" picks the destination; 0, and any value without a case, do nothing on tap.
                switch (json.get("j").getAsInt()) {
                    case 1:
                        startActivity(new Intent(MsgActivity.this, MsgDetailActivity.class)
                                .putExtra(MsgDetailActivity.class.getName(), json.toString()));
                        break;
                    case 2:
                        // Posted sticky so MainActivity gets it when it starts again after this
                        // activity finishes; it then selects its second tab and removes the event.
                        EventBus.getDefault().postSticky(new DoLotEvent());
                        finish();
                        break;
                    case 3:
                        startActivity(new Intent(context, IncomeDetailActivity.class).putExtra(IncomeDetailActivity.EXTRA_TYPE, IncomeDetailActivity.TYPE_LOT));
                        break;

                    case 4:

                        // Rebuilds a CashRecordBean from the "dt" object and passes it as JSON to
                        // CashDetailActivity. A "type" of 1 uses the R.string.alipay label and any
                        // other type uses R.string.weixin_red. If "dt" or any field is missing or
                        // malformed, the catch opens CashRecordActivity instead.
                        try {
                            JsonObject detail = json.get("dt").getAsJsonObject();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                            String time = sdf.format(new Date(detail.get("time").getAsLong() * 1000));
                            int type = detail.get("type").getAsInt();
                            String m = detail.get("m").getAsString();
                            int sta = detail.get("sta").getAsInt();
                            String ai = detail.get("ai").getAsString();
                            CashRecordBean bean = new CashRecordBean(0, time,
                                    type == 1 ? getString(R.string.alipay) : getString(R.string.weixin_red), m + "元",
                                    CashRecordActivity.getState(sta), ai
                            );
                            String dt = new Gson().toJson(bean, CashRecordBean.class);
                            startActivity(new Intent(context, CashDetailActivity.class)
                                    .putExtra(CashRecordBean.class.getName(), dt));

                        } catch (Exception e) {
                            startActivity(new Intent(context, CashRecordActivity.class));
                        }


                        break;

                    case 5:
                        startActivity(new Intent(context, MyTaskActivity.class));
                        break;
                    case 6:
                        startActivity(new Intent(context, IncomeDetailActivity.class).putExtra(IncomeDetailActivity.EXTRA_TYPE, IncomeDetailActivity.TYPE_OTHER));

                        break;

                    case 7:
                        // The message's "url" is passed to genUrl with a leading '&'; cases 7 and
                        // 8 open the same page setup, and case 10 differs only in its title.
                        WebViewActivity.open(context, JsonStr.on()
                                .add("url", Oola.with(context).genUrl("&" + json.get("url").getAsString()))
                                .add("title", getString(R.string.income_task))
                                .add("back", true)
                                .str());

                        break;

                    case 8:
                        WebViewActivity.open(context, JsonStr.on()
                                .add("url", Oola.with(context).genUrl("&" + json.get("url").getAsString()))
                                .add("title", getString(R.string.income_task))
                                .add("back", true)
                                .str());
                        break;

                    case 9:
                        startActivity(new Intent(context, RaffleTimesRecordActivity.class).putExtra(RaffleTimesRecordActivity.EXTRA_TYPE, RaffleTimesRecordActivity.TYPE_LOT));
                        break;

                    case 10:
                        WebViewActivity.open(context, JsonStr.on()
                                .add("url", Oola.with(context).genUrl("&" + json.get("url").getAsString()))
                                .add("title", getString(R.string.task_detail))
                                .add("back", true)
                                .str());
                        break;

                    case 11:
                        startActivity(new Intent(context, InviteIncomeDetailActivity.class)
                                .putExtra("Name", json.get("t").getAsString())
                                .putExtra("ID", json.get("id").getAsString()));
                        break;

                }

            }
        });
        mRvMsg.setHasFixedSize(true);
        mRvMsg.setLayoutManager(new LinearLayoutManager(this));
        mRvMsg.setAdapter(adapter);

        swip = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swip.setEnabled(true);
        swip.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });


        // Shows the cached list immediately, with "[]" giving an empty list on the first run;
        // loadData then replaces it when the server replies.
        fillData(new JsonParser().parse(Prefs.with(this)
                .getString(MsgActivity.class.getName(), "[]")).getAsJsonArray());
        loadData();
    }

    /**
     * Math.abs clears the sign and the OR forces full alpha, so the colour is always opaque;
     * Integer.MIN_VALUE stays 0x80000000 under abs and ORs to opaque black.
     */
    private int genColor(String con) {
        return Math.abs(con.hashCode()) | 0xff000000;
    }

    /**
     * Items that are not JSON objects are skipped, so an array with some bad entries still shows
     * the valid ones.
     */
    private void fillData(JsonArray body) {
        adapter.list.clear();
        for (int i = 0; i < body.size(); i++) {
            try {
                JsonObject item = body.get(i).getAsJsonObject();
                adapter.list.add(item);
            } catch (Exception e) {
            }
        }

        adapter.notifyDataSetChanged();
    }

    public void loadData() {
        // The spinner turns on for every load, including the first from init, and each callback
        // turns it off.
        swip.setRefreshing(true);
        Oola.with(this).post(M.mes, new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                swip.setRefreshing(false);
                if (code == OolaCode.OK) {

                    JsonArray body = result.get("body").getAsJsonArray();
                    fillData(body);

                    // A zero count is posted sticky, so MainActivity's red dot hides even if it
                    // registers only later.
                    EventBus.getDefault().postSticky(new MessageCountTipsEvent(0));
                    Prefs.with(context).save(MsgActivity.class.getName(), body.toString());
                    if (adapter.getItemCount() == 0) {
                        mCsv.empty(R.string.msg_empty);
                    } else {
                        mCsv.success();
                    }
                } else {
                    // On failure the current list stays; the fail view covers it only when nothing
                    // is shown.
                    if (adapter.getItemCount() == 0) {
                        mCsv.fail();
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                swip.setRefreshing(false);
                if (adapter.getItemCount() == 0) {
                    mCsv.fail();
                }
            }
        });
    }

    @Override
    protected void setListeners() {
        // Tapping the fail view shows progress and retries the load.
        mCsv.setOnFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCsv.progress();
                loadData();
            }
        });

    }


}
