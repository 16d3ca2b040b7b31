/*
 * Runs as a demo application that the agent tests launch in a child JVM. main picks a scenario
 * from its first argument, drives Target through servlet calls for named users, then saves exec
 * data from JacocoManager into the working folder. serve builds proxy request and response objects
 * whose header lookups return the given user and runs the work inside HttpServlet.service, so each
 * call happens during a GET dispatch carrying that header value.
 */
package demo.app;

import com.callarel.jacoco.starter.core.JacocoManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.DriverManager;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The application the agent tests start: each request is a servlet call carrying a User-Flag header.
 */
public class App {

    interface Work {
        void run() throws Exception;
    }

    static void serve(String user, Work work) throws Exception {
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(App.class.getClassLoader(),
                new Class[]{HttpServletRequest.class},
                (proxy, method, args) -> "getHeader".equals(method.getName()) ? user
                        : "getMethod".equals(method.getName()) ? "GET" : null);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(App.class.getClassLoader(),
                new Class[]{HttpServletResponse.class}, (proxy, method, args) -> null);
        new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
                try {
                    work.run();
                } catch (Exception e) {
                    // Checked exceptions from the work are wrapped because doGet here declares
                    // none.
                    throw new IllegalStateException(e);
                }
            }
        }.service(request, response);
    }

    static void save(String file, byte[] data) throws IOException {
        Files.write(Paths.get(file), data);
    }

    public static void main(String[] args) throws Exception {
        JacocoManager manager = JacocoManager.getInstance();
        if ("users".equals(args[0])) {
            // alice's work runs Target.a on the request thread and Target.c on a new thread
            // started by AppExecutor; AgentIT expects both under alice.
            serve("alice", () -> {
                Target.a();
                new AppExecutor().execute(Target::c);
            });
            serve("bob", Target::b);
            // A request without the header; AgentIT expects its d under default and not under bob.
            serve(null, Target::d);
            // Port 0 picks a free port; the handler prints the User-Flag header it received, so
            // the test sees whether carol was forwarded.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                System.out.println("http header -> " + exchange.getRequestHeaders().getFirst("User-Flag"));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
            serve("carol", () -> {
                URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
                ((HttpURLConnection) url.openConnection()).getResponseCode();
                // The https connection is never opened, since openConnection does not connect;
                // only the header already set on it is printed.
                System.out.println("https header -> "
                        + new URL("https://127.0.0.1:1/").openConnection().getRequestProperty("User-Flag"));
                // The statement is prepared against an in-memory H2 database; AgentIT expects the
                // sql plugin's printed line for it.
                DriverManager.getConnection("jdbc:h2:mem:demo").prepareStatement("select 1").close();
            });
            server.stop(0);
            save("alice.exec", manager.getExecutionData("alice", false));
            save("bob.exec", manager.getExecutionData("bob", false));
            save("default.exec", manager.getExecutionData("default", false));
            save("all.exec", manager.getExecutionData(null, false));
            // Clears alice's data, so the save that follows is expected to be empty.
            manager.resetExecutionData("alice");
            save("alice-reset.exec", manager.getExecutionData("alice", false));
        } else if ("cacheA".equals(args[0])) {
            // Only a is recorded; with supportDataCache on, its data reaches the cache when this
            // JVM exits.
            serve("alice", Target::a);
        } else if ("cacheB".equals(args[0])) {
            serve("bob", Target::b);
            save("all.exec", manager.getExecutionData(null, false));
            // A reset with true clears the current data and the cache files; the count printed
            // next is expected to be 0.
            manager.getExecutionData(null, true);
            File[] files = new File(System.getProperty("java.io.tmpdir"), ".callarel-jacoco-data").listFiles();
            System.out.println("cache files after reset -> " + files.length);
        }
    }
}
