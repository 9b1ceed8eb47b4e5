/*
 * Stores the value passed to invokeSuspend in result and sets the sign bit of stateFlags while
 * keeping its lower bits. It then calls AppActionsKt.loadPages with null or false for every other
 * argument and this object last. The pager, list, iterator and counter fields are not written in
 * this class.
 */
package app.healing;

import java.util.Iterator;
import java.util.List;

public final class PagedLoadContinuation extends w2.c_2 {
    public Object result;
    public D2.f_2 pager;
    public List items;
    public List pageList;
    public List pendingItems;
    public Iterator iterator;
    public List resultList;
    public int count;
    public int index;
    public int stateFlags;

    public PagedLoadContinuation(u2.d_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        this.stateFlags |= Integer.MIN_VALUE;
        return AppActionsKt.loadPages(null, false, false, false, false, false, null, null, this);
    }
}
