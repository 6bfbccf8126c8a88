/*
 * Drives MainActivity under Robolectric and checks what its JavaScript bridge, registered on the
 * WebView as ShieldAndroid, does when asked to print or save. Each test gets a fresh activity from
 * start, calls bridge methods directly, and reads the effects from shadows: print jobs gathered by
 * the PrintManager shadow named in Config, content-resolver insert and update statements, toasts
 * and started intents. Anything the bridge posts to the main looper only takes effect after idle.
 * Saves also pass through a worker thread that save waits for.
 */
package com.galravex.erp;

import static android.os.Looper.getMainLooper;
import static android.provider.MediaStore.MediaColumns.DISPLAY_NAME;
import static android.provider.MediaStore.MediaColumns.IS_PENDING;
import static android.provider.MediaStore.MediaColumns.MIME_TYPE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingPrintManager.class, LoadingWebView.class})
public class MainActivityTest {
    // Rebuilt by start before every test; bridge is the very object the activity registered under
    // the ShieldAndroid name.
    private MainActivity activity;
    private WebView web;
    private AppBridge bridge;

    @Before
    public void start() {
        // The device's installed System WebView.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        // Set before the activity is built, so anything that asks for the current WebView package
        // during setup finds one.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup drives the lifecycle through resume, so the first page load and the interface
        // registration have already happened when a test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.getBridge().getWebView();
        // A null here means nothing was registered under that name, and a ClassCastException means
        // some other type was.
        bridge = (AppBridge) shadowOf(web).getJavascriptInterface("ShieldAndroid");
    }

    private List<RecordingPrintManager.Job> jobs() {
        // Shadow.extract returns the shadow instance for this service, so jobs is one list that
        // grows across all print calls in a test.
        RecordingPrintManager printing = Shadow.extract(activity.getSystemService(PrintManager.class));
        return printing.jobs;
    }

    /** Waits for the worker thread that saveFile starts, then runs what it posted to the UI thread. */
    private void save(String base64, String fileName, String mimeType) throws InterruptedException {
        // Snapshot of the live threads; any thread that is present after the call but not in this
        // set is taken to be the saveFile worker.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        bridge.saveFile(base64, fileName, mimeType);
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            // Each new thread gets up to five seconds; one still running after that lets the test
            // go on to idle anyway.
            if (!running.contains(worker)) worker.join(5000);
        }
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startsOnTheHostedErpWithTheBridge() {
        String loaded = shadowOf(web).getLastLoadedUrl();
        System.out.println("MainActivity loaded " + loaded);
        assertEquals("https://www.portal.example", loaded);
        assertTrue(shadowOf(web).getJavascriptInterface("ShieldAndroid") instanceof AppBridge);
    }

    @Test
    public void printsTheShownPageOnA4NamedByTheTrimmedTitle() {
        // The padded title must come back trimmed, and a blank title must fall back to the default
        // job name.
        bridge.print("  Invoice 7 ");
        bridge.print(" ");
        // idle runs whatever the two calls posted to the main looper before the jobs are counted.
        shadowOf(getMainLooper()).idle();
        assertEquals(2, jobs().size());
        assertEquals("Invoice 7", jobs().get(0).name());
        assertEquals(PrintAttributes.MediaSize.ISO_A4, jobs().get(0).attributes().getMediaSize());
        assertEquals("Acme ERP", jobs().get(1).name());
    }

    @Test
    public void printsGivenHtmlOnceTheSheetHasLoadedIt() {
        bridge.printHtml("<p>Total</p>", "Receipt");
        // Reads the bridge's private field by name, so renaming printing breaks this test.
        WebView sheet = ReflectionHelpers.getField(bridge, "printing");
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(sheet).getLastLoadDataWithBaseURL();
        assertEquals("https://www.portal.example/", load.baseUrl);
        assertEquals("<p>Total</p>", load.data);
        // Even though the load callbacks fire at once, nothing is printed until the looper runs
        // what they posted.
        assertTrue(jobs().isEmpty());

        shadowOf(getMainLooper()).idle();
        assertEquals(1, jobs().size());
        assertEquals("Receipt", jobs().get(0).name());
        // Unlike print, which asks for A4, printHtml passes no attributes.
        assertNull(jobs().get(0).attributes());
    }

    @Test
    public void savesToDownloadsAndOpensTheViewer() throws InterruptedException {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Columns are content, given name, given MIME type, expected display name and expected
        // MIME type; " a/b:c.pdf " is trimmed and its / and : become _, and a blank name with an
        // empty type falls back to the default name and application/octet-stream.
        String[][] files = {
            {"JVBERi0xLjQ=", " a/b:c.pdf ", "application/pdf", "a_b_c.pdf", "application/pdf"},
            {"AQID", " ", "", "Acme file", "application/octet-stream"},
        };
        for (int i = 0; i < files.length; i++) {
            String[] file = files[i];
            // Relies on the shadow resolver numbering inserted rows 1, 2 and so on in order, so
            // the stream registered here is the one the i-th save writes to.
            Uri entry = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + (i + 1));
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            resolver.registerOutputStream(entry, written);
            save(file[0], file[1], file[2]);

            assertArrayEquals(Base64.getDecoder().decode(file[0]), written.toByteArray());
            ContentValues inserted = resolver.getInsertStatements().get(i).getContentValues();
            assertEquals(file[3], inserted.getAsString(DISPLAY_NAME));
            assertEquals(file[4], inserted.getAsString(MIME_TYPE));
            // The entry is inserted with IS_PENDING set to 1, which hides it from other apps while
            // it is written, and the update below clears it to 0.
            assertEquals(1, (int) inserted.getAsInteger(IS_PENDING));
            ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(i);
            assertEquals(entry, update.getUri());
            assertEquals(0, (int) update.getContentValues().getAsInteger(IS_PENDING));
            assertEquals("Saved to Downloads: " + file[3], ShadowToast.getTextOfLatestToast());
            Intent viewer = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals(entry, viewer.getData());
            assertEquals(file[4], viewer.getType());
            // Without the read grant, the viewing app could not open the content URI.
            assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }

    @Test
    public void malformedBase64EndsInTheFailureToast() throws InterruptedException {
        // The * is outside the Base64 alphabet, so decoding fails and the failure toast is shown
        // instead of a viewer being opened.
        save("not*base64", "report.pdf", "application/pdf");
        assertEquals("The file could not be saved. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void ignoresPagesThatAreNotHttpsOnTheSiteHost() throws InterruptedException {
        // One page is https on another host, the other is the site host over plain http; both must
        // be refused.
        for (String page : new String[] {"https://other.example/", "http://www.portal.example/"}) {
            web.loadUrl(page);
            bridge.print("Report");
            bridge.printHtml("<p>Total</p>", "Report");
            save("AQID", "report.bin", "application/octet-stream");
        }
        assertTrue(jobs().isEmpty());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        // Not even the failure toast may appear, so the save must be refused before any worker
        // tries to write.
        assertNull(ShadowToast.getLatestToast());
    }
}
