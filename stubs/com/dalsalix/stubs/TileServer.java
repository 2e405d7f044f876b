package com.dalsalix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the map tile servers (the Google map, satellite, labels and terrain layers and
 * OpenStreetMap), which can't be reached here. A small HTTP server on 127.0.0.1 that the app
 * reaches as its HTTP proxy (http.proxyHost, http.proxyPort), so the app keeps the real tile
 * addresses. Each tile request gets a plain 256x256 PNG, one colour a layer (labels half
 * transparent, as they lie over the satellite layer), a darker shade when x+y is odd, so that tile
 * edges show. It keeps the addresses asked for.
 */
public class TileServer implements HttpHandler
{
	private static final Pattern GOOGLE = Pattern.compile("lyrs=(\\w)&x=(\\d+)&y=(\\d+)");
	private static final Pattern OSM = Pattern.compile("openstreetmap.org/\\d+/(\\d+)/(\\d+)\\.png");
	/** Colours (ARGB) of the layers m (map), s (satellite), h (labels), p (terrain) and OpenStreetMap. */
	public static final String LAYERS = "mshpo";
	public static final int[] COLOURS = { 0xFFE8DCB8, 0xFF2E6B3A, 0x80FFE000, 0xFFC8A070, 0xFF9CC4E8 };

	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer _server;

	private TileServer(int port) throws IOException
	{
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/", this);
		_server.start();
	}

	/**
	 * Starts on the port (0 takes a free one) and makes it this JVM's HTTP proxy.
	 */
	public static TileServer start(int port) throws IOException
	{
		TileServer server = new TileServer(port);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server._server.getAddress().getPort()));
		return server;
	}

	public void stop()
	{
		_server.stop(0);
	}

	/**
	 * The colour the stand-in gives the tile (x, y) of a layer.
	 */
	public static int colour(char layer, int x, int y)
	{
		Color c = new Color(COLOURS[LAYERS.indexOf(layer)], true);
		if ((x + y) % 2 != 0)
			c = new Color(c.getRed() * 3 / 4, c.getGreen() * 3 / 4, c.getBlue() * 3 / 4, c.getAlpha());
		return c.getRGB();
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String uri = exchange.getRequestURI().toString();
		requests.add(uri);
		Matcher google = GOOGLE.matcher(uri);
		Matcher osm = OSM.matcher(uri);
		byte[] body = new byte[0];
		if (google.find())
			body = png(colour(google.group(1).charAt(0), Integer.parseInt(google.group(2)), Integer.parseInt(google.group(3))));
		else if (osm.find())
			body = png(colour('o', Integer.parseInt(osm.group(1)), Integer.parseInt(osm.group(2))));
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] png(int argb) throws IOException
	{
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(argb, true));
		g.fillRect(0, 0, 256, 256);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * Runs the stand-in alone: java com.dalsalix.stubs.TileServer PORT; the app's JVM then needs
	 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
	 */
	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]));
		System.out.println("Tile server stand-in on 127.0.0.1:" + args[0]);
	}
}
