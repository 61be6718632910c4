// Stand-in for the archive server that hosts the tasks: settings come from environment variables.
package imagemed.imsession;

public class IMEnvBase {

    public static String getEnv(String name) {
        return System.getenv(name);
    }
}
