package ru.fenrebex.esia_digital_profile.server;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.esia_digital_profile.AppProperties;
import ru.fenrebex.esia_digital_profile.application.Application;
import ru.fenrebex.esia_digital_profile.tcp_server.TCPServer;

/**
 * Обработчик запуска сервлета.
 * В рамках обработки контекста старта сервлета, происходит инициализация
 * приложения.
 * В методе contextInitialized запускается TCPServer.
 * В методе contextDestroyed происходит остановка TCPServer.
 */
public class ServletInitializer implements ServletContextListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServletInitializer.class);
    /**
     * Имя переменной контекста, содержащей имена файла конфигурации
     */
    private static final String CONFIG_FILES_PARAM = "EsiaServerConfig";
    /**
     * Экземпляр ServletContext
     */
    private static ServletContext servletContext = null;

    /**
     * The context is stored first because startServer reads init parameters and sets attributes
     * through this static field.
     */
    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        servletContext = servletContextEvent.getServletContext();
        ResourceProvider resourceProvider = new ServletResourceProvider(servletContext);
        startServer(resourceProvider);
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {

        // Clears the static context, then stops the application and the TCP server, in that order.
        if (servletContext != null)
            servletContext = null;

        //Stop web application
        WebApplication.stopApplication();

        TCPServer.getInstance().stopServer();
    }

    /**
     * Each line of EsiaServerConfig names one properties file, and blank lines are skipped. For
     * example, " a.properties\n\n b.properties " gives [a.properties, b.properties], and a missing
     * parameter gives an empty list. Any exception from loading or start-up is only logged, so
     * deployment continues without a running server.
     */
    private void startServer(ResourceProvider resourceProvider) {
        // Список файлов свойств хранится в переменной контекста "EsiaServerConfig".
        // Имена фалов распределены построчно.
        String configsParam = servletContext.getInitParameter(CONFIG_FILES_PARAM);
        Collection<String> configs;

        // Парсим имена файлов свойств
        if(configsParam != null){
            // The split is on \n only; a trailing \r from Windows line endings is removed by the
            // per-line trim below.
            String[] configsArray = configsParam.trim().split("\\n");
            configs = new LinkedList<>();
            for(String config : configsArray){
                String trimmedConfig = config.trim();
                if(!trimmedConfig.isEmpty()) {
                    configs.add(trimmedConfig);
                }
            }
        }else {
            //Если файл свойств не указан, будут использоватьтся настройки по умолчанию
            configs = Collections.emptyList();
        }
        try {
            // Загружаем свойства
            AppProperties appProperties = AppProperties.getInstance();
            // Properties must be loaded before startApplication, because the application's init
            // receives AppProperties' map. The TCP server starts last, only if everything before
            // it succeeded.
            appProperties.loadProperties(configs, resourceProvider);

            // Запускаем основной сервис
            WebApplication.startApplication(servletContext);
            // Exposes the started application in the servlet context under the Application class
            // name.
            servletContext.setAttribute(Application.class.getName(), Application.getApplication());

            // Запускаем TCP сервис
            TCPServer.getInstance().start();
        } catch (Exception e) {
            LOGGER.error("Read properties error", e);
        }
    }
}
