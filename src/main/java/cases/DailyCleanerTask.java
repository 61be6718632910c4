/*
 * Deletes studies and orders whose date column is older than a configured number of days. It runs
 * only when its mode argument contains "|Purge|" and the daily.rec configuration file exists.
 * runCommand reads three day counts from daily.rec, derives three MAINST status bands from the
 * configured state ranges, and calls purge once per band. purge turns the day count into a
 * yyyyMMdd cutoff through getAbsoluteDate and selects the matching rows from the study table. It
 * then removes each row through either the order or the study removal path and writes an operation
 * log entry for each removal that does not throw; a failure on one row is logged and the loop goes
 * on.
 */
package cases;

import com.erad.pacs.store.EPDBConnector;
import com.erad.pacs.store.SmartPreparedStatement;

import imagemed.dcprocessing.QuickDeleteMode;
import imagemed.dcprocessing.StudyRemover;
import imagemed.imsession.IMEnvBase;
import imagemed.jsputil.StudyToolbox;
import imagemed.taskd.IMScript;
import imagemed.taskd.IMScriptContext;
import imagemed.types.enumeration.IMTypeos;
import imagemed.util.Helper;
import imagemed.util.IMProperties;
import imagemed.util.OperLogEntry;
import imagemed.util.StoreState;
import imagemed.util.Syslog;

import java.io.File;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

public class DailyCleanerTask extends IMScript {

    /**
     * Builds the year followed by a two-digit month and a two-digit day. For example, a month
     * index of 2 gives "03" and day 5 gives "05", so the string sorts in the same order as the
     * dates it stands for.
     */
    String getDateFromCalendar(Calendar cal) {
        String strDate = "" + cal.get(Calendar.YEAR);
        strDate += Helper.getIntWithZeros(cal.get(Calendar.MONTH) + 1, 2); // January is 0
        strDate += Helper.getIntWithZeros(cal.get(Calendar.DAY_OF_MONTH), 2);
        return strDate;
    }

    /**
     * Returns the date lying the given number of days before now, in getDateFromCalendar's format.
     * Null input returns null, and an unparsable count is logged at level 7 and also returns null,
     * so purge then skips its band.
     */
    String getAbsoluteDate(String relDays, Syslog s) {
        if (relDays == null) {
            return null;
        }
        String retVal = null;
        try {
            // A leading minus sign is dropped together with everything from the first space on:
            // "-30 days" and "-30" both become "30", so a signed value and an unsigned one mean
            // the same age. Text with no leading minus is not trimmed, so "30 days" fails to
            // parse.
            if (relDays.startsWith("-")) {
                int pos = relDays.indexOf(' ');
                if (pos != -1) {
                    relDays = relDays.substring(1, pos);
                } else {
                    relDays = relDays.substring(1);
                }
            }
            int num = Integer.parseInt(relDays);
            GregorianCalendar cal = new GregorianCalendar();
            cal.add(Calendar.DAY_OF_YEAR, -num);
            retVal = getDateFromCalendar(cal);
        } catch (Throwable th) {
            s.syslog(7, "getAbsoluteDate failed: " + Helper.throwable2String(th));
        }

        return retVal;

    }

