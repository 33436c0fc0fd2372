// Stand-in for Apple's sign-in service (appleid.apple.com), which is not here: an HTTPS server on
// 127.0.0.1:443 with the certificate that the build makes under target/appleid. authorize() does what
// Apple's sign-in page does when a person signs in; POST /auth/token exchanges authorization codes and
// refresh tokens for id tokens. The test JVM reaches it through its hosts file and truststore settings.
package appleid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AppleIdServer {
    private static final String ALIAS = "appleid";

    /** What a code or refresh token was issued for. */
    private record Grant(String clientId, String email) {
    }

    private final HttpsServer server;
    private final PrivateKey signingKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();

    private AppleIdServer(HttpsServer server, PrivateKey signingKey) {
        this.server = server;
        this.signingKey = signingKey;
    }

    /** Starts the service with the key and certificate named by -Dappleid.keyStore and -Dappleid.password. */
    public static AppleIdServer start() throws Exception {
        char[] password = System.getProperty("appleid.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("appleid.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        AppleIdServer appleId = new AppleIdServer(server, (PrivateKey) keyStore.getKey(ALIAS, password));
        // Only /auth/token is served, and authorize() takes the place of the sign-in page; Apple's
        // service serves that page at /auth/authorize.
        server.createContext("/auth/token", appleId::token);
        server.start();
        return appleId;
    }

    public void stop() {
        server.stop(0);
    }

    /** The person signs in as email on the page of clientId: a new one-time authorization code. */
    public String authorize(String clientId, String email) {
        String code = newSecret();
        codes.put(code, new Grant(clientId, email));
        return code;
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        String clientId = form.get("client_id");
        String grantType = form.get("grant_type");
        String response = null;
        // client_secret and redirect_uri are never checked here, while Apple's token endpoint
        // requires both for a code exchange.
        if ("POST".equals(exchange.getRequestMethod()) && clientId != null) {
            if ("authorization_code".equals(grantType)) {
                String code = String.valueOf(form.get("code"));
                Grant grant = codes.get(code);
                if (grant != null && grant.clientId().equals(clientId) && codes.remove(code, grant)) {
                    String refreshToken = newSecret();
                    refreshTokens.put(refreshToken, grant);
                    // Only id_token and refresh_token come back; Apple's response also carries
                    // access_token, token_type and expires_in.
                    response = "{\"id_token\":\"" + idToken(grant) + "\",\"refresh_token\":\"" + refreshToken + "\"}";
                }
            } else if ("refresh_token".equals(grantType)) {
                Grant grant = refreshTokens.get(String.valueOf(form.get("refresh_token")));
                if (grant != null && grant.clientId().equals(clientId)) {
                    response = "{\"id_token\":\"" + idToken(grant) + "\"}";
                }
            }
        }
        int status = response == null ? 400 : 200;
        byte[] bytes = (response == null ? "{\"error\":\"invalid_grant\"}" : response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A JWT for the grant, signed RS256 with the service's key. */
    private String idToken(Grant grant) {
        long now = System.currentTimeMillis() / 1000L;
        String header = "{\"alg\":\"RS256\",\"kid\":\"" + ALIAS + "\"}";
        // The payload has no sub claim, which Apple's id tokens always carry.
        String payload = "{\"iss\":\"https://appleid.apple.com\",\"aud\":\"" + grant.clientId()
                + "\",\"email\":\"" + grant.email() + "\",\"iat\":" + now + ",\"exp\":" + (now + 600) + "}";
        String signed = base64Url(header.getBytes(StandardCharsets.UTF_8)) + "."
                + base64Url(payload.getBytes(StandardCharsets.UTF_8));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(signingKey);
            signature.update(signed.getBytes(StandardCharsets.US_ASCII));
            return signed + "." + base64Url(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String newSecret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return base64Url(bytes);
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
