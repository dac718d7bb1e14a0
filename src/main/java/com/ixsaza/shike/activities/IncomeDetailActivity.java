/*
 * Lists lottery or other income entries, chosen by the EXTRA_TYPE int. loadData requests M.mLot or
 * M.mOther, rebuilds the adapter's list from the reply and switches the ContentStatusView to
 * empty, success or fail. It runs from init, from pull-to-refresh and from the fail view's retry.
 * For TYPE_OTHER, tapping an entry that has an id fetches M.mOtherDt for that id and opens
 * MsgDetailActivity with the reply body.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsaza.shike.R;
import com.ixsaza.shike.adapters.IncomeDetailAdapter;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaCode;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.models.IncomeBean;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.views.ContentStatusView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IncomeDetailActivity extends BaseActivity {

    public static final int TYPE_LOT = 1;
    public static final int TYPE_OTHER = 2;
    private ContentStatusView mCsv;
    private RecyclerView mRvIncome;
    public static final String EXTRA_TYPE = "type";
    int type;
    private IncomeDetailAdapter adapter;
    /**
     * One formatter is shared by all rows. It formats in the device's default time zone and drops
     * the time of day.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private SwipeRefreshLayout swip;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_income_detail;
    }

    @Override
    protected void findViews() {
        mRvIncome = (RecyclerView) findViewById(R.id.rv_income);
        mCsv = (ContentStatusView) findViewById(R.id.csv);
        swip = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh calls loadData, and both of its callbacks turn the refresh spinner off
        // again.
        swip.setEnabled(true);
        swip.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();

            }
        });
    }

    @Override
    protected void init() {
        setTitle(R.string.income_detail_raffle);
        // A missing extra falls back to TYPE_LOT. Any value other than TYPE_LOT gets the
        // other-income title and endpoint.
        type = getIntent().getIntExtra(EXTRA_TYPE, TYPE_LOT);
        setTitle(type == TYPE_LOT ? R.string.income_detail_raffle : R.string.income_other);
        mRvIncome.setHasFixedSize(true);
        mRvIncome.setLayoutManager(new LinearLayoutManager(this));
        adapter = new IncomeDetailAdapter(context, type);
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes adapter.list directly, so that list must match the
                // rows on screen. Entries built without an id, and every lottery entry, make no
                // detail request.
                IncomeBean incomeBean = adapter.list.get(position);
                if (!TextUtils.isEmpty(incomeBean.getId()) && type == IncomeDetailActivity.TYPE_OTHER) {
                    showProgress();
                    Oola.with(context).post(M.mOtherDt, JsonStr.on().add("id", incomeBean.getId()).str(), new OolaResultListner() {
                        @Override
                        public void onCompleted(JsonObject result, int code) {
                            dismissProgress();
                            if (code == OolaCode.OK) {
                                startActivity(new Intent(context, MsgDetailActivity.class).putExtra(MsgDetailActivity.class.getName(), result.get("body").getAsJsonObject().toString()));
                            }
                        }

                        @Override
                        public void onError(@Nullable Exception e) {
                            dismissProgress();
                            Tips.with(context).text(R.string.net_error).show();
                        }
                    });
                }
            }
        });
        mRvIncome.setAdapter(adapter);
        loadData();
    }

    public void loadData() {
        Oola.with(this).post(type == TYPE_LOT ? M.mLot : M.mOther, new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                swip.setRefreshing(false);
                if (code == OolaCode.OK) {
                    JsonArray body = result.get("body").getAsJsonArray();
                    // The list is cleared only on an OK reply, so a failed refresh keeps the rows
                    // already shown.
                    adapter.list.clear();
                    for (int i = 0; i < body.size(); i++) {
                        JsonObject node = body.get(i).getAsJsonObject();

                        // "t" is a Unix timestamp in seconds
                        String rt = sdf.format(new Date(node.get("t").getAsLong() * 1000));
                        String txt = node.get("txt").getAsString();
                        // The amount gets the yuan string appended. For example, "m": "1.5"
                        // becomes "1.5" followed by R.string.yuan.
                        String m = node.get("m").getAsString() + getString(R.string.yuan);
                        // Only entries with an "id" use the four-argument IncomeBean, which is
                        // what lets the tap handler above fetch details.
                        if (node.has("id")) {
                            String id = node.get("id").getAsString();
                            adapter.list.add(new IncomeBean(rt, txt, m, id));
                        } else {
                            adapter.list.add(new IncomeBean(rt, txt, m));
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // An OK reply with no entries shows a type-specific empty message: no lottery
                    // income yet, or no other income yet.
                    if (adapter.getItemCount() == 0) {
                        mCsv.empty(type == TYPE_LOT ? "暂时没有抽奖收入" : "暂时没有其他收入");
                    } else {
                        mCsv.success();
                    }
                } else {
                    // On a failed reply or a network error, the fail view appears only when
                    // nothing is listed, so existing rows stay visible.
                    if (adapter.getItemCount() == 0)
                        mCsv.fail();
                }
            }

            @Override
            public void onError(@Nullable Exception e) {
                swip.setRefreshing(false);
                if (adapter.getItemCount() == 0)
                    mCsv.fail();
            }
        });
    }

    @Override
    protected void setListeners() {
        mCsv.setOnFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry switches the status view to its progress state before reloading.
                mCsv.progress();
                loadData();
            }
        });
    }

}
