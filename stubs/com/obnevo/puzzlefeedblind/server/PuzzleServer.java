// Stand-in for the puzzle server: a small HTTP server on this machine (127.0.0.1 only) that
// answers the two requests of the feed from plain sample files.
// - GET <type>[/<subtype>][/<code>][/<lang>]/<difficulty>/<HASH>.zip (PuzzleObject.remotePath):
//   the id folder under <samples>/<type>[/<subtype>][/<code>][/<lang>]/<difficulty>/ whose
//   PuzzleObject.remoteName hash matches, zipped at request time (its <id>.xml and data files,
//   flat, as they go into the difficulty folder); 404 when none matches.
// - GET <any path>?e=getq&qid=<id>&diff=<d>&lang=<lang> (DBUtil.postLocation): the text of
//   <samples>/quiz/<lang>/<d>/<id>.txt (question<|>title<|>answer[<|>more answers]) as Base64 of
//   a 4-byte little-endian length plus its gzip stream (as DBUtil.compressZip builds it).
// The app reaches it through the remote-config values puzzlefeed_download_url = getUrl() and
// quiz_request_url = getUrl() + "quiz".
package com.obnevo.puzzlefeedblind.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PuzzleServer {

    private static HttpServer mServer;
    private static File mRoot;

    /**
     * Serves the samples under samplesRoot on 127.0.0.1:port (0 takes any free port) and returns
     * getUrl().
     */
    public static synchronized String start(File samplesRoot, int port) throws IOException {
        stop();
        mRoot = samplesRoot;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] body;
                try {
                    HashMap<String, String> q = query(ex.getRequestURI().getRawQuery());
                    body = "getq".equals(q.get("e")) ? quiz(q) : puzzle(ex.getRequestURI().getPath());
                } catch (Exception e) {
                    body = null;
                }
                ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
                if (body != null) {
                    OutputStream os = ex.getResponseBody();
                    os.write(body);
                    os.close();
                }
                ex.close();
            }
        });
        mServer.start();
        return getUrl();
    }

    public static synchronized void stop() {
        if (mServer != null)
            mServer.stop(0);
        mServer = null;
    }

    /** Base URL with a trailing slash, e.g. "http://127.0.0.1:8089/"; null when not started. */
    public static synchronized String getUrl() {
        return mServer == null ? null : "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    private static HashMap<String, String> query(String raw) throws IOException {
        HashMap<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static byte[] quiz(HashMap<String, String> q) throws IOException {
        File f = new File(mRoot, "quiz/" + q.get("lang") + "/" + q.get("diff") + "/" + Integer.parseInt(q.get("qid")) + ".txt");
        if (q.get("lang").contains("..") || q.get("diff").contains("..") || !f.isFile())
            return null;
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(text.length()).array());
        GZIPOutputStream gos = new GZIPOutputStream(os);
        gos.write(text.getBytes(StandardCharsets.UTF_8));
        gos.close();
        return Base64.getEncoder().encode(os.toByteArray());
    }

    private static byte[] puzzle(String path) throws Exception {
        String rel = path.replaceAll("^/+", "");
        int slash = rel.lastIndexOf('/');
        if (slash < 0 || rel.contains("..") || !rel.endsWith(".zip"))
            return null;
        String hash = rel.substring(slash + 1, rel.length() - 4);
        // <path>/<difficulty> is the sample folder; with "_" for "/" it is keyWithDifficulty()
        String folder = rel.substring(0, slash);
        String key = folder.replace('/', '_');
        File[] ids = new File(mRoot, folder).listFiles();
        if (ids == null)
            return null;
        for (File dir : ids) {
            if (!dir.isDirectory() || !dir.getName().matches("\\d+"))
                continue;
            int id = Integer.parseInt(dir.getName());
            if (remoteHash(key, id).equals(hash))
                return zip(dir);
        }
        return null;
    }

    /** As PuzzleObject.remoteName: upper-case hex MD5 of the six-digit id, the key, "_" and the id. */
    private static String remoteHash(String key, int id) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest((String.format(Locale.US, "%06d", id) + key + "_" + id).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d)
            sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(os);
        File[] files = dir.listFiles();
        for (File f : files) {
            if (!f.isFile())
                continue;
            zos.putNextEntry(new ZipEntry(f.getName()));
            zos.write(Files.readAllBytes(f.toPath()));
            zos.closeEntry();
        }
        zos.close();
        return os.toByteArray();
    }
}
