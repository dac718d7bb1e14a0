/*
 * Lists the user's fans or the users they follow, chosen by the EXTRA_TYPE extra, and lets them
 * follow or unfollow from each row. loadData asks the server for the matching list, rebuilds the
 * adapter's list and switches the status view between content, empty and failed. The swipe-refresh
 * spinner also acts as a busy flag: the follow button does nothing while a load or another follow
 * request is running. Tapping a row opens that user's detail page in WebViewActivity.
 */
package com.ixsaza.shike.activities;

import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsaza.shike.R;
import com.ixsaza.shike.adapters.RelationAdapter;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaCode;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.models.RelationBean;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.views.ContentStatusView;

public class RelationActivity extends BaseActivity {

    public static final String EXTRA_TYPE = "type";

    public static final int TYPE_FANS = 1;
    public static final int TYPE_ATTENTION = 2;

    private RecyclerView mRvRelation;

    private ContentStatusView mCsv;

    RelationAdapter adapter;
    SwipeRefreshLayout swip;
    int type;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_relation;
    }

    @Override
    protected void findViews() {
        mRvRelation = (RecyclerView) findViewById(R.id.rv_relation);
        mCsv = (ContentStatusView) findViewById(R.id.csv);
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

    @Override
    protected void init() {
        // Without the extra, the screen shows fans.
        type = getIntent().getIntExtra(EXTRA_TYPE, TYPE_FANS);
        setTitle(type == TYPE_FANS ? R.string.relation_title_fans : R.string.relation_title_attention);
        mRvRelation.setHasFixedSize(true);
        mRvRelation.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RelationAdapter(this, click);
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The detail page is the htMyTask URL with the row's mid added as fmid.
                WebViewActivity.open(context, JsonStr.on()
                        .add("url", Oola.with(context).genUrl(M.htMyTask) + "&fmid=" + adapter.list.get(position).getMid())
                        .add("title", getString(R.string.user_detail))
                        .add("back", true)
                        .str());
            }
        });
        mRvRelation.setAdapter(adapter);
        swip = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swip.setEnabled(true);
        swip.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        loadData();
    }

    public void loadData(){

        // Fans load from flist and followed users from glist.
        Oola.with(this).post(type==TYPE_FANS?M.flist:M.glist, new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                swip.setRefreshing(false);
                if (code == OolaCode.OK) {
                    // On success the old rows are replaced, not appended, so pull-to-refresh never
                    // duplicates entries.
                    adapter.list.clear();
                    Log.v("view", result.toString());
                    if (result.has("body")) {
                        JsonArray body = result.get("body").getAsJsonArray();
                        for (int i = 0; i < body.size(); i++) {
                            JsonObject item = body.get(i).getAsJsonObject();
                            String name = item.get("nick").getAsString();
                            int mid = item.get("mid").getAsInt();
                            String uimg = item.get("uimg").getAsString();
                            // For fans the follow-back state comes from "g" (1 means followed
                            // back); every user in the followed list is already followed, so it is
                            // true.
                            adapter.list.add(new RelationBean(mid, type, name, uimg, (type==TYPE_FANS)?(item.get("g").getAsInt()==1):true));
                        }
                        adapter.notifyDataSetChanged();
                    }
                    // An OK reply with no rows shows the empty message for the current type
                    // instead of the list.
                    if (adapter.getItemCount() == 0) {
                        mCsv.empty(type == TYPE_FANS ? R.string.fans_empty : R.string.follow_empty);
                    } else {
                        mCsv.success();
                    }
                } else {
                    // A failed refresh keeps rows already shown and shows the fail view only when
                    // there is nothing to display.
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

    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While the spinner is running, a tap is ignored, so two follow requests never overlap
            // and none runs during a reload.
            if ( !swip.isRefreshing()) {
                swip.setRefreshing(true);
                // Expects each follow button to carry its RelationBean as the view tag.
                final RelationBean bean = (RelationBean) v.getTag();
                Oola.with(context).post(M.follow,
                        JsonStr.on().add("tp", bean.isFollow() ? 2 : 1)
                                .add("tmid", bean.getMid())
                                .str(),
                        new OolaResultListner() {
                            @Override
                            public void onCompleted(JsonObject result, int code) {
                                if (code == OolaCode.OK)
                                {
                                    // The row changes only after the server confirms; a failed
                                    // code leaves it unchanged and shows no message.
                                    bean.setFollow(bean.isFollow() ? false : true);
                                    adapter.notifyDataSetChanged();
                                }
                                swip.setRefreshing(false);
                            }

                            @Override
                            public void onError(@Nullable Exception e) {
                                swip.setRefreshing(false);
                                Tips.with(context).text(R.string.net_error).show();
                            }
                        });
            }
        }
    };
}
