// Stand-in for the host platform: a tool action the AI assistant invokes.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {

    Map<String, String> invokeAction(String action, Map<String, String> inputParamMap);
}
