package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the OpenStreetMap tile server; not the product's code.
 * {@code /<z>/<x>/<y>.png} is drawn for the asked tile: a plain background, the lines of latitude and
 * longitude that cross it, and the towns of {@link Places} that lie in it, with their names.
 */
final class OsmTiles implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/");
        int z, x, y;
        try {
            if (p.length != 4 || !p[3].endsWith(".png")) throw new NumberFormatException();
            z = Integer.parseInt(p[1]);
            x = Integer.parseInt(p[2]);
            y = Integer.parseInt(p[3].substring(0, p[3].length() - 4));
        } catch (NumberFormatException e) {
            Web.text(ex, 404, "not a tile");
            return;
        }
        int n = 1 << Math.min(z, 30);
        if (z < 0 || z > 19 || x < 0 || y < 0 || x >= n || y >= n) {
            Web.text(ex, 404, "tile out of range");
            return;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(draw(z, x, y), "png", png);
        Web.send(ex, 200, "image/png", png.toByteArray());
    }

    static BufferedImage draw(int z, int x, int y) {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(0xF2EFE9));
        g.fillRect(0, 0, 256, 256);

        // Graticule: a line every step degrees, finer as the map zooms in.
        double step = z <= 3 ? 30 : z <= 5 ? 10 : z <= 7 ? 2 : z <= 9 ? 0.5 : 0.1;
        g.setColor(new Color(0xD6D0C4));
        g.setStroke(new BasicStroke(1f));
        double west = lon(x, z), east = lon(x + 1, z), north = lat(y, z), south = lat(y + 1, z);
        for (double lo = Math.ceil(west / step) * step; lo <= east; lo += step) {
            int px = (int) Math.round(px(lo, z) - x * 256.0);
            g.drawLine(px, 0, px, 256);
        }
        for (double la = Math.ceil(south / step) * step; la <= north; la += step) {
            int py = (int) Math.round(py(la, z) - y * 256.0);
            g.drawLine(0, py, 256, py);
        }

        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, z >= 6 ? 13 : 11));
        for (Places.Place pl : Places.ALL) {
            double px = px(pl.lon(), z) - x * 256.0, py = py(pl.lat(), z) - y * 256.0;
            if (px < -60 || px > 316 || py < -20 || py > 276) continue;
            g.setColor(new Color(0x7A4E2D));
            g.fillOval((int) px - 4, (int) py - 4, 8, 8);
            if (z >= 6) {
                g.setColor(new Color(0x333333));
                // Town names are always drawn in Ukrainian, whatever the tile's location.
                g.drawString(pl.uk(), (int) px + 6, (int) py + 4);
            }
        }
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 9));
        g.setColor(new Color(0xB8B0A2));
        // The z/x/y of the tile is printed in its corner, which OpenStreetMap's tiles do not
        // carry.
        g.drawString(z + "/" + x + "/" + y, 4, 252);
        g.dispose();
        return img;
    }

    private static double lon(int x, int z) {
        return x / (double) (1 << z) * 360 - 180;
    }

    private static double lat(int y, int z) {
        double n = Math.PI * (1 - 2.0 * y / (1 << z));
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    private static double px(double lon, int z) {
        return (lon + 180) / 360 * (1 << z) * 256;
    }

    private static double py(double lat, int z) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z) * 256;
    }
}
