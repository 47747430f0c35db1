package com.taldario.ddsignup.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The requests NetUtil sends, as a server started here receives them. */
public class NetUtilTest {
    private HttpServer server;
    private String base;
    private String query;
    private String contentType;
    private byte[] body;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            body = exchange.getRequestBody().readAllBytes();
            byte[] reply = "回答".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void multipartCarriesFieldsAndFileUnderTheGivenFieldName() throws Exception {
        File file = File.createTempFile("upload", ".jpg");
        Files.write(file.toPath(), new byte[] {1, 2, 3, 'x'});
        Map<String, String> params = new HashMap<String, String>();
        params.put("content", "签到 ok");
        Map<String, File> files = new HashMap<String, File>();
        files.put("/upload.jpg", file);

        assertEquals("回答", NetUtil.postMultiParams(base + "up", params, files, "uploadfile"));

        String sent = new String(body, StandardCharsets.UTF_8);
        assertTrue(contentType.startsWith("multipart/form-data; boundary="));
        assertTrue(sent.contains("name=\"content\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n签到 ok\r\n"));
        assertTrue(sent.contains("name=\"uploadfile\"; filename=\"/upload.jpg\""));
        assertTrue(sent.contains("\r\n\r\n\u0001\u0002\u0003x\r\n"));
    }

    @Test
    public void rawQueryWithSpacesAndChineseReachesTheServer() throws Exception {
        NetUtil.getSourceByGET(base + "q?keyword=北京 饭店&rate=100%");
        assertEquals("keyword=北京 饭店&rate=100%", URLDecoder.decode(query.replace("+", "%2B"), StandardCharsets.UTF_8));
    }

    @Test
    public void errorStatusIsThrownByGetAndNullFromPost() throws Exception {
        try {
            NetUtil.getSourceByGET(base + "fail");
            fail();
        } catch (ConnectException expected) {
        }
        assertEquals(null, NetUtil.getSourceByPOST(base + "fail?userid=1"));
    }
}
