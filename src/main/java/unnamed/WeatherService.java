/*
 * Fetches plain text over HTTP GET for a city search or a forecast and reports it on screen. Both
 * public methods append their argument to a fixed query URL and call fetchUrl. fetchUrl encodes
 * the URL, reads the whole reply as UTF-8, shows it and updates MipController's shared fields.
 * After a search (searchMode 0) it also asks whether to request a forecast, as dialog 15 answered
 * in MipController.commandAction. The call blocks, so MipController runs it on its worker thread.
 */
package unnamed;

import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;

import mip.MIP;

public final class WeatherService {

  private static String searchUrl = "http://forecast.example/weather/search.php?name=";

  private static String forecastUrl = "http://forecast.example/weather/request.php?num=";

  public static String fetchForecast(String cityId) {
    return fetchUrl(forecastUrl + cityId);
  }

  public static String searchCity(String searchTerm) {
    return fetchUrl(searchUrl + searchTerm);
  }

  private static String fetchUrl(String urlPath) {
    HttpConnection con = null;
    InputStreamReader dis = null;
    try {
      // spaces, the query's own signs and non-ASCII letters are escaped (UTF-8) so the query
      // stays a valid URL that carries the name as typed
      StringBuffer encodedUrl = new StringBuffer(urlPath.length());
      // The fixed part of the URL passes through unchanged. 'a b' becomes a%20b, and é becomes
      // %c3%a9. OR-ing with 0x100 and dropping the first digit keeps a leading zero, so byte 0x0A
      // gives 10a, then 0a.
      for (int i = 0; i < urlPath.length(); i++) {
        char ch;
        switch (ch = urlPath.charAt(i)) {
          case ' ':
            encodedUrl.append("%20");
            break;
          default:
            if (ch > ' ' && ch < 127 && "&+#%".indexOf(ch) < 0) {
              encodedUrl.append(ch);
              break;
            }
            byte[] b = String.valueOf(ch).getBytes("UTF-8");
            for (int j = 0; j < b.length; j++) {
              encodedUrl.append('%').append(Integer.toHexString((b[j] & 0xFF) | 0x100).substring(1));
            }
        }
      }

      (con = (HttpConnection) Connector.open(encodedUrl.toString()))
          .setRequestProperty("User-Agent", "Profile/MIDP-2.0, Configuration/CLDC-1.0");
      con.setRequestProperty("Content-Language", "ru-RU");
      con.setRequestMethod("GET");
      dis = new InputStreamReader(con.openInputStream(), "UTF-8");
      StringBuffer lin = new StringBuffer();

      int i;
      // Reads one character at a time until end of stream, holding the whole reply in memory.
      while ((i = dis.read()) != -1) {
        lin.append((char) i);
      }

      dis.close();
      con.close();
      showAlert(lin.toString());
      // After a city search the reply is offered in confirm dialog 15. Confirming it (result 3)
      // starts a forecast for this text.
      if (MipController.searchMode == 0) {
        Alerts.confirm(
            Strings.get("R0"),
            new StringBuffer()
                .append("Request forecast?\n")
                .append(lin.toString())
                .toString(),
            1,
            MipController.instance,
            15);
      } else {
        showAlert(lin.toString());
      }

      // done is set only on success. The failure path clears worker but leaves done false.
      MipController.forecastText = lin.toString();
      MipController.done = true;
      MipController.worker = null;
      return lin.toString();
    } catch (Exception e) {
      // Closes whatever was opened, ignoring close errors. It shows the exception message and
      // returns an empty string.
      try {
        if (dis != null) dis.close();
        if (con != null) con.close();
      } catch (Exception ignored) {
      }
      showAlert(e.getMessage());
      MipController.worker = null;
      return "";
    }
  }

  /**
   * Shows the text in an alert that stays until dismissed, then returns to
   * ProfileStore.mainScreen.
   */
  private static void showAlert(String message) {
    Alert alert;
    (alert = new Alert("")).setString(message);
    alert.setTimeout(Alert.FOREVER);
    MIP.display.setCurrent(alert, ProfileStore.mainScreen);
  }
}
