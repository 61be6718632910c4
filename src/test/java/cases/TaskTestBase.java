/*
 * Shared fixture for the task tests: one JDBC connection, opened on first use and kept for the
 * whole run, serves every seed and query. Before each test three tables and the files directly in
 * CONF and STORE are cleared and System.out is redirected into a buffer, which is restored after
 * the test. Tasks run through Taskd.run with a context that, like the buffer, belongs to the
 * current test instance.
 */
package cases;

import imagemed.taskd.IMScriptContext;
import imagemed.taskd.Taskd;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** Clean tables and settings folders for each test, the runner's path, and what it printed. */
abstract class TaskTestBase {

    /**
     * Both variables must be set: Path.of rejects a null, and the class then fails to initialise.
     */
    static final Path CONF = Path.of(System.getenv("CONF"));
    static final Path STORE = Path.of(System.getenv("STORE"));
    private static Connection db;

    final IMScriptContext context = new IMScriptContext();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Taken when the instance is built, before cleanState redirects the stream.
     */
    private final PrintStream systemOut = System.out;

    @BeforeEach
    void cleanState() throws Exception {
        if (db == null) {
            db = DriverManager.getConnection(System.getenv("DB_URL"));
        }
        sql("delete from STUDY");
        sql("delete from STUDY_ACTIVITY");
        sql("delete from GLOBAL_LOCK");
        // Created first so listing works on a fresh machine; only direct entries are deleted, and
        // a non-empty subdirectory makes Files.delete throw.
        for (Path dir : List.of(CONF, STORE)) {
            Files.createDirectories(dir);
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.toList()) {
                    Files.delete(file);
                }
            }
        }
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void restoreOut() {
        System.setOut(systemOut);
    }

    /**
     * The result may be null; argumentErrors expects null for bad arguments.
     */
    Integer run(String taskClass, String... argv) throws ReflectiveOperationException {
        return Taskd.run(context, taskClass, argv);
    }

    String output() {
        return out.toString();
    }

    static void write(Path dir, String name, String... lines) throws IOException {
        // Replaces any existing file; each given string becomes one line.
        Files.write(dir.resolve(name), List.of(lines));
    }

    static void sql(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * Empty list when nothing matches; SQL NULL becomes a null element, which the status checks
     * rely on.
     */
    static List<String> column(String sql) throws SQLException {
        List<String> values = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    /** A study row received and dated the given number of days ago. */
    static void study(String uid, int mainst, int receivedDaysAgo, int datedDaysAgo) throws SQLException {
        // PREPST, STUDY_D and FOLDER are left out, so the tests see them unset until a run or an
        // update changes them.
        sql("insert into STUDY(STYIUID, PNAME, MODALITY, MAINST, RCVDATETIME, THEDATETIME, ETAG)"
                        + " values (?, 'Doe^John', 'CT', ?, ?, ?, ?)",
                uid, mainst, daysAgo(receivedDaysAgo), daysAgo(datedDaysAgo), "etag-" + uid);
    }

    private static String daysAgo(int days) {
        // Negative days give a future time; the time of day is kept, so study("x", 90, 11, 0) is
        // received exactly 11 days before now.
        return LocalDateTime.now().minusDays(days).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }
}
