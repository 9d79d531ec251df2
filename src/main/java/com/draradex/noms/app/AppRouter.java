/*
 * Builds one Play router from two parts: a hand-made partial function for the GraphQL subscription
 * socket, and the routing-DSL routes for everything else. The socket part is tried first, and the
 * DSL routes get any request it does not match. The three Router methods hand their calls to that
 * combined router.
 */
package com.draradex.noms.app;

import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Singleton;

import play.api.mvc.Handler;
import play.api.mvc.RequestHeader;
import play.api.routing.HandlerDef;
import play.api.routing.Router;
import play.core.routing.HandlerInvokerFactory;
import play.mvc.Http;
import play.mvc.Result;
import play.routing.RequestFunctions;
import play.routing.RoutingDsl;
import scala.Function0;
import scala.Function1;
import scala.PartialFunction;
import scala.Tuple3;
import scala.collection.immutable.Seq;
import scala.runtime.AbstractPartialFunction;

/**
 * The program's routes (named by play.http.router): GraphQL, the subscription socket, triggers, downloads and uploads.
 */
@Singleton
public class AppRouter implements Router {

    /**
     * The socket route compares the path by equality, so a path with a trailing slash never
     * reaches the socket and falls through to the DSL routes.
     */
    public static final String SUBSCRIPTIONS_PATH = "/graphql/ws";

    private final Router router;

    @Inject
    public AppRouter(RoutingDsl routingDsl, GraphQLController graphQL, TriggerController triggers,
                     FilesController files) {
        // Typed classes, not lambdas: the DSL reads the path parameters' types from the function's class.
        RequestFunctions.Params3<String, String, String, CompletionStage<Result>> trigger =
            new RequestFunctions.Params3<>() {
                @Override
                public CompletionStage<Result> apply(Http.Request request, String workflowId, String env, String nodePath) {
                    return triggers.fire(request, workflowId, env, nodePath);
                }
            };
        RequestFunctions.Params1<String, Result> download = new RequestFunctions.Params1<>() {
            @Override
            public Result apply(Http.Request request, String token) {
                return files.download(request, token);
            }
        };
        // The $nodeId<.+> parameter takes the node id and anything after it, slashes included, so
        // TriggerController receives the whole tail and splits it itself. GET and POST share one
        // handler. asScala gives the Scala router that the socket function falls back to.
        Router httpRoutes = routingDsl
            .POST("/graphql").routingAsync(graphQL::graphql)
            // :nodeId, optionally followed by /*rest (ION appends its service path to the endpoint URL)
            .GET("/trigger/:workflowId/:env/$nodeId<.+>").routingAsync(trigger)
            .POST("/trigger/:workflowId/:env/$nodeId<.+>").routingAsync(trigger)
            .GET("/download/:token").routingTo(download)
            .POST("/upload").routingTo(files::upload)
            .build().asScala();
        // The HandlerDef describes the socket route to Play's invoker: controller class, method,
        // verb and path, with empty parameter-type and modifier lists.
        HandlerDef socketDef = new HandlerDef(getClass().getClassLoader(), "router", GraphQLController.class.getName(),
            "subscriptions", emptySeq(), "GET", SUBSCRIPTIONS_PATH, "", emptySeq());
        Function0<play.mvc.WebSocket> socket = function0(graphQL::subscriptions);
        // The handler is built once, here, and returned for every matching request.
        Handler socketHandler = HandlerInvokerFactory.javaWebSocket().createInvoker(socket, socketDef).call(socket);
        // Because orElse tries the socket function first, a GET to SUBSCRIPTIONS_PATH never
        // reaches httpRoutes.
        this.router = Router.from(new AbstractPartialFunction<RequestHeader, Handler>() {
            @Override
            public boolean isDefinedAt(RequestHeader request) {
                return "GET".equals(request.method()) && SUBSCRIPTIONS_PATH.equals(request.path());
            }

            @Override
            public <A1 extends RequestHeader, B1> B1 applyOrElse(A1 request, Function1<A1, B1> fallback) {
                // AbstractPartialFunction derives apply from applyOrElse, so this method must do
                // both the test and the choice. A request that does not match is passed to
                // fallback.
                @SuppressWarnings("unchecked") B1 handler = (B1) socketHandler;
                return isDefinedAt(request) ? handler : fallback.apply(request);
            }
        }).orElse(httpRoutes);
    }

    @Override
    public PartialFunction<RequestHeader, Handler> routes() {
        return router.routes();
    }

    @Override
    public Seq<Tuple3<String, String, String>> documentation() {
        return router.documentation();
    }

    @Override
    public Router withPrefix(String prefix) {
        // This returns the combined router's own prefixed copy, not this AppRouter.
        return router.withPrefix(prefix);
    }

    @SuppressWarnings("unchecked")
    private static <T> Seq<T> emptySeq() {
        // Scala's empty immutable list Nil holds no elements, so it can stand for a Seq of any
        // element type.
        return (Seq<T>) scala.collection.immutable.Nil$.MODULE$;
    }

    /**
     * Wraps a Java Supplier as a Scala Function0 for the invoker factory. Each apply calls the
     * supplier again.
     */
    private static <T> Function0<T> function0(Supplier<T> supplier) {
        return new scala.runtime.AbstractFunction0<T>() {
            @Override
            public T apply() {
                return supplier.get();
            }
        };
    }
}
