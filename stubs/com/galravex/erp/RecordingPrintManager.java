package com.galravex.erp;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's print service, as a Robolectric shadow of PrintManager: it records
 * each job that print is asked for instead of opening the print dialog.
 */
@Implements(PrintManager.class)
public class RecordingPrintManager {
    public record Job(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
    }

    public final List<Job> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        jobs.add(new Job(name, adapter, attributes));
        // Returns null and opens no print dialog, whereas the real PrintManager.print returns a
        // PrintJob.
        return null;
    }
}
