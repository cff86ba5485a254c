/*
 * Holds the four bulk indexing limits as a serializable bean. Its equality, hash and string form
 * are based on the values, so two configs with the same four numbers compare equal and hash alike.
 */
package config;

import java.io.Serializable;

public class BulkIndexConfig implements Serializable {
    /**
     * All four fields stay 0 until set, and nothing here checks their ranges.
     */
    private int bulkActions;                    //批量请求的最大操作数
    private int flushIntervalSeconds;           //多久刷新一次索引
    private int bulkSizeMB;                     //批量请求的最大大小(MB)
    private int concurrentRequests;             //并发请求数

    public int getBulkActions() {
        return bulkActions;
    }

    public int getFlushIntervalSeconds() {
        return flushIntervalSeconds;
    }

    public int getBulkSizeMB() {
        return bulkSizeMB;
    }

    public int getConcurrentRequests() {
        return concurrentRequests;
    }

    public void setBulkActions(int bulkActions) {
        this.bulkActions = bulkActions;
    }

    public void setFlushIntervalSeconds(int flushIntervalSeconds) {
        this.flushIntervalSeconds = flushIntervalSeconds;
    }

    public void setBulkSizeMB(int bulkSizeMB) {
        this.bulkSizeMB = bulkSizeMB;
    }

    public void setConcurrentRequests(int concurrentRequests) {
        this.concurrentRequests = concurrentRequests;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof BulkIndexConfig)) return false;
        final BulkIndexConfig other = (BulkIndexConfig) o;
        // canEqual lets a subclass that overrides it refuse equality with a plain BulkIndexConfig,
        // keeping equals symmetric in both directions.
        if (!other.canEqual(this)) return false;
        if (this.getBulkActions() != other.getBulkActions()) return false;
        if (this.getFlushIntervalSeconds() != other.getFlushIntervalSeconds()) return false;
        if (this.getBulkSizeMB() != other.getBulkSizeMB()) return false;
        if (this.getConcurrentRequests() != other.getConcurrentRequests()) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof BulkIndexConfig;
    }

    public int hashCode() {
        // Folds each field into a running value multiplied by 59. With all four fields zero the
        // result is 59^4 = 12117361, and raising bulkActions by one raises it by 59^3 = 205379.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getBulkActions();
        result = result * PRIME + this.getFlushIntervalSeconds();
        result = result * PRIME + this.getBulkSizeMB();
        result = result * PRIME + this.getConcurrentRequests();
        return result;
    }

    public String toString() {
        return "BulkIndexConfig(bulkActions=" + this.getBulkActions() + ", flushIntervalSeconds=" + this.getFlushIntervalSeconds() + ", bulkSizeMB=" + this.getBulkSizeMB() + ", concurrentRequests=" + this.getConcurrentRequests() + ")";
    }
}
