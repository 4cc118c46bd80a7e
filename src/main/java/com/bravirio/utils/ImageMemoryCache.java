/*
 * One static LruCache is shared by all instances; the first constructor creates it and later ones
 * reuse it. Entries are sized by their bitmap's byte count.
 */
package com.bravirio.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存：所有实例共用一个按字节计算大小的LRU缓存
 */
public class ImageMemoryCache {
	private static LruCache<String, Bitmap> sCache;

	public ImageMemoryCache(Context context) {
		// Synchronized so that two threads constructing at the same time don't each create a
		// cache.
		synchronized (ImageMemoryCache.class) {
			if (sCache == null) {
				int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
				// 取应用可用内存的1/8
				sCache = new LruCache<String, Bitmap>(1024 * 1024 * memClass / 8) {
					@Override
					protected int sizeOf(String key, Bitmap value) {
						return value.getByteCount();
					}
				};
			}
		}
	}

	public Bitmap getBitmapFromCache(String url) {
		return sCache.get(url);
	}

	public void addBitmapToCache(String url, Bitmap bitmap) {
		if (bitmap != null) {
			sCache.put(url, bitmap);
		}
	}
}
