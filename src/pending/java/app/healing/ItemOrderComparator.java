/*
 * Compares list items for sorting, with kind picking both the element type and the key. Most kinds
 * pass keys second-item-first, giving descending order: open incidents first, newest files first,
 * entries with a positive count first, highest CPU or highest parsed value first. Kind 6 passes
 * them in natural order, so memory sorts ascending.
 */
package app.healing;

import compare.ContextKt;
import core.ColoredLine;
import java.io.File;
import java.util.Comparator;
import text.NumberParser;

public final class ItemOrderComparator implements Comparator {

    public final int kind;

    public ItemOrderComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // Status matches Открыт ignoring case; as true sorts after false, swapping the
                // arguments puts a match before a non-match.
                return ContextKt.compareValues(((IncidentState) obj2).status.equalsIgnoreCase("Открыт"), ((IncidentState) obj).status.equalsIgnoreCase("Открыт"));
            case 1:
                return ContextKt.compareValues(((IncidentState) ((ColoredLine) obj2).value).status.equalsIgnoreCase("Открыт"), ((IncidentState) ((ColoredLine) obj).value).status.equalsIgnoreCase("Открыт"));
            case 2:
                // A file modified later has a larger lastModified, so it comes first.
                return ContextKt.compareValues(((File) obj2).lastModified(), ((File) obj).lastModified());
            case 3:
                return ContextKt.compareValues(((IncidentState) obj2).status.equalsIgnoreCase("Открыт"), ((IncidentState) obj).status.equalsIgnoreCase("Открыт"));
            case 4:
                return ContextKt.compareValues(((ReportEntry) obj2).count > 0, ((ReportEntry) obj).count > 0);
            case 5:
                return ContextKt.compareValues(AppActionsKt.parseCpuPercent(((WorkloadState) obj2).usage), AppActionsKt.parseCpuPercent(((WorkloadState) obj).usage));
            case 6:
                return ContextKt.compareValues(AppActionsKt.parseMemoryKb(((WorkloadState) obj).usage), AppActionsKt.parseMemoryKb(((WorkloadState) obj2).usage));
            case 7:
                // A value that does not parse counts as 0.0, so for example an entry parsing to
                // 12.5 sorts before an unparseable one and a negative value sorts after it.
                Float parsedSecond = NumberParser.parseFloat(((ProcessStatState) obj2).primaryValue);
                Float secondValue = parsedSecond != null ? parsedSecond.floatValue() : 0.0f;
                Float parsedFirst = NumberParser.parseFloat(((ProcessStatState) obj).primaryValue);
                return ContextKt.compareValues(secondValue, parsedFirst != null ? parsedFirst.floatValue() : 0.0f);
            default:
                // Same rule as kind 7, applied to secondaryValue.
                Float parsedSecondExtra = NumberParser.parseFloat(((ProcessStatState) obj2).secondaryValue);
                Float secondExtraValue = parsedSecondExtra != null ? parsedSecondExtra.floatValue() : 0.0f;
                Float parsedFirstExtra = NumberParser.parseFloat(((ProcessStatState) obj).secondaryValue);
                return ContextKt.compareValues(secondExtraValue, parsedFirstExtra != null ? parsedFirstExtra.floatValue() : 0.0f);
        }
    }
}
