/*
 * Stand-in for the manga site (stubs/): a small local HTTP server that builds the site's search,
 * manga and chapter pages and plain generated PNG images from catalog.txt beside it. The app
 * reaches it through the JVM's standard proxy settings, which start() points at it.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class SiteStandIn {
	/** Books on one search result page. */
	static final int PAGE_SIZE = 2;
	/** Page images on one HTML page of a chapter. */
	static final int IMAGES_PER_PAGE = 2;

	private static final Pattern MANGA = Pattern.compile("/manga/(\\w+)\\.html");
	private static final Pattern CHAPTER = Pattern.compile("/chapter/(\\w+)/(\\d+)-(\\d+)\\.html");
	private static final Pattern IMAGE = Pattern.compile("/img/[\\w/]+\\.png");

	static final class Book {
		String title, author, status, genres, slug;
		List<String> chapters = new ArrayList<>();
		List<Integer> images = new ArrayList<>();
	}

	private final List<Book> books = new ArrayList<>();

	private SiteStandIn() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/site/catalog.txt"), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) continue;
			String[] f = line.split("\\|");
			Book b = new Book();
			b.title = f[0];
			b.author = f[1];
			b.status = f[2];
			b.genres = f[3];
			b.slug = f[0].replace(' ', '_');
			for (String ch : f[4].split(",")) {
				String[] c = ch.split(":");
				b.chapters.add(c[0]);
				b.images.add(Integer.parseInt(c[1]));
			}
			books.add(b);
		}
	}

	/**
	 * Starts the server on a free loopback port and points http.proxyHost/http.proxyPort at it.
	 */
	public static HttpServer start() throws IOException {
		final SiteStandIn site = new SiteStandIn();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", site::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		byte[] body = null;
		String type = "text/html; charset=utf-8";
		Matcher m;
		if (path.equals("/search/") && query != null) {
			body = searchPage(query).getBytes(StandardCharsets.UTF_8);
		} else if ((m = MANGA.matcher(path)).matches() && find(m.group(1)) != null) {
			body = mangaPage(find(m.group(1))).getBytes(StandardCharsets.UTF_8);
		} else if ((m = CHAPTER.matcher(path)).matches() && find(m.group(1)) != null) {
			String page = chapterPage(find(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
			if (page != null) body = page.getBytes(StandardCharsets.UTF_8);
		} else if (IMAGE.matcher(path).matches()) {
			body = image(path);
			type = "image/png";
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private Book find(String slug) {
		for (Book b : books)
			if (b.slug.equals(slug)) return b;
		return null;
	}

	/** Query "wd=WORD&page=N.html": books whose title holds the word, PAGE_SIZE a page. */
	private String searchPage(String query) {
		String word = "";
		int page = 1;
		for (String part : query.split("&")) {
			String[] kv = part.split("=", 2);
			String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
			if (kv[0].equals("wd")) word = value.trim().toLowerCase();
			if (kv[0].equals("page")) page = Integer.parseInt(value.replace(".html", ""));
		}
		List<Book> found = new ArrayList<>();
		for (Book b : books)
			if (!word.isEmpty() && b.title.toLowerCase().contains(word)) found.add(b);
		int pages = (found.size() + PAGE_SIZE - 1) / PAGE_SIZE;
		StringBuilder html = new StringBuilder("<html><body><ul class=\"pagelist\">");
		for (int p = 1; p <= pages; p++) html.append("<li>").append(p).append("</li>");
		if (pages > 1) html.append("<li>Next</li>");
		html.append("</ul><div class=\"direlist\">");
		for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(found.size(), page * PAGE_SIZE); i++) {
			Book b = found.get(i);
			int last = b.chapters.size();
			html.append("<dl class=\"bookinfo\"><dt><img src=\"http://ninemanga.com/img/cover/").append(b.slug)
					.append(".png\"></dt><dd><a class=\"bookname\" href=\"/manga/").append(b.slug).append(".html\">")
					.append(b.title).append("</a><p>").append(b.author).append("</p><a class=\"chaptername\" href=\"/chapter/")
					.append(b.slug).append('/').append(last).append("-1.html\">").append(b.chapters.get(last - 1))
					.append("</a><span>").append(b.status).append("</span></dd></dl>");
		}
		return html.append("</div></body></html>").toString();
	}

	/** A manga page: the second li of .message holds the genres behind their label. */
	private String mangaPage(Book b) {
		return "<html><body><h1>" + b.title + "</h1><ul class=\"message\"><li>Author(s): " + b.author
				+ "</li><li>Genre(s): " + b.genres + "</li><li>Status: " + b.status + "</li></ul></body></html>";
	}

	/** HTML page p of chapter c (1-based): the #page options and this page's .pic_box images. */
	private String chapterPage(Book b, int c, int p) {
		if (c < 1 || c > b.chapters.size()) return null;
		int images = b.images.get(c - 1);
		int pages = (images + IMAGES_PER_PAGE - 1) / IMAGES_PER_PAGE;
		if (p < 1 || p > pages) return null;
		StringBuilder html = new StringBuilder("<html><body><h1>").append(b.chapters.get(c - 1)).append("</h1><select id=\"page\">");
		for (int i = 1; i <= pages; i++) html.append("<option>").append(i).append('/').append(pages).append("</option>");
		html.append("</select>");
		for (int n = (p - 1) * IMAGES_PER_PAGE + 1; n <= Math.min(images, p * IMAGES_PER_PAGE); n++)
			html.append("<div class=\"pic_box\"><img src=\"http://ninemanga.com/img/").append(b.slug).append('/')
					.append(c).append('/').append(n).append(".png\"></div>");
		return html.append("</body></html>").toString();
	}

	/** A plain PNG whose colour follows the path, so each image differs. */
	private byte[] image(String path) throws IOException {
		// Every image, whether cover or page, is a plain 60x80 PNG filled with one colour taken
		// from the low 24 bits of the path's hash, unlike the real site, which serves actual cover
		// and page artwork; images can therefore be told apart by colour, but they carry no
		// picture.
		BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(new Color(path.hashCode() & 0xFFFFFF));
		g.fillRect(0, 0, 60, 80);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
