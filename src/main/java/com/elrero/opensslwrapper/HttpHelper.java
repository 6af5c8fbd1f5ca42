/*
 * Writes an HTTP/1.1 request by hand onto an SSLSocket's output stream and then reads the response
 * back from the same socket using Apache HttpCore's parser classes. executeHttpRequest formats the
 * request line, the Host and User-Agent headers and the request's own headers one at a time into a
 * reused CharArrayBuffer, writes a blank line, then sends any entity body. It then parses the
 * status line and headers and attaches a body only when canResponseHaveBody allows one. Any
 * Throwable, checked ones included, leaves through sneakyThrow unchanged.
 */
package com.elrero.opensslwrapper;

import android.text.TextUtils;

import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.entity.EntityDeserializer;
import org.apache.http.impl.entity.StrictContentLengthStrategy;
import org.apache.http.impl.io.HttpResponseParser;
import org.apache.http.impl.io.SocketInputBuffer;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicLineFormatter;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.BasicRequestLine;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.RequestContent;
import org.apache.http.util.CharArrayBuffer;

/**
 * Helper class for making Http requests over an SSLSocket
 */
public final class
HttpHelper
{

    private static final byte [] CRLF = {'\r', '\n' };
    /**
     * Milliseconds to sleep before reading; used only when the socket has a nonzero timeout
     * shorter than this.
     */
    private static final int DELAY_BEFORE_READ = 100;


    private
    HttpHelper()
    {
        super();
    }


    private static boolean
    canResponseHaveBody(final HttpRequest request, final HttpResponse response) 
    {
        // HEAD responses never carry a body
        boolean method_is_head = "HEAD".equalsIgnoreCase(request.getRequestLine().getMethod());

        if( method_is_head ) {
            return false;
        }

        int status = response.getStatusLine().getStatusCode();

        // Codes below 200 (informational), 204, 205 and 304 never carry a body; a 200 or a 404,
        // for example, returns true.
        return status >= HttpStatus.SC_OK
                && status != HttpStatus.SC_NO_CONTENT
                && status != HttpStatus.SC_NOT_MODIFIED
                && status != HttpStatus.SC_RESET_CONTENT;
    }
    

    /**
     * Requires the socket's output stream to be an SSLSocketOutputStream and the request to be an
     * HttpRequestBase; otherwise the cast fails and the ClassCastException is rethrown.
     */
    public static HttpResponse executeHttpRequest( SSLSocket sslsock, HttpRequest request, HttpParams params ) {

        try {
            if( null == params ) {
                // Callers may pass null; the version, charset and user agent below are written
                // into whatever params object is used, including a caller's own.
                params = new BasicHttpParams();
            }

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "ISO-8859-1");

            // set up user-agent
            HttpProtocolParams.setUserAgent( params, "ElreRo/OpenSSLWrapper (Dalvik VM)" );


            BasicLineFormatter line_formatter = BasicLineFormatter.DEFAULT;


            // write request headers

            request.setParams(params);
            // Every write below goes straight to this stream, so the order of writes is the order
            // on the wire.
            final SSLSocketOutputStream output_stream = (SSLSocketOutputStream)sslsock.getOutputStream();

            final CharArrayBuffer buf = new CharArrayBuffer(128);

            HttpRequestBase requestBase = (HttpRequestBase) request;
            // Only path and query are sent on the request line, not the full URI; no path is the root.
            String path = requestBase.getURI().getRawPath();
            if (TextUtils.isEmpty(path)) {
                path = "/";
            }
            String query = requestBase.getURI().getRawQuery();
            if (!TextUtils.isEmpty(query)) {
                path = path + '?' + query;
            }

            line_formatter.formatRequestLine(buf, new BasicRequestLine(request.getRequestLine().getMethod(), path, request.getProtocolVersion()) );

            buf.append( CRLF, 0, CRLF.length );
            output_stream.write(new String(buf.toCharArray()).getBytes( "UTF-8") );
            buf.clear();

            // The Host value is the socket peer's host name, not the host in the request URI.
            line_formatter.formatHeader(buf, new BasicHeader( HTTP.TARGET_HOST, sslsock.getInetAddress().getHostName() ) );
            buf.append( CRLF, 0, CRLF.length );
            output_stream.write(new String(buf.toCharArray()).getBytes("UTF-8"));
            buf.clear();

            line_formatter.formatHeader(buf, new BasicHeader( HTTP.USER_AGENT, HttpProtocolParams.getUserAgent(params) ) );
            buf.append( CRLF, 0, CRLF.length );
            output_stream.write(new String(buf.toCharArray()).getBytes("UTF-8"));

            // RequestContent adds Content-Length or Transfer-Encoding from the entity before the
            // headers loop writes them; it throws if the request already has one of these.
            RequestContent request_ctx = new RequestContent();
            HttpContext context = null;

            request_ctx.process(request, context);

            for (Iterator it = request.headerIterator(); it.hasNext(); ) {
                Header header = (Header) it.next();

                buf.clear();
                // Clear the buffer as it may be reused and already contain data!
                line_formatter.formatHeader(buf, header);
                buf.append( CRLF, 0, CRLF.length );
                output_stream.write(new String(buf.toCharArray()).getBytes("UTF-8"));
            }

            // An empty line ends the header block; the body must come after it.
            output_stream.write(new String(CRLF).getBytes("UTF-8") );

            if ( request instanceof HttpEntityEnclosingRequest ) {

                final HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();

                if (null != entity) {

                    entity.writeTo(output_stream);
                }
            }

            int timeout = sslsock.getSoTimeout();

            // short delay before reading the response from the socket
            if ( timeout != 0 && timeout < DELAY_BEFORE_READ )
            {
                try {
                    Thread.sleep(DELAY_BEFORE_READ);
                }
                catch (InterruptedException e) {
                    // An interrupted sleep is only printed, and the response is still read.
                    e.printStackTrace();
                }
            }

            // parse response
            SocketInputBuffer input_buffer = new SocketInputBuffer(sslsock, 8192, params );

            // The response parser and the entity deserializer share input_buffer, so the body is
            // read from where the headers ended.
            HttpResponse response = (HttpResponse) new org.apache.http.impl.io.HttpResponseParser(
                    input_buffer,
                    BasicLineParser.DEFAULT,
                    new DefaultHttpResponseFactory(),
                    params ).parse();

            if ( canResponseHaveBody( request, response ) ) {

                // The body is taken from Content-Length or chunked encoding; the entity streams
                // from the socket buffer, so the caller must read it while the socket is still
                // open.
                response.setEntity( new EntityDeserializer(new StrictContentLengthStrategy() ).deserialize( input_buffer, response ) );
            }

            return response;
        }
        catch (Throwable thrown) {
            // sneakyThrow never returns; the throw here only keeps the compiler satisfied.
            throw sneakyThrow(thrown);
        }
    }


    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException
    sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at runtime, so the original exception propagates with its own
        // type and no wrapper.
        throw (T) thrown;
    }


}
