/*
 * Coroutine body that fetches the admin job list from the bridge with a GET request and returns
 * whatever the bridge's job-list parser builds from the JSON reply. The query holds an optional
 * server_name taken from the trimmed server name and a limit clamped to 1..100, joined with '&'.
 * Any exception is logged under the HealingBridge tag and the body returns null instead, so
 * callers must treat null as a failed fetch.
 */
package app.healing;

import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

public final class FetchAdminJobsAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object L$0;
    public final String baseUrl;
    public final String serverName;
    public final int limit;

    /**
     * The limit comes first in the parameter list; create passes the fields back in this same
     * order.
     */
    public FetchAdminJobsAction(int i, String str, String str2, Continuation continuation) {
        super(2, continuation);
        this.baseUrl = str;
        this.serverName = str2;
        this.limit = i;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        FetchAdminJobsAction fetchAdminJobsAction = new FetchAdminJobsAction(this.limit, this.baseUrl, this.serverName, continuation);
        fetchAdminJobsAction.L$0 = obj;
        return fetchAdminJobsAction;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((FetchAdminJobsAction) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.L$0;
        String str = this.baseUrl;
        int i = this.limit;
        Object jobs = null;
        Object result;
        Throwable failure = null;
        try {
            String base = BridgeSettings.resolveBaseUrl(HealingBridge.INSTANCE.getBaseUrl(), str);
            ArrayList<String> queryParams = new ArrayList<>();
            String str2 = this.serverName;
            // server_name is added only when serverName is non-null and the blank check does not
            // reject the processed text. Otherwise the query carries only the limit.
            if (str2 != null) {
                String trimmed = StringsKt.trim(str2).toString();
                if (trimmed != null) {
                    if (StringsKt.isBlank(trimmed)) {
                        trimmed = null;
                    }
                    if (trimmed != null) {
                        // Example: "  web 1 " is trimmed to "web 1" and sent as server_name=web+1.
                        queryParams.add("server_name=" + URLEncoder.encode(trimmed, Charsets.UTF_8.name()));
                    }
                }
            }
            // Clamping keeps the request in range: 0 becomes 1, 250 becomes 100, and 20 passes
            // unchanged.
            queryParams.add("limit=" + RangesKt.coerceIn(i, 1, 100));
            // The limit entry is always present, so the joined query is never blank and the URL
            // always gets a '?', e.g. /api/admin/jobs?server_name=web&limit=20.
            String query = String.join("&", queryParams);
            result = HealingBridge.INSTANCE.parseJobList(HealingBridge.INSTANCE.requestJson(base + "/api/admin/jobs" + (!StringsKt.isBlank(query) ? "?" + query : ""), "GET", null, 4000, 8000));
        } catch (Throwable th) {
            result = null;
            failure = th;
        }
        if (failure == null) {
            jobs = result;
        } else {
            Log.e("HealingBridge", "fetchAdminJobs failed", failure);
        }
        return jobs;
    }
}
