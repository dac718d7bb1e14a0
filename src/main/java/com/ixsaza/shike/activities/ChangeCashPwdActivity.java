/*
 * Lets the user change or delete the withdrawal password, or go to code-based recovery. Changing
 * requires the old password, a new one entered twice identically and six characters long, then
 * posts M.wdPwdUp; on success it posts a sticky AddCashPwdEvent with the new password. Deleting
 * requires only the old six-character password and posts M.wdPwdDel. The screen subscribes to
 * EventBus only between onStart and onStop. An AddCashPwdEvent with an empty message closes it,
 * whether it comes from its own delete path or from FindPwdActivity.
 */
package com.ixsaza.shike.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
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

import de.greenrobot.event.EventBus;

/**
 * 修改提现密码
 */
public class ChangeCashPwdActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Entry to password recovery; its clicks go to this activity's own onClick, while the two
     * buttons use anonymous listeners.
     */
    private View mVFindPwd;
    EditText pwd1;
    EditText pwd2;
    EditText pwd_old;
    Button button;
    Button delete_pwd;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_cash_pwd;
    }

    @Override
    protected void findViews() {
        mVFindPwd = findViewById(R.id.v_find_pwd);
        pwd1 = (EditText) findViewById(R.id.pwd1);
        pwd2 = (EditText) findViewById(R.id.pwd2);
        pwd_old = (EditText) findViewById(R.id.pwd_old);
        button = (Button) findViewById(R.id.button);
        delete_pwd = (Button) findViewById(R.id.delete_pwd);
    }

    @Override
    public void onStart() {
        super.onStart();
        // registerSticky also delivers the most recent sticky AddCashPwdEvent at once. A deletion
        // posted by FindPwdActivity while this screen sat stopped beneath it is therefore seen
        // when the user comes back, and it closes this screen.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        // Unregistering here mirrors onStart; events posted while stopped arrive only through the
        // sticky replay on the next start.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * A non-empty message, the new password sent after a change, is ignored; only an empty one
     * means the password no longer exists.
     */
    public void onEvent(AddCashPwdEvent event) {
        if(TextUtils.isEmpty(event.message))
            finish();
    }

    @Override
    protected void init() {
        setTitle(R.string.change_cash_pwd_title);

    }

    @Override
    protected void setListeners() {
        mVFindPwd.setOnClickListener(this);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(pwd_old.getText())) {
                    Tips.with(context).text("请输入原始密码").show();
                } else if (TextUtils.isEmpty(pwd1.getText())) {
                    Tips.with(context).text("请输入密码").show();
                } else if (TextUtils.isEmpty(pwd2.getText())) {
                    Tips.with(context).text("请确认密码").show();
                } else if (!pwd1.getText().toString().equals(pwd2.getText().toString())) {
                    Tips.with(context).text("两次密码输入不一样").show();
                } else if (pwd1.getText().length() != 6) {
                    Tips.with(context).text("请输入6位数的数字密码").show();
                } else {
                    Oola.with(context).post(M.wdPwdUp,
                            JsonStr.on()
                                    .add("old", pwd_old.getText())
                                    .add("new", pwd1.getText())
                                    .str(), new OolaResultListner() {
                        @Override
                        public void onCompleted(JsonObject result, int code) {
                            if (code == OolaCode.OK) {
                                // The event carries the new password text, which onEvent above
                                // ignores because it is non-empty; other subscribers learn that a
                                // password now exists.
                                EventBus.getDefault().postSticky(new AddCashPwdEvent(pwd1.getText().toString()));
                                new MaterialDialog.Builder(context)
                                        .title("提示").positiveText("确定").theme(Theme.LIGHT).content("修改提现密码成功")
                                        .dismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                finish();
                                            }
                                        })
                                        .show();
                            } else {
                                Tips.with(context).text(result.get("msg").getAsString()).show();
                            }
                        }

                        @Override
                        public void onError(@Nullable Exception e) {
                            Tips.with(context).text("网络错误请重试!").show();
                        }
                    });

                }
            }
        });

        delete_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(pwd_old.getText())) {
                    Tips.with(context).text("请输入原始密码").show();
                } else if (pwd_old.getText().length() != 6) {
                    Tips.with(context).text("请输入6位数的数字密码").show();
                } else {
                    Oola.with(context).post(M.wdPwdDel,
                            JsonStr.on()
                                    .add("old", pwd_old.getText())
                                    .str(), new OolaResultListner() {
                        @Override
                        public void onCompleted(JsonObject result, int code) {
                            if (code == OolaCode.OK) {
                                // Unlike the change dialog, no positive button text is set.
                                new MaterialDialog.Builder(context)
                                        .title("提示").theme(Theme.LIGHT).content("删除提现密码成功")
                                        .dismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                // An empty message is what onEvent treats as
                                                // deletion; posted once the notice is read, as
                                                // this screen's own handler closes it too.
                                                EventBus.getDefault().postSticky(new AddCashPwdEvent(""));
                                                finish();
                                            }
                                        })
                                        .show();
                            } else {
                                Tips.with(context).text(result.get("msg").getAsString()).show();
                            }
                        }

                        @Override
                        public void onError(@Nullable Exception e) {
                            Tips.with(context).text("网络错误请重试!").show();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // This shared handler acts only on v_find_pwd; other views using it would do nothing.
        if (v.getId()==R.id.v_find_pwd){
            //用户没有绑定手机，则提示
            String bind_phone = Prefs.with(context).getString("BIND_PHONE","");
            if (TextUtils.isEmpty(bind_phone)) {
                Tips.with(context).text("请绑定手机号码").show();
                return;
            } else {
                startActivity(new Intent(this, FindPwdActivity.class));
            }
        }
    }
}
