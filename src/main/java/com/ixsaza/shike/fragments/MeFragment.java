/*
 * Shows the signed-in user's account screen: profile, balances, phone and wx binding state, and a
 * set of rows that open other activities. Profile data arrives as a JsonObject handled by
 * onEvent(JsonObject), fed three ways: the cached "UserProfile" replayed in init, a fresh M.me
 * response in loadData (run on resume, on pull-to-refresh and on UpdateMeEvent), and JsonObject
 * events from EventBus, sticky ones included, while the fragment is between onStart and onStop.
 * Every click goes through one onClick switch on view id. The cash row first fetches the withdraw
 * info and only opens the apply screen when a phone, an account and enough balance are present.
 */
package com.ixsaza.shike.fragments;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ixsaza.shike.R;
import com.ixsaza.shike.activities.ApplyCashActivity;
import com.ixsaza.shike.activities.BindPhoneActivity;
import com.ixsaza.shike.activities.BindWechatActivity;
import com.ixsaza.shike.activities.CashInfoActivity;
import com.ixsaza.shike.activities.CashRecordActivity;
import com.ixsaza.shike.activities.ChangeUserActivity;
import com.ixsaza.shike.activities.IncomeActivity;
import com.ixsaza.shike.activities.MsgActivity;
import com.ixsaza.shike.activities.MyTaskActivity;
import com.ixsaza.shike.activities.PointCenterActivity;
import com.ixsaza.shike.activities.ProfileActivity;
import com.ixsaza.shike.activities.RaffleTimesRecordActivity;
import com.ixsaza.shike.activities.RelationActivity;
import com.ixsaza.shike.activities.WebViewActivity;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaCode;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.DoLotEvent;
import com.ixsaza.shike.event.DoTaskEvent;
import com.ixsaza.shike.event.MessageCountTipsEvent;
import com.ixsaza.shike.event.UpdateMeEvent;
import com.ixsaza.shike.utils.FadeInOnce;
import com.ixsaza.shike.utils.Prefs;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.utils.Utils;

import de.greenrobot.event.EventBus;

