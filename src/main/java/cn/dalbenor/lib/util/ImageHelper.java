/*
 * Bitmap helpers for tag pictures and photos: cropping, scaling, rotating, rounding corners,
 * converting to and from PNG bytes, and writing to storage. createTagHeaderBmp_compressed calls
 * createTagHeaderBmp, which crops and saves through addBitmapToSDCardCache and bitmapToBytes. When
 * the crop is too large, it shrinks it with the path overload of createBmpWithLimitedSize. The
 * methods that write files catch their exceptions, so callers see a failure only as a null, an
 * empty string or a missing file.
 */
package cn.dalbenor.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Log;

import cn.dalbenor.lib.PathHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

public class ImageHelper {



	/**
	 * 保存bitmap到sd卡路径
	 * 
	 * @param filename
	 *            SD卡路径
	 * @param bitmap
	 *            bitmap图片
	 * @param quality
	 *            图片质量
	 */
	public static void save_png(String filename, Bitmap bitmap,
								int quality) {
		File file = null;
		FileOutputStream fileOutputStream = null;
		try {
			file = new File(filename);
			// A failure such as a missing folder is printed and the method returns normally. An
			// existing file is truncated by the stream, so createNewFile returning false does not
			// stop the write.
			file.createNewFile();
			fileOutputStream = new FileOutputStream(file);
			// PNG is lossless, so Android ignores the quality value here.
			bitmap.compress(Bitmap.CompressFormat.PNG, quality,
					fileOutputStream);
			fileOutputStream.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Crops the centre square of the image, its side the shorter edge, and writes it as
	 * "<mac without colons>_1.png". Example: 800x1200 gives offset (1200-800)/2 = 200 and an
	 * 800x800 crop; 1200x800 gives a horizontal offset of 200 instead.
	 */
	public static String createTagHeaderBmp(String mOriPath, String tag_mac) {

		// mOriPath 原图片
		// mac 设备mac

		Bitmap bitmap = BitmapFactory.decodeFile(mOriPath);
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int top = (bitmap.getHeight() - side) / 2;

		Bitmap new_bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, top,
				side, side);

		File file = null;
		try {
			// Colons are stripped, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF_1.png" in the
			// photo folder.
			String fileName = tag_mac.replace(":", "") + "_1.png";
			String filePath = PathHelper.getPhotoFolderPath() + "/" + fileName;

			file = new File(filePath);
			if (file.exists())
				file.delete();
			file.createNewFile();

			addBitmapToSDCardCache(new_bitmap, file);

		} catch (Exception e) {
			Log.d("DalbenorLog", "e   is " + e);
		} finally {

			// Returning from finally discards any exception. The path comes back whenever the File
			// was built, even if writing failed; the empty string only when the failure came
			// earlier.
			if (file != null)
				return file.getAbsolutePath();
			else
				return "";

		}

	}


	/**
	 * Returns the cropped file itself when it is under 1 MiB (1,048,576 bytes). Otherwise it
	 * reloads the crop, shrinks it to fit 200x200 and saves it as "<mac>_.png" in the same folder,
	 * so both files remain. An empty path from createTagHeaderBmp has length 0 and is returned as
	 * is.
	 */
	public static String createTagHeaderBmp_compressed(Context mContext, String mOriPath, String tag_mac) {

		// mOriPath 原图片
		// mac 设备mac

		String tag_bmp_path = createTagHeaderBmp( mOriPath, tag_mac);
		String result_cache_filename="";

		// 已经小于1M
		if ( new File( tag_bmp_path).length() < (1024*1024) ) {
			result_cache_filename=tag_bmp_path;
		}else {

			File file = null;
			try {
				String fileName = tag_mac.replace(":", "") + "_.png";
				String filePath = PathHelper.getPhotoFolderPath() + "/" + fileName;

				file = new File(filePath);
				// createNewFile runs only after a delete; when no file exists, the
				// FileOutputStream in addBitmapToSDCardCache creates it.
				if (file.exists()){
					file.delete();
					file.createNewFile();
				}

				addBitmapToSDCardCache(createBmpWithLimitedSize(tag_bmp_path,200,200), file);
				result_cache_filename = file.getAbsolutePath();

			} catch (Exception e) {
			} finally {

			}

		}
		// Stays empty if an exception occurred in the compression branch.
		return result_cache_filename;
	}



	// 按比例缩小图片，使宽高不超过给定上限
	public static Bitmap createBmpWithLimitedSize(Bitmap source, int maxWidth, int maxHeight) {
		int width = source.getWidth();
		int height = source.getHeight();
		float scaleWidth = (float)maxWidth / width;
		float scaleHeight = (float)maxHeight / height;

		// When both ratios are at least 1 the image already fits, and the same Bitmap object is
		// returned.
		if (scaleWidth >= 1.0f && scaleHeight >= 1.0f) {
			return source;
		}else {
			// The smaller ratio keeps the aspect ratio. 800x400 against 200x200 gives 0.25 and
			// 0.5, so it scales by 0.25 and yields 200x100.
			float scale = scaleWidth < scaleHeight ? scaleWidth : scaleHeight;

			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			return Bitmap.createBitmap(source, 0, 0,
					source.getWidth(), source.getHeight(),
					matrix, true);
		}

	}

	public static Bitmap createBmpWithLimitedSize(String path, int maxWidth, int maxHeight) {
		Bitmap source = BitmapFactory.decodeFile(path);
		return createBmpWithLimitedSize(source , maxWidth, maxHeight);
	}


	// 本地文件缓存
	public static void addBitmapToSDCardCache(Bitmap bitmap, File mCurrentPhotoFile) {
		FileOutputStream fOut = null;
		// The whole PNG is built in memory before the file is opened. A null result makes write
		// throw, and that exception is printed.
		byte[] buff = bitmapToBytes(bitmap, 100);

		try {
			fOut = new FileOutputStream(mCurrentPhotoFile);
			fOut.write(buff);
			fOut.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fOut != null) {
				try {
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Bitmap 转 byte[]
	public static byte[] bitmapToBytes(Bitmap bitmap, int compresQuality) {
		byte[] bytes = null;
		// The initial capacity is the uncompressed size at four bytes a pixel: 200x200 reserves
		// 160000 bytes. An IOException leaves the result null.
		int size = bitmap.getWidth() * bitmap.getHeight() * 4;
		ByteArrayOutputStream bos = new ByteArrayOutputStream(size);

		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, compresQuality, bos);
			bos.flush();
			bos.close();
			bytes = bos.toByteArray();
		} catch (IOException e) {
		}

		return bytes;
	}

	public static String getTagHeaderFilePath(String tag_mac) {
		// Uses the same "<mac>_.png" name that createTagHeaderBmp_compressed writes, but in the
		// icon folder rather than the photo folder.
		String fileName = tag_mac.replace(":", "") + "_.png";
		return PathHelper.getIconFolderPath()+"/"+fileName;
	}

	// 将byte转化为bitmap
	public static Bitmap getBitmapFromByte(final byte[] bytes) {
		if (bytes != null) {
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} else {
			return null;
		}
	}

	// 将bitmap转化为byte
	public static byte[] getBitmapByte(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}
	

	/**
	 * 图片的缩放方法
	 * 
	 * @param bgimage
	 *            ：源图片资源
	 * @param scaleWidth
	 *            ：宽度缩放率
	 * @param scaleHeight
	 *            ：高度缩放率
	 * @return
	 */
	public static Bitmap zoom(Bitmap bgimage, float scaleWidth, float scaleHeight) {
		// 获取这个图片的宽和高
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		// The output size is the source size times each factor: 100x50 with 2 and 0.5 becomes
		// 200x25.
		return Bitmap.createBitmap(bgimage, 0, 0, (int) width,
				(int) height, matrix, true);
	}

	/**
	 * 获取 SHC 电量百分比 如： 3000 2000 返回 66%
	 * 
	 * @param maxInt
	 *            总电量
	 * @param nowInt
	 *            当前的电量值
	 * @return
	 */
	public static String getSHCollagen(int maxInt, int nowInt) {
		String textSHC = "";
		// Returns an empty string unless maxInt > 0 and 0 <= nowInt <= maxInt. For 3000 and 2000,
		// 200000.0 / 3000.0 rounds half up to 66.67, then everything from the point is cut, giving
		// "66%".
		if (maxInt > 0 && nowInt <= maxInt && nowInt >= 0) {
			int len = 2;
			BigDecimal b1 = new BigDecimal(nowInt * 100.0 + "");
			BigDecimal b2 = new BigDecimal((double) maxInt + "");
			textSHC = b1.divide(b2, len, BigDecimal.ROUND_HALF_UP).toString();
			if (textSHC.indexOf(".") > 0)
				textSHC = textSHC.substring(0, textSHC.indexOf("."));
			textSHC = textSHC + "%";
		}
		return textSHC;
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
		// 4.5 + 0.5 = 5 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 修正图片角度
	 * 
	 * @param path
	 * @param degree
	 */
	public static void saveMatrixImage(String path, int degree) {
		// A degree of 0 leaves the file untouched. Otherwise the image is decoded as RGB_565,
		// which drops alpha, then rotated and written back over the same path as JPEG, whatever
		// its original format.
		if (degree != 0) {
			Bitmap mBitmap = null;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			opts.inDither = false;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			opts.inTempStorage = new byte[32 * 1024];
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			mBitmap = BitmapFactory.decodeFile(path, opts);

			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			Bitmap newbm = Bitmap.createBitmap(mBitmap, 0, 0,
					mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);

			try {
				File file = new File(path);
				FileOutputStream fos = new FileOutputStream(file);
				newbm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();

				if (newbm != null) {
					newbm.recycle();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The output has width and height swapped, so it suits quarter turns (90 or 270).
	 */
	public static Bitmap TransformBitmap(Bitmap bmp, int rotateDeg, float sx,
			float sy, int dx, int dy) {
		float x = 0, y = 0;
		// (x, y) is where the source's top-left corner must land in the output, whose width and
		// height are swapped. At 90 degrees it goes top-right to (height, 0). Any other angle is
		// placed as for 270, at bottom-left (0, width).
		if (rotateDeg == 90) {
			x = bmp.getHeight();
			y = 0;
		} else {
			x = 0;
			y = bmp.getWidth();
		}
		Matrix matrix = new Matrix();
		matrix.setRotate(rotateDeg, bmp.getWidth() / 2f, bmp.getHeight() / 2f);
		matrix.postScale(sx, sy);
		matrix.postTranslate(dx, dy); // 平移
		float[] f = new float[9];
		matrix.getValues(f);
		// f[2] and f[5] are the matrix's current x and y translation; adding the difference moves
		// the mapped corner exactly to (x, y).
		matrix.postTranslate(x - f[2], y - f[5]);

		Bitmap bmp2 = Bitmap.createBitmap(bmp.getHeight(), bmp.getWidth(),
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmp2);
		canvas.drawBitmap(bmp, matrix, new Paint());
		return bmp2;
	}

	/**
	 * 修正移动端图片角度
	 * 
	 * @param path
	 */
	public static void saveMobileMatrixImage(String path) {
		// Unlike saveMatrixImage, the angle comes from the file's EXIF orientation, so a file
		// already marked upright is left unchanged.
		int degree = readPictureDegree(path);
		if (degree != 0) {
			Bitmap mBitmap = null;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			opts.inDither = false;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			opts.inTempStorage = new byte[32 * 1024];
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			mBitmap = BitmapFactory.decodeFile(path, opts);

			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			Bitmap newbm = Bitmap.createBitmap(mBitmap, 0, 0,
					mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);

			try {
				File file = new File(path);
				FileOutputStream fos = new FileOutputStream(file);
				newbm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();

				if (newbm != null) {
					newbm.recycle();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/***
	 * 获取图片角度
	 * 
	 * @param path
	 * @return
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations are mapped. A missing tag, a mirrored orientation or
			// an unreadable file gives 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * 圆 角
	 * 
	 * @param bitmap
	 *            指定处理的图像
	 * @param roundpx
	 *            指定圆角大小
	 * @return Bitmap 处理后的图像
	 */
	public static Bitmap createRoundRectBitmap(Bitmap bitmap, int roundpx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xFF424242);
		canvas.drawRoundRect(rectF, roundpx, roundpx, paint);

		// SRC_IN keeps source pixels only where the rounded rectangle was drawn. The fill colour
		// only serves as an opaque mask and never shows, and the corners stay transparent in the
		// ARGB_8888 output.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawBitmap(bitmap, src, rect, paint);

		return output;

	}
}
