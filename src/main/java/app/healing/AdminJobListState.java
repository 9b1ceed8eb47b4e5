/*
 * Holds one immutable snapshot of an admin job listing: a contract version, a total count, a
 * filtered count, a server name, a status, a limit and the job list. The constructor stores each
 * argument as given. The equals, hashCode and toString methods all read the same seven fields, so
 * two snapshots with equal fields compare equal and hash alike.
 */
package app.healing;

import java.util.ArrayList;

public final class AdminJobListState {
    public final String contractVersion;

    public final int total;

    public final int filtered;

    public final String serverName;

    public final String status;

    public final int limit;

    /**
     * This raw list is stored by reference and is not copied. Adding or removing jobs after
     * construction changes what equals and hashCode report for this object.
     */
    public final ArrayList jobs;

    /**
     * Parameter order matches field order, which is also the order that hashCode folds the fields
     * in.
     */
    public AdminJobListState(String contractVersion, int total, int filtered, String serverName, String status, int limit, ArrayList jobs) {
        this.contractVersion = contractVersion;
        this.total = total;
        this.filtered = filtered;
        this.serverName = serverName;
        this.status = status;
        this.limit = limit;
        this.jobs = jobs;
    }

    @Override
    public final boolean equals(final Object other) {
        Object other_1 = this;
        if(other_1 == other) {
            return true;
        }
        // A null argument fails this instanceof test, so it yields false rather than throwing.
        if(!(other instanceof AdminJobListState)) {
            return false;
        }
        // The string and list fields are dereferenced without null checks, so a null
        // contractVersion, serverName, status or jobs on this object throws NullPointerException
        // here and in hashCode.
        if(!this.contractVersion.equals(((AdminJobListState)other).contractVersion)) {
            return false;
        }
        if(this.total != ((AdminJobListState)other).total) {
            return false;
        }
        if(this.filtered != ((AdminJobListState)other).filtered) {
            return false;
        }
        if(!this.serverName.equals(((AdminJobListState)other).serverName)) {
            return false;
        }
        if(!this.status.equals(((AdminJobListState)other).status)) {
            return false;
        }
        if(this.limit != ((AdminJobListState)other).limit) {
            return false;
        }
        if(!this.jobs.equals(((AdminJobListState)other).jobs)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        StringBuilder v0 = new StringBuilder("AdminJobListState(contractVersion=");
        v0.append(this.contractVersion);
        v0.append(", total=");
        v0.append(this.total);
        v0.append(", filtered=");
        v0.append(this.filtered);
        v0.append(", serverName=");
        v0.append(this.serverName);
        v0.append(", status=");
        v0.append(this.status);
        v0.append(", limit=");
        v0.append(this.limit);
        v0.append(", jobs=");
        v0.append(this.jobs);
        v0.append(")");
        return v0.toString();
    }

    @Override
    public final int hashCode() {
        // Combines each property's hash in declaration order.
        int h = this.contractVersion.hashCode() * 0x1F;
        int h1 = (h + Integer.hashCode(this.total)) * 0x1F;
        int h2 = (h1 + Integer.hashCode(this.filtered)) * 0x1F;
        int h3 = (h2 + this.serverName.hashCode()) * 0x1F;
        int h4 = (h3 + this.status.hashCode()) * 0x1F;
        int v = (h4 + Integer.hashCode(this.limit)) * 0x1F;
        // Worked example with every string hash equal to 1, total 2, filtered 3, limit 4 and a
        // jobs hash of 5: the steps give 31, 1023, 31806, 986017, 30566558 and 947563422, and the
        // result is 947563427. The jobs hash is added last with no further multiply. Larger inputs
        // wrap silently under int overflow.
        return this.jobs.hashCode() + v;
    }
}
