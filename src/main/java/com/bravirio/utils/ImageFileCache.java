/*
 * Stores bitmaps as PNG files in one folder on external storage, one file per URL, and reads them
 * back under the same name. Each method does nothing or returns null when external storage isn't
 * mounted.
 */
package com.bravirio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片文件缓存：按地址存放在外部存储的应用目录中
 */
public class ImageFileCache {
	private static final String CACHE_DIR = "jxapp/ImgCache";

	public Bitmap getImage(String url) {
		File file = getFile(url);
		if (file == null || !file.exists()) {
			return null;
		}
		// decodeFile gives null for an unreadable file, which callers treat as a cache miss.
		return BitmapFactory.decodeFile(file.getPath());
	}

	public void saveBitmap(Bitmap bitmap, String url) {
		File file = getFile(url);
		if (bitmap == null || file == null) {
			return;
		}
		// The folder is created before the first write into it.
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void removeAllFileCache() {
		File dir = getDirectory();
		// listFiles returns null when the folder doesn't exist, so nothing is deleted.
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	private File getFile(String url) {
		File dir = getDirectory();
		// 地址中除字母数字外的字符都换成下划线作为文件名
		return dir == null ? null : new File(dir, url.replaceAll("[^A-Za-z0-9.]", "_"));
	}

	private File getDirectory() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return new File(Environment.getExternalStorageDirectory(), CACHE_DIR);
	}
}
