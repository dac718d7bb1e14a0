/*
 * Sets up process-wide services when the app starts, in order: the ActiveAndroid database, the
 * global ImageLoader with its default display options, then ShareUtil and Oola, each given this
 * Application as its Context.
 */
package com.ixsaza.shike;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.utils.ShareUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用入口：初始化数据库、图片加载、分享和接口地址。
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
        // ShareUtil 读取图片的磁盘缓存，所以默认缓存到磁盘
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // ImageLoader.getInstance() is a singleton, so this configuration becomes the default for
        // every display call in the app.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());
        ShareUtil.init(this);
        Oola.init(this);
    }
}
