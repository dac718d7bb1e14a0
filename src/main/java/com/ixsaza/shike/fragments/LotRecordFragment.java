/*
 * Lists prize records, showing cached data first and then refreshing from the server. init builds
 * an adapter that formats each record's time, amount, prize tier and status. It fills that adapter
 * from the JSON cached in Prefs under the endpoint's name, then calls loadData. A successful
 * response replaces the list, is saved back to the cache and is broadcast as a LotEvent.
 * Pull-to-refresh and the failure view's retry both repeat the request. getM and getEmptyString
 * are public and overridable, so a subclass can reuse this screen with another endpoint and empty
 * text.
 */
package com.ixsaza.shike.fragments;

import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsaza.shike.R;
import com.ixsaza.shike.adapters.RecyclerAdapter;
import com.ixsaza.shike.adapters.ViewHolder;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaCode;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.LotEvent;
import com.ixsaza.shike.utils.Prefs;
import com.ixsaza.shike.views.ContentStatusView;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LotRecordFragment extends BaseFragment {
    private RecyclerAdapter<JsonObject> adapter;
    private RecyclerView mRvRecord;
    private ContentStatusView mCsv;
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
    SwipeRefreshLayout swip;

    @Override
    protected void findViews(View root) {
        mRvRecord = ((RecyclerView) root.findViewById(R.id.recyclerView));
        mCsv = ((ContentStatusView) root.findViewById(R.id.csv));
        swip = ((SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout));
        swip.setEnabled(true);
        // A pull gesture reruns loadData, and both of its callbacks end the spinner.
        swip.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

    }

    @Override
    protected int getLayoutId() {
        return R.layout.recycler_view_layout;
    }

    /**
     * Names the endpoint for the request, and its toString() also keys the Prefs cache, so
     * overriding it changes both together.
     */
    public M getM() {
        return M.lotOk;
    }

    /**
     * The string resource shown when a successful load leaves the list empty.
     */
    public int getEmptyString() {
        return R.string.lotok_record_emtpy;
    }

    @Override
    protected void init() {
        mRvRecord.setHasFixedSize(true);
        mRvRecord.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new RecyclerAdapter<JsonObject>(getActivity(), new int[]{R.layout.item_lot_ok_record}) {

            @Override
            public void onBindViewHolder(ViewHolder holder, int position, JsonObject object) {


                // t is in seconds and is scaled to milliseconds; the MM/dd HH:mm pattern omits the
                // year.
                String date = sdf.format(new Date(object.get("t").getAsLong() * 1000));
                // For example, m = "5" and r = 2 give the title 5元 (二等奖).
                String title = object.get("m").getAsString() + "元 (" + getLot(object.get("r").getAsInt()) + ")";
                holder.text(R.id.title, title);
                //时间
                holder.text(R.id.date, date);
                holder.text(R.id.sta, getSta(object.get("sta").getAsInt()));
            }

            // Tiers 1 and 2 map to first and second prize; 3 and any other value, including 0,
            // show third prize.
            private String getLot(int reward) {
                String rew = "";
                switch (reward) {
                    case 1:
                        rew = "一等奖";
                        break;
                    case 2:
                        rew = "二等奖";
                        break;
                    case 3:
                    default:
                        rew = "三等奖";
                        break;


                }
                return rew;
            }

            // Status 0 shows as processing and 1 as credited; any other value shows as voided.
            private String getSta(int sta) {
                String rew = "";
                switch (sta) {
                    case 0:
                        rew = "处理中";
                        break;
                    case 1:
                        rew = "已到账";
                        break;
                    default:
                        rew = "已作废";
                        break;


                }
                return rew;
            }
        };
        // The body cached by the last successful load fills the list before any request; fillData
        // also posts a LotEvent, so listeners receive the cached data too.
        fillData(Prefs.with(getActivity()).getJson(getM().toString()));
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        mRvRecord.setAdapter(adapter);

        // The request starts after the adapter holds any cached rows, so loadData can show them
        // right away.
        loadData();
    }

    /**
     * 适配器已有数据时先显示内容，然后请求数据
     * 数据为空显示空Content，数据不为空显示内容
     * 请求失败且没有数据时显示失败
     */
    public void loadData() {
        // When cached rows exist, the content is shown immediately while the request runs.
        if (adapter.getItemCount() != 0) {

            mCsv.success();
        }

        Oola.with(this).post(getM(), new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                swip.setRefreshing(false);
                if (code == OolaCode.OK) {
                    // The body is both rendered and cached, so the next init shows it before
                    // loading.
                    JsonObject body = result.get("body").getAsJsonObject();
                    fillData(body);
                    Prefs.with(getActivity()).save(getM().toString(), body);
                    if (adapter.getItemCount() == 0) {
                        mCsv.empty(getEmptyString());
                    } else {
                        mCsv.success();

                    }
                } else {
                    // On a failure code, rows already shown stay visible; only an empty list shows
                    // the failure view.
                    if (adapter.getItemCount() == 0) {

                        mCsv.fail();
                    }

                }

            }

            @Override
            public void onError(@Nullable Exception e) {
                // On error the spinner stops, and existing rows are kept in the same way as for a
                // failure code.
                swip.setRefreshing(false);

                if (adapter.getItemCount() == 0) {

                    mCsv.fail();
                }
            }
        });

    }

    private void fillData(JsonObject body) {
        // The event is posted for every body, including one with no list, before the rows are
        // touched.
        EventBus.getDefault().post(new LotEvent(body));


        // Without a list key the current rows stay unchanged; with one they are replaced in order,
        // so an empty array clears all rows and loadData then shows the empty view.
        if (body.has("list")) {
            adapter.list.clear();
            JsonArray list = body.get("list").getAsJsonArray();
            for (int i = 0; i < list.size(); i++) {
                adapter.list.add(list.get(i).getAsJsonObject());

            }
            adapter.notifyDataSetChanged();

        }
    }

    @Override
    protected void setListeners() {
        mCsv.setOnFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading state replaces the failure view while the retry request runs.
                mCsv.progress();
                loadData();
            }
        });
    }
}
