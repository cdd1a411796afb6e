/*
 * Singleton web flavour of Application that keeps the servlet context it was started with.
 * startApplication creates the shared instance once and initializes it with the map from
 * AppProperties, so properties must be loaded before it runs. stopApplication stops whatever
 * instance getApplication returns.
 */
package ru.fenrebex.esia_digital_profile.server;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletContext;

import ru.fenrebex.esia_digital_profile.AppProperties;
import ru.fenrebex.esia_digital_profile.application.Application;

/**
 * Класс для работы с веб приложением
 */
class WebApplication extends Application {

    private ServletContext context;

    private WebApplication(ServletContext context) {
        this.context = context;
    }

    private synchronized static void newInstance(ServletContext context) {
        // Creating the instance only while the inherited application field is null makes repeated
        // starts reuse the first instance.
        if (application == null)
            application = new WebApplication(context);
    }

    static synchronized void startApplication(ServletContext context) throws IOException, SQLException {
        // Инициализация экземпляра приложения
        WebApplication.newInstance(context);
        Map<Object, Object> properties = AppProperties.getInstance().getProperties();
        getApplication().init(properties);
    }

    static synchronized void stopApplication(){
        getApplication().stop();
    }
}
