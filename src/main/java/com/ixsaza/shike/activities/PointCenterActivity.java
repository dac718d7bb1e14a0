/*
 * Shows the user's point total, a title and a list of records. These are filled first from a JSON
 * copy cached in Prefs under this class's name and then from the server's M.score reply. loadData
 * fetches the reply, hands the body to fillData and writes it back to the cache, so the next open
 * starts from the last good reply. Pull-to-refresh, retry on the status view and a NewTaskEvent
 * all call loadData, and the new-task button opens the publish page in a web view.
 */
package com.ixsaza.shike.activities;

import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsaza.shike.R;
import com.ixsaza.shike.adapters.RecordAdapter;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaCode;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.NewTaskEvent;
import com.ixsaza.shike.utils.Prefs;
import com.ixsaza.shike.views.ContentStatusView;

import de.greenrobot.event.EventBus;

public class PointCenterActivity extends BaseActivity {


    private RecyclerView mRvPoint;
    private RecordAdapter adapter;
    private ContentStatusView mCsv;

    SwipeRefreshLayout swip;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_point_center;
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

    /**
     * The event was registered sticky in onStart, so one posted while stopped reloads on return;
     * removing it stops later starts from reloading again.
     */
    public void onEvent(NewTaskEvent event) {
        loadData();
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Override
    protected void findViews() {
        mRvPoint = (RecyclerView) findViewById(R.id.rv_point);
        findViewById(R.id.new_task).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewActivity.open(context, JsonStr.on().add("url", Oola.with(context).genUrl(M.htPubFree)).add("title", getString(R.string.publish_free_task)).add("back", true).str());
            }
        });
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
    protected void init() {
        setTitle(R.string.point_center_title);
        fillData(Prefs.with(context).getJson(PointCenterActivity.class.getName()));
        mRvPoint.setHasFixedSize(true);
        mRvPoint.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecordAdapter(context, R.layout.item_raffle_times_record);
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        mRvPoint.setAdapter(adapter);
        // Runs after the adapter is created, so the cached list can be copied into its rows.
        fillData(Prefs.with(this).getJson(PointCenterActivity.class.getName()));
        loadData();
    }


    public void loadData() {
        // Calls from init, retry and events show the spinner here as well as the pull gesture, and
        // both callbacks turn it off.
        swip.setRefreshing(true);
        Oola.with(this).post(M.score, new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                swip.setRefreshing(false);
                if (code == OolaCode.OK) {
                    JsonObject body = result.get("body").getAsJsonObject();
                    fillData(body);
                    // Only a successful body is cached, stored as its JSON text.
                    Prefs.with(context).save(PointCenterActivity.class.getName(), body.toString());
                    if (adapter.getItemCount() == 0) {
                        mCsv.empty(R.string.point_empty);
                    } else {
                        mCsv.success();
                    }
                } else {
                    // A failed reply keeps any cached or earlier rows and shows the fail view only
                    // when the list is empty.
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

    /**
     * Updates the two texts, then replaces the rows only when the body has a list key, so a body
     * without it leaves the old rows. Any exception, such as a null body or a non-object entry, is
     * swallowed; entries added before it stay, but the adapter is not notified.
     */
    private void fillData(JsonObject body) {
        fillText(body, R.id.num, "num");
        fillText(body, R.id.tit, "tit");
        try {
            if (body.has("list")) {
                adapter.list.clear();
                JsonArray array = body.get("list").getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    adapter.list.add(array.get(i).getAsJsonObject());
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    /**
     * A missing key or a view that is not a TextView throws and is ignored, leaving the view's
     * current text unchanged.
     */
    private void fillText(JsonObject result, int id, String key) {
        try {
            TextView text = (TextView) findViewById(id);
            text.setText(result.get(key).getAsString());
        } catch (Exception e) {

        }
    }

    @Override
    protected void setListeners() {
        mCsv.setOnFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCsv.progress();
                loadData();
            }
        });
    }
}
