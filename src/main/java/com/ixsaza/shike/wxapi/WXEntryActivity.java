/*
 * Receives results from the WeChat SDK. Both the launch intent and any later intent go to the
 * shared API, which calls back onReq or onResp. A successful authorization sends its code to the
 * wxBind endpoint and saves the returned nickname, plus a wxStatus of 3 when gzh is 1. Share
 * results and errors show a tip, and most paths close the activity.
 */
package com.ixsaza.shike.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.ixsaza.shike.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaCode;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.utils.Prefs;
import com.ixsaza.shike.utils.ShareUtil;
import com.ixsaza.shike.utils.Tips;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK parses the intent and dispatches to onReq or onResp on this activity.
        ShareUtil.getWxApi().handleIntent(getIntent(), this);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates getIntent() so it matches the intent just handled.
        setIntent(intent);
        ShareUtil.getWxApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests from WeChat are not processed; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        int tp = baseResp.getType();
        int ret = baseResp.errCode;
        // Branches on the error code first and on the response type second. An OK response of any
        // other type breaks without finishing.
        switch (ret) {
            case BaseResp.ErrCode.ERR_OK:
                if (tp == ConstantsAPI.COMMAND_SENDAUTH) {
                    // finish() is deferred until the server call returns.
                    uploadCode(((SendAuth.Resp) baseResp).code);
                } else if (tp == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                    // ret is ERR_OK here but is still passed as a format argument.
                    Tips.with(this).text(getString(R.string.share_success, ret)).show();
                    finish();
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                finish();
                break;
            default:
                if (tp == ConstantsAPI.COMMAND_SENDAUTH) {
                    // The SDK error code is formatted into the message, for example the code from
                    // a denied authorization.
                    Tips.with(this).text(getString(R.string.wx_auth_error, ret)).show();
                } else if (tp == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                    Tips.with(this).text(getString(R.string.share_error, ret)).show();
                }
                finish();
        }
    }

    private void uploadCode(String code) {
        // A missing code ends the flow with the generic failure tip.
        if (code == null) {
            Tips.with(this).text(R.string.wx_auth_fail).show();
            finish();
        } else {
            // Sends the body {"code": code} and handles the reply asynchronously.
            Oola.with(this).post(M.wxBind, JsonStr.on().add("code", code).str(), new OolaResultListner() {
                @Override
                public void onCompleted(JsonObject result, int state) {
                    if (state == OolaCode.OK) {

                        // Expects a body object holding wxnick and gzh.
                        JsonObject body = result.getAsJsonObject("body");

                        String wxNick = body.get("wxnick").getAsString();
                        int gzh = body.get("gzh").getAsInt();

                        Prefs.with(WXEntryActivity.this).save("wxnick", wxNick);

                        // Any gzh other than 1 leaves the stored wxStatus unchanged.
                        if (gzh == 1) {
                            Prefs.with(WXEntryActivity.this).save("wxStatus", 3);
                        }

                        Tips.with(WXEntryActivity.this).text(R.string.wx_auth_ok).show();
                    } else {
                        // On a non-OK state, the server's msg text is shown as is.
                        Tips.with(WXEntryActivity.this).text(result.get("msg").getAsString()).show();
                    }
                    finish();
                }

                @Override
                public void onError(@Nullable Exception ex) {
                    // Transport or parsing errors show the same failure tip as a missing code.
                    Tips.with(WXEntryActivity.this).text(R.string.wx_auth_fail).show();
                    finish();
                }
            });
        }
    }
}
