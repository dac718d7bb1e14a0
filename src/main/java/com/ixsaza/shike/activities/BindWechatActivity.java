/*
 * Drives WeChat binding: tapping the bind text starts WeChat authorisation through ShareUtil when
 * WeChat is installed, and onResume repaints the screen from the wxnick and wxStatus values kept
 * in Prefs. Long-pressing the copy text puts it on the clipboard and opens WeChat if it is
 * installed.
 */
package com.ixsaza.shike.activities;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ixsaza.shike.R;
import com.ixsaza.shike.utils.Prefs;
import com.ixsaza.shike.utils.ShareUtil;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.utils.Utils;

public class BindWechatActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView mTvBind;
	private View v_bind_complete;
	private View v_attention_complete;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_bind_wechat;
	}

	@Override
	protected void findViews() {
		mTvBind = (TextView) findViewById(R.id.tv_bind);
		v_bind_complete = findViewById(R.id.v_bind_complete);
		v_attention_complete = findViewById(R.id.v_attention_complete);
	}

	@Override
	protected void init() {
		setTitle(R.string.bind_wechat_title);
	}

	@Override
	protected void setListeners() {
		mTvBind.setOnClickListener(this);
		findViewById(R.id.complete).setOnClickListener(this);
		findViewById(R.id.copy_text).setOnLongClickListener(
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Utils.copy(context, ((TextView) v).getText()
								.toString());
						Tips.with(context).text("已经复制到剪切板").show();
						if (ShareUtil.getWxApi().isWXAppInstalled()) {
							ShareUtil.getWxApi().openWXApp();
						}
						// Returning false reports the long press as not consumed.
						return false;
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_bind:
			if (ShareUtil.getWxApi().isWXAppInstalled()) {
				// The progress shown here is dismissed in onResume, which runs when the user
				// returns from the authorisation flow.
				showProgress();
				ShareUtil.authWx();
			} else {
				Tips.with(context).text(R.string.not_install_weixin).show();
			}
			break;
		case R.id.complete:
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		dismissProgress();
		String wxnick = Prefs.with(this).getString("wxnick", null);
		if (!TextUtils.isEmpty(wxnick)) {
			mTvBind.setText(Utils.formatWeixin(wxnick));
			v_bind_complete.setVisibility(View.VISIBLE);
			// Once a nickname is stored, the drawables are cleared and the view is disabled, so
			// binding cannot be started again.
			mTvBind.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mTvBind.setEnabled(false);
		} else {
			v_bind_complete.setVisibility(View.GONE);
		}
		int status = Prefs.with(this).getInt("wxStatus", 0);
		// Only status 3 shows the attention-complete mark; CashInfoActivity also labels status 3
		// as bound.
		v_attention_complete.setVisibility(status == 3 ? View.VISIBLE
				: View.GONE);
	}
}
