/*
 * Runs a weather server as a child process on a free port and routes HTTP through it as a proxy.
 * It checks the city lookup, forecast, decline and unknown-city screens, then the error once that
 * server is gone.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.*;

import javax.microedition.lcdui.*;

import org.junit.Test;

public class WeatherTest extends Harness {

	static void city(String name) throws Exception {
		MipController.handleAction(51);
		waitScreen("City");
		((TextField) ((Form) current()).get(0)).setString(name);
		command("Search");
	}

	@Test
	public void forecastOfACity() throws Exception {
		// Binding port 0 yields a free port, which is closed again so the child can bind it.
		java.net.ServerSocket socket = new java.net.ServerSocket(0);
		int proxy = socket.getLocalPort();
		socket.close();
		Process weather = new ProcessBuilder("java", "stubs/WeatherServer.java", "" + proxy, "stubs/weather.txt").start();
		// Blocks until the child prints its first line, so no request races its start.
		new BufferedReader(new InputStreamReader(weather.getInputStream())).readLine();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + proxy);
		try {
			city("Ber");
			waitScreen("Request forecast?\n10382 Berlin");
			command("Yes");
			waitScreen("Berlin: Cloudy, 2..5 C");
			city("Rom");
			waitScreen("Request forecast?\n16242 Rome");
			command("No");
			waitFor("menu", () -> current() == MipController.rootList);
			city("Zür");
			waitScreen("Request forecast?\n06660 Zürich");
			command("Yes");
			waitScreen("Zürich: Fog");
			city("Atlantis");
			waitScreen("name=Atlantis");
		} finally {
			weather.destroy();
			weather.waitFor();
		}
		city("Ber");
		waitScreen("Connection refused");
	}
}
