/*
 * Shows a cached image full-screen and closes when the user taps anywhere on it. onCreate turns
 * the "filename" extra into a path with FileUtil.getCacheFilePath and hands it to getImage.
 * getImage first reads only the image size, then decodes at a power-of-two reduced size, then
 * rotates the pixels to match the EXIF orientation tag. If decoding fails, the screen stays empty
 * and a toast reports the missing file.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tencent.qcloud.timchat.utils.FileUtil;

import java.io.IOException;

public class ImageViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉标题栏  
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//设置窗体全屏  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_image_view);
		
		RelativeLayout root=findViewById(R.id.root);
		root.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Intent intent = getIntent();
		String filename=intent.getStringExtra("filename");
		
		ImageView img=findViewById(R.id.image);
		Bitmap bitmap=getImage(FileUtil.getCacheFilePath(filename));
		if(bitmap!=null){
			img.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Returns null when the sampled decode yields no bitmap (after showing the toast) or when
	 * reading EXIF throws IOException; otherwise returns a rotated copy.
	 */
	private Bitmap getImage(String filepath) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		// 只读取图片尺寸
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call allocates no pixels and only fills outWidth and
		// outHeight.
		BitmapFactory.decodeFile(filepath, options);
		int srcWidth = options.outWidth;
		int srcHeight = options.outHeight;
		int desWidth = 0;
		int desHeight = 0;
		
		
		//改变比例 以保证在屏幕内显示
		if(srcWidth>srcHeight){
			// For a landscape source the target is half the screen width, with the height kept in
			// proportion; e.g. 4000x3000 on a 1080-wide screen gives 540x405.
			desWidth = getWindowManager().getDefaultDisplay().getWidth()/2;
			desHeight = srcHeight * desWidth/srcWidth;
		}else{
			desHeight = getWindowManager().getDefaultDisplay().getHeight()/2;
			desWidth = srcWidth * desHeight/srcHeight;
		}
		int scale = 1;
		if (srcHeight > desHeight || srcWidth > desWidth) {
			int retval_h = srcHeight / 2;
			int retval_w = srcWidth / 2;
			// Scale doubles while half the source, divided by scale, still exceeds the target on
			// both axes; for 4000x3000 against 540x405, halves 2000x1500 give scale 2, then 4, and
			// stop at 4 because 375 is not above 405, so the decode is 1000x750.
			while (retval_h / scale > desHeight
					&& retval_w / scale > desWidth) {
				scale = scale * 2;

			}
		}
		try {
			options.inSampleSize = scale;
			options.inJustDecodeBounds = false;
			
			 Matrix m = new Matrix();
			 
			 Bitmap img=BitmapFactory.decodeFile(filepath, options);
			 if(img==null){
				 Toast.makeText(ImageViewActivity.this,this.getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
				 return null;
			 }
			 // Orientation is read from the file because BitmapFactory does not apply the EXIF
			 // rotation while decoding.
			 ExifInterface exif = new ExifInterface(filepath); 
		        //获取图片的旋转角度，有些系统把拍照的图片旋转了，有的没有旋转 
		        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
		                ExifInterface.ORIENTATION_NORMAL);
		        
				 switch (orientation) {
				 case ExifInterface.ORIENTATION_ROTATE_180:
					 	m.postRotate(180);
				 	break;
				 case ExifInterface.ORIENTATION_ROTATE_90:
				   	m.postRotate(90);
				   	break;
				 case ExifInterface.ORIENTATION_ROTATE_270:
				   	m.postRotate(270);
				   	break;
				 case ExifInterface.ORIENTATION_NORMAL:
	        	default:
	        		break;
	       }
			 // The rotation matrix produces an upright copy; with filter true the rotated pixels
			 // are smoothed.
			 return Bitmap.createBitmap(img, 0, 0, img.getWidth(),
				       img.getHeight(), m, true);
		} catch (IOException e) {
			return null;
		}
		
	}

}
