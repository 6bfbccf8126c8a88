/*
 * Exposes native printing and file saving to JavaScript in the web view. Each exposed method moves
 * to the UI thread and does nothing unless the view's current page is https on SITE_HOST. print
 * sends the current page to the system PrintManager, and printHtml prints a given HTML string from
 * a separate script-disabled view. saveFile decodes base64 data and writes it on a worker thread,
 * then returns to the UI thread to show a toast and offer to open the file.
 */
package com.galravex.erp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Bridges native Android features to the trusted hosted ERP.
 */
public class AppBridge {
    private static final String SITE_HOST = "www.portal.example";

    private final Activity activity;
    private final WebView web;
    /**
     * Holds the offscreen view made by printHtml while its page loads, and is cleared once the
     * print job is submitted.
     */
    private WebView printing;

    AppBridge(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    /**
     * Scheme and host must both match exactly, so http pages, other hosts and a view with no page
     * (null URL) all fail.
     */
    private boolean trusted() {
        String current = web.getUrl();
        if (current == null) return false;
        Uri location = Uri.parse(current);
        return "https".equals(location.getScheme()) && SITE_HOST.equals(location.getHost());
    }

    /**
     * A null or whitespace-only title gets a fixed job name, while "  Invoice 7 " becomes "Invoice
     * 7".
     */
    private static String jobName(String title) {
        String cleaned = title == null ? "" : title.trim();
        return cleaned.isEmpty() ? "Acme ERP" : cleaned;
    }

    @JavascriptInterface
    public void print(String title) {
        // JavaScript interface calls arrive on a background thread, but WebView and print calls
        // belong on the UI thread, so each method works inside runOnUiThread.
        activity.runOnUiThread(() -> {
            if (!trusted()) return;
            String name = jobName(title);
            PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .build();
            manager.print(name, web.createPrintDocumentAdapter(name), attributes);
        });
    }

    @JavascriptInterface
    public void printHtml(String html, String title) {
        activity.runOnUiThread(() -> {
            if (!trusted()) return;
            String name = jobName(title);
            WebView sheet = new WebView(activity);
            sheet.getSettings().setJavaScriptEnabled(false);
            sheet.setWebViewClient(new WebViewClient() {
                // Printing waits for loading to finish so the adapter captures the rendered HTML
                // rather than an empty view.
                @Override public void onPageFinished(WebView view, String loaded) {
                    PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                    manager.print(name, view.createPrintDocumentAdapter(name), null);
                    printing = null;
                }
            });
            printing = sheet;
            // The base URL puts the HTML on the site origin, so relative links to images and
            // styles resolve against it.
            sheet.loadDataWithBaseURL("https://" + SITE_HOST + "/", html, "text/html", "UTF-8", null);
        });
    }

    @JavascriptInterface
    public void saveFile(String base64, String fileName, String mimeType) {
        activity.runOnUiThread(() -> {
            if (!trusted()) return;
            // Blank or null names get a default, then reserved path characters become underscores,
            // so "a/b:c.pdf" is saved as "a_b_c.pdf".
            String rawName = fileName == null || fileName.trim().isEmpty() ? "Acme file" : fileName.trim();
            String safeName = rawName.replaceAll("[\\\\/:*?\"<>|]", "_");
            String type = mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType;

            // Decoding and writing run off the UI thread, and any failure, including invalid
            // base64, ends in the error toast below.
            new Thread(() -> {
                try {
                    byte[] payload = Base64.decode(base64, Base64.DEFAULT);
                    Uri saved;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentResolver resolver = activity.getContentResolver();
                        ContentValues details = new ContentValues();
                        details.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName);
                        details.put(MediaStore.MediaColumns.MIME_TYPE, type);
                        // IS_PENDING hides the new Downloads entry from other apps until the bytes
                        // are written and it is reset to 0.
                        details.put(MediaStore.MediaColumns.IS_PENDING, 1);
                        saved = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, details);
                        if (saved == null) throw new IllegalStateException("No Downloads folder");
                        try (OutputStream stream = resolver.openOutputStream(saved)) {
                            stream.write(payload);
                        }
                        details.clear();
                        details.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        resolver.update(saved, details, null, null);
                    } else {
                        // Before Android Q the file goes into an exports folder under the app
                        // cache, and a file with the same name is overwritten.
                        File folder = new File(activity.getCacheDir(), "exports");
                        if (!folder.exists() && !folder.mkdirs()) throw new IllegalStateException("No folder");
                        File output = new File(folder, safeName);
                        try (OutputStream stream = new FileOutputStream(output)) {
                            stream.write(payload);
                        }
                        // The authority must match a FileProvider declared for this package, or
                        // this throws and the error toast is shown.
                        saved = FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".fileprovider", output);
                    }
                    Uri destination = saved;
                    activity.runOnUiThread(() -> {
                        Toast.makeText(activity,
                            "Saved to Downloads: " + safeName, Toast.LENGTH_LONG).show();
                        Intent opener = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(destination, type)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            activity.startActivity(opener);
                        } catch (ActivityNotFoundException ignored) {
                            // No installed app can open this file type.
                        }
                    });
                } catch (Exception error) {
                    activity.runOnUiThread(() ->
                        Toast.makeText(activity,
                            "The file could not be saved. Please try again.", Toast.LENGTH_LONG).show());
                }
            }).start();
        });
    }
}
