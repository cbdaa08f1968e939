/*
 * Stand-in for the game's ratings server, not part of the game: a plain HTTP server on loopback
 * that speaks the protocol GameController writes and parses, keeping its players in memory.
 * Start: java -cp target/classes ratings.RatingsServer [port]   (default 8080)
 * The game reaches it at its own URL, http://ratings.example:8080/ratings, through the hosts file
 * stubs/hosts (-Djdk.net.hosts.file=stubs/hosts), which names this machine.
 */
package ratings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class RatingsServer {
    /** The avatar set this server hands out: its page id, cell size and count. */
    static final int AVATAR_SET = 1, CELL = 24, AVATARS = 8, PAGE = 10;

    static final class Player {
        int id, avatar = -1, score, points, medals;
        String name, second;
        short number;
        boolean option;
    }

    private final List<Player> players = new ArrayList<>();
    private final byte[] avatarSheet;
    private final HttpServer http;

    public RatingsServer(int port) throws IOException {
        avatarSheet = blankSheet();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/ratings", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        RatingsServer server = new RatingsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[ratings] listening on 127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        try {
            DataInputStream body = new DataInputStream(exchange.getRequestBody());
            byte[] request = new byte[body.readInt()];
            body.readFully(request);
            reply = answer(new DataInputStream(new java.io.ByteArrayInputStream(request)));
        } catch (IOException | RuntimeException e) {
            System.out.println("[ratings] bad request: " + e);
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(framed);
        out.writeInt(0);
        out.writeInt(reply.length);
        out.write(reply);
        exchange.sendResponseHeaders(200, framed.size());
        try (OutputStream os = exchange.getResponseBody()) {
            framed.writeTo(os);
        }
    }

    private synchronized byte[] answer(DataInputStream in) throws IOException {
        if (in.readInt() != 20)
            throw new IOException("unknown request version");
        int action = in.readInt();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Player player;
        switch (action) {
            case 11:
                player = new Player();
                player.name = in.readUTF();
                player.second = in.readUTF();
                player.number = in.readShort();
                player.option = in.readBoolean();
                player.id = players.size() + 1;
                players.add(player);
                out.writeInt(10);
                out.writeInt(player.id);
                break;
            case 20:
            case 40:
                // a profile id this server does not know (it keeps players only while it runs) is
                // refused with result 40, which makes the game clear its profile and reopen the form
                player = find(in.readInt());
                if (player == null) {
                    in.skipBytes(action == 20 ? 12 : 4);
                    out.writeInt(40);
                } else if (action == 20) {
                    player.score = in.readInt();
                    player.points = in.readInt();
                    player.medals = in.readInt();
                    out.writeInt(20);
                } else {
                    player.avatar = in.readInt();
                    out.writeInt(0);
                }
                break;
            case 80: case 81: case 82: case 83: case 84: case 85: case 90: case 91: {
                // best players are open to unregistered phones (profile id 0), so player may be null
                player = find(in.readInt());
                int page = in.readInt();
                List<Player> ranked = new ArrayList<>(players);
                ranked.sort((a, b) -> b.score - a.score);
                int first = action >= 90 && player != null ? ranked.indexOf(player) / page * page : 0;
                int count = Math.max(0, Math.min(page, ranked.size() - first));
                out.writeInt(0);
                out.writeInt(first);
                out.writeInt(count);
                for (Player row : ranked.subList(first, first + count)) {
                    out.writeInt(row.id);
                    out.writeInt(Math.max(row.avatar, 0));
                    out.writeUTF(row.name);
                    out.writeInt(row.score);
                    out.writeInt(row.points);
                    out.writeInt(row.medals);
                }
                break;
            }
            default:
                throw new IOException("action " + action + " is not served here");
        }
        in.readInt(); // player id from config.ini
        in.readInt(); // protocol version
        in.readInt(); // provider code
        in.readUTF(); // device id
        int avatarSet = in.readInt();
        in.readInt(); // purchases since the last report
        System.out.println("[ratings] action " + action + " from player "
                + (player == null ? "unknown" : player.id + " (" + player.name + ")"));
        boolean hasAvatar = player != null && player.avatar >= 0;
        out.writeBoolean(hasAvatar);
        if (hasAvatar)
            out.writeInt(player.avatar);
        out.writeBoolean(avatarSet != AVATAR_SET);
        if (avatarSet != AVATAR_SET) {
            out.writeInt(AVATAR_SET);
            out.writeInt(CELL);
            out.writeInt(CELL);
            out.writeInt(AVATARS);
            out.writeInt(avatarSheet.length);
            out.write(avatarSheet);
        }
        out.writeBoolean(false);
        return bytes.toByteArray();
    }

    private Player find(int id) {
        return id < 1 || id > players.size() ? null : players.get(id - 1);
    }

    /** A blank placeholder sheet: one outlined cell per avatar, four to a row. */
    private static byte[] blankSheet() throws IOException {
        BufferedImage sheet = new BufferedImage(4 * CELL, AVATARS / 4 * CELL, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, sheet.getWidth(), sheet.getHeight());
        g.setColor(Color.GRAY);
        for (int i = 0; i < AVATARS; i++)
            g.drawRect(i % 4 * CELL, i / 4 * CELL, CELL - 1, CELL - 1);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(sheet, "png", png);
        return png.toByteArray();
    }
}
