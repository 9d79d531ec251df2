// Stand-in for jep.Jep of the jep library: jep's native library can't be had, so each
// interpreter is a python3 process of this machine. The process runs a small driver that reads one JSON
// command a line from stdin ("exec" some code in the interpreter's globals, or "get" the value of an
// expression) and answers one JSON line with the result, what the code printed, and Python's error
// message if it raised. The globals live as long as the process, so state is kept across exec calls.
package jep;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class Jep implements Interpreter {

    private static final String PYTHON = "python3";

    // The driver keeps the protocol on a copy of fd 1 and points fd 1 at stderr, so output written
    // around sys.stdout (e.g. by a child process) can't break the protocol. The script's own stdin is
    // empty. Values are sent back JSON-encoded; objects JSON can't encode are sent as their str().
    private static final String DRIVER = """
        import builtins, contextlib, io, json, os, sys, traceback
        commands = sys.stdin.buffer
        replies = os.fdopen(os.dup(1), 'w', encoding='utf-8')
        os.dup2(2, 1)
        sys.stdin = open(os.devnull)
        scope = {'__name__': '__main__', '__builtins__': builtins}
        for line in commands:
            command = json.loads(line)
            out, err = io.StringIO(), io.StringIO()
            reply = {'ok': True}
            try:
                with contextlib.redirect_stdout(out), contextlib.redirect_stderr(err):
                    if command['op'] == 'exec':
                        exec(compile(command['code'], '<string>', 'exec'), scope)
                    else:
                        reply['value'] = json.dumps(eval(command['name'], scope), default=str)
            except BaseException as e:
                reply = {'ok': False, 'error': ''.join(traceback.format_exception_only(type(e), e)).strip()}
            reply['out'] = out.getvalue()
            reply['err'] = err.getvalue()
            replies.write(json.dumps(reply) + '\\n')
            replies.flush()
        """;

    private static final ObjectMapper mapper = new ObjectMapper();

    private final JepConfig config;
    private final Process process;
    private final Writer commands;
    private final BufferedReader replies;

    protected Jep(JepConfig config) throws JepException {
        this.config = config;
        try {
            process = new ProcessBuilder(PYTHON, "-c", DRIVER)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        } catch (IOException e) {
            throw new JepException("Could not start " + PYTHON + ": " + e.getMessage(), e);
        }
        commands = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        replies = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    @Override
    public void exec(String str) throws JepException {
        send(Map.of("op", "exec", "code", str));
    }

    /**
     * Unlike jep, which converts the Python object straight to clazz, the value passes through
     * JSON here. A value JSON can't encode arrives as its str() text, which only a String target
     * accepts.
     */
    @Override
    public <T> T getValue(String str, Class<T> clazz) throws JepException {
        JsonNode reply = send(Map.of("op", "get", "name", str));
        try {
            return mapper.readValue(reply.get("value").asText(), clazz);
        } catch (IOException e) {
            throw new JepException("Could not convert the value of " + str + " to " + clazz.getName() + ": " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void close() throws JepException {
        try {
            commands.close();
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (IOException e) {
            process.destroyForcibly();
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    // Sends one command, copies what the code printed to the configured streams and returns the
    // reply; a Python error becomes a JepException with Python's message.
    private synchronized JsonNode send(Map<String, String> command) throws JepException {
        JsonNode reply;
        try {
            commands.write(mapper.writeValueAsString(command) + "\n");
            commands.flush();
            String line = replies.readLine();
            if (line == null) {
                throw new JepException(PYTHON + " has ended" + (process.isAlive() ? "" : " with exit code " + process.exitValue()));
            }
            reply = mapper.readTree(line);
        } catch (IOException e) {
            throw new JepException("Could not talk to " + PYTHON + ": " + e.getMessage(), e);
        }
        write(reply.get("out").asText(), config.redirectOutputStream != null ? config.redirectOutputStream : System.out);
        write(reply.get("err").asText(), config.redirectErrorStream != null ? config.redirectErrorStream : System.err);
        if (!reply.get("ok").asBoolean()) {
            throw new JepException(reply.get("error").asText());
        }
        return reply;
    }

    private static void write(String text, OutputStream stream) throws JepException {
        if (text.isEmpty()) {
            return;
        }
        try {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
            stream.flush();
        } catch (IOException e) {
            throw new JepException("Could not write the script output: " + e.getMessage(), e);
        }
    }
}
