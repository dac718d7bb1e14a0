/*
 * Shows a pull-to-refresh list of invited friends of one kind, successful or unfinished, chosen by
 * the Type argument. init reads the kind, sets up the list and loads it. Pull-to-refresh and the
 * status view's retry click both call loadData again. loadData posts to the invite endpoint,
 * rebuilds the adapter list from the response and switches the status view between empty, content
 * and failure. Tapping a row opens the detail screen with that row's name and ID.
 */
package com.ixsaza.shike.fragments;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsaza.shike.R;
import com.ixsaza.shike.activities.InviteIncomeDetailActivity;
import com.ixsaza.shike.adapters.IncomeDetailAdapter;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaCode;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.models.IncomeBean;
import com.ixsaza.shike.views.ContentStatusView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InviteIncomeFragment extends BaseFragment {
    public static final String EXTRA_TYPE = "Type";
    /**
     * 成功数据的类型
     */
    public static final int TYPE_SUCCESS = 1;
    /**
     * 未完成数据的类型
     */
    public static final int TYPE_PROGRESS=2;
    /**
     * 列表内容
     */
    private RecyclerView rv_content;
    /**
     * 状态表示
     */
    private ContentStatusView csv;
    /**
     * 下拉刷新
     */
    private SwipeRefreshLayout srl;
    /**
     * 列表数据适配器
     */
    private IncomeDetailAdapter mAdapter;
    /**
     * 请求的数据类型
     */
    private int mType;
    /**
     * 时间格式化器
     */
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_invite_income;
    }

    @Override
    protected void findViews(View root) {
        rv_content = (RecyclerView) root.findViewById(R.id.rv_content);
        csv = (ContentStatusView) root.findViewById(R.id.csv);
        srl = (SwipeRefreshLayout) root.findViewById(R.id.srl);
    }

    @Override
    protected void init() {
        // Arguments must have been set on the fragment; a missing Type key falls back to
        // TYPE_SUCCESS.
        mType = getArguments().getInt(EXTRA_TYPE,TYPE_SUCCESS);
        srl.setEnabled(true);
        rv_content.setHasFixedSize(true);
        rv_content.setLayoutManager(new LinearLayoutManager(getActivity()));
        //成功和未完成使用同一种适配器
        mAdapter = new IncomeDetailAdapter(getActivity(), -1);
        rv_content.setAdapter(mAdapter);
        loadData();

    }

    @Override
    protected void setListeners() {
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        csv.setOnFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading state replaces the failure view while the retry request runs.
                csv.progress();
                loadData();
            }
        });
        mAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mAdapter.list, the same list that loadData clears and
                // refills.
                IncomeBean incomeBean = mAdapter.list.get(position);
                getActivity().startActivity(new Intent(getActivity(), InviteIncomeDetailActivity.class)
                        .putExtra("Name", incomeBean.getName()).putExtra("ID", incomeBean.getId()));
            }
        });
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Any type other than TYPE_SUCCESS is sent as tp 2, so an unexpected Type value requests
        // the unfinished list.
        Oola.with(this).post(M.mInvite, JsonStr.on().add("tp", mType == TYPE_SUCCESS ? 1 : 2).str(), new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                // The refresh spinner is stopped on every outcome: success, a failure code, or an
                // error.
                srl.setRefreshing(false);
                if (code == OolaCode.OK){
                    JsonArray list =result.getAsJsonObject("body").getAsJsonArray("list");
                    // Clearing before the refill makes each successful load replace the rows
                    // rather than append to them.
                    mAdapter.list.clear();
                    for (int i=0;i<list.size();i++){
                        JsonObject inviteInfo= list.get(i).getAsJsonObject();
                        // t is in seconds and Date needs milliseconds; for example, t = 86400
                        // becomes 86,400,000 ms, one day after the epoch, formatted as a date
                        // only.
                        String time = mTimeFormat.format(new Date(inviteInfo.get("t").getAsLong()*1000));
                        String nick = inviteInfo.get("nick").getAsString();
                        String money = inviteInfo.get("m").getAsString()+getString(R.string.yuan);
                        String id = inviteInfo.get("id").getAsString();
                        mAdapter.list.add(new IncomeBean(time, nick, money, id));
                    }
                    mAdapter.notifyDataSetChanged();
                    // An empty result shows a message specific to the requested kind; otherwise
                    // the content is revealed.
                    if (mAdapter.getItemCount()==0)
                        csv.empty(mType==TYPE_SUCCESS ? "暂时没有成功邀请的好友" : "暂时没有未完成任务的好友");
                    else
                        csv.success();
                }else { //数据还没初始化时，失败显示
                    // Rows from an earlier successful load stay visible when a refresh returns a
                    // failure code.
                    if (mAdapter.getItemCount()==0)
                        csv.fail();
                }
            }

            @Override
            public void onError(@Nullable Exception e) {
                // The same rule applies on error: the failure view appears only if no rows were
                // ever loaded.
                srl.setRefreshing(false);
                //数据还没初始化时，失败显示
                if (mAdapter.getItemCount() == 0)
                    csv.fail();
            }
        });
    }
}
