/*
 * One page of an image viewer: newInstance stores the image URL in the fragment arguments, and
 * onCreateView picks a loader by the URL's prefix, using Glide for network addresses and the local
 * bitmap loader for anything else.
 */
package com.selmelia.weike.android.activity.viewimage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selmelia.andframe.bigapple.bitmap.BitmapDisplayConfig;
import com.selmelia.weike.android.entity.CollectShare;
import com.selmelia.weike.android.util.BitmapDisplayConfigManager;
import com.selmelia.weike.android.util.bitmaploader.LocalImageLoaderFace;

/**
 * 看图的一页：网络图片（http 开头）或本地文件，按屏幕大小显示
 */
public class ViewImageFragment extends Fragment {

    private static final String ARG_URL = "url";

    public static ViewImageFragment newInstance(String imageUrl, String msgId, int loadType, CollectShare collectShare,
            boolean forwardEnable) {
        ViewImageFragment fragment = new ViewImageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, imageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        // FIT_CENTER scales the whole image to fit the view while keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String url = getArguments().getString(ARG_URL);
        // The prefix test also matches https; a null URL fails it and goes to the local loader.
        if (url != null && url.startsWith("http")) {
            Glide.with(this).load(url).into(imageView);
        } else {
            // Local images show loadingPic while decoding and errorPic if loading fails.
            BitmapDisplayConfig config = new BitmapDisplayConfig();
            config.setLoadingBitmap(BitmapDisplayConfigManager.loadingPic);
            config.setLoadFailedBitmap(BitmapDisplayConfigManager.errorPic);
            LocalImageLoaderFace.display(imageView, url, config);
        }
        return imageView;
    }
}
