// Stand-in for the archive server that hosts the tasks: the status ranges, $CONF/<name>.rec, one "name=min max" a line.
package imagemed.types.enumeration;

import imagemed.imsession.IMEnvBase;
import imagemed.util.IMProperties;

import java.util.ArrayList;
import java.util.List;

public class IMTypeos {

    /** {lowest min, highest max} of the ranges, null without ranges. */
    public static int[] getMinimumAndMaximumOfStateRanges(String name) {
        int[] result = null;
        for (int[] range : ranges(name)) {
            result = result == null ? range : new int[]{Math.min(result[0], range[0]), Math.max(result[1], range[1])};
        }
        return result;
    }

    /** {min, max} of the eprange range that holds the value, null when none does. */
    public static int[] getSuitableRangeMinRangeMaxBorders(String value) {
        int status = Integer.parseInt(value);
        for (int[] range : ranges("eprange")) {
            if (range[0] <= status && status <= range[1]) {
                return range;
            }
        }
        return null;
    }

    private static List<int[]> ranges(String name) {
        IMProperties properties = new IMProperties();
        properties.recRead(IMEnvBase.getEnv("CONF") + "/" + name + ".rec");
        List<int[]> ranges = new ArrayList<>();
        for (String key : properties.stringPropertyNames()) {
            String[] borders = properties.getProperty(key).trim().split("\\s+");
            ranges.add(new int[]{Integer.parseInt(borders[0]), Integer.parseInt(borders[1])});
        }
        return ranges;
    }
}
