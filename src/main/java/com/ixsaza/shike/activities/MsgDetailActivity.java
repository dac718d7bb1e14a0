/*
 * Shows one message passed in as a JSON string extra keyed by this class's name: findViews looks
 * up the views first, then init parses the extra and fills the title, time, body and optional
 * image.
 */
package com.ixsaza.shike.activities;

import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixsaza.shike.R;
import com.ixsaza.shike.api.JsonStr;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MsgDetailActivity extends BaseActivity {


    TextView title, time, content;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    protected int getLayoutId() {
        return R.layout.activity_msg_detail;
    }

    @Override
    protected void findViews() {
        title = (TextView) findViewById(R.id.title);
        time = (TextView) findViewById(R.id.time);
        content = (TextView) findViewById(R.id.content);
    }

    @Override
    protected void init() {
        setTitle(R.string.details);
        JsonObject json = JsonStr.from(getIntent().getStringExtra(MsgDetailActivity.class.getName()));
        // The title prefers key t over tit; if neither key is present, the title view keeps its
        // layout text.
        if (json.has("t"))
            title.setText(json.get("t").getAsString());
        else if (json.has("tit"))
            title.setText(json.get("tit").getAsString());
        // Keys time and con must be present. The time value is in seconds, so 1700000000 becomes
        // 1700000000000 ms before formatting.
        time.setText(sdf.format(new Date(json.get("time").getAsLong() * 1000)));
        content.setText(json.get("con").getAsString());
        if (json.has("url")) {
            ImageView imageView = (ImageView) findViewById(R.id.image);
            ImageLoader.getInstance().displayImage(json.get("url").getAsString(), imageView);
        }

    }

    @Override
    protected void setListeners() {

    }
}
