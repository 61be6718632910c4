// Stand-in for the archive server that hosts the tasks: nanoseconds between marked points of a run.
package imagemed.util;

public class BenchTimer {

    private long last = System.nanoTime();
    private final StringBuilder numbers = new StringBuilder();

    public void benchTime(int mark) {
        long now = System.nanoTime();
        numbers.append(mark).append('=').append(now - last).append(';');
        last = now;
    }

    public String getNumbers() {
        return numbers.toString();
    }
}
