package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.my.mail.R;

import ru.pelraro.AppRun;

/**
 * The in-mail banners of the ad server among the rows of the mail list (a screen tall enough to
 * show every row).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class BannersInListTest {

    private int mPort;

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    private String post(String path, String session, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + mPort + "/" + path).openConnection();
        connection.setDoOutput(true);
        if (session != null) {
            connection.setRequestProperty("Cookie", "Mpop=" + session);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * The ad server's settings put the first banner at row 2 and each next one 10 rows on (first 2,
     * interval 10), one row per banner it sent, once the folder holds enough mail.
     */
    @Test
    public void bannersGoAtTheFirstRowAndThenEveryIntervalRows() throws Exception {
        mPort = AppRun.startServer();
        String session = post("api/v1/auth/login", null, "login", "bob@mail.example", "password", "bob-secret")
                .replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        for (int i = 1; i <= 12; i++) {
            post("cgi-bin/sentmsg", session, "to", AppRun.ALICE, "subject", "Note " + i, "body", "Text " + i);
        }
        Activity main = AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);
        String screen = AppRun.dump(main); // lays the rows out

        ViewGroup list = (ViewGroup) main.findViewById(R.id.recycler_view);
        StringBuilder kinds = new StringBuilder();
        StringBuilder banners = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            String row = texts(list.getChildAt(i));
            boolean banner = row.contains("|Ad|");
            kinds.append(banner ? 'B' : 'M');
            banners.append(banner ? row.substring(0, row.indexOf('|') + 1) : "");
        }
        assertEquals(screen, "MMBMMMMMMMMMBMMM", kinds.toString());
        assertEquals("Notes|Maps|", banners.toString());
    }
}
