/*
 * Lists records from the getM() endpoint in a RecyclerView, with a ContentStatusView for progress,
 * empty and fail states and pull-to-refresh. init shows the body cached under getM().toString(),
 * attaches the adapter, then calls loadData. Every body, cached or fresh, goes through fillData,
 * which posts a LotEvent and replaces the list; fresh bodies are also cached. The fail state is
 * shown only when there is nothing to display.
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

public class RecordFragment extends BaseFragment
{

    private ContentStatusView mCsv;
    SwipeRefreshLayout swip;

    private RecyclerView mRvRecord;
    private RecyclerAdapter<JsonObject> adapter;

    /**
     * Record dates are shown as month/day hour:minute.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");

    @Override
    protected void findViews(View root)
    {
        mRvRecord = (RecyclerView) root.findViewById(R.id.recyclerView);
        mCsv = (ContentStatusView) root.findViewById(R.id.csv);

        swip = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        swip.setEnabled(true);
        swip.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {

                loadData();
            }
        });
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.recycler_view_layout;
    }

    /**
     * Serves both as the request endpoint and as the cache key; a subclass overriding it changes
     * both.
     */
    public M getM()
    {
        return M.lot;
    }

    public int getEmptyString()
    {
        return R.string.lot_record_emtpy;
    }

    @Override
    protected void init()
    {
        mRvRecord.setHasFixedSize(true);
        mRvRecord.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new RecyclerAdapter<JsonObject>(getActivity(), new int[]{R.layout.item_raffle_times_record})
        {
            @Override
            public void onBindViewHolder(ViewHolder viewHolder, int position, JsonObject data)
            {
                // "date" is in seconds and is multiplied by 1000 for Date's milliseconds; 60
                // becomes 60000.
                String date = sdf.format(new Date(data.get("date").getAsLong() * 1000l));
                viewHolder.text(R.id.title, data.get("txt").getAsString());
                viewHolder.text(R.id.date, date);

                int n = data.get("n").getAsInt();

                // Positive counts get a plus sign, so 3 shows as "+3"; negatives already carry a
                // minus and 0 shows as "0".
                viewHolder.text(R.id.count, (n > 0 ? "+" + n : "" + n));
            }
        };

        // Filling from cache before the request lets the list appear at once.
        fillData(Prefs.with(getActivity()).getJson(getM().toString()));

        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            }
        });
        mRvRecord.setAdapter(adapter);

        loadData();
    }

    public void loadData()
    {
        // If cached items are already shown, the status view switches to the list while the
        // request runs.
        if (adapter.getItemCount() != 0)
        {
            mCsv.success();
        }

        Oola.with(this).post(getM(), new OolaResultListner()
        {
            @Override
            public void onCompleted(JsonObject data, int code)
            {
                swip.setRefreshing(false);
                if (code == OolaCode.OK)
                {
                    JsonObject body = data.get("body").getAsJsonObject();
                    fillData(body);
                    Prefs.with(getActivity()).save(getM().toString(), body);
                    // An empty list after a successful response shows the empty text chosen by
                    // getEmptyString.
                    if (adapter.getItemCount() == 0)
                    {
                        mCsv.empty(getEmptyString());
                    }
                    else
                    {
                        mCsv.success();
                    }
                }
                else
                {
                    // A failure keeps any items already shown and only shows the fail state when
                    // the list is empty.
                    if (adapter.getItemCount() == 0)
                    {
                        mCsv.fail();
                    }
                }
            }

            @Override
            public void onError(@Nullable Exception e)
            {
                swip.setRefreshing(false);
                if (adapter.getItemCount() == 0)
                {
                    mCsv.fail();
                }
            }
        });
    }

    private void fillData(JsonObject body)
    {
        // Posted for every body, even one without a list.
        EventBus.getDefault().post(new LotEvent(body));
        if (body.has("list"))
        {
            // The list is cleared and rebuilt, so each body replaces the previous rows; a body
            // without "list" leaves them as they were.
            adapter.list.clear();
            JsonArray array = body.get("list").getAsJsonArray();
            for (int i = 0; i < array.size(); i++)
            {
                adapter.list.add(array.get(i).getAsJsonObject());
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void setListeners()
    {
        mCsv.setOnFailClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Retry from the fail state shows progress before reloading.
                mCsv.progress();
                loadData();
            }
        });
    }
}
