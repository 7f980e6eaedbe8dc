/*
 * Wraps ApiController.handlePost and handlePost2 with around advice that logs user activity.
 * Before the call it pulls id, keyCode and scanCode from the arguments and records a UserRequest.
 * After the call it logs the elapsed time, records the terminal session through
 * UserLoggingService.logSession, and records a ServerResponse when the result is a McisSessionDTO.
 * If the wrapped method throws, the exception passes through and nothing after proceed runs.
 */
package ru.is.servers.mcis.api.v1.aspect;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.is.servers.mcis.api.v1.UserLoggingService;
import ru.is.servers.mcis.api.v1.dto.McisSessionDTO;
import ru.is.servers.mcis.api.v1.dto.ServerResponse;
import ru.is.servers.mcis.api.v1.dto.UserRequest;

@Aspect
@Component
public class UserLoggingAspect {

    private static final Logger log = LoggerFactory.getLogger(UserLoggingAspect.class);

    private UserLoggingService userLoggingService;

    @Autowired
    public void setUserLoggingService(UserLoggingService userLoggingService) {
        this.userLoggingService = userLoggingService;
    }

    @Pointcut("execution(public * ru.is.servers.mcis.api.v1.ApiController.handlePost(..))")
    public void controllerPostMethod() {
    }

    @Around("controllerPostMethod()")
    public Object measureAndLogPostMethodExecution(ProceedingJoinPoint pjp) throws Throwable {
        return callPjp(pjp);
    }

    @Pointcut("execution(public * ru.is.servers.mcis.api.v1.ApiController.handlePost2(..))")
    public void controllerPostMethod2() {
    }

    @Around("controllerPostMethod2()")
    public Object measureAndLogPostMethodExecution2(ProceedingJoinPoint pjp) throws Throwable {
        return callPjp(pjp);
    }

    public Object callPjp(ProceedingJoinPoint pjp) throws Throwable {
        //retrieving the method argument using the name
        Object id = getParameterByName(pjp, "id");
        Object keycode = getParameterByName(pjp, "keyCode");
        Object scancode = getParameterByName(pjp, "scanCode");
        Object deviceId = getParameterByName(pjp, "deviceId");
        Object request = getParameterByName(pjp, "request");

        log.debug("id:{}, keycode:{}, scancode:{}", id, keycode, scancode);

        // No request is logged without an id; keyCode and scanCode may be null.
        if (id != null)
            userLoggingService.log(new UserRequest(id.toString(), keycode != null ? keycode.toString() : null, scancode != null ? scancode.toString() : null));

        long start = System.nanoTime();
        Object retval = pjp.proceed();
        long end = System.nanoTime();
        String methodName = pjp.getSignature().getName();
        log.debug("Execution of {} took {} ms", methodName, TimeUnit.NANOSECONDS.toMillis(end - start));

        // Stays empty when no HttpServletRequest argument is found, so logSession then stores an
        // empty host.
        String remoteHost = "";
        if (request != null && request instanceof HttpServletRequest) {
            remoteHost = ((HttpServletRequest) request).getRemoteHost();
        }

        // Without a deviceId argument, the id doubles as the device id. logSession runs even when
        // id is null.
        userLoggingService.logSession((String) id, deviceId != null ? (String) deviceId : (String) id, remoteHost);

        // Only McisSessionDTO results have their error, message, menu, node and object fields
        // logged. Other return types are passed back without being logged.
        if (id != null && retval != null && retval instanceof McisSessionDTO) {
            McisSessionDTO resp = (McisSessionDTO) retval;
            userLoggingService.log(new ServerResponse(id.toString(), resp.getError(), resp.getMsg(), resp.getMenu(), resp.getNode(), resp.getR_obj_n()));
        }
        return retval;
    }

    /**
     * Looks the name up among the method's declared parameter names and returns the argument at
     * that index. When the name is absent and the only argument is a HashMap, it returns that
     * map's value for the name. For example, handlePost(HashMap) with {"id":"7"} yields "7" for
     * "id". In any other case, or when the index is past the end of the arguments, it returns
     * null.
     */
    public Object getParameterByName(ProceedingJoinPoint proceedingJoinPoint, String parameterName) {
        MethodSignature methodSig = (MethodSignature) proceedingJoinPoint.getSignature();
        Object args[] = proceedingJoinPoint.getArgs();
        String parameterNames[] = methodSig.getParameterNames();
        int parameterIndex = Arrays.asList(parameterNames).indexOf(parameterName);
        if (parameterIndex == -1) {
            if (args.length == 1 && args[0] instanceof HashMap) {
                return ((HashMap) args[0]).get(parameterName);
            } else {
                return null;
            }
        } else {
            if (args.length > parameterIndex) {
                return args[parameterIndex];
            } else return null;
        }

    }
}
