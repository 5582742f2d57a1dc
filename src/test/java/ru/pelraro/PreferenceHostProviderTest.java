/*
 * Checks that the host preference provider takes its scheme and host from shared preferences,
 * falling back to resource defaults. It also checks that the request signature is an MD5 over the
 * query parameters, sorted by name, with the secret appended.
 */
package ru.pelraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.my.mail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.deviceinfo.util.Hasher;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHostProviderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void hostSettingPointsRequestsAtThisMachineAndTheyAreSigned() throws Exception {
        // The key "new_mail_api" becomes the suffix of the preference names written below, such as
        // ru.pelraro.preference_host_new_mail_api.
        PreferenceHostProvider provider = new PreferenceHostProvider(mContext, "new_mail_api",
                R.string.new_mail_api_default_scheme, R.string.new_mail_api_default_host);
        // No preferences are stored yet, so the default scheme and host resources decide the base
        // URI.
        assertEquals("https://mail.example", provider.buildBaseUri().build().toString());

        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("ru.pelraro.preference_scheme_new_mail_api", "http")
                .putString("ru.pelraro.preference_host_new_mail_api", "127.0.0.1:8089").commit();
        // Parameters are appended before the signature is built from the URI as it stands, so the
        // signature covers them.
        Uri.Builder builder = provider.buildBaseUri().appendPath("api");
        provider.appendParams(builder);
        provider.appendSignature(builder, new UriSignature(builder.build()));
        Uri uri = builder.build();

        assertEquals("http", uri.getScheme());
        assertEquals("127.0.0.1:8089", uri.getEncodedAuthority());
        assertEquals("android", uri.getQueryParameter("mp"));
        assertEquals("mail", uri.getQueryParameter("mmp"));
        assertEquals("mobile", uri.getQueryParameter("client"));
        assertNotNull(uri.getQueryParameter("DeviceID"));
        assertEquals("Android", uri.getQueryParameter("os"));
        // An MD5 digest in hex is always 32 characters, whatever the input.
        assertEquals(32, uri.getQueryParameter("md5_signature").length());
    }

    @Test
    public void signatureIsTheMd5OfTheParamsSortedByNameThenTheSecret() throws Exception {
        // Names are sorted, but the two values of a keep their order of appearance (1 then 0), and
        // the empty c still contributes "c=". The pairs are joined with & and the secret follows
        // directly.
        String expected = Hasher.md5("a=1&a=0&b=2&c=" + "SIGNATURE_SECRET_PLACEHOLDER");

        // Both query orders sort to the same string, because only the relative order of same-named
        // values is kept.
        assertEquals(expected, new UriSignature(Uri.parse("http://h/p?b=2&a=1&c=&a=0")).getSignature());
        assertEquals(expected, new UriSignature(Uri.parse("http://h/p?c=&a=1&a=0&b=2")).getSignature());
    }
}
