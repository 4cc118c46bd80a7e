/*
 * Fetches a bitmap over HTTP, shrunk to fit the screen and re-encoded as JPEG of about 100 KB.
 * downloadBitmap first calls getScale, which opens its own connection and reads only the image
 * size to choose a sample factor. It then opens a second connection, decodes the pixels at that
 * factor and passes the result to compressImage. URL and network errors are logged and end as a
 * null bitmap or a factor of 1.
 */
package com.bravirio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageGetFromHttp
{   
    private static final String LOG_TAG = "ImageGetFromHttp";
    /**
     * Returns null on a bad URL, an I/O error or data that is not an image.
     */
    public static Bitmap downloadBitmap(String url,Context context)
    {
        Bitmap bitmap = null;
        InputStream is=null;

        try
        {      
            URL imgUrl = new URL(url ); 
             // Waits 5 s to connect and 50 s for each read. A read that runs out of time throws
             // IOException, so the result is null.
             HttpURLConnection urlConn = (HttpURLConnection)imgUrl.openConnection(); 
             urlConn.setConnectTimeout(5000);//设置连接超时为5秒
              urlConn.setReadTimeout(50000);//设置读取超时为50秒
             urlConn.setDoInput(true); 
             urlConn.connect(); 
           is=urlConn.getInputStream();
           BitmapFactory.Options opts = new BitmapFactory.Options();
           // This is a full extra request to the same URL, made before this connection's stream is
           // read.
           int scale=getScale(url, context);
           // BitmapFactory treats a factor below 1 as 1, so a scale of 0 decodes at full size.
           opts.inSampleSize =scale;
           Bitmap decoded = BitmapFactory.decodeStream(is,null,opts);
           // The answer may be no image at all, such as an error page.
           bitmap = decoded == null ? null : compressImage(decoded);
        } catch (MalformedURLException e) {
            Log.d(LOG_TAG, "[getNetWorkBitmap->]"+"MalformedURLException");
           
        } catch (IOException e)
        {
            Log.d(LOG_TAG, "[getNetWorkBitmap->]"+"IOException");
        } finally
        {
            if (is!= null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
        }
        return bitmap;
    }  
    /** 
     * 将bitmap压缩到100k左右，以JPEG格式进行质量压缩
     */ 
    private static Bitmap compressImage(Bitmap image) { 
        // Re-encodes the image at falling JPEG quality until its data fits in about 100 KB, then
        // decodes the last bytes into a new bitmap.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中 
        int options = 100; 
        // Size counts whole KB, so 100.9 KB counts as 100 and passes. Quality runs 100, 100 again,
        // 90, 80 and so on down to 0. For example, if the 80% output is 95 KB the loop stops and
        // that JPEG is decoded. After the pass at 0 the loop ends whatever the size.
        while (baos.toByteArray().length / 1024 > 100 && options >= 0) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩 
            baos.reset();// 重置baos即清空baos 
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中 
            options -= 10;// 每次都减少10 
        } 
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中 
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片 
        return bitmap; 
    } 
    /**
     * Makes skip keep going until n bytes are skipped or the stream ends. When the wrapped stream
     * skips nothing, one byte is read to move forward, so a stream that sometimes skips 0 still
     * advances and the loop ends.
     */
    static class FlushedInputStream extends FilterInputStream
    {
        public FlushedInputStream(final InputStream inputStream)
        {
            super(inputStream);
        }

        @Override
        public long skip(final long n) throws IOException
        {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n)
            {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L)
                {
                    int b = read();
                    if (b < 0)
                    {
                        break; // we reached EOF
                    } else
                    {
                        bytesSkipped = 1; // we read one byte
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }
    /**
     * Returns the larger of two whole-number ratios: image width to screen width and image height
     * to screen height. For example, a 2160x3840 image on a 1080x1920 screen gives 2 and 2, so 2,
     * while a 1000x1000 image gives 0. The result stays 1 when the URL or the connection fails.
     */
    public static int getScale(String url,Context context){
        int scale=1;
        InputStream is=null;
        try
         {      
             URL imgUrl = new URL(url ); 
              HttpURLConnection urlConn = (HttpURLConnection)imgUrl.openConnection(); 
              urlConn.setConnectTimeout(5000);//设置连接超时为5秒
               urlConn.setReadTimeout(10000);//设置读取超时为10秒
              urlConn.setDoInput(true); 
              urlConn.connect(); 
            is=urlConn.getInputStream();
            if(is!=null){
                BitmapFactory.Options options = new BitmapFactory.Options();
                // 只读取图片尺寸，不解码像素
                options.inJustDecodeBounds = true; 
                
                BitmapFactory.decodeStream(is, null, options);
                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;
                int screenWidth=ScreenUtils.getScreenWidth(context);
                int screenHeight=ScreenUtils.getScreenHeight(context);
                int widthscale=imageWidth/screenWidth;
                int heightscale=imageHeight/screenHeight;
                if(widthscale>heightscale){
                    scale=widthscale;
                }else{
                    scale=heightscale;
                }
            }
          
         } catch (MalformedURLException e) {
             Log.d(LOG_TAG, "[getNetWorkBitmap->]"+"MalformedURLException");
            
         } catch (IOException e)
        {
            Log.d(LOG_TAG, "[getNetWorkBitmap->]"+"IOException");
        }finally
        {
            if (is!= null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
        }  
        return scale;
    }
}
