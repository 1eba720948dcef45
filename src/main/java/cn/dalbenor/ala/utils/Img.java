/*
 * Bitmap helpers covering decoding, centre-cropping, downsampling, rounded corners, rotation by
 * EXIF orientation and PNG/JPEG output to files or byte arrays, plus a percentage formatter and a
 * dp-to-pixel conversion. Tag header photos flow through createTagHeaderBmp, which writes a square
 * crop as <mac>_1.png in the photo folder. createTagHeaderBmpCompressed then keeps that file if it
 * is under 1 MiB, or otherwise writes a downsampled <mac>_.png copy. getTagHeaderBitmap reads
 * <mac>_.png from the icon folder and rounds its corners, falling back to a cached default image.
 * Every method is static, and the singleton instance holds no state.
 */
package cn.dalbenor.ala.utils;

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
import android.net.Uri;
import android.util.Log;

import cn.dalbenor.ala.R;
import cn.dalbenor.lib.PathHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

public class Img {
    private static Img ourInstance = new Img();
    /**
     * Decoded once on first request and then shared by every caller.
     */
    static Bitmap _defaultHeaderBmp = null;
    private Img() {

    }

    public static Img getInstance() {
        return ourInstance;
    }

    /**
     * The output is always PNG, which is lossless, so bmp_quality does not change the image. An
     * existing file at the path is overwritten.
     */
    public static void saveBmp(String fileSavePath, Bitmap bmp, int bmp_quality){

        FileOutputStream fOutputStream = null;
        try{
            File saveFile = new File(fileSavePath);
            saveFile.createNewFile();
            fOutputStream = new FileOutputStream(saveFile);
            bmp.compress(Bitmap.CompressFormat.PNG, bmp_quality, fOutputStream);
            fOutputStream.flush();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(fOutputStream != null){
                try {
                    fOutputStream.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
    }




    /**
     * Crops a centred square with side equal to the shorter edge. Example: for a 600x800 image top
     * is 100, so rows 100 to 699 are kept as 600x600; an 800x600 image keeps columns 100 to 699.
     */
    public static String createTagHeaderBmp(String srcBmpPath, String tagMac) {
        // srcBmpPath must decode to a bitmap; a null result would throw at getWidth below.
        Bitmap bmp = BitmapFactory.decodeFile(srcBmpPath);

        int side = Math.min(bmp.getWidth(), bmp.getHeight());
        Bitmap squareBitmap = Bitmap.createBitmap(bmp, (bmp.getWidth() - side) / 2, (bmp.getHeight() - side) / 2, side, side);

        File iconFile = null;
        try {
            // Colons are removed from the mac, e.g. "AA:BB:CC" becomes "AABBCC_1.png".
            String fileName = tagMac.replace(":", "") + "_1.png";
            String filePath = PathHelper.getPhotoFolderPath() + "/" + fileName;
            iconFile = new File(filePath);
            if (iconFile.exists()) {
                iconFile.delete();
            }
            iconFile.createNewFile();
            addBitmapToSDCardCache(squareBitmap, iconFile);

        } catch (Exception e) {
            Log.d("DalbenorLog","e   is " + e);
        }

        // The path is returned even if writing fails after the File object was created. The result
        // is "" only when an exception occurs before iconFile is assigned.
        return iconFile!=null?iconFile.getAbsolutePath():"";
    }

    //将图片压缩存储到SDCard上
    public static String createTagHeaderBmpCompressed(Context context,String path, String tagMac) {

        String headerFilePath = createTagHeaderBmp(path,tagMac);

        String absolutePath="";

        File headerFile = new File(headerFilePath);

        // The threshold is 1024*1024 bytes. A smaller cropped file is used as it is, and its
        // _1.png path is returned.
        if ((headerFile.length())<1024*1024) {
            absolutePath = (new File(headerFilePath)).getAbsolutePath();
        }
        else {

            try {

                Uri headerFileUri = Uri.fromFile(new File(headerFilePath));

                String fileName = tagMac.replace(":", "") + "_.png";
                String filePath = PathHelper.getPhotoFolderPath() + "/" + fileName;

                File iconFile = new File(filePath);
                if (iconFile.exists()) {
                    iconFile.delete();
                    // A new file is only created explicitly when an old one was deleted. If none
                    // existed, the FileOutputStream in addBitmapToSDCardCache creates it.
                    iconFile.createNewFile();

                }

                Bitmap compressedBitmap = Img.createBmpWithLimitedSize(context, headerFileUri, 200, 200);

                Img.addBitmapToSDCardCache(compressedBitmap, iconFile);

                absolutePath = iconFile.getAbsolutePath();
            } catch (Exception e) {

            }


        }

        return absolutePath;

    }


    /**
     * Decodes in two passes: a bounds-only pass to read the dimensions, then a full decode using
     * inSampleSize. Example: a 1200x900 image with a 200x200 limit gives wRatio 6 and hRatio 5, so
     * the sample size is 6 and the decoded image is about 200x150. If either ratio is 1 or less,
     * e.g. 1200x150 gives 6 and 1, no sampling is applied and the full size is decoded.
     */
    public static Bitmap createBmpWithLimitedSize(Context context, Uri imageFilePath, int maxWidth, int maxHeight) throws FileNotFoundException {

        InputStream inStream = null;
        InputStream inStream1 = null;

        BitmapFactory.Options op = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream returns null and only fills in outWidth and
        // outHeight.
        op.inJustDecodeBounds = true;
        inStream = context.getContentResolver().openInputStream(imageFilePath);

        Bitmap pic = BitmapFactory.decodeStream(inStream, null, op);


        int wRatio = (int) Math.ceil(op.outWidth / (float) maxWidth);
        int hRatio = (int) Math.ceil(op.outHeight / (float) maxHeight);

        if (wRatio > 1 && hRatio > 1) {
            if (wRatio > hRatio) {
                op.inSampleSize = wRatio;
            } else {
                op.inSampleSize = hRatio;
            }
        }

        op.inJustDecodeBounds = false;

        // A second stream is opened because the bounds pass has already consumed the first one.
        inStream1 = context.getContentResolver().openInputStream(imageFilePath);

        pic = BitmapFactory.decodeStream(inStream1, null, op);

        try {
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            inStream1.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return pic;
    }

    /**
     * The bitmap is encoded to PNG bytes in memory first, then written over any existing content
     * of the file.
     */
    public static void addBitmapToSDCardCache(Bitmap bitmap, File file) {

        byte[] bytes = bitmapToBytes(bitmap, 100);

        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            os.write(bytes);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    public static byte[] bitmapToBytes(Bitmap bitmap, int quality) {
        byte[] bs = null;
        // The initial buffer capacity is width*height*4, the raw ARGB_8888 size; for example,
        // 200x200 reserves 160000 bytes. The returned array is null if an IOException occurs.
        ByteArrayOutputStream baos_icon = new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight() * 4);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos_icon);
            baos_icon.flush();
            baos_icon.close();
            bs = baos_icon.toByteArray();
        } catch (IOException e) {
        }

        return bs;
    }


    public static String getTagHeaderFilePath(String tagMac) {
        // For example, "AA:BB" maps to <icon folder>/AABB_.png.
        String fileIconName = tagMac.replace(":", "") + "_.png";
        return PathHelper.getIconFolderPath() + "/" + fileIconName;
    }

    public static Bitmap getTagDefaultHeaderBmp(Context context) {
        if (_defaultHeaderBmp == null) {
            _defaultHeaderBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.touxiang_big);
        }
        return _defaultHeaderBmp;
    }

    /**
     * A saved header is decoded, copied with 18 px rounded corners, and the decoded source is
     * recycled. Without a saved header, the shared cached default is returned, so recycling that
     * result would also break later calls.
     */
    public static Bitmap getTagHeaderBitmap(Context context, String tagMac) {
        Bitmap bitmap;
        File iconFile = new File(getTagHeaderFilePath(tagMac));
        if (iconFile.exists()) {
            Bitmap bmpSrc = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
            bitmap = createRoundRectBitmap(bmpSrc, 18);
            bmpSrc.recycle();
        } else {
            bitmap = getTagDefaultHeaderBmp(context);
        }

        return bitmap;
    }


    // 将字节数组转化为图片
    public static Bitmap getBitmapFromByte(byte[] bytes) {

        // A null array gives a null bitmap.
        if (bytes != null) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else
            return null;

    }

    // 将图片转化为字节数组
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

    // 图片的缩放方法
    public static Bitmap zoom(Bitmap bitmap, float widthScale, float heightScale) {
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();

        // 缩放图片动作
        matrix.postScale(widthScale, heightScale);

        // Returns a new scaled bitmap with filtering enabled. For example, scales of 0.5 and 0.5
        // turn 400x300 into 200x150.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);

        return bitmap;
    }

    /**
     * First draws a rounded rectangle as a mask, then draws the source with SRC_IN so it shows
     * only inside the mask, leaving the corners transparent. Only the mask's alpha matters; its
     * grey colour is never visible.
     */
    public static Bitmap createRoundRectBitmap(Bitmap bmpSrc, int roundPixel) {
        Bitmap bmpRes = Bitmap.createBitmap(bmpSrc.getWidth(), bmpSrc.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(bmpRes);
        Paint mPaint = new Paint();
        final Rect rect = new Rect(0, 0, bmpSrc.getWidth(), bmpSrc.getHeight());
        final RectF rectF = new RectF(rect);
        mPaint.setAntiAlias(true);
        mCanvas.drawARGB(0, 0, 0, 0);
        mPaint.setColor(0xff424242);
        mCanvas.drawRoundRect(rectF, roundPixel, roundPixel, mPaint);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mCanvas.drawBitmap(bmpSrc, rect, rect, mPaint);
        return bmpRes;
    }

    /**
     * Returns a whole-number percentage string. It is "" when totalNum <= 0 or num falls
     * outside 0..totalNum.
     */
    public static String getSHCollagen(int totalNum, int num) {
        String percent="";
        if (totalNum>0&&(num<=totalNum)&&num>=0) {
            double tmpNum = num*100.0;
            double tmpTotalNum = totalNum;

            // Each double is turned into decimal text before building the BigDecimal, so the
            // division starts from the printed values, e.g. "300.0" and "5.0".
            String tmpNumStr = "" + tmpNum;
            BigDecimal tmpNumDis = new BigDecimal(tmpNumStr);
            String tmpTotalNumStr = "" + tmpTotalNum;
            BigDecimal tmpTotalNumDis = new BigDecimal(tmpTotalNumStr);

            // ROUND_HALF_UP at two decimals. Example: 3 of 5 gives 300.0 / 5.0 = 60.00.
            BigDecimal resultDis = tmpNumDis.divide(tmpTotalNumDis, 2, BigDecimal.ROUND_HALF_UP);//2 代表小数点后面的2 位
            String result = resultDis.toString(); //得到结果 60.00

            // The decimals are cut off rather than rounded. For example, 2 of 3 gives 66.67, which
            // becomes "66%".
            if (result.indexOf(".")>0) {
                result = result.substring(0, result.indexOf("."));
            }
            percent = result +"%";
        }
        return percent;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example,
        // 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dpValue * scale + 0.5F);
    }
    /**
     * 旋转并保存图片
     * @param imagePath
     * @param degree
     */
    public static void saveMatrixImage(String imagePath,int degree){
       // Overwrites the file at imagePath with a rotated JPEG at quality 100, whatever its
       // original format. Decoding uses RGB_565, so any alpha channel is lost.
       if(degree==0)
           return;
       BitmapFactory.Options options = new BitmapFactory.Options();
       options.inSampleSize = 1;
       options.inDither = false;
       options.inPurgeable = true;
       options.inInputShareable = true;
       options.inTempStorage = new byte[32 * 1024];
       options.inPreferredConfig = Bitmap.Config.RGB_565;
       Bitmap bMap = BitmapFactory.decodeFile(imagePath, options);
       Matrix matrix = new Matrix();
       matrix.postRotate(degree);
       Bitmap bMapRotate = Bitmap.createBitmap(bMap, 0, 0,
               bMap.getWidth(),
               bMap.getHeight(), matrix, true);
       File imgFile = null;
       try {
          imgFile = new File(imagePath);
          FileOutputStream out = new FileOutputStream(imgFile);
           bMapRotate.compress(Bitmap.CompressFormat.JPEG, 100, out);
           out.close();
          if (bMapRotate != null) {
              bMapRotate.recycle();
           }
        } catch (IOException e) {
           e.printStackTrace();
        }
    }

    /**
     * The output canvas is height by width, which fits turns of 90 or 270 degrees.
     */
    public static Bitmap TransformBitmap(Bitmap bm,
                                         int orientationDegree, float sx, float sy, int dx, int dy)
    {
        float targetX, targetY;
        if (orientationDegree == 90)
        {
            targetX = bm.getHeight();
            targetY = 0;
        }
        else
        {
            targetX = 0;
            targetY = bm.getWidth();
        }

        final float[] values = new float[9];

        Matrix m = new Matrix();
        m.setRotate(orientationDegree, (float) bm.getWidth() / 2,
                (float) bm.getHeight() / 2);// 求该点的旋转角度
        m.postScale(sx, sy);// 求该点的缩放程度
        m.postTranslate(dx, dy);// 位移
        m.getValues(values);
        // This correction sets the matrix's final translation to exactly (targetX, targetY). For
        // example, rotating a 400x300 bitmap by 90 degrees draws into a 300x400 canvas with
        // translation (300, 0), so at scale 1 the rotated image fills the canvas.
        float tx = targetX - values[2];
        float ty = targetY - values[5];
        m.postTranslate(tx, ty);// 再次对位移参数进行修正, 以得到正确的结果
        final int w = bm.getWidth();
        final int h = bm.getHeight();
        Bitmap bm1 = Bitmap.createBitmap(h, w, Bitmap.Config.RGB_565);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(bm1);// 用来绘制的Canvas
        canvas.drawBitmap(bm, m, paint);// 将原始bm依据变化后的m重新绘制如bm1中.
        return bm1;
    }

    /**
     * 读取图片属性：旋转的角度
     * @param path 图片绝对路径
     * @return degree旋转的角度
     */
    public static int readPictureDegree(String path) {
        int degree  = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // Only the three pure rotation values map to a degree. Missing, normal or flipped
            // orientations, and a failed read, all give 0.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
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
     * Same as saveMatrixImage, but the angle comes from the file's own EXIF orientation, and
     * nothing is written when that angle is 0.
     */
    public static void saveMobileMatrixImage(String imagePath){
        int degree =  readPictureDegree(imagePath);
        if(degree==0)
           return;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[32 * 1024];
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bMap = BitmapFactory.decodeFile(imagePath, options);
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap bMapRotate = Bitmap.createBitmap(bMap, 0, 0,
                bMap.getWidth(),
                bMap.getHeight(), matrix, true);
        File imgFile = null;
        try {
            imgFile = new File(imagePath);
            FileOutputStream out = new FileOutputStream(imgFile);
            bMapRotate.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            if (bMapRotate != null) {
                bMapRotate.recycle();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
