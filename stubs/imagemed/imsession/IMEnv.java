// Stand-in for the archive server that hosts the tasks: one setting of a .rec file.
package imagemed.imsession;

import imagemed.util.IMProperties;

public class IMEnv extends IMEnvBase {

    public static String getConfigProperty(String file, String key, String defaultValue) {
        IMProperties properties = new IMProperties();
        properties.recRead(file);
        return properties.getProperty(key, defaultValue);
    }
}
