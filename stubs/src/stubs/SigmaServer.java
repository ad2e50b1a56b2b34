package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for SIGMA's servers (sigma.example, updates.example, portal.example), HTTPS on port 443
 * of 127.0.0.1 with the certificate in stubs/sigma.p12. Runs reach it through a hosts file
 * (-Djdk.net.hosts.file=stubs/hosts) and the trust store stubs/trust.p12. It serves:
 * - sigma.example: POST /login.php (form usuario, senha; accounts from stubs/accounts.txt) gives
 *   {conta, token, nome} and a session cookie; POST /api/login_digital.php (registrar, desafio,
 *   entrar) with real SHA256withRSA checks, entrar sending the account's destino;
 * - updates.example: GET /api/app_atualizacao.php, metadata of the highest sigma-N.apk in
 *   {@link #apks} (versionName and minSdk read with Debian's aapt), and GET /app/sigma-N.apk;
 * - portal.example: GET /documentos/NAME.pdf from stubs/portal and GET /d/NAME, a relative redirect
 *   to it.
 */
public final class SigmaServer {
  /** The folder whose APK files the update service offers. */
  public static volatile Path apks = Paths.get("target/apks/new");
  private static final Path PORTAL = Paths.get("stubs/portal");
  private static final SecureRandom RANDOM = new SecureRandom();
  /** One-time login tokens and the landing page (destino) of the account each belongs to. */
  private static final Map<String, String> tokens = new ConcurrentHashMap<>();
  /** Registered devices: dispositivo to its public key and its open challenge. */
  private static final Map<String, Device> devices = new ConcurrentHashMap<>();
  private static HttpsServer server;

  private static final class Device {
    final PublicKey key;
    final String destino;
    volatile String challenge;

    Device(PublicKey key, String destino) {
      this.key = key;
      this.destino = destino;
    }
  }

  public static synchronized void start() throws Exception {
    if (server != null) return;
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream("stubs/sigma.p12")) {
      store.load(in, "sigmastub".toCharArray());
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, "sigmastub".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task);
      thread.setDaemon(true);
      return thread;
    }));
    server.createContext("/", SigmaServer::handle);
    server.start();
  }

  /** Forgets every registered device, as the server does when an account drops its devices. */
  public static void forgetDevices() {
    devices.clear();
  }

  private static void handle(HttpExchange exchange) {
    try (exchange) {
      String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
      String path = exchange.getRequestURI().getPath();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      if (host.equals("sigma.example") && path.equals("/login.php")) login(exchange, body);
      else if (host.equals("sigma.example") && path.equals("/api/login_digital.php")) {
        digital(exchange, new JSONObject(body));
      } else if (host.equals("updates.example")) update(exchange, path);
      else if (host.equals("portal.example")) portal(exchange, path);
      else send(exchange, 404, "text/plain", new byte[0]);
    } catch (Exception error) {
      try {
        json(exchange, 400, new JSONObject().put("ok", false).put("erro", "Pedido inválido"));
      } catch (Exception ignored) {
        // The answer has already started; the client sees the broken connection.
      }
    }
  }

  private static void login(HttpExchange exchange, String body) throws Exception {
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&")) {
      String[] part = pair.split("=", 2);
      if (part.length == 2) {
        form.put(URLDecoder.decode(part[0], StandardCharsets.UTF_8),
            URLDecoder.decode(part[1], StandardCharsets.UTF_8));
      }
    }
    for (String line : Files.readAllLines(Paths.get("stubs/accounts.txt"))) {
      String[] account = line.split(" ", 4);
      if (line.startsWith("#") || account.length < 4 || !account[0].equals(form.get("usuario"))
          || !account[1].equals(form.get("senha"))) continue;
      String conta = hex(MessageDigest.getInstance("SHA-256")
          .digest(account[0].getBytes(StandardCharsets.UTF_8)));
      String token = random();
      tokens.put(token, account[2]);
      session(exchange);
      json(exchange, 200, new JSONObject().put("conta", conta).put("token", token)
          .put("nome", account[3]));
      return;
    }
    json(exchange, 401, new JSONObject().put("erro", "Usuário ou senha inválidos"));
  }

  private static void digital(HttpExchange exchange, JSONObject request) throws Exception {
    String device = request.optString("dispositivo");
    Device known = devices.get(device);
    switch (request.optString("acao")) {
      case "registrar": {
        String token = request.optString("token");
        String pem = request.optString("chave_publica")
            .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PublicKey key = KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
        // The token is used up by any attempt, valid or not.
        String destino = tokens.remove(token);
        if (destino == null || device.isEmpty()
            || !verify(key, "SIGMA-REGISTER\n" + device + "\n" + token, request)) {
          json(exchange, 200, new JSONObject().put("ok", false)
              .put("erro", "Token ou assinatura inválidos. Entre com senha novamente."));
          return;
        }
        devices.put(device, new Device(key, destino));
        json(exchange, 200, new JSONObject().put("ok", true));
        return;
      }
      case "desafio":
        if (known == null) {
          json(exchange, 403, new JSONObject().put("erro",
              "Este aparelho não está mais cadastrado. Entre com senha."));
          return;
        }
        known.challenge = "SIGMA-LOGIN\n" + device + "\n" + random();
        json(exchange, 200, new JSONObject().put("mensagem", known.challenge));
        return;
      case "entrar": {
        String challenge = known == null ? null : known.challenge;
        if (known != null) known.challenge = null;
        if (challenge == null || !verify(known.key, challenge, request)) {
          json(exchange, 200, new JSONObject().put("ok", false)
              .put("erro", "Assinatura não confere. Use senha."));
          return;
        }
        session(exchange);
        json(exchange, 200, new JSONObject().put("ok", true).put("destino", known.destino));
        return;
      }
      default:
        json(exchange, 400, new JSONObject().put("ok", false).put("erro", "Ação desconhecida"));
    }
  }

  private static void update(HttpExchange exchange, String path) throws Exception {
    Pattern name = Pattern.compile("sigma-(\\d+)\\.apk");
    if (path.equals("/api/app_atualizacao.php")) {
      Path newest = null;
      int code = 0;
      try (var files = Files.list(apks)) {
        for (Path file : (Iterable<Path>) files::iterator) {
          Matcher match = name.matcher(file.getFileName().toString());
          if (match.matches() && Integer.parseInt(match.group(1)) > code) {
            code = Integer.parseInt(match.group(1));
            newest = file;
          }
        }
      }
      if (newest == null) {
        send(exchange, 404, "text/plain", new byte[0]);
        return;
      }
      String badging = aapt(newest);
      json(exchange, 200, new JSONObject().put("versionCode", code)
          .put("versionName", find(badging, "versionName='([^']*)'"))
          .put("minSdk", Integer.parseInt(find(badging, "sdkVersion:'(\\d+)'")))
          .put("arquivo", newest.getFileName().toString())
          .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(newest)))));
      return;
    }
    Path file = path.startsWith("/app/") ? apks.resolve(path.substring(5)) : null;
    if (file != null && name.matcher(file.getFileName().toString()).matches() && Files.isRegularFile(file)) {
      send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file));
    } else {
      send(exchange, 404, "text/plain", new byte[0]);
    }
  }

  private static void portal(HttpExchange exchange, String path) throws Exception {
    Matcher redirect = Pattern.compile("/d/([\\w-]+)").matcher(path);
    Matcher document = Pattern.compile("/documentos/([\\w-]+\\.pdf)").matcher(path);
    if (redirect.matches()) {
      exchange.getResponseHeaders().set("Location", "../documentos/" + redirect.group(1) + ".pdf");
      send(exchange, 302, "text/plain", new byte[0]);
    } else if (document.matches() && Files.isRegularFile(PORTAL.resolve(document.group(1)))) {
      send(exchange, 200, "application/pdf", Files.readAllBytes(PORTAL.resolve(document.group(1))));
    } else {
      send(exchange, 404, "text/plain", new byte[0]);
    }
  }

  private static boolean verify(PublicKey key, String message, JSONObject request) {
    try {
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initVerify(key);
      signature.update(message.getBytes(StandardCharsets.UTF_8));
      return signature.verify(Base64.getDecoder().decode(request.optString("assinatura")));
    } catch (Exception invalid) {
      return false;
    }
  }

  /** What Debian's aapt reads from an APK's manifest. */
  private static String aapt(Path apk) throws Exception {
    Process process = new ProcessBuilder("aapt", "dump", "badging", apk.toString())
        .redirectErrorStream(true).start();
    String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    process.waitFor();
    return text;
  }

  private static String find(String text, String regex) throws Exception {
    Matcher match = Pattern.compile(regex).matcher(text);
    if (!match.find()) throw new IllegalStateException("aapt gave no " + regex);
    return match.group(1);
  }

  private static void session(HttpExchange exchange) {
    exchange.getResponseHeaders().add("Set-Cookie",
        "SIGMASESSID=" + random() + "; Path=/; Secure; HttpOnly");
  }

  private static void json(HttpExchange exchange, int status, JSONObject value) throws Exception {
    send(exchange, status, "application/json; charset=utf-8",
        value.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body)
      throws Exception {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
  }

  private static String random() {
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    return hex(bytes);
  }

  private static String hex(byte[] bytes) {
    return HexFormat.of().formatHex(bytes);
  }
}
