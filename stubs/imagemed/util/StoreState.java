// Stand-in for the archive server that hosts the tasks: a study's store state, $STORE/<uid>.rec.
package imagemed.util;

import imagemed.imsession.IMEnvBase;

public class StoreState extends IMProperties {

    private final String study;

    public StoreState(String study) {
        this.study = study;
    }

    public void load() {
        recRead(IMEnvBase.getEnv("STORE") + "/" + study + ".rec");
    }

    public String getAttribute(String name) {
        return getProperty(name);
    }

    public String getAttribute(String name, String defaultValue) {
        return getProperty(name, defaultValue);
    }
}
