/*
 * JAX-RS resource that receives the ESIA login redirect at RedirectURI/{id} by GET or POST and
 * relays it to the TCP client whose session matches the path id. Both handlers call redirectUri,
 * which reads the code, state and error parameters. It then sends either the auth code
 * (EsiaAuthCodeProcessor) or the error (EsiaErrorProcessor) over TCP and answers with a 302 to the
 * SuccessResult or FaultResult URL from AppProperties. Every request, whatever its outcome, is
 * written to the EsiaLog processing log in a finally block. A separate time endpoint returns the
 * server clock as text.
 */
package ru.fenrebex.esia_digital_profile.servlet;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.dpo.log.LogItem;
import ru.fenrebex.dpo.log.LogManager;
import ru.fenrebex.dpo.utils.ExceptionUtils;
import ru.fenrebex.dpo.utils.Utils;
import ru.fenrebex.esia_digital_profile.AppProperties;
import ru.fenrebex.esia_digital_profile.model.DataObjetFactory;
import ru.fenrebex.esia_digital_profile.model.EsiaAuthSession;
import ru.fenrebex.esia_digital_profile.tcp_processor.EsiaAuthCodeProcessor;
import ru.fenrebex.esia_digital_profile.tcp_processor.EsiaErrorProcessor;
import ru.fenrebex.utils.DateUtilities;
import ru.fenrebex.utils.StringUtils;

/**
 * Under JAX-RS matching rules the literal time path wins over {id}, so a session id of time never
 * reaches the redirect handlers.
 */
@Path("RedirectURI")
public class ServiceApi {

