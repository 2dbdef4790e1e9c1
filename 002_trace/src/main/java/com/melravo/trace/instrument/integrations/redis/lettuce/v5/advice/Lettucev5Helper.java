/*
 * Traces Lettuce asynchronous Redis commands as spans. createAndStartSpan runs before dispatch: it
 * finds the server host by reflection on the connection endpoint's channel, encodes the command to
 * text, and opens an active span tagged with host, command and operation type. It then notifies
 * RedisInterceptorManager. finishScope runs after dispatch; it passes the scope to finishSpan and
 * then closes it. The span itself finishes either at once or when the AsyncCommand completes,
 * through doFinish, which reads the command text back from the span to report success or error to
 * the interceptors.
 */
package com.melravo.trace.instrument.integrations.redis.lettuce.v5.advice;

import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.util.StringUtils;
import com.melravo.trace.core.MelravoTracer;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.instrument.integrations.redis.RedisHelper;
import com.melravo.trace.integrations.redis.intercept.RedisInterceptorManager;
import com.melravo.trace.thirdparty.org.slf4j.Logger;

import io.lettuce.core.AbstractRedisAsyncCommands;
import io.lettuce.core.RedisChannelHandler;
import io.lettuce.core.RedisChannelWriter;
import io.lettuce.core.api.StatefulConnection;
import io.lettuce.core.protocol.AsyncCommand;
import io.lettuce.core.protocol.CommandArgs;
import io.lettuce.core.protocol.CommandKeyword;
import io.lettuce.core.protocol.CommandType;
import io.lettuce.core.protocol.DefaultEndpoint;
import io.lettuce.core.protocol.ProtocolKeyword;
import io.lettuce.core.protocol.RedisCommand;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.Channel;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class Lettucev5Helper {
    private static final Logger LOGGER = LoggerFactory.getLogger(Lettucev5Helper.class);
    /**
     * Commands for which finishSpan does not wait on the AsyncCommand; for example, a SHUTDOWN
     * span finishes as soon as dispatch returns.
     */
    private static final Set<CommandType> NON_INSTRUMENTING_COMMANDS = EnumSet.of(CommandType.SHUTDOWN, CommandType.DEBUG);
    /**
     * Span property keys under which the command text, or a list of command texts, is stored so
     * doFinish can recover it after dispatch has returned.
     */
    private static final String COMMAND_PROP_NAME = "MELRAVO::COMMAND";
    private static final String COMMANDS_PROP_NAME = "MELRAVO::COMMANDS";
    /**
     * Accessor for DefaultEndpoint's private channel field, set once by ensureInitialized; it
     * stays null if the lookup failed, and getRedisHostname then falls back to the default name.
     */
    private static Field channelField;
    private static volatile boolean initialized = false;

    private Lettucev5Helper()
    {
        super();
    }

    /**
     * Name of the command's protocol keyword, for example GET; the caller upper-cases it before
     * use.
     */
    private static String getCommandType(final RedisCommand redisCommand) {
        return redisCommand.getType().name();
    }

    /**
     * Renders the command by letting Lettuce encode it into a scratch buffer, then decoding those
     * bytes as text, so the result is exactly what encode writes for this command and its
     * arguments.
     */
    private static String getCommand(final RedisCommand redisCommand)
    {
        CommandArgs commandArgs = redisCommand.getArgs();
        // The initial capacity is only a size hint taken from the argument count (none for a
        // command without arguments, such as PING). The unpooled buffer grows as encode writes, so
        // a low guess still encodes the full command.
        ByteBuf byteBuf = UnpooledByteBufAllocator.DEFAULT.buffer(commandArgs != null ? commandArgs.count() * 10 : 0);
        redisCommand.encode(byteBuf);
        // Uses the platform default charset, so non-ASCII argument bytes can decode differently
        // from one JVM to another.
        String fullCommand = byteBuf.toString(Charset.defaultCharset());
        // The allocator may hand out a direct buffer, whose memory is freed only on release.
        byteBuf.release();
        return fullCommand;
    }

    private static void ensureInitialized()
    {
        // Double-checked lookup of the reflective field. The volatile flag makes the field written
        // inside the lock visible to threads that skip the lock.
        if (!initialized) {
            synchronized (Lettucev5Helper.class) {
                if (!initialized) {
                    try {
                        // Reflective access to the endpoint's private channel, used to resolve the remote host
                        Field channelField = null;
                        try {
                            channelField = DefaultEndpoint.class.getDeclaredField("channel");
                            channelField.setAccessible(true);
                        }
                        catch (Throwable t) {
                            LOGGER.error(
                                    "Unable to get 'channel' named 'io.netty.channel.Channel' field of 'io.lettuce.core.protocol.DefaultEndpoint'",
                                    t);
                        }

                        Lettucev5Helper.channelField = channelField;
                    }
                    finally {
                        // Set in finally so that a failed lookup also counts as done; later calls
                        // neither retry nor log again, and channelField stays null.
                        initialized = true;
                    }
                }
            }
        }
    }

    /**
     * Walks connection, channel writer, DefaultEndpoint, channel and remote address. Any step that
     * does not match (another connection or writer type, no channel yet, a non-inet address, a
     * reflective failure) yields the fallback name "RedisCommand" instead of null.
     */
    private static String getRedisHostname(final AbstractRedisAsyncCommands redisAsyncCommands) {
        ensureInitialized();

        StatefulConnection statefulConnection = redisAsyncCommands.getConnection();
        if (statefulConnection instanceof RedisChannelHandler) {
            RedisChannelHandler redisChannelHandler = (RedisChannelHandler)statefulConnection;
            RedisChannelWriter redisChannelWriter = redisChannelHandler.getChannelWriter();
            if (redisChannelWriter instanceof DefaultEndpoint) {
                DefaultEndpoint defaultEndpoint = (DefaultEndpoint)redisChannelWriter;
                if (channelField != null) {
                    try {
                        Channel channel = (Channel)channelField.get(defaultEndpoint);
                        if (channel == null)
                            return "RedisCommand";
                        SocketAddress socketAddress = channel.remoteAddress();
                        if (!(socketAddress instanceof InetSocketAddress))
                            return "RedisCommand";
                        // getHostString returns the host name or literal address without a reverse
                        // lookup.
                        return ((InetSocketAddress) socketAddress).getHostString();
                    }
                    catch (Throwable t) {
                        LOGGER.error("Error occurred while getting hostname of Redis", t);
                        return "RedisCommand";
                    }
                }
            }
        }

        return "RedisCommand";
    }

    /**
     * Prefers the host, then the command text, then the fixed default.
     */
    private static String getOperationName(final String hostname, final String command) {
        if (hostname != null) {
            return hostname;
        }
        else if (command != null) {
            return command;
        }
        else {
            return "RedisCommand";
        }
    }

    /**
     * False for SHUTDOWN, DEBUG and the SEGFAULT keyword; finishSpan then finishes the span
     * without waiting for a reply.
     */
    private static boolean expectsResponse(final RedisCommand command) {
        ProtocolKeyword type = command.getType();
        return !isNonInstrumentingCommand(type) && !isNonInstrumentingKeyword(type);
    }

    private static boolean isNonInstrumentingCommand(final ProtocolKeyword type) {
        return type instanceof CommandType && NON_INSTRUMENTING_COMMANDS.contains(type);
    }

    private static boolean isNonInstrumentingKeyword(final ProtocolKeyword type) {
        return type == CommandKeyword.SEGFAULT;
    }

    public static MelravoScope createAndStartSpan(final MelravoTracer tracer, final AbstractRedisAsyncCommands redisAsyncCommands, final RedisCommand redisCommand) {
        final String hostname = getRedisHostname(redisAsyncCommands);
        final String command = getCommand(redisCommand);
        final String operationName = getOperationName(hostname, command);
        final MelravoScope scope = tracer.buildSpan(operationName)
                                .withDomainName("Cache")
                                .withClassName("Redis")
                                .startActive(false);
        MelravoSpan span = scope.span();

        // The host may be the fallback "RedisCommand", and that value then goes into both host
        // tags.
        span.setTag("db.instance", hostname);
        span.setTag("db.type", "redis");
        span.setTag("redis.host", hostname);
        span.setTag("topology.vertex", true);


        if (command != null) {
            String redisCommandType = StringUtils.toUpperCase(getCommandType(redisCommand));
            span.putProperty(COMMAND_PROP_NAME, command);
            // With masking on, the command text stays only in the span property used by the
            // interceptors; the command type and operation type are still tagged.
            if (!RedisHelper.MASK_REDIS_COMMAND) {
                span.setTag("db.statement", command);
                span.setTag("redis.command", command);
            }
            span.setTag("redis.command.type", redisCommandType);

            // The operation type is derived from the upper-cased command type and written under
            // two tag names.
            String operationType = RedisHelper.getOperationType(redisCommandType);
            span.setTag("operation.type", operationType);
            span.setTag("db.statement_type", operationType);

            // The before-hook is paired with the after-hook or error hook in doFinish, which
            // receives the same text read back from COMMAND_PROP_NAME.
            RedisInterceptorManager.onBeforeExecuteCommand(command);
        }
        return scope;
    }

    /**
     * Notifies the interceptors with the single command if one is stored, otherwise with the
     * stored command list; if neither is present, it only finishes the span.
     */
    private static void doFinish(final MelravoSpan span, final Throwable error) {
        try {
            final String command = (String)span.getProperty(COMMAND_PROP_NAME);
            if (error != null) {
                if (command != null) {
                    RedisInterceptorManager.onErrorExecuteCommand(command, error);
                }
                else {
                    final List<String> commands = (List)span.getProperty(COMMANDS_PROP_NAME);
                    if (commands != null) {
                        RedisInterceptorManager.onErrorExecuteCommands(commands, error);
                    }
                }
            }
            else if (command != null) {
                RedisInterceptorManager.onAfterExecuteCommand(command);
            }
            else {
                final List<String> commands = (List)span.getProperty(COMMANDS_PROP_NAME);
                if (commands != null) {
                    RedisInterceptorManager.onAfterExecuteCommands(commands);
                }
            }
        }
        finally {
            // Finishing in finally keeps an interceptor exception from leaving the span open.
            span.finish();
        }
    }

    /**
     * A dispatch error tags and finishes the span at once. A command that expects a reply defers
     * the finish to the command's completion. Commands without a reply finish immediately.
     */
    public static void finishSpan(final MelravoScope scope, final RedisCommand redisCommand, final AsyncCommand<?, ?, ?> asyncCommand, final Throwable error) {
        MelravoSpan span = scope.span();

        if (error != null) {
            span.tagError(error);
            doFinish(span, error);
        }
        else if (expectsResponse(redisCommand)) {
            // AsyncCommand is a CompletableFuture: the callback runs on whichever thread completes
            // it, or right away if it is already done, and ex is null on success, so doFinish
            // takes the after-execute path.
            asyncCommand.whenComplete((value, ex) -> doFinish(span, ex));
        }
        else {
            doFinish(span, error);
        }
    }

    /**
     * The scope is closed in finally even if finishSpan throws; closing it does not wait for a
     * deferred span finish.
     */
    public static void finishScope(final MelravoScope scope, final RedisCommand redisCommand, final AsyncCommand asyncCommand, final Throwable error) {
        try {
            finishSpan(scope, redisCommand, asyncCommand, error);
        }
        finally {
            scope.close();
        }
    }

}
