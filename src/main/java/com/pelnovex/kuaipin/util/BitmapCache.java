/*
 * Volley image cache backed by one static LruCache, so every BitmapCache instance sees the same
 * bitmaps.
 */
package com.pelnovex.kuaipin.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * 图片内存缓存，所有实例共用一个LruCache
 */
public class BitmapCache implements ImageCache {
	// 按字节计算，最多占可用内存的1/8
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// rowBytes times height is the bitmap's pixel byte count, which matches the byte
			// budget above.
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	@Override
	public Bitmap getBitmap(String url) {
		// A null key is answered as a miss, because LruCache rejects null keys.
		return url == null ? null : cache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}
}
