/*
 * Carries the outcome of one install command: whether it succeeded, the command text and a
 * message. The equals, hashCode and toString methods are built from those three fields. The string
 * fields must be non-null for equals and hashCode to work.
 */
package app.healing;

public final class InstallCommandResult {
    public final boolean ok;

    public final String command;

    public final String message;

    /**
     * The flag comes last here even though it is the first field, so callers pass command,
     * message, ok.
     */
    public InstallCommandResult(String command, String message, boolean ok) {
        this.ok = ok;
        this.command = command;
        this.message = message;
    }

    @Override
    public final boolean equals(final Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof InstallCommandResult)) {
            return false;
        }
        if(this.ok != ((InstallCommandResult)other).ok) {
            return false;
        }
        if(!this.command.equals(((InstallCommandResult)other).command)) {
            return false;
        }
        if(!this.message.equals(((InstallCommandResult)other).message)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        StringBuilder v0 = new StringBuilder("InstallCommandResult(ok=");
        v0.append(this.ok);
        v0.append(", command=");
        v0.append(this.command);
        v0.append(", message=");
        v0.append(this.message);
        v0.append(")");
        return v0.toString();
    }

    @Override
    public final int hashCode() {
        // Folds ok, then command, then message. For example, ok true (Boolean hash 1231), a
        // command hash of 10 and a message hash of 20 give (1231*31+10)*31+20 = 1183321.
        return this.message.hashCode() + (this.command.hashCode() + Boolean.hashCode(this.ok) * 0x1F) * 0x1F;
    }
}
