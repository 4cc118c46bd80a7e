/*
 * Gets an image by URL from the memory cache, then the file cache, then the network, filling the
 * faster caches on the way back. downUrlImg skips the lookups and overwrites both caches.
 * Attachments are handed to DownloadManagerUtils with a fixed folder.
 */
package com.bravirio.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 附件下载与头像图片的取得、刷新
 */
public class DownloadUtils {
	private static final String DOWNLOAD_PATH = "/jxapp/download";

	/**
	 * 附件交给系统下载管理器
	 */
	public static void download2(Context context, String url) {
		DownloadManagerUtils.DownloadFile(context, url, DOWNLOAD_PATH);
	}

	/**
	 * 先查内存缓存、文件缓存，都没有时下载并缓存
	 */
	public static Bitmap downImgBitmap(Context context, String url) {
		ImageMemoryCache memoryCache = new ImageMemoryCache(context);
		Bitmap bitmap = memoryCache.getBitmapFromCache(url);
		if (bitmap == null) {
			bitmap = new ImageFileCache().getImage(url);
			if (bitmap == null) {
				// downUrlImg caches a successful download itself, so its result is returned
				// directly; a failed download comes back as null.
				return downUrlImg(context, url);
			}
			memoryCache.addBitmapToCache(url, bitmap);
		}
		return bitmap;
	}

	/**
	 * 重新下载，替换两处缓存中的旧图
	 */
	public static Bitmap downUrlImg(Context context, String url) {
		Bitmap bitmap = ImageGetFromHttp.downloadBitmap(url, context);
		if (bitmap != null) {
			new ImageFileCache().saveBitmap(bitmap, url);
			new ImageMemoryCache(context).addBitmapToCache(url, bitmap);
		}
		return bitmap;
	}
}
