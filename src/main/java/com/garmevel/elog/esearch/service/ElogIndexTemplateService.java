/*
 * Creates Elasticsearch index templates and the first index behind each write alias, using the
 * client inherited from SearchTaskExecutor. syncCreateFirstRolloverIndex checks and creates one
 * index on the calling thread. createFirstRolloverIndex and createCustomIndexTemplate turn each
 * input into a CountDownWork and run the works through CountDownHelper. Each work counts down its
 * latch once, when the cluster acknowledges the creation or reports that the index already exists,
 * and throws ElogCommonException otherwise.
 */
package com.garmevel.elog.esearch.service;

import com.google.common.base.Strings;
import com.garmevel.elog.common.exception.ElogCommonException;
import com.garmevel.elog.core.api.entity.LogFormatField;
import com.garmevel.elog.esearch.helper.CountDownHelper;
import com.garmevel.elog.esearch.helper.IndexNamingHelp;
import com.garmevel.elog.esearch.helper.IndexOptHelper;
import com.garmevel.elog.esearch.task.SearchTaskExecutor;
import com.garmevel.elog.esearch.task.work.CountDownWork;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.elasticsearch.ResourceAlreadyExistsException;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.client.Requests;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ElogIndexTemplateService extends SearchTaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(ElogIndexTemplateService.class);

    public void createDefaultIndexTemplate() {
        IndexOptHelper.putDefaultTemplate(client);
    }

    public void createCdnIndexTemplate() {
        IndexOptHelper.createCdnTemplate(client);
    }

    /**
     * Returns writeAliasName whatever the outcome: an unacknowledged creation is only logged, an
     * existing index is ignored, and any other failure propagates to the caller.
     */
    private String createIndex(String dailyIndexName, String index, String writeAliasName) {
        CreateIndexRequest createIndexRequest = IndexOptHelper.createIndexRequest(dailyIndexName, index, writeAliasName);
        try {
            CreateIndexResponse createIndexResponse = client.admin()
                    .indices()
                    .create(createIndexRequest)
                    .actionGet();
            boolean isAck = createIndexResponse.isAcknowledged();
            if (isAck) {
                log.info("create writeableIndex [{}] ack success", writeAliasName);
            } else {
                log.info("create writeableIndex [{}] ack failure", writeAliasName);
            }
        } catch (ResourceAlreadyExistsException e) {
            log.warn("ignore index exists exception, when create writeable index [{}]", writeAliasName);
        }
        return writeAliasName;
    }

    /**
     * When writeAliasName is null or empty, the existence check is skipped and the index is always
     * created; rebuildWriteIndex in ElogSearchOptService relies on this by passing a new daily
     * index name and no alias.
     */
    public String syncCreateFirstRolloverIndex(String dailyIndexName, String index, String writeAliasName) {
        if (Strings.isNullOrEmpty(writeAliasName)) {
            createIndex(dailyIndexName, index, writeAliasName);
        } else if (!IndexOptHelper.isIndexExists(client, writeAliasName)) {
            createIndex(dailyIndexName, index, writeAliasName);
        } else {
            log.info("writeable index [{}] exists when create it...", writeAliasName);
        }
        return writeAliasName;
    }

    /**
     * Derives the daily index name and the write alias from the base index name, then creates both
     * through the three-argument overload.
     */
    public String syncCreateFirstRolloverIndex(String index) {
        String dailyIndexName = IndexNamingHelp.getInitDailyIndex(index);
        String writeAliasName = IndexNamingHelp.getWriteAlias(index);
        return syncCreateFirstRolloverIndex(dailyIndexName, index, writeAliasName);
    }

    /**
     * Builds one CreateIndexWork per index name in the set; the last argument is a label passed to
     * CountDownHelper.
     */
    public void createFirstRolloverIndex(Set<String> indices) {
        CountDownHelper<String> helper = CountDownHelper.create();
        helper.action(indices, helper.new CountDownConsumer<String>() {
            @Override
            public CountDownWork acceptData(String index) {
                return new CreateIndexWork(index);
            }
        }, "create first rollover index");

    }

    /**
     * Derives its names at construction and passes them to IndexOptHelper.createIndexRequest, with
     * the base index name as the plain alias.
     */
    private class CreateIndexWork implements CountDownWork {
        private String dailyIndexName;
        private String alias;
        private String writeAliasName;
        protected CreateIndexWork(String index) {
            this.dailyIndexName = IndexNamingHelp.getInitDailyIndex(index);
            this.alias = index;
            this.writeAliasName = IndexNamingHelp.getWriteAlias(index);
        }
        @Override
        public void execute(CountDownLatch countDownLatch) {
            // The existence check blocks on actionGet, but the creation below is asynchronous and
            // counts down from its listener.
            final IndicesExistsRequest request = Requests.indicesExistsRequest(writeAliasName);

            final boolean indexExists = client.admin()
                    .indices()
                    .exists(request)
                    .actionGet()
                    .isExists();
            // An existing write alias counts as done, so running the same set again does not fail.
            if (indexExists) {
                log.info("writeAliasName {} exists, creation will not process", writeAliasName);
                countDownLatch.countDown();
            } else {
                log.info("create first rollover index, dailyIndexName [{}], writeAliasName [{}], alias[{}]",
                        dailyIndexName,
                        writeAliasName,
                        alias
                );
                CreateIndexRequest createIndexRequest = IndexOptHelper.createIndexRequest(dailyIndexName, alias, writeAliasName);
                client.admin().indices().create(createIndexRequest,
                        IndexOptHelper.getElogAckActionListener(acked -> {
                            if (acked) {
                                countDownLatch.countDown();
                            } else {
                                throw new ElogCommonException("create index ack failure");
                            }
                        }, e -> {
                            // The cause of the reported exception is tested for
                            // ResourceAlreadyExistsException. Only that case counts down; any
                            // other error throws without counting down.
                            if (e.getCause() instanceof ResourceAlreadyExistsException) {
                                log.info("index's dailyIndexName {} already exists, first rollover action will not process", dailyIndexName);
                                countDownLatch.countDown();
                            } else {
                                throw new ElogCommonException("create index error", e);
                            }
                        }));
            }
        }
    }

    /**
     * Puts one custom template for appName from its field list. The latch counts down only on
     * acknowledgement; a refusal or an error throws ElogCommonException.
     */
    private class PutIndexTemplateWork implements CountDownWork {
        private List<LogFormatField> logFormatFieldList;
        private String appName;
        protected PutIndexTemplateWork(String appName, List<LogFormatField> logFormatFieldList) {
            this.logFormatFieldList = logFormatFieldList;
            this.appName = appName;
        }

        @Override
        public void execute(CountDownLatch countDownLatch) {
            try {
                log.info("create template for appName [{}]", appName);
                IndexOptHelper.executeCustomIndexTemplateCreation(client, appName, logFormatFieldList,
                        IndexOptHelper.getElogAckActionListener(acked -> {
                            if (acked) {
                                countDownLatch.countDown();
                            } else {
                                throw new ElogCommonException("create template " + appName + " failure");
                            }
                        }, e -> {
                            throw new ElogCommonException(e);
                        })
                );
            } catch (Throwable throwable) {
                log.error("", throwable.getMessage());
                throw new ElogCommonException(throwable);
            }
        }
    }

    public void close() {
        client.close();
    }

    /**
     * Uses each map key as the app name and its value as the field list of one
     * PutIndexTemplateWork.
     */
    public void createCustomIndexTemplate(Map<String, List<LogFormatField>> dataToTemplateCreation) {
        CountDownHelper<Map.Entry<String, List<LogFormatField>>> helper = CountDownHelper.create();
        helper.action(dataToTemplateCreation.entrySet(), helper.new CountDownConsumer<Map.Entry<String, List<LogFormatField>>>() {
            @Override
            public CountDownWork acceptData(Map.Entry<String, List<LogFormatField>> fieldEntry) {
                String index = fieldEntry.getKey();
                List<LogFormatField> logFormatFieldList = fieldEntry.getValue();
                return new PutIndexTemplateWork(index, logFormatFieldList);
            }
        }, "create custom index template");
    }

}
