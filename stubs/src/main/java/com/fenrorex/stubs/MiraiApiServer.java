/*
 * Stand-in for the mirai-api.net service, which can't be had here: an HTTPS server on 127.0.0.1:443
 * serving POST /v1.0/recognize (pocketsphinx) and POST /v1.0/speak (espeak-ng and sox). The JVM
 * reaches it under the service's names through the hosts file beside this module's pom.xml, and
 * trusts it through the key store target/mirai.p12 (javax.net.ssl.trustStore).
 */
package com.fenrorex.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MiraiApiServer {

    private static HttpsServer server;
    private static ExecutorService executor;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("mirai-api.net stand-in on https://127.0.0.1:443");
    }

    public static synchronized void start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/v1.0/recognize", exchange -> handle(exchange, true));
        server.createContext("/v1.0/speak", exchange -> handle(exchange, false));
        // a cancelled upload may never finish its body, so each request gets its own thread
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public static synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The key store that the JVM trusts holds this server's key too. */
    public static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange, boolean recognize) throws IOException {
        try {
            String query = "&" + exchange.getRequestURI().getQuery();
            String key = param(query, "subscription-key");
            if (key.isEmpty()) {
                reply(exchange, 401, new byte[0]);
            } else if (recognize) {
                recognize(exchange, param(query, "lang"));
            } else {
                speak(exchange, param(query, "lang"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private static String param(String query, String name) {
        Matcher matcher = Pattern.compile("&" + name + "=([^&]*)").matcher(query);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static void recognize(HttpExchange exchange, String lang) throws Exception {
        Matcher matcher = Pattern.compile("boundary=([^;\\s]+)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!matcher.find()) {
            reply(exchange, 400, new byte[0]);
            return;
        }
        String delimiter = "--" + matcher.group(1);
        InputStream in = new BufferedInputStream(exchange.getRequestBody());
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        readUntil(in, delimiter);
        while (true) {
            String after = new String(in.readNBytes(2), StandardCharsets.US_ASCII);
            if (!after.equals("\r\n")) {
                break; // "--" closes the body
            }
            byte[] headers = readUntil(in, "\r\n\r\n");
            if (headers == null) {
                break;
            }
            if (new String(headers, StandardCharsets.UTF_8).contains("name=\"recognitionParam\"")) {
                // a command part may be the last thing the engine sends: read its JSON line alone
                JsonObject param = JsonParser.parseString(new String(readUntil(in, "\r\n"), StandardCharsets.UTF_8)).getAsJsonObject();
                if (param.has("command") && "cancel".equals(param.get("command").getAsString())) {
                    reply(exchange, 200, "{\"sentenceInfo\":[]}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                if (readUntil(in, delimiter) == null) {
                    break;
                }
            } else {
                byte[] audio = readUntil(in, "\r\n" + delimiter);
                if (audio == null) {
                    break;
                }
                // the engine swaps each sample's two bytes: swap them back
                for (int i = 0; i + 1 < audio.length; i += 2) {
                    pcm.write(audio[i + 1]);
                    pcm.write(audio[i]);
                }
            }
        }
        String utterance = lang.toLowerCase().startsWith("en") ? transcribe(pcm.toByteArray()) : "";
        JsonObject sentence = new JsonObject();
        sentence.addProperty("utterance", utterance);
        String reply = utterance.isEmpty() ? "{\"sentenceInfo\":[]}" : "{\"sentenceInfo\":[" + sentence + "]}";
        reply(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
    }

    /** English speech in 16 kHz 16-bit mono PCM to text, by pocketsphinx and its en-us model. */
    private static String transcribe(byte[] pcm) throws Exception {
        File wav = File.createTempFile("mirai-recognize", ".wav");
        try {
            Files.write(wav.toPath(), wave(pcm, 44));
            ProcessBuilder builder = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.getPath());
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process process = builder.start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return text.trim().replaceAll("\\s+", " ");
        } finally {
            wav.delete();
        }
    }

    private static void speak(HttpExchange exchange, String lang) throws Exception {
        JsonObject body = JsonParser.parseString(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String text = body.has("text") ? body.get("text").getAsString() : "";
        if (text.isEmpty()) {
            reply(exchange, 400, new byte[0]);
            return;
        }
        boolean female = body.has("gender") && "female".equals(body.get("gender").getAsString());
        String voice = lang.toLowerCase() + (female ? "+f3" : "+m3");
        File spoken = File.createTempFile("mirai-speak", ".wav");
        File pcm = File.createTempFile("mirai-speak", ".raw");
        try {
            if (run("espeak-ng", "-v", voice, "-w", spoken.getPath(), text) != 0
                    || run("sox", spoken.getPath(), "-t", "raw", "-r", "16000", "-b", "16", "-c", "1",
                    "-e", "signed-integer", "-L", pcm.getPath()) != 0) {
                reply(exchange, 400, new byte[0]);
                return;
            }
            byte[] audio = Files.readAllBytes(pcm.toPath());
            boolean wave = body.has("voiceformat") && "pcm-wave".equals(body.get("voiceformat").getAsString());
            reply(exchange, 200, wave ? wave(audio, 88) : audio);
        } finally {
            spoken.delete();
            pcm.delete();
        }
    }

    private static int run(String... command) throws Exception {
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    /**
     * A WAV file of 16 kHz 16-bit mono PCM whose samples start at headerSize (44, or 88 with a
     * LIST chunk of 44 bytes between the fmt and data chunks).
     */
    private static byte[] wave(byte[] pcm, int headerSize) {
        ByteBuffer buffer = ByteBuffer.allocate(headerSize + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(headerSize - 8 + pcm.length)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII));
        buffer.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16);
        if (headerSize > 44) {
            buffer.put("LIST".getBytes(StandardCharsets.US_ASCII)).putInt(headerSize - 52)
                    .put("INFO".getBytes(StandardCharsets.US_ASCII))
                    .put("ISFT".getBytes(StandardCharsets.US_ASCII)).putInt(headerSize - 64)
                    .put(new byte[headerSize - 64]);
        }
        buffer.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        return buffer.array();
    }

    /** The bytes before the next delimiter, which is read past; null at the end of the stream. */
    private static byte[] readUntil(InputStream in, String delimiter) throws IOException {
        byte[] end = delimiter.getBytes(StandardCharsets.US_ASCII);
        byte[] bytes = new byte[8192];
        int size = 0;
        int b;
        while ((b = in.read()) != -1) {
            if (size == bytes.length) {
                bytes = Arrays.copyOf(bytes, 2 * size);
            }
            bytes[size++] = (byte) b;
            if (size >= end.length && Arrays.equals(bytes, size - end.length, size, end, 0, end.length)) {
                return Arrays.copyOf(bytes, size - end.length);
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
