// Stand-in for the host platform: keys of system parameters.
package kd.epm.eb.common.params;

public enum ParamEnum {
    agent_url
}
