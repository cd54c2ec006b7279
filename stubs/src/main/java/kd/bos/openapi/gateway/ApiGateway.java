/* Stand-in for the host platform (kd.bos), which is not to be had here: its part of the start. */
package kd.bos.openapi.gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;

/**
 * Serves POST /&lt;controller value&gt;/&lt;mapping&gt; on 127.0.0.1, binding the JSON body's fields to the
 * parameters by name. Arguments: port, then the controller class names.
 */
public class ApiGateway {
    public static void main(String[] args) throws Exception {
        Map<String, Method> routes = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            Class<?> type = Class.forName(args[i]);
            String prefix = "/" + type.getAnnotation(ApiController.class).value();
            for (Method method : type.getMethods()) {
                ApiPostMapping mapping = method.getAnnotation(ApiPostMapping.class);
                if (mapping != null) {
                    routes.put(prefix + mapping.value(), method);
                }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Method method = routes.get(exchange.getRequestURI().getPath());
            int status = 404;
            Object answer = Collections.singletonMap("message", "Not Found");
            if (method != null && "POST".equals(exchange.getRequestMethod())) {
                try {
                    JSONObject body = JSON.parseObject(exchange.getRequestBody(), JSONObject.class);
                    Parameter[] parameters = method.getParameters();
                    Object[] values = new Object[parameters.length];
                    for (int i = 0; i < parameters.length && body != null; i++) {
                        values[i] = body.getObject(parameters[i].getName(), parameters[i].getParameterizedType());
                    }
                    answer = method.invoke(method.getDeclaringClass().newInstance(), values);
                    status = 200;
                } catch (Exception e) {
                    status = 500;
                    answer = Collections.singletonMap("message", String.valueOf(e));
                }
            }
            byte[] bytes = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.err.println("Serving " + routes.keySet() + " on 127.0.0.1:" + args[0]);
    }
}
