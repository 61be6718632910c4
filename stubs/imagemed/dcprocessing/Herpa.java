// Stand-in for the archive server that hosts the tasks. Plain: the renderer is not rebuilt; the call is logged.
package imagemed.dcprocessing;

import imagemed.util.Helper;

public class Herpa {

    public enum ThumbnailMode {
        CW4
    }

    public enum TagType {
        OBJECT
    }

    public static int cacheHerpa(String study, ThumbnailMode thumbnailMode, int version, boolean overwrite,
                                 TagType tagType, String etag, boolean preserveTimes) {
        Helper.INFOLOG("Herpa", "cacheHerpa " + study + " " + thumbnailMode + " " + version + " " + overwrite
                + " " + tagType + " etag=" + etag + " preserveTimes=" + preserveTimes);
        return 0;
    }
}