public class MeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Clickable rows, each given this fragment as listener in setListeners and told apart by id in
     * onClick.
     */
    private View mVProfile, mVChangeUser, mVFans, mVAttention, mVIncome, mVBindPhone, mVBindWechat, mVCash,
            mVAbout, mVCashRecord, mVMyTask, mVPointCenter, mVCashInfo, mVMsg, mVRaffleTimesRecord;

    /**
     * Filled by onEvent(JsonObject); pt_m's text is also read back in onClick as the balance for
     * the withdraw check.
     */
    private TextView mesunum, wx, phone, tv_name, tv_id, fans_count, follow_count, pt_lot, pt_m, pt_m_all, wdinfo;
    private ImageView avatar;
    /**
     * Visible only while no phone is bound; the bind-phone row checks it with isShown to decide
     * whether to open the bind screen.
     */
    private View phone_go;
    private SwipeRefreshLayout mSrl;

    /**
     * Built in init before the cached profile is replayed, because onEvent passes it to the image
     * loader for the avatar.
     */
    private DisplayImageOptions mAvatarOptions;

    @Override
    public void onStart()
    {
        super.onStart();
        // registerSticky hands over the latest sticky event of each subscribed type at once, so a
        // profile, count or UpdateMeEvent posted while the fragment was stopped is applied on
        // start.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop()
    {
        // Pairs with onStart; while stopped this fragment receives no events and sticky ones wait
        // for the next registerSticky.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Applies a profile object to the views; only keys present in the object touch their view,
     * except phone, which falls back to the bind notice when missing or empty. Called directly by
     * init and loadData and by EventBus for JsonObject events. Any exception while reading a field
     * skips the remaining updates but still reaches the sticky removal at the end.
     */
    public void onEvent(JsonObject data)
    {
        try
        {
            if (data.has("icon"))
                ImageLoader.getInstance().displayImage(data.get("icon").getAsString(), avatar, mAvatarOptions, FadeInOnce.getInstance());
            if (data.has("nick"))
                tv_name.setText(data.get("nick").getAsString());
            if (data.has("pt_lot"))
                pt_lot.setText(getString(R.string.formatter_times, data.get("pt_lot").getAsString()));
            if (data.has("pt_m"))
                pt_m.setText(getString(R.string.formatter_money, data.get("pt_m").getAsString()));
            if (data.has("mid"))
                tv_id.setText(data.get("mid").getAsString());
            if (data.has("gnum"))
                follow_count.setText(data.get("gnum").getAsString());
            if (data.has("fnum"))
                fans_count.setText(data.get("fnum").getAsString());
            if (data.has("pt_m_all"))
                pt_m_all.setText(getString(R.string.formatter_money, data.get("pt_m_all").getAsString()));
            if (data.has("wdinfo"))
                wdinfo.setText(data.get("wdinfo").getAsString());
            // Example: phone "" shows the bind notice and makes phone_go visible; a non-empty
            // phone is shown formatted, hides phone_go and is saved raw under BIND_PHONE.
            if (data.has("phone") && !TextUtils.isEmpty(data.get("phone").getAsString()))
            {
                phone.setText(Utils.formatPhone(data.get("phone").getAsString()));
                phone_go.setVisibility(View.GONE);
                Prefs.with(getActivity()).save("BIND_PHONE", data.get("phone").getAsString());
            }
            else
            {
                phone.setText(R.string.me_phone_bind_notice);
                phone_go.setVisibility(View.VISIBLE);
            }
            if (data.has("mesunum"))
            {
                int num = data.get("mesunum").getAsInt();
                // The count is reposted as a sticky event so the MessageCountTipsEvent handler
                // below updates the badge, and a later registration still gets it.
                EventBus.getDefault().postSticky(new MessageCountTipsEvent(num));
            }
            if (data.has("wxnick"))
            {
                // Saved before the wx key is handled because showWxStatus reads the nick back from
                // Prefs for status 3.
                Prefs.with(this).save("wxnick", data.get("wxnick").getAsString());
            }

            if (data.has("wx"))
            {
                int status = data.get("wx").getAsInt();
                Prefs.with(this).save("wxStatus", status);
                showWxStatus(status);
            }

            // Runs last, so the shown id always comes from the stored "mid" and replaces the mid
            // set from the data above.
            tv_id.setText(Prefs.with(getActivity()).getString("mid", ""));
        }
        catch (Exception e)
        {
        }

        // Without this, every later onStart would reapply the same sticky profile over newer data.
        EventBus.getDefault().removeStickyEvent(data);
    }

    /**
     * Badge shows the count and is hidden when the count is 0 or below.
     */
    public void onEvent(MessageCountTipsEvent event)
    {
        mesunum.setText("" + event.count);
        mesunum.setVisibility(event.count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Reloads from the server; removing the sticky copy keeps the reload from repeating on each
     * onStart.
     */
    public void onEvent(UpdateMeEvent event)
    {
        loadData();
        EventBus.getDefault().removeStickyEvent(event);
        Log.v("view", " me onEvent ");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        //refresh me data
        loadData();
        Log.v("view", " me onResume ");
    }

    /**
     * Maps the server's wx code to the label: 0 shows the bind notice, 1 the attention text, 3 the
     * saved nick formatted or a generic bound text when no nick is stored; any other code leaves
     * the label as it was.
     */
    private void showWxStatus(int status)
    {
        switch (status)
        {
            case 0:
                wx.setText(R.string.me_wx_bind_notice);
                break;
            case 1:
                wx.setText(R.string.cash_info_attention);
                break;
            case 3:
                String nick = Prefs.with(this).getString("wxnick", null);
                if (!TextUtils.isEmpty(nick))
                {
                    wx.setText(Utils.formatWeixin(nick));
                }
                else
                {
                    wx.setText(R.string.cash_info_binded);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_me;
    }

    @Override
    protected void findViews(View rootView)
    {
        mVProfile = rootView.findViewById(R.id.v_profile);
        mVBindPhone = rootView.findViewById(R.id.v_bind_phone);
        mVBindWechat = rootView.findViewById(R.id.v_bind_wechat);
        mVCash = rootView.findViewById(R.id.v_cash);
        mVAbout = rootView.findViewById(R.id.v_about);
        mVChangeUser = rootView.findViewById(R.id.v_change_user);
        mVFans = rootView.findViewById(R.id.v_fans);
        mVAttention = rootView.findViewById(R.id.v_attention);
        mVIncome = rootView.findViewById(R.id.v_income);
        mVCashRecord = rootView.findViewById(R.id.v_cash_record);
        mVMyTask = rootView.findViewById(R.id.v_my_task);
        mVPointCenter = rootView.findViewById(R.id.v_point_center);
        mVCashInfo = rootView.findViewById(R.id.v_cash_info);
        mVMsg = rootView.findViewById(R.id.v_msg);
        mVRaffleTimesRecord = rootView.findViewById(R.id.v_raffle_times_record);

        phone_go = rootView.findViewById(R.id.phone_go);
        tv_name = (TextView) rootView.findViewById(R.id.tv_name);
        tv_id = (TextView) rootView.findViewById(R.id.tv_id);
        pt_lot = (TextView) rootView.findViewById(R.id.pt_lot);
        pt_m = (TextView) rootView.findViewById(R.id.pt_m);
        fans_count = (TextView) rootView.findViewById(R.id.fans_count);
        follow_count = (TextView) rootView.findViewById(R.id.follow_count);
        avatar = (ImageView) rootView.findViewById(R.id.civ_avatar);
        pt_m_all = (TextView) rootView.findViewById(R.id.pt_m_all);
        wdinfo = (TextView) rootView.findViewById(R.id.wdinfo);
        phone = (TextView) rootView.findViewById(R.id.phone);
        mesunum = (TextView) rootView.findViewById(R.id.mesunum);
        wx = (TextView) rootView.findViewById(R.id.wx);

        mSrl = (SwipeRefreshLayout) rootView.findViewById(R.id.srl);

        // This button is not in setListeners; its listener is attached here instead.
        rootView.findViewById(R.id.htDoLot).setOnClickListener(this);

        // The wx row and its divider show only when the "wx" flag from getFFKey is true, and the
        // change-user row only when the "pc" flag is; both default to hidden.
        rootView.findViewById(R.id.v_bind_wechat).setVisibility(Prefs.with(getActivity()).getFFKey("wx", false) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.wx_line).setVisibility(Prefs.with(getActivity()).getFFKey("wx", false) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.change_user_layout).setVisibility(Prefs.with(getActivity()).getFFKey("pc", false) ? View.VISIBLE : View.GONE);

    }

    /**
     * Pull-to-refresh reuses loadData, whose callbacks stop the spinner through onRefreshEnd.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            loadData();
        }
    };

    @Override
    protected void init()
    {
        setChildBackTextId(R.string.main_tab_me);

        mAvatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_avatar_default)
                .showImageForEmptyUri(R.drawable.ic_avatar_default)
                .showImageOnFail(R.drawable.ic_avatar_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.dp64))).build();
        // Shows the last cached profile at once so the screen is filled before loadData's response
        // arrives.
        onEvent(Prefs.with(getActivity()).getJson("UserProfile"));
    }

    /**
     * Posts M.me; on success it patches the avatar, caches the body as UserProfile and applies it
     * through onEvent, then ends any refresh.
     */
    public void loadData()
    {
        // Result code 1 means success. Any other code, or an error, ends the refresh as failed.
        Oola.with(this).post(M.me, new OolaResultListner()
        {
            @Override
            public void onCompleted(JsonObject data, int code)
            {
                if (code == OolaCode.OK)
                {
                    JsonObject body = data.get("body").getAsJsonObject();
                    if (TextUtils.isEmpty(body.get("icon").getAsString()))
                        body.addProperty("icon", "drawable://" + R.drawable.ic_avatar_default);

                    // Cached before being applied so init's replay and the change-user check read
                    // the newest profile.
                    Prefs.with(getActivity()).save("UserProfile", body);
                    onEvent(body);
                    onRefreshEnd(true);
                }
                else
                {
                    onRefreshEnd(false);
                }
            }

            @Override
            public void onError(@Nullable Exception e)
            {
                onRefreshEnd(false);
            }
        });
    }

    @Override
    protected void setListeners()
    {
        mVProfile.setOnClickListener(this);
        mVBindPhone.setOnClickListener(this);
        mVBindWechat.setOnClickListener(this);
        mVCash.setOnClickListener(this);
        mVAbout.setOnClickListener(this);
        mVChangeUser.setOnClickListener(this);
        mVFans.setOnClickListener(this);
        mVAttention.setOnClickListener(this);
        mVIncome.setOnClickListener(this);
        mVCashRecord.setOnClickListener(this);
        mVMyTask.setOnClickListener(this);
        mVPointCenter.setOnClickListener(this);
        mVCashInfo.setOnClickListener(this);
        mVMsg.setOnClickListener(this);
        mVRaffleTimesRecord.setOnClickListener(this);

        mSrl.setOnRefreshListener(mRefreshListener);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.htDoLot:
            {
                EventBus.getDefault().postSticky(new DoLotEvent());
                break;
            }
            case R.id.v_profile:
            {
                startActivity(new Intent(getActivity(), ProfileActivity.class));
                break;
            }
            case R.id.v_bind_phone:
            {
                // Opens the bind screen only when phone_go is showing, i.e. the last applied
                // profile had no phone.
                if (phone_go.isShown())
                {
                    startActivity(new Intent(getActivity(), BindPhoneActivity.class));
                }
                break;
            }
            case R.id.v_bind_wechat:
            {
                startActivity(new Intent(getActivity(), BindWechatActivity.class));
                break;
            }
            case R.id.v_cash:
            {
                showProgress();
                // Checks run in order: empty "p" prompts to bind a phone, an empty "list" prompts
                // to open CashInfoActivity, a balance under 5 shows a dialog whose positive button
                // posts DoTaskEvent, and only otherwise ApplyCashActivity opens.
                Oola.with(this).post(M.wdShow, new OolaResultListner()
                {
                    @Override
                    public void onCompleted(JsonObject data, int code)
                    {
                        // Dismissed before any branch so the progress closes on failure codes too.
                        dismissProgress();
                        if (code == OolaCode.OK)
                        {
                            JsonObject body = data.get("body").getAsJsonObject();
                            if (TextUtils.isEmpty(body.get("p").getAsString()))
                            {
                                new MaterialDialog.Builder(getActivity()).title("提示")
                                        .theme(Theme.LIGHT)
                                        .content("绑定手机号才可以进行提现")
                                        .negativeText("取消")
                                        .positiveText("确定")
                                        .callback(new MaterialDialog.ButtonCallback()
                                        {
                                            @Override
                                            public void onPositive(MaterialDialog dialog)
                                            {
                                                startActivity(new Intent(getActivity(), BindPhoneActivity.class));
                                            }
                                        })
                                        .show();
                            }
                            else
                            {
                                JsonArray array = body.get("list").getAsJsonArray();
                                if (array.size() == 0)
                                {
                                    new MaterialDialog.Builder(getActivity()).title("提示")
                                            .theme(Theme.LIGHT)
                                            .content("至少绑定一个提现帐号才能提现")
                                            .negativeText("取消")
                                            .positiveText("确定")
                                            .callback(new MaterialDialog.ButtonCallback()
                                            {
                                                @Override
                                                public void onPositive(MaterialDialog dialog)
                                                {
                                                    startActivity(new Intent(getActivity(), CashInfoActivity.class));
                                                }
                                            })
                                            .show();
                                }
                                else
                                {
                                    try
                                    {
                                        // The balance comes from pt_m's displayed text with the 元
                                        // suffix removed; a text of 3.50元 gives 3.5, which is
                                        // below 5. Text that does not parse is caught and the flow
                                        // falls through to ApplyCashActivity.
                                        double money = Float.parseFloat(pt_m.getText().toString().replace("元", ""));

                                        if (money < 5)
                                        {
                                            new MaterialDialog.Builder(getActivity())
                                                    .theme(Theme.LIGHT)
                                                    .title("提示")
                                                    .content(R.string.less_5)
                                                    .positiveText("确定")
                                                    .negativeText("取消")
                                                    .callback(new MaterialDialog.ButtonCallback()
                                                    {
                                                        @Override
                                                        public void onPositive(MaterialDialog dialog)
                                                        {
                                                            EventBus.getDefault().postSticky(new DoTaskEvent());
                                                        }
                                                    })
                                                    .show();
                                            // Returning here skips opening the apply screen.
                                            return;
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                    }

                                    // The whole withdraw body is passed as a JSON string under the
                                    // activity's class name as extra key.
                                    startActivity(new Intent(getActivity(), ApplyCashActivity.class)
                                            .putExtra(ApplyCashActivity.class.getName(), body.toString()));
                                }
                            }
                        }
                        else
                        {
                            // For a non-OK code the server's "msg" text is shown.
                            Tips.with(getActivity()).text(data.get("msg").getAsString()).show();
                        }
                    }

                    @Override
                    public void onError(@Nullable Exception e)
                    {
                        Tips.with(getActivity()).text("网络异常,请重试").show();
                        dismissProgress();
                    }
                });
                break;
            }
            case R.id.v_about:
            {
                // The about page URL comes from genUrl(M.htAbout); url, title and back flag travel
                // to WebViewActivity as one JSON string.
                WebViewActivity.open(getActivity(), JsonStr.on().add("url", Oola.with(getActivity()).genUrl(M.htAbout))
                        .add("title", getString(R.string.me_about)).add("back", true).str());
                break;
            }
            case R.id.v_change_user:
            {
                // Uses the cached profile, not a fresh request; without a phone a confirmation
                // dialog must be accepted before ChangeUserActivity opens.
                JsonObject data = Prefs.with(getActivity()).getJson("UserProfile");

                if (!data.has("phone") || TextUtils.isEmpty(data.get("phone").getAsString()))
                {
                    new MaterialDialog.Builder(getActivity()).theme(Theme.LIGHT)
                            .content("你的账号未绑定手机，切换后当前账号的收入等信息将被清空，且无法恢复，确认切换吗？")
                            .negativeText("取消")
                            .positiveText("继续切换")
                            .callback(new MaterialDialog.ButtonCallback()
                            {
                                @Override
                                public void onPositive(MaterialDialog dialog)
                                {
                                    startActivity(new Intent(getActivity(), ChangeUserActivity.class));
                                }
                            }).show();
                }
                else
                {
                    startActivity(new Intent(getActivity(), ChangeUserActivity.class));
                }
                break;
            }
            case R.id.v_fans:
            {
                // RelationActivity is told which list to show by type: 1 for the fans row, 2 for
                // the attention row.
                startActivity(new Intent(getActivity(), RelationActivity.class).putExtra("type", 1));
                break;
            }
            case R.id.v_attention:
            {
                startActivity(new Intent(getActivity(), RelationActivity.class).putExtra("type", 2));
                break;
            }
            case R.id.v_income:
            {
                startActivity(new Intent(getActivity(), IncomeActivity.class));
                break;
            }
            case R.id.v_cash_record:
            {
                startActivity(new Intent(getActivity(), CashRecordActivity.class));
                break;
            }
            case R.id.v_my_task:
            {
                startActivity(new Intent(getActivity(), MyTaskActivity.class));
                break;
            }
            case R.id.v_point_center:
            {
                startActivity(new Intent(getActivity(), PointCenterActivity.class));
                break;
            }
            case R.id.v_cash_info:
            {
                startActivity(new Intent(getActivity(), CashInfoActivity.class));
                break;
            }
            case R.id.v_msg:
            {
                startActivity(new Intent(getActivity(), MsgActivity.class));
                break;
            }
            case R.id.v_raffle_times_record:
            {
                startActivity(new Intent(getActivity(), RaffleTimesRecordActivity.class));
                break;
            }
        }
    }

    /**
     * A failure tip shows only when the spinner is running, which is a user pull; loads from
     * onResume or UpdateMeEvent fail silently. The spinner is stopped in every case.
     */
    private void onRefreshEnd(boolean success)
    {
        if (!success && mSrl.isRefreshing())
            Tips.with(getActivity()).text(R.string.net_error).show();
        mSrl.setRefreshing(false);
    }
}
