/*
 * Shows an invitee's name from EXTRA_NAME and a vertical timeline of records fetched for EXTRA_ID
 * from M.mInviteDt. Each object in the reply's body array becomes a Bean holding a title and a
 * formatted time. addItemView inflates each Bean into vg_content in reply order and styles its dot
 * and connector lines by position. A non-OK reply adds nothing, and a network error shows a tip.
 */
package com.ixsaza.shike.activities;

import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsaza.shike.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaCode;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.utils.Tips;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InviteIncomeDetailActivity extends BaseActivity {

    public static final String EXTRA_NAME = "Name";
    public static final String EXTRA_ID = "ID";
    private TextView tv_name;
    private ViewGroup vg_content;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_invite_income_detail;
    }

    @Override
    protected void findViews() {
        tv_name = (TextView) findViewById(R.id.tv_name);
        vg_content = (ViewGroup) findViewById(R.id.vg_content);

    }

    @Override
    protected void init() {
        setTitle(R.string.invite_income_detail_title);
        String name = getIntent().getStringExtra(EXTRA_NAME);
        String id = getIntent().getStringExtra(EXTRA_ID);
        tv_name.setText(name);
        // The progress dialog is dismissed in both callbacks, whatever the outcome.
        showProgress();
        Oola.with(this).post(M.mInviteDt, JsonStr.on().add("id", id).str(), new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                dismissProgress();
                if (code == OolaCode.OK) {
                    JsonArray data = result.getAsJsonArray("body");
                    // count is passed on so addItemView can tell the first, last and only entries
                    // apart.
                    int count = data.size();
                    for (int i = 0; i < count; i++) {
                        Bean itemBean = new Bean(data.get(i).getAsJsonObject());
                        addItemView(i, count, itemBean);
                    }
                }
            }

            @Override
            public void onError(@Nullable Exception e) {
                dismissProgress();
                Tips.with(InviteIncomeDetailActivity.this).text(R.string.net_error).show();
            }
        });
    }

    @Override
    protected void setListeners() {

    }

    // Adds one timeline entry; the connector lines are hidden at the ends of the list
    private void addItemView(int position, int count, Bean itemBean) {
        // Inflating with a null parent drops the root layout params from the item XML, so
        // vg_content's default params apply when the item is added.
        View item = LayoutInflater.from(this).inflate(R.layout.item_invite_income_detail, null, false);
        TextView tv_name = (TextView) item.findViewById(R.id.tv_name);
        tv_name.setText(itemBean.getName());
        TextView tv_time = (TextView) item.findViewById(R.id.tv_time);
        tv_time.setText(itemBean.getTime());
        View v_point_top = item.findViewById(R.id.v_point_top);
        View v_point_bottom = item.findViewById(R.id.v_point_bottom);
        View v_point = item.findViewById(R.id.v_point);
        // With count 1, the single dot is selected and both lines are hidden. With count 3,
        // position 0 hides the top line and clears the dot. Position 1 keeps both lines and leaves
        // the dot as inflated. Position 2 hides the bottom line and selects the dot.
        if (count == 1) {
            v_point.setSelected(true);
            v_point_top.setVisibility(View.INVISIBLE);
            v_point_bottom.setVisibility(View.INVISIBLE);
        } else {
            if (position == 0) {
                v_point_top.setVisibility(View.INVISIBLE);
                v_point.setSelected(false);
            } else if (position == count - 1) {
                v_point_bottom.setVisibility(View.INVISIBLE);
                v_point.findViewById(R.id.v_point).setSelected(true);
            }
        }
        vg_content.addView(item);
    }

    private static class Bean {
        /**
         * This static formatter is shared by every Bean. It has no year and uses the default time
         * zone.
         */
        private static SimpleDateFormat TimeFormat = new SimpleDateFormat("MM-dd HH:mm");

        private String name;
        private String time;

        public String getName() {
            return name;
        }

        public String getTime() {
            return time;
        }

        /**
         * Both "tit" and "t" must be present; "t" is converted to milliseconds before formatting,
         * as in the income list.
         */
        public Bean(JsonObject jsonObject) {
            this.name = jsonObject.get("tit").getAsString();
            this.time = TimeFormat.format(new Date(jsonObject.get("t").getAsLong() * 1000));

        }
    }
}
