// Stand-in for the archive server that hosts the tasks: short command-line options; a letter followed by ':' takes an argument.
package imagemed.util;

public class GetOpt {

    private final String[] argv;
    private final String optString;
    private int index;
    private String argument;
    private int error;

    public GetOpt(String[] argv, String optString) {
        this.argv = argv;
        this.optString = optString;
    }

    /** The next option letter, "?" for an unknown one or a missing argument, null at the end. */
    public String getNextOption() {
        argument = null;
        if (index >= argv.length || argv[index].length() < 2 || argv[index].charAt(0) != '-') {
            return null;
        }
        String arg = argv[index++];
        String letter = arg.substring(1, 2);
        int pos = optString.indexOf(letter);
        if (pos < 0 || ":".equals(letter)) {
            error = 1;
            return "?";
        }
        if (pos + 1 < optString.length() && optString.charAt(pos + 1) == ':') {
            if (arg.length() > 2) {
                argument = arg.substring(2);
            } else if (index < argv.length) {
                argument = argv[index++];
            } else {
                error = 2;
                return "?";
            }
        }
        return letter;
    }

    public String getArgument() {
        return argument;
    }

    public int getError() {
        return error;
    }
}
