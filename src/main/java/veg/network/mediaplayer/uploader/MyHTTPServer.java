/*
 * Runs a NanoHTTPD web server that lets a browser list, download, delete and upload files in one
 * upload directory. A GET returns the JSON listing, a download, or a delete under that directory,
 * or else an app asset. A POST to /upload parses one multipart part by hand and streams its bytes
 * into a temp file, which the directory manager then moves in. The directory manager sits in a
 * static field that each constructor replaces. setContext and setCallbackInterface must run before
 * requests arrive, because asset serving, the listing and the upload broadcast use the context,
 * and a finished upload calls the callback.
 */
package veg.network.mediaplayer.uploader;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import veg.network.mediaplayer.activity.UploaderActivity;

public class MyHTTPServer extends NanoHTTPD {
	
	final String LOG_TAG = "ServiceHTTPD";
	
    static final int DEFAULT_PORT = 8080;
    
    int port = DEFAULT_PORT;
    
	/**
	 * Static, so the service's Runner.stop reaches it without a server reference; the most
	 * recently built server replaces any earlier one.
	 */
	public static UploadDirectoryManager uploadDir = null;
    
	Context context;

	protected MyService.EventCallbackInterface cb = null;

	public MyHTTPServer() throws IOException {
        super(DEFAULT_PORT);
        uploadDir = new UploadDirectoryManager();
	}

    public MyHTTPServer( String uploadDirPath ) throws IOException {
        super(DEFAULT_PORT);
        uploadDir = new UploadDirectoryManager(uploadDirPath);
    }

    public MyHTTPServer(int port, String uploadDirPath ) throws IOException {
        super(port);
        uploadDir = new UploadDirectoryManager(uploadDirPath);
    }

    public void setContext(Context c) {
    	context = c;
    	uploadDir.setContext(context);
    }

	public void setCallbackInterface(MyService.EventCallbackInterface callback) {
		cb = callback;
	}

