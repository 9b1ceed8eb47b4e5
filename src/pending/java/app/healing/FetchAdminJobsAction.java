package app.healing;

import android.util.Log;

import java.net.URLEncoder;

import D2.Function2;
import F2.RangesKt;
import L2.Charsets;
import L2.StringsKt;
import N2.CoroutineScope;
import q2.Unit;
import u2.Continuation;
import v2.CoroutineSingletons;
import w2.SuspendLambda;

/**
 * Coroutine that fetches admin jobs. It returns the parsed list, or null when anything fails; null
 * therefore means "fetch failed".
 */
public final class FetchAdminJobsAction extends SuspendLambda implements Function2 {
    public Object L$0;
    public final String baseUrl;
    public final String serverName;
    public final int limit;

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
        U0.q_2.K(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.L$0;
        String str = this.baseUrl;
        int i = this.limit;
        Object jobs = null;
        Object result;
        try {
            BridgeApi bridgeApi = BridgeApi.INSTANCE;
            String resolveBaseUrl = BridgeSettings.resolveBaseUrl(BridgeApi.baseUrl, str);
            s2.b_2 queryParams = U0.q_2.l();
            String str2 = this.serverName;
            // server_name is added only when serverName is non-null and the l0 check does not
            // reject the processed text. Otherwise the query carries only the limit.
            if (str2 != null) {
                String trimmed = StringsKt.B0(str2).toString();
                if (trimmed != null) {
                    if (StringsKt.l0(trimmed)) {
                        trimmed = null;
                    }
                    if (trimmed != null) {
                        queryParams.add("server_name=" + URLEncoder.encode(trimmed, Charsets.a.name()));
                    }
                }
            }
            // The limit is always sent and is clamped into 1..100. For example 0 becomes 1, 500
            // becomes 100, and 40 stays 40.
            queryParams.add("limit=" + RangesKt.coerceIn(i, 1, 100));
            String joinToString = r2.m_2.n0(U0.q_2.g(queryParams), "&", null, null, null, 62);
            result = BridgeApi.parseJobList(BridgeApi.requestJson(resolveBaseUrl + "/api/admin/jobs" + (!StringsKt.l0(joinToString) ? "?".concat(joinToString) : ""), null, null, 4000, 8000, 6));
        } catch (Throwable th) {
            result = U0.q_2.k(th);
        }
        Throwable failure = q2.j_2.a(result);
        // A failure is logged under the HealingBridge tag and swallowed, so the caller gets no
        // exception, only null.
        if (failure == null) {
            jobs = result;
        } else {
            Log.e("HealingBridge", "fetchAdminJobs failed", failure);
        }
        return jobs;
    }
}
