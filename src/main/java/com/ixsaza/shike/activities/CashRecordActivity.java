/*
 * Lists withdrawal records. init fills the adapter from the JSON array cached in Prefs (default
 * "[]"), then loadData requests fresh records; a successful reply replaces the list, is cached as
 * a string, and switches the status view to empty or success. Failures show the fail view only
 * when the list is empty, so cached rows stay visible. Pull-to-refresh and the fail view's tap
 * both call loadData, and tapping a row opens CashDetailActivity with that record as JSON.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.support.annotation.Nullable;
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
import com.ixsaza.shike.adapters.CashRecordAdapter;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.models.CashRecordBean;
import com.ixsaza.shike.utils.Prefs;
import com.ixsaza.shike.utils.Utils;
import com.ixsaza.shike.views.ContentStatusView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CashRecordActivity extends BaseActivity {
	CashRecordAdapter adapter;
	SwipeRefreshLayout swip;
	private RecyclerView mRvRecord;
	private ContentStatusView mCsv;

	SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");

	@Override
	protected int getLayoutId() {
		return R.layout.activity_cash_record;
	}

	@Override
	protected void findViews() {
		mRvRecord = (RecyclerView) findViewById(R.id.rv_record);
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
		setTitle(R.string.cash_record_title);
		mRvRecord.setHasFixedSize(true);
		mRvRecord.setLayoutManager(new LinearLayoutManager(this));
		adapter = new CashRecordAdapter(context);
		adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes adapter.list directly, so the list order must match the
				// displayed order.
				CashRecordBean bean = adapter.list.get(position);
				startActivity(new Intent(CashRecordActivity.this,
						CashDetailActivity.class).putExtra(
						CashRecordBean.class.getName(),
						new Gson().toJson(bean)));
			}
		});
		// 加载缓存
		fillData(new JsonParser().parse(
				Prefs.with(this).getString(CashRecordActivity.class.getName(),
						"[]")).getAsJsonArray());
		// The cache is filled before the adapter is attached, so the first layout already shows it
		// without a notify.
		mRvRecord.setAdapter(adapter);
		loadData();
	}

	private void loadData() {
		Oola.with(this).post(M.wdLog, new OolaResultListner() {

			@Override
			public void onCompleted(JsonObject result, int status) {
				// The refresh spinner is stopped in both callbacks.
				swip.setRefreshing(false);
				if (status == 1) {
					JsonArray data = result.get("body").getAsJsonArray();
					fillData(data);
					Prefs.with(context).save(
							CashRecordActivity.class.getName(),
							data.toString());
					// fillData does not notify the adapter, so callers after attachment must do
					// it.
					adapter.notifyDataSetChanged();
					if (adapter.getItemCount() == 0)
						mCsv.empty(R.string.cash_record_emtpy);
					else
						mCsv.success();
				} else if (adapter.getItemCount() == 0) {
					mCsv.fail();
				}
			}

			@Override
			public void onError(@Nullable Exception e) {
				swip.setRefreshing(false);
				if (adapter.getItemCount() == 0) {
					mCsv.fail();
				}
			}
		});
	}

	private void fillData(JsonArray data) {
		// Clearing first means a parse error partway keeps only the records read before the bad
		// one.
		adapter.list.clear();
		try {
			for (int i = 0; i < data.size(); i++) {
				JsonObject jsonObject = data.get(i).getAsJsonObject();
				// time is in seconds and Date takes milliseconds, e.g. 1000 becomes 1000000.
				String time = sdf.format(new Date(jsonObject.get("time")
						.getAsLong() * 1000));
				int type = jsonObject.get("type").getAsInt();
				String m = jsonObject.get("m").getAsString();
				int sta = jsonObject.get("sta").getAsInt();
				int id = jsonObject.get("id").getAsInt();
				String ai;
				// Type 1 is Alipay; any other type is formatted and labelled as a WeChat red
				// packet.
				if (type == 1) {
					ai = Utils.formatAlipay(jsonObject.get("ai").getAsString());
				} else {
					ai = Utils.formatWeixin(jsonObject.get("ai").getAsString());
				}
				adapter.list.add(new CashRecordBean(id, time,
						type == 1 ? getString(R.string.alipay)
								: getString(R.string.weixin_red), m + "元",
						getState(sta), ai));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Maps 1 to "提现中" and 2 to "已到帐", and anything else, e.g. 0 or 3, to "提现失败";
	 * CashDetailActivity matches these exact texts.
	 */
	public static String getState(int sta) {
		String rv = "";
		switch (sta) {
		case 1:
			rv = "提现中";
			break;
		case 2:
			rv = "已到帐";
			break;
		default:
			rv = "提现失败";
			break;
		}
		return rv;
	}

	@Override
	protected void setListeners() {
		mCsv.setOnFailClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The retry shows the progress state until loadData's callback sets success, empty
				// or fail.
				mCsv.progress();
				loadData();
			}
		});
	}
}
