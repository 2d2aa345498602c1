/*
 * Runs one named action on its own thread, started by the constructor, and reports the outcome to
 * a Handler as a Message whose what field holds one of the codes. Only "downloadImage", matched
 * ignoring case, is handled. It reads "url" and "path" from the map, decodes the fetched image
 * into a Bitmap and writes it to path as PNG. Other action names do nothing and send no message.
 */
package com.velnelio.LiveMatches;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class Threader implements Runnable{

	public static final int MSG_SUCCESS 				= 1;
	public static final int MSG_ERROR 					= -1;
	public static final int MSG_ERROR_NULL 				= -2;
	public static final int MSG_ERROR_IO 				= -3;
	
	/**
	 * downloadImage reports one of these four codes; negative values mean failure.
	 */
	public static final int MSG_DOWNLOAD_IMAGE_SUCCESS  = 100;
	public static final int MSG_DOWNLOAD_IMAGE_ERROR 	= -100;
	public static final int MSG_DOWNLOAD_IMAGE_ERROR_NULL = -200;
	public static final int MSG_DOWNLOAD_IMAGE_ERROR_IO = -300;
	
	String threadName;
	Thread thread;
	Activity activity;
	
	String actionName;
	Map<String, String> data;
	
	private Handler threaderMsgHandler;	
	
	/**
	 * Creates no thread, so interrupt does nothing afterwards.
	 */
	public Threader() {
		
	}
	public Threader(String _threadName, String _actionName, Map<String, String> _data, Handler _threaderMsgHandler, Activity _act) {
		this.threadName = _threadName;
		// The thread is created here but started only at 343, after every field that run reads has
		// been assigned.
		this.thread = new Thread(this, threadName);
		this.actionName = _actionName;
		this.data = _data;
		this.threaderMsgHandler = _threaderMsgHandler;
		this.activity = _act;
		thread.start();
	}
	public void interrupt() {
		try {
			if(this.thread != null && this.thread.isAlive()) this.thread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void run() {
		if(actionName.equalsIgnoreCase("downloadImage")) this.downloadImage();
	}
	
	public void downloadImage(){
		// Taken from the message pool. Each path sets what, and the message is sent once after
		// success or any Exception.
		Message msg = Message.obtain();
		try {

			String url  = data.get("url");
			String path = data.get("path");
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			try {
				connection.setDoInput(true);
				connection.connect();
				try (InputStream input = connection.getInputStream()) {
					// decodeStream returns null when the data is not a decodable image; compress
					// then throws a NullPointerException, which is reported as
					// MSG_DOWNLOAD_IMAGE_ERROR_NULL.
					Bitmap myBitmap = BitmapFactory.decodeStream(input);

					try (FileOutputStream out = new FileOutputStream(path)) {
						// PNG is lossless, so the quality value of 100 is ignored.
						myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					}
				}
			} finally {
				// Runs after both streams have been closed by their try-with-resources blocks.
				connection.disconnect();
			}

			msg.what = MSG_DOWNLOAD_IMAGE_SUCCESS;

		} catch (NullPointerException exception) {
			exception.printStackTrace();
			msg.what = MSG_DOWNLOAD_IMAGE_ERROR_NULL;
		} catch (IOException exception) {
			exception.printStackTrace();
			msg.what = MSG_DOWNLOAD_IMAGE_ERROR_IO;
		} catch (Exception exception) {
			exception.printStackTrace();
			msg.what  = MSG_DOWNLOAD_IMAGE_ERROR;

		}

		// Delivered on the thread of the handler's looper, not on this worker thread.
		threaderMsgHandler.sendMessage(msg);
	}
}
