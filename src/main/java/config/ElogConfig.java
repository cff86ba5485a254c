/*
 * Holds the settings for the log store program. These cover index expiry in days, the ZooKeeper
 * and Kafka endpoints and consumer group, and the database connection details. They also cover
 * Kafka consumer commit behaviour and the time and size limits for batching messages before
 * indexing. It is a serializable bean whose equals, hashCode and toString cover all eleven fields,
 * so two configs are equal only when every field matches.
 */
package config;

import java.io.Serializable;

public class ElogConfig implements Serializable {
    /**
     * Unset numeric fields stay 0 and strings stay null; this class validates none of them.
     */
    private long expire_delta;              //多少天前的索引清理
    private String zookeeper_url;           //zk集群的url,如host1:2181,host2:2181,host3:2181
    private String kafka_url;               //kafka集群的url,如host1:9091,host2:9091,host3:9091
    private String kafka_logStoreGroupId;   //日志收集存储程序的groupId，如log-store
    private String db_driverUrl;            //数据库url,如jdbc:mysql://host:3306/elog_warehouse?useSSL=false
    private String db_username;             //数据库-用户名
    private String db_password;             //数据库-用户密码
    private long commit_interval_ms;        //kafka-consumer自动提交间隔
    private boolean commit_auto;            //kafka-consumer是否自动提交
    private long emitFrequencyImMs;         //批量索引时，缓存的kafka信息最大的发射时间
    private int indexBatchSize;             //批量索引时，缓存的kafka信息最大的文档数量

    public long getExpire_delta() {
        return expire_delta;
    }

    public String getZookeeper_url() {
        return zookeeper_url;
    }

    public String getKafka_url() {
        return kafka_url;
    }

    public String getKafka_logStoreGroupId() {
        return kafka_logStoreGroupId;
    }

    public String getDb_driverUrl() {
        return db_driverUrl;
    }

    public String getDb_username() {
        return db_username;
    }

    public String getDb_password() {
        return db_password;
    }

    public long getCommit_interval_ms() {
        return commit_interval_ms;
    }

    public boolean isCommit_auto() {
        return commit_auto;
    }

    public long getEmitFrequencyImMs() {
        return emitFrequencyImMs;
    }

    public int getIndexBatchSize() {
        return indexBatchSize;
    }

    public void setExpire_delta(long expire_delta) {
        this.expire_delta = expire_delta;
    }

    public void setZookeeper_url(String zookeeper_url) {
        this.zookeeper_url = zookeeper_url;
    }

    public void setKafka_url(String kafka_url) {
        this.kafka_url = kafka_url;
    }

    public void setKafka_logStoreGroupId(String kafka_logStoreGroupId) {
        this.kafka_logStoreGroupId = kafka_logStoreGroupId;
    }

    public void setDb_driverUrl(String db_driverUrl) {
        this.db_driverUrl = db_driverUrl;
    }

    public void setDb_username(String db_username) {
        this.db_username = db_username;
    }

    public void setDb_password(String db_password) {
        this.db_password = db_password;
    }

    public void setCommit_interval_ms(long commit_interval_ms) {
        this.commit_interval_ms = commit_interval_ms;
    }

    public void setCommit_auto(boolean commit_auto) {
        this.commit_auto = commit_auto;
    }

    public void setEmitFrequencyImMs(long emitFrequencyImMs) {
        this.emitFrequencyImMs = emitFrequencyImMs;
    }

