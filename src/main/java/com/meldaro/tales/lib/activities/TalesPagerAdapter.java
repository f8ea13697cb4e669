/*
 * Gives a ViewPager one centre-cropped ImageView for each path in images. When the pager asks for
 * a page, the adapter decodes that page's bitmap from the stream the assets provider opens for the
 * path. Each page view is added to the container when created and removed when destroyed. The view
 * itself is the page's key, so isViewFromObject only checks that the two are the same object.
 */
package com.meldaro.tales.lib.activities;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * One pager page per image path; each page shows that image, read through the assets provider.
 */
public class TalesPagerAdapter extends PagerAdapter {

	private final Context context;
	private final ShowTale.IAssetsProvider assetsProvider;
	private final List<String> images;

	public TalesPagerAdapter(Context context, ShowTale.IAssetsProvider assetsProvider, List<String> images) {
		this.context = context;
		this.assetsProvider = assetsProvider;
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		try {
			// If opening or decoding fails, the stack trace is printed and the page is still
			// added, with no bitmap.
			InputStream in = assetsProvider.getStream(images.get(position));
			image.setImageBitmap(BitmapFactory.decodeStream(in));
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		container.addView(image);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
