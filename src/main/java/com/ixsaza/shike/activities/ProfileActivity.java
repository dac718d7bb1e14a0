/*
 * Shows the signed-in user's profile from the "UserProfile" JSON saved in Prefs and lets the user
 * edit sex, nickname, area and avatar. Each text edit changes the shared json field in place and
 * then calls updateInfo, which posts the whole object. On success it saves the object, posts it as
 * a sticky event and redraws; on failure it reloads json from Prefs, undoing the local change. A
 * new avatar goes from gallery or camera to onPhotoUriFound, through the crop screen and
 * onActivityResult, and into uploadAvatar, which sends the cropped file as multipart and stores
 * the returned url as "icon".
 */
package com.ixsaza.shike.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ixsaza.shike.R;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaCode;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.utils.FadeInOnce;
import com.ixsaza.shike.utils.FileUtils;
import com.ixsaza.shike.utils.Prefs;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.utils.Utils;
import com.ixsaza.shike.views.AddressDialog;
import com.ixsaza.shike.views.ButtonListDialog;
import com.soundcloud.android.crop.Crop;

import de.greenrobot.event.EventBus;

import java.io.File;

public class ProfileActivity extends CameraIntentHelperActivity implements View.OnClickListener {

    /**
     * Working copy of the profile; edits land here before the server accepts them, so it can
     * differ from Prefs until updateInfo finishes.
     */
    JsonObject json;

    ImageView avatar;
    TextView nick;
    TextView sex;
    TextView area;
    DisplayImageOptions mAvatarOptions;
    private View mVSex;
    private View mVNickname;
    private View mVArea;

    /**
     * Used with pre-increment, so the first crop writes cropped1.jpeg, the next cropped2.jpeg; it
     * restarts at 0 with each new activity instance.
     */
    private int mPickIndex = 0; // 裁剪输出文件名的序号

    @Override
    protected int getLayoutId() {

        return R.layout.activity_profile;
    }

    @Override
    protected void findViews() {
        mVSex = findViewById(R.id.v_sex);
        mVNickname = findViewById(R.id.v_nickname);
        mVArea = findViewById(R.id.v_area);
        avatar = (ImageView) findViewById(R.id.civ_avatar);
        nick = (TextView) findViewById(R.id.nick);
        sex = (TextView) findViewById(R.id.sex);
        area = (TextView) findViewById(R.id.area);
    }

