// Stands for the robot (a Wi-Fi device with wheels, an arm, a claw, a lamp and a camera, that no
// run here can reach): a small HTTP server on this machine, answering the app's
// /ajax/command.json and /ajax/snapshot.jpg requests. Point the app at it with the system property
// robot.address (Robot.baseUrl()). It keeps the state the commands set and records what it was sent.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Commands arrive as command1=NAME&value1=n&command2=...; each is applied in order and the answer
 * is {"response": ...} of the last one: "ARM=n", "WRIST_UD=n", "WRIST_ROTATE=n", "CLAW=n",
 * "BATTERY=n" for the queries, "OK" for everything else. Joints run 0..100; the claw 0 open,
 * 100 closed, stopping at HOLD_STOP on an object it closes on from open. Speed commands
 * (WHEEL_*_FORWARD keep the wheel value; ARM_UP, WRIST_UD_UP, WRIST_ROTATE_LEFT move the joint by
 * value/10 per command).
 */
public class RobotStandIn {
    /** Where the claw stops closing on an object. */
    public static final int HOLD_STOP = 60;
    public static final int WIDTH = 1280, HEIGHT = 720;

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private final List<String> received = new ArrayList<>();
    private int wheelLeft, wheelRight;
    private int arm = 50, wristUd = 50, wristRotate = 50, claw = 0;
    private boolean lamp, holding;
    private int battery = 100;
    private List<byte[]> frames = new ArrayList<>();
    private int nextFrame;

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    /** port 0 takes any free port. Serves the generated scene until frames are given. */
    public RobotStandIn(int port) {
        requestedPort = port;
        setFrame(scene());
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/ajax/command.json", this::command);
        server.createContext("/ajax/snapshot.jpg", this::snapshot);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** The commands received so far, "NAME=value", in order of arrival. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public synchronized int[] wheels() {
        return new int[]{wheelLeft, wheelRight};
    }

    /** arm, wrist up/down, wrist rotate, claw. */
    public synchronized int[] joints() {
        return new int[]{arm, wristUd, wristRotate, claw};
    }

    public synchronized boolean lampOn() {
        return lamp;
    }

    public synchronized void setBattery(int level) {
        battery = clamp(level);
    }

    /** With an object between the jaws, a claw closing from open stops at HOLD_STOP instead of 100. */
    public synchronized void setHolding(boolean holding) {
        this.holding = holding;
    }

    /** Serves these JPEG (or other ImageIO-readable) files in turn, scaled to 1280x720. */
    public void setFrames(List<File> images) throws IOException {
        List<byte[]> encoded = new ArrayList<>();
        for (File file : images) {
            BufferedImage image = ImageIO.read(file);
            if (image == null) {
                throw new IOException("not an image: " + file);
            }
            encoded.add(jpeg(image));
        }
        synchronized (this) {
            frames = encoded;
            nextFrame = 0;
        }
    }

    /** Serves this one image (scaled to 1280x720) from now on. */
    public void setFrame(BufferedImage image) {
        byte[] encoded = jpeg(image);
        synchronized (this) {
            frames = new ArrayList<>(List.of(encoded));
            nextFrame = 0;
        }
    }

    /** A grey floor under a lighter wall, with a red and a blue block on the floor. */
    public static BufferedImage scene() {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(128, 128, 128));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(new Color(170, 170, 165));
        g.fillRect(0, 0, WIDTH, 200);
        g.setColor(new Color(200, 30, 30));
        g.fillRect(300, 380, 160, 160);
        g.setColor(new Color(30, 60, 200));
        g.fillRect(820, 300, 220, 200);
        g.dispose();
        return image;
    }

    private void command(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String answer = "OK";
        for (int i = 1; query.containsKey("command" + i); i++) {
            int value;
            try {
                value = Integer.parseInt(query.getOrDefault("value" + i, "0").trim());
            } catch (NumberFormatException e) {
                value = 0;
            }
            answer = apply(query.get("command" + i), value);
        }
        send(exchange, "application/json", ("{\"response\":\"" + answer + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /** Applies one command to the state and gives its answer. */
    synchronized String apply(String name, int value) {
        received.add(name + "=" + value);
        switch (name) {
            case "WHEEL_LEFT_FORWARD": wheelLeft = Math.max(-100, Math.min(100, value)); break;
            case "WHEEL_RIGHT_FORWARD": wheelRight = Math.max(-100, Math.min(100, value)); break;
            case "ARM_UP": arm = clamp(arm + value / 10); break;
            case "WRIST_UD_UP": wristUd = clamp(wristUd + value / 10); break;
            case "WRIST_ROTATE_LEFT": wristRotate = clamp(wristRotate + value / 10); break;
            case "ARM_POSITION": arm = clamp(value); break;
            case "WRIST_UD_POSITION": wristUd = clamp(value); break;
            case "WRIST_ROTATE_POSITION": wristRotate = clamp(value); break;
            case "CLAW_POSITION": claw = holding && claw <= HOLD_STOP ? Math.min(clamp(value), HOLD_STOP) : clamp(value); break;
            case "LAMP_ON": lamp = true; break;
            case "LAMP_OFF": lamp = false; break;
            case "INIT_ALL": wheelLeft = 0; wheelRight = 0; break;
            case "ARM_QUERY": return "ARM=" + arm;
            case "WRIST_UD_QUERY": return "WRIST_UD=" + wristUd;
            case "WRIST_ROTATE_QUERY": return "WRIST_ROTATE=" + wristRotate;
            case "CLAW_QUERY": return "CLAW=" + claw;
            case "BATTERY_QUERY": return "BATTERY=" + battery;
            default: break;
        }
        return "OK";
    }

    private void snapshot(HttpExchange exchange) throws IOException {
        byte[] frame;
        synchronized (this) {
            frame = frames.get(nextFrame);
            nextFrame = (nextFrame + 1) % frames.size();
        }
        send(exchange, "image/jpeg", frame);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Scales to 1280x720 RGB (JPEG has no alpha) and encodes. */
    static byte[] jpeg(BufferedImage image) {
        BufferedImage frame = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, WIDTH, HEIGHT, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(frame, "jpg", out)) {
                throw new IllegalStateException("no JPEG writer");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }

    /** Arguments: [port (default 8099)] [image files...]. Runs until killed. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        RobotStandIn robot = new RobotStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        List<File> images = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            images.add(new File(args[i]));
        }
        if (!images.isEmpty()) {
            robot.setFrames(images);
        }
        robot.start();
        System.out.println("Robot stand-in at " + robot.url() + " (run the app with -Drobot.address=" + robot.url() + ")");
        Thread.currentThread().join();
    }
}
