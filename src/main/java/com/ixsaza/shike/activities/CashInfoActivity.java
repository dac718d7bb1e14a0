/*
 * Shows withdrawal settings (WeChat binding state, Alipay account, whether a cash password exists)
 * and routes each button to the screen that adds or changes that item. It paints first from JSON
 * cached in Prefs, then each onResume fetches fresh data, repaints and re-caches it. While
 * started, it is registered sticky on EventBus, so AddAlipayEvent and AddCashPwdEvent from other
 * screens update the labels directly. The labels double as state: the password click compares its
 * label text, and the Alipay click checks whether the account text is empty.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonObject;
import com.ixsaza.shike.R;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.AddAlipayEvent;
import com.ixsaza.shike.event.AddCashPwdEvent;
import com.ixsaza.shike.utils.Prefs;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.utils.Utils;

import de.greenrobot.event.EventBus;

public class CashInfoActivity extends BaseActivity implements
		View.OnClickListener {

	TextView mVAddCashPwd, mVAlipay;
	TextView alipay_account, wx_button, tv_wechat;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_cash_info;
	}

	@Override
	protected void findViews() {
		mVAddCashPwd = (TextView) findViewById(R.id.v_add_cash_pwd);
		mVAlipay = (TextView) findViewById(R.id.v_alipay);
		wx_button = (TextView) findViewById(R.id.wx_button);
		tv_wechat = (TextView) findViewById(R.id.tv_wechat);
		alipay_account = (TextView) findViewById(R.id.alipay_account);
		// The WeChat row shows only when the wx flag is true; the default false hides it.
		findViewById(R.id.wx_layout).setVisibility(
				Prefs.with(context).getFFKey("wx", false) ? View.VISIBLE
						: View.GONE);
	}

	@Override
	protected void init() {
		setTitle(R.string.cash_info_title);
		// Shows the last saved wxStatus before the cached body is applied.
		showWxStatus(Prefs.with(this).getInt("wxStatus", 0));
		// Reads the body that onResume cached under this class name.
		fillData(Prefs.with(this).getJson(CashInfoActivity.class.getName()));
	}

	private void fillData(JsonObject data) {
		// All four fields are read before any view changes, so a null body or a missing field
		// throws into the catch and leaves the screen as it was.
		try {
			int wx = data.get("wx").getAsInt();// 微信
			String zfbac = Utils.formatAlipay(data.get("zfbac").getAsString());// 支付宝账号
			data.get("zfbpn").getAsString(); // 支付宝昵称
			int pwd = data.get("pwd").getAsInt();// 是否设置提现密码

			showWxStatus(wx);
			// Persisted so BindWechatActivity and the next init reflect the latest status.
			Prefs.with(this).save("wxStatus", wx);
			mVAlipay.setText(TextUtils.isEmpty(zfbac) ? R.string.cash_info_bind
					: R.string.cash_info_change);
			alipay_account.setText(zfbac);
			mVAddCashPwd.setText(pwd == 0 ? R.string.cash_info_add
					: R.string.cash_info_change);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showWxStatus(int wx) {

		String wxnick = Prefs.with(this).getString("wxnick", null);
		if (!TextUtils.isEmpty(wxnick)) {
			tv_wechat.setText(Utils.formatWeixin(wxnick));
		}
		// 0 shows bind, 1 shows attention, 3 shows bound; any other value leaves the button text
		// unchanged.
		switch (wx) {
		case 0:
			wx_button.setText(R.string.cash_info_bind);
			break;
		case 3:
			wx_button.setText(R.string.cash_info_binded);
			break;
		case 1:
			wx_button.setText(R.string.cash_info_attention);
			break;
		}
	}

	@Override
	protected void setListeners() {
		mVAddCashPwd.setOnClickListener(this);
		mVAlipay.setOnClickListener(this);
		wx_button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_add_cash_pwd:
			// BIND_PHONE is written by BindPhoneActivity; without it the dialog offers to open
			// that screen instead of the password screens.
			String bind_phone = Prefs.with(context).getString("BIND_PHONE", "");
			if (TextUtils.isEmpty(bind_phone)) {
				new MaterialDialog.Builder(context)
						.title("提示")
						.theme(Theme.LIGHT)
						.content("绑定手机号才可以添加提现密码")
						.negativeText("取消")
						.positiveText("确定")
						.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(MaterialDialog dialog) {
								startActivity(new Intent(context,
										BindPhoneActivity.class));
							}
						}).show();
				return;
			}
			// The label set by fillData or AddCashPwdEvent decides the target: the add label opens
			// AddCashPwdActivity, and anything else opens ChangeCashPwdActivity.
			if (getString(R.string.cash_info_add).equals(
					mVAddCashPwd.getText().toString()))
				startActivity(new Intent(this, AddCashPwdActivity.class));
			else
				startActivity(new Intent(this, ChangeCashPwdActivity.class));
			break;
		case R.id.v_alipay:
			if (TextUtils.isEmpty(alipay_account.getText())) {
				startActivity(new Intent(this, AddAlipayActivity.class));
			} else {
				startActivity(new Intent(this, ChangeAlipayActivity.class));
			}
			break;
		case R.id.wx_button:
			startActivity(new Intent(this, BindWechatActivity.class));
			break;
		}
	}

	/**
	 * Being registered sticky means this also receives an event posted before the screen started.
	 */
	public void onEvent(AddAlipayEvent event) {
		mVAlipay.setText(R.string.cash_info_change);
		alipay_account.setText(event.message);
	}

	public void onEvent(AddCashPwdEvent event) {
		mVAddCashPwd
				.setText(TextUtils.isEmpty(event.message) ? R.string.cash_info_add
						: R.string.cash_info_change);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showProgress();
		// Runs on each resume, so returning from any child screen refreshes the data.
		Oola.with(this).post(M.wdInfo, new OolaResultListner() {

			@Override
			public void onCompleted(JsonObject result, int status) {
				dismissProgress();
				if (status == 1) {
					JsonObject body = result.get("body").getAsJsonObject();
					fillData(body);
					Prefs.with(context).save(
							CashInfoActivity.class.getName(), body);
				} else {
					Tips.with(CashInfoActivity.this).text("请求失败，请稍后再试")
							.show();
				}
			}

			@Override
			public void onError(@Nullable Exception e) {
				dismissProgress();
				Tips.with(CashInfoActivity.this).text(R.string.net_error)
						.show();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop, so events arrive only while the screen
		// is visible, plus sticky ones on each start.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
}
