/*
 * Writes a pending export to the document at the given URI and reports the outcome as a text
 * message in status. The variant only selects which of three sets of status messages is used; the
 * write path is the same for all of them. A null URI or a missing pending export counts as
 * cancelled and leaves pending as it is. Otherwise the content is written as UTF-8, the outcome
 * becomes a success or failure message, and pending is cleared to null either way.
 */
package app.healing;

import android.content.Context;
import android.net.Uri;
import androidx.compose.runtime.MutableState;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public final class DocumentWriter implements Function1<Uri, Unit> {
    public final int variant;
    /**
     * Holds the export to write; invoke reads it once and sets it to null after any write attempt,
     * whether it succeeded or failed.
     */
    public final MutableState<PendingReportExport> pending;
    public final MutableState<String> status;
    public final Context context;

    public DocumentWriter(MutableState<PendingReportExport> mutableState, MutableState<String> mutableState2, Context context, int n) {
        this.variant = n;
        this.pending = mutableState;
        this.status = mutableState2;
        this.context = context;
    }

    @Override
    public final Unit invoke(Uri uri) {
        String savedMessage;
        String failedPrefix;
        String cancelledMessage;
        // Variant 0, variant 1 and any other value each pick three messages: one for success, a
        // prefix placed before the error text on failure, and one for cancellation.
        switch (this.variant) {
            case 0:
                savedMessage = "\u0418\u043d\u0446\u0438\u0434\u0435\u043d\u0442\u043d\u044b\u0439 \u043f\u0430\u043a\u0435\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d \u0432 \u0444\u0430\u0439\u043b.";
                failedPrefix = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043f\u0430\u043a\u0435\u0442: ";
                cancelledMessage = "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u0438\u043d\u0446\u0438\u0434\u0435\u043d\u0442\u043d\u043e\u0433\u043e \u043f\u0430\u043a\u0435\u0442\u0430 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u043e.";
                break;
            case 1:
                savedMessage = "\u041e\u0442\u0447\u0435\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d \u0432 \u0444\u0430\u0439\u043b.";
                failedPrefix = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043e\u0442\u0447\u0435\u0442: ";
                cancelledMessage = "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u043e\u0442\u0447\u0435\u0442\u0430 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u043e.";
                break;
            default:
                savedMessage = "\u041f\u0430\u043a\u0435\u0442 \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d \u0432 \u0444\u0430\u0439\u043b.";
                failedPrefix = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043f\u0430\u043a\u0435\u0442 \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u0430: ";
                cancelledMessage = "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u043f\u0430\u043a\u0435\u0442\u0430 \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u0430 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u043e.";
                break;
        }
        Context context = this.context;
        PendingReportExport export = pending.getValue();
        Unit unit = Unit.INSTANCE;
        // Both the URI and the pending export must be non-null; if either is null, nothing is
        // opened and only the cancelled message is set.
        if (uri != null && export != null) {
            Object result;
            try {
                // openOutputStream may return null; that case becomes an IllegalStateException, so
                // it is reported through the same failure path as any other error.
                OutputStream stream = context.getContentResolver().openOutputStream(uri);
                if (stream == null) {
                    throw new IllegalStateException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0444\u0430\u0439\u043b \u0434\u043b\u044f \u0437\u0430\u043f\u0438\u0441\u0438");
                }
                // The 8192-character buffer means content reaches the stream only when the buffer
                // fills or the writer is handed to closeFinally.
                Writer writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8), 8192);
                try {
                    writer.write(export.getContent());
                } catch (Throwable throwable) {
                    // Close the writer, keeping the write failure as the primary error
                    CloseableKt.closeFinally(writer, throwable);
                    throw throwable;
                }
                // Closing flushes the buffer, so an error raised while flushing or closing is also
                // caught below and reported as a failure, not as success.
                CloseableKt.closeFinally(writer, null);
                result = unit;
            } catch (Throwable throwable) {
                result = ResultKt.createFailure(throwable);
            }
            if (!(result instanceof Result.Failure)) {
                status.setValue(savedMessage);
            }
            // On failure the status is the variant's prefix followed by the exception message, or
            // by a fixed fallback word when the message is null.
            Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
            if (error != null) {
                String message = error.getMessage();
                status.setValue(failedPrefix.concat(message == null ? "\u043e\u0448\u0438\u0431\u043a\u0430" : message));
            }
            // Cleared after both success and failure, so a second call before a new export is set
            // finds it null and reports cancellation.
            pending.setValue(null);
        } else {
            status.setValue(cancelledMessage);
        }
        return unit;
    }
}
