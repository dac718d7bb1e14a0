/*
 * Lists the user's free tasks, fetched from the server, in a RecyclerView with pull-to-refresh, a
 * retry action on the status view and a button that opens the publish page in a web view. Init,
 * refresh, retry and a NewTaskEvent all call loadData. Its callbacks replace the adapter's list
 * and switch the status view between empty, success and fail. Tapping a row either warns that the
 * task is still in audit or opens its url.
 */
package com.ixsaza.shike.activities;

import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ixsaza.shike.R;
import com.ixsaza.shike.adapters.RecyclerAdapter;
import com.ixsaza.shike.adapters.ViewHolder;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaCode;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.NewTaskEvent;
import com.ixsaza.shike.utils.FadeInOnce;
import com.ixsaza.shike.views.ContentStatusView;
import com.ixsaza.shike.views.TipsDialogBuilder;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;

public class MyTaskActivity extends BaseActivity {


    private RecyclerView mRvTask;
    RecyclerAdapter<JsonObject> adapter;
    DisplayImageOptions mAvatarOptions;
    private ContentStatusView mCsv;
    private SwipeRefreshLayout swip;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration delivers a NewTaskEvent that was posted while this screen was
        // stopped as soon as it starts again, so that event still triggers a reload on return.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEvent(NewTaskEvent event) {
        loadData();
        // The sticky copy is removed after reloading; otherwise every later onStart would
        // redeliver it and reload again.
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_task;
    }

    @Override
    protected void findViews() {
        mRvTask = (RecyclerView) findViewById(R.id.rv_task);
        findViewById(R.id.new_task).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewActivity.open(context, JsonStr.on().add("url", Oola.with(context).genUrl(M.htPubFree))
                        .add("title", getString(R.string.publish_free_task)).add("back", true).str());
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
        setTitle(R.string.my_task_title);
        mAvatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_avatar_default)
                .showImageForEmptyUri(R.drawable.ic_avatar_default)
                .showImageOnFail(R.drawable.ic_avatar_default)
                .cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.default_avatar_size)))
                .build();
        mRvTask.setHasFixedSize(true);
        mRvTask.setLayoutManager(new LinearLayoutManager(this));
        // Each row needs keys tit, n, sta and icon; a missing key makes get return null, and
        // binding throws.
        adapter = new RecyclerAdapter<JsonObject>(context, new int[]{R.layout.item_my_task}) {
            @Override
            public void onBindViewHolder(ViewHolder holder, int position, JsonObject json) {
                holder.text(R.id.tit, json.get("tit").getAsString());
                holder.text(R.id.n, json.get("n").getAsString());
                holder.text(R.id.sta, getSta(json.get("sta").getAsInt()));
                ImageLoader.getInstance().displayImage(json.get("icon").getAsString(), holder.image(R.id.icon), FadeInOnce.getInstance());
            }
        };
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Status 0 shows the in-audit dialog and opens nothing. Any other status reads the
                // row's url, which must exist as a key but may be empty; an empty url makes the
                // tap do nothing.
                if (adapter.list.get(position).get("sta").getAsInt() == 0) {
                    new TipsDialogBuilder(context)
                            .content(R.string.task_in_audit)
                            .negativeText(context.getString(R.string.i_see))
                            .show();
                } else {
                    Log.v("view", adapter.list.get(position).toString());
                    String url = adapter.list.get(position).get("url").getAsString();
                    if (!TextUtils.isEmpty(url)) {
                        WebViewActivity.open(context, JsonStr.on().add("url", url)
                                .add("title", getString(R.string.publish_free_task)).add("back", true).str());
                    }
                }
            }
        });
        mRvTask.setAdapter(adapter);
        loadData();
    }

    /**
     * Maps the status code to a fixed Chinese label: 0 under review, 1 in progress, 2 review
     * failed, and every other value, including negatives, ended.
     */
    private String getSta(int i) {
        String s;
        switch (i) {
            case 0:
                s = "审核中";
                break;
            case 1:
                s = "进行中";
                break;
            case 2:
                s = "审核失败";
                break;
            default:
                s = "已结束";
                break;
        }
        return s;
    }

    @Override
    protected void setListeners() {
        mCsv.setOnFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry first puts the status view into its progress state, then reloads.
                mCsv.progress();
                loadData();
            }
        });
    }

    private void loadData() {
        Oola.with(this).post(M.meFreePub, new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                // The spinner is stopped in both callbacks, but loadData never turns it on itself,
                // so it only shows while the user pulls to refresh.
                swip.setRefreshing(false);
                if (code == OolaCode.OK) {
                    // A successful reply replaces the whole list with the body array, so an empty
                    // array clears the screen and shows the empty state.
                    adapter.list.clear();
                    JsonArray array = result.get("body").getAsJsonArray();
                    for (int i = 0; i < array.size(); i++) {
                        adapter.list.add(array.get(i).getAsJsonObject());
                    }
                    adapter.notifyDataSetChanged();
                    if (adapter.getItemCount() == 0) {
                        mCsv.empty(R.string.task_empty);
                    } else {
                        mCsv.success();
                    }
                } else {
                    // On a failed reply, rows already shown are kept, and the fail view appears
                    // only if nothing is listed.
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

}
