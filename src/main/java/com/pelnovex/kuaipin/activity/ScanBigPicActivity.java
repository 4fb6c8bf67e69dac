/*
 * Full-screen picture viewer. The Image list passed in the "imgs" extra is shown one picture per
 * page in a ViewPager, and the adapter builds a plain ImageView for each position. Remote pictures
 * are fetched through a Volley ImageLoader backed by the shared BitmapCache, while local paths are
 * decoded directly. Tapping any picture closes the screen.
 */
package com.pelnovex.kuaipin.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.app.MyApplication;
import com.pelnovex.kuaipin.model.Image;
import com.pelnovex.kuaipin.util.BitmapCache;

import java.util.List;

/**
 * 查看大图：每页一张，点击图片关闭
 */
public class ScanBigPicActivity extends Activity implements View.OnClickListener {
	private ViewPager viewpager;
	private List<Image> imgs;
	private ImageLoader imgLoader;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.scan_big_pic_layout);
		// The starting intent must carry a Serializable List of Image under "imgs", and its size
		// becomes the page count.
		imgs = (List<Image>) getIntent().getSerializableExtra("imgs");
		imgLoader = new ImageLoader(((MyApplication) getApplication()).getRequestQueue(), new BitmapCache());
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		viewpager.setAdapter(new PicPagerAdapter());
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	class PicPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imgs.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so an identity
			// comparison is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView img = new ImageView(ScanBigPicActivity.this);
			String pic = imgs.get(position).getPic();
			// 网络图片用 Volley 加载，否则是本地文件路径
			if (pic != null && pic.startsWith("http")) {
				// The default user icon serves as both the loading placeholder and the error
				// image.
				imgLoader.get(pic, ImageLoader.getImageListener(img, R.drawable.ic_user_default, R.drawable.ic_user_default));
			} else {
				img.setImageBitmap(BitmapFactory.decodeFile(pic));
			}
			img.setOnClickListener(ScanBigPicActivity.this);
			container.addView(img);
			return img;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages dropped by the pager are removed from the container, pairing with the addView
			// in instantiateItem.
			container.removeView((View) object);
		}
	}
}
