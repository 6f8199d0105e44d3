/*
 * Immutable record of a page-removal outcome: a success flag plus two page ids, a removed one and
 * an added one, fixed in the constructor and exposed through getters.
 */
package com.gartanix.mswbframework.page;

public class MSPageRemovalResult {
    private final boolean success;
    private final String removedPageId;
    private final String addedPageId;

    public MSPageRemovalResult(boolean success,String removedPageId, String addedPageId) {
        this.success = success;
        this.removedPageId = removedPageId;
        this.addedPageId = addedPageId;
    }

    @Override
    public String toString() {
        // Both ids are quoted, and a null id prints as 'null'.
        return "PageRemovalResult{" +
                "success=" + success +
                ", removedPageId='" + removedPageId + '\'' +
                ", addedPageId='" + addedPageId + '\'' +
                '}';
    }

    public boolean isSuccess() {
        return success;
    }

    public String getRemovedPageId() {
        return removedPageId;
    }

    public String getAddedPageId() {
        return addedPageId;
    }

}
