// A stand-in for the host's print spooler under Robolectric (which has none): PrintManager.print
// drives the document adapter through start, layout, write into a temp file and finish.
package app.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Shadow of PrintManager that runs each print job's adapter on the main looper as the spooler would. */
@Implements(PrintManager.class)
public class ShadowPrintSpooler {
    @RealObject
    private PrintManager realManager;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<PrintJobId, PrintJobInfo> jobs = new HashMap<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
                             PrintAttributes attributes) {
        // Null attributes get fixed defaults, while the real print dialog lets the user choose
        // them; the context is also not required to be an activity, as PrintManager requires.
        PrintAttributes attrs = attributes != null ? attributes : new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build();
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(printJobName);
        info.setAttributes(attrs);
        info.setState(PrintJobInfo.STATE_QUEUED);
        jobs.put(info.getId(), info);
        main.post(() -> {
            documentAdapter.onStart();
            Bundle extras = new Bundle();
            extras.putBoolean(PrintDocumentAdapter.EXTRA_PRINT_PREVIEW, false);
            documentAdapter.onLayout(null, attrs, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo document, boolean changed) {
                    main.post(() -> write(documentAdapter, info));
                }

                @Override
                public void onLayoutFailed(CharSequence error) {
                    finish(documentAdapter, info, PrintJobInfo.STATE_FAILED, null, null);
                }

                @Override
                public void onLayoutCancelled() {
                    finish(documentAdapter, info, PrintJobInfo.STATE_CANCELED, null, null);
                }
            }, extras);
        });
        return ReflectionHelpers.callConstructor(PrintJob.class,
                ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, realManager));
    }

    /** What PrintJob.getInfo() asks the manager for. */
    @Implementation
    protected PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
        return jobs.get(printJobId);
    }

    private void write(PrintDocumentAdapter documentAdapter, PrintJobInfo info) {
        File file;
        ParcelFileDescriptor destination;
        try {
            file = File.createTempFile("print", ".pdf");
            destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            finish(documentAdapter, info, PrintJobInfo.STATE_FAILED, null, null);
            return;
        }
        // All pages are always requested and the cancellation signal is never triggered, whereas
        // the spooler asks for the pages the user picked.
        documentAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        finish(documentAdapter, info, PrintJobInfo.STATE_COMPLETED, destination, file);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        finish(documentAdapter, info, PrintJobInfo.STATE_FAILED, destination, file);
                    }

                    @Override
                    public void onWriteCancelled() {
                        finish(documentAdapter, info, PrintJobInfo.STATE_CANCELED, destination, file);
                    }
                });
    }

    private void finish(PrintDocumentAdapter documentAdapter, PrintJobInfo info, int state,
                        ParcelFileDescriptor destination, File file) {
        main.post(() -> {
            try {
                if (destination != null) destination.close();
            } catch (IOException e) {
            }
            // The written output is deleted when the job ends, so nothing is kept or sent to a
            // printer as the real spooler would.
            if (file != null) file.delete();
            info.setState(state);
            documentAdapter.onFinish();
        });
    }
}
