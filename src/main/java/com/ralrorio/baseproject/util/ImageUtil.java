package com.ralrorio.baseproject.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtil {

    /**
     * Scales the image "what" (a URI when it has a scheme, else a file name under localPath),
     * keeping its proportions, to width when width > 0, and down to maxWidth when maxWidth > 0 and
     * the image is wider, and writes it back in place as JPEG at quality.
     */
    public static void resize(ContentResolver resolver, String packageName, String localPath, String what, int width, int maxWidth, int quality) {
        try {
            Uri uri = Uri.parse(what);
            if (uri.getScheme() == null) uri = Uri.fromFile(new File(localPath, what));
            InputStream in = resolver.openInputStream(uri);
            Bitmap image = BitmapFactory.decodeStream(in);
            in.close();
            int newWidth = width > 0 ? width : image.getWidth();
            if (maxWidth > 0 && newWidth > maxWidth) newWidth = maxWidth;
            Bitmap scaled = Bitmap.createScaledBitmap(image, newWidth, image.getHeight() * newWidth / image.getWidth(), true);
            OutputStream out = resolver.openOutputStream(uri);
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