    @Override
    protected void init() {
        setTitle(R.string.profile_title);
        // Expects the stored profile to hold "icon", "nick", "sex" and "area"; later reads call
        // getAsString or getAsInt on them directly.
        json = Prefs.with(this).getJson("UserProfile");
        TextView mid = (TextView) findViewById(R.id.mid);
        mid.setText(Prefs.with(context).getString("mid",""));
        mAvatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_avatar_default) //设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.drawable.ic_avatar_default)//设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.ic_avatar_default)  //设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.dp64)))
                .build();
        // Needs findViews to have run first, because avatar must already be bound here.
        ImageLoader.getInstance().displayImage(json.get("icon").getAsString(), avatar, mAvatarOptions, FadeInOnce.getInstance());
        displayUserInfo();
    }

    private void displayUserInfo() {
        nick.setText(json.get("nick").getAsString());
        // Sex 1 shows male and any other value shows female; the sex dialog writes 1 or 2.
        sex.setText(json.get("sex").getAsInt() == 1 ? R.string.male : R.string.female);
        area.setText(json.get("area").getAsString());
    }

    @Override
    protected void setListeners() {
        mVSex.setOnClickListener(this);
        mVNickname.setOnClickListener(this);
        mVArea.setOnClickListener(this);
        findViewById(R.id.avatar_layout).setOnClickListener(this);
        // Tapping the avatar image opens it full screen by its current url, while the surrounding
        // avatar_layout opens the change dialog.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileActivity.this.context.startActivity(new Intent(ProfileActivity.this.context, ImageActivity.class)
                        .putExtra("url", json.get("icon").getAsString()));
            }
        });
    }

    private void updateInfo() {
        // Sends the full json rather than only the changed field, so every edit re-posts nick,
        // sex, area and icon together.
        showProgress();
        Oola.with(this).post(M.meUpBinfo,
                json.toString(),
                new OolaResultListner() {
                    @Override
                    public void onCompleted(JsonObject result, int code) {
                        if (code == OolaCode.OK) {
                            // Sticky so subscribers that register later still receive the new
                            // profile.
                            EventBus.getDefault().postSticky(json);
                            Prefs.with(context).save("UserProfile", json);
                            displayUserInfo();
                        } else {
                            Tips.with(context).text(result.get("msg").getAsString()).show();
                            // Restores the last saved profile so the rejected edit is dropped; the
                            // labels were never changed, so no redraw is needed.
                            json = Prefs.with(ProfileActivity.this).getJson("UserProfile");
                        }
                        dismissProgress();
                    }

                    @Override
                    public void onError(@Nullable Exception e) {
                        Tips.with(context).text("网络异常,请重试!").show();
                        json = Prefs.with(ProfileActivity.this).getJson("UserProfile");
                        dismissProgress();
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only the crop result is handled here; the gallery and camera results go to the
            // superclass, which leads to onPhotoUriFound.
            case Crop.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    uploadAvatar(Crop.getOutput(data));
                } else if (resultCode == Crop.RESULT_ERROR) {
                    Tips.with(this).text("图片裁剪失败").show();
                }
                break;


        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.v_sex) {   // 性别
            // Each branch checks the network before opening its dialog, so no edit starts offline.
            if (!checkTipsNetwork()) {
                return;
            }
            final int oldSex = json.get("sex").getAsInt();
            new ButtonListDialog(this)
                    .addItem("男").addItem("女")
                    .itemsCallback(new ButtonListDialog.ListCallback() {
                        @Override
                        public void onSelection(ButtonListDialog dialog, View view, int which, CharSequence text) {
                            // The dialog list is 0-based, so index 0 (male) becomes 1 and index 1
                            // (female) becomes 2, matching the check in displayUserInfo.
                            int newSex = which + 1;
                            // Picking the current sex sends no request.
                            if (oldSex != newSex) {
                                json.addProperty("sex", newSex);
                                updateInfo();
                            }
                        }
                    })
                    .show();
        } else if (id == R.id.v_nickname) { // 修改昵称
            if (!checkTipsNetwork()) {
                return;
            }
            final String oldNickname = json.get("nick").getAsString();
            new MaterialDialog.Builder(this)
                    .title("输入昵称")
                    .theme(Theme.LIGHT)
                    .autoDismiss(false)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .inputMaxLength(10)
                    .input("", oldNickname, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            String newNickname = input.toString();
                            if (TextUtils.isEmpty(newNickname)) {
                                Tips.with(context).text("昵称不能为空").show();
                            } else if (newNickname.length() < 2) {
                                Tips.with(context).text("昵称长度不能小于2").show();
                            } else if (!newNickname.equals(oldNickname)) {
                                json.addProperty("nick", newNickname);
                                updateInfo();
                                dialog.dismiss();
                            }
                        }
                    })
                    .show();
        } else if (id == R.id.avatar_layout) { // 头像
            if (!checkTipsNetwork()) {
                return;
            }
            ButtonListDialog listDialog = new ButtonListDialog(context)
                    .addItem("选择图片")
                    .addItem("拍照上传")
                    .addItem("取消", true)
                    .itemsCallback(new ButtonListDialog.ListCallback() {
                        @Override
                        public void onSelection(ButtonListDialog dialog, View view, int which, CharSequence text) {
                            switch (which) {
                                case 0:
                                    startGalleryIntent();
                                    break;
                                case 1:
                                    startCameraIntent();
                                    break;
                            }
                        }
                    });
            listDialog.show();
        } else if (id == R.id.v_area) { // 所在地
            if (!checkTipsNetwork()) {
                return;
            }
            // Area is stored as "province city"; for example "A B" splits into province A and city
            // B, while any other number of parts opens the picker with no preselection.
            String[] address = json.get("area").getAsString().split(" ");
            String province = null, city = null;
            if (address.length == 2) {
                province = address[0];
                city = address[1];
            }
            new AddressDialog(this, province, city, null, new AddressDialog.OnAddressSelectListener() {
                @Override
                public void onSelect(String province, String city, String district) {
                    // The district is not stored, and a pick without both province and city is
                    // ignored.
                    if (!TextUtils.isEmpty(province) && !TextUtils.isEmpty(city)) {
                        json.addProperty("area", province + " " + city);
                        updateInfo();
                    }
                }
            }).show();
        }
    }

    @Override
    protected void onPhotoUriFound() {
        // A new file name per pick means a later crop never writes over an earlier output file.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped" + ++mPickIndex + ".jpeg"));
        // Crops to a square of at most 360 by 360 pixels; the result returns through
        // onActivityResult with REQUEST_CROP.
        Crop.of(photoUri, outputUri).asSquare().withMaxSize(360, 360).start(this);
    }

    private void uploadAvatar(final Uri uri) {
        // If the cropped file is not on disk, only the crop-failed tip is shown and nothing is
        // sent.
        File file = FileUtils.getFile(this, uri);
        if (file.exists()) {
            showProgress();
            // Calls the server directly instead of through Oola.post because the image goes as a
            // multipart file; the control and action in the query come from M.meUpImg.
            Ion.with(context)
                    .load(Oola.BASE_URL + "?c=" + M.meUpImg.getControl() + "&a=" + M.meUpImg.toString())
                    .setTimeout(10000)
                    .setMultipartParameter("ffapi", Oola.with(context).getFFapi(M.meUpImg.getControl(), M.meUpImg.toString()))
                    .setMultipartFile("img", file)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e != null) {
                                Tips.with(ProfileActivity.this).text(R.string.net_error).show();
                            } else {
                                // A reply without "code" counts as a failure.
                                int code = result.has("code") ? result.get("code").getAsInt() : OolaCode.FAIL;
                                if (code == OolaCode.OK) {
                                    String url = result.get("body").getAsJsonObject().get("url").getAsString();
                                    json.addProperty("icon", url);
                                    EventBus.getDefault().postSticky(json);
                                    Prefs.with(context).save("UserProfile", json);
                                    ImageLoader.getInstance().displayImage(url, avatar, mAvatarOptions, FadeInOnce.getInstance());
                                } else if (code == OolaCode.SIGNATURE_ERR && result.get("time").getAsLong() - System.currentTimeMillis() / 1000l != Oola.time_diff) {
                                    // Code 22 corrects the clock offset, as Oola does, and sends the
                                    // same cropped file again, whose answer ends the progress.
                                    Oola.time_diff = result.get("time").getAsLong() - System.currentTimeMillis() / 1000l;
                                    uploadAvatar(uri);
                                    return;
                                } else {
                                    Tips.with(context).text(result.get("msg").getAsString()).show();
                                }
                            }
                            // Every path reaches this line except the retry, so each showProgress
                            // is matched by one dismiss.
                            dismissProgress();
                        }
                    });
        } else {
            Tips.with(this).text(R.string.crop_photo_failed).show();
        }
    }

    private boolean checkTipsNetwork() {
        // Returns whether the network is up and shows the network-error tip when it is not.
        boolean network = Utils.isNetworkAvailable(this);
        if (!network)
            Tips.with(this).text(R.string.net_error).show();
        return network;
    }
}
