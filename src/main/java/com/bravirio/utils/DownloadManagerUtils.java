/*
 * Hands a file download to the system download manager and saves the file under a folder on
 * external storage, named by the last part of the URL. Nothing happens when external storage is
 * not mounted, and each failure is only printed.
 */
package com.bravirio.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLDecoder;

public class DownloadManagerUtils {
	public static void DownloadFile(Context context,String url,String path){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			String file = Environment.getExternalStorageDirectory().getPath()+path;
			File files = new File(file);
			if (files==null||!files.exists()){
				files.mkdir();
			}
			// Takes the text after the last slash and URL-decodes it, so ".../dir/a%20b.pdf"
			// becomes "a b.pdf".
			String fileName = url.substring(url.lastIndexOf("/")+1);//文件名
			fileName = URLDecoder.decode(fileName);//特殊字符处理
			 
			try{
				// 通过反射调用系统DownloadManager
				Object downManager  = context.getSystemService("download");
				Class down = Class.forName("android.app.DownloadManager$Request");
				if(downManager!=null&&down!=null){
					// The request is built through reflection: it shows a notification, appears in
					// the downloads list and is stored as path plus a slash and the file name,
					// then it is handed to enqueue.
					Object downInstance = down.getConstructor(Uri.class).newInstance(Uri.parse(url));
					Method method = down.getDeclaredMethod("setShowRunningNotification", boolean.class);
					method.invoke(downInstance, true);
					method = down.getDeclaredMethod("setVisibleInDownloadsUi", boolean.class);
					method.invoke(downInstance, true);
					method = down.getDeclaredMethod("setDestinationInExternalPublicDir", String.class,String.class);
					method.invoke(downInstance, path+"/",fileName);
					down  = Class.forName("android.app.DownloadManager");
					Method md = down.getDeclaredMethod("enqueue", downInstance.getClass());
					md.invoke(downManager, downInstance);
				}
				
			}
			catch(Throwable e){
				e.printStackTrace();
			}

		}
	}
}
