// Stand-in member server on 127.0.0.1:8321: it "sends" each code by printing "EMAIL CODE".
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.*;

public class MemberServer {
    public static void main(String[] args) throws Exception {
        Map<String, String> urls = new HashMap<>(), codes = new HashMap<>();
        for (String arg : args) urls.put(arg.split("=", 2)[0], arg.split("=", 2)[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8321), 0);
        server.createContext("/member/subscription", exchange -> {
            // {"email":"E","code":"C"} split at quotes
            String[] request = new String(exchange.getRequestBody().readAllBytes()).split("\"");
            String email = request[3], code = request[7], answer = "{\"verification_required\":true}";
            int status = !urls.containsKey(email) ? 404 : code.isEmpty() || code.equals(codes.get(email)) ? 200 : 403;
            if (status == 404) answer = "{\"message\":\"Unknown email\"}";
            else if (status == 403) answer = "{\"message\":\"Wrong code\"}";
            else if (!code.isEmpty()) answer = "{\"url\":\"" + urls.get(email) + "\"}";
            else {
                codes.put(email, String.format("%06d", new Random().nextInt(1000000)));
                System.out.println(email + " " + codes.get(email));
            }
            exchange.sendResponseHeaders(status, 0);
            exchange.getResponseBody().write(answer.getBytes());
            exchange.close();
        });
        server.start();
        System.out.println("Listening");
    }
}
