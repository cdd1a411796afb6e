/*
 * Exposes the service's JAX-RS endpoints at the application root: a plain-text server time,
 * AuthCreate, AuthStatus and ClientInfo. AuthCreate, AuthStatus and ClientInfo each hand their
 * query parameters to a new processor instance per request. AuthCreate and AuthStatus send the
 * processor's JsonObject as a JSON body, and ClientInfo returns the processor's Response as it is.
 * Only AuthStatus writes the exchange to the log manager, recording when the request was received
 * and when the answer was produced.
 */
package ru.fenrebex.esia_digital_profile.servlet;

import java.util.Date;

import javax.json.JsonObject;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.dpo.exception.DPOError;
import ru.fenrebex.dpo.log.LogItem;
import ru.fenrebex.dpo.log.LogManager;
import ru.fenrebex.esia_digital_profile.processor.AuthCreateProcessor;
import ru.fenrebex.esia_digital_profile.processor.AuthStatusProcessor;
import ru.fenrebex.esia_digital_profile.processor.ClientInfoProcessor;
import ru.fenrebex.utils.DateUtilities;

@Path("")
public class ServiceApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceApi.class);

    @Context
    private ServletContext servletContext;

    @GET
    @Path("time")
    @Produces(MediaType.TEXT_PLAIN)
    public Response time() {
        return Response.ok()
                .type(MediaType.TEXT_PLAIN)
                .entity(DateUtilities.formatUserTimestamp(new Date()))
                .build();
    }

    @POST
    @Path("AuthCreate")
    public Response authCreate( @Context HttpServletRequest request,
                                      @QueryParam("id") String sessionId,
                                      @QueryParam("scenario") String scenario
    ) {
        // A missing id gets HTTP 200 with an error-status JSON for ERR_105, not an HTTP error
        // status, so callers must read the body. A null scenario is not checked and goes on to the
        // processor.
        if (sessionId == null) {
            return Response.ok()
                    .type(MediaType.APPLICATION_JSON)
                    .entity(ServletUtils.getErrorStatus(DPOError.ERR_105_NO_NECESSARY_DATA, null).build().toString())
                    .build();
        }
        JsonObject jsonResult = new AuthCreateProcessor().process(sessionId, scenario);

        return Response.ok()
                .type(MediaType.APPLICATION_JSON)
                .entity(jsonResult.toString())
                .build();
    }


    @GET
    @Path("AuthStatus")
    public Response authStatus(@Context HttpServletRequest request, @QueryParam("id") String sessionId) {

        // --------- Дата получения HTTP запроса
        Date receivedDate = DateUtilities.currentTime();

        // The receive time is taken before processing, so the logged interval covers the
        // processor's work. The log call comes after, so it records the exact JSON that is
        // returned.
        JsonObject jsonResult = new AuthStatusProcessor().process(sessionId);

        // -------- Запись входного и выходного сообщений, дат получения HTTP запроса и отправки ответа
        LogManager.getInstance("IsLog").logProcessingEventSafe(LogItem.AUTH_STATUS_REQUEST,
                sessionId, receivedDate, jsonResult.toString(), DateUtilities.currentTime());

        return Response.ok()
                .type(MediaType.APPLICATION_JSON)
                .entity(jsonResult.toString())
                .build();
    }

    @GET
    @Path("ClientInfo")
    public Response clientInfo(@Context HttpServletRequest request,
                               @QueryParam("url") String url
    ) {
        // The processor builds the whole Response, including its type and status, and this method
        // adds nothing to it.
        return new ClientInfoProcessor().process(url);
    }

}
