/*
 * Stand-in for the device's print service, which Robolectric lacks (its PrintManager has no
 * service behind it and drops every job): a shadow of PrintManager that queues each job the app
 * starts, by name and paper size, for a test to read; and, as Robolectric's WebView has no
 * engine to lay a page out for printing, a WebView shadow whose print document is a plain
 * stand-in. A test that prints names both in @Config(shadows = {PrintSpooler.class,
 * PrintSpooler.Engine.class}); the app never does.
 */
package host;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(PrintManager.class)
public class PrintSpooler {
    /** Jobs in the order they were started, each as "name on paper". */
    public static final List<String> jobs = new ArrayList<String>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        if (adapter == null) throw new IllegalArgumentException("no document");
        jobs.add(name + " on " + attributes.getMediaSize().getId());
        return null;
    }

    /** Robolectric's WebView, with a print document standing in for the engine's. */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            return new PrintDocumentAdapter() {
                public void onLayout(PrintAttributes old, PrintAttributes now, android.os.CancellationSignal cancel,
                                     LayoutResultCallback callback, android.os.Bundle extras) { }
                public void onWrite(android.print.PageRange[] pages, android.os.ParcelFileDescriptor out,
                                    android.os.CancellationSignal cancel, WriteResultCallback callback) { }
            };
        }
    }
}
