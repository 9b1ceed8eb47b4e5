/*
 * Replays showJobRow with a captured id, timestamp, count and content lambda whenever it is
 * invoked with a composer. This is the single behavior; there is no kind switch.
 */
package app.healing;

public final class JobActionLambda implements functions.SuspendAction {
    public final int id;
    public final long timestamp;
    public final int count;

    public final lambdas.ComposableLambda job;
    public final int flags;
    public final int index;

    public JobActionLambda(int id, long timestamp, int count, lambdas.ComposableLambda job, int flags, int index) {
        this.id = id;
        this.timestamp = timestamp;
        this.count = count;
        this.job = job;
        this.flags = flags;
        this.index = index;
    }

    @Override
    public final Object invoke(final Object composer, final Object i) {
        runtime.Composer composer_1 = (runtime.Composer)composer;
        ((Integer)i).intValue();
        // Bit 0 is set on flags, so 0 becomes 1, before updateChangedFlags. The index field is
        // forwarded unchanged.
        int j = flags | 1;
        ApiHelpersKt.showJobRow(this.id, this.timestamp, count, job, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j), index);
        return lang.Unit.INSTANCE;
    }
}
