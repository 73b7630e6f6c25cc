/*
 * Fetches a public HTTPS page over a hand-built HTTP/1.1 exchange and returns its readable text,
 * capped at 16,000 characters. read validates the URL, resolves the host, rejects it unless every
 * address passes publicIP, connects to the first address on port 443, verifies the certificate
 * against the hostname, sends a GET and parses the status line and headers with line. Redirects
 * loop back through the same checks for up to four requests. Bodies come through chunks,
 * Content-Length or bounded, each held to MAX bytes, then are gzip-decoded if needed, decoded with
 * the declared charset and stripped of markup.
 */
package cn.soldavan.companion;

import android.text.Html;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class PublicPage {
    /**
     * Byte cap on the raw body and also on gzip-decompressed output.
     */
    static final int MAX = 1_500_000;

    // Rejects local, private, reserved and documentation address ranges.
    static boolean publicIP(InetAddress address) {
        // Both address families are read by byte; the signed bytes are masked with 255 to get
        // 0–255 values.
        byte[] bytes = address.getAddress(); int first = bytes[0] & 255, second = bytes[1] & 255;
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
            || address.isSiteLocalAddress() || address.isMulticastAddress()) return false;
        if (bytes.length == 4) return first > 0 && first < 224 && first != 10 && first != 127
            && !(first == 100 && second >= 64 && second <= 127) && !(first == 169 && second == 254)
            && !(first == 172 && second >= 16 && second <= 31)
            && !(first == 192 && (second == 168 || second == 0 || second == 2 || (second == 88 && (bytes[2] & 255) == 99)))
            && !(first == 198 && (second == 18 || second == 19 || (second == 51 && (bytes[2] & 255) == 100)))
            && !(first == 203 && second == 0 && (bytes[2] & 255) == 113);
        // Only IPv6 addresses whose first byte is 32–63 can pass; 2001:db8:: (bytes 32, 1, 13,
        // 184) is rejected, and any other address length returns false.
        return bytes.length == 16 && (first & 224) == 32 && !(first == 32 && second == 2)
            && !(first == 32 && second == 1 && ((bytes[2] & 255) < 2 || ((bytes[2] & 255) == 13 && (bytes[3] & 255) == 184)))
            && !(first == 63 && second == 255);
    }

    static String read(String value) throws Exception {
        // The length check runs before URI parsing, so oversized input never reaches the parser.
        if (value == null || value.length() > 4096) throw new IOException("链接太长");
        URI uri = new URI(value.trim());
        // Each redirect restarts this loop, so every target must again be HTTPS on port 443 with a
        // public address; four requests at most.
        for (int hop = 0; hop < 4; hop++) {
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || (uri.getPort() != -1 && uri.getPort() != 443)
                || uri.getRawUserInfo() != null || host == null)
                throw new IOException("请选择公开的 HTTPS 网页");
            // IP-literal hosts (bracketed IPv6 or digits and dots) and single-label names are
            // refused before any lookup.
            if (host.startsWith("[") || host.matches("[0-9.]+") || !host.contains("."))
                throw new IOException("需要公网域名");
            InetAddress[] addresses = InetAddress.getAllByName(host);
            for (InetAddress address : addresses) if (!publicIP(address))
                throw new IOException("此链接指向非公开网络");
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            try (Socket raw = new Socket()) {
                // The socket connects to the already-checked address rather than re-resolving the
                // name; 10 s connect and 12 s read timeouts.
                raw.connect(new InetSocketAddress(addresses[0], 443), 10000); raw.setSoTimeout(12000);
                try (SSLSocket tls = (SSLSocket) factory.createSocket(raw, host, 443, true)) {
                    SSLParameters params = tls.getSSLParameters();
                    // HTTPS endpoint identification makes the handshake check the certificate
                    // against host, and SNI sends the same name.
                    params.setEndpointIdentificationAlgorithm("HTTPS");
                    params.setServerNames(Collections.singletonList(new SNIHostName(host)));
                    tls.setSSLParameters(params); tls.startHandshake();
                    // toASCIIString percent-encodes non-ASCII characters so the request line can
                    // be written as US-ASCII.
                    URI target = new URI(uri.toASCIIString());
                    String path = target.getRawPath(); if (path == null || path.isEmpty()) path = "/";
                    if (target.getRawQuery() != null) path += "?" + target.getRawQuery();
                    // identity encoding and Connection: close let a body without length or
                    // chunking end at stream close.
                    String request = "GET " + path + " HTTP/1.1\r\nHost: " + host
                        + "\r\nUser-Agent: Soldavan/0.1\r\nAccept: text/html,text/plain\r\nAccept-Encoding: identity\r\nConnection: close\r\n\r\n";
                    tls.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
                    BufferedInputStream input = new BufferedInputStream(tls.getInputStream());
                    // "HTTP/1.1 200 OK" splits into three parts and first[1] is "200"; a
                    // non-numeric status throws NumberFormatException.
                    String[] first = line(input).split(" ", 3);
                    if (first.length < 2) throw new IOException("网页响应无效");
                    int status = Integer.parseInt(first[1]);
                    Map<String, String> headers = new HashMap<>(); int headerBytes = 0;
                    for (;;) {
                        String header = line(input); if (header.isEmpty()) break;
                        // Each header line counts its length plus 2 for CRLF against 32,768; names
                        // are lowercased, a repeated name keeps its last value, and lines without
                        // a colon past position 0 are ignored.
                        headerBytes += header.length() + 2; if (headerBytes > 32768) throw new IOException("网页响应头太大");
                        int colon = header.indexOf(':'); if (colon > 0) headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
                    }
                    if (Arrays.asList(301, 302, 303, 307, 308).contains(status)) {
                        if (!headers.containsKey("location")) throw new IOException("网页跳转信息缺失");
                        // Location is resolved against the current URI, so relative redirects
                        // work; continue leaves the try blocks, closing both sockets.
                        uri = uri.resolve(headers.get("location")); continue;
                    }
                    if (status != 200) throw new IOException("网页 HTTP " + status);
                    String type = headers.getOrDefault("content-type", "").toLowerCase(Locale.ROOT);
                    if (!type.startsWith("text/html") && !type.startsWith("text/plain") && !type.startsWith("application/json")
                        && !type.startsWith("application/xhtml+xml")) throw new IOException("当前支持 HTML 网页和纯文本链接");
                    byte[] body;
                    // Chunked transfer takes precedence over Content-Length when both are present.
                    if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) body = chunks(input);
                    else if (headers.containsKey("content-length")) {
                        // The declared size is range-checked before allocating; readFully throws
                        // EOFException if the stream ends early.
                        long size = Long.parseLong(headers.get("content-length")); if (size < 0 || size > MAX) throw new IOException("网页太大");
                        body = new byte[(int) size]; new DataInputStream(input).readFully(body);
                    } else body = bounded(input);
                    String encoding = headers.getOrDefault("content-encoding", "identity").toLowerCase(Locale.ROOT);
                    // Decompression goes through bounded, so the expanded body is also held to
                    // MAX.
                    if (encoding.equals("gzip")) body = bounded(new GZIPInputStream(new ByteArrayInputStream(body)));
                    else if (!encoding.equals("identity")) throw new IOException("网页采用了暂未支持的编码");
                    // The type was lowercased, so "text/html; charset=\"UTF-8\"" yields "utf-8"; a
                    // missing or unsupported charset falls back to UTF-8.
                    Matcher charset = Pattern.compile("charset\\s*=\\s*[\"']?([a-z0-9._-]+)").matcher(type);
                    Charset charsetName = charset.find() && Charset.isSupported(charset.group(1)) ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8;
                    String text = new String(body, charsetName);
                    // Only HTML and XHTML lose script, style and similar blocks with their
                    // contents before Html.fromHtml flattens the rest.
                    if (!type.startsWith("text/plain") && !type.startsWith("application/json")) {
                        text = text.replaceAll("(?is)<(script|style|head|noscript|svg|template)\\b[^>]*>.*?</\\1\\s*>", "");
                        text = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT).toString();
                    }
                    // Runs of spaces, tabs and other non-newline whitespace become one space, and
                    // three or more line breaks collapse to two: "a\n \n\n\nb" becomes "a\n\nb".
                    text = text.replaceAll("[\\t\\x0B\\f\\r ]+", " ").replaceAll("\\n\\s*\\n\\s*\\n+", "\n\n").trim();
                    if (text.isEmpty()) throw new IOException("页面没有可读取的正文");
                    if (text.length() > 16000) text = text.substring(0, 16000) + "\n（正文已截断）";
                    return text;
                }
            }
        }
        // Reached only when four responses in a row were redirects.
        throw new IOException("网页跳转次数过多");
    }
    /**
     * Reads one byte at a time so no body bytes are consumed past the line end; CR is dropped,
     * ISO-8859-1 maps each byte to one char, and EOF before LF or more than 8,192 bytes throws.
     */
    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(); for (;;) {
            int b = input.read(); if (b == -1) throw new EOFException("网页响应中断");
            if (b == '\n') return buffer.toString("ISO-8859-1"); if (b != '\r') buffer.write(b); if (buffer.size() > 8192) throw new IOException("响应行太长");
        }
    }
    private static byte[] chunks(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); DataInputStream data = new DataInputStream(input);
        for (int chunk = 0; chunk < 50_000; chunk++) {
            // The size is hex with extensions after ';' ignored, so "1a;x" means 26 bytes; a zero
            // size returns without reading trailer lines.
            long size = Long.parseLong(line(input).split(";", 2)[0].trim(), 16); if (size == 0) return out.toByteArray();
            // Each chunk is checked against the budget left under MAX before its buffer is
            // allocated.
            if (size < 0 || size > MAX - out.size()) throw new IOException("网页太大"); byte[] raw = new byte[(int) size]; data.readFully(raw); out.write(raw);
            // Each chunk must be followed by an empty line.
            if (!line(input).isEmpty()) throw new IOException("网页分块格式有误");
        }
        throw new IOException("网页分块太多");
    }
    private static byte[] bounded(InputStream input) throws IOException {
        // Reads until EOF and throws as soon as the next read would push the total past MAX.
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; for (int read; (read = input.read(buffer)) != -1;) {
            if (read > MAX - out.size()) throw new IOException("网页太大"); out.write(buffer, 0, read);
        } return out.toByteArray();
    }
}
