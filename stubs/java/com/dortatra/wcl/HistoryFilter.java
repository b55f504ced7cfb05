// Engine stand-in: which history entries a query selects: entry type bits, an optional peer, and a
// page (offset and count, newest first; a count of 0 means all).
package com.dortatra.wcl;

import java.util.ArrayList;
import java.util.List;

/**
 * Engine stand-in: which history entries a query selects: entry type bits, an optional peer, and
 * a page (offset and count, newest first; a count of 0 means all).
 */
public class HistoryFilter {

    private long mTypes;
    private URI mUri;
    private long mOffset;
    private long mCount;
    private List<Integer> mIds = new ArrayList<>();

    public void setTypes(long types) {
        mTypes = types;
    }

    public long getTypes() {
        return mTypes;
    }

    public void setUri(URI uri) {
        mUri = uri;
    }

    public URI getUri() {
        return mUri;
    }

    public void setOffset(long offset) {
        mOffset = offset;
    }

    public long getOffset() {
        return mOffset;
    }

    public void setCount(long count) {
        mCount = count;
    }

    public long getCount() {
        return mCount;
    }

    public void setIds(List<Integer> ids) {
        mIds = ids == null ? new ArrayList<Integer>() : ids;
    }

    public List<Integer> getIds() {
        return mIds;
    }

    /** True when entry is one this filter selects (types and peer; the page is applied by the query). */
    public boolean matches(Entry entry) {
        if (mTypes != 0 && (entry.getType() & mTypes) == 0) {
            return false;
        }
        if (mUri != null && (entry.getPeer() == null || !URIUtils.compare(mUri, entry.getPeer()))) {
            return false;
        }
        return mIds.isEmpty() || mIds.contains(entry.getId());
    }
}