    public void setIndexBatchSize(int indexBatchSize) {
        this.indexBatchSize = indexBatchSize;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ElogConfig)) return false;
        final ElogConfig other = (ElogConfig) o;
        // canEqual lets a subclass that overrides it refuse equality with a plain ElogConfig, so
        // a.equals(b) and b.equals(a) agree.
        if (!other.canEqual(this)) return false;
        // Primitive fields compare with ==, and the first mismatch in declaration order returns
        // false.
        if (this.getExpire_delta() != other.getExpire_delta()) return false;
        final Object this$zookeeper_url = this.getZookeeper_url();
        final Object other$zookeeper_url = other.getZookeeper_url();
        // String fields are compared null-safely. Two nulls are equal, a null and a non-null are
        // not, and otherwise String.equals decides.
        if (this$zookeeper_url == null ? other$zookeeper_url != null : !this$zookeeper_url.equals(other$zookeeper_url))
            return false;
        final Object this$kafka_url = this.getKafka_url();
        final Object other$kafka_url = other.getKafka_url();
        if (this$kafka_url == null ? other$kafka_url != null : !this$kafka_url.equals(other$kafka_url)) return false;
        final Object this$kafka_logStoreGroupId = this.getKafka_logStoreGroupId();
        final Object other$kafka_logStoreGroupId = other.getKafka_logStoreGroupId();
        if (this$kafka_logStoreGroupId == null ? other$kafka_logStoreGroupId != null : !this$kafka_logStoreGroupId.equals(other$kafka_logStoreGroupId))
            return false;
        final Object this$db_driverUrl = this.getDb_driverUrl();
        final Object other$db_driverUrl = other.getDb_driverUrl();
        if (this$db_driverUrl == null ? other$db_driverUrl != null : !this$db_driverUrl.equals(other$db_driverUrl))
            return false;
        final Object this$db_username = this.getDb_username();
        final Object other$db_username = other.getDb_username();
        if (this$db_username == null ? other$db_username != null : !this$db_username.equals(other$db_username))
            return false;
        final Object this$db_password = this.getDb_password();
        final Object other$db_password = other.getDb_password();
        if (this$db_password == null ? other$db_password != null : !this$db_password.equals(other$db_password))
            return false;
        if (this.getCommit_interval_ms() != other.getCommit_interval_ms()) return false;
        if (this.isCommit_auto() != other.isCommit_auto()) return false;
        if (this.getEmitFrequencyImMs() != other.getEmitFrequencyImMs()) return false;
        if (this.getIndexBatchSize() != other.getIndexBatchSize()) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ElogConfig;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $expire_delta = this.getExpire_delta();
        // Each long folds its high 32 bits into the low 32 by XOR before the int cast, the same as
        // Long.hashCode. For example, 7 contributes 7, while -1 becomes 0xFFFFFFFF00000000 and
        // contributes 0.
        result = result * PRIME + (int) ($expire_delta >>> 32 ^ $expire_delta);
        final Object $zookeeper_url = this.getZookeeper_url();
        // A null string contributes the constant 43 instead of throwing, so two configs that are
        // equal with null fields also hash alike.
        result = result * PRIME + ($zookeeper_url == null ? 43 : $zookeeper_url.hashCode());
        final Object $kafka_url = this.getKafka_url();
        result = result * PRIME + ($kafka_url == null ? 43 : $kafka_url.hashCode());
        final Object $kafka_logStoreGroupId = this.getKafka_logStoreGroupId();
        result = result * PRIME + ($kafka_logStoreGroupId == null ? 43 : $kafka_logStoreGroupId.hashCode());
        final Object $db_driverUrl = this.getDb_driverUrl();
        result = result * PRIME + ($db_driverUrl == null ? 43 : $db_driverUrl.hashCode());
        final Object $db_username = this.getDb_username();
        result = result * PRIME + ($db_username == null ? 43 : $db_username.hashCode());
        final Object $db_password = this.getDb_password();
        result = result * PRIME + ($db_password == null ? 43 : $db_password.hashCode());
        final long $commit_interval_ms = this.getCommit_interval_ms();
        result = result * PRIME + (int) ($commit_interval_ms >>> 32 ^ $commit_interval_ms);
        // true adds 79 and false adds 97. With every other field the same, flipping commit_auto
        // changes the hash by 18 × 59² = 62658 after the two remaining steps.
        result = result * PRIME + (this.isCommit_auto() ? 79 : 97);
        final long $emitFrequencyImMs = this.getEmitFrequencyImMs();
        result = result * PRIME + (int) ($emitFrequencyImMs >>> 32 ^ $emitFrequencyImMs);
        result = result * PRIME + this.getIndexBatchSize();
        return result;
    }

    /**
     * Fields print in declaration order, and a null string prints as the word null.
     */
    public String toString() {
        return "ElogConfig(expire_delta=" + this.getExpire_delta() + ", zookeeper_url=" + this.getZookeeper_url() + ", kafka_url=" + this.getKafka_url() + ", kafka_logStoreGroupId=" + this.getKafka_logStoreGroupId() + ", db_driverUrl=" + this.getDb_driverUrl() + ", db_username=" + this.getDb_username() + ", db_password=" + this.getDb_password() + ", commit_interval_ms=" + this.getCommit_interval_ms() + ", commit_auto=" + this.isCommit_auto() + ", emitFrequencyImMs=" + this.getEmitFrequencyImMs() + ", indexBatchSize=" + this.getIndexBatchSize() + ")";
    }
}
