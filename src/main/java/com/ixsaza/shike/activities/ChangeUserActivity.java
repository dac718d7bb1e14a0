/*
 * Switches to another account by phone number and verification code. Pressing get_code posts
 * M.pVoice with tp 2 and keeps the returned fid. Pressing bind posts M.pLogin with phone, code and
 * that fid, so a code must be requested first, or the empty fid is sent. On success it saves
 * BIND_PHONE and UserProfile, posts the new profile as a sticky event and, once the user confirms,
 * relaunches the app from its start screen. Text watchers keep get_code enabled only for an
 * 11-character phone and bind only when the code also has 4 characters.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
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
import com.ixsaza.shike.api.OolaCode;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.utils.Prefs;
import com.ixsaza.shike.utils.RegUtil;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.views.CodeButton;

import de.greenrobot.event.EventBus;

/**
 * 切换用户
 */
public class ChangeUserActivity extends BaseActivity {
    private EditText phone;
    private EditText code;
    private TextView bind;
    private CodeButton get_code;
    /**
     * Empty until a code request succeeds; each success overwrites it with the server's latest
     * fid.
     */
    private String fid = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_user;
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
        setTitle(R.string.change_user_title);
        // The key and formatter configure the countdown; the phone watcher below relies on the
        // running countdown text containing 秒.
        get_code.init("ChangeUser", R.string.formatter_leave_seconds);
        // Both buttons start disabled and are enabled only by the watchers once the lengths fit.
        bind.setEnabled(false);
        get_code.setEnabled(false);
        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // While the countdown runs, phone edits leave both buttons alone, so typing can't
                // re-enable get_code mid-countdown; meanwhile bind follows only the code watcher.
                if (!get_code.getText().toString().contains("秒")) {
                    get_code.setEnabled(phone.length() == 11);
                    // Enabled only when both lengths fit: code 4 and phone 11, for example
                    // "13800001111" with "1234"; any other length disables it.
                    bind.setEnabled(!(code.length() != 4 || phone.length() != 11));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This runs even during the countdown, so bind can still become enabled then,
                // using the phone length as it stands.
                bind.setEnabled(!(code.length() != 4 || phone.length() != 11));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void changeUser() {
        if (TextUtils.isEmpty(phone.getText())) {
            Tips.with(context).text("请输入手机号码").show();
        } else if (!RegUtil.isMobileNO(phone.getText())) {
            Tips.with(context).text("请输入正确的手机号码").show();
        } else if (TextUtils.isEmpty(code.getText())) {
            Tips.with(context).text("请输入验证码").show();
        } else {
            // showProgress is paired with dismissProgress on both the completed and the error
            // path.
            showProgress();
            Oola.with(context).post(M.pLogin,
                    JsonStr.on()
                            .add("p", phone.getText())
                            .add("c", code.getText())
                            .add("fid", fid)
                            .str(), new OolaResultListner() {
                @Override
                public void onCompleted(JsonObject result, int code) {
                    dismissProgress();
                    if (code == OolaCode.OK) {
                        //成功
                        //添加手机号
                        Prefs.with(context).save("BIND_PHONE", phone.getText().toString());
                        //保存用户的信息
                        JsonObject body = result.get("body").getAsJsonObject();
                        // The body object is stored as the profile and then posted unchanged as a
                        // sticky event, so subscribers to JsonObject get it even if they register
                        // later.
                        Prefs.with(context).save("UserProfile", body);
                        //用户信息改变,更新用户信息
                        EventBus.getDefault().postSticky(body);

                        // With cancelable false, only the positive button closes the dialog, so
                        // every success ends in the relaunch.
                        new MaterialDialog.Builder(context)
                                .title("提示").theme(Theme.LIGHT).content("切换用户成功").cancelable(false).positiveText("确定")
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        super.onPositive(dialog);
                                        //跳转到启动页
                                        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        context.startActivity(intent);
                                    }
                                })
                                .show();
                    } else {
                        Tips.with(context).text(result.get("msg").getAsString()).show();
                    }
                }

                @Override
                public void onError(@Nullable Exception e) {
                    dismissProgress();
                    Tips.with(context).text("网络错误请重试!").show();
                }
            });
        }
    }

    @Override
    protected void setListeners() {
        findViewById(R.id.bind_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, BindPhoneActivity.class));
            }
        });

        bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeUser();
            }
        });

        get_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(phone.getText())) {
                    Tips.with(context).text("请输入手机号码").show();
                } else if (!RegUtil.isMobileNO(phone.getText())) {
                    Tips.with(context).text("请输入正确的手机号码").show();
                } else {
                    showProgress();
                    // tp is 2 here and 3 in FindPwdActivity; the fid in the response must be sent
                    // back with the following pLogin.
                    Oola.with(context).post(M.pVoice,
                            JsonStr.on()
                                    .add("p", phone.getText())
                                    .add("tp", 2)
                                    .str(), new OolaResultListner() {
                        @Override
                        public void onCompleted(JsonObject result, int code) {
                            dismissProgress();
                            if (code == OolaCode.OK) {
                                //成功
                                JsonObject body = result.get("body").getAsJsonObject();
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
            }
        });
    }
}
