/*
 * Defines an unchecked exception for workflow failures that carries an error code and a
 * user-facing message. A null or blank code becomes INTERNAL_ERROR and a null message becomes an
 * empty string. The exception's own message takes the form "[CODE] message".
 */
package kd.epm.eb.ai.exception;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * 工作流执行异常。
 */
public class WorkflowExecutionException extends RuntimeException {

    private final String code;
    private final String userMessage;

    public WorkflowExecutionException(String code, String userMessage) {
        super(buildMessage(code, userMessage));
        this.code = normalizeCode(code);
        this.userMessage = Objects.toString(userMessage, "");
    }

    public WorkflowExecutionException(String code, String userMessage, Throwable cause) {
        super(buildMessage(code, userMessage), cause);
        this.code = normalizeCode(code);
        this.userMessage = Objects.toString(userMessage, "");
    }

    public String code() {
        return code;
    }

    public String userMessage() {
        return userMessage;
    }

    public static WorkflowExecutionException of(String code, String userMessage) {
        return new WorkflowExecutionException(code, userMessage);
    }

    public static WorkflowExecutionException wrap(String code, String userMessage, Throwable cause) {
        return new WorkflowExecutionException(code, userMessage, cause);
    }

    private static String normalizeCode(String code) {
        if (StringUtils.isBlank(code)) {
            return "INTERNAL_ERROR";
        }
        return code;
    }

    /**
     * Example: code null with message "timeout" gives "[INTERNAL_ERROR] timeout". Normalizing
     * here, as well as in the constructors, keeps this text consistent with code().
     */
    private static String buildMessage(String code, String userMessage) {
        return "[" + normalizeCode(code) + "] " + Objects.toString(userMessage, "");
    }
}
