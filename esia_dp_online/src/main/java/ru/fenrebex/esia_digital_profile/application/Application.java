/*
 * Base for the running application, held in a static field that subclasses set. init merges system
 * properties into the given map and pushes it into AppProperties, and stop clears the reference.
 */
package ru.fenrebex.esia_digital_profile.application;

import java.util.Map;

import ru.fenrebex.esia_digital_profile.AppProperties;

public abstract class Application {

    protected static Application application;

    protected Application(){
    }

    public static synchronized Application getApplication(){
        return application;
    }

    public void init(Map<Object,Object> props){
        props.putAll(System.getProperties());
        AppProperties.getInstance().setProperties(props);
    }

    public void stop(){
        application = null;
    }

}
