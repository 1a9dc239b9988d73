/*
 * Downloads a URL to a file on a background thread and reports the outcome to registered Observers
 * as NamedPayload events. init creates one shared instance, which getInstance returns; getInstance
 * gives null before init or after reset. pendingUrls stops the same URL from being fetched twice
 * at once: downloadFile checks and marks the URL, and fetchToFile reads the whole response into
 * memory and writes the target. onPostExecute then clears the mark and publishes the saved path
 * under the caller's event name, while a failure publishes "failedToLoadFile" with the URL.
 */
package com.taldatra.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import app.events.NamedPayload;
import app.util.Constants;

import com.taldatra.openpage.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Observable;

import org.apache.http.util.ByteArrayBuffer;

public class DownloadManager2 extends Observable {

	private static DownloadManager2 instance;
	
	private Context context;
	
	/**
	 * URLs currently being fetched; every access synchronizes on the list because background tasks
	 * and the main thread both touch it.
	 */
	private ArrayList<String> pendingUrls = new ArrayList<String>();
	
	public static DownloadManager2 getInstance(){
		
		return instance;
	}
	
	/**
	 * Only the first call's context is kept; later calls do nothing until reset clears the
	 * instance.
	 */
	public static void init(Context context){
		
		if ( instance == null )
			instance = new DownloadManager2(context);
	}
	
	public DownloadManager2(Context context){
		this.context = context;
		
	}
	
	/**
	 * Returns at once; the result arrives later as an observer event carrying eventName and the
	 * file path.
	 */
	public void downloadFile(final String url,final String dir,final String fileName,final String eventName){
		
		// Runs on the thread-pool executor, so several downloads can proceed in parallel instead
		// of one after another.
		new DownloadTask<Void,Void,String>(){
			
			private File target;
			
			@Override
			protected String doInBackground(Void... unused) {
				
				File dirFile = new File(dir);
				dirFile.mkdirs();
				target = new File(dirFile,fileName);
				
				// The existence check and the add share one lock, so two tasks for the same URL
				// cannot both start fetching.
				synchronized (pendingUrls) {
				// An existing file counts as success without downloading again; a URL already in
				// progress returns "" so that only the first task publishes.
				if ( target.exists() || pendingUrls.contains(url)) {
					
					if( target.exists() ) {
						
						return url;
						
					}else {
						
						return "";
					}
				}
				  
				// Marked before fetching so that a concurrent request for the same URL sees it as
				// pending.
				pendingUrls.add(url);
				}
				// On failure, fetchToFile has already removed the URL from pendingUrls and
				// published the failure event.
				if ( !fetchToFile(url,target,eventName) ) {
					return "";
				}
				return url;
			}

			@Override
			protected void onPostExecute(String result) {
				
				// An empty result means there is nothing new to announce, so no success event is
				// sent.
				if ( !result.equals("")){
					
					synchronized (pendingUrls) {
						pendingUrls.remove(url);
					}
					
					// onPostExecute runs on the main thread, so success events reach observers
					// there, while failure events come from the background thread.
					publishEvent(eventName,target.getPath());
				}
				
				
				super.onPostExecute(result);
			}
			
			
		}.withContext(context)
		.executeOnExecutor(DownloadTask.THREAD_POOL_EXECUTOR);
		
	}
	
	/**
	 * Returns true only after the whole body is written to target; an IOException clears the
	 * pending mark and publishes "failedToLoadFile".
	 */
	private boolean fetchToFile(String url,File target,String eventName){
		
                boolean status = false;
                
                try {
                        URL imageUrl = new URL(url);
                        URLConnection connection = imageUrl.openConnection();
                        
                        Resources resources=context.getResources();
                        
                        //Adds a referer header for the cover image when the media proxy and the referer header are enabled
                        if (resources.getBoolean(R.bool.op2_ENABLE_MEDIA_PROXY) && resources.getBoolean(R.bool.op2_addRefererHeader) && eventName.equals("successLoadingCoverImage")) {
                            
                            String headerReferer = Constants.refererHeader;
                            String headerRefererValue = "http://referer-host.example/";
                            
                            connection.addRequestProperty(headerReferer, headerRefererValue);
                        }
                    
                        
                        InputStream inputStream = connection.getInputStream();
                        
                        // Starts at 5000 bytes and grows as bytes are appended, so the entire
                        // response is held in memory before anything is written.
                        ByteArrayBuffer buffer = new ByteArrayBuffer(5000);
                        
                        try {
                        BufferedInputStream bufferedInputStream = 
                                        new BufferedInputStream(inputStream);
                        
                        int current = 0;
                        
                        // Reads one byte at a time from the buffered stream until read returns -1
                        // at end of stream.
                        while((current = bufferedInputStream.read()) != -1){
                                
                                buffer.append((byte)current);
                        }
                        } finally {
                                inputStream.close();
                        }
                        
                        // Opened only after the full download succeeded, so a failed fetch neither
                        // creates nor overwrites the target.
                        FileOutputStream fileOutputStream = 
                                        new FileOutputStream(target);
                        
                        try {
                        fileOutputStream.write(buffer.toByteArray());
                        
                        fileOutputStream.flush();
                        } finally {
                                fileOutputStream.close();
                        }
                        status = true;
                        
                
                } catch (IOException e) {
                        e.printStackTrace();
                        synchronized (pendingUrls) {
                                pendingUrls.remove(url);
                        }
                        publishEvent("failedToLoadFile",url);
                }
                
                return status;
        }
        
	private void publishEvent(String name, Object payload){
		
		NamedPayload event = new NamedPayload(name,payload);
		
		// Observable notifies only when the changed flag is set, so setChanged must come before
		// notifyObservers.
		setChanged();
		notifyObservers(event);
		clearChanged();
		
	}
	
	/**
	 * Clears the shared instance so the next init creates a new one; this object keeps working for
	 * anyone still holding it.
	 */
	public void reset(){
		instance = null;
	}

	/**
	 * withContext returns the same task unchanged so that executeOnExecutor can be chained onto
	 * it.
	 */
	public abstract class DownloadTask<Params,Progress,Result> extends AsyncTask<Params,Progress,Result>{
		
		public DownloadTask<Params,Progress,Result> withContext(Context context){
			
			return this;
			
		}
		
	}
	
}