    private static final String P_ERROR = "error";
    private static final String P_CODE = "code";
    private static final String P_STATE = "state";
    private static final String P_ID = "id";
    /**
     * Error code for this service's own failures, and also the marker that makes the finally block
     * log the request as failed.
     */
    private static final String V_ID_BANK_ERROR = "idbank_error";
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceApi.class);

    @Context
    private ServletContext servletContext;

    /**
     * Возвращает текущее время сервера
     * @return текущее время сервера
     */
    @GET
    @Path("time")
    @Produces(MediaType.TEXT_PLAIN)
    public Response time() {
        return Response.ok()
                .type(MediaType.TEXT_PLAIN)
                .entity(DateUtilities.formatUserTimestamp(new Date()))
                .build();
    }

    /**
     * Обработчик формы входа в ЕСИА ГУ методом POST
     * @param request Запрос
     * @param sessionId Идендификатор сессии
     * @return Ответ
     */
    @POST
    @Path("{id}")
    public Response redirectPost(@Context HttpServletRequest request,
            @PathParam(P_ID) String sessionId) {
        // redirectUri reads values with getParameter, which covers query and form fields alike, so
        // GET and POST behave the same.
        return redirectUri(request, sessionId);
    }

    /**
     * Обработчик формы входа в ЕСИА ГУ методом GET
     * @param request Запрос
     * @param sessionId Идендификатор сессии
     * @return Ответ
     */
    @GET
    @Path("{id}")
    public Response redirectGet(@Context HttpServletRequest request,
            @PathParam(P_ID) String sessionId) {
        return redirectUri(request, sessionId);
    }

    /**
     * Обрабатывает входящие запросы.
     * Передаёт код авторизации или ошибку по TCP и в зависимости от результата
     * формирует ошибочный или удачный редирект.
     * @param request объект запроса
     * @param sessionId идентификатор сессии
     * @return объект ответа
     */
    public Response redirectUri(HttpServletRequest request,
            String sessionId) {
        // Taken before any processing so that the log entry carries the arrival time.
        Date requestDate = DateUtilities.currentTime();
        String urlResponseIS = null;
        String authCode = request.getParameter(P_CODE);
        String reqId = request.getParameter(P_STATE);
        String errorMsg = request.getParameter(P_ERROR);
        String queryString = request.getQueryString();
        Response response;
        try {
            try {
                // The auth code is masked as *** in the debug log, so only its presence is
                // visible.
                LOGGER.debug(String.format("RedirectURI sessionId = %s, code: %s, state: %s, error: %s", sessionId,
                        authCode != null ? "***" : null, reqId, errorMsg));
                // An error parameter takes precedence over any code: the user goes to FaultResult
                // with that error and the id, and the error is relayed to the TCP client. A failed
                // relay is only logged.
                if (!StringUtils.isEmpty(errorMsg)) {
                    urlResponseIS = AppProperties.getInstance().getStringProperty("FaultResult");
                    urlResponseIS = Utils.addUrlParam(urlResponseIS, P_ERROR, errorMsg);
                    sendTcpError(sessionId, V_ID_BANK_ERROR, errorMsg);
                } else {
                    // If sending throws, the catch below replaces this target with FaultResult.
                    urlResponseIS = AppProperties.getInstance().getStringProperty("SuccessResult");
                    //Отправка серверу TCP
                    EsiaAuthSession authSession = DataObjetFactory.createNew(EsiaAuthSession.class);
                    authSession.setSessionId(sessionId);
                    if (!StringUtils.isEmpty(authCode)) {
                        authSession.setAuthCode(authCode);
                    }
                    if (!StringUtils.isEmpty(reqId)) {
                        authSession.setRequestId(reqId);
                    }
                    // Throws when the session has no live socket, which sends the request to the
                    // fault redirect in the catch below.
                    new EsiaAuthCodeProcessor(sessionId, authSession).sendTcpRequest();
                }
                // Both branches append the session id as the id parameter. The success URL gets
                // nothing else, so the code is not passed on to the browser.
                urlResponseIS = Utils.addUrlParam(urlResponseIS, P_ID, sessionId);
                response = Response.status(Response.Status.FOUND.getStatusCode())
                        .header("Location", urlResponseIS).build();
            } catch (Exception e) {
                // Отмечаем ошибку в строке запроса для журнала и перенаправляем на страницу ошибки
                if (queryString != null) {
                    // Marks the logged query as failed. For example, code=abc&state=r1 becomes
                    // code=abc&state=r1&error=idbank_error, which the finally block detects.
                    queryString = queryString + "&" + P_ERROR + "=" + V_ID_BANK_ERROR;
                } else {
                    queryString = P_ERROR + "=" + V_ID_BANK_ERROR;
                }
                urlResponseIS = AppProperties.getInstance().getStringProperty("FaultResult");
                // Unlike the other paths, this fault URL echoes code and state with
                // error=idbank_error and carries no id parameter.
                urlResponseIS = Utils.addUrlParam(urlResponseIS, P_CODE, authCode);
                urlResponseIS = Utils.addUrlParam(urlResponseIS, P_STATE, reqId);
                urlResponseIS = Utils.addUrlParam(urlResponseIS, P_ERROR, V_ID_BANK_ERROR);
                // The exception text is relayed to the TCP client. If the session socket caused
                // the failure, this send fails too and is only logged.
                sendTcpError(sessionId, V_ID_BANK_ERROR, ExceptionUtils.getExtendedExceptionMessage(e));
                response = Response.status(Response.Status.FOUND.getStatusCode())
                        .header("Location", urlResponseIS).build();
            }
        } catch (BadRequestException e) {
            // The inner catch takes every Exception, so these handlers run only when that catch
            // block itself throws or an Error escapes.
            LOGGER.error("\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0438 \u0437\u0430\u043f\u0440\u043e\u0441\u0430 \u0415\u0421\u0418\u0410", e);
            sendTcpError(sessionId, V_ID_BANK_ERROR, ExceptionUtils.getExtendedExceptionMessage(e));
            response = Response.status(Response.Status.BAD_REQUEST).build();
        } catch (IOException e) {
            LOGGER.error("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0435\u0440\u0435\u0434\u0430\u0447\u0438 \u0434\u0430\u043d\u043d\u044b\u0445 \u0437\u0430\u043f\u0440\u043e\u0441\u0430", e);
            sendTcpError(sessionId, V_ID_BANK_ERROR, ExceptionUtils.getExtendedExceptionMessage(e));
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        } catch (Throwable e) {
            LOGGER.error("\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u0430\u043d\u044f \u043e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0438 \u0437\u0430\u043f\u0440\u043e\u0441\u0430 \u0415\u0421\u0418\u0410", e);
            sendTcpError(sessionId, V_ID_BANK_ERROR, ExceptionUtils.getExtendedExceptionMessage(e));
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        } finally {
            // contains checks the whole query, so an error=idbank_error that arrives from ESIA is
            // also logged with the error marker.
            if ((queryString != null) && queryString.contains(V_ID_BANK_ERROR)) {
                LogManager.getInstance("EsiaLog").logProcessingEventSafe(LogItem.PROCESS_ESIA_REQUEST, sessionId,
                        queryString, requestDate, V_ID_BANK_ERROR);
            } else {
                LogManager.getInstance("EsiaLog").logProcessingEventSafe(LogItem.PROCESS_ESIA_REQUEST, sessionId,
                        queryString, requestDate);
            }
        }
        return response;
    }

    /**
     * A failure while sending, such as a session with no live socket, is logged and not rethrown,
     * so the caller still returns its response.
     */
    public void sendTcpError(String sessionId, String errCode, String errMsg) {
        try {
            // Catching here lets every catch path in redirectUri call this method without nesting
            // another try.
            new EsiaErrorProcessor(sessionId, errCode, errMsg).sendTcpRequest();
        } catch (IOException | RuntimeException ex) {
            LOGGER.error(String.format("Error sending tcp error message sessionId = %s", sessionId), ex);
        }
    }
}
