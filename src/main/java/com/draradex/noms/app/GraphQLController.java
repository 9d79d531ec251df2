/*
 * Builds one executable schema at construction and runs requests against it over two paths. Both
 * paths build their ExecutionInput with input(), so parsing of query, variables and operation name
 * is the same for each. HTTP executes asynchronously and answers one JSON result. The socket
 * executes each incoming message synchronously and streams one message per result. The Instant and
 * Duration scalars, and the mixins for WorkFlowDeployInput, decide how values cross between JSON
 * and Java.
 */
package com.draradex.noms.app;

import akka.stream.javadsl.Flow;
import akka.stream.javadsl.Source;
import com.draradex.noms.app.auth.RequestUser;
import com.draradex.workflow.engine.helpers.JsonHelper;
import com.draradex.workflow.graphql.WorkFlowGraphQL;
import com.draradex.workflow.graphql.models.deplyment.WorkFlowDeployInput;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.execution.DataFetcherExceptionHandlerParameters;
import graphql.execution.SimpleDataFetcherExceptionHandler;
import graphql.kickstart.tools.ObjectMapperConfigurer;
import graphql.kickstart.tools.SchemaParser;
import graphql.kickstart.tools.SchemaParserOptions;
import graphql.language.StringValue;
import graphql.scalars.ExtendedScalars;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.CoercingSerializeException;
import graphql.schema.GraphQLScalarType;
import io.reactivex.Flowable;
import models.users.User;
import org.reactivestreams.Publisher;
import play.libs.F;
import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.WebSocket;

