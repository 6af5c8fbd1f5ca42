/*
 * Serves an in-memory file over HTTP on the loopback interface so that a local client can fetch
 * it, including byte-range requests for seeking. The single instance opens its server socket when
 * the class loads. startProxy records the MemoryFile and MIME type and starts one accept thread if
 * none is alive. run accepts each socket, binds an HttpCore connection to it and hands it to a
 * ConnectionTask on the shared thread pool. serveRequest reads the memoryFile and contentType
 * fields when each request arrives, so a later startProxy call changes what later requests
 * receive. Static helpers fill a MemoryFile from a TransformStream and derive a name, extension
 * and MIME type from a URL.
 */
package com.valmelix.locksmith;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.MemoryFile;
import android.webkit.MimeTypeMap;

import com.valmelix.locksmith.util.Util;
import com.valmelix.logger.LogHelper;
import com.valmelix.transformer.wrapper.TransformStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpServerConnection;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public final class StreamProxy implements Runnable {

	/**
	 * Created eagerly, so the server socket is opened the first time the class is used.
	 */
	private static StreamProxy instance = new StreamProxy();
	private String contentType;
	private MemoryFile memoryFile;
	private Thread thread;
	private boolean running;
	private ServerSocket serverSocket;

    private StreamProxy() {
    	this.openServerSocket();
    }

    /**
     * Copies blocks into the file starting at blockIdx, one block per read. Each block is written
     * at the running offset, so blocks land back to back. Copying stops at the first read that
     * returns zero or less. An IOException is printed and ends the copy, leaving only the blocks
     * written so far.
     */
    public static void writeStream(TransformStream stream, int blockIdx, MemoryFile memoryFile) {
        int numBytes = 0;
        try {
            int offset = 0;
            byte[] buffer = new byte[4096];
            while ((numBytes = stream.readBlock(blockIdx++, buffer)) > 0) {
                memoryFile.writeBytes(buffer, 0, offset, numBytes);
                offset += numBytes;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static String getFileExtension(String url) {
        String result = null;
        String fileName = StreamProxy.getFileName(url);
        if ((fileName != null) && (fileName.length() > 0)) {
            int j = fileName.lastIndexOf('.');
            if (j >= 0)
                result = fileName.substring(j + 1);
        }
        return result;
    }

    public static String getFileName(String url) {
        String result = null;
        if ((url != null) && (url.length() > 0)) {

            int j = url.lastIndexOf('?');
            if (j > 0)
                url = url.substring(0, j);
            j = url.lastIndexOf('/');
            if (j >= 0)
                url = url.substring(j + 1);
            if (url.endsWith("._ac"))
                url = url.substring(0, url.lastIndexOf("._ac"));
            result = url;
        }
        return result;
    }

    public static StreamProxy getInstance() {
        return instance;
    }


    /**
     * Returns null when the URL has no extension or when MimeTypeMap does not know the extension.
     */
    public static String getMimeType(String url) {
        String result = null;
        String extension = StreamProxy.getFileExtension(url);
        LogHelper.discard("StreamProxy", "getMimeType: url: " + url + "; extension: " + extension);
        if (extension != null)
            result = MimeTypeMap.getSingleton()
                               .getMimeTypeFromExtension(extension);
        return result;
    }

    private void openServerSocket() {

        int port = 8899;
        try {
            serverSocket = new ServerSocket(port, 0, InetAddress.getByAddress(new byte[]{127,0,0,1}));
            serverSocket.setReuseAddress(true);
        } catch (UnknownHostException ex) {
        	LogHelper.errorWithCause("StreamProxy", "UnknownHostException initializing server", ex);
        } catch (IOException ex) {
        	LogHelper.errorWithCause("StreamProxy", "IOException initializing server", ex);
        }
    }
    /**
     * Response interceptors that add the Date and Server headers, the content length or chunked
     * coding taken from the entity, and the Connection header.
     */
    protected HttpProcessor createHttpProcessor() {
        // Set up the HTTP protocol processor
        BasicHttpProcessor processor = new BasicHttpProcessor();
        processor.addInterceptor(new ResponseDate());
        processor.addInterceptor(new ResponseServer());
        processor.addInterceptor(new ResponseContent());
        processor.addInterceptor(new ResponseConnControl());

        return processor;
    }

    protected HttpParams createHttpParams() {
        HttpParams params = new BasicHttpParams();
        // The read timeout is 240000 ms, four minutes. The ORIGIN_SERVER value becomes the Server
        // header that ResponseServer adds.
        params
            .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 240000)
            .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8192)
            // Turn off stale checking.
            .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
            .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
            .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "AppConnectMediaStream/1.1");
        return params;
    }

    /**
     * Reopens the socket if it is missing or closed. If it still cannot be opened, nothing is
     * started and the old file stays in place.
     */
    public void startProxy(MemoryFile mf, String url, String mimeType) {
    	if (this.serverSocket == null || this.serverSocket.isClosed()) {
            this.openServerSocket();
    	}
    	if (this.serverSocket != null && !this.serverSocket.isClosed()) {
    		LogHelper.discard("StreamProxy", "Starting StreamProxyThread for " + url);
    		this.memoryFile = mf;
    		this.contentType = mimeType;
    		// One accept thread serves the current file
    		if (this.thread == null || !this.thread.isAlive()) {
    			// Only one accept thread runs at a time. A new file only swaps the fields that it
    			// reads.
    			this.thread = new Thread(this);
    			this.thread.start();
    		}
    	}
    }

    /**
     * Handles one accepted connection on a pool thread. The socket is always closed after a single
     * handleRequest call.
     */
    private class ConnectionTask extends AsyncTask<String, Void, Void> {

        HttpServerConnection connection;
		Socket socket;
        HttpService service;

        public ConnectionTask(HttpServerConnection connection, Socket socket, HttpService service) {
            this.connection = connection;
            this.socket = socket;
            this.service = service;
            // Set up request handlers
            HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
            // The "*" pattern sends every request path to the same handler, so the URL path does
            // not choose the content.
            registry.register("*", new ProxyRequestHandler());

            this.service.setParams(StreamProxy.this.createHttpParams());
            this.service.setHandlerResolver(registry);
        }

        @Override
        protected Void doInBackground(String... notUsed) {
            try {
                service.handleRequest(connection, new BasicHttpContext());
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (HttpException ex) {
                ex.printStackTrace();
            } finally {
                Util.closeQuietly(socket);
            }
            return null;
        }

		/**
		 * Serves the current memory file. If no file is set, the response is left as the service's
		 * default.
		 */
		void serveRequest(HttpRequest request, HttpResponse response) {
			LogHelper.discard("StreamProxy", "Received request: " + request.getRequestLine() + ", headers: " + Arrays.toString(request.getAllHeaders()) + ", memory file: " + StreamProxy.this.memoryFile);
			if (StreamProxy.this.memoryFile != null) {
				long skip = 0;
				Header range = request.getFirstHeader("Range");
				if (range != null) {
					// Drops the first six characters, which assumes the header starts with
					// "bytes=". Everything before the first '-' is the start offset. For example,
					// "bytes=100-" gives a skip of 100.
					String number = range.getValue().substring(6);
					int dash = number.indexOf('-');
					if (dash > 0)
					    number = number.substring(0, dash);
					// A suffix range such as "bytes=-200" keeps its leading '-' because the dash
					// is at index 0. It therefore parses to -200, which becomes length minus 200,
					// and never less than 0.
					skip = Long.parseLong(number);
					// A suffix range ("-N") asks for the last N bytes
					if (skip < 0)
					    skip = Math.max(0, StreamProxy.this.memoryFile.length() + skip);
					LogHelper.discard("StreamProxy", "Range request: skip bytes: " + skip);
				}
				// A start beyond the end gets status 416 and no body.
				if (skip > StreamProxy.this.memoryFile.length()) {
					response.setStatusLine(new BasicStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE,
					        "Requested Range Not Satisfiable"));
					return;
				}
				long size = StreamProxy.this.memoryFile.length();
				response.addHeader("Accept-Ranges", "bytes");
				response.addHeader("Content-Type", StreamProxy.this.contentType);
				InputStream inputStream = StreamProxy.this.memoryFile.getInputStream();

				if (skip != 0) {
					long skipped = 0;
					// InputStream.skip may skip fewer bytes than asked, so it is called again
					// until the total reaches the start offset.
					while (true) {
						long cnt = skip - skipped;
						try {
							skipped += inputStream.skip(cnt);
							if (skipped >= skip) {
								response.setStatusLine(new BasicStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_PARTIAL_CONTENT,
								        "Partial Content"));
								// For example, with a 1000-byte file and a skip of 100, this gives
								// "bytes 100-999/1000", and the body length becomes 900.
								response.addHeader("Content-Range",
								        "bytes " + skip + "-" + (size - 1) + "/" + size);
								size -= skip;
								break;
							}
						} catch (IOException e) {
							e.printStackTrace();
							break;
						}
					}
				}
				// The entity length is the full size, or what remains after the skip. The
				// ResponseContent interceptor turns it into Content-Length.
				response.setEntity(new InputStreamEntity(inputStream, size));
			}
		}

        class ProxyRequestHandler implements HttpRequestHandler {

            public ProxyRequestHandler() {
                super();
            }

            public void handle(HttpRequest request, HttpResponse response, HttpContext context) {
                serveRequest(request, response);
            }

        }
     }

    @Override
    public void run() {
        // Gives the accept thread a Looper before any ConnectionTask is created on it.
        Looper.prepare();
        running = true;
        while (running) {
            try {
                // Blocks until a client connects. Accept errors are logged and the loop continues.
                Socket socket = serverSocket.accept();
                if (socket == null)
                    continue;

                LogHelper.discard("StreamProxy", "Socket connected: " + socket);

                DefaultHttpServerConnection connection = new DefaultHttpServerConnection();
                // Each connection gets its own parameters and HttpService, so the tasks share no
                // protocol state.
                connection.bind(socket, createHttpParams());
                HttpService service =
                    new HttpService(
                        createHttpProcessor(),
                        new DefaultConnectionReuseStrategy(),
                        new DefaultHttpResponseFactory());

                ConnectionTask connectionTask = new ConnectionTask(connection, socket, service);
                // In parallel: a player opens a second connection to seek while the first is served
                connectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } catch (SocketTimeoutException ex) {
            	LogHelper.errorWithCause("StreamProxy", "SocketTimeoutException connecting to socket", ex);
            } catch (IOException ex) {
            	LogHelper.errorWithCause("StreamProxy", "IOException connecting to socket", ex);
            }
        }
        // Closes the socket after the loop ends, so the next startProxy has to reopen it.
        if (this.serverSocket != null && !this.serverSocket.isClosed()) {
        	try {
        		this.serverSocket.close();
        	} catch (IOException ioe) {
            	LogHelper.errorWithCause("StreamProxy", "IOException closing server socket", ioe);
        	}
       	}
        LogHelper.discard("StreamProxy", "Proxy interrupted. Shutting down.");
    }
}
