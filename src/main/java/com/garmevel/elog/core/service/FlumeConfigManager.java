/*
 * Builds a Flume agent configuration for a business application and stores it in a ZooKeeper node
 * named after the application, or deletes that node. The first call to saveFlumeConfig or
 * deleteFlumeConfig loads config.properties into the shared ConfigReader, reads the
 * flume-agent.template text and starts a Curator client, all once per bean. Saving fills the
 * template's ${agentName}, ${domain} and ${tailDirSource} placeholders; the last is a block
 * rendered with one watch-directory group per comma-separated log path. The Curator client is
 * closed when the container destroys the bean.
 */
package com.garmevel.elog.core.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.garmevel.elog.common.config.ConfigReader;
import com.garmevel.elog.core.api.entity.BizApplication;
import com.garmevel.elog.core.api.exception.ElogBizException;
import com.garmevel.elog.core.api.service.BizAppDomainService;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Objects;
import java.util.regex.Matcher;

import javax.annotation.PreDestroy;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.utils.CloseableUtils;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FlumeConfigManager {
    private static final Logger log = LoggerFactory.getLogger(FlumeConfigManager.class);
    /**
     * Separator for the application's logFilePath, so one application can list several log
     * directories.
     */
    private static final String PATH_SPLIT_KEY = ",";

    /**
     * Curator client, created during the first initIfNot call and null until then, which is why
     * close checks it.
     */
    private CuratorFramework client;
    /**
     * Raw text of flume-agent.template, loaded once and reused as the starting point for every
     * saved configuration.
     */
    private String flumeTemplate;
    private static final String ZK_FLUME_PATH_PREFIX ="/flume/agent/";
    /**
     * Set only after every init step has succeeded, so an init that throws is attempted again on
     * the next call; volatile so other threads see the finished state.
     */
    private volatile boolean inited= false;

    @Autowired
    private BizAppDomainService bizAppDomainService;

    /**
     * Writes the rendered configuration to /flume/agent/<appName>, overwriting an existing node or
     * creating a new one, and turns ZooKeeper failures into ElogBizException.
     */
    public void saveFlumeConfig(BizApplication bizApplication) {
        // Has to come before the checks, because the flumeTemplate check below depends on the
        // template that init loads.
        initIfNot();

        Preconditions.checkArgument(bizApplication!=null, "bizApplication is null");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(flumeTemplate),"flumeTemplate is null or empty..");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(bizApplication.getAppName()), "appname is null");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(bizApplication.getLogFilePath()), "logFilePath is null");
        String logPath = bizApplication.getLogFilePath();

        String agentName = bizApplication.getAppName();
        // The application stores only the domain id, so the domain's display name is fetched and
        // used in the configuration text.
        String domain = bizAppDomainService.getEntityById(bizApplication.getDomain()).getName();
        // quoteReplacement makes any '$' or '\' in the names literal instead of being read as
        // regex group references.
        String flumeConfig = flumeTemplate.replaceAll("\\$\\{agentName\\}", Matcher.quoteReplacement(agentName)).replaceAll("\\$\\{domain\\}",Matcher.quoteReplacement(domain));

        // The source block fills its own placeholders inside renderTailDirSource, so it is
        // complete even though it is inserted after the outer ${agentName} and ${domain}
        // replacements.
        String tailDirSource = renderTailDirSource(domain,agentName,logPath);
        flumeConfig = flumeConfig.replaceAll("\\$\\{tailDirSource\\}",Matcher.quoteReplacement(tailDirSource));
        log.info(flumeConfig);

        // For example, an application named order is stored at /flume/agent/order.
        String zkPath = ZK_FLUME_PATH_PREFIX+agentName;
        // Existence decides between setData and create, because create fails on a node that
        // already exists. The bytes come from getBytes, which uses the platform default charset.
        if(nodeExist(zkPath)) {
            updateNode(zkPath ,flumeConfig.getBytes());
        }else {
            createNode(zkPath ,flumeConfig.getBytes());
        }
    }


    // Renders one watchDirs block per comma-separated log path.
    private String renderTailDirSource(String domain, String agentName, String logPaths){
        // The separator comes from ConfigReader, so this relies on initIfNot having already loaded
        // config.properties.
        String lineSeparator = ConfigReader.instance.getLineSeparator();

        // Collects the group names as "dir0;dir1;...", and the trailing ';' is trimmed after the
        // loop.
        String sourceDefine = "${agentName}.sources.tailDir.watchDirs = ";
        String template = "${agentName}.sources.tailDir.watchDirs.${dir}.path = ${logPath}"+lineSeparator +
                "${agentName}.sources.tailDir.watchDirs.${dir}.logType = ${logType}"+lineSeparator +
                "${agentName}.sources.tailDir.watchDirs.${dir}.domain = ${domain}"+lineSeparator +
                "${agentName}.sources.tailDir.watchDirs.${dir}.appName = ${appName}"+lineSeparator +
                "${agentName}.sources.tailDir.watchDirs.${dir}.topic = ${topic}"+lineSeparator +
                "${agentName}.sources.tailDir.watchDirs.${dir}.config.filterKey = ${filterKey}"+lineSeparator +
                "${agentName}.sources.tailDir.watchDirs.${dir}.config.useDefaultLineStart = false"+lineSeparator +
                lineSeparator;

        // For example, "/a/logs,/b/logs" gives dir0 for /a/logs and dir1 for /b/logs, and the
        // header becomes "<agent>.sources.tailDir.watchDirs = dir0;dir1". Paths are not trimmed,
        // so a space after a comma stays part of the path.
        String[] paths = logPaths.split(PATH_SPLIT_KEY);
        String[] groups = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            String dirReplace = "dir" + i;
            sourceDefine +=  dirReplace+";";
            // Only ${dir} and ${logPath} differ between groups, so they are replaced per group
            // here, and the shared placeholders are replaced once over the joined text below.
            groups[i] = template.replaceAll("\\$\\{dir\\}",dirReplace).replaceAll("\\$\\{logPath\\}", Matcher.quoteReplacement(paths[i]));
        }
        // Removes the last character, which is the ';' the loop appended, and then adds a blank
        // line between the header and the groups.
        sourceDefine = sourceDefine.substring(0, sourceDefine.length() -1) + lineSeparator + lineSeparator;
        String all = sourceDefine;
        for(String g : groups){
            all += g;
        }
        // These values are the same for every group: logType is fixed to "code", appName and topic
        // both take the agent name, and filterKey is fixed to "log".
        all = all.replaceAll("\\$\\{agentName\\}",Matcher.quoteReplacement(agentName));
        all = all.replaceAll("\\$\\{logType\\}","code");
        all = all.replaceAll("\\$\\{domain\\}",Matcher.quoteReplacement(domain));
        all = all.replaceAll("\\$\\{appName\\}",Matcher.quoteReplacement(agentName));
        all = all.replaceAll("\\$\\{topic\\}",Matcher.quoteReplacement(agentName));
        all = all.replaceAll("\\$\\{filterKey\\}","log");
        return all;
    }

    private String renderWatchDirs(String flumeConfig, String agentName, String logPaths){
        String[] paths = logPaths.split(PATH_SPLIT_KEY);
        StringBuilder watchDir = new StringBuilder();
        for (String path : paths) {
            watchDir.append(path).append(";");
        }
        watchDir.deleteCharAt(watchDir.length()-1);
        return flumeConfig.replaceAll("\\$\\{watchDirs\\}", watchDir.toString());
    }

    private String renderFileGroups(String flumeConfig, String agentName, String logPaths) {
        String lineSeparator = ConfigReader.instance.getLineSeparator();
        String[] paths = logPaths.split(PATH_SPLIT_KEY);

        String groupNames = "";
        String groupPaths = "";
        for (int i = 0; i < paths.length; i++) {
            String single = "f" + i;
            groupNames += single + " ";
            String path = paths[i].trim();
            if(!path.startsWith("/")) {
                throw new ElogBizException("logPath must startWith \"/\"");
            }
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() -1 );
            }
            groupPaths = groupPaths + agentName + ".sources.r1.filegroups." + single
                    + " = " + path + "/.*log.*" + lineSeparator;
        }
        String fileGroupsDefine = agentName + ".sources.r1.filegroups = " + groupNames;
        String all = fileGroupsDefine + lineSeparator + groupPaths;
        return flumeConfig.replaceAll("\\$\\{fileGroups\\}",all);
    }

    /**
     * Removes the application's configuration node. Deleting a node that does not exist or that
     * has children fails in ZooKeeper, and that failure reaches the caller as ElogBizException.
     */
    public void deleteFlumeConfig(BizApplication bizApplication) {
        initIfNot();

        Preconditions.checkArgument(bizApplication!=null, "bizApplication is null");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(bizApplication.getAppName()), "appname is null");

        deleteNode(ZK_FLUME_PATH_PREFIX + bizApplication.getAppName());
    }

    private void deleteNode(String zkPath) {
        try {
            client.delete().forPath(zkPath);
        } catch (Exception e) {
            log.error("delete zkNode Error",e);
            throw new ElogBizException("delete zkNode Error",e);
        }
    }

    /**
     * Curator's checkExists returns a Stat for an existing node and null for a missing one.
     * Connection errors are logged and rethrown as ElogBizException.
     */
    private boolean nodeExist(String zkPath) {
        try {
            Stat stat = client.checkExists().forPath(zkPath);
            if(stat==null) {
                return false;
            }else {
                return true;
            }
        } catch (Exception e) {
            log.error("nodeExist Error", e);
            throw new ElogBizException("nodeExist Error",e);
        }
    }

    private void createNode(String zkPath, byte[] data) {
        try {
            // creatingParentsIfNeeded creates /flume and /flume/agent on the first write, and
            // PERSISTENT keeps the node after the client session ends.
            client.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).forPath(zkPath, data);
        } catch (Exception e) {
            log.error("write flume config to zookeeper fail!",e);
            throw new ElogBizException("write flume config to zookeeper fail!",e);
        }
    }

    private void updateNode(String zkPath, byte[] data) {
        try {
            // No version is passed, so the data is overwritten whatever the node's current version
            // is. If the node is removed after the existence check, this call fails and the error
            // surfaces as ElogBizException.
            client.setData().forPath(zkPath,data);
        } catch (Exception e) {
            log.error("write flume config to zookeeper fail!",e);
            throw new ElogBizException("write flume config to zookeeper fail!",e);
        }
    }

    /**
     * synchronized so that concurrent first calls run init only once. Properties load first
     * because initZkCurator reads zookeeper.url from ConfigReader.
     */
    private synchronized void initIfNot() {
        if(!inited) {
            loadConfig();
            loadTemplate();
            initZkCurator();
            inited = true;
        }
    }

    private void initZkCurator() {
        String zkUrl = ConfigReader.instance.getStringValue("zookeeper.url");
        // The retry policy waits from a 1000 ms base sleep, growing exponentially, for at most 3
        // retries of a failed ZooKeeper operation.
        client = CuratorFrameworkFactory.newClient(
                zkUrl, new ExponentialBackoffRetry(1000, 3));
        client.start();
    }

    private void loadConfig() {
        ConfigReader.instance.loadConfig(Thread.currentThread()
                .getContextClassLoader().getResourceAsStream("config.properties"));
    }

    private void loadTemplate() {
        // Any failure while reading the template is rethrown unchecked before inited is set, so
        // the next call tries to load it again.
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("flume-agent.template")) {
            flumeTemplate = IOUtils.toString(inputStream, Charset.forName("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs on container shutdown. closeQuietly swallows errors raised while closing.
     */
    @PreDestroy
    public void close(){
        if(!Objects.isNull(client)){
            CloseableUtils.closeQuietly(client);
        }
    }
}
