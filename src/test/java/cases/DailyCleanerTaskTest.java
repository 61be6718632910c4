/*
 * Runs the daily purge task through the task runner against seeded STUDY rows, cut-offs in
 * daily.rec and optional MAINST bands in eprange.rec. It then checks which rows remain, which
 * orders are only flagged STUDY_D='yes', and what the task printed; one test calls getAbsoluteDate
 * directly.
 */
package cases;

import imagemed.util.Syslog;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DailyCleanerTaskTest extends TaskTestBase {

    /**
     * JUnit runs the base class's cleanState first, which empties CONF, so each test starts from
     * these cut-offs unless it rewrites or deletes the file.
     */
    @BeforeEach
    void dailySettings() throws Exception {
        write(CONF, "daily.rec", "PurgeShort=-10 days", "PurgeLong=-30 days", "PurgeOrder=-60 days");
    }

    private static List<String> rows() throws Exception {
        return column("select STYIUID from STUDY order by STYIUID");
    }

    /**
     * The expected rows pin the default bands: MAINST 90 is judged by received age against 10 days
     * (11 removed, 9 kept), MAINST 50 against 30 (31 removed, 29 kept), and orders at -5 by dated
     * age against 60 (61 flagged, 59 kept) whatever their received age.
     */
    @Test
    void purgeRemovesOldStudiesAndDeletesOwnOldOrders() throws Exception {
        study("final.old", 90, 11, 0);
        study("final.new", 90, 9, 100);
        study("study.old", 50, 31, 0);
        study("study.new", 50, 29, 100);
        study("order.old", -5, 0, 61);
        study("order.new", -5, 100, 59);
        study("filed", 90, 100, 100);
        sql("update STUDY set FOLDER='archive' where STYIUID='filed'");
        // StudyOwner=yes in the STORE rec marks the order as this server's; without it the order
        // is skipped, as foreignOrdersAndDeletedRowsAreSkipped shows.
        write(STORE, "order.old.rec", "StudyOwner=yes");
        write(STORE, "order.new.rec", "StudyOwner=yes");

        assertEquals(0, run("cases.DailyCleanerTask", "|Purge|"));

        assertEquals(List.of("filed", "final.new", "order.new", "order.old", "study.new"), rows());
        assertEquals(List.of("order.old"), column("select STYIUID from STUDY where STUDY_D='yes'"));
        // Limit -1 keeps trailing empty pieces, so pieces minus one counts every occurrence:
        // final.old, study.old and order.old.
        assertEquals(3, output().split("OPERLOG STUDY purge", -1).length - 1);
        assertTrue(output().contains("{USER=system, STUDY=order.old, PNAME=Doe^John, MODALITY=CT}"));
    }

    /**
     * A leading minus, a ' days' suffix and no sign all mean 30 days before today as yyyyMMdd;
     * non-numeric text and null give null.
     */
    @Test
    void cutOffForms() {
        DailyCleanerTask task = new DailyCleanerTask();
        Syslog log = new Syslog("test", 0, null);
        String expected = LocalDate.now().minusDays(30).format(DateTimeFormatter.BASIC_ISO_DATE);
        assertEquals(expected, task.getAbsoluteDate("-30", log));
        assertEquals(expected, task.getAbsoluteDate("-30 days", log));
        assertEquals(expected, task.getAbsoluteDate("30", log));
        assertNull(task.getAbsoluteDate("soon", log));
        assertNull(task.getAbsoluteDate(null, log));
    }

    /**
     * With these bands MAINST 60 is final (20 days, past the 10-day cut-off, removed) and 40 is
     * study (inside 30, kept); 600 and -600 fall outside every band and survive despite their ages
     * and ownership.
     */
    @Test
    void configuredRangesMoveTheBands() throws Exception {
        write(CONF, "eprange.rec", "order=-500 -1", "study=0 49", "final=50 500");
        study("final.60", 60, 20, 0);
        study("study.40", 40, 20, 0);
        study("above.max", 600, 100, 0);
        study("below.min", -600, 0, 100);
        write(STORE, "below.min.rec", "StudyOwner=yes");

        run("cases.DailyCleanerTask", "|Purge|");

        assertEquals(List.of("above.max", "below.min", "study.40"), rows());
        assertTrue(column("select STYIUID from STUDY where STUDY_D='yes'").isEmpty());
    }

    @Test
    void foreignOrdersAndDeletedRowsAreSkipped() throws Exception {
        study("foreign", -5, 0, 100);
        study("gone.order", -5, 0, 100);
        study("gone.study", 90, 100, 0);
        sql("update STUDY set STUDY_D='yes' where STYIUID like 'gone.%'");
        write(STORE, "gone.order.rec", "StudyOwner=yes");

        run("cases.DailyCleanerTask", "|Purge|");

        assertEquals(List.of("foreign", "gone.order", "gone.study"), rows());
        assertNull(column("select STUDY_D from STUDY where STYIUID='foreign'").get(0));
        assertTrue(output().contains("Skipping order owned by another server: foreign"));
        assertTrue(output().contains("Skipping order already in 'deleted' state: gone.order"));
        assertTrue(output().contains("Skipping study already in 'deleted' state: gone.study"));
        assertFalse(output().contains("OPERLOG"));
    }

    @Test
    void missingSettingsOrModeDisablePurging() throws Exception {
        study("final.old", 90, 100, 0);
        study("study.old", 50, 100, 0);

        // Neither the mode without its bars nor no argument purges; otherwise study.old would be
        // gone by the later check.
        assertEquals(0, run("cases.DailyCleanerTask", "Purge"));
        assertEquals(0, run("cases.DailyCleanerTask"));
        // An unreadable PurgeLong disables only its band: final.old goes under PurgeShort while
        // study.old stays.
        write(CONF, "daily.rec", "PurgeShort=-10 days", "PurgeLong=soon");
        run("cases.DailyCleanerTask", "|Purge|");
        assertEquals(List.of("study.old"), rows());

        study("final.old", 90, 100, 0);
        CONF.resolve("daily.rec").toFile().delete();
        assertEquals(0, run("cases.DailyCleanerTask", "|Purge|"));
        assertEquals(List.of("final.old", "study.old"), rows());
    }
}