	public String getHostUri() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();

				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ipaddr = inetAddress.getHostAddress()
								.toUpperCase();
						// Upper-casing does not change dotted IPv4 text, so IPv4 addresses still
						// pass this test while IPv6 ones fail and are skipped.
						if (InetAddressUtils.isIPv4Address(ipaddr)) {
							return "http://" + ipaddr + ":" + getPort() + "/";
						}
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return null;
	}
    
	@Override
	public Response serve(IHTTPSession session) {
		final String mCSS = "text/css";
		final String mHTML = "text/html";
		Response resp;
		
		Method method = session.getMethod();
		String url = session.getUri();
		
		if (Method.GET.equals(method)) {
			if( url.startsWith("/api/files")) {
				// Get list of files
				ArrayList<String> files = uploadDir.listFiles();
				
				JSONObject fileObjs = new JSONObject();

				try {
					JSONArray jArray = new JSONArray(files);
					fileObjs.put("files", jArray);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
					
				// The body sent is the directory manager's JSON: file entries, storage totals, the
				// pro flag and the app name.
				String fileList = uploadDir.toJSON().toString();
				
				resp = new Response(Response.Status.OK, "application/json", fileList);
			} else if( url.startsWith("/download")) {
				Map<String, String> params = session.getParms();
				String filename = params.get("filename");
				// Names holding a path separator get 404, so only entries directly inside the
				// upload directory are reachable; getFile returns null for a missing name, which
				// also gives 404.
				if( !filename.contains(File.separator) ) {
					File file = uploadDir.getFile(filename);
				
					if( file != null) {
						try {
							InputStream in = new FileInputStream(file);
							// The open stream becomes the response body; the header passes the
							// requested name to the browser for saving.
							resp = new Response(Response.Status.OK, "application/octet-stream", in);
							resp.addHeader("Content-Disposition", "file; filename=\""+filename+"\"");
						} catch (FileNotFoundException e) {
							resp = new Response(Response.Status.NOT_FOUND, mHTML, "File not found");
						}
					} else {
						resp = new Response(Response.Status.NOT_FOUND, mHTML, "File not found");
					}
				} else {
					resp = new Response(Response.Status.NOT_FOUND, mHTML, "File not found");
				}
			} else if( url.startsWith("/delete")) {
				Map<String, String> params = session.getParms();
				String filename = params.get("filename");
				if( !filename.contains(File.separator) ) {
					File f = uploadDir.getFile(filename);
					if( f != null ) {
						// Once the file was found, the reply reports it deleted whatever delete
						// returns.
						f.delete();
						resp = new Response(Response.Status.OK, mHTML, "File deleted");
					} else {
						resp = new Response(Response.Status.NOT_FOUND, mHTML, "File not found");
					}
				} else {
					resp = new Response(Response.Status.NOT_FOUND, mHTML, "File not found");
				}
			} else {
				AssetManager am = context.getAssets();
				String mime = mHTML;
				
				try {
					// "/" maps to index.html and the leading slash is dropped because asset paths
					// are relative. Only paths ending in "css" get text/css; everything else is
					// sent as text/html. A missing asset throws IOException and becomes a 404.
					if( url.equals("/")) url = "/index.html";
					if( url.endsWith("css")) {
						mime = mCSS;
					}
					InputStream is = am.open( url.substring(1) );
					resp = new Response(Response.Status.OK, mime, is);
				} catch (IOException e) {
					e.printStackTrace();
					resp = new Response(Response.Status.NOT_FOUND, mHTML, "File not found");
				}
			}
		} else if (Method.POST.equals(method)) {
			if( url.equals("/upload")) {
				Map<String, String> files = new HashMap<String, String>();
				String contentType = "";
				// Only the first token of Content-Type, split on commas, semicolons and spaces, is
				// compared. When the header is absent st stays null, but contentType is then
				// empty, so the multipart branch, the only user of st, is never entered.
				String contentTypeHeader = session.getHeaders().get("content-type");
				StringTokenizer st = null; 
				if (contentTypeHeader != null) {
		            st = new StringTokenizer(contentTypeHeader, ",; ");
		            if (st.hasMoreTokens()) {
		                contentType = st.nextToken();
		            }
				}
				
				if( "multipart/form-data".equalsIgnoreCase(contentType) ) {
					// Handle upload
					
					if (!st.hasMoreTokens()) {
			            return new Response(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, 
			                    "BAD REQUEST: Content type is multipart/form-data but boundary missing.");
			        }
			        String boundaryStartString = "boundary=";
			        int boundaryContentStart = contentTypeHeader.indexOf(boundaryStartString) + boundaryStartString.length();
			        String boundary = contentTypeHeader.substring(boundaryContentStart, contentTypeHeader.length());
			        if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
			            boundary = boundary.substring(1, boundary.length() - 1);
			        }

			        // Skip lines
			        byte[] buf = new byte[512];
			        buf[0] = 0;
			        int rlen = 0;
			        String mpline;
			        Map<String, String> item = new HashMap<String, String>();
			        int offset;
			        byte ch = 0;
			        long size = 0;
			        
			        RandomAccessFile fileOutputStream = null;
			        try {
			        	TempFile uploadfile = session.getTempFileManager().createTempFile();
			        	fileOutputStream = new RandomAccessFile(uploadfile.getName(), "rw");
			        	
			        	// size starts from Content-Length and each consumed header line is
			        	// subtracted from it, but the value is replaced before the copy below.
			        	if( session.getHeaders().containsKey("content-length")) {
			        		size = Long.parseLong(session.getHeaders().get("content-length"));
			        	} else {
			        		Log.e(LOG_TAG, "no content-size in upload request");
			        	}
			        	
			        	offset = 0;
			        	ch = 0;
	                    while (ch != -1 && ch != 10) {
	                    	session.getInputStream().read(buf, offset, 1);
	                    	ch = buf[offset];
	                    	offset++;
	                    }
	                    size -= offset;
	                    
	                    mpline = (new String(buf)).substring(0,offset);
	                    
	                    // Part headers are read only when the first line contains the boundary.
	                    // Each "Name: value" line goes into item with a lower-cased key until a
	                    // line holding only CR/LF, which trims to empty, ends the headers.
	                    if( !mpline.isEmpty() && mpline.contains(boundary)) {
	                    	offset = 0;
	                    	ch = 0;
		                    while (ch != -1 && ch != 10) {
		                    	session.getInputStream().read(buf, offset, 1);
		                    	ch = buf[offset];
		                    	offset++;
		                    }
	                    
		                    mpline = (new String(buf)).substring(0,offset);
		                    size -= offset;
	                        while (mpline != null && mpline.trim().length() > 0) {
	                            int p = mpline.indexOf(':');
	                            if (p != -1) {
	                                item.put(mpline.substring(0, p).trim().toLowerCase(Locale.US), mpline.substring(p + 1).trim());
	                            }
	                            
	                            offset = 0;
	                            ch = 0;
	    	                    while (ch != -1 && ch != 10) {
	    	                    	session.getInputStream().read(buf, offset, 1);
	    	                    	ch = buf[offset];
	    	                    	offset++;
	    	                    }
	    	                    mpline = (new String(buf)).substring(0,offset);
	    	                    size -= offset;
	                        }
	                    }
	                    String contentDisposition = item.get("content-disposition");
	                    if (contentDisposition == null) {
	                    	safeClose(fileOutputStream);
				            return new Response(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, 
				                    "BAD REQUEST: Content type is multipart/form-data but no content-disposition info found.");
	                    }
	                    // Splits e.g. `form-data; name="file"; filename="a.mp4"` into name and
	                    // filename entries that keep their quotes; the next lines drop the first
	                    // and last character, giving a.mp4.
	                    StringTokenizer stok = new StringTokenizer(contentDisposition, ";");
	                    Map<String, String> disposition = new HashMap<String, String>();
	                    while (stok.hasMoreTokens()) {
	                        String token = stok.nextToken().trim();
	                        int p = token.indexOf('=');
	                        if (p != -1) {
	                            disposition.put(token.substring(0, p).trim().toLowerCase(Locale.US), token.substring(p + 1).trim());
	                        }
	                    }
	                    String pname = disposition.get("filename");
	                    pname = pname.substring(1, pname.length() - 1);

	    	       		System.out.println("filename: "+pname);

	    	            // Keep the upload inside the upload directory
	    	            if( pname.contains(File.separator) || pname.equals("..") ) {
	    	            	safeClose(fileOutputStream);
	    	            	return new Response(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, 
	    	            			"BAD REQUEST: invalid file name.");
	    	            }
	    	            
	    	            // The file's byte count comes from the client's "uploadfilesize" header,
	    	            // not from the multipart framing. Exactly that many bytes are copied, so
	    	            // anything after them, such as the closing boundary, is left unread.
	    	            size = Long.parseLong(session.getHeaders().get("uploadfilesize"));
	    	            
	    	            System.out.println("filesize: "+size);
	    	            
	    	            // Copies in reads of at most 512 bytes: for 1300 bytes the reads ask for
	    	            // 512, 512 and 276. If the stream ends early, read returns -1, the loop
	    	            // stops with size still positive, and the reply is "file not fully
	    	            // uploaded".
	    	            while (rlen >= 0 && size > 0) {
	    	                rlen = session.getInputStream().read(buf, 0, (int) Math.min(512, size));
	    	                size -= rlen;
	    	                if (rlen > 0) {
	    	                    fileOutputStream.write(buf, 0, rlen);
	    	                }
	    	            }
	    	            // The temp file is closed before addFile so its content is complete when
	    	            // it is renamed or copied.
	    	            safeClose(fileOutputStream);
	    	            
	    	            if( size == 0) {
	    	        		// On success the full path is broadcast to UploaderActivity and passed
	    	        		// to the service callback, and control then falls through to the plain
	    	        		// "OK" reply.
	    	        		if( uploadDir.addFile(new File(uploadfile.getName()), pname) ) {
	    	        			// publish broadcast
	    					    Intent i = new Intent(UploaderActivity.BROADCAST_ACTION);
	    					    i.putExtra(UploaderActivity.PARAM_FILE, uploadDir.getDirectoryPath()+File.separator+pname);
	    					    context.sendBroadcast(i);
	    					    cb.onFileUploaded(uploadDir.getDirectoryPath()+File.separator+pname);
	    	        		} else {
	    	        			return new Response(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, 
	    	        					"Internal error: file not saved");
	    	        		}
	    	            } else {
				        	return new Response(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, 
					                    "Internal error: file not fully uploaded");
	    	            }
			        } catch (Exception e) {
			        	e.printStackTrace();
			        	safeClose(fileOutputStream);
			        	return new Response(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, 
			                    "Internal error");
			        }
				} else {
					// Handle regular post
					try {
						// Non-multipart bodies are parsed into files and then dropped; parse
						// errors are only logged, and the reply is still OK.
						session.parseBody(files);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ResponseException e) {
						e.printStackTrace();
					}
				}
			}
			// Every POST that did not return early, to /upload or to any other path, gets 200
			// "OK".
			resp = new Response(Response.Status.OK, MIME_PLAINTEXT, "OK");
		} else {
			// Methods other than GET and POST get 400.
			resp = new Response(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Bad request");
		}
		return resp;
	}
}
