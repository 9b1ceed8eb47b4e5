package app.healing;

import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONObject;

import D2.Function2;
import L2.Charsets;
import L2.StringsKt;
import N2.CoroutineScope;
import q2.Unit;
import u2.Continuation;
import v2.CoroutineSingletons;
import w2.SuspendLambda;

/**
 * Coroutine body that deletes one node on the bridge and always ends in a SubmissionState, so
 * callers never see an exception from it.
 */
public final class DeleteNodeAction extends SuspendLambda implements Function2 {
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
        return ((DeleteNodeAction) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        U0.q_2.K(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.L$0;
        String str = this.baseUrl;
        String str2 = this.name;
        Object result;
        try {
            BridgeApi bridgeApi = BridgeApi.INSTANCE;
            // The node name is URL-encoded so spaces or '&' stay inside one query value; for
            // example "web 1" is sent as name=web+1.
            JSONObject response = BridgeApi.requestJson(BridgeSettings.resolveBaseUrl(BridgeApi.baseUrl, str) + "/api/my/nodes?name=" + URLEncoder.encode(str2, Charsets.a.name()),
                    "DELETE", null, 5000, 45000, 4);
            // A missing or non-boolean "ok" reads as false, so any unrecognised reply counts as a
            // failed delete.
            boolean optBoolean = response.optBoolean("ok", false);
            // The local record is forgotten only after the bridge confirms, so a rejected or
            // failed delete leaves the node in the saved list.
            if (optBoolean) {
                BridgeSettings.forgetNode(BridgeApi.appContext, str2);
            }
            String message;
            if (!optBoolean) {
                message = "Bridge вернул неожиданный ответ.";
            } else if (response.optBoolean("cleanup_skipped", false)) {
                String cleanupError = response.optString("cleanup_error");
                message = "Нода " + str2 + " удалена из списка, но агент на сервере не удалён: "
                        + (StringsKt.l0(cleanupError) ? "нет связи с агентом." : cleanupError);
            } else {
                message = "Нода " + str2 + " удалена, агент с сервера снят.";
            }
            result = new SubmissionState(message, optBoolean);
        } catch (Throwable th) {
            result = U0.q_2.k(th);
        }
        // Any failure from the request, parsing or cleanup ends up here. It is logged and turned
        // into a failed state with the exception message, or a generic text when the message is
        // null.
        Throwable failure = q2.j_2.a(result);
        if (failure != null) {
            Log.e("HealingBridge", "deleteNode failed", failure);
            String message = failure.getMessage();
            if (message == null) {
                message = "Не удалось удалить ноду.";
            }
            result = new SubmissionState(message, false);
        }
        return result;
    }
}
