package com.tordenex.reader.mediaproxy;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.util.Constants;
import app.util.FileUtils;

import net.lingala.zip4j.model.FileHeader;

import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.EncryptedArchive;
import com.tordenex.reader.mediator.ReaderViewMediator;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Map;

public class MediaProxy 
{
	/**
	 * Shared instance; null before init and after shutdown.
	 */
	private static MediaProxy instance;
	/**
	 * Set only by init; fetchHeaders and openStream read a resource flag through it.
	 */
	private static Context appContext;
	private LocalServer server;
	/**
	 * Source for paths under basePath and for non-storage paths in serveFile; handleRequest
	 * creates an empty one on first use if none was set.
	 */
	private EncryptedArchive resourceStore;
	private String basePath="";
	/**
	 * Entry name inside archive for the current zip request, set by extractZip and read by
	 * serveFile and openFile.
	 */
	private String archiveName="";
	private EncryptedArchive archive;
	/**
	 * ETag and length of the last online resource, written by fetchHeaders and read by
	 * serveOnline; both run under a lock on this object so another request cannot swap the values
	 * in between.
	 */
	String etag="";
	long contentLength=0;
	private String onlinePrefix="";
	private String archiveKey="";
	// per-run token the reader sets as its cookie; other local clients don't know it
	private final String authToken = new BigInteger(128, new SecureRandom()).toString(16);
	