    /**
     * Selects rows with an empty FOLDER, MAINST between fromstatus and tostatus inclusive, and
     * datefield strictly below the cutoff string. datefield is pasted into the SQL as a column
     * name, and runCommand passes only RCVDATETIME or THEDATETIME.
     */
    void purge(IMScriptContext context, String relDays, int fromstatus, int tostatus, String datefield, Syslog s) {

        String limitTime = getAbsoluteDate(relDays, s);
        if (limitTime == null) {
            return;
        }
        s.syslog(7, "Purge check: " + limitTime + " " + fromstatus + "-" + tostatus);

        String table = IMEnvBase.getEnv("STUDYTBL");
        // The deleted-flag column is named after the table with a "_D" suffix; a value of "yes"
        // marks the row as already deleted.
        String deletedField = table + "_D";
        String query = "select PNAME,MODALITY,MAINST,STYIUID," + datefield + "," + deletedField
                + " from " + table
                + " where FOLDER='' and MAINST>=? and MAINST<=? and " + datefield + " <?";
        s.syslog(7, "Purge query: " + query);

        try (
                SmartPreparedStatement sps = EPDBConnector.getCachedSpsWithParams(
                        query,
                        new Object[]{fromstatus, tostatus, limitTime});
                ResultSet rs = sps.executeQuery()) {
            while (rs.next()) {
                String study = rs.getString("STYIUID");
                String pname = rs.getString("PNAME");
                String mod = rs.getString("MODALITY");
                boolean isDeleted = "yes".equals(rs.getString(deletedField));
                int status = rs.getInt("MAINST");
                String date = rs.getString(datefield);
                s.syslog(7, "Study to purge: STYIUID=" + study
                        + " PNAME=" + pname
                        + " MODALITY=" + mod
                        + " MAINST=" + status
                        + " " + datefield + "=" + date
                        + " " + deletedField + "=" + isDeleted);
                try {
                    // An order is removed only when this server's StoreState marks it as the
                    // StudyOwner. Both orders and studies already flagged as deleted are skipped
                    // before any removal call, so they get no log entry.
                    if (StudyToolbox.isOrder(study)) {
                        StoreState storestate = new StoreState(study);
                        storestate.load();
                        boolean isOwner = "yes".equals(storestate.getAttribute("StudyOwner"));
                        if (!isOwner) {
                            s.syslog(7, "Skipping order owned by another server: " + study);
                            continue;
                        }
                        if (isDeleted) {
                            s.syslog(6, "Skipping order already in 'deleted' state: " + study + " " + pname);
                            continue;
                        }
                        s.syslog(7, "Purge order: " + study + " " + pname);
                        StudyToolbox.deleteOrder(study, "system");
                    } else {
                        if (isDeleted) {
                            s.syslog(6, "Skipping study already in 'deleted' state: " + study + " " + pname);
                            continue;
                        }
                        s.syslog(7, "Purge OK: " + study + " " + pname);
                        StudyRemover.removeStudy(null, context, study, null, null, false, QuickDeleteMode.PROHIBITED);
                    }
                    // This point is reached only after deleteOrder or removeStudy returned
                    // normally; every skipped row leaves the loop iteration earlier through
                    // continue.
                    OperLogEntry logEntry = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "purge");
                    logEntry.setField(OperLogEntry.FIELD.USER, "system");
                    logEntry.setField(OperLogEntry.FIELD.STUDY, study);
                    logEntry.setField(OperLogEntry.FIELD.PNAME, pname);
                    logEntry.setField(OperLogEntry.FIELD.MODALITY, mod);
                    logEntry.log(getTaskdSession(), s, 6);

                } catch (Throwable th2) {
                    // Catching per row keeps one failing study from stopping the purge of the rows
                    // that follow.
                    Helper.ERRORLOG("DailyCleanerTask", "Exception when purging " + study + ": " + Helper.throwable2String(th2));
                }
            }
            rs.close();
        } catch (Throwable th) {
            Helper.ERRORLOG("DailyCleanerTask", "Exception: " + Helper.throwable2String(th));
        }
    }

    @Override
    protected boolean parseArguments(String[] argv, Properties prpArgs) {

        // The whole first argument becomes the mode. runCommand tests it for the substring
        // "|Purge|", so the pipes must be part of the argument.
        if (argv.length > 0 && argv[0] != null) {
            prpArgs.setProperty("mode", argv[0]);
        } else {
            prpArgs.setProperty("mode", "");
        }

        return true;
    }

    @Override
    protected String getDisplayName(Properties args) {
        return "Deletes studies/orders older than the configured days";
    }

    @Override
    protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {
        // s records task progress, while slog, which uses the operator log facility, is what purge
        // writes each study's details to.
        Syslog s = new Syslog("daily", 0, IMEnvBase.getEnv("LOG_FACILITY"));
        Syslog slog = new Syslog("daily.jsp", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
        File dailyFile = new File(IMEnvBase.getEnv("CONF") + "/daily.rec");
        if (!dailyFile.exists()) {
            s.syslog(6, "No daily task");
            return 0;
        }
        s.syslog(6, "Daily task processing started");
        IMProperties dailyPrp = new IMProperties();
        dailyPrp.recRead(IMEnvBase.getEnv("CONF") + "/daily.rec");

        String mode = prpArgs.getProperty("mode");
        if (mode == null) {
            mode = "";
        }
        if (mode.indexOf("|Purge|") != -1) {
            String purgeFinal = dailyPrp.getProperty("PurgeShort");
            String purgeStudy = dailyPrp.getProperty("PurgeLong");
            String purgeOrder = dailyPrp.getProperty("PurgeOrder");

            // The defaults give three bands: final 80..1000, study 0..79 and order -1000..-1. When
            // "eprange" yields a minimum and a maximum, the order band starts at the minimum, the
            // final band ends at the maximum and starts at the lower border of the range holding
            // that maximum. For example, min -500, max 900 and a top range starting at 70 give
            // final 70..900, study 0..69 and order -500..-1.
            int finalFromStatus = 80;
            int finalToStatus = 1000;
            int studyFromStatus = 0;
            int orderFromStatus = -1000;

            int[] minMaxStateRange = IMTypeos.getMinimumAndMaximumOfStateRanges("eprange");
            if (minMaxStateRange != null && minMaxStateRange.length == 2) {
                orderFromStatus = minMaxStateRange[0];
                finalToStatus = minMaxStateRange[1];

                int[] lastEpRangeBorders = IMTypeos.getSuitableRangeMinRangeMaxBorders(String.valueOf(finalToStatus));
                if (lastEpRangeBorders != null && lastEpRangeBorders.length == 2) {
                    finalFromStatus = lastEpRangeBorders[0];
                }
            }
            // Each band uses its own day count from daily.rec. A missing property makes
            // getAbsoluteDate return null, so that band is skipped without a query.
            purge(context, purgeFinal, finalFromStatus, finalToStatus, "RCVDATETIME", slog); // will purge long ago finalised images
            purge(context, purgeStudy, studyFromStatus, finalFromStatus - 1, "RCVDATETIME", slog); // will purge studies with old receipt
            purge(context, purgeOrder, orderFromStatus, studyFromStatus - 1, "THEDATETIME", slog); // will purge old orders by theDateTime
        }

        s.syslog(6, "Daily task processing finished");
        return 0;
    }
}
