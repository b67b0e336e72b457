/*
 * Static helpers that decode, scale, rotate, crop, encode and save Android bitmaps, and that look
 * up image file paths through the MediaStore content provider. Most methods that make a new bitmap
 * pass it to addBitmapRef, which registers a weak reference on one shared queue; each later
 * registration first drains that queue and recycles any bitmap still reachable through a queued
 * reference. Methods with an onlyResize flag recycle their input once a separate result exists, so
 * callers must not use the input bitmap afterwards.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class ImageUtil {
    
    /**
     * The garbage collector adds a registered WeakReference to this queue once its bitmap is only
     * weakly reachable; addBitmapRef is the only reader.
     */
    private static ReferenceQueue<WeakReference> referenceQueue = new ReferenceQueue<WeakReference>();
    
    /**
     * 将Bitmap加入引用管理,在适当的时机做快速释放
     * @param bitmap
     */
    public static void addBitmapRef(Bitmap bitmap)  {
        //采取边添加边清理的策略.
        WeakReference ref = (WeakReference)referenceQueue.poll();
    	// Cleanup runs on every registration rather than on a timer: each queued reference whose
    	// get() still returns a bitmap has that bitmap recycled, unless it is already recycled.
    	while (ref != null) {        		
            Bitmap b = (Bitmap)ref.get();
            if (b != null) {
                if (!b.isRecycled()) b.recycle();
            }
            ref = (WeakReference)referenceQueue.poll();
        }
        new WeakReference(bitmap, referenceQueue);
    }

    /**
     * Returns null for a null input or on OutOfMemoryError; returns the input itself when both
     * sides are below the limits.
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int maxWidth, int maxHeight, boolean onlyResize) {
    	if(bitmap == null) return null;
    	//图片缩略
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        Bitmap zoomBitmap = null;
        // Scaling starts once either side reaches its limit. For example, 2000x1000 with limits
        // 800x800 gives ratios 0.4 and 0.8, and the smaller one, 0.4, yields 800x400. An 800x400
        // image with the same limits gets ratio 1 and is copied at the same size.
        if(width >= maxWidth || height >= maxHeight) {
            float wOrigin = (float)maxWidth / width;
            float hOrigin = (float)maxHeight / height;
            float origin = wOrigin < hOrigin ? wOrigin : hOrigin;
            Matrix matrix = new Matrix();
            matrix.postScale(origin, origin);
            try {
                zoomBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                addBitmapRef(zoomBitmap);
                // createBitmap can hand back the source itself, so the source is recycled only
                // when a distinct copy was made.
                if(onlyResize && zoomBitmap != bitmap) bitmap.recycle();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // The source is left unrecycled on failure.
                return null;
            }
        }else{
        	zoomBitmap = bitmap;
        }
        return zoomBitmap;
    }
    
    /**
     * Two-pass decode. The first pass only reads the file's dimensions into options without
     * allocating pixels. The second pass decodes with a sample size taken from the larger ratio.
     * For example, 4000x3000 with a 1000x1000 target gives ratios 4 and 3, so inSampleSize becomes
     * 4. Returns null when the file does not exist.
     */
    public static Bitmap zoomBitmap(String filepath, int width, int height) {
        if(new File(filepath).exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options(); 
            options.inJustDecodeBounds = true;
            Bitmap b = BitmapFactory.decodeFile(filepath, options);
            float wOrigin = (float)options.outWidth / width;
            float hOrigin = (float)options.outHeight / height;
            float origin = wOrigin > hOrigin ? wOrigin : hOrigin;
            // A ratio at or below zero, as when the bounds could not be read, is replaced by 1. A
            // ratio between 0 and 1 floors to 0, which the decoder treats like 1.
            if(origin <= 0) origin = 1;
            options.inSampleSize =  (int) Math.floor(origin);
            options.inJustDecodeBounds = false;
            b = BitmapFactory.decodeFile(filepath, options);
            ImageUtil.addBitmapRef(b);
            return b;
        }
        return null;
    }
    
    /**
     * JPEG at quality 70, built fully in memory. bm must not be null.
     */
    public static byte[] bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        bm.compress(Bitmap.CompressFormat.JPEG, 70, baos);  
        return baos.toByteArray();
    }
    
    /**
     * 将字节数据转换为图片数据
     * @param b
     * @return
     */
    public static Bitmap bytes2Bitmap(byte[] b) {
        // An empty array gives null without calling the decoder. A null array throws
        // NullPointerException here.
        if (b.length != 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        }else {
            return null;
        }
    }
    
    /**
     * Gives (0,0) when the file is missing. Otherwise it gives the bounds from a bounds-only
     * decode, which are -1 when the decoder cannot read the file.
     */
    public static Point getImageSize(String filepath) {
        Point size = new Point(0, 0);
        if(new File(filepath).exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options(); 
            options.inJustDecodeBounds = true;
            Bitmap b = BitmapFactory.decodeFile(filepath, options);
            if(b != null) ImageUtil.addBitmapRef(b);
            size = new Point(options.outWidth, options.outHeight);
        }
        return size;
    }
    
    /**
     * 保存图片到文件
     * @param bitmap 图像数据
     * @param fileName 目标图片文件
     */
    public static void saveBitmap(Bitmap bitmap, String fileName, boolean onlyResize) {
        // The whole JPEG at quality 100 is encoded in memory before the file is opened.
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        try {
        	FileOutputStream fos = new FileOutputStream(fileName);
            try {
                fos.write(os.toByteArray());
            } finally {
                fos.close();
            }
            // The bitmap is recycled only after a successful write and close. Any exception is
            // printed, and the bitmap stays usable.
            if(onlyResize) bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /** 图片旋转
     * @param bitmap
     * @param degrees
     * @param onlyResize
     * @return
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees, boolean onlyResize) {
        // Rotates about the centre. createBitmap sizes the result to the rotated bounds, so 90
        // degrees on a 400x300 image gives 300x400.
        if (degrees == 0 || bitmap == null) {
            return bitmap;
        }else {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            Bitmap bm1;
            try {
            	bm1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }catch(OutOfMemoryError e) {
                // On OutOfMemoryError the unrotated original comes back, not recycled.
                return bitmap;
            }
            try {
            	// An OutOfMemoryError while registering or recycling is ignored, and the rotated
            	// bitmap is still returned.
            	addBitmapRef(bm1);
            	if(onlyResize) bitmap.recycle();
            }catch(OutOfMemoryError e) {
            }
            return bm1;
        }
    }
    
    /**
     * 生成等比缩放的，或按照尺寸裁剪的图片
     * @param m 缩放用的矩阵
     * @param src 数据来源
     * @param dstWidth 指定宽度
     * @param dstHeight 指定高度
     * @param isFill 填充满指定宽度，不正确份的在直接裁切
     * @param onlyResize 源，此为true时将把源recycle
     * @return
     */
    public static Bitmap transform(Matrix m, Bitmap src, int dstWidth, int dstHeight, boolean isFill, boolean onlyResize) {
        // Negative differences mean the source is smaller than the target on that side.
        int dstX = src.getWidth() - dstWidth;
        int dstY = src.getHeight() - dstHeight;
        
        // Non-fill case: the source is placed unscaled and centred on a transparent target-sized
        // canvas; any side larger than the target is centre-cropped. For src 400x100 and dst
        // 300x300, the source rect is (50,0,350,100), and it is drawn into (0,100,300,200). The
        // matrix m is not used on this path.
        if (!isFill && (dstX < 0 || dstY < 0)) {
            Bitmap b = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
            addBitmapRef(b);
            Canvas canvas = new Canvas(b);
            int xoffset = Math.max(0, dstX / 2);
            int yoffset = Math.max(0, dstY / 2);
            Rect dstRect = new Rect(xoffset, yoffset, xoffset + Math.min(dstWidth, src.getWidth()), yoffset + Math.min(dstHeight, src.getHeight()));
            int x = (dstWidth - dstRect.width()) / 2;
            int y = (dstHeight - dstRect.height()) /2;
            canvas.drawBitmap(src, dstRect, new Rect(x, y, dstWidth - x, dstHeight - y), null);
            if(onlyResize) src.recycle();
            return b;
        }
        
        // Fill case: the source is scaled so that it covers the target, then centre-cropped. The
        // caller's matrix is overwritten by setScale.
        float bitmapWidthF = src.getWidth();
        float bitmapHeightF = src.getHeight();

        float bitmapAspect = bitmapWidthF / bitmapHeightF;
        float viewAspect   = (float) dstWidth / dstHeight;

        //按宽高比选择缩放比例
        if (bitmapAspect > viewAspect) {
            float scale = dstHeight / bitmapHeightF;
            // Scales from 0.9 up to 1 skip resampling and leave the slightly larger source to be
            // cropped.
            if (scale < .9F|| scale > 1F) {
                m.setScale(scale, scale);
            } else {
                m = null;
            }
        }else {
            float scale = dstWidth / bitmapWidthF;
            if (scale < .9F|| scale > 1F) {
                m.setScale(scale, scale);
            } else {
                m = null;
            }
        }
        Bitmap b1 = src;;
        if(m != null) {
        	b1 = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        	addBitmapRef(b1);
        }
        // At this point the source is recycled only if a scaled copy replaced it.
        if(onlyResize && b1 != src) src.recycle();
        //裁剪
        dstX = Math.max(0, b1.getWidth()-dstWidth);
        dstY = Math.max(0, b1.getHeight()-dstHeight);
        // The offsets are half the excess on each side, which centres the crop.
        Bitmap b2 = Bitmap.createBitmap(b1, dstX/2, dstY/2, dstWidth, dstHeight);
        addBitmapRef(b2);
        // The intermediate bitmap is freed unless it is the result itself, or it is the caller's
        // source and onlyResize is false.
        if(b2 != b1 && (onlyResize || b1 != src)) b1.recycle();
        
        return b2;
    }
    
    /**
     * Reads the DATA column from the first row for the URI. Returns null when the query returns no
     * cursor or no rows.
     */
    public static String getImagePath(Context context, Uri imageUri) {
        Cursor cursor = context.getContentResolver().query(imageUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        String path = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }
    
    /**最新照片
     * @param actv
     * @return
     */
    @SuppressWarnings("deprecation")
	public static String getLastNewPhoto(Activity actv) {
    	// Sorting by _ID in descending order puts the image with the highest id on the first row.
    	// Returns null when no row exists.
    	String path = null;
    	
    	// projection 字段 
		final String[] projection = { MediaStore.Images.Media._ID,
		        MediaStore.Images.Media.DATA }; 
		// 按_ID降序
		final String order = MediaStore.Images.Media._ID + " DESC";
		Cursor cursor = actv.managedQuery(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
				order);
		if (cursor != null) {
			if(cursor.moveToFirst()) {
	    		int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
	    		path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
				System.out.println("getLastImageId::id " + id); 
				System.out.println("getLastImageId::path " + path); 
	    	}
			// The cursor is handed back from the activity's management before closing, so the
			// activity does not track a closed cursor.
			actv.stopManagingCursor(cursor);
			cursor.close();
		}
		return path;    	
    }
    
    /**根据uri获取图片信息  
     */
    public static Bitmap getBitmap(Context context, Uri uri){
    	// Decodes the full-size image, with no scaling. Returns null, after printing the stack
    	// trace, when the URI cannot be opened or read.
    	Bitmap bitmap = null;
    	try {
			 bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
			 addBitmapRef(bitmap);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
    }
    
    public static InputStream getBitmapStream(String path){
    	// Returns null when path is null or when FileUtils.isFileExist reports false. The caller
    	// owns and must close any returned stream.
    	if(path == null || !FileUtils.isFileExist(path)) return null;
    	
    	FileInputStream fis = null;
    	try {
			fis = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    	return fis;
    }
    
    public static InputStream getBitmapStream(Context context, Uri uri){
    	// Returns null when the URI yields no file path.
    	return ImageUtil.getBitmapStream(ImageUtil.getImagePath(context, uri));
    }
    
}
