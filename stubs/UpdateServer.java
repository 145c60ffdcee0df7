/*
 * Stand-in for the hosts that the launcher and the updater reach: the update server
 * (updates.launcher.example, www.updates.example), the mod download host (cdn.modrinth.com) and
 * Prism Launcher's release download (github.com). It listens on 127.0.0.1:443 with the self-signed
 * certificate in update-server.p12.
 *
 *   java stubs/UpdateServer.java <release folder> [<Prism stand-in folder>]
 *
 * The release folder holds release.properties (release, modVersion, minecraftVersion,
 * fabricLoaderVersion, minUpdaterVersion) and mods/*.jar. Each catalogue request reads the folder
 * again, builds the manifest with file URLs on the host that was asked, and signs exactly those
 * bytes with manifest-signing-key.txt. The Prism stand-in folder (default: prism/ beside this
 * file) is packed once at start into a zip whose bytes depend only on the folder's files, and
 * served under /PrismLauncher/PrismLauncher/releases/download/.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    private static final String CATALOGUE = "/danmachi/client/";
    private static final String PRISM_DOWNLOAD = "/PrismLauncher/PrismLauncher/releases/download/";
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private final Path release;
    private final byte[] prismArchive;
    private final PrivateKey signingKey;

    private UpdateServer(Path release, byte[] prismArchive, PrivateKey signingKey) {
        this.release = release;
        this.prismArchive = prismArchive;
        this.signingKey = signingKey;
    }

    public static void main(String[] args) throws Exception {
        Path stubs = Path.of(UpdateServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParent();
        Path release = Path.of(args[0]).toAbsolutePath().normalize();
        Path prism = args.length > 1 ? Path.of(args[1]) : stubs.resolve("prism");
        PrivateKey signingKey = KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getDecoder().decode(Files.readString(stubs.resolve("manifest-signing-key.txt")).trim())));
        UpdateServer stub = new UpdateServer(release, zip(prism), signingKey);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(stubs.resolve("update-server.p12"))) {
            keys.load(input, STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try (exchange) {
                stub.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        System.out.println("Update server stand-in publishing " + release + " on https://127.0.0.1:443");
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        System.out.println(exchange.getRequestMethod() + " " + host + path);
        Path mod = release.resolve("mods").resolve(path.substring(path.lastIndexOf('/') + 1));
        if (path.equals(CATALOGUE + "manifest.properties")) {
            send(exchange, manifest(host));
        } else if (path.equals(CATALOGUE + "manifest.sig")) {
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(signingKey);
            signer.update(manifest(host));
            send(exchange, Base64.getEncoder().encode(signer.sign()));
        } else if (path.startsWith(CATALOGUE + "mods/") && Files.isRegularFile(mod)) {
            send(exchange, Files.readAllBytes(mod));
        } else if (path.startsWith(PRISM_DOWNLOAD)) {
            send(exchange, prismArchive);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    /** The manifest in the format that the updaters parse, one file entry per jar in mods/. */
    private byte[] manifest(String host) throws Exception {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(release.resolve("release.properties"))) {
            properties.load(input);
        }
        StringBuilder text = new StringBuilder("manifest.schema=1\n");
        for (String key : List.of("release", "modVersion", "minecraftVersion", "fabricLoaderVersion", "minUpdaterVersion")) {
            text.append("manifest.").append(key).append('=').append(properties.getProperty(key, "")).append('\n');
        }
        List<Path> jars;
        try (Stream<Path> files = Files.list(release.resolve("mods"))) {
            jars = files.filter(file -> file.getFileName().toString().endsWith(".jar")).sorted().toList();
        }
        text.append("file.count=").append(jars.size()).append('\n');
        for (int index = 0; index < jars.size(); index++) {
            String name = jars.get(index).getFileName().toString();
            byte[] bytes = Files.readAllBytes(jars.get(index));
            String prefix = "file." + index + ".";
            text.append(prefix).append("path=mods/").append(name).append('\n')
                    .append(prefix).append("name=").append(name).append('\n')
                    .append(prefix).append("role=")
                    .append(name.startsWith("DanmachiClient-") ? "danmachi-client" : "mod").append('\n')
                    .append(prefix).append("url=https://").append(host).append(CATALOGUE).append("mods/")
                    .append(name).append('\n')
                    .append(prefix).append("size=").append(bytes.length).append('\n')
                    .append(prefix).append("hashAlgorithm=SHA-256\n")
                    .append(prefix).append("hash=")
                    .append(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))).append('\n');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** Stored entries in name order with a fixed time, so the same files always give the same bytes. */
    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(folder)) {
            paths = walk.filter(path -> !path.equals(folder)).sorted().toList();
        }
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path path : paths) {
                String name = folder.relativize(path).toString().replace('\\', '/');
                boolean directory = Files.isDirectory(path);
                byte[] content = directory ? new byte[0] : Files.readAllBytes(path);
                CRC32 crc = new CRC32();
                crc.update(content);
                ZipEntry entry = new ZipEntry(directory ? name + "/" : name);
                entry.setMethod(ZipEntry.STORED);
                entry.setTimeLocal(LocalDateTime.of(2020, 1, 1, 0, 0));
                entry.setSize(content.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(content);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
