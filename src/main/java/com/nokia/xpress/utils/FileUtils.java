/*
 * Stores and loads bitmaps as files in the app's private internal storage, keyed only by file
 * name, and deletes or checks those files. Every method swallows its exceptions, so failure shows
 * only as a false or null result. getImage checks fileExists before opening, so a missing file
 * quietly yields null.
 */
package com.nokia.xpress.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtils
{
    public static boolean saveImage(Context context, String filename, Bitmap image)
    {
        boolean result = false;

        if ((filename != null) && (image != null))
        {
            FileOutputStream fOut = null;

            try
            {
                fOut = context.openFileOutput(filename, Context.MODE_PRIVATE);
                // Quality 60 of 100 is lossy, so an image read back through getImage is not
                // pixel-identical; a false from compress becomes the method's result.
                boolean compressed = image.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
                fOut.flush();
                result = compressed;
            }
            catch (Exception ex)
            {
            }
            finally
            {
                if (fOut != null)
                {
                    try
                    {
                        // Closing in finally releases the stream on both paths; a failure here is
                        // ignored and does not change the result.
                        fOut.close();
                    }
                    catch (Exception exx)
                    {

                    }
                }
            }
        }

        return result;
    }

    public static Bitmap getImage(Context context, String filename)
    {
        Bitmap image = null;

        if (filename != null)
        {
            FileInputStream fIn = null;

            // Throwable is caught, so even an error raised while decoding a large bitmap ends as a
            // null return.
            try
            {
                if (fileExists(context, filename))
                {
                    fIn = context.openFileInput(filename);
                    image = BitmapFactory.decodeStream(fIn);
                }
            }
            catch (Throwable ex)
            {
            }
            finally
            {
                if (fIn != null)
                {
                    try
                    {
                        fIn.close();
                    }
                    catch (Exception exx)
                    {

                    }
                }
            }
        }

        return image;
    }

    public static void deleteFile(Context context, String filename)
    {
        if (filename != null)
        {
            try
            {
                context.deleteFile(filename);
            }
            catch (Exception ex)
            {

            }
        }
    }

    public static boolean fileExists(Context context, String filename)
    {
        boolean exists = false;
        try
        {
           // Any exception from resolving the path, such as for a name containing a path
           // separator, reports false.
           exists = context.getFileStreamPath(filename).exists();
        }
        catch (Exception ex)
        {

        }
        return exists;
    }
}
