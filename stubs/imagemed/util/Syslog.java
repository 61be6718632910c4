// Stand-in for the archive server that hosts the tasks: a syslog channel, written as one line to standard output.
package imagemed.util;

public class Syslog {

    private final String ident;
    private final String facility;

    public Syslog(String ident, int option, String facility) {
        this.ident = ident;
        this.facility = facility == null ? "user" : facility;
    }

    public void syslog(int level, String text) {
        System.out.println(facility + "." + level + " " + ident + ": " + text);
    }
}
