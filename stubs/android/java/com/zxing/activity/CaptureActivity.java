/*
 * Stand-in for the camera barcode scanner module (a device, not served by any registry): decodes the picture
 * named by the system property mywine.scan.picture with zxing core and returns RESULT_OK with the extras
 * "Format" and "Code"; with no picture set, or nothing decoded, it returns "Input"=true (enter the code by hand).
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent data = new Intent();
		Result result = decode(System.getProperty("mywine.scan.picture"));
		if (result != null) {
			data.putExtra("Format", result.getBarcodeFormat().toString());
			data.putExtra("Code", result.getText());
		} else {
			data.putExtra("Input", true);
		}
		setResult(RESULT_OK, data);
		finish();
	}

	/** 识别图片中的条码，识别不出时返回null */
	private static Result decode(String path) {
		if (path == null || path.length() == 0)
			return null;
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null)
			return null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels))), hints);
		} catch (ReaderException e) {
			return null;
		}
	}
}
