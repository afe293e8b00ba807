package mag.com.infotel.trial.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the three online services that name the operator of a ported number: a
 * rosreestr-style page (the operator in a pre block, empty when not ported), a megafon-style JSON
 * answer and a phonenum-style page (the operator in the title). It answers from its own tables,
 * keyed by the ten digits after +7: the ported numbers (port) and the numbers that are not ported,
 * with their operator (assign). The rosreestr-style page shows only ported ones; the other two name
 * the operator from either table. Point the setting "lookupServer" at address().
 */
public class LookupServer {

    private final Map<String, String> ported = new ConcurrentHashMap<>();
    private final Map<String, String> assigned = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LookupServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void port(String number, String operator) {
        ported.put(tenDigits(number), operator);
    }

    public void assign(String number, String operator) {
        assigned.put(tenDigits(number), operator);
    }

    private String operatorOf(String number) {
        String key = tenDigits(number);
        return ported.getOrDefault(key, assigned.get(key));
    }

    public void stop() {
        server.stop(0);
    }

    private static String tenDigits(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = null;
        if (path.startsWith("/phone/")) {
            String operator = operatorOf(path.substring(7));
            if (operator != null) {
                body = "<html><head><title>Номер +7" + tenDigits(path) + ". Оператор: " + operator
                        + "</title></head></html>";
            }
        } else if (path.startsWith("/api/mfn/info") && query != null) {
            String operator = operatorOf(query);
            if (operator != null) {
                body = "{\"operator\":\"" + operator + "\",\"msisdn\":\"" + tenDigits(query) + "\"}";
            }
        } else if (query != null && query.contains("get=num")) {
            String operator = ported.get(tenDigits(query.replaceAll(".*num=([^&]*).*", "$1")));
            body = "<html><body><pre>\n" + (operator == null ? "" : operator) + "\n</pre></body></html>";
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
