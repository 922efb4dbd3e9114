/*
 * Downloads an image from a URL on a background thread and inserts it into the device's image
 * gallery. execute starts a thread that runs Task. Task opens the connection, copies the stream
 * into a temporary file in app-private storage, hands that file to MediaStore and then deletes it.
 * Registered listeners hear the outcome on that worker thread, not the UI thread.
 */
package com.braneria.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloader which downloads an image from a URL and saves it to the image gallery
 */
public class ImageDownloader {
    
    /**
     * Used when the URL path is empty or ends with '/'.
     */
    private static final String DEFAULT_FILE_NAME = "gsImage.bin";
    private static final int BUFFER_SIZE = 512;

    /**
     * Listeners are called from the download thread, so any UI work in them has to be posted to
     * the main thread.
     */
    private List<ImageDownloadListener> listeners;
    
    private Context appContext;

    public ImageDownloader(Context context) {
        // Only the application context is kept, so the downloader does not hold on to the context
        // that was passed in.
        appContext = context.getApplicationContext(); 
        listeners = new ArrayList<ImageDownloadListener>();
    }
    
    public void addDownloadListener(ImageDownloadListener listener) {
        listeners.add(listener);
    }

    /**
     * Each call starts its own thread and returns at once; the result arrives only through the
     * listeners.
     */
    public final void execute(String networkUri) {
        new Thread(new Task(networkUri)).start();
    }

    class Task implements Runnable {
        String networkUri;

        public Task(String networkUri) {
            this.networkUri = networkUri;
        }

        @Override
        public void run() {
           // Network I/O is not allowed on the main thread, and when assertions are enabled this
           // check enforces it.
           assert !isRunningOnUiThread(); 
            
            try {
                URL url = new URL(networkUri);
                URLConnection connection = url.openConnection();
                connection.setUseCaches(false);
                connection.getContentLength();
                
                // The last path segment names both the temporary file and the gallery entry.
                String fileName = getFileName(url, DEFAULT_FILE_NAME);
                
                InputStream networkInStream = connection.getInputStream();
                writeToFile(fileName, networkInStream);
                
                // The listener receives the file name, not the gallery entry.
                fireSuccess(fileName);
            } catch (Exception e) {
                // Errors from the URL, the connection, the copy and the gallery insert all reach
                // the listeners here.
                fireFailure(e);
            }
        }
    }
    
    // TODO: Not checking if the file was already downloaded and saved.  Need to write code to check count in table to see if we need to delete from the gallery first.
    private void writeToFile(String fileName, InputStream networkInStream) throws Exception {
        // The temporary file lives in app-private storage and is deleted after the gallery insert.
        // A failed copy deletes the partial file; if the insert fails, the delete is skipped. The
        // exception reaches the listeners through fireFailure.
        File outFile = new File(appContext.getFilesDir(), fileName);
        BufferedInputStream in = new BufferedInputStream(networkInStream);
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile), BUFFER_SIZE);
        try {
            copyStream(in, out);
        } catch (IOException e) {
            outFile.delete();
            throw e;
        } finally {
            in.close();
            out.close();
        }
        
        saveImageToGallery(fileName, outFile.getPath());
        outFile.delete();
    }

    private void saveImageToGallery(String fileName, String path) throws FileNotFoundException {
        // insertImage copies the file into the MediaStore; a null result skips the broadcast
        // without raising an error, so success is still reported.
        String insertedImageUrl = MediaStore.Images.Media.insertImage(appContext.getContentResolver(), path, fileName, "");
        
        // notify the media scanner that the gallery changed
        if (insertedImageUrl != null) {
          appContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }
    
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] data = new byte[BUFFER_SIZE];
        int bytes;
        // read returns -1 at end of stream, which ends the loop.
        while ((bytes = in.read(data, 0, data.length)) >= 0) {
            out.write(data, 0, bytes);
        }
    }
    
    /**
     * For "/img/cat.jpg" idx is 4, so this returns "cat.jpg"; for "/img/" the slash is the last
     * character and the default name is kept.
     */
    private String getFileName(URL url, String defaultFileName) {
        String fileName = defaultFileName;
        
        String urlPath = url.getPath();
        int idx = urlPath.lastIndexOf('/');
        
        if (idx >= 0 && idx < urlPath.length() - 1) {
            fileName = urlPath.substring(idx + 1);
        }
        
        return fileName;
    }
      
    private boolean isRunningOnUiThread() {
        return (Thread.currentThread() == Looper.getMainLooper().getThread());
    }

    private void fireFailure(Exception exception) {
        for (ImageDownloadListener listener : listeners) {
            listener.onFailure(exception);
        }
    }

    private void fireSuccess(String fileName) {
        for (ImageDownloadListener listener : listeners) {
            listener.onSuccess(fileName);
        }
    }
    
    public interface ImageDownloadListener {
        void onSuccess(String fileName);
        void onFailure(Exception exception);
    }
}
