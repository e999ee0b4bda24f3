// Stand-in for the forecast server (http://forecast.example/weather/...), for local runs and tests only.
// Start: java stubs/WeatherServer.java PORT stubs/weather.txt, then start the emulator with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT so the client's URLs reach it.
// search.php?name=N answers "id name" of the first city whose name starts with N; request.php?num=ID
// answers that city's forecast; an unknown city is a 404 with a short text.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class WeatherServer {
	public static void main(String[] args) throws Exception {
		List<String[]> cities = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(args[1]))) {
			if (!line.startsWith("#") && line.contains("|")) {
				cities.add(line.split("\\|", 3));
			}
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening " + server.getLocalPort());
		System.out.flush();
		while (true) {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
				String target = in.readLine().split(" ")[1];
				for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
				}
				String query = URLDecoder.decode(target.substring(target.indexOf('=') + 1), "UTF-8").trim();
				String body = null;
				for (String[] c : cities) {
					if (target.contains("/weather/search.php?") && c[1].toLowerCase().startsWith(query.toLowerCase()) && !query.isEmpty()) {
						body = c[0] + " " + c[1];
					} else if (target.contains("/weather/request.php?") && query.split(" ")[0].equals(c[0])) {
						body = c[1] + ": " + c[2];
					}
					if (body != null) {
						break;
					}
				}
				byte[] b = (body == null ? "Unknown city: " + query : body).getBytes(StandardCharsets.UTF_8);
				OutputStream out = s.getOutputStream();
				out.write(((body == null ? "HTTP/1.0 404 Not Found" : "HTTP/1.0 200 OK") + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
						+ b.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(b);
			} catch (Exception e) {
			}
		}
	}
}
