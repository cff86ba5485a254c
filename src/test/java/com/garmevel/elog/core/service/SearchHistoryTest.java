/*
 * Checks that SearchHistoryService lists a repeated search of a user only once, that its
 * asynchronous add shows up after it has run, and that BaseService.addNew writes rows to
 * base_entity. USER is random per run, and stop removes the history by userId and the base_entity
 * rows by id prefix.
 */
package com.garmevel.elog.core.service;

import com.garmevel.elog.core.api.entity.BaseEntity;
import com.garmevel.elog.core.api.entity.SearchHistory;
import com.garmevel.elog.core.api.service.BaseService;
import com.garmevel.elog.core.api.service.SearchHistoryService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.config.ElogCoreConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.sql.DataSource;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Against MariaDB elog: a user's searches, each listed once; BaseService.addNew stores its entities.
 */
public class SearchHistoryTest {

    private static final String USER = "history-" + UUIDHexGenerator.generate().substring(0, 8);

    private static AnnotationConfigApplicationContext context;

    @BeforeClass
    public static void start() {
        context = new AnnotationConfigApplicationContext(ElogCoreConfig.class);
    }

    @AfterClass
    public static void stop() {
        new JdbcTemplate(context.getBean(DataSource.class)).update("DELETE FROM search_history WHERE userId = ?", USER);
        new JdbcTemplate(context.getBean(DataSource.class)).update("DELETE FROM base_entity WHERE id LIKE ?", USER + "%");
        context.close();
    }

    private static SearchHistory search(String text) {
        SearchHistory history = new SearchHistory();
        history.setUserId(USER);
        history.setSearch(text);
        return history;
    }

    @Test
    public void repeatedSearchIsListedOnce() throws Exception {
        SearchHistoryService service = context.getBean(SearchHistoryService.class);
        service.addNewRecord(search(USER + " level:ERROR"));
        service.addNewRecord(search(USER + " timeout"));
        // The third search differs from the first only by a leading space, yet the list stays at
        // two, so repeats are matched after trimming; the filter trims too, because either form
        // could be the one kept.
        service.addNewRecord(search(" " + USER + " level:ERROR"));
        List<SearchHistory> list = service.getSearchList(USER);
        assertEquals(2, list.size());
        assertEquals(1, list.stream().filter(h -> h.getSearch().trim().equals(USER + " level:ERROR")).count());

        // the asynchronous add runs on another thread; the list shows it once it has run
        service.asyncAddNewRecord(search(USER + " slow"));
        // Polls every 50 ms for up to ten seconds; if the add never shows, the loop ends and the
        // size assertion fails with two.
        long end = System.currentTimeMillis() + 10000;
        while (service.getSearchList(USER).size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        list = service.getSearchList(USER);
        assertEquals(3, list.size());
        assertEquals(1, list.stream().filter(h -> h.getSearch().equals(USER + " slow")).count());
    }

    @Test
    public void baseEntitiesAreStored() {
        // Both ids start with USER, so the LIKE count and the cleanup match exactly these two
        // rows.
        for (String id : new String[]{USER + "-a", USER + "-b"}) {
            BaseEntity entity = new BaseEntity();
            entity.setId(id);
            context.getBean(BaseService.class).addNew(entity);
        }
        // queryForObject returns an Integer here; the cast unboxes it so the int overload of
        // assertEquals is used.
        assertEquals(2, (int) new JdbcTemplate(context.getBean(DataSource.class))
                .queryForObject("SELECT COUNT(*) FROM base_entity WHERE id LIKE ?", Integer.class, USER + "%"));
    }
}
