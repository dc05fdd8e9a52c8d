/*
 * Four header block kinds, three named after SPDY frames.
 */
package unnamed;

public enum SpdyHeaderType {
   SPDY_SYN_STREAM,
   SPDY_REPLY,
   SPDY_HEADERS,
   HTTP_20_HEADERS;
}
