// Stand-in for the host platform: what the data log form is opened for.
package kd.epm.eb.common.helper.olapdatalog;

public class OpenDataLogPojo {
}
