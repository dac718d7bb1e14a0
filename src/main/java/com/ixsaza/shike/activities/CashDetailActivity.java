/*
 * Shows one withdrawal record passed as JSON in the intent extra keyed by CashRecordBean's class
 * name, as CashRecordActivity sends it. It fills the time, amount, type with account, and status,
 * and picks a notice from the status text.
 */
package com.ixsaza.shike.activities;

import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixsaza.shike.R;
import com.ixsaza.shike.models.CashRecordBean;

public class CashDetailActivity extends BaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_cash_detail;
	}

	@Override
	protected void findViews() {

	}

	private void fillText(int id, String text) {
		TextView tv = (TextView) findViewById(id);
		tv.setText(text);
	}

	@Override
	protected void init() {
		setTitle(R.string.cash_detail_title);
		Log.v("view", getIntent().getStringExtra(CashRecordBean.class.getName()));
		CashRecordBean data = new Gson().fromJson(
				getIntent().getStringExtra(CashRecordBean.class.getName()),
				CashRecordBean.class);
		fillText(R.id.time, data.getTime());
		fillText(R.id.money, data.getMoney());
		// With no account only the type is shown; otherwise the account follows the type in
		// parentheses.
		if (TextUtils.isEmpty(data.getAccount())) {
			fillText(R.id.info, data.getType());
		} else {
			fillText(R.id.info, data.getType() + "(" + data.getAccount() + ")");
		}
		String sta = data.getStatus();
		fillText(R.id.sta, sta);

		TextView tvNotice = ((TextView) findViewById(R.id.tv_notice));
		// Compares against the texts CashRecordActivity.getState produces; any other status,
		// including "已到帐", gets the success notice.
		if ("提现中".equals(sta)) {
			tvNotice.setText(R.string.cash_detail_progress_notice);
		} else if ("提现失败".equals(sta)) {
			tvNotice.setText(R.string.cash_detail_fail_notice);
		} else {
			tvNotice.setText(R.string.cash_detail_success_notice);
		}
	}

	@Override
	protected void setListeners() {

	}
}
