/*
 * Coroutine body that asks the bridge to delete a named node with an HTTP DELETE and turns the
 * JSON reply into a SubmissionState holding a success flag and a Russian user message. The URL is
 * the bridge's stored base address resolved against the supplied one, with the URL-encoded name as
 * a query parameter. Only an ok reply also removes the node from local settings. Any exception
 * from the request or the reply handling is logged and mapped to a failed SubmissionState instead
 * of propagating.
 */
package app.healing;

import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONObject;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

public final class DeleteNodeAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object L$0;
    public final String baseUrl;
    public final String name;

    public DeleteNodeAction(String str, String str2, Continuation continuation) {
        super(2, continuation);
        this.baseUrl = str;
        this.name = str2;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        DeleteNodeAction deleteNodeAction = new DeleteNodeAction(this.baseUrl, this.name, continuation);
        deleteNodeAction.L$0 = obj;
        return deleteNodeAction;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Runs the body on a fresh copy made by create; the body has no suspension point, so its
        // SubmissionState comes back directly from this call.
        return ((DeleteNodeAction) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.L$0;
        String str = this.baseUrl;
        String str2 = this.name;
        Object result;
        Throwable failure = null;
        try {
            // URLEncoder with UTF-8 percent-escapes the name, so "node 1" is sent as name=node+1
            // and Cyrillic names survive the query string.
            JSONObject response = HealingBridge.INSTANCE.requestJson(BridgeSettings.resolveBaseUrl(HealingBridge.INSTANCE.getBaseUrl(), str) + "/api/my/nodes?name=" + URLEncoder.encode(str2, Charsets.UTF_8.name()),
                    "DELETE", null, 5000, 45000);
            boolean optBoolean = response.optBoolean("ok", false);
            if (optBoolean) {
                // Local removal happens only after the server reports ok, so a refused or failed
                // delete leaves the saved node in place.
                BridgeSettings.forgetNode(HealingBridge.INSTANCE.getAppContext(), str2);
            }
            String message;
            if (!optBoolean) {
                message = "Bridge вернул неожиданный ответ.";
            } else if (response.optBoolean("cleanup_skipped", false)) {
                // optString yields an empty string for a missing key, which the blank check below
                // replaces with the no-connection fallback text.
                String cleanupError = response.optString("cleanup_error");
                message = "Нода " + str2 + " удалена из списка, но агент на сервере не удалён: "
                        + (StringsKt.isBlank(cleanupError) ? "нет связи с агентом." : cleanupError);
            } else {
                message = "Нода " + str2 + " удалена, агент с сервера снят.";
            }
            result = new SubmissionState(optBoolean, message);
        } catch (Throwable th) {
            result = null;
            failure = th;
        }
        if (failure != null) {
            Log.e("HealingBridge", "deleteNode failed", failure);
            String message = failure.getMessage();
            // Exceptions without a message still produce readable text through this generic
            // fallback.
            if (message == null) {
                message = "Не удалось удалить ноду.";
            }
            result = new SubmissionState(false, message);
        }
        return result;
    }
}
