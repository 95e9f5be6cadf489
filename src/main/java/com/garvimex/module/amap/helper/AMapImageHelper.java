/*
 * Supplies the images the map code needs: a folder and unique names for saved screenshots, a
 * writer that stores a bitmap as PNG and asks the media scanner to index it, and marker icons from
 * a resource, a drawable name, a file path or a blank 1x1 bitmap. getImageWH reuses the name
 * lookup to report an icon's size.
 */
package com.garvimex.module.amap.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.view.View;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.garvimex.client.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * 地图用到的图片: 截图的保存位置和保存, 标记图标.
 */
public class AMapImageHelper {

    /**
     * 地图截图保存的目录 (外部存储).
     */
    public static File getImagePath() {
        // Only builds the path to a folder named amap under the shared storage root;
        // saveImageToGallery creates it when needed.
        return new File(Environment.getExternalStorageDirectory(), "amap");
    }

    /**
     * 每次返回一个新的文件名.
     */
    public static String getImageName() {
        return "amap_" + UUID.randomUUID() + ".png";
    }

    /**
     * 写入图片并通知图库扫描. 成功返回 null, 否则返回错误信息.
     */
    public static String saveImageToGallery(Context context, File appDir, String fileName, Bitmap bitmap) {
        if (bitmap == null) return "没有图片";
        // The directory is created only when missing; if mkdirs fails, no file write is attempted
        // and the message names the folder.
        if (!appDir.isDirectory() && !appDir.mkdirs()) return "无法创建目录 " + appDir;
        File file = new File(appDir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument does not matter for lossless PNG; try-with-resources closes the
            // stream even if compressing throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return e.getMessage();
        }
        // The scan is requested after the stream is closed, so the scanner sees the finished file;
        // the null callback means nobody is told when indexing ends.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/png"}, null);
        return null;
    }

    /**
     * 透明的 1x1 图标, 每次新建 (标记文字会画在它上面).
     */
    public static BitmapDescriptor getEmptyBitmapDescriptor() {
        return BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    }

    /**
     * 定位标记的图标.
     */
    public static BitmapDescriptor defaultLocationMarker() {
        return BitmapDescriptorFactory.fromResource(R.drawable.amap_location_marker);
    }

    /**
     * JS 传来的图片名: 先找同名的 drawable, 再当作文件路径; 都没有时返回 null. 图片可变, 以便在上面画文字.
     */
    public static BitmapDescriptor getBitmapDescriptorByName(View view, String name) {
        if (name == null) return null;
        Context context = view.getContext();
        // getIdentifier returns 0 when no drawable has that name, and the lookup then treats the
        // name as a file path.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id != 0) return BitmapDescriptorFactory.fromResource(id);
        if (!new File(name).isFile()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        return BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeFile(name, options));
    }

    /**
     * 该图片的宽高; 没有图片时为 {0, 0}.
     */
    public static int[] getImageWH(View view, String name) {
        BitmapDescriptor bd = getBitmapDescriptorByName(view, name);
        return bd == null ? new int[]{0, 0} : new int[]{bd.getWidth(), bd.getHeight()};
    }
}
