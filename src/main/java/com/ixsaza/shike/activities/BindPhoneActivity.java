/*
 * Lets the user bind a phone number with a texted code: the get-code button requests a code for
 * the typed phone and keeps the returned fid, and the bind button submits the phone, the code and
 * that fid. Two TextWatchers gate the buttons so they are enabled only when the phone has 11
 * characters and, for bind, the code has 4. On a successful bind the phone is saved under
 * BIND_PHONE in Prefs, and the screen closes once the success dialog goes away.
 */
package com.ixsaza.shike.activities;

import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonObject;
import com.ixsaza.shike.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.utils.Prefs;
import com.ixsaza.shike.utils.RegUtil;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.views.CodeButton;

public class BindPhoneActivity extends BaseActivity {

	private EditText phone;
	private EditText code;
	private TextView bind;
	private CodeButton get_code;
	/**
	 * Filled from body.fid of a successful code request and sent back with the bind request; it
	 * stays "" until such a reply arrives.
	 */
	private String fid = "";

	@Override
	protected int getLayoutId() {
		return R.layout.activity_bind_phone;
	}

	@Override
	protected void findViews() {
		phone = (EditText) findViewById(R.id.phone);
		code = (EditText) findViewById(R.id.code);
		bind = (TextView) findViewById(R.id.bind);
		get_code = (CodeButton) findViewById(R.id.get_code);
	}

	@Override
	protected void init() {
		setTitle(R.string.bind_phone_title);
		get_code.init("BindPhone", R.string.formatter_leave_seconds);
		// Both buttons start disabled; only the watchers below enable them again.
		bind.setEnabled(false);
		get_code.setEnabled(false);
		phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// While the countdown is running the button text contains "秒"
				if (!get_code.getText().toString().contains("秒")) {
					get_code.setEnabled(phone.length() == 11);
					bind.setEnabled(code.length() == 4 && phone.length() == 11);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		code.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// This watcher only touches bind, so it needs no countdown check.
				bind.setEnabled(code.length() == 4 && phone.length() == 11);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	protected void setListeners() {
		bind.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order (empty phone, invalid phone, empty code), and the first
				// failure shows a tip and returns before any request; the code length is enforced
				// only by the watcher's gating.
				if (TextUtils.isEmpty(phone.getText())) {
					Tips.with(context).text("请输入手机号码").show();
					return;
				} else if (!RegUtil.isMobileNO(phone.getText())) {
					Tips.with(context).text("请输入正确的手机号码").show();
					return;
				} else if (TextUtils.isEmpty(code.getText())) {
					Tips.with(context).text("请输入验证码").show();
					return;
				}
				// Progress is shown before the request and dismissed in both onCompleted and
				// onError.
				showProgress();
				Oola.with(context).post(
						M.pBind,
						JsonStr.on().add("p", phone.getText())
								.add("c", code.getText()).add("fid", fid).str(),
						new OolaResultListner() {

							@Override
							public void onCompleted(JsonObject result,
									int status) {
								dismissProgress();
								// A status of 1 counts as success; any other status shows the
								// reply's msg string.
								if (status == 1) {
									// CashInfoActivity reads BIND_PHONE to decide whether a cash
									// password may be added.
									Prefs.with(context).save(
											"BIND_PHONE",
											phone.getText().toString());
									new MaterialDialog.Builder(context)
											.title("提示")
											.theme(Theme.LIGHT)
											.content("绑定成功")
											.positiveText("确定")
											.dismissListener(
													new DialogInterface.OnDismissListener() {

														@Override
														public void onDismiss(
																DialogInterface dialog) {
															// Finishing on dismiss closes the screen however the
															// dialog is closed, not only on the positive button.
															finish();
														}
													}).show();
								} else {
									Tips.with(context)
											.text(result.get("msg")
													.getAsString()).show();
								}
							}

							@Override
							public void onError(@Nullable Exception e) {
								Tips.with(context).text("网络错误请重试!").show();
								dismissProgress();
							}
						});
			}
		});
		get_code.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(phone.getText())) {
					Tips.with(context).text("请输入手机号码").show();
					return;
				} else if (!RegUtil.isMobileNO(phone.getText())) {
					Tips.with(context).text("请输入正确的手机号码").show();
					return;
				}
				showProgress();
				// Asks for a code for phone p with tp set to 1; unlike bind, this needs no code or
				// fid.
				Oola.with(context).post(
						M.pVoice,
						JsonStr.on().add("p", phone.getText()).add("tp", 1)
								.str(), new OolaResultListner() {

							@Override
							public void onCompleted(JsonObject result,
									int status) {
								dismissProgress();
								if (status == 1) {
									// The countdown starts only after a successful reply, so after
									// a failure get_code stays enabled for a retry.
									fid = result.get("body").getAsJsonObject()
											.get("fid").getAsString();
									get_code.start();
								} else {
									Tips.with(context)
											.text(result.get("msg")
													.getAsString()).show();
								}
							}

							@Override
							public void onError(@Nullable Exception e) {
								Tips.with(context).text("网络错误请重试!").show();
								dismissProgress();
							}
						});
			}
		});
	}
}