import java.lang.reflect.UndeclaredThrowableException;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * POST /graphql runs one GraphQL request ({query, variables, operationName}); the socket at
 * {@link AppRouter#SUBSCRIPTIONS_PATH} runs each request it receives and sends one message per emitted item.
 * The signed-in user goes into the execution's local context.
 */
@Singleton
public class GraphQLController extends Controller {

    private final GraphQL graphQL;

    @Inject
    public GraphQLController(WorkFlowGraphQL workFlowGraphQL) {
        // Schema files and resolvers come from WorkFlowGraphQL. A schema error throws here, which
        // fails the injection of this controller and therefore of AppRouter.
        this.graphQL = GraphQL.newGraphQL(SchemaParser.newParser()
            .files(workFlowGraphQL.graphQLFiles.toArray(new String[0]))
            .resolvers(workFlowGraphQL.resolvers)
            .scalars(ExtendedScalars.Json, ExtendedScalars.GraphQLLong, ExtendedScalars.Date,
                scalar("Instant", Instant::parse), scalar("Duration", Duration::parse))
            .options(SchemaParserOptions.newOptions()
                .objectMapperConfigurer((ObjectMapperConfigurer) (mapper, context) -> mapper.registerModule(new JavaTimeModule())
                    // WorkFlowDeployInput has only a Lombok builder: Jackson builds it through that builder.
                    .addMixIn(WorkFlowDeployInput.class, DeployInputMixin.class)
                    .addMixIn(WorkFlowDeployInput.WorkFlowDeployInputBuilder.class, DeployInputBuilderMixin.class))
                .build())
            .build().makeExecutableSchema())
            // graphql-java-tools wraps a resolver's checked exception in UndeclaredThrowableException (message null):
            // the error reports the resolver's own exception.
            .defaultDataFetcherExceptionHandler(parameters -> new SimpleDataFetcherExceptionHandler().onException(
                parameters.getException() instanceof UndeclaredThrowableException && parameters.getException().getCause() != null
                    ? DataFetcherExceptionHandlerParameters.newExceptionParameters()
                        .dataFetchingEnvironment(parameters.getDataFetchingEnvironment())
                        .exception(parameters.getException().getCause()).build()
                    : parameters))
            .build();
    }

    /**
     * A request with no user answers 401. A body that is not JSON, or has no non-null query,
     * answers 400. GraphQL errors still answer 200, with an errors entry in the specification map.
     */
    public CompletionStage<Result> graphql(Http.Request request) {
        User user = RequestUser.of(request);
        if (user == null) {
            return CompletableFuture.completedFuture(unauthorized("Unknown user"));
        }
        JsonNode body = request.body().asJson();
        if (body == null || !body.hasNonNull("query")) {
            return CompletableFuture.completedFuture(badRequest("Expected a JSON body with a query"));
        }
        return graphQL.executeAsync(input(body, user))
            .thenApply(result -> ok(Json.toJson(result.toSpecification())));
    }

    public WebSocket subscriptions() {
        // Runs once per connection. Left refuses the upgrade with 401, and Right supplies the flow
        // that maps each incoming text message to outgoing messages.
        return WebSocket.Text.acceptOrResult(request -> {
            User user = RequestUser.of(request);
            if (user == null) {
                return CompletableFuture.completedFuture(F.Either.Left(unauthorized("Unknown user")));
            }
            // Subscriptions run until the socket closes: no bound on how many run at once.
            Flow<String, String, ?> flow = Flow.<String>create()
                .flatMapMerge(Integer.MAX_VALUE, message -> Source.fromPublisher(run(Json.parse(message), user)));
            return CompletableFuture.completedFuture(F.Either.Right(flow));
        });
    }

    @SuppressWarnings("unchecked")
    private Publisher<String> run(JsonNode body, User user) {
        // Execution here is synchronous. For a subscription, the data is a Publisher of results,
        // and each result becomes one message. A query or mutation yields exactly one message.
        ExecutionResult result = graphQL.execute(input(body, user));
        if (result.getData() instanceof Publisher) {
            return Flowable.fromPublisher((Publisher<ExecutionResult>) result.getData())
                .map(item -> Json.stringify(Json.toJson(item.toSpecification())));
        }
        return Flowable.just(Json.stringify(Json.toJson(result.toSpecification())));
    }

    @SuppressWarnings("unchecked")
    private static ExecutionInput input(JsonNode body, User user) {
        // A body without a query gives the empty string through path().asText(), so graphql-java
        // reports a parse error rather than this code. Variables may be absent, JSON null or an
        // object, which the project mapper converts to a Map. A null operationName leaves the
        // choice of operation to graphql-java.
        JsonNode variables = body.get("variables");
        return ExecutionInput.newExecutionInput()
            .query(body.path("query").asText())
            .operationName(body.hasNonNull("operationName") ? body.get("operationName").asText() : null)
            .variables(variables == null || variables.isNull()
                ? Collections.emptyMap() : JsonHelper.mapper().convertValue(variables, Map.class))
            .localContext(user)
            .build();
    }

    /**
     * This mixin has Jackson build WorkFlowDeployInput through its Lombok builder rather than a
     * constructor.
     */
    @JsonDeserialize(builder = WorkFlowDeployInput.WorkFlowDeployInputBuilder.class)
    private interface DeployInputMixin {
    }

    /**
     * An empty prefix lets the builder's field-named methods, such as name(...), serve as setters.
     * Jackson's default build method, build, matches Lombok's.
     */
    @JsonPOJOBuilder(withPrefix = "")
    private interface DeployInputBuilderMixin {
    }

    /** A scalar written as its ISO-8601 text. */
    private static GraphQLScalarType scalar(String name, Function<String, Object> parse) {
        // Values are written with toString, which for Instant and Duration is ISO-8601:
        // Duration.ofMinutes(90) is written as "PT1H30M".
        return GraphQLScalarType.newScalar().name(name).description(name + " in ISO-8601").coercing(new Coercing<Object, String>() {
            @Override
            public String serialize(Object value) {
                if (value == null) throw new CoercingSerializeException("null " + name);
                return value.toString();
            }

            @Override
            public Object parseValue(Object input) {
                try {
                    // Input is turned to text and then parsed, so "PT15M" gives fifteen minutes.
                    // "15m" throws, and the parse error is wrapped in CoercingParseValueException.
                    return parse.apply(input.toString());
                } catch (RuntimeException e) {
                    throw new CoercingParseValueException("Not a " + name + ": " + input, e);
                }
            }

            @Override
            public Object parseLiteral(Object input) {
                // A literal in the query text must be a GraphQL string: an unquoted number fails
                // here before any parsing.
                if (!(input instanceof StringValue)) throw new CoercingParseLiteralException("Expected a " + name + " string");
                return parseValue(((StringValue) input).getValue());
            }
        }).build();
    }
}
