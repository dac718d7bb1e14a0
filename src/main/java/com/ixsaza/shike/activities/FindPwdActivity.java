/*
 * Deletes the withdrawal password by a code sent to the bound phone, with no need for the old
 * password. The stored BIND_PHONE is shown formatted in the phone field, while requests use the
 * raw stored value. get_code posts M.pVoice with tp 3 and keeps the returned fid; the confirm
 * button, enabled only for a 4-character code, posts M.wdPwdPcode with the code and that fid. On
 * success a sticky AddCashPwdEvent with an empty message is posted before finishing, which
 * ChangeCashPwdActivity treats as deletion.
 */
package com.ixsaza.shike.activities;

import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixsaza.shike.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaCode;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.AddCashPwdEvent;
import com.ixsaza.shike.utils.Prefs;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.utils.Utils;
import com.ixsaza.shike.views.CodeButton;

import de.greenrobot.event.EventBus;

/**
 * 忘记密码
 */
public class FindPwdActivity extends BaseActivity {

    private EditText code;
    private TextView button;
    private CodeButton get_code;
    /**
     * Stays empty until get_code succeeds, so confirming before requesting a code sends an empty
     * fid.
     */
    private String fid = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_find_pwd;
    }

    @Override
    protected void findViews() {
        code = (EditText) findViewById(R.id.code);
        button = (TextView) findViewById(R.id.button);
        get_code = (CodeButton) findViewById(R.id.get_code);
        EditText et_phone = (EditText) findViewById(R.id.phone);
        // Read raw here; Utils.formatPhone changes only what is displayed, not what is sent.
        String phone = Prefs.with(context).getString("BIND_PHONE", "");
        et_phone.setText(Utils.formatPhone(phone));
    }

    @Override
    protected void init() {
        setTitle(R.string.find_pwd_title);
        get_code.init("FindPwd", R.string.formatter_leave_seconds);
        button.setEnabled(false);
        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Exactly 4 characters enables the button; any other length disables it.
                button.setEnabled(code.length() == 4);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void setListeners() {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(code.getText())) {
                    Tips.with(context).text("请输入验证码").show();
                } else {
                    showProgress();
                    Oola.with(context).post(M.wdPwdPcode,
                            JsonStr.on()
                                    .add("code", code.getText())
                                    .add("fid", fid)
                                    .str(), new OolaResultListner() {
                        @Override
                        public void onCompleted(JsonObject result, int code) {
                            dismissProgress();
                            if (code == OolaCode.OK) {
                                // Sticky, so ChangeCashPwdActivity, stopped beneath this screen,
                                // receives it on restart through registerSticky and closes as
                                // well.
                                EventBus.getDefault().postSticky(new AddCashPwdEvent(""));
                                Tips.with(context).text("提现密码已经删除").show();
                                // Finishes right after showing the tip.
                                finish();
                            } else {
                                Tips.with(context).text(result.get("msg").getAsString()).show();
                            }
                        }

                        @Override
                        public void onError(@Nullable Exception e) {
                            Tips.with(context).text("网络错误请重试!").show();
                            dismissProgress();
                        }
                    });
                }
            }
        });


        get_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                // The phone comes from Prefs, not the field; an empty BIND_PHONE sends an empty
                // "p", though ChangeCashPwdActivity opens this screen only when one is stored.
                Oola.with(context).post(M.pVoice,
                        JsonStr.on()
                                .add("p", Prefs.with(context).getString("BIND_PHONE", ""))
                                .add("tp", 3)
                                .str(), new OolaResultListner() {
                    @Override
                    public void onCompleted(JsonObject result, int code) {
                        dismissProgress();
                        if (code == OolaCode.OK) {
                            //成功
                            JsonObject body = result.get("body").getAsJsonObject();
                            // Overwrites any fid from an earlier request, so only the latest
                            // code's fid is sent on confirm.
                            fid = body.get("fid").getAsString();
                            //获取验证码成功
                            get_code.start();
                        } else {
                            Tips.with(context).text(result.get("msg").getAsString()).show();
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