	/**
	 * Starts the server immediately. If start fails, for example because the port is taken, the
	 * error is only printed, the server stays not alive, and the next init call builds a new
	 * instance.
	 */
	public MediaProxy(Context context)
	{
		server = new LocalServer();

		try 
		{
			server.start();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	public static MediaProxy getInstance()
	{
		return instance;
	}
	
	// requests the online resource to read its ETag and content length
	private void fetchHeaders(String uri) throws IOException
	{
		  URL url;

		   url = new URL(uri);
		   URLConnection conn = url.openConnection();
		   if (conn instanceof HttpURLConnection)
		   {
		    HttpURLConnection httpConn = (HttpURLConnection) conn;
		    httpConn.setRequestMethod("GET");
		    
		    if (appContext.getResources().getBoolean(R.bool.op2_addRefererHeader) )
				 {
		    	httpConn.setRequestProperty("Referer", "http://referer.example/");
				 }
				 else
				 {
				  Log.d( MediaProxy.class.getName(), "header not added"   );
				 }
				 httpConn.connect();
				 Log.d("Respose","Response Code"+httpConn.getResponseCode()+"  Content Length::"+httpConn.getContentLength());
		    
		    
		   }
		   else 
		   {
		    // A non-HTTP URL throws before the fields below are written, so etag and contentLength
		    // keep the previous request's values.
		    throw new IOException("URL is not an Http URL");
		   }

		   etag =  conn.getHeaderField("Etag");
		   // getContentLength returns -1 when the server sends no length, and serveOnline then
		   // uses that as the file size.
		   contentLength = conn.getContentLength();
		   ((HttpURLConnection) conn).disconnect();

	}
	
	/**
	 * Keeps the directory part without a leading slash: "/books/b1/index.html" becomes
	 * "books/b1/", while a name with no slash, like "index.html", is kept whole. base must be
	 * non-null.
	 */
	public void setBasePath(String base)
	{
		if (base.indexOf("/")==0)
		{
			base = base.substring(1,base.length());
		}
		
		
		if (base.contains("/"))
		{
			int index = base.lastIndexOf('/')+1;
			base = base.substring(0,index);
		}
		basePath = base;
	}
	
	public void setListener(ReaderViewMediator rvm)
	{
		
	}
	
	public String getBaseUrl()
	{
		// Must match the address LocalServer binds and the Host check in serve.
		return "http://127.0.0.1:9543";
	}
	
	public String getAuthToken()
	{
		return authToken;
	}
	
	public void setArchive(EncryptedArchive arch)
	{
		archive = arch;
	}
	
	public void setOnlinePrefix(String prefix)
	{
		onlinePrefix = prefix;
	}
	
	public void setArchiveKey(String key)
	{
		archiveKey = key;
	}
	
	
	/**
	 * Builds a new instance only when none exists or its server has stopped, so repeated calls
	 * reuse a running server; the context is kept for later resource lookups.
	 */
	public static void init(Context context)
	{
		if (instance==null || !instance.server.isAlive())
		{
			appContext = context;
			instance = new MediaProxy(context);
		}
	}
	
	public void setResourceStore(EncryptedArchive store)
	{
		resourceStore = store;
	}
	
	/**
	 * Afterwards getInstance returns null and this object's server field is null, so init must be
	 * called again to get a working server.
	 */
	public void shutdown()
	{
		server.stop();
		instance = null;
		server = null;
	}
	

	/**
	 * Opens a GET on uri and returns its body buffered; startEnd is sent as the Range header
	 * unless it is null or "length_tag". The caller owns the returned stream.
	 */
	public InputStream openStream(String startEnd,String uri) throws IOException
	{
		InputStream rc;
		
		
		URL url;
		   // get URL content

		   url = new URL(uri);
		   URLConnection conn = url.openConnection();
		   if (conn instanceof HttpURLConnection)
		   {
		    HttpURLConnection httpConn = (HttpURLConnection) conn;
		    httpConn.setRequestMethod("GET");
		    if( startEnd!= null && (!startEnd.equalsIgnoreCase( "length_tag")))
		    {
		    httpConn.setRequestProperty( "Range", startEnd );
		    }
		    
			 if (appContext.getResources().getBoolean(R.bool.op2_addRefererHeader) )
			 {
				 httpConn.setRequestProperty("Referer", "http://referer.example/");
			 }
			 else
			 {
			  Log.d( MediaProxy.class.getName(), "header not added"   );
			 }
			 httpConn.connect();
			 Log.d("Respose","Response Code"+httpConn.getResponseCode()+"  Content Length::"+httpConn.getContentLength());
		    
		    
		   }
		   else 
		   {
		    throw new IOException("URL is not an Http URL");
		   }

		   InputStream stream = conn.getInputStream();
		   rc = new BufferedInputStream(stream);
		   return rc;

	}
	
	/**
	 * Builds a fixed-length response whose length is the stream's available() count at that
	 * moment, and returns null if available() throws.
	 */
	private NanoHTTPD.Response newResponse(NanoHTTPD.Response.Status rs, String mimeType,InputStream inp, String fileToken,int rangeStart)
	{
		NanoHTTPD.Response response = null;
		
		try 
		{
			
			Log.d("reader",rs+"available:"+inp.available());
			response = NanoHTTPD.newFixedLengthResponse(rs, mimeType, inp,inp.available());
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			
		}
		
		
		
		return response;
	}

	/**
	 * Returns null when the URL has no extension or MimeTypeMap knows none for it; serve overrides
	 * this for mp4 and mp3 URLs.
	 */
	public String getMimeType(String url){
	    String type = null;
	    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	    Log.d(""+url, "extension "+extension);
	    if (extension != null){
	        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	    }
	    return type;
	}  
	
	/**
	 * NanoHTTPD server bound to the loopback address only, so only clients on the same device can
	 * connect.
	 */
	private class LocalServer extends NanoHTTPD
	{
		
		/**
		 * Handoff slot between openFile and serveFile, touched only inside synchronized(this)
		 * blocks, so concurrent full-file requests cannot take each other's stream.
		 */
		private InputStream currentStream;
		/**
		 * Path of the zip currently open in archive; extractZip uses it to skip reopening.
		 */
		private String openZipPath;
		
        public LocalServer()
        {
                super( "127.0.0.1", 9543);
        }
        
       
        /**
         * Proxies an online resource and forwards a byte range upstream. "bytes=100-199" gives
         * start 100, end 199 and Content-Length 100. With "bytes=100-" the empty end fails to
         * parse, so end stays -1 and becomes contentLength - 1, giving 900 bytes of a 1000-byte
         * file. "bytes=-500" has its dash at index 0 and is served as a 206 covering the whole
         * file from 0.
         */
        private Response serveOnline(String filePath, Map<String, String> headers,String mimeType)
        {        
            Response res = null;
            InputStream fis = null;
            try 
            {
                String etag = MediaProxy.this.etag;
                String range = (String) headers.get( "range" );
                long start = 0, end = -1;
                Log.d("reader","online range:"+range);
                // parse a "bytes=start-end" range header
                if( range != null ) 
                {
                        if( range.startsWith( "bytes=" )) 
                        {
                                range = range.substring( "bytes=".length());
                                int minus = range.indexOf( '-' );
                                if( minus > 0 ) {
                                        try {
                                                start = Long.parseLong( range.substring( 0, minus ));
                                                end = Long.parseLong( range.substring( minus + 1));
                                        }
                                        
                                        catch( NumberFormatException ignored ) {}
                                }
                        }
                }

                long fileSize = contentLength;
                long dataLen = fileSize;
                

                    if ( range != null && start >= 0 ) 
                    {
                                if ( end < 0 ) 
                                {
                                        end = fileSize - 1;
                                }
                                
                                long newLen = end - start + 1;
                                if ( newLen < 0 )
                                {
                                	newLen = 0;
                                }

                                dataLen = newLen;
                                
                                String startEnd = "bytes="+start+"-"+end;
                                fis = openStream(startEnd,filePath);
                                
                                // The upstream body is streamed chunked, while Content-Length and
                                // Content-Range come from the values fetchHeaders stored; an
                                // upstream failure becomes an empty 403.
                                res = newChunkedResponse( Response.Status.PARTIAL_CONTENT, mimeType, fis );
                                res.addHeader( "Content-Length", "" + dataLen );
                                res.addHeader( "Content-Range", "bytes " + start + "-"
                                        + end + "/" + fileSize);
                                res.addHeader( "ETag", etag );
                    }
                    else 
                    {
                                fis = openStream(null,filePath);
                                
                                res = newChunkedResponse( Response.Status.OK, mimeType, fis );
                                
                                res.addHeader( "Content-Length", "" + dataLen );
                                res.addHeader( "ETag", etag );
                    }
                
            }
            catch( IOException e ) 
            {
                res = newFixedResponse( Response.Status.FORBIDDEN, "text/plain", null);
            }
            
            return res;
        }
        
        /**
         * Serves a local or zipped file with range support. The ETag is a hex hash of path,
         * modification time and size: it comes from the file for plain storage files and from the
         * zip entry when the archive is open, and paths outside storage get an empty ETag. The
         * size comes from the file, the archive entry or resourceStore, matching how the stream is
         * opened below.
         */
        private Response serveFile( String filePath, Map<String, String> headers,String mimeType )
        {
        	Log.d("JSLog","filePath2 ----  "+filePath);
        	
            Response res = null;
            InputStream fis = null;
            try 
            {
            	String etag = "";
            	File fileToOpen = null;
            	
            	if(filePath.contains("storage/"))
            	{
            		if(!filePath.toLowerCase().contains(".zip"))
            		{
            			fileToOpen = new File(filePath);
            			etag =  Integer.toHexString((fileToOpen.getAbsolutePath() + fileToOpen.lastModified() + "" + fileToOpen.length()).hashCode());
            		}
            		else if( archive.isOpen() )
                	{
                		FileHeader entry = archive.findEntry( archiveName );
                		etag =  Integer.toHexString((filePath + entry.getLastModifiedTime() + "" + entry.getUncompressedSize()).hashCode());
                	}
            	}
            	
                 
                String range = (String) headers.get( "range" );
                long start = 0, end = -1;
                Log.d("reader","range:"+range);
                // parse a "bytes=start-end" range header
                if( range != null ) 
                {
                        if( range.startsWith( "bytes=" ))
                        {
                                range = range.substring( "bytes=".length());
                                int minus = range.indexOf( '-' );
                                if( minus > 0 ) 
                                {
                                        try 
                                        {
                                                start = Long.parseLong( range.substring( 0, minus ));
                                                end = Long.parseLong( range.substring( minus + 1));
                                        }
                                        
                                        catch( NumberFormatException ignored )
                                        {
                                        	
                                        }
                                }
                        }
                }

                long fileSize = 0;
                
                if(filePath.contains("storage/"))
            	{
            		if(!filePath.toLowerCase().contains(".zip"))
            		{
            			fileSize = fileToOpen.length();
            		}
            		else
            		{
            			fileSize = archive.getSize(archiveName);
            		}
            	}
            	else
            	{
            		fileSize = resourceStore.getSize(filePath);
            	}
               
                
                long dataLen = fileSize;
                

                    if ( range != null && start >= 0 ) 
                    {
                    	
                        // A start at or past the end, such as start 1000 for a 1000-byte file,
                        // gets a 416 with an empty body.
                        if ( start >= fileSize ) 
                        {
                                res = newFixedResponse( Response.Status.RANGE_NOT_SATISFIABLE,"text/plain",null);
                                res.addHeader( "Content-Range", "bytes 0-0/" + fileSize);
                                res.addHeader( "ETag", etag );
                        }
                        else 
                        {
                                if ( end < 0 ) 
                                {
                                        end = fileSize - 1;
                                }
                                
                                // Example: start 200 with no end on a 1000-byte file gives end 999
                                // and a length of 800.
                                long newLen = end - start + 1;
                                if ( newLen < 0 )
                                {
                                	newLen = 0;
                                }

                                dataLen = newLen;
                                if(filePath.contains("storage/"))
                            	{
                            		if(filePath.toLowerCase().contains(".zip") )
                            		{
                            			fis = archive.openStream(archiveName);
                                    	fis.skip(start);
                                    	
                            		}
                            		else
                            		{
                            			 // newFixedResponse uses available() as the body length,
                            			 // so the override below makes exactly newLen bytes go out
                            			 // after the skip.
                            			 final long limit = newLen;
                            			 // reports only the length of the requested range as available
                            			 fis = new FileInputStream(fileToOpen)
	                                     {
	                                     	@Override
	                     				    public int available() throws IOException 
	                     				    {
	                     				    	return (int) limit;
	                     				    }
	                                     };
	                                     fis.skip(start);
                            		}
                                    
                               	}
                            	else
                            	{
                              		fis = resourceStore.openStream(filePath);
                              		fis.skip(start);
                              		
                               }
                                
                                res = newFixedResponse( Response.Status.PARTIAL_CONTENT, mimeType, fis );
                                res.addHeader( "Content-Length", "" + dataLen );
                                res.addHeader( "Content-Range", "bytes " + start + "-"
                                        + end + "/" + fileSize);
                                res.addHeader( "ETag", etag );
                                
                        }
                    }
                    else 
                    {
                                // openFile and the read of currentStream share one lock, so
                                // another request cannot replace currentStream in between; a null
                                // stream means the open failed and ends as a 403 through the
                                // IOException handler.
                                synchronized (this)
                                {
                                	openFile(filePath);
                                	fis = currentStream;
                                }
                                if (fis == null)
                                {
                                	throw new FileNotFoundException(filePath);
                                }
                                
                                res = newFixedResponse( Response.Status.OK, mimeType, fis );
                                
                                
                                res.addHeader( "Content-Length", "" + dataLen );
                                res.addHeader( "ETag", etag );
                    }
                
	            }
	            catch( IOException e ) 
	            {
	            	res = newFixedResponse( Response.Status.FORBIDDEN, "text/plain", null);
	            }
	            
	            return res; 
        }
        
        // opens the archive for the given path if not already open and returns the path of its zip file
        private synchronized String extractZip(String filePath)
        {
        	// Reuses the open archive only when both the requested file name and its zip path
        	// match the last open. Otherwise the old archive is closed and the zip variant of the
        	// path is opened with the key derived from archiveKey.
        	if (archive.isOpen() && FileUtils.getFileName(filePath).equals(archiveName) && FileUtils.renameExtension( filePath, "zip").equals(openZipPath))
        	{
        		return openZipPath;
        	}
        	archive.close();
    		archiveName = FileUtils.getFileName(filePath);
    		
    		filePath = FileUtils.renameExtension( filePath, "zip");
    		String key=AppUtils.decodeXorBase64( archiveKey,Constants.keyBytes);
    		
    		
    		archive.open(filePath, key);
    		openZipPath = filePath;
    		
    		return filePath;
        }
        
        public Response handleRequest(String filePath,Map<String, String> headers,String mimeType)
        {
        	InputStream fis = null;
        	NanoHTTPD.Response res= null;
        	Log.d("handleRequest url",filePath);
        	String baseUrl = getBaseUrl();
        	
        	// Route order matters: basePath starts as an empty string, which every String
        	// contains, so all requests go to resourceStore until setBasePath is called.
        	if(filePath.contains(basePath))
        	{
        		if (resourceStore==null)
        		{
        			resourceStore = new EncryptedArchive();
	        	}
	        	
	        	// Collapses double slashes and drops one leading slash so the path matches
	        	// resourceStore entries; for example, "/books//b1/a.mp3" becomes "books/b1/a.mp3".
	        	filePath = filePath.replace("//", "/");
				if (filePath.indexOf("/")==0)
				{
					filePath = filePath.substring(1,filePath.length());
				}
	        		
				fis = resourceStore.openStream(filePath);
				res = newResponse(Response.Status.OK, mimeType, fis, filePath,0);
				
        	}
        	else if(filePath.contains("/storage"))
        	{
				// Any ".." segment is refused with a 403 before the path reaches the file system
				// or the archive.
				if (hasParentSegment(filePath))
				{
					return newFixedResponse(Response.Status.FORBIDDEN, "text/plain", null);
				}
				
				String storagePath = filePath.replace(baseUrl+"/", "");
				
				if( archive != null )
				{
					// With an archive set, storagePath is replaced by the zip path from
					// extractZip, which serveFile recognises by the ".zip" it contains.
					storagePath = extractZip(filePath);
				}
				
				android.util.Log.d("JSLogs", "filePath"+storagePath);
				
				res = serveFile(storagePath,headers,mimeType);
        	}
        	else 
        	{
        		
        		// Drops the leading slash and appends the rest to onlinePrefix; for example,
        		// prefix "P/" and path "/a/b.mp4" give "P/a/b.mp4".
        		String fileOnlineURI = onlinePrefix+filePath.substring( 1 );
        		Log.d("JSLog mediaproxy url","filePath ---- "+fileOnlineURI);
        		Log.d("JSLog mediaproxy url","fileOnlineLength::"+contentLength+"::etag::"+etag);
        		// The lock on the outer object keeps one request's fetchHeaders and serveOnline
        		// together, so another online request cannot overwrite etag and contentLength in
        		// between. A fetchHeaders failure is only logged, and serving continues with the
        		// stored values.
        		synchronized (MediaProxy.this) {
        		try {
					  fetchHeaders(fileOnlineURI);
				} catch (Exception e) {
				 Log.d("mediaproxy","Exception throws"+e.toString());
				 e.printStackTrace();
				  
				}
        		res= serveOnline(fileOnlineURI,headers,mimeType);
        		}
        	}
        	
        	
        	return res;
            
        }
        
        

		@Override
		public Response serve(IHTTPSession session) 
		{
			
			String url = session.getUri();
			Map<String, String> headers = session.getHeaders(); 
			CookieHandler cookies = session.getCookies();
			Log.d("JSLogs_url","Mediamanger urls in EpubMediaManager"+url);
			// only local requests carrying the expected auth cookie are served
			String host = headers.get("host");
			if (host!=null && (!host.equals("127.0.0.1:9543")))
			{
				return null;
			}
			// Without cookies, or with a missing or wrong authToken, the method returns null
			// instead of a response.
			if (cookies!=null)
			{
				String auth = cookies.read("authToken");
				if (auth!=null && (auth.equals(authToken)))
				{
						String mimeType = getMimeType(url);
						
						// mp4 matches anywhere in the URL, mp3 only as the ending, and either one
						// replaces the MimeTypeMap result.
						if (url.toLowerCase().contains(".mp4"))
						{
							mimeType = "video/mp4";
						}
						
						else if (url.toLowerCase().endsWith("mp3"))
						{
							mimeType = "audio/mp3";
						}
						
						// Triple slashes are collapsed before double ones, so "//storage///x"
						// becomes "//storage/x" and then "/storage/x".
						url = url.replace("///", "/");
						url = url.replace("//", "/");
						String filePath = url;
						
						Log.d("JSLog mediamanager","filePath ---- "+url);
						
						
						return handleRequest(filePath, headers,mimeType);
				}
			}
			
			return null;
		}
		
		/**
		 * Opens the full stream into currentStream, clearing it first so a missing file leaves it
		 * null, which serveFile turns into a 403. Zip paths read the entry archiveName from the
		 * open archive, and paths without "storage/" read from resourceStore.
		 */
		private void openFile(String filePath)
		{
			if(filePath.contains("storage/"))
        	{
				
        		try
        		{
        			currentStream = null;
        			InputStream fis = null;
	        		if(filePath.toLowerCase().contains(".zip") )
	        		{
	        			fis = archive.openStream(archiveName);	
	                     
	        		}
	        		else
	        		{
	        			fis = new FileInputStream( new File(filePath) );
	        		}
	        		
	        		currentStream = fis;
        		} 
        		catch (FileNotFoundException e) 
        		{
					e.printStackTrace();
				}
        		
        	}
        	else
        	{
          		currentStream = resourceStore.openStream(filePath);	                                 
          		
           	}
		}

		/**
		 * Splits on both slash kinds, so "a/../b" and "a\..\b" are rejected while "a/..b" is not.
		 */
		private boolean hasParentSegment(String path)
		{
			for (String segment : path.split("[/\\\\]"))
			{
				if (segment.equals(".."))
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * NanoHTTPD sets no length on this response, so serveOnline adds its own Content-Length
		 * header.
		 */
		private Response newChunkedResponse( Response.Status status,String mimeType, InputStream inputStream ) 
		{
			return NanoHTTPD.newChunkedResponse( status, mimeType, inputStream);
		}
		
		/**
		 * Uses available() as the fixed body length, and falls back to a chunked body if
		 * available() throws.
		 */
		private NanoHTTPD.Response newFixedResponse( Response.Status status,String mimeType,InputStream inputStream)
        {
			if (inputStream == null)
			{
				// empty body, e.g. for error responses
				return NanoHTTPD.newFixedLengthResponse(status, mimeType, null, 0);
			}
			try 
			{
				Log.d("reader","available:"+inputStream.available());
				return NanoHTTPD.newFixedLengthResponse(status, mimeType, inputStream,inputStream.available());
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				
				return NanoHTTPD.newChunkedResponse(status, mimeType, inputStream);
			}
        	
        }
	
	}
	
}
